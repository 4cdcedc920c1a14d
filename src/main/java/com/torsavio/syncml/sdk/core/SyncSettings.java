package com.torsavio.syncml.sdk.core;

import java.util.Vector;

/**
 * What one sync session needs to know: server, credentials, encoding, network limits and the
 * dataclasses to synchronise.
 */
public class SyncSettings {
	/**
	 * Who started the sync: 1 the user, 2 a schedule or retry, 3 an SMS.
	 */
	public static class InfoSIRP {
		private final int initiator;

		public InfoSIRP(int initiator) {
			this.initiator = initiator;
		}
	}

	/**
	 * How the previous sync ended: the ERP code and the SyncResult code behind it.
	 */
	public static class InfoERP {
		private final int erpCode;
		private final int lastSyncError;

		public InfoERP(int erpCode, int lastSyncError) {
			this.erpCode = erpCode;
			this.lastSyncError = lastSyncError;
		}
	}

	/**
	 * One dataclass: its sync mode (an Alert code such as 200 or 201), the local source name and
	 * the server's database URI.
	 */
	public static class SyncDataclass {
		private final int syncMode;
		private final String name;
		private final String remoteUri;

		public SyncDataclass(int syncMode, String name, String remoteUri) {
			this.syncMode = syncMode;
			this.name = name;
			this.remoteUri = remoteUri;
		}

		public int getSyncMode() {
			return syncMode;
		}

		public String getName() {
			return name;
		}

		public String getRemoteUri() {
			return remoteUri;
		}
	}

	private String url;
	private String user;
	private String password;
	private String mdn;
	private boolean ssoEnabled;
	private String endPointID;
	private boolean forceDevinfo;
	private int networkRetries = 3;
	private int networkRetryDelay = 5;
	private int connectionTimeout = 110;
	private InfoSIRP sirp;
	private InfoERP erp;
	private int conflictRes;
	private final Vector dataclasses = new Vector();
	private int version = 2;
	private String encoding = "application/vnd.syncml+wbxml";
	private int pingTimeout;
	private boolean asyncDatabase;
	private String remoteSearch;
	private boolean suspendResume;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String get_X_F1_MDN() {
		return mdn;
	}

	public void set_X_F1_MDN(String mdn) {
		this.mdn = mdn;
	}

	public boolean isSSOEnabled() {
		return ssoEnabled;
	}

	public void setSSOEnabled(boolean ssoEnabled) {
		this.ssoEnabled = ssoEnabled;
	}

	public String getEndPointID() {
		return endPointID;
	}

	public void setEndPointID(String endPointID) {
		this.endPointID = endPointID;
	}

	/**
	 * The next session sends the device information even when the server did not ask for it.
	 */
	public void forceSendingDevinfo() {
		this.forceDevinfo = true;
	}

	public boolean isForceSendingDevinfo() {
		return forceDevinfo;
	}

	public int getNetworkRetries() {
		return networkRetries;
	}

	public void setNetworkRetries(int networkRetries) {
		this.networkRetries = networkRetries;
	}

	/** In seconds. */
	public int getNetworkRetryDelay() {
		return networkRetryDelay;
	}

	public void setNetworkRetryDelay(int networkRetryDelay) {
		this.networkRetryDelay = networkRetryDelay;
	}

	/** In seconds. */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSirp(InfoSIRP sirp) {
		this.sirp = sirp;
	}

	public void setErp(InfoERP erp) {
		this.erp = erp;
	}

	public void setConflictRes(int conflictRes) {
		this.conflictRes = conflictRes;
	}

	public void addDataclass(SyncDataclass dataclass) {
		dataclasses.addElement(dataclass);
	}

	public Vector getDataclasses() {
		return dataclasses;
	}

	/**
	 * 2 is SyncML 1.2.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * The MIME type of the messages, which is also the Content-Type of the requests.
	 */
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public void enableAsyncDatabase() {
		this.asyncDatabase = true;
	}

	/**
	 * Non-null turns every dataclass into a remote search (mode 204, Alert 260). Nothing sets it in
	 * this client.
	 */
	public String getRemoteSearch() {
		return remoteSearch;
	}

	/**
	 * Off unless set; nothing in this client turns it on.
	 */
	public boolean isSuspendResumeEnabled() {
		return suspendResume;
	}
}
