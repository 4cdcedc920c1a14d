package com.torsavio.android.sync.glue.dao;

import android.content.Context;
import android.util.Xml;

import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao2x.MappingRestriction;
import com.torsavio.commons.io.IOUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database mapping read with a pull parser from the XML file named by the service property
 * xmlMappingFile: the copy downloaded with the device configuration into the application's files
 * when there is one, otherwise the asset of that name. The file is read on first use and again on
 * each parseXmlDatabaseMapping call; any failure to read it is error 7.
 * <p>
 * Format: a root element with the attributes deviceMode ("phone" or "tablet"), maxItemSize,
 * maxMsgSize, initialContactVersion and utcDates; readAccount and writeAccount elements (name,
 * type, preverified, clearDeletedContacts); defaultField elements (id, value); item elements (id,
 * table, default "data", mimetype, column, valueType, default 1, limit, default 0) holding
 * restriction elements (column, value, accessData) and, for a master item, its subitems as nested
 * item elements. A mimetype is complex when one of its items has subitems.
 */
public class AndroidDBPullParserMapping implements AndroidDBMapping, BundleActivator {

	private Context fAndroidContext;

	private String fXmlMappingFile;

	private List<AndroidDBMappingItem2> fMappingItems;

	private AccountToSync[] fReadAccounts;

	private AccountToSync[] fWriteAccounts;

	private Map<String, Boolean> fMimeTypesComplexity;

	private Set<DatabaseField> fDefaultDatabaseFields;

	private int fInitialContactVersion;

	private int fMaxItemSize;

	private int fMaxMsgSize;

	private boolean fUsingUtcDates;

	private boolean fTabletDeviceMode;

	public void start(BundleContext context) throws Exception {
		fAndroidContext = (Context) context.getService(Context.class.getName());
		fXmlMappingFile = (String) context.getServiceReferenceByPid(PROPERTIES_PID).getProperty(XML_MAPPING_FILE);
	}

	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Reads the mapping file again. On failure the mapping read before stays in place.
	 */
	public synchronized void parseXmlDatabaseMapping() throws SyncplatformServiceException {
		InputStream input = null;
		try {
			try {
				input = fAndroidContext.openFileInput(fXmlMappingFile);
			} catch (FileNotFoundException e) {
				// nothing downloaded yet
				input = fAndroidContext.getAssets().open(fXmlMappingFile);
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, null);
			parse(parser);
		} catch (Exception e) {
			throw new SyncplatformServiceException(7, "Error reading Android database mapping XML file '"
					+ fXmlMappingFile + "': " + e.getMessage(), 0, e);
		} finally {
			IOUtils.safeClose(input);
		}
	}

	private void parse(XmlPullParser parser) throws Exception {
		List<AndroidDBMappingItem2> items = new ArrayList<AndroidDBMappingItem2>();
		List<AccountToSync> readAccounts = new ArrayList<AccountToSync>();
		List<AccountToSync> writeAccounts = new ArrayList<AccountToSync>();
		Map<Integer, String> defaultValues = new HashMap<Integer, String>();
		// the items whose element is open; the last one is the parent of a nested item
		LinkedList<AndroidDBMappingItem2> openItems = new LinkedList<AndroidDBMappingItem2>();
		String deviceMode = null;
		int maxItemSize = 0;
		int maxMsgSize = 0;
		int initialContactVersion = 0;
		boolean usingUtcDates = false;

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
				openItems.removeLast();
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if ("dbMapping".equals(tag)) {
				deviceMode = parser.getAttributeValue(null, "deviceMode");
				maxItemSize = getInt(parser, "maxItemSize", 0);
				maxMsgSize = getInt(parser, "maxMsgSize", 0);
				initialContactVersion = getInt(parser, "initialContactVersion", 0);
				usingUtcDates = getBoolean(parser, "utcDates");
			} else if ("readAccount".equals(tag) || "writeAccount".equals(tag)) {
				("readAccount".equals(tag) ? readAccounts : writeAccounts).add(new AccountToSync(
						parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "type"),
						getBoolean(parser, "preverified"), getBoolean(parser, "clearDeletedContacts")));
			} else if ("defaultField".equals(tag)) {
				defaultValues.put(getInt(parser, "id", 0), parser.getAttributeValue(null, "value"));
			} else if ("item".equals(tag)) {
				String column = parser.getAttributeValue(null, "column");
				int id = getInt(parser, "id", 0);
				int valueType = getInt(parser, "valueType", 1);
				int limit = getInt(parser, "limit", 0);
				List<MappingRestriction> restrictions = new ArrayList<MappingRestriction>();
				AndroidDBMappingItem2 item;
				if (openItems.isEmpty()) {
					String table = parser.getAttributeValue(null, "table");
					item = new AndroidDBMappingItem2(id, table == null ? "data" : table,
							parser.getAttributeValue(null, "mimetype"), column, valueType, limit, restrictions);
				} else {
					item = new AndroidDBMappingItem2(openItems.getLast(), id, column, valueType, limit, restrictions);
				}
				items.add(item);
				openItems.addLast(item);
			} else if ("restriction".equals(tag)) {
				openItems.getLast().getRestrictions().add(new MappingRestriction(parser.getAttributeValue(null, "column"),
						parser.getAttributeValue(null, "value"), getBoolean(parser, "accessData")));
			}
		}

		Map<String, Boolean> complexity = new HashMap<String, Boolean>();
		for (AndroidDBMappingItem2 item : items) {
			if (item.getMimeType() != null) {
				complexity.put(item.getMimeType(), item.hasSubitems() || Boolean.TRUE.equals(complexity.get(item.getMimeType())));
			}
		}

		// Default values are typed as their item reads them: Boolean for value type 2, else String.
		Set<DatabaseField> defaultFields = new HashSet<DatabaseField>();
		for (Map.Entry<Integer, String> defaultValue : defaultValues.entrySet()) {
			Object value = defaultValue.getValue();
			for (AndroidDBMappingItem2 item : items) {
				if (item.getId() == defaultValue.getKey() && item.isNotSubitem() && item.getValueType() == 2) {
					value = Boolean.valueOf("1".equals(defaultValue.getValue()));
				}
			}
			defaultFields.add(new DatabaseFieldImpl(defaultValue.getKey(), value));
		}

		fTabletDeviceMode = "tablet".equals(deviceMode);
		fMaxItemSize = maxItemSize;
		fMaxMsgSize = maxMsgSize;
		fInitialContactVersion = initialContactVersion;
		fUsingUtcDates = usingUtcDates;
		fMappingItems = items;
		fReadAccounts = readAccounts.toArray(new AccountToSync[readAccounts.size()]);
		fWriteAccounts = writeAccounts.toArray(new AccountToSync[writeAccounts.size()]);
		fMimeTypesComplexity = complexity;
		fDefaultDatabaseFields = defaultFields;
	}

	private static int getInt(XmlPullParser parser, String name, int defaultValue) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	private static boolean getBoolean(XmlPullParser parser, String name) {
		return "true".equals(parser.getAttributeValue(null, name));
	}

	/**
	 * Reads the file on first use.
	 */
	private synchronized void ensureParsed() throws SyncplatformServiceException {
		if (fMappingItems == null) {
			parseXmlDatabaseMapping();
		}
	}

	public int getMaxItemSize() throws SyncplatformServiceException {
		ensureParsed();
		return fMaxItemSize;
	}

	/**
	 * @return true for a tablet, false for a phone.
	 */
	public boolean getDeviceMode() throws SyncplatformServiceException {
		ensureParsed();
		return fTabletDeviceMode;
	}

	public List<AndroidDBMappingItem2> getMappingItems() throws SyncplatformServiceException {
		ensureParsed();
		return fMappingItems;
	}

	public AccountToSync[] getReadAccounts() throws SyncplatformServiceException {
		ensureParsed();
		return fReadAccounts;
	}

	public Map<String, Boolean> getMimeTypesComplexity() throws SyncplatformServiceException {
		ensureParsed();
		return fMimeTypesComplexity;
	}

	public int getInitialContactVersion() throws SyncplatformServiceException {
		ensureParsed();
		return fInitialContactVersion;
	}

	public boolean isUsingUtcDates() throws SyncplatformServiceException {
		ensureParsed();
		return fUsingUtcDates;
	}

	public AccountToSync[] getWriteAccounts() throws SyncplatformServiceException {
		ensureParsed();
		return fWriteAccounts;
	}

	public Set<DatabaseField> getDefaultDatabaseFields() throws SyncplatformServiceException {
		ensureParsed();
		return fDefaultDatabaseFields;
	}

	public int getMaxMsgSize() throws SyncplatformServiceException {
		ensureParsed();
		return fMaxMsgSize;
	}
}
