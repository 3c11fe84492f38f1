package com.lanvebex.sdam.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/*
 * The library called as a user calls it, against a server on 127.0.0.1. Under /api/ the server
 * answers "echo" with METHOD|BODY|COOKIE, "raw" with the body it got, and "TYPE/CODE/STATUS"
 * with that code and <response><status>STATUS</status><message>METHOD</message></response>,
 * typed text/xml when TYPE is xml. A query string comes back as a Set-Cookie header.
 */
public class ENOVHttpReqTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String[] path = ex.getRequestURI().getPath().split("/");
				String method = ex.getRequestMethod();
				String body = new String(read(ex.getRequestBody()), "UTF-8");
				String type = "text/plain";
				int code = 200;
				String reply = body;

				if (ex.getRequestURI().getQuery() != null) {
					ex.getResponseHeaders().add("Set-Cookie", ex.getRequestURI().getQuery() + "; Path=/");
				}
				if (path[2].equals("echo")) {
					reply = method + "|" + body + "|" + ex.getRequestHeaders().getFirst("Cookie");
				} else if (path.length == 5) {
					type = path[2].equals("xml") ? "text/xml; charset=UTF-8" : "text/plain";
					code = Integer.parseInt(path[3]);
					reply = "<response><status>" + path[4] + "</status><message>" + method + "</message></response>";
				}
				byte[] out = reply.getBytes("UTF-8");
				ex.getResponseHeaders().add("Content-Type", type);
				ex.sendResponseHeaders(code, code == 304 ? -1 : out.length);
				if (code != 304) {
					ex.getResponseBody().write(out);
				}
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static ENOVHttpReq req(String path) {
		ENOVHttpReqFactory.setBaseURL(base);
		return ENOVHttpReqFactory.createReq(path);
	}

	private static ENOVHttpReq raw(String data) {
		ENOVHttpReq req = req("raw");
		assertEquals(ENOVHttpReq.STATUS_SUCCESS, req.execute(data.getBytes()));
		return req;
	}

	private static String echo(ENOVHttpReq req) throws IOException {
		assertEquals(ENOVHttpReq.STATUS_SUCCESS, req.execute());
		String reply = req.getResponseAsString();
		return reply.substring(0, reply.lastIndexOf('|'));
	}

	/* requests go to BASE/api/PATH; GET and DELETE send no form */
	@Test
	public void createReqSendsEachMethodUnderApi() throws IOException {
		ENOVHttpReqFactory.setBaseURL(base);
		assertEquals("POST|", echo(ENOVHttpReqFactory.createReq("echo")));
		assertEquals("POST|", echo(ENOVHttpReqFactory.createReq("echo", true)));
		assertEquals("POST|", echo(ENOVHttpReqFactory.createReq("echo", ENOVHttpReq.HTTP_POST)));
		ENOVHttpReq get = ENOVHttpReqFactory.createReq("echo", ENOVHttpReq.HTTP_GET);
		get.addParam("a", "1");
		assertEquals("GET|", echo(get));
		ENOVHttpReq delete = ENOVHttpReqFactory.createReq("echo", ENOVHttpReq.HTTP_DELETE);
		delete.addParam("a", "1");
		assertEquals("DELETE|", echo(delete));
	}

	@Test
	public void createReqNeedsAWellFormedBase() {
		ENOVHttpReqFactory.setBaseURL(null);
		try {
			ENOVHttpReqFactory.createReq("echo");
			fail();
		} catch (NullPointerException e) {
			assertEquals("Base URL not initialised.", e.getMessage());
		}
		ENOVHttpReqFactory.setBaseURL("nohost");
		assertNull(ENOVHttpReqFactory.createReq("echo", ENOVHttpReq.HTTP_GET));
	}

	/* sending a form */
	@Test
	public void executeSendsTheForm() throws IOException {
		ENOVHttpReq req = req("echo");
		req.addParam("a", "first");
		req.addParam("a", "x y&é");
		req.addParam("b", null);
		assertEquals("POST|a=x+y%26%C3%A9", echo(req));
		assertEquals("OK", req.getResponseMessage());
	}

	@Test
	public void executeGivesTheStatusCategory() throws IOException {
		assertEquals(ENOVHttpReq.STATUS_REDIRECTION, req("xml/304/OK").execute());
		ENOVHttpReq notFound = req("xml/404/KO");
		assertEquals(ENOVHttpReq.STATUS_CLIENT_ERR, notFound.execute());
		assertEquals("Not Found", notFound.getResponseMessage());
		assertEquals(ENOVHttpReq.STATUS_SERVER_ERR, req("xml/500/OK").execute());

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ENOVHttpReqFactory.setBaseURL("http://127.0.0.1:" + closed.getLocalPort());
		assertEquals(ENOVHttpReq.STATUS_UNKNOWN, ENOVHttpReqFactory.createReq("echo").execute());
	}

	/* sending a raw body */
	@Test
	public void executeSendsARawBody() throws IOException {
		assertEquals("{\"k\":\"v\"}", raw("{\"k\":\"v\"}").getResponseAsString());
	}

	/* calling an XML API */
	@Test
	public void executeXMLRequestReadsStatusAndMessage() {
		ENOVHttpReq req = req("xml/200/OK");
		assertEquals(ENOVHttpReq.STATUS_OK, req.executeXMLRequest());
		assertEquals("POST", req.getResponseMessage());
	}

	@Test
	public void executeXMLRequestGivesKOOrUnknown() {
		assertEquals(ENOVHttpReq.STATUS_KO, req("xml/200/FAILED").executeXMLRequest());
		assertEquals(ENOVHttpReq.STATUS_UNKNOWN, req("plain/200/OK").executeXMLRequest());
		assertEquals(ENOVHttpReq.STATUS_UNKNOWN, req("xml/500/OK").executeXMLRequest());
	}

	/* reading the answer */
	@Test
	public void theAnswerCanBeRead() throws Exception {
		ENOVHttpReq req = req("xml/200/OK");
		req.execute();
		assertTrue(req.isXMLOutput());
		assertEquals("OK", ENOVXmlUtil.getTagValues(req.getResultAsXMLDocument(), "status")[0]);
		req.close();

		assertEquals("abc", new String(raw("abc").getResponseAsBytes(), "UTF-8"));
		assertEquals('a', raw("abc").getResponseStream().read());

		ENOVHttpReq notFound = req("plain/404/KO");
		assertEquals(ENOVHttpReq.STATUS_CLIENT_ERR, notFound.execute());
		assertFalse(notFound.isXMLOutput());
		assertTrue(notFound.getResponseAsString().contains("<status>KO</status>"));
	}

	@Test
	public void externalEntitiesAreNotResolved() throws Exception {
		String xml = "<!DOCTYPE r [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><r>&e;</r>";
		Document doc = raw(xml).getResultAsXMLDocument();
		assertEquals("", doc.getDocumentElement().getTextContent());
	}

	/* reading JSON answers */
	@Test
	public void jsonAnswersAreParsed() throws IOException {
		Map<String, String> map = raw("{\"a\":\"1\",\"b\":\"2\"}").getJSONValues();
		assertEquals(2, map.size());
		assertEquals("2", map.get("b"));

		String[] array = raw("[\"x\",\"y\"]").getJSONArrayValues();
		assertArrayEquals(new String[] { "x", "y" }, array);

		Vector<Map<String, String>> objects = raw("[{\"n\":\"1\"},{\"n\":\"2\",\"m\":\"3\"}]").getJSONObjectArrayValues();
		assertEquals(2, objects.size());
		assertEquals("1", objects.get(0).get("n"));
		assertEquals("3", objects.get(1).get("m"));
	}

	@Test
	public void jsonSlicingKeepsOnlyQuotedPairs() throws IOException {
		Map<String, String> map = raw("{\"a\":1,\"b\":\"2\"}").getJSONValues();
		assertNull(map.get("a"));
		assertEquals("2", map.get("b"));
		assertNull(raw("[\"x\"]").getJSONValues());
	}

	/* keeping the session */
	@Test
	public void cookiesAreKeptSentAndReplacedOnlyWhenForced() throws IOException {
		req("echo?c7=one").execute();
		ENOVHttpReq next = req("echo?c7=two");
		next.execute();
		assertEquals("POST||c7=one", next.getResponseAsString());
		ENOVHttpReq kept = req("echo");
		kept.execute();
		assertEquals("POST||c7=one", kept.getResponseAsString());

		ENOVHttpReqFactory.setBaseURL(base);
		ENOVHttpReqFactory.createReq("echo?c7=three", true).execute();
		ENOVHttpReq replaced = req("echo");
		replaced.execute();
		assertEquals("POST||c7=three", replaced.getResponseAsString());
	}

	/* reading XML documents */
	@Test
	public void xmlDocumentsAreRead() throws Exception {
		String xml = "<response><status>OK</status><message>m</message>"
				+ "<parameter name=\"p\" value=\"1\"/><parameter name=\"p\" value=\"2\"/></response>";
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertArrayEquals(new String[] { "", "" }, ENOVXmlUtil.getTagValues(doc, "parameter"));
		assertNull(ENOVXmlUtil.getTagValues(doc, "none"));
		assertArrayEquals(new String[] { "OK", "m" }, ENOVXmlUtil.getStatusAndMsg(doc));
		assertEquals("2", ENOVXmlUtil.getAllParameters(doc).get("p"));

		doc = builder.parse(new ByteArrayInputStream("<response><status/><message>m</message></response>".getBytes("UTF-8")));
		assertArrayEquals(new String[] { null, "m" }, ENOVXmlUtil.getStatusAndMsg(doc));
	}
}
