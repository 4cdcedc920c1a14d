package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * The Cred of a SyncHdr: auth type (syncml:auth-basic, syncml:auth-md5, app_token), format and
 * data.
 */
public class SyncMLCred {
	private String type;
	private String format;
	private String data;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
