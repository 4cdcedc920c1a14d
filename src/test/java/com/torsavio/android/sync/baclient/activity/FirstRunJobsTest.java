/*
 * Runs the first-launch flow against the stub phone and server. Each test calls Phone.setUp,
 * reaches Eula from the launcher or by its action, and follows provisioning into BAMain or into an
 * error dialog. agree() and errorShown() wait on Phone.describe() text, so they depend on the
 * rendered button labels and dialog title. After every test, Phone.tearDown runs through tearDown.
 * Results are checked on the server through Phone.server(), and on the phone through prefs() and
 * appAccounts().
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsavio.android.sync.vzbuaclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.host.Phone;
import stubs.server.Accounts;

/**
 * The launcher's routing, the license screen, and provisioning with the PIN that comes
 * by SMS followed by the first backup; the errors the license screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobsTest
{
	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	private static SharedPreferences prefs()
	{
		// The name and mode must match the preferences file the app writes, or the reads below see
		// an empty file.
		return Phone.app().getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
	}

	private static int appAccounts()
	{
		// Counts only accounts of the app's type from resources.
		return AccountManager.get(Phone.app()).getAccountsByType(Phone.app().getString(R.string.account_type)).length;
	}

	/** The license screen from the launcher, once its buttons show; presses Agree. */
	private static Eula agree()
	{
		Eula eula = Phone.launchInto(Eula.class);
		// The right panel button is Agree. It is only clicked once "[Agree]" shows in the
		// description.
		Phone.until("the license's buttons", 20000, () -> Phone.describe().contains("[Agree]"));
		eula.findViewById(R.id.panelRightButton).performClick();
		return eula;
	}

	/** The screen once an error dialog shows. */
	private static String errorShown()
	{
		// Returns the whole description, so callers can check that it ends with the message and
		// "[OK]".
		Phone.until("an error dialog", 40000, () -> Phone.describe().contains("dialog: [Error]"));
		return Phone.describe();
	}

	@Test
	public void launcherRoutesFirstRunToEulaAndAProvisionedPhoneToMain() throws Exception
	{
		Phone.setUp();
		// A contact with no app settings is left behind. Launching into Eula is expected to remove
		// its stale account.
		Phone.addContact("Ann", "Lee", "5551234"); // left by an earlier install, whose settings are gone
		Phone.launchInto(Eula.class);
		Phone.until("the stale account's removal", 5000, () -> appAccounts() == 0);

		// After provisioning with PIN "1234", the launcher is expected to lead into BAMain instead
		// of Eula.
		Phone.provision("1234");
		Phone.launchInto(BAMain.class);
	}

	@Test
	public void eulaSkipAndCancelCloseWithOkAndTheTermsOpen()
	{
		Phone.setUp();
		// Opened by its action, the license offers Skip. Opened from the launcher, it offers
		// Cancel. In both cases the left button finishes with RESULT_OK.
		Eula eula = (Eula) Phone.show(new Intent("com.sncr.action.BAEULA").setPackage(Phone.app().getPackageName()));
		Phone.until("the license's buttons", 20000, () -> Phone.describe().contains("[Skip] [Agree]"));
		// Tapping the terms text opens a dialog with eulaAcceptDialogTXT, which the positive
		// button closes.
		eula.findViewById(R.id.eulaTermsConditionsTV).performClick();
		Phone.step();
		assertTrue(Phone.describe(), Phone.describe().contains(Phone.app().getString(R.string.eulaAcceptDialogTXT)));
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		eula.findViewById(R.id.panelLeftButton).performClick();
		assertTrue(eula.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(eula).getResultCode());

		eula = Phone.launchInto(Eula.class);
		Phone.until("the license's buttons", 20000, () -> Phone.describe().contains("[Cancel] [Agree]"));
		eula.findViewById(R.id.panelLeftButton).performClick();
		assertTrue(eula.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(eula).getResultCode());
	}

	@Test
	public void agreeCreatesTheAccountWithTheSmsPinAndBacksUpThePhonesContacts() throws Exception
	{
		String number = Phone.setUp();
		// kept from an earlier install, where the person chose to keep the contacts
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.addContact("Bob", "Ray", "5555678");
		// Stores an earlier choice to keep contacts. After provisioning the key must be gone.
		prefs().edit().putBoolean("deleteContacts", false).commit();

		agree();
		Phone.await(BAMain.class, 40000);
		// Two contacts were added, so the status must read 2 backed up with none pending.
		Phone.until("the backup's status", 20000, () -> Phone.describe().contains("[2 contacts backed up, 0 pending]"));
		assertTrue(Phone.describe(), Phone.describe().contains(" Successful]"));

		Accounts.Account account = Phone.server().accounts().find(number);
		List<String> cards = new ArrayList<String>(Phone.server().sync().items(account.uid, "CONTACTS").values());
		// The server items are sorted so the checks do not depend on upload order. "N:Lee;Ann;;;"
		// sorts before "N:Ray;Bob;;;".
		Collections.sort(cards);
		assertEquals(2, cards.size());
		assertTrue(cards.get(0), cards.get(0).contains("N:Lee;Ann;;;") && cards.get(1).contains("N:Ray;Bob;;;"));
		// The number stored must be the one that setUp returned.
		assertEquals(number, prefs().getString("MOBILE_NUMBER", null));
		assertFalse(prefs().contains("deleteContacts"));
		assertEquals(1, appAccounts());
	}

	@Test
	public void aPinTheServerNoLongerTakesShowsTheAuthenticationError() throws Exception
	{
		final String number = Phone.setUp();
		// With the radio off, the PIN SMS is held back. The wait is for the server's second SMS.
		Phone.radioOn = false;
		agree();
		// the PIN SMS is on its way when the PIN is changed from elsewhere
		Phone.until("the PIN SMS", 20000, () -> Phone.server().accounts().sms.size() == 2);
		// The PIN is changed to "9999" before the radio comes back, so the PIN that arrives no
		// longer matches. The flow must stay on Eula with no account created.
		Phone.server().accounts().find(number).pin = "9999";
		Phone.radioOn = true;
		assertTrue(errorShown().endsWith("[" + Phone.app().getString(R.string.EMSG_AUTH_ERROR) + "] [OK]"));
		assertTrue(Phone.top() instanceof Eula);
		assertEquals(0, appAccounts());
	}

	@Test
	public void anUnreachableServerShowsTheCommunicationError() throws Exception
	{
		Phone.setUp();
		// With the server stopped, agree() ends in the communication error. Its OK button finishes
		// Eula with RESULT_CANCELED.
		Phone.stopServer();
		Eula eula = agree();
		assertTrue(errorShown().endsWith("[" + Phone.app().getString(R.string.EMSG_COMM_ERROR) + "] [OK]"));
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.step();
		assertTrue(eula.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(eula).getResultCode());
	}
}
