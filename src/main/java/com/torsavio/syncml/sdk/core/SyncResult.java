package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * How a session ended. Code 0 is success and 20 success after a permanent redirect; 1 cancelled,
 * 3 transport failure, 5 configuration, 6 protocol, 7 database, 19 server busy (HTTP 503); the
 * other codes come from the server's SyncHdr status. The exception is set for every failure, and
 * for code 20 it is the redirect whose Location header gives the new URL.
 */
public class SyncResult {
	private final int code;
	private final String url;
	private final F1Exception exception;

	public SyncResult(int code, String url, F1Exception exception) {
		this.code = code;
		this.url = url;
		this.exception = exception;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The URL the session ended on, which is the server's RespURI once it gave one.
	 */
	public String getUrl() {
		return url;
	}

	public F1Exception getException() {
		return exception;
	}
}
