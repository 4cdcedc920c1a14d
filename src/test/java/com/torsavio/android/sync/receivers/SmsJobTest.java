package com.torsavio.android.sync.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.service.impl.handler.CorruptedContactDBHandler;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.host.Phone;
import stubs.host.SmsDelivery;

/**
 * An SMS from the server (SAS) starts a backup; the contacts database's
 * corruption broadcast makes the next backup a slow sync. (The PIN taken from the
 * server's SMS is PinCallsTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest
{
	@Test
	public void serverSmsStartsABackup() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		String uid = Phone.server().accounts().find(number).uid;
		Phone.addContact("Ann", "Lee", "5551234");
		SmsDelivery.deliver(SmsDelivery.SERVER_ADDRESS, "//F1 TYPE=SAS;");
		Phone.until("contact backed up", 20000, () -> Phone.server().sync().items(uid, "CONTACTS").size() == 1);
	}

	@Test
	public void serverSmsInTwoPartsReachesTheSyncServiceWhole() throws Exception
	{
		Phone.setUp();
		// the server's SMS as the network may hand it over: two PDUs, its TYPE in the second
		SmsDelivery.deliver(SmsDelivery.SERVER_ADDRESS, "//F1 ", "TYPE=SAS;");
		Intent sync = Shadows.shadowOf((Application) Phone.app()).getNextStartedService();
		assertEquals("sp/broadcast/sms", sync.getStringExtra("action"));
		assertEquals("//F1 TYPE=SAS;", sync.getStringExtra("smsPayload"));
	}

	@Test
	public void otherSmsIsLeftAlone() throws Exception
	{
		Phone.setUp();
		SmsDelivery.deliver("5551234", "See you at 5");
		assertNull(Shadows.shadowOf((Application) Phone.app()).getNextStartedService());
	}

	@Test
	public void corruptedContactsDatabaseMakesTheNextBackupSlow() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		String uid = Phone.server().accounts().find(number).uid;
		Phone.addContact("Ann", "Lee", "5551234");
		BASyncManager m = Phone.manager();
		backUp(m);
		assertEquals(1, Phone.server().sync().items(uid, "CONTACTS").size());

		// the contacts database is made anew, empty, and says so
		Phone.app().getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
		Phone.app().sendBroadcast(new Intent(CorruptedContactDBHandler.CORRUTPED_DB_ACTION));
		Phone.step();
		backUp(m);
		// a two-way sync would have deleted Ann on the server; the slow one brings her back
		assertEquals(1, Phone.server().sync().items(uid, "CONTACTS").size());
		Cursor raw = Phone.app().getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null, null);
		assertEquals(1, raw.getCount());
		raw.close();
	}

	/** Backs up as Sync Now on BAMain does. */
	private static void backUp(final BASyncManager m) throws Exception
	{
		final Map<String, Object> manual = new HashMap<String, Object>();
		manual.put("FORCEFULL_SYNC", Boolean.TRUE);
		Phone.call("backing up", 20000, () -> {
			m.initiateSyncNow(manual, null, null);
			return null;
		});
	}
}
