/*
 * Checks the number-change paths end to end with the Phone stub and its server. The push test
 * provisions, links a second number through BASyncManager, feeds two pushes through PushService
 * and waits for the rename. The SIM tests set the SIM's line-1 number through the TelephonyManager
 * shadow, start Sync Now from BAMain's menu, and follow the screens with Phone.await. The other
 * tests start DeleteContacts or MDNChanged directly. has(), contacts() and alert() read the
 * accounts, the undeleted raw contacts and the showing alert.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;
import stubs.host.PushService;

/**
 * A number change pushed by the server moves a linked account and its contacts to
 * the new number; a new SIM number fails the next backup and leads through MDNChanged to
 * DeleteContacts, unless the server already holds the new number for the same user; DeleteContacts
 * resets the app with or without the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class MdnChangeJobTest
{
	/**
	 * The test counts broadcasts with this action and expects exactly one after the two pushes.
	 */
	private static final String ACTION_MDN_CHANGE = "com.torsavio.android.sync.service.ACTION_MDN_CHANGE";

	@Test
	public void remotePushMovesTheLinkedAccountToTheNewNumber() throws Exception
	{
		String number = Phone.setUp();
		// Both numbers keep the tail of the setUp number from index 7. For "15551234567", linked
		// is "15557774567" and renamed is "15557784567".
		final String linked = "1555777" + number.substring(7);
		String renamed = "1555778" + number.substring(7);
		Phone.provision("1234");
		final BASyncManager manager = Phone.manager();
		// Registers the linked number on the server under PIN "2468" before its phone account
		// exists.
		Phone.call("linking", 30000, () -> {
			Map<String, Object> configuration = new HashMap<String, Object>();
			configuration.put("accountName", linked);
			configuration.put("PIN", "2468");
			return manager.createAssociatedAccount(configuration, null);
		});
		// the linked number's account on the phone, with one contact
		final String type = Phone.app().getString(R.string.account_type);
		final AccountManager am = AccountManager.get(Phone.app());
		// The password "2468" must carry over to the renamed account.
		am.addAccountExplicitly(new Account(linked, type), "2468", null);
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_NAME, linked);
		v.put(RawContacts.ACCOUNT_TYPE, type);
		// An unnamed raw contact under the linked account. It must end up under the new name
		// without being deleted.
		long contact = ContentUris.parseId(Phone.app().getContentResolver().insert(RawContacts.CONTENT_URI, v));

		String user = Phone.server().accounts().find(linked).deviceUserName;
		// This push names user "nobody" and an unrelated number. It must change nothing, which the
		// two-account wait and the single broadcast confirm.
		PushService.deliver(Collections.singletonMap("F1SAS", "//F1;PROPLIST=ACTION=2,NewMdn=15550000000;DEVICEUSERNAME=nobody"));
		// The second push carries the linked account's own device user name, so this push is the
		// one expected to rename.
		PushService.deliver(Collections.singletonMap("F1SAS", "//F1;PROPLIST=ACTION=2,NewMdn=" + renamed + ";DEVICEUSERNAME=" + user));
		// The wait ends only when two accounts remain and the linked name is gone. The provisioned
		// account must survive.
		Phone.until("account renamed", 20000, () -> am.getAccountsByType(type).length == 2 && !has(am, linked));

		assertTrue(has(am, number) && has(am, renamed));
		assertEquals("2468", am.getPassword(new Account(renamed, type)));
		Cursor c = Phone.app().getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(renamed, c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME)));
		assertEquals(0, c.getInt(c.getColumnIndex(RawContacts.DELETED)));
		c.close();
		// The mapping rows must follow the rename, with one row under the new name.
		c = Settings.MappingsTable.readMappingsByName(Phone.app().getContentResolver(), renamed);
		assertEquals(1, c.getCount());
		c.close();
		int changes = 0;
		for (Intent sent : Shadows.shadowOf((Application) Phone.app()).getBroadcastIntents())
			if (ACTION_MDN_CHANGE.equals(sent.getAction()))
				changes++;
		assertEquals(1, changes);
	}

	@Test
	public void newSimNumberFailsTheSyncThenMdnChangedAndDeleteContactsYesReset() throws Exception
	{
		String number = Phone.setUp();
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.provision("1234");
		BAMain main = launchMain();
		// The SIM number changes only after the status shows. The next sync then sees a number
		// that differs from the provisioned one.
		simNumber("1555999" + number.substring(7));
		// Menu item 5 is Sync Now.
		Shadows.shadowOf(main).clickMenuItem(5); // Sync Now
		Phone.until("MDN error", 30000, () -> alert(R.string.EMSG_MDNCHANGE) != null);
		// The positive button of the MDN error leads to MDNChanged.
		alert(R.string.EMSG_MDNCHANGE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MDNChanged changed = Phone.await(MDNChanged.class, 5000);
		// The screen shows the new number without its leading digit. For tail "4567", it contains
		// " 5559994567".
		assertTrue(text(changed, R.id.mdn_changedTV).contains(" 555999" + number.substring(7)));
		changed.findViewById(R.id.panelRightButton).performClick();
		DeleteContacts delete = Phone.await(DeleteContacts.class, 5000);
		// " 1" is the count of the one contact added.
		assertTrue(text(delete, R.id.deleteContactsTXT).contains(" 1"));

		// Yes is expected to clear the accounts, the contacts and app.state, and to return to
		// Eula.
		delete.findViewById(R.id.panelRightButton).performClick(); // Yes
		Phone.await(Eula.class, 10000);
		assertEquals(0, AccountManager.get(Phone.app()).getAccountsByType(Phone.app().getString(R.string.account_type)).length);
		assertEquals(0, contacts());
		assertEquals(Integer.valueOf(0), Settings.SettingsTable.getIntSetting(Phone.app().getContentResolver(), "app.state"));
	}

	@Test
	public void deleteContactsNoResetsButKeepsAccountAndContacts() throws Exception
	{
		String number = Phone.setUp();
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.provision("1234");
		// Opened directly after provisioning. Phone.step lets its setup run before the click.
		DeleteContacts delete = (DeleteContacts) Phone.show(new Intent(Phone.app(), DeleteContacts.class));
		Phone.step();
		delete.findViewById(R.id.panelLeftButton).performClick(); // No
		Phone.await(Eula.class, 10000);
		assertTrue(has(AccountManager.get(Phone.app()), number));
		assertEquals(1, contacts());
		// After No, the preferences must hold nothing but deleteContacts=false. The stored number
		// and every other key are gone.
		assertEquals(Collections.singletonMap("deleteContacts", false), Phone.app().getSharedPreferences("BA_APP_PREFERENCES", 0).getAll());
		assertEquals(Integer.valueOf(0), Settings.SettingsTable.getIntSetting(Phone.app().getContentResolver(), "app.state"));
	}

	@Test
	public void newNumberOfTheSameUserIsTakenAndTheAccountFollowsWithItsContacts() throws Exception
	{
		String number = Phone.setUp();
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.provision("1234");
		BAMain main = launchMain();
		final String renamed = "1555888" + number.substring(7);
		// The server moves the same user to the new number before the SIM changes. The sync should
		// then follow the number instead of showing the MDN error.
		Phone.server().accounts().renumber(Phone.server().accounts().find(number), renamed);
		simNumber(renamed);
		Shadows.shadowOf(main).clickMenuItem(5); // Sync Now
		final String uid = Phone.server().accounts().find(renamed).uid;
		final AccountManager am = AccountManager.get(Phone.app());
		// Waits for three things together: "[Exit]" showing, the account under the new number, and
		// one contact stored for the user on the server.
		Phone.until("synced under the new number", 40000, () -> Phone.describe().contains("[Exit]") && has(am, renamed)
				&& Phone.server().sync().items(uid, "CONTACTS").size() == 1);
		assertFalse(has(am, number));
		assertNull(alert(R.string.EMSG_MDNCHANGE));
		assertEquals(1, contacts());
	}

	@Test
	public void mdnChangedCloseCancels()
	{
		// Built without the Phone stub. The left button must finish with RESULT_CANCELED.
		MDNChanged changed = Robolectric.buildActivity(MDNChanged.class).setup().get();
		changed.findViewById(R.id.panelLeftButton).performClick();
		assertTrue(changed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(changed).getResultCode());
	}

	private static BAMain launchMain()
	{
		BAMain main = Phone.launchInto(BAMain.class);
		// BAMain is not returned until its status text contains "backed up".
		Phone.until("status shown", 20000, () -> Phone.describe().contains("backed up"));
		return main;
	}

	/** The SIM's line-1 number, which the app reads as the phone's number. */
	private static void simNumber(String number)
	{
		// Setting it on the shadow changes what the app reads the next time it asks.
		Shadows.shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	private static boolean has(AccountManager am, String name)
	{
		for (Account a : am.getAccountsByType(Phone.app().getString(R.string.account_type)))
			if (a.name.equals(name))
				return true;
		return false;
	}

	/** The phone's contacts that are not deleted. */
	private static int contacts()
	{
		// Counts every undeleted raw contact, whatever account it belongs to.
		Cursor c = Phone.app().getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The showing alert with this message, or null. */
	private static AlertDialog alert(int message)
	{
		// getShownDialogs also keeps dismissed dialogs, so isShowing filters them out.
		// String.valueOf turns a null message into "null" rather than throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& Phone.app().getString(message).equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}
}
