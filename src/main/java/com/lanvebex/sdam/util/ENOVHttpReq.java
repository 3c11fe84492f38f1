/*
 * Wraps one HttpURLConnection to send URL-encoded parameters, classify the HTTP status and read
 * the reply as bytes, text, XML or simple JSON. The static createReq opens the connection and
 * attaches cookies from a cookie manager shared by every instance. execute writes the body, maps
 * the response code into errorCode and passes the reply's cookies back to that manager. The
 * readers pick the normal or error stream from errorCode, so execute must run before any of them.
 * The JSON helpers scan for braces, brackets and commas, so they handle only flat objects and
 * arrays of quoted strings.
 */
package com.lanvebex.sdam.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ENOVHttpReq {
	
	// error status
    public static int STATUS_UNKNOWN 		= -1; // used when the status could not be categorized
    /**
     * STATUS_OK and STATUS_KO describe the status text inside an XML reply, as set by
     * executeXMLRequest, not an HTTP code.
     */
    public static int STATUS_OK 			= 0;    
    public static int STATUS_KO		 		= 1;
    /**
     * Each HTTP category holds the lowest code of its range, so execute maps 404 to
     * STATUS_CLIENT_ERR (400).
     */
    public static int STATUS_SUCCESS 		= 200;// 2xx: status success  
	public static int STATUS_REDIRECTION 	= 300;// 3xx: status redirection
	public static int STATUS_CLIENT_ERR 	= 400;// 4xx: status client error
	public static int STATUS_SERVER_ERR 	= 500;// 5xx: status server error

	// HTTP Method
	public static int HTTP_GET				= 1;
	public static int HTTP_POST				= 2;
	public static int HTTP_DELETE			= 3;

	
	// bufsize for reading the result
	protected final int BUFSIZ = 4096;	
    /**
     * One connection per instance, fixed at construction and released by close.
     */
    protected HttpURLConnection conn = null;
    
	/* all parameters that have to be passed to the server */
	private Map args=null;
    
	/* error status of the HTTP request */
	private int errorCode=STATUS_UNKNOWN;

	/* contain the response message */
	private String response;

	/**
	 * Passed to cookieManager.addCookies after each response.
	 */
	private boolean forceCookieUpdate = false;
	
	/* cookieManager that handles the cookies for each request */
	private static ENOVCookieManager cookieManager = new ENOVCookieManager();
	
    /**
     * Defaults to POST.
     */
    static synchronized ENOVHttpReq createReq(String url, boolean forceCookieUpdate) {
		return createReq(url, HTTP_POST, forceCookieUpdate);
	}

	
    /**
     * Returns null, after printing the exception, when the URL is malformed or the connection
     * cannot be opened. Cookies are attached before the method is set; both happen before anything
     * is sent.
     */
    static synchronized ENOVHttpReq createReq(String url, int method, boolean forceCookieUpdate) {
    	URL aURL = null;
    	ENOVHttpReq req = null;
	
		try {
			aURL = new URL(url);
			HttpURLConnection aConn = (HttpURLConnection)aURL.openConnection(); 
			
			// attach the stored cookies to the connection
			cookieManager.setCookies(aConn);
			
			// create the request
			req = new ENOVHttpReq(aConn, method, forceCookieUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return req;
	}

	ENOVHttpReq(HttpURLConnection conn, int method, boolean forceCookieUpdate) {
		    this.conn = conn;
		    try{
		    	if ( method == HTTP_GET) {
		    		this.conn.setRequestMethod("GET");
		    	} else if ( method == HTTP_POST){
		    		this.conn.setRequestMethod("POST");
		    	} else if ( method == HTTP_DELETE ) {
		    		this.conn.setRequestMethod("DELETE");
		    	}
		    	this.forceCookieUpdate = forceCookieUpdate;
		    } catch ( ProtocolException pe) {
		    	pe.printStackTrace();
		    }
		    // Set for every method so that execute(byte[]) can write a body.
		    conn.setDoOutput(true);
    }
    
    
   
    
    /**
     * The map is created on first use, a repeated name replaces the earlier value, and the value
     * is only turned into text with toString when encoded.
     */
    public void addParam(String name, Object value) {
		if (args == null) {
		    args = new HashMap();
		}
		args.put(name, value);
    }

    /* create a byte stream that can be used to transmit the data to the server */
    protected byte[] getInputData() {
		// Returns null when no parameter was added. Entries with a null value are skipped, and '&'
		// is only added once sb is non-empty, so skipped entries leave no stray separators. Order
		// follows HashMap iteration. Example: name "a b" with value "x&y" becomes "a+b=x%26y".
		byte[] data = null;
		
		if (args != null ) {
			try {
			    StringBuilder sb = new StringBuilder();
			    Object[] mapEntry = args.entrySet().toArray();
			    int length = mapEntry.length;
			    for (int i =0; i < length; i++) {
			    	Map.Entry entry = (Map.Entry)mapEntry[i];
					String name = (String)entry.getKey();
					Object value = entry.getValue();

					if ( value != null) {
						if (sb.length() != 0) {
							sb.append('&');
						}
			  
					    sb.append(URLEncoder.encode(name, "UTF-8"));
					    sb.append('=');
					    sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
					}
				}
			
				data = sb.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return data;
    }

    /* execute the request */
    public int execute() {
    	byte[] data = null;
		
		// Only POST sends the form body; GET and DELETE send nothing even if parameters were
		// added.
		if(conn.getRequestMethod().equals("POST")) {
			data = getInputData(); 	
		}
		
		return execute(data);
    }
    
    /* execute the request */
    public int execute(byte[] data) {	
		// Reset so that a call failing before the status is read returns STATUS_UNKNOWN rather
		// than an earlier result.
		errorCode = STATUS_UNKNOWN;
		try {
			if ( data != null) {
				// The length is the byte count of the already-encoded data, not a character count.
				conn.setRequestProperty("Content-Length", Integer.toString(data.length));
				conn.setUseCaches(false);
				  
			    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		    
			    /* to send data like post called from HTML form <form
			     * method=post> */
			    wr.write(data);
				    
			    wr.flush();
			    wr.close();
			}
		    
			// 2xx, 3xx, 4xx and 5xx map to their category (302 gives STATUS_REDIRECTION); 1xx or
			// anything outside 100..599 keeps STATUS_UNKNOWN.
			int respCode = conn.getResponseCode();
		    
		    /* check the HTTP status code of HTTP requesst */
			if (respCode > 199 && respCode < 300) {
				errorCode = STATUS_SUCCESS; 
			} else if (respCode > 299 && respCode < 400) { 
				errorCode = STATUS_REDIRECTION;
			} else if (respCode > 399 && respCode < 500) { 
				errorCode = STATUS_CLIENT_ERR;
			} else if (respCode > 499 && respCode < 600) {				
				errorCode = STATUS_SERVER_ERR;
			}
			
			// Holds the status line's reason phrase, not the body; executeXMLRequest may replace
			// it with the XML message.
			response = conn.getResponseMessage();	
			// Stores this reply's cookies in the shared manager so later requests from createReq
			// send them; skipped if an earlier step threw.
			cookieManager.addCookies(conn, forceCookieUpdate);
		} catch (Exception e) {
	            e.printStackTrace();
	    }
		
		// Exceptions are printed and swallowed, so the caller sees only the code reached before
		// the failure.
		return errorCode;
    }
    
    /**
     * by this way, the calling method knows, that the 
     * format of the API output is XML.
     */
    public boolean isXMLOutput() {
    	// Matched as a substring, so "application/xml; charset=UTF-8" counts; the check is
    	// case-sensitive.
    	String contentType = conn.getContentType();
    	
    	if ( contentType != null ) {
	    	if ( contentType.indexOf("application/xml") != -1 || contentType.indexOf("text/xml") != -1)
	    		return true;
    	}
    	
    	return false;
    }


    /**
     * Executes the request and reads the status and message of the XML response.
     * The user doesn't have to know the HTTP procedure
     */
    public int executeXMLRequest() {
    	// Any non-2xx reply gives STATUS_UNKNOWN. For 2xx the result is STATUS_OK only when the
    	// status text is exactly "OK", STATUS_KO for any other or missing status, and
    	// STATUS_UNKNOWN when the body is not XML, fails to parse or has no response element.
    	if (execute() == STATUS_SUCCESS) {
    		int responseStatus = STATUS_UNKNOWN;
    	
    		// the user should call this function if and only if the content-type is xml
	    	if ( isXMLOutput()) {
	    		try {
	    			String[] outputStrings = ENOVXmlUtil.getStatusAndMsg(this.getResultAsXMLDocument());
	    			if  ( outputStrings != null && outputStrings.length == 2) {
	    				String status = outputStrings[0];
	    				String message = outputStrings[1];
	    			
	    				// get the correspondant response message
	  
	    				if (status != null && status.equals("OK")) {
	    					responseStatus = STATUS_OK;
	    				} else {
	    					responseStatus = STATUS_KO;
	    				}
	    				
	    				// Replaces the HTTP reason phrase and may be null when the XML has no
	    				// message text.
	    				response = message;	
	    			} 				
	    		} catch ( Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	
	    	return responseStatus;
    	}
    	
    	return STATUS_UNKNOWN;
    }
    
    public String getResponseMessage() {
    		return response;
    }
    
    
    public Document getResultAsXMLDocument() throws IOException, SAXException, ParserConfigurationException {
		// Chosen by errorCode, so a non-success reply parses the error stream instead.
		InputStream is = getResponseStream();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the response comes from the network: do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(is);
    }
    
    /**
     * Only text starting with '{' is read, and the object ends at the first '}', so nested objects
     * are cut short. Each comma-separated piece loses its first and last character (the quotes)
     * and is split on the quote-colon-quote sequence; pieces not giving exactly two tokens are
     * dropped. Trace {"a":"1","b":"2"}: the first piece is substring(2,7) = a":"1, giving a=1; the
     * last piece ends at length-1 (the '}'), giving b=2.
     */
    private Map<String, String> parseJSONObject(String json) {
		int startJsonObjectIndex = -1;
		int endJsonObjectIndex = -1;
		Map<String, String> jsonObject= null;
		
		if ( json.startsWith("{")) {
			startJsonObjectIndex = json.indexOf("{", 0);
			endJsonObjectIndex = json.indexOf("}", startJsonObjectIndex+1);
		}
		
		if ( startJsonObjectIndex == -1 || endJsonObjectIndex == -1 || endJsonObjectIndex <= startJsonObjectIndex) {
			// no valid json object found
			return jsonObject;
		}
		
		int jsonLength = json.length();
		
		// create the json object
		jsonObject = new HashMap<String, String>();
		int startIndex = startJsonObjectIndex + 1;
		
		while ( startIndex < endJsonObjectIndex) {
			int nextValueIndex = json.indexOf(",", startIndex);
			int lastValueIndex;
			
			if (startIndex >= jsonLength) 
				break;
			
			// fill the values
			lastValueIndex = (nextValueIndex == -1) ? jsonLength-1 : nextValueIndex;
			String str = json.substring(startIndex+1, lastValueIndex-1);
			
			// get the key and the value
			String[] tokens = str.split("\":\"");
			if (tokens.length == 2) {
				String keyStr = tokens[0];
				String valueStr = tokens[1];
				
				jsonObject.put(keyStr.trim(), valueStr.trim());
			}
			
			startIndex = lastValueIndex+1;
		}
    	return jsonObject;
   }
    
    
    
    /**
     * Reads from the first '[' to the last ']' and cuts one character off each end of every
     * comma-separated item. Trace ["x","y"]: substring(2,3) = x, then substring(6,7) = y. Items
     * are not trimmed, so a space after a comma shifts the cut. Returns an empty vector, never
     * null, when no array is found.
     */
    private Vector<String> parseJSONArray(String json) {
    	
		int startJsonArrayIndex = -1;
		int endJsonArrayIndex = -1;
		Vector<String> jsonArray= new Vector<String>();
		startJsonArrayIndex = json.indexOf("[", 0);
		
		if ( startJsonArrayIndex > -1) {
			endJsonArrayIndex = json.lastIndexOf("]");
		}
		
		if ( startJsonArrayIndex == -1 || endJsonArrayIndex == -1 || endJsonArrayIndex <= startJsonArrayIndex) {
			// no valid array found
			return jsonArray;
		}
		
		int startIndex = startJsonArrayIndex + 1;
		
		while ( startIndex < endJsonArrayIndex) {
			int nextValueIndex = json.indexOf(",", startIndex);
			int lastValueIndex;
			
			// fill the values
			lastValueIndex = (nextValueIndex == -1) ? endJsonArrayIndex : nextValueIndex;
			String str = json.substring(startIndex+1, lastValueIndex-1);
			
			jsonArray.add(str);
			startIndex = lastValueIndex+1;
		}
		
		return jsonArray;
    }
    
    private Vector<Map<String, String>> parseJSONObjectArray(String json) {
		Vector<Map<String, String>> jsonArray = new Vector<Map<String, String>>();
		
		int startJsonArrayIndex = -1;
		int endJsonArrayIndex = -1;
		int startJsonObjectIndex = -1;
		int endJsonObjectIndex = -1;
		Map<String, String> jsonObject = null;

		startJsonArrayIndex = json.indexOf("[", 0);
		
		if ( startJsonArrayIndex > -1) {
			endJsonArrayIndex = json.lastIndexOf("]");
		} else {
			// no array has been found
			return jsonArray;
		}

		int beginIdx = startJsonArrayIndex;
		
		// The loop ends only through the returns inside it, when no further '{' or '}' is found,
		// so every brace pair after the first '[' is parsed, even past ']'.
		while ( endJsonArrayIndex < json.length() ) {
			startJsonObjectIndex = json.indexOf("{", beginIdx);
			
			if ( startJsonObjectIndex <= -1) {
				return jsonArray;
			}
			
			// Each object ends at the next '}', so an object holding another object is split.
			endJsonObjectIndex = json.indexOf("}", startJsonObjectIndex);
			
			if ( endJsonObjectIndex == -1) {
				return jsonArray;
			}
			
			String jsonObjectStr = json.substring(startJsonObjectIndex, endJsonObjectIndex+1);
			if ( jsonObjectStr != null ) {
				jsonObject = parseJSONObject(jsonObjectStr);
				
				if ( jsonObject != null ) {
					jsonArray.add(jsonObject);
				}
			}
			
			beginIdx = endJsonObjectIndex+1;
		}
		
		return jsonArray;
	}
    
    public Vector<Map<String, String>> getJSONObjectArrayValues() throws IOException {
    	String jsonStr = this.getResponseAsString().trim();
    	Vector<Map<String, String>> jsonArray = null;
    	
    	if ( jsonStr != null ) {
    		jsonArray = parseJSONObjectArray(jsonStr);
    	}
    	
    	return jsonArray;
    }
    
    /**
     * Copies the parsed items into an array, which is empty when no array was found.
     */
    public String[] getJSONArrayValues() throws IOException {
    	String jsonStr = this.getResponseAsString().trim();
    	Vector<String> jsonVector = null;
    	String[] jsonArray = null;
    	
    	if ( jsonStr != null ) {
    		jsonVector = parseJSONArray(jsonStr);
    		
    		if ( jsonVector != null) {
    			int jsonVectorSize = jsonVector.size();
    			jsonArray = new String[jsonVectorSize];
    			
    			for ( int i=0; i<jsonVectorSize; i++  ) {
    				jsonArray[i] = jsonVector.get(i);
    			}
    			
    			jsonVector = null;
    		}
    	}
    	
    	return jsonArray;
    }
    
    /**
     * Returns null when the trimmed body does not start with '{' or has no closing '}'.
     */
    public Map<String, String> getJSONValues() throws IOException {
    	String jsonStr = this.getResponseAsString().trim();
    	Map<String, String> jsonObject = null;
    	
    	if ( jsonStr != null ) {
    		jsonObject = parseJSONObject(jsonStr);
    	}
    	
    	return jsonObject;
    }

    public String getResponseAsString() throws IOException{
		byte[] data = getResponseAsBytes();
		try {
		    // Decodes as UTF-8 whatever charset the reply declares.
		    return new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
		    return null;
		}
    }

    public InputStream getResponseStream() throws IOException{
		InputStream inputStream = null;
		
		// Any other errorCode, including STATUS_UNKNOWN before execute, selects the error stream,
		// which can be null when the server sent no error body.
		if ( errorCode == STATUS_SUCCESS) {
			inputStream = conn.getInputStream();
		} else {
			inputStream = conn.getErrorStream();
		}
		return inputStream;
    }

    

    public byte[] getResponseAsBytes() throws IOException{
		// A null stream yields an empty array. A read error is passed on to the caller.
		InputStream in = getResponseStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	
		if (in != null) {
			int read;
			byte[] b = new byte[BUFSIZ];
			while ((read = in.read(b, 0, BUFSIZ)) != -1) {
			    out.write(b, 0, read);
			}
		}
		return out.toByteArray();
    }    
    
    public void close() {
    	// Releases the connection; because the connection is fixed at construction, a further
    	// request needs a new instance from createReq.
    	conn.disconnect();
    }
    
    
}
