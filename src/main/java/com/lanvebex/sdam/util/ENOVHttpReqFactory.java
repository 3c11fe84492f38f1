package com.lanvebex.sdam.util;

public class ENOVHttpReqFactory {
	private static String baseURL = null;

	private ENOVHttpReqFactory() {
	}

	/**
	 * Appends "/api/" so that createReq paths are relative to it: base B and path "items" give
	 * "B/api/items". Passing null clears the base.
	 */
	public static void setBaseURL(String url) {
		baseURL = url;

		if (baseURL != null) {
		    baseURL += "/api/";
		}
    }


	/**
	 * Throws NullPointerException until setBaseURL has set a non-null base. Otherwise it returns
	 * null when the request cannot be created. Uses POST and no forced cookie update.
	 */
	public synchronized static ENOVHttpReq createReq(String url){

		ENOVHttpReq req = null;

		// check if the baseurl has been filled
		if ( baseURL == null) {
			throw new NullPointerException("Base URL not initialised.");
		}

		try {
			req = ENOVHttpReq.createReq(baseURL+url, false);
		} catch (Exception e) {
		}

		return req;
	}

	public synchronized static ENOVHttpReq createReq(String url, boolean a_bDoOverride){

		ENOVHttpReq req = null;

		// check if the baseurl has been filled
		if ( baseURL == null) {
			throw new NullPointerException("Base URL not initialised.");
		}

		try {
			// determine if the cookies have to be updated by the new HTTP Request
			req = ENOVHttpReq.createReq(baseURL+url, a_bDoOverride);
		} catch (Exception e) {
		}

		return req;
	}

	public synchronized static ENOVHttpReq createReq(String url, int method){

		ENOVHttpReq req = null;

		// check if the baseurl has been filled
		if ( baseURL == null) {
			throw new NullPointerException("Base URL not initialised.");
		}

		try {
			req = ENOVHttpReq.createReq(baseURL+url, method, false);
		} catch (Exception e) {
		}

		return req;
	}
}
