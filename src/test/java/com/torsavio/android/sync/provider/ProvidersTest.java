/*
 * Exercises both content providers through the app's ContentResolver. It covers settings rows and
 * mappings, dataclass rows and their settings, and a statistics refresh after provisioning. It
 * also covers an upgrade from databases set back to version 2 with reduced dataclass tables, and
 * the permission check for a foreign caller. The caller's identity is faked through the shadow
 * Binder's pid and uid. The @After hook resets it, so one test's foreign caller cannot leak into
 * the next.
 */
package com.torsavio.android.sync.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import com.torsavio.android.sync.provider.dataclasses.DataclassesProvider;
import com.torsavio.android.sync.provider.settings.SettingsProvider;

import stubs.host.Phone;

/**
 * The settings provider (settings and mappings) and the dataclasses provider (dataclasses,
 * their settings and statistics, refreshed through the sync service), and the permission check
 * that both make for callers of other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest
{
	private final ContentResolver cr = Phone.app().getContentResolver();

	/**
	 * Runs after every test, including one that fails while otherApp is still in effect.
	 */
	@After
	public void ownCaller()
	{
		ShadowBinder.reset();
	}

	@Test
	public void settingsProviderQueriesInsertsAndUpdates()
	{
		assertEquals("1.0.1", Settings.SettingsTable.getStringSetting(cr, "app.version"));
		assertEquals(Integer.valueOf(0), Settings.SettingsTable.getIntSetting(cr, "app.state"));
		// All values go in as strings; the row starts with dirty 0, so the later check shows that
		// the update set it.
		Uri row = cr.insert(Settings.SettingsTable.CONTENT_URI, values("name", "google.sync", "value", "1", "type", "0", "dirty", "0"));
		assertNotNull(row);
		assertEquals(1, cr.update(row, values("value", "0"), null, null));
		assertRow(row, "0", 1);

		Uri mapping = cr.insert(Settings.MappingsTable.CONTENT_URI,
				values("mdn_number", "15550001111", "f1_user_name", "u1", "device_user_name", "d1", "is_native", "1"));
		Cursor c = cr.query(Settings.MappingsTable.CONTENT_URI, null, "mdn_number=?", new String[] { "15550001111" }, null);
		c.moveToFirst();
		// The mapping found by mdn_number carries as _id the last path segment of the Uri that
		// insert returned.
		assertEquals(mapping.getLastPathSegment(), c.getString(c.getColumnIndex("_id")));
		assertEquals("u1", c.getString(c.getColumnIndex("f1_user_name")));
		c.close();
	}

	@Test
	public void dataclassesProviderQueriesInsertsAndUpdates()
	{
		assertNotNull(cr.insert(Dataclasses.Dataclass.CONTENT_URI, values("name", "contacts")));
		assertNotNull(cr.insert(Dataclasses.DataclassSettings.CONTENT_URI, values("dataclass_name", "contacts", "account_name", "15550001111",
				"sync_schedule_rule", "D1 0000", "sync_auto", "1", "enabled", "1", "dirty", "0")));
		Dataclasses.DataclassSettings settings = Dataclasses.DataclassSettings.getByDataclassName("15550001111", cr, "contacts");
		assertEquals("D1 0000", settings.getSyncScheduleRule());
		settings.setSyncScheduleRule("D1 0645");
		// store writes the changed rule back and touches one row, which then reads dirty 1
		// although it was inserted with dirty 0.
		assertEquals(1, settings.store(cr));

		Cursor c = cr.query(Dataclasses.DataclassSettings.CONTENT_URI, new String[] { "sync_schedule_rule", "dirty" }, "account_name=?",
				new String[] { "15550001111" }, null);
		c.moveToFirst();
		assertEquals("D1 0645", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
		assertNotNull(Dataclasses.Dataclass.getDataclassByName(cr, "contacts"));
	}

	@Test
	public void statsRefreshRecountsTheAccountsContacts() throws Exception
	{
		Phone.setUp();
		Phone.provision("1234");
		final String account = Phone.account().name;
		Phone.addContact("Ann", "Lee", "5551234");
		// The refresh_data=true parameter asks the provider for a refresh. The cursor is closed at
		// once, and the test polls until the contacts total reaches 1, with that contact still
		// counted as pending.
		cr.query(Dataclasses.DataclassStatistics.CONTENT_URI.buildUpon().appendQueryParameter("refresh_data", "true").build(), null,
				"account_name=?", new String[] { account }, null).close();
		Phone.until("statistics refreshed", 20000, () -> {
			Dataclasses.DataclassStatistics stats = Dataclasses.DataclassStatistics.getByDataclassName(cr, "contacts", account);
			return stats != null && stats.getTotalItemsCount() == 1;
		});
		assertEquals(1, Dataclasses.DataclassStatistics.getByDataclassName(cr, "contacts", account).getPendingItemsCount());
	}

	@Test
	public void upgradeOnAPhoneWithoutANumberKeepsTheSettingsAndDoesNotHoldUpTheStart()
	{
		// the databases as the version before left them: no account name in the dataclass tables
		assertEquals("1.0.1", Settings.SettingsTable.getStringSetting(cr, "app.version"));
		// Querying first makes sure dataclasses.db exists on disk before both databases are set to
		// version 2, so creating the providers again has to upgrade them.
		cr.query(Dataclasses.DataclassSettings.CONTENT_URI, null, null, null, null).close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Phone.app().getDatabasePath("settings.db").getPath(), null, 0);
		db.setVersion(2);
		db.close();
		db = SQLiteDatabase.openDatabase(Phone.app().getDatabasePath("dataclasses.db").getPath(), null, 0);
		db.execSQL("DROP TABLE dataclass_settings");
		db.execSQL("CREATE TABLE dataclass_settings (_id INTEGER PRIMARY KEY, dataclass_name TEXT)");
		db.execSQL("DROP TABLE dataclass_stats");
		db.execSQL("CREATE TABLE dataclass_stats (_id INTEGER PRIMARY KEY, dataclass_name TEXT)");
		db.setVersion(2);
		db.close();

		long start = System.nanoTime();
		Robolectric.buildContentProvider(SettingsProvider.class).create();
		Robolectric.buildContentProvider(DataclassesProvider.class).create();
		// Creating both providers, upgrade included, must take under 3,000,000,000 ns, that is 3
		// seconds. Afterwards the old setting must still be there and an insert with account_name
		// must succeed.
		assertTrue(System.nanoTime() - start < 3000000000L);
		assertEquals("1.0.1", Settings.SettingsTable.getStringSetting(cr, "app.version"));
		assertNotNull(cr.insert(Dataclasses.DataclassSettings.CONTENT_URI, values("dataclass_name", "contacts", "account_name", "15550001111")));
	}

	@Test
	public void callerWithoutPermissionIsRefused()
	{
		Uri row = cr.insert(Settings.SettingsTable.CONTENT_URI, values("name", "google.sync", "value", "1", "type", "0", "dirty", "0"));
		otherApp();
		// A foreign caller's settings insert returns null instead of throwing, while the
		// dataclasses provider throws SecurityException below.
		assertNull(cr.insert(Settings.SettingsTable.CONTENT_URI, values("name", "am.url", "value", "http://example.com/")));
		// an update keeps the row's name and is always marked dirty
		assertEquals(1, cr.update(row, values("name", "sync.url", "value", "0", "dirty", "0"), null, null));
		// Back to the app's own identity before reading, so the checks see the stored row, value 0
		// with dirty 1, and google.sync now reads 0.
		ShadowBinder.reset();
		assertRow(row, "0", 1);
		assertEquals("0", Settings.SettingsTable.getStringSetting(cr, "google.sync"));

		otherApp();
		try
		{
			cr.insert(Dataclasses.Dataclass.CONTENT_URI, values("name", "contacts"));
			fail("dataclass inserted without permission");
		}
		catch (SecurityException expected)
		{
		}
	}

	private static void otherApp()
	{
		// Makes later provider calls report pid 4242 and uid 10099 as the caller, which differ
		// from the test's own.
		ShadowBinder.setCallingPid(4242);
		ShadowBinder.setCallingUid(10099);
	}

	private void assertRow(Uri row, String value, int dirty)
	{
		// The row must exist, as the cursor is read right after moveToFirst.
		Cursor c = cr.query(row, new String[] { "value", "dirty" }, null, null, null);
		c.moveToFirst();
		assertEquals(value, c.getString(0));
		assertEquals(dirty, c.getInt(1));
		c.close();
	}

	private static ContentValues values(String... pairs)
	{
		// Takes name/value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException when
		// the last name has no value.
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			cv.put(pairs[i], pairs[i + 1]);
		return cv;
	}
}
