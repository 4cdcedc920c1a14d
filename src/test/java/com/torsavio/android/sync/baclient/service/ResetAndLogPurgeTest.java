/*
 * Runs two service jobs end to end under Robolectric. A ResetAction intent started on the app must
 * remove only the accounts of the app's own type. Provisioning through the sync manager must arm a
 * repeating alarm, and firing it must delete log day folders older than a week. The purge test
 * builds its log tree first, then provisions. It then finds the alarm by its intent action among
 * those the shadow AlarmManager holds, checks the interval, fires it and waits for the deletion.
 */
package com.torsavio.android.sync.baclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.torsavio.android.sync.vzbuaclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.host.Phone;
import stubs.host.ServiceWiring;

/**
 * The ResetAction intent removes the app's accounts; provisioning arms the log
 * purge alarm, which deletes the log folders older than max_days_for_purging (7 in
 * system.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class ResetAndLogPurgeTest
{
	@Test
	public void resetActionRemovesTheAppsAccounts()
	{
		// An account of another type is added beside the app's one, so the reset can be shown to
		// leave foreign accounts in place.
		AccountManager am = AccountManager.get(Phone.app());
		String type = Phone.app().getString(R.string.account_type);
		Account other = new Account("someone@example.com", "com.example");
		Shadows.shadowOf(am).addAccount(new Account("5550001111", type));
		Shadows.shadowOf(am).addAccount(other);

		Phone.app().startService(new Intent("com.torsavio.android.sync.baclient.service.ResetAction"));
		ServiceWiring.pump();
		assertEquals(0, am.getAccountsByType(type).length);
		assertEquals(other, am.getAccountsByType("com.example")[0]);
	}

	@Test
	public void purgeAlarmDeletesOldLogFiles() throws Exception
	{
		// Picks external storage when the shadow reports it mounted, otherwise the app's files
		// directory, and uses BALogFiles under it as the log root.
		File root = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : Phone.app().getFilesDir(), "BALogFiles");
		File old = log(root, "01_01_2000", 8);
		File recent = log(root, "01_08_2000", 1);
		Phone.setUp();
		// as Eula's Agree does, with the PIN that the server sends by SMS
		final BASyncManager m = Phone.manager();
		final Map<String, Object> configuration = new HashMap<String, Object>();
		configuration.put("ALLOW_PIN_REQUEST", Boolean.TRUE);
		assertNotNull(Phone.call("provisioning", 60000, () -> m.createAccount(configuration, null)));

		ScheduledAlarm purge = null;
		for (ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if ("com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED_DELETE".equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction()))
				purge = alarm;
		assertNotNull("purge alarm armed", purge);
		// One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000, with the L making the
		// product a long.
		assertEquals(7 * 24 * 3600 * 1000L, purge.interval);

		purge.operation.send();
		// Waits for the old file's day folder to vanish, so the purge must drop the whole folder
		// and not just the file; the 1-day-old folder and the root must survive.
		Phone.until("old logs purged", 5000, () -> !old.getParentFile().exists());
		assertTrue(recent.exists());
		assertTrue(root.exists());
	}

	/** A log file in a day's folder, last changed daysOld days ago. */
	private static File log(File root, String day, int daysOld) throws Exception
	{
		File file = new File(new File(root, day), "BALog.log");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		// Backdates the file by daysOld days, so 8 lands 691,200,000 ms in the past. The int part
		// daysOld × 86,400 would only overflow past about 24,855 days, before 1000L widens it.
		file.setLastModified(System.currentTimeMillis() - daysOld * 24 * 3600 * 1000L);
		return file;
	}
}
