package com.lanvebex.sdam.util;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Keeps the cookies that the responses set and sends them back with every later request.
 * One instance is shared by all the requests, so its methods are synchronized.
 */
public class ENOVCookieManager {

	/* the cookies held so far: name and value */
	private Map<String, String> cookies = new LinkedHashMap<String, String>();

	/* attach every cookie held so far to the connection, as one Cookie header */
	public synchronized void setCookies(HttpURLConnection conn) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (sb.length() != 0) {
				sb.append("; ");
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}

		if (sb.length() != 0) {
			conn.setRequestProperty("Cookie", sb.toString());
		}
	}

	/*
	 * store the name=value of each Set-Cookie header of the response. A cookie already held keeps
	 * its value, unless forceCookieUpdate is true.
	 */
	public synchronized void addCookies(HttpURLConnection conn, boolean forceCookieUpdate) {
		String header;

		// header 0 is the status line, whose key is null
		for (int i = 0; (header = conn.getHeaderField(i)) != null; i++) {
			if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
				int end = header.indexOf(';');
				String cookie = (end == -1) ? header : header.substring(0, end);
				int equal = cookie.indexOf('=');

				if (equal > 0) {
					String name = cookie.substring(0, equal).trim();
					if (forceCookieUpdate || !cookies.containsKey(name)) {
						cookies.put(name, cookie.substring(equal + 1).trim());
					}
				}
			}
		}
	}
}
