package com.torsavio.sync.service.wsg;

import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class WsgTransaction.
 */
public class WsgTransaction {

	/** Generic provisioning result. */
	public static final int RESULT_FAILED = 0x001;

	/** The connection to the FMS failed. */
	public static final int RESULT_FMS_CONNECTION_FAILED = 0x002;

	/** The pin is wrong. */
	public static final int RESULT_WRONG_PIN = 0x003;

	/** The operation is not allowed. */
	public static final int RESULT_OPERATION_NOT_ALLOWED = 0x004;

	/** The device is locked. */
	public static final int RESULT_DEVICE_LOCKED = 0x005;

	/** The user is not eligible for service. */
	public static final int RESULT_USER_NOT_ELIGIBLE = 0x006;

	/** The account is locked. */
	public static final int RESULT_ACCOUNT_LOCKED = 0x00B;

	/** success. */
	public static final int RESULT_OK = 0x000;

	/**
	 * The request being built.
	 */
	private StringBuffer rq = new StringBuffer();

	/** The result. */
	private int result;

	/** The associated account. */
	private String associatedAccount = null;

	/** The user name. */
	private String userName;

	/** The result message. */
	private String resultMessage;

	/** The result table. */
	private Hashtable resultsTable;

	/**
	 * This class represent single transaction in SOAP protocol.
	 */
	protected WsgTransaction() {

		// Holds the values parsed from the last response. Only setResponse fills it, and it starts
		// empty, so every getter returns its not-found value until a response has been set.
		params = new Vector();

	}

	/**
	 * inner class used for transaction properties.
	 */
	private static class Param {

		/** The name. */
		private String name;

		/** The value. */
		private Object value;

		/**
		 * Instantiates a new param.
		 * 
		 * @param n
		 *            the name
		 * @param v
		 *            the value
		 */
		Param(String n, Object v) {
			name = n;
			value = v;
		}

		/**
		 * Gets the name.
		 * 
		 * @return the name
		 */
		String getName() {
			return name;
		}

		/**
		 * Gets the value.
		 * 
		 * @return the value
		 */
		Object getValue() {
			return value;
		}

	}

	/**
	 * Creates a transaction instance.
	 * 
	 * @return the wsg transaction
	 */
	public static WsgTransaction createTransactionInstance() {

		final WsgTransaction tx = new WsgTransaction();

		// Every request starts with this declaration. The builders below append their elements
		// after it, so the request text is always declaration first, then one root element.
		tx.rq.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		return tx;
	}

	/**
	 * Creates the user check transaction.
	 * 
	 * @return the wSG transaction
	 */
	public static WsgTransaction createCheckUser() {
		final WsgTransaction tx = createTransactionInstance();

		return tx;
	}

	/**
	 * The request holds only the XML declaration, like createCheckUser.
	 */
	public static WsgTransaction createGetAccountPU() {
		final WsgTransaction tx = createTransactionInstance();

		return tx;
	}

	private Vector params;

	/**
	 * Finds the first param with the given name.
	 * 
	 * @param n
	 *            the param name
	 * @return the param, or null if none matches
	 */
	private Param findParam(String n) {
		Param ret = null;
		for (int i = 0; i < params.size(); i++) {
			// Only setResponse fills params, from Hashtable keys, so names are unique. Returning
			// the first match gives the same result as any other match.
			if (((Param) params.elementAt(i)).getName().equals(n)) {
				ret = (Param) params.elementAt(i);
				break;
			}
		}

		return ret;
	}

	/**
	 * Gets the param with the given name.
	 * 
	 * @param n
	 *            the param name
	 * @return the param, or null if none matches
	 */
	private Param getParam(String n) {
		Param ret = findParam(n);
		return ret;

	}

	/**
	 * Escapes a value for use as XML character data or attribute content.
	 * 
	 * @param value
	 *            the value
	 * @return the escaped text
	 */
	private static String xmlEscape(Object value) {
		// String.valueOf turns a null value into the text "null", so a missing argument is sent as
		// the word null and does not throw.
		final String s = String.valueOf(value);
		final StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			// All five predefined XML entities are replaced, so the result can go inside a
			// double-quoted attribute or into element text. For example, a<b & "c" becomes a&lt;b
			// &amp; &quot;c&quot;.
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Creates the token.
	 * 
	 * @param number
	 *            the number, not used
	 * @param deviceAddress
	 *            the device address
	 * @param fAppVersion
	 *            the app version
	 * @param fPlatform
	 *            the platform
	 * @return the wSG transaction
	 */
	public static WsgTransaction createToken(String number,
			String deviceAddress, String fAppVersion, String fPlatform) {
		final WsgTransaction tx = createTransactionInstance();

		tx.rq.append("<f1:create-token-request ");
		tx.rq.append("xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1provisioning"
				+ "_lookup_token.xsd\" ");
		tx.rq.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" ");
		tx.rq.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

		// The request is append-only, so call order sets element order. The device address element
		// comes right after the opening root tag and before the attributes.
		tx.setDeviceAddress(deviceAddress);

		tx.rq.append("<f1:attributes>");
		// Both values are always written. A null version or platform is sent as "null" rather than
		// being left out.
		tx.rq.append("<f1:attribute name=\"device.client.version\"  value=\""
				+ xmlEscape(fAppVersion) + "\"" + "/>" + "<f1:attribute name="
				+ "\"device.platform\" " + " value=" + "\"" + xmlEscape(fPlatform) + "\""
				+ "/>");
		tx.rq.append("</f1:attributes>");

		tx.rq.append("</f1:create-token-request>");
		return tx;
	}

	/**
	 * Creates the account association.
	 * 
	 * @param number
	 *            the number, not used
	 * @param fDeviceVersion
	 *            the client version, may be null
	 * @param fDeviceModel
	 *            the device model
	 * @param fuuid
	 *            the endpoint id
	 * @param fDeviceMdn
	 *            the device mdn
	 * @param fC2dmDeviceID
	 *            the c2dm registration id, may be null
	 * @param fDeviceName
	 *            the device name
	 * @return the wSG transaction
	 */
	public static WsgTransaction createAccountAssociation(String number,
			String fDeviceVersion, String fDeviceModel, String fuuid,
			String fDeviceMdn, String fC2dmDeviceID, String fDeviceName) {
		final WsgTransaction tx = createTransactionInstance();

		tx.rq.append("<f1:end-point-add-request ");
		tx.rq.append("xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 EndPointAddRequest.xsd\" ");
		tx.rq.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" ");
		tx.rq.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		// The endpoint type is fixed here and in the table-driven modify request, whatever the
		// device is.
		final String endPointType = "tablet";
		tx.rq.append("<f1:endpoint endpointtype=" + "\"" + endPointType + "\"");
		// The tab separates this attribute from endpointtype. Any XML whitespace works between
		// attributes.
		tx.rq.append("\tendpointid=" + "\"" + xmlEscape(fuuid) + "\"" + ">");
		tx.rq.append("<f1:name>" + xmlEscape(fDeviceName) + "</f1:name>");

		tx.rq.append("<f1:attributes>");

		tx.rq.append("<f1:attribute name=\"device.model\"  value=\""
				+ xmlEscape(fDeviceModel) + "\"" + "/>");

		tx.rq.append("<f1:attribute name=\"device.mdn\" value=\""
				+ xmlEscape(fDeviceMdn) + "\"" + "/>");

		// Only the version and notification address are optional. Null leaves them out completely,
		// while a null model or mdn is still written as "null".
		if (fDeviceVersion != null) {

			tx.rq.append("<f1:attribute name=\"device.client.version\"  value=\""
					+ xmlEscape(fDeviceVersion) + "\"" + "/>");
		}

		if (fC2dmDeviceID != null) {
			// The id goes out with a "c2dm:" prefix. An id of abc becomes value="c2dm:abc".
			tx.rq.append("<f1:attribute name=\"device.notification.address\"  value=\"c2dm:"
					+ xmlEscape(fC2dmDeviceID) + "\"" + "/>");

		}

		tx.rq.append("</f1:attributes>");

		tx.rq.append("</f1:endpoint>");

		tx.rq.append("</f1:end-point-add-request>");
		return tx;
	}

	/**
	 * Creates the remove account association.
	 * 
	 * @param number
	 *            the number
	 * @param clientVer
	 *            the client version
	 * @return the wSG transaction
	 */
	public static WsgTransaction createRemoveAccountAssociation(String number,
			String clientVer) {
		final WsgTransaction tx = createTransactionInstance();

		return tx;
	}

	/**
	 * Creates the get device attributes.
	 */
	public static WsgTransaction createGetDeviceAttributes() {
		final WsgTransaction tx = createTransactionInstance();

		return tx;
	}

	/**
	 * Creates the modify endpoints.
	 * 
	 * @param modifyTable
	 *            the attributes to modify
	 * @param fuuid
	 *            the endpoint id
	 * @param fDeviceName
	 *            the device name
	 * @return the wSG transaction
	 */
	public static WsgTransaction createModifyEndpoints(Hashtable modifyTable,
			String fuuid, String fDeviceName) {

		final WsgTransaction tx = createTransactionInstance();

		tx.rq.append("<f1:access-point-opers-request ");
		tx.rq.append("xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1"
				+ " EndPointOperations.xsd\" ");
		tx.rq.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" ");
		tx.rq.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		tx.rq.append("<f1:MODIFY>");
		final String endPointType = "tablet";
		tx.rq.append("<f1:endpoint endpointtype=" + "\"" + endPointType + "\"");
		tx.rq.append("\tendpointid=" + "\"" + xmlEscape(fuuid) + "\""
				+ " xsi:type=" + "\"f1:EndPoint\" " + ">");
		tx.rq.append("<f1:name>" + xmlEscape(fDeviceName) + "</f1:name>");
		tx.rq.append("<f1:attributes>");
		// Hashtable enumeration order is not defined, so the attributes can come out in any order
		// between calls. Keys must be Strings, or the cast below throws ClassCastException.
		Enumeration key = modifyTable.keys();

		while (key.hasMoreElements()) {
			final String tempKey = (String) key.nextElement();

			// Every key except C2DM_REG_ID is used as the attribute name as given. C2DM_REG_ID is
			// renamed to device.notification.address and gets the same "c2dm:" prefix as in
			// createAccountAssociation.
			if (!tempKey.equals("C2DM_REG_ID")) {

				tx.rq.append("<f1:attribute name=\"" + xmlEscape(tempKey) + "\""
						+ " value=" + "\"" + xmlEscape(modifyTable.get(tempKey)) + "\""
						+ "/>");
			} else {

				if (tempKey.equals("C2DM_REG_ID")) {

					tx.rq.append("<f1:attribute name=\"device.notification.address\""
							+ "  value=\"c2dm:"
							+ xmlEscape(modifyTable.get(tempKey))
							+ "\""
							+ "/>");

				}

			}
		}

		tx.rq.append("</f1:attributes>");
		tx.rq.append("</f1:endpoint>");
		tx.rq.append("</f1:MODIFY>");
		tx.rq.append("</f1:access-point-opers-request>");

		return tx;
	}

	/**
	 * Creates the add endpoint.
	 * 
	 * @param number
	 *            the number
	 * @param fUserName
	 *            the user name
	 * @param googleSyncStatus
	 *            the google sync status
	 * @param appVersion
	 *            the app version, may be null
	 * @return the wSG transaction
	 */
	public static WsgTransaction createAddEndpoint(String number,
			String fUserName, String googleSyncStatus, String appVersion) {
		final WsgTransaction tx = createTransactionInstance();

		tx.rq.append("<f1:end-point-add-request ");
		tx.rq.append("xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1 EndPointAddRequest.xsd\" ");
		tx.rq.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" ");
		tx.rq.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		tx.rq.append("<f1:endpoint endpointtype=\"google.device\"");
		// The endpoint id is derived from the user name. User jo gives google.device-jo. The
		// modify request builds the id the same way, so both requests address the same endpoint.
		tx.rq.append("\tendpointid=\"google.device-" + xmlEscape(fUserName) + "\"" + ">");
		tx.rq.append("<f1:name>Google Device</f1:name>");
		tx.rq.append("<f1:attributes>");
		tx.rq.append("<f1:attribute name=\"device.mdn\" value=\"" + xmlEscape(number)
				+ "\"" + "/>" + "<f1:attribute name=" + "\""
				+ "google.device.sync" + "\"" + " value=" + "\""
				+ xmlEscape(googleSyncStatus) + "\"" + "/>" + "<f1:attribute name="
				+ "\"device.model\" " + " value=" + "\""
				+ "torsavio.android.google.device googledevice" + "\""
				+ "/>");

		if (appVersion != null) {

			tx.rq.append("<f1:attribute name=\"device.client.version\"  value=\""
					+ xmlEscape(appVersion) + "\"" + "/>");
		}

		tx.rq.append("</f1:attributes>");
		tx.rq.append("</f1:endpoint>");

		tx.rq.append("</f1:end-point-add-request>");

		return tx;
	}

	/**
	 * Creates the get endpoints.
	 * 
	 * @return the wSG transaction
	 */
	public static WsgTransaction createGetEndpoints() {
		final WsgTransaction tx = createTransactionInstance();
		return tx;
	}

	/**
	 * Creates the modify endpoints.
	 * 
	 * @param number
	 *            the number
	 * @param fUserName
	 *            the user name
	 * @param googleSyncStatus
	 *            the google sync status
	 * @return the wSG transaction
	 */
	public static WsgTransaction createModifyEndpoints(String number,
			String fUserName, String googleSyncStatus) {
		final WsgTransaction tx = createTransactionInstance();

		tx.rq.append("<f1:access-point-opers-request ");
		tx.rq.append("xsi:schemaLocation=\"http://www.torsavio.com/xmlns/f1"
				+ " EndPointOperations.xsd\" ");
		tx.rq.append("xmlns:f1=\"http://www.torsavio.com/xmlns/f1\" ");
		tx.rq.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		tx.rq.append("<f1:MODIFY>");
		tx.rq.append("<f1:endpoint endpointtype=\"google.device\"");
		// This must match the id built in createAddEndpoint, or the modify targets a different
		// endpoint.
		tx.rq.append("\tendpointid=\"google.device-" + xmlEscape(fUserName) + "\""
				+ " xsi:type=" + "\"f1:EndPoint\" " + ">");
		tx.rq.append("<f1:name>Google Device</f1:name>");
		tx.rq.append("<f1:attributes>");
		tx.rq.append("<f1:attribute name=\"device.mdn\" value=\"" + xmlEscape(number)
				+ "\"" + "/>" + "<f1:attribute name=" + "\""
				+ "google.device.sync" + "\"" + " value=" + "\""
				+ xmlEscape(googleSyncStatus) + "\"" + "/>");
		tx.rq.append("</f1:attributes>");
		tx.rq.append("</f1:endpoint>");
		tx.rq.append("</f1:MODIFY>");
		tx.rq.append("</f1:access-point-opers-request>");

		return tx;
	}

	@Override
	public String toString() {
		return rq.toString();
	}

	public String getRequest() {
		// Only separator lines go to standard output. The request text itself is not printed.
		System.out.println("--------------------------------");
		System.out.println("--------------------------------");
		return toString();
	}

	/**
	 * Parses the response and fills the params, result and result message.
	 * 
	 * @param svnlResponse
	 *            the response
	 * @param xmlHandler
	 *            the parser
	 */
	public void setResponse(String svnlResponse, XMLHandler xmlHandler) {
		System.out.println("--------------------------------");
		// Clearing first keeps a reused transaction from mixing values from an earlier response
		// with the new ones.
		params.removeAllElements();
		try {
			resultsTable = new Hashtable();
			// If the parser throws, resultsTable stays the empty table created above and params
			// stays empty. If the parser returns null, the keys() call throws instead, the catch
			// takes it, and resultsTable is left null.
			resultsTable = xmlHandler.parseXMLResource(svnlResponse);

			Enumeration e = resultsTable.keys();
			String tempKey = new String();
			while (e.hasMoreElements()) {
				tempKey = e.nextElement().toString();
				params.addElement(new Param(tempKey, resultsTable.get(tempKey)));
			}

		} catch (final Exception exc) {

			exc.printStackTrace();
			result = RESULT_FAILED;
		}

		// These run even after a parse failure. With no "code" param, result keeps its previous
		// value, which is RESULT_FAILED after a parse failure and otherwise 0 (RESULT_OK) on a
		// fresh instance.
		setResult();
		setResulMessage();

		System.out.println("--------------------------------");
	}

	/**
	 * Sets the result.
	 */
	public void setResult() {
		if (getParam("code") != null) {

			// Only a value equal to the String "4000" gives RESULT_OK (0). Any other code,
			// including an Integer 4000 because equals compares types, gives RESULT_FAILED (1).
			// When "code" is absent the result is left unchanged.
			if ((getParam("code") == null)
					|| (getParam("code").getValue() == null)
					|| !getParam("code").getValue().equals("4000")) {
				result = 1;
			} else {
				result = 0;
			}
		}
	}

	/**
	 * Sets the resul message.
	 */
	public void setResulMessage() {
		// The message is an empty string when "msg" is absent. A "msg" value that is not a String
		// throws ClassCastException here.
		resultMessage = new String();
		if (getParam("msg") != null) {
			resultMessage = (String) getParam("msg").getValue();
		}

	}

	/**
	 * Gets the result.
	 * 
	 * @return the result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * Gets the result message.
	 * 
	 * @return the result message
	 */
	public String getResultMessage() {
		return resultMessage;
	}

	public Hashtable getResultsTable() {
		return resultsTable;
	}

	public void setUsername() {
		// Throws NullPointerException when the response has no "username" param, and
		// ClassCastException when its value is not a String.
		userName = (String) getParam("username").getValue();

	}

	public String getUserName() {

		return userName;

	}

	/** The device account. */
	private static String devicePhoneNumber = null;

	/**
	 * Returns null when "username" is absent. Keys are unique, so at most one param matches. The
	 * same holds for the three getters below and their own keys.
	 */
	public String getDeviceUserName() {

		String deviceUserName = null;
		for (int i = 0; i < params.size(); i++) {
			if (((Param) params.elementAt(i)).getName().equals("username")) {
				deviceUserName = (String) ((Param) params.elementAt(i))
						.getValue();
				deviceUserName = deviceUserName;
			}
		}

		return deviceUserName;
	}

	public String getAccountUserName() {

		String accountUserName = null;
		for (int i = 0; i < params.size(); i++) {
			if (((Param) params.elementAt(i)).getName().equals("f1userid")) {
				accountUserName = (String) ((Param) params.elementAt(i))
						.getValue();
				accountUserName = accountUserName;
			}
		}

		return accountUserName;
	}

	public String getDevicePassword() {

		String devicePassword = null;
		for (int i = 0; i < params.size(); i++) {
			if (((Param) params.elementAt(i)).getName().equals("password")) {
				devicePassword = (String) ((Param) params.elementAt(i))
						.getValue();
				devicePassword = devicePassword;
			}
		}

		return devicePassword;
	}

	public String getAccountPassword() {

		String accountPassword = null;
		for (int i = 0; i < params.size(); i++) {
			if (((Param) params.elementAt(i)).getName().equals("accountPassword")) {
				accountPassword = (String) ((Param) params.elementAt(i))
						.getValue();
				accountPassword = accountPassword;
			}
		}

		return accountPassword;
	}

	/**
	 * Returns an empty table, not null, when "alias" is absent. A present "alias" value must be a
	 * Hashtable or the cast throws.
	 */
	public Hashtable getAssociatedAccount() {

		Hashtable aliasTable = new Hashtable();
		for (int i = 0; i < params.size(); i++) {
			if (((Param) params.elementAt(i)).getName().equals("alias")) {
				aliasTable = (Hashtable) ((Param) params.elementAt(i))
						.getValue();
				aliasTable = aliasTable;
			}

		}

		return aliasTable;
	}

	/**
	 * Null when the response has no "google.device.sync" entry.
	 */
	public String getGoogleSyncStatus() {
		String googleSyncStatus = null;
		for (int i = 0; i < params.size(); i++) {
			if (((Param) params.elementAt(i)).getName().equals(
					"google.device.sync")) {
				googleSyncStatus = (String) ((Param) params.elementAt(i))
						.getValue();
				googleSyncStatus = googleSyncStatus;
			}
		}

		return googleSyncStatus;
	}

	/**
	 * Does nothing.
	 * 
	 * @param platform
	 *            the platform
	 */
	public void setPlatform(String platform) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param number
	 *            the number
	 */
	public void setNumber(String number) {

	}

	/**
	 * Sets the account alias.
	 * 
	 * @param alias
	 *            the new account alias
	 */
	public void setAccountAlias(String alias) {

		// Appended at the current end of the request, so the element lands wherever the request
		// has got to when this is called.
		rq.append(" <f1:accountAlias>");
		rq.append(xmlEscape(alias));
		rq.append(" </f1:accountAlias>");
	}

	/**
	 * Sets the device address.
	 * 
	 * @param deviceAddress
	 *            the new device address
	 */
	public void setDeviceAddress(String deviceAddress) {

		// createToken calls this right after the root's opening tag. The value is escaped, so
		// markup in the address stays text.
		rq.append("<f1:deviceAddress>");
		rq.append(xmlEscape(deviceAddress));
		rq.append("</f1:deviceAddress>");
	}

	/**
	 * Does nothing.
	 * 
	 * @param username
	 *            the user name
	 */
	public void setUsername(String username) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param pin
	 *            the pin
	 */
	public void setPin(String pin) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param pinSms
	 *            the pin sms
	 */
	public void setPinSms(boolean pinSms) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param deviceId
	 *            the device id
	 */
	public void setDeviceId(String deviceId) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param deviceModel
	 *            the device model
	 */
	public void setDeviceModel(String deviceModel) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param brandingId
	 *            the branding id
	 */
	public void setBrandingId(String brandingId) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param clientVersion
	 *            the client version
	 */
	public void setClientVersion(String clientVersion) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param baseModel
	 *            the base model
	 */
	public void setBaseModel(String baseModel) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param timeZoneId
	 *            the time zone id
	 */
	public void setTimeZoneId(int timeZoneId) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param timeZoneId
	 *            the java time zone id
	 */
	public void setJavaTimeZoneId(String timeZoneId) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param email
	 *            the email
	 */
	public void setEmail(String email) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param newPin
	 *            the new pin
	 */
	public void setNewPin(String newPin) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param rule
	 *            the schedule rule
	 */
	public void setScheduleRule(String rule) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param regCode
	 *            the reg code
	 */
	public void setRegCode(String regCode) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param syncType
	 *            the sync type
	 */
	public void setSyncType(int syncType) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param dt
	 *            the modification time
	 */
	public void setModificationTime(Date dt) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param dataType
	 *            the data type
	 */
	public void setDataType(int dataType) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param key
	 *            the key
	 */
	public void setKey(String key) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param clsid
	 *            the class id
	 */
	public void setClassId(String clsid) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param mcc
	 *            the mcc
	 */
	public void setMCC(Integer mcc) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param on
	 *            the auto backup flag
	 */
	public void setAutoBackup(boolean on) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param usesNum
	 *            the num uses
	 */
	public void setNumUses(int usesNum) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param number
	 *            the new number
	 */
	public void setNewNumber(String number) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param flag
	 *            the flag
	 */
	public void setFlag(int flag) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param sid
	 *            the session id
	 */
	public void setSessionId(String sid) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param devinf
	 *            the devinf
	 */
	public void setDevinf(String devinf) {

	}

	/**
	 * Does nothing.
	 * 
	 * @param dt
	 *            the date time
	 */
	public void setDateTime(Date dt) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param action
	 *            the action
	 */
	public void setAction(int action) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param deviceName
	 *            the device name
	 */
	public void setDeviceName(String deviceName) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param subscriberId
	 *            the subscriber id
	 */
	public void setSubscriberId(String subscriberId) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param result
	 *            the result
	 */
	public void setResult(int result) {
	}

	/**
	 * Parses the date.
	 * 
	 * @param dt
	 *            the dt
	 * @return the date
	 */
	private Date parseDate(String dt) {
		Date ret = null;

		// Strings shorter than 8 characters give null without reaching the parser. A null argument
		// throws NullPointerException.
		if (dt.length() < 8) {

			ret = null;

		} else {
			ret = VersitDateFormat.versitToDate(dt, false);

		}

		return ret;
	}

	/**
	 * Appends the c2dm device id to the request, if not null.
	 * 
	 * @param c2dmid
	 *            the c2dm device id
	 */
	public void setC2dmDeviceID(String c2dmid) {

		if (c2dmid != null) {
			// The id is appended as it stands, with no escaping and no enclosing element. Null
			// adds nothing.
			rq.append(c2dmid);
		}
	}

	/**
	 * Checks for model id.
	 * 
	 * @return always false
	 */
	public boolean hasModelId() {
		boolean ret = false;

		return ret;
	}

	/**
	 * Gets the model id.
	 * 
	 * @return always 0
	 */
	public int getModelId() {
		int ret = 0;

		return ret;
	}

	/**
	 * Checks for expiration date.
	 * 
	 * @return always false
	 */
	public boolean hasExpirationDate() {
		boolean ret = false;

		return ret;
	}

	/**
	 * Gets the expiration date.
	 * 
	 * @return always null
	 */
	public Date getExpirationDate() {
		Date ret = null;

		return ret;
	}

	/**
	 * Checks if is expiration date.
	 * 
	 * @return always true
	 */
	public boolean isExpirationDate() {
		boolean ret = true;

		return ret;
	}

	/**
	 * Checks for pin.
	 * 
	 * @return always false
	 */
	public boolean hasPin() {
		boolean ret = false;

		return ret;
	}

	/**
	 * Gets the pin.
	 * 
	 * @return always null
	 */
	public String getPin() {
		String ret = null;

		return ret;
	}

	/**
	 * Gets the url.
	 * 
	 * @return always null
	 */
	public String getUrl() {
		String ret = null;

		return ret;
	}

	/**
	 * Gets the rule.
	 * 
	 * @return always null
	 */
	public String getRule() {
		String ret = null;

		return ret;
	}

	/**
	 * Gets the sync type.
	 * 
	 * @return always 0
	 */
	public int getSyncType() {
		int ret = 0;

		return ret;
	}

	/**
	 * Gets the modification time.
	 * 
	 * @return always null
	 */
	public Date getModificationTime() {
		Date ret = null;

		return ret;
	}

	/**
	 * Gets the items num.
	 * 
	 * @return always 0
	 */
	public int getItemsNum() {
		int ret = 0;

		return ret;
	}

	/**
	 * Gets the max num uses.
	 * 
	 * @return always 0
	 */
	public int getMaxNumUses() {
		int ret = 0;

		return ret;
	}

	/**
	 * Checks for number.
	 * 
	 * @return always false
	 */
	public boolean hasNumber() {

		boolean ret = false;

		return ret;
	}

	/**
	 * Gets the number.
	 * 
	 * @return always null
	 */
	public String getNumber() {
		String ret = null;

		return ret;
	}

	/**
	 * Gets the num uses.
	 * 
	 * @return always 0
	 */
	public int getNumUses() {
		int ret = 0;

		return ret;
	}

	/**
	 * Checks for account states.
	 * 
	 * @return always false
	 */
	public boolean hasAccountStates() {
		boolean ret = false;

		return ret;
	}

	/**
	 * Gets the account states.
	 * 
	 * @return an empty vector
	 */
	public Vector getAccountStates() {
		final Vector ret = new Vector();

		return ret;
	}

	/**
	 * Gets the account status.
	 * 
	 * @return always 0
	 */
	public int getAccountStatus() {

		int ret = 0;

		return ret;
	}

	/**
	 * Gets the billing options.
	 * 
	 * @return always null
	 */
	public Vector getBillingOptions() {

		return null;
	}

	/**
	 * Gets the calendar filter.
	 * 
	 * @return always null
	 */
	public String getCalendarFilter() {
		return null;
	}

	/**
	 * Gets the tasks filter.
	 * 
	 * @return always null
	 */
	public String getTasksFilter() {
		return null;
	}

	/**
	 * Gets the device id.
	 * 
	 * @return always null
	 */
	public String getDeviceId() {
		return null;
	}

	/**
	 * Gets the device account.
	 * 
	 * @return the device phone number
	 */
	public String getDeviceAccount() {
		// Shared by all instances. This class assigns it only at its declaration, so this returns
		// null.
		return devicePhoneNumber;
	}

}
