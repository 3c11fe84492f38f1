/*
 * A short example of the library: log in, call echo with the given parameters, read echo.json.
 * Run: java -cp target/classes example/Example.java BASE USER [name=value ...]
 */
import java.util.Map;

import com.lanvebex.sdam.util.ENOVHttpReq;
import com.lanvebex.sdam.util.ENOVHttpReqFactory;

public class Example {

	public static void main(String[] args) throws Exception {
		ENOVHttpReqFactory.setBaseURL(args[0]);

		ENOVHttpReq login = ENOVHttpReqFactory.createReq("login");
		login.addParam("user", args[1]);
		print("login", login);

		// the session cookie that login set is sent with this request
		ENOVHttpReq echo = ENOVHttpReqFactory.createReq("echo");
		addParams(echo, args);
		print("echo", echo);

		ENOVHttpReq json = ENOVHttpReqFactory.createReq("echo.json");
		addParams(json, args);
		json.execute();
		Map<String, String> values = json.getJSONValues();
		System.out.println("echo.json: " + values);
	}

	private static void addParams(ENOVHttpReq req, String[] args) {
		for (int i = 2; i < args.length; i++) {
			int equal = args[i].indexOf('=');
			req.addParam(args[i].substring(0, equal), args[i].substring(equal + 1));
		}
	}

	private static void print(String name, ENOVHttpReq req) {
		int status = req.executeXMLRequest();
		String text = (status == ENOVHttpReq.STATUS_OK) ? "OK" : (status == ENOVHttpReq.STATUS_KO) ? "KO" : "UNKNOWN";
		System.out.println(name + ": " + text + " " + req.getResponseMessage());
	}
}
