/*
 * Tests the debug panel under Robolectric: opening it by touches on the EULA and main screens or
 * by keys on the main screen, reading its information rows, resetting the app, and editing the
 * three server URLs. Touches are built at quadrant centres from the display size. An opening is
 * confirmed through the component of the next started activity. The reset and URL tests start from
 * Phone.setUp, seed provider rows, act through the panel's list items and wait for the confirming
 * alert. The URL test then makes a real call to a second server to show that the new address is
 * used.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.sync.vzbuaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Phone;
import stubs.server.StandInServer;

/**
 * The debug panel opens on a secret sequence of screen quadrants (or of typed digits on
 * BAMain); it shows the app's name and version, resets the app, and changes the server URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest
{
	@Test
	public void touchSequenceOnEulaOpensDebugPanel()
	{
		Eula eula = Robolectric.buildActivity(Eula.class).create().get();
		// a wrong quadrant starts the sequence again
		int[] quadrants = { 1, 1, 2, 4, 1, 1, 2, 3, 3 };
		// The run 1,1,2 is broken by the 4, and the following 1,1,2,3,3 completes the sequence, so
		// nothing starts before the last touch.
		for (int i = 0; i < quadrants.length; i++)
		{
			touch(eula, quadrants[i]);
			if (i < quadrants.length - 1)
				assertNull(Shadows.shadowOf(eula).getNextStartedActivity());
		}
		assertDebugPanel(Shadows.shadowOf(eula).getNextStartedActivity());
	}

	@Test
	public void touchesAndTypedDigitsOnBAMainOpenDebugPanel()
	{
		ActivityController<BAMain> controller = Robolectric.buildActivity(BAMain.class).create();
		BAMain main = controller.get();
		// The same five quadrants as the sequence that completes on the EULA screen.
		for (int quadrant : new int[] { 1, 1, 2, 3, 3 })
			touch(main, quadrant);
		assertDebugPanel(Shadows.shadowOf(main).getNextStartedActivity());

		// R.string.debugMatchString: 73738#
		for (int key : new int[] { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_3,
				KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_POUND })
			main.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// The typed keys open the panel again on the same activity.
		assertDebugPanel(Shadows.shadowOf(main).getNextStartedActivity());
		controller.destroy();
	}

	/** Touches the middle of a quadrant: 1 top left, 2 top right, 3 bottom left, 4 bottom right. */
	private static void touch(Activity activity, int quadrant)
	{
		// Odd quadrants sit a quarter of the way across the width and even ones three quarters.
		// For example, quadrant 3 on a 480x800 display gives (120, 600).
		float x = activity.getWindowManager().getDefaultDisplay().getWidth() * (quadrant % 2 == 1 ? 0.25f : 0.75f);
		float y = activity.getWindowManager().getDefaultDisplay().getHeight() * (quadrant < 3 ? 0.25f : 0.75f);
		// Only ACTION_DOWN is sent for each touch, with no up event.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static void assertDebugPanel(Intent started)
	{
		assertNotNull(started);
		assertEquals(DebugPanelActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void informationRowsShowNameAndVersion()
	{
		ListView list = panelList();
		// Clicking row 1 switches the list to the information rows that are read below.
		Shadows.shadowOf(list).performItemClick(1);
		assertEquals("Contacts Backup", value(list, 0));
		assertEquals("BA 1.0", value(list, 1));
	}

	private static String value(ListView list, int row)
	{
		// Builds the row's view through the adapter, the way the list would, and reads its value
		// field.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.information_value_TV)).getText().toString();
	}

	@Test
	public void resetAppRemovesAccountsAndResetsTheService() throws Exception
	{
		Phone.setUp();
		ContentResolver cr = Phone.app().getContentResolver();
		String type = Phone.app().getString(R.string.account_type);
		AccountManager am = AccountManager.get(Phone.app());
		// Seeds the state that the reset must clear: an account, the accepted licence, app.state 1
		// and a contacts dataclass record.
		Shadows.shadowOf(am).addAccount(new Account("5550001111", type));
		Phone.app().getSharedPreferences("BA_APP_PREFERENCES", 0).edit().putBoolean("BA_ENDUSERLICENSEACCEPTED_BY_USER", true).commit();
		ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 1);
		ContentProviderUtils.synchronizeDataclass(cr, "contacts", "5550001111", 0, 1, 1, 3, 3, 0);

		// Row 0 of the panel is the reset.
		Shadows.shadowOf(panelList()).performItemClick(0);
		Phone.until("reset done", 20000, () -> alertMessage(R.string.applicationReset));
		assertEquals(0, am.getAccountsByType(type).length);
		// Because the default is true, this passes only if the reset stored false for the key.
		assertFalse(Phone.app().getSharedPreferences("BA_APP_PREFERENCES", 0).getBoolean("BA_ENDUSERLICENSEACCEPTED_BY_USER", true));
		assertEquals(Integer.valueOf(0), Settings.SettingsTable.getIntSetting(cr, "app.state"));
		// The contacts record created above must be gone from the statistics table.
		Cursor stats = cr.query(Dataclasses.DataclassStatistics.CONTENT_URI, null, null, null, null);
		assertEquals(0, stats.getCount());
		stats.close();
	}

	private static boolean alertMessage(int text)
	{
		Dialog dialog = Phone.dialog();
		// String.valueOf keeps a null message from throwing during the comparison.
		return dialog instanceof AlertDialog
				&& Phone.app().getString(text).equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()));
	}

	@Test
	public void changedUrlsReachTheSettingsAndTheNextCallUsesThem() throws Exception
	{
		// Starts a second server on a free port, which the URLs are changed to point at.
		StandInServer other = StandInServer.start(0);
		try
		{
			Phone.setUp();
			other.am().latestVersion = "9.9";
			ContentResolver cr = Phone.app().getContentResolver();
			Dialog dialog = openUrlDialog();
			EditText amUrl = (EditText) dialog.findViewById(R.id.Am_urlET);
			EditText syncUrl = (EditText) dialog.findViewById(R.id.syncml_urlET);
			EditText wsgUrl = (EditText) dialog.findViewById(R.id.wsg_urlET);
			// The fields open holding the URLs currently stored in the settings.
			assertEquals("http://127.0.0.1:18080/am", amUrl.getText().toString());
			assertEquals("http://127.0.0.1:18080/sync", syncUrl.getText().toString());
			assertEquals("http://127.0.0.1:18080/wsg", wsgUrl.getText().toString());

			amUrl.setText(other.url("/am"));
			syncUrl.setText(other.url("/sync"));
			wsgUrl.setText(other.url("/wsg"));
			// The left button applies the three URLs.
			dialog.findViewById(R.id.panelLeftButton).performClick();
			Phone.until("URLs applied", 20000, () -> alertMessage(R.string.syncUrlUpdated));
			// Each setting name gives its path. For example, "am.url" becomes other.url("/am").
			for (String name : new String[] { "am.url", "sync.url", "wsg.url" })
				assertEquals(other.url("/" + name.substring(0, name.indexOf('.'))), Settings.SettingsTable.getStringSetting(cr, name));
			// No setting is left marked modified once the change has been applied.
			Cursor dirty = Settings.SettingsTable.getModifiedSettingsCursor(cr);
			assertEquals(0, dirty.getCount());
			dirty.close();

			// the next update check asks the new AM, which offers version 9.9
			final BASyncManager m = Phone.manager();
			try
			{
				Phone.call("update check", 20000, () -> {
					m.doUpdatesCheck(null, null);
					return null;
				});
				fail("no update offered");
			}
			catch (BAException e)
			{
				// The check against the second server must end in BAException code 13; returning
				// normally fails the test.
				assertEquals(13, e.getErrorCode());
			}
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	public void urlWithoutHttpIsRefused()
	{
		Phone.setUp();
		Dialog dialog = openUrlDialog();
		((EditText) dialog.findViewById(R.id.syncml_urlET)).setText("ftp://127.0.0.1/sync");
		dialog.findViewById(R.id.panelLeftButton).performClick();
		Phone.step();
		assertTrue(Phone.dialog() instanceof AlertDialog);
		assertEquals(Phone.app().getString(R.string.incorrectUrls), Shadows.shadowOf((AlertDialog) Phone.dialog()).getTitle().toString());
		// The stored sync URL keeps its earlier value.
		assertEquals("http://127.0.0.1:18080/sync", Settings.SettingsTable.getStringSetting(Phone.app().getContentResolver(), "sync.url"));
	}

	private static ListView panelList()
	{
		DebugPanelActivity panel = (DebugPanelActivity) Phone.show(new Intent(Phone.app(), DebugPanelActivity.class));
		return (ListView) panel.findViewById(R.id.DebugPanelLV);
	}

	/** The URL dialog, once the sync service has started and stored its URLs in the settings. */
	private static Dialog openUrlDialog()
	{
		// Starting the sync service stores the URLs in the settings, and Phone.step lets that work
		// run.
		Phone.syncManager();
		Phone.step();
		// Row 2 of the panel opens the URL dialog.
		Shadows.shadowOf(panelList()).performItemClick(2);
		return Phone.dialog();
	}
}
