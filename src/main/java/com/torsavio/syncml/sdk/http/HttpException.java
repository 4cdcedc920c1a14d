package com.torsavio.syncml.sdk.http;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import com.torsavio.syncml.sdk.transport.TransportException;

/**
 * An HTTP answer whose status is not a success. The status code is the exception detail.
 * Headers are looked up without regard to case; Retry-After comes back as a Date when it is
 * an HTTP date, else as the String of seconds.
 */
public class HttpException extends TransportException {

	private static final long serialVersionUID = 1L;

	private final Hashtable headers = new Hashtable();

	public HttpException(int statusCode, Hashtable responseHeaders) {
		super("HTTP status " + statusCode, null, statusCode);
		if (responseHeaders != null) {
			for (Enumeration e = responseHeaders.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				headers.put(key.toString().toLowerCase(), responseHeaders.get(key));
			}
		}
	}

	public int getStatusCode() {
		return getExceptionDetail();
	}

	public Object getHeader(String name) {
		Object value = headers.get(name.toLowerCase());
		if (value != null && "retry-after".equalsIgnoreCase(name)) {
			String text = value.toString().trim();
			try {
				Integer.parseInt(text);
				return text;
			} catch (NumberFormatException notSeconds) {
				try {
					return new Date(Date.parse(text));
				} catch (IllegalArgumentException notDate) {
					return text;
				}
			}
		}
		return value;
	}

	protected String getName() {
		return "HttpException";
	}
}
