/*
 * Drives the app in Robolectric the way a user would. Each test starts from a phone that Phone has
 * set up and provisioned. It opens BAMain, starts a sync from its menu, then checks both the
 * phone's contact store and the CONTACTS items on the server. syncNow is the shared step. It waits
 * for the status line, clicks menu item 5, and returns only once the sync task has been replaced
 * and the status reload has finished, so callers can read results straight away. The number field
 * is set before every test and is used to find the account on the server.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.baclient.service.BASyncManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.host.Phone;

/**
 * Sync now on BAMain carries changes both ways and a sync in progress can be
 * cancelled there; BAMain shows the last update, the counts and the next update.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncNowJobTest
{
	/**
	 * The number Phone.setUp returns; the tests use it to look up the server account and its uid.
	 */
	private String number;

	@Before
	public void provisionedPhone() throws Exception
	{
		number = Phone.setUp();
		Phone.provision("1234");
	}

	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	/** Opens BAMain from the launcher and presses Sync now; returns once its status shows again. */
	static BAMain syncNow()
	{
		final BAMain main = Phone.launchInto(BAMain.class);
		// Waiting for "pending" in the described screen keeps the click from landing before BAMain
		// has shown its status.
		Phone.until("BAMain's status", 20000, () -> Phone.describe().contains("pending"));
		// Menu item 5 is the entry labelled Sync now here, and Cancel Sync while a sync runs, as
		// mainCancelsTheSyncInProgress shows.
		Shadows.shadowOf(main).clickMenuItem(5);
		// the sync task, once done, leaves a fresh one and reloads the status with a new setup task
		Phone.until("the sync's end", 30000, () -> main.syncNowBGTask != null
				&& main.syncNowBGTask.getStatus() == AsyncTask.Status.PENDING && main.atsk.getStatus() == AsyncTask.Status.FINISHED);
		return main;
	}

	@Test
	public void syncNowCarriesChangesBothWays() throws Exception
	{
		long ann = Phone.addContact("Ann", "Lee", "5551234");
		long bob = Phone.addContact("Bob", "Ray", "5555678");
		// The group is created under the app's own account name and type, so it counts as one of
		// that account's items.
		ContentValues group = new ContentValues();
		group.put(Groups.ACCOUNT_NAME, Phone.account().name);
		group.put(Groups.ACCOUNT_TYPE, Phone.account().type);
		group.put(Groups.TITLE, "Friends");
		ContentResolver cr = Phone.app().getContentResolver();
		cr.insert(Groups.CONTENT_URI, group);
		syncNow();
		String uid = Phone.server().accounts().find(number).uid;
		Map<String, String> items = Phone.server().sync().items(uid, "CONTACTS");
		// Three items: Ann, Bob and the Friends group.
		assertEquals(3, items.size());

		// Between the two syncs each side changes. On the phone, Ann's number is edited, Bob is
		// deleted and Cy is added. On the server, a vCard for Dan Dee is put with a null key.
		ContentValues tel = new ContentValues();
		tel.put(CommonDataKinds.Phone.NUMBER, "5550000");
		cr.update(Data.CONTENT_URI, tel, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(ann), CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, bob), null, null);
		Phone.addContact("Cy", "Fox", "5559999");
		Phone.server().sync().put(uid, "CONTACTS", null, "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Dee;Dan;;;\r\nTEL;CELL:5554321\r\nEND:VCARD\r\n");
		// The group is found by its text among the first sync's items and rewritten under the same
		// key, so the second sync has to carry the rename to Pals down to the phone.
		for (Map.Entry<String, String> item : items.entrySet())
			if (item.getValue().contains("Friends"))
				Phone.server().sync().put(uid, "CONTACTS", item.getKey(), "text/x-f1-mobilecontactgroup",
						item.getValue().replace("Friends", "Pals"));
		syncNow();

		List<String> server = new ArrayList<String>();
		// Only vCards are kept, so the group item drops out. The regex reduces a card to given
		// name, family name and the digits of its last TEL line. For example, N:Dee;Dan;;; with
		// TEL;CELL:5554321 becomes "Dan Dee 5554321".
		for (String card : Phone.server().sync().items(uid, "CONTACTS").values())
			if (card.startsWith("BEGIN:VCARD"))
				server.add(card.replaceAll("(?s).*\nN:([^;]*);([^;]*);.*\nTEL[^:]*:([0-9]*).*", "$2 $1 $3"));
		// Sorting makes the check independent of the order the server returns items in.
		Collections.sort(server);
		// Bob is gone from the server, Ann carries her new number, Cy was uploaded and Dan stayed.
		assertEquals("[Ann Lee 5550000, Cy Fox 5559999, Dan Dee 5554321]", server.toString());
		// The phone holds the same three names: Bob removed and Dan pulled in from the server.
		assertEquals("[Ann Lee, Cy Fox, Dan Dee]", names().toString());
		Cursor titles = cr.query(Groups.CONTENT_URI, new String[] { Groups.TITLE }, null, null, null);
		// Only the first title the query returns is read.
		assertTrue(titles.moveToFirst());
		assertEquals("Pals", titles.getString(0));
		titles.close();
	}

	@Test
	public void mainCancelsTheSyncInProgress() throws Exception
	{
		Phone.addContact("Ann", "Lee", "5551234");
		final BASyncManager manager = Phone.manager();
		// the server holds its answer back, so that the scheduled sync is still going when BAMain opens
		synchronized (Phone.server().sync()) {
			// A scheduled sync is requested by broadcast, with SYNC_TYPE 2, the same as
			// UpdateCheckJobTest's scheduledSync.
			Phone.app().sendBroadcast(new Intent("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING")
					.setPackage(Phone.app().getPackageName()).putExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 2));
			// The sync counts as in progress here while its server call is held by the lock.
			Phone.until("the scheduled sync", 20000, () -> manager.isSyncOpInProgress(null));
			BAMain main = Phone.launchInto(BAMain.class);
			Phone.until("BAMain's Cancel", 20000, () -> Phone.describe().endsWith("[Cancel Sync]"));
			// With a sync running, item 5 is the Cancel Sync entry.
			Shadows.shadowOf(main).clickMenuItem(5);
			// the view is redrawn once the service has had its time to take the cancel
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			// This is still inside the lock, so the label change comes from the cancel and not
			// from the sync ending.
			assertTrue(Phone.describe(), Phone.describe().endsWith("[Sync Now]"));
		}
		// Leaving the block releases the server. The cancelled sync then ends, and the empty item
		// list shows it uploaded nothing.
		Phone.until("the sync's end", 20000, () -> !manager.isSyncingContacts());
		assertTrue(Phone.server().sync().items(Phone.server().accounts().find(number).uid, "CONTACTS").isEmpty());
		Phone.launchInto(BAMain.class);
		// A fresh BAMain reports the last sync as Cancelled, with Ann still counted as pending.
		Phone.until("BAMain's status", 20000, () -> Phone.describe().contains(" Cancelled] [0 contacts backed up, 1 pending]"));
	}

	@Test
	public void mainShowsTheLastUpdateTheCountsAndTheNextUpdate() throws Exception
	{
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.addContact("Bob", "Ray", "5555678");
		syncNow();
		// Two contacts backed up plus one added afterwards gives the "2 contacts backed up, 1
		// pending" expected below.
		Phone.addContact("Cy", "Fox", "5559999");
		Phone.launchInto(BAMain.class);
		Phone.until("BAMain's status", 20000, () -> Phone.describe().contains("pending"));

		String shown = Phone.describe();
		long now = System.currentTimeMillis();
		// The last update is today, in the month-name format the screen uses.
		assertTrue(shown, shown.contains("[" + new SimpleDateFormat("MMMM dd, yyyy, ").format(now)));
		assertTrue(shown, shown.contains(" Successful] [2 contacts backed up, 1 pending]"));
		// the next update: tomorrow, in the window of the schedule the server gave at provisioning
		String rule = Phone.server().accounts().find(number).rule;
		String[] windows = { "12am - 6am", "6am - 12pm", "12pm - 6pm", "6pm - 12am" };
		// The rule ends in a four-digit time. Its first two digits are the hour, and hour / 6
		// picks one of four six-hour windows. For "D1 2215": substring gives "22", 22 / 6 = 3, so
		// the window is "6pm - 12am".
		String next = new SimpleDateFormat("MMMM dd, yyyy,").format(now + 24 * 60 * 60 * 1000)
				+ windows[Integer.parseInt(rule.substring(rule.length() - 4, rule.length() - 2)) / 6];
		assertTrue(shown + " " + rule, shown.contains("[" + next + "]"));
		// totalNativeContacts counts every contact on the phone, backed up or not: 2 + 1.
		assertEquals("3", Phone.app().getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE)
				.getString("totalNativeContacts", null));
	}

	@Test
	public void anEmptyPhoneBacksUpNothingAndSucceeds() throws Exception
	{
		// With no contacts the sync still succeeds and leaves the server empty.
		syncNow();
		assertTrue(Phone.describe(), Phone.describe().contains(" Successful] [0 contacts backed up, 0 pending]"));
		assertTrue(Phone.server().sync().items(Phone.server().accounts().find(number).uid, "CONTACTS").isEmpty());
	}

	/** The names of the phone's live contacts, sorted. */
	private static List<String> names()
	{
		List<String> names = new ArrayList<String>();
		ContentResolver cr = Phone.app().getContentResolver();
		// Raw contacts still flagged DELETED are left out, so Bob does not count even if his row
		// remains.
		Cursor raw = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.DELETED + "=0", null, null);
		while (raw.moveToNext()) {
			// One query per raw contact for its structured-name rows; each row adds "given
			// family".
			Cursor name = cr.query(Data.CONTENT_URI, new String[] { CommonDataKinds.StructuredName.GIVEN_NAME,
					CommonDataKinds.StructuredName.FAMILY_NAME }, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { raw.getString(0), CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
			while (name.moveToNext())
				names.add(name.getString(0) + " " + name.getString(1));
			name.close();
		}
		raw.close();
		// Sorted so the result compares as a fixed string.
		Collections.sort(names);
		return names;
	}
}
