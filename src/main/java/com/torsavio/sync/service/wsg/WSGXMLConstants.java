/*
 * Holds string fragments of the f1-namespace XML sent in WSG provisioning requests: element start
 * and end tags, attribute names, quoted attribute values and namespace or schema URLs. The
 * fragments carry their own quotes and spaces so they can be concatenated as they are. For example
 * END_POINT_START_ELEMENT + XSI_TYPE + XSI_TYPE_VALUE + END_POINT_TYPE + END_POINT_TYPE_VALUE +
 * END_TAG gives <f1:endpoint xsi:type="f1:EndPoint" endpointtype="tablet">.
 */
package com.torsavio.sync.service.wsg;

public class WSGXMLConstants {
	public static final String DEVICE_ADDRESS_START_ELEMENT = "<f1:deviceAddress>";

	public static final String DEVICE_ADDRESS_END_ELEMENT = "</f1:deviceAddress>";

	/**
	 * The three request start tags end with a space and no ">", leaving room for namespace and
	 * schema attributes before END_TAG closes the tag.
	 */
	public static final String CREATE_TOKEN_START_ELEMENT = "<f1:create-token-request ";

	public static final String CREATE_TOKEN_END_ELEMENT = "</f1:create-token-request>";

	public static final String CREATE_DEVICE_START_ELEMENT = "<f1:end-point-add-request ";

	public static final String CREATE_DEVICE_END_ELEMENT = "</f1:end-point-add-request>";

	public static final String MODIFY_DEVICE_START_ELEMENT = "<f1:access-point-opers-request ";

	public static final String MODIFY_DEVICE_END_ELEMENT = "</f1:access-point-opers-request>";

	public static final String END_POINT_START_ELEMENT = "<f1:endpoint";

	public static final String END_POINT_END_ELEMENT = "</f1:endpoint>";

	public static final String END_TAG = ">";

	public static final String F1_ATTRIBUTES_START = "<f1:attributes>";

	/**
	 * Joined with an attribute name constant and F1_ATTRIBUTES_VALUE, e.g. F1_ATTRIBUTES_NAME +
	 * DEVICE_MODEL + F1_ATTRIBUTES_VALUE gives <f1:attribute name="device.model"  value= with two
	 * spaces, since both the name and " value=" carry one.
	 */
	public static final String F1_ATTRIBUTES_NAME = "<f1:attribute name=";

	public static final String F1_ATTRIBUTES_VALUE = " value=";

	public static final String F1_ATTRIBUTES_END = "</f1:attributes>";

	public static final String F1_NAME_START = "<f1:name>";

	public static final String F1_NAME_VALUE_TAB_MAN = "tab_man1";

	public static final String F1_NAME_END = "</f1:name>";

	public static final String F1_PASSWORD_START = "<f1:password>";

	public static final String F1_PASSWORD_VALUE = "PASSWORD_PLACEHOLDER";

	public static final String F1_PASSWORD_END = "</f1:password>";

	public static final String MODIFY_START_ELEMENT = "<f1:MODIFY>";

	public static final String MODIFY_END_ELEMENT = "</f1:MODIFY>";

	/**
	 * Both alias tags begin with a space, which ends up in the produced text.
	 */
	public static final String ACCOUNT_ALIAS_START_ELEMENT = " <f1:accountAlias>";

	public static final String ACCOUNT_ALIAS_END_ELEMENT = " </f1:accountAlias>";

	public static final String SCHEMA_LOCATION_URL = "\"http://www.vendor.example/xmlns/f1provisioning_lookup_token.xsd\" ";

	public static final String END_POINT_TYPE = "endpointtype=";

	public static final String END_POINT_TYPE_VALUE = "\"tablet\"";

	public static final String END_POINT_TYPE_GOOGLE = "google.device";

	public static final String XSI_SCHEMA_LOCATION = "xsi:schemaLocation=";

	/**
	 * The XML declaration with UTF-8 encoding, not a schema.
	 */
	public static final String XML_SCHEMA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Attribute names are quoted and, except DEVICE_MDN, end in a space; DEVICE_MDN relies on the
	 * leading space of F1_ATTRIBUTES_VALUE.
	 */
	public static final String C2DM_NAME = "\"device.notification.address\" ";

	/**
	 * Opens a quoted value with the c2dm: prefix but leaves the quote unclosed, so the address and
	 * the closing quote must be appended.
	 */
	public static final String C2DM_VALUE = "\"c2dm:";

	public static final String DEVICE_MODEL = "\"device.model\" ";

	public static final String GOOGLE_DEVICE_MODEL = "torsavio.android.google.device googledevice";

	public static final String DEVICE_PLAFORM = "\"device.platform\" ";

	public static final String APP_VERSION = "\"device.client.version\" ";

	public static final String DEVICE_MDN = "\"device.mdn\"";

	public static final String END_POINT_ADD_REQUEST_URL = "\"http://www.vendor.example/xmlns/f1 EndPointAddRequest.xsd\" ";

	public static final String MODIFY_END_POINT_OPS_REQUEST_URL = "\"http://www.vendor.example/xmlns/f1 EndPointOperations.xsd\" ";

	public static final String XSI_TYPE = " xsi:type=";

	public static final String XSI_TYPE_VALUE = "\"f1:EndPoint\" ";

	/**
	 * Starts with a tab rather than a space to separate it from the preceding attribute.
	 */
	public static final String END_POINT_ID = "\tendpointid=";

	public static final String XMLNS_F1 = "xmlns:f1=";

	public static final String XMLNS_F1_URL = "\"http://www.vendor.example/xmlns/f1\" ";

	public static final String XMLNS_XSI = "xmlns:xsi=";

	public static final String XMLNS_XSI_URL = "\"http://www.w3.org/2001/XMLSchema-instance\"";

	/**
	 * Closes an empty element such as an attribute entry, where END_TAG would leave it open.
	 */
	public static final String END_ELEMENT = "/>";

	public static final String GOOGLE_DEVICE_NAME = "Google Device";
	
	public static final String GOOGLE_SYNC_STATUS = "google.device.sync";
}
