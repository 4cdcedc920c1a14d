/*
 * Boots the component framework by class name and registers the Android context, the pull-parser
 * mapping reading dbMapping.xml, and MappingProcessor2. It then reads the mapping back as the
 * contacts DAO would. The first test checks field-to-column lookups, complex mimetypes, default
 * fields, and the account and size settings from the packaged asset. The second writes a private
 * file of the same name and reparses, showing that the file overrides the asset. It also shows
 * that a rejected file fails with error code 7 while the earlier values stay.
 */
package com.torsavio.android.sync.glue.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.sync.glue.dao2x.MappingRestriction;
import com.torsavio.android.sync.vzbuaclient.R;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.io.OutputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mapping registered and read the way SyncManagerImpl sets it up, through MappingProcessor2
 * as the contacts DAO reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDBPullParserMappingTest {
	/**
	 * Mimetype of phone rows in the contacts provider, expected for field 29.
	 */
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";

	private Context fAndroidContext;

	private BundleContext fContext;

	@Before
	public void boot() throws Exception {
		fAndroidContext = RuntimeEnvironment.getApplication();
		SystemBundle system = (SystemBundle) Class.forName("com.torsavio.dsp.framework.impl.Framework").newInstance();
		system.init(new Hashtable<String, Object>());
		fContext = system.getContext();
		fContext.registerService(Context.class.getName(), fAndroidContext);
		// The mapping is registered by class name under PROPERTIES_PID, and its XML_MAPPING_FILE
		// property names dbMapping.xml, the same name that download writes.
		fContext.registerService(AndroidDBMapping.class.getName(), AndroidDBPullParserMapping.class.getName(), null, -1,
				AndroidDBMapping.PROPERTIES_PID).setProperty(AndroidDBMapping.XML_MAPPING_FILE, "dbMapping.xml");
		fContext.registerService(MappingProcessor2.class.getName(), MappingProcessor2.class.getName());
	}

	@Test
	public void assetGivesTheItemsAccountsAndLimitsTheContactsDaoReads() {
		MappingProcessor2 processor = (MappingProcessor2) fContext.getService(MappingProcessor2.class.getName());

		AndroidDBMappingItem2 homePhone = processor.convertFieldIdToAndroidDBMappingItem(29);
		assertEquals(PHONE, homePhone.getMimeType());
		// Item column indexes point into the processor's data projection, so the value sits in
		// data1 and the restriction that must equal "1" sits in data2.
		assertEquals("data1", processor.getDataProjection()[homePhone.getColumnIndex()]);
		MappingRestriction type = homePhone.getRestrictions().get(0);
		assertEquals("data2", processor.getDataProjection()[type.getColumnIndex()]);
		assertEquals("1", type.getValue());
		assertFalse(type.isAccessData());
		assertFalse(processor.isComplexMimetype(PHONE));

		// the name and the addresses are rows of parts
		assertEquals(5, processor.getSubitems("vnd.android.cursor.item/name", 1).size());
		assertTrue(processor.isComplexMimetype("vnd.android.cursor.item/name"));
		// Field 72 under parent 61 resolves to one column of such a multi-part row.
		assertEquals("data4", processor.convertFieldIdToAndroidDBMappingItem(72, 61).getDataColumnName());

		AndroidDBMappingItem2 favorite = processor.convertFieldIdToAndroidDBMappingItem(86);
		// This item's index points into the raw contacts projection rather than the data one.
		assertEquals("starred", processor.getRawContactsProjection()[favorite.getColumnIndex()]);
		assertEquals("data15", processor.convertFieldIdToAndroidDBMappingItem(501).getDataColumnName());
		assertEquals("vnd.android.cursor.item/group_membership", processor.convertFieldIdToAndroidDBMappingItem(502).getMimeType());
		// Every default field must start as Boolean.FALSE.
		for (DatabaseField field : processor.getDefaultDatabaseFields()) {
			assertEquals(Boolean.FALSE, field.getValue());
		}

		String accountType = fAndroidContext.getString(R.string.account_type);
		assertEquals(accountType, processor.getReadAccounts()[0].getType());
		assertTrue(processor.getReadAccounts()[0].isClearDeletedContacts());
		assertEquals(accountType, processor.getWriteAccounts()[0].getType());
		// The asset's item size cap: 524288 bytes is 512 × 1024.
		assertEquals(524288, processor.getMaxItemSize());
		assertEquals(1, processor.getInitialContactVersion());
		assertFalse(processor.isUsingUtcDates());
	}

	@Test
	public void downloadedCopyReplacesTheAssetAndAnUnreadableOneIsError7() throws Exception {
		AndroidDBPullParserMapping mapping = (AndroidDBPullParserMapping) fContext.getService(AndroidDBMapping.class.getName());
		// Starts false from the packaged asset; a downloaded deviceMode of tablet turns it true.
		assertFalse(mapping.getDeviceMode());

		download("<dbMapping deviceMode=\"tablet\" maxItemSize=\"1000\"><readAccount type=\"t\"/></dbMapping>");
		// Reparsing picks up the private file, so its tablet mode, 1000-byte cap and read account
		// type replace the asset's values.
		mapping.parseXmlDatabaseMapping();
		assertTrue(mapping.getDeviceMode());
		assertEquals(1000, mapping.getMaxItemSize());
		assertEquals("t", mapping.getReadAccounts()[0].getType());

		download("<dbMapping deviceMode=\"phone\"><item id=\"x\"/></dbMapping>");
		try {
			// A file the parser rejects throws SyncplatformServiceException with code 7, and
			// deviceMode stays true from the previous parse instead of switching to phone.
			mapping.parseXmlDatabaseMapping();
			fail();
		} catch (SyncplatformServiceException e) {
			assertEquals(7, e.getErrorCode());
		}
		assertTrue(mapping.getDeviceMode());
	}

	/** Writes the file as AndroidUpdateConfigHandler stores a downloaded configuration. */
	private void download(String xml) throws Exception {
		// MODE_PRIVATE replaces any earlier copy, so each call leaves exactly the given XML in the
		// file.
		OutputStream out = fAndroidContext.openFileOutput("dbMapping.xml", Context.MODE_PRIVATE);
		out.write(xml.getBytes("UTF-8"));
		out.close();
	}
}
