/*
 * Checks how the app reacts when Phone.am() offers a newer version, by setting latestVersion and,
 * for a required update, requiredVersion. The flows go through the license screen, BAMain's menu
 * and a scheduled-sync broadcast. They check the dialog shown, the VIEW intent for the apk, the
 * notices, and whether contacts reached the server. press and scheduledSync are the shared steps,
 * and every test ends in Phone.tearDown.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.vzbuaclient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.host.Phone;

/**
 * The software update check before provisioning, before Sync now and before a background
 * sync; the server offers version 1.1 to this 1.0 client, optionally or as required.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest
{
	@After
	public void tearDown()
	{
		Phone.tearDown();
	}

	/**
	 * Clicks the given button of the AlertDialog that Phone.dialog returns, then calls Phone.step
	 * before the caller checks again.
	 */
	private static void press(int button)
	{
		((AlertDialog) Phone.dialog()).getButton(button).performClick();
		Phone.step();
	}

	@Test
	public void skippingAnOptionalUpdateOnTheLicenseGoesOnToProvisioning()
	{
		Phone.setUp();
		// Only latestVersion is raised, so the offer is optional.
		Phone.am().latestVersion = "1.1";
		Eula eula = Phone.launchInto(Eula.class);
		Phone.until("the license's buttons", 20000, () -> Phone.describe().contains("[Agree]"));
		// The right panel button is clicked only after "[Agree]" has been seen on screen.
		eula.findViewById(R.id.panelRightButton).performClick();
		Phone.until("the update dialog", 20000, () -> Phone.describe().contains("dialog: [Update available]"));
		// An optional offer shows both Skip and OK.
		assertTrue(Phone.describe(), Phone.describe().contains("[Skip]") && Phone.describe().contains("[OK]"));
		press(AlertDialog.BUTTON_POSITIVE);
		// After the dialog, provisioning runs through to BAMain, whose status then shows a
		// successful backup.
		Phone.await(BAMain.class, 40000);
		Phone.until("the backup's status", 20000, () -> Phone.describe().contains(" Successful]"));
	}

	@Test
	public void aRequiredUpdateOnMainOpensTheUpdateInsteadOfSyncing() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.am().latestVersion = "1.1";
		// Setting both versions to 1.1 makes the offer required.
		Phone.am().requiredVersion = "1.1";
		BAMain main = Phone.launchInto(BAMain.class);
		Phone.until("BAMain's status", 20000, () -> Phone.describe().contains("pending"));
		// Sync now, menu item 5, meets the required update instead of starting a sync.
		Shadows.shadowOf(main).clickMenuItem(5);
		Phone.until("the update dialog", 20000, () -> Phone.describe().contains("dialog: [Required update]"));
		press(AlertDialog.BUTTON_POSITIVE);

		// The activity closes, and the last intent it started opens the apk's URL on the server.
		// Ann was never uploaded.
		assertTrue(main.isFinishing());
		Intent update = Phone.others.get(Phone.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals(Phone.server().url("/am/app-1.1.apk"), update.getDataString());
		assertTrue(Phone.server().sync().items(Phone.server().accounts().find(number).uid, "CONTACTS").isEmpty());
	}

	@Test
	public void theBackgroundCheckNotifiesAndARequiredUpdateSkipsTheSync() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		Phone.addContact("Ann", "Lee", "5551234");
		String uid = Phone.server().accounts().find(number).uid;
		ShadowNotificationManager notifications = Shadows.shadowOf(
				(NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE));

		// required first: a check that finds one is not throttled, an optional one is for a minute
		Phone.am().latestVersion = "1.1";
		Phone.am().requiredVersion = "1.1";
		// With a required update the scheduled sync uploads nothing, so Ann stays on the phone
		// only.
		scheduledSync(notifications, R.string.sw_update_mandatory);
		assertTrue(Phone.server().sync().items(uid, "CONTACTS").isEmpty());

		// With requiredVersion at "0", only the optional offer of 1.1 is left.
		Phone.am().requiredVersion = "0";
		scheduledSync(notifications, R.string.sw_update_optional);
		// The optional check leaves no mandatory notice up, and this time the sync uploads Ann.
		assertNull(notifications.getNotification(R.string.sw_update_mandatory));
		assertEquals(1, Phone.server().sync().items(uid, "CONTACTS").size());
	}

	/** A scheduled sync as the platform asks for it; returns once it ended with this notice up. */
	private static void scheduledSync(final ShadowNotificationManager notifications, final int notice)
	{
		// The scheduled sync is requested by broadcast, with SYNC_TYPE 2 as its extra.
		Phone.app().sendBroadcast(new Intent("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING")
				.setPackage(Phone.app().getPackageName()).putExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 2));
		// the sync's "started" notice comes before the update notice and goes when the sync ends
		Phone.until("the update notice", 30000, () -> notifications.getNotification(notice) != null
				&& notifications.getNotification(R.string.sync_operation_started) == null);
		// The notice's ticker text must equal the string resource its id names.
		assertEquals(Phone.app().getString(notice),
				String.valueOf(notifications.getNotification(notice).tickerText));
	}
}
