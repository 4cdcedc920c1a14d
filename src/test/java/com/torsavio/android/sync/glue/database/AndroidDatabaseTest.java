/*
 * Round-trips one contact through AndroidDatabase. The test fakes a phone with a line number and
 * the app's account, lets a statistics call open the account's database, adds a vCard through it,
 * and reads the records back. The two are compared line by line. Passing means the write path and
 * the read path agree on the id and on every property.
 */
package com.torsavio.android.sync.glue.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.vzbuaclient.R;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.host.ContactsProvider;
import stubs.host.HostContextImpl;
import stubs.host.Phone;

/**
 * A contact that Contacts2DAOImpl writes into the contacts provider reads back through
 * AndroidDatabase as the same vCard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class AndroidDatabaseTest
{
	private static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\n"
			+ "TEL;CELL:5551234\r\nTEL;HOME:5556789\r\nEMAIL;HOME:ann@example.com\r\n"
			+ "ADR;HOME:;;1 Main St;Springfield;IL;62701;USA\r\nORG:Acme;Sales\r\nTITLE:Clerk\r\n"
			+ "NOTE:met at work\r\nEND:VCARD\r\n";

	@Test
	public void contactWrittenByDaoReadsBackAsSameVCard() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ContactsProvider.install();
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550001111");
		Shadows.shadowOf(AccountManager.get(app)).addAccount(
				new Account(app.getString(R.string.account_name), app.getString(R.string.account_type)));

		// the statistics open the contacts database of the phone's account, as BAMain's do
		AndroidDatabaseFactory.androidDatabaseInstanceTable.clear();
		Phone.syncManager().getDataclassStatistics(false, null);
		AndroidDatabase database = (AndroidDatabase) AndroidDatabaseFactory.androidDatabaseInstanceTable.elements().nextElement();
		assertNotNull(database);

		AndroidDatabaseItem written = (AndroidDatabaseItem) database.add(VCARD.getBytes("UTF-8"), "text/x-vcard", null);
		written.setModification(1);
		// getRecords runs before items, which must then yield the contact just added and nothing
		// else.
		database.getRecords();
		DatabaseEnumeration items = database.items(null);
		AndroidDatabaseItem read = (AndroidDatabaseItem) items.nextElement();

		assertEquals(written.getId(), read.getId());
		// The comparison ignores property order but not content, since both vCards become sorted
		// line lists.
		assertEquals(lines(written.getBinaryValue()), lines(read.getBinaryValue()));
		assertFalse(items.hasMoreElements());
	}

	/** The vCard's lines in sorted order, as the order of its properties may differ. */
	private static List<String> lines(byte[] vcard) throws Exception
	{
		// Splits on CRLF or LF; String.split drops the trailing empty piece after the final CRLF,
		// so no blank entry reaches the sort.
		List<String> lines = new ArrayList<String>(Arrays.asList(new String(vcard, "UTF-8").split("\r?\n")));
		Collections.sort(lines);
		return lines;
	}
}
