/*
 * Runs the backup app on a simulated phone under Robolectric and checks scheduled backups from end
 * to end. The tests cover setting a schedule from the main screen, firing the schedule alarm,
 * setting the alarm again after boot, retrying a background backup that a busy server refused, and
 * reloading alarms when the sync service restarts. Each test begins with Phone.setUp and
 * provisioning. It then acts through the UI, BASyncManager or broadcasts, and polls with
 * Phone.until for the asynchronous outcome. The helpers find the schedule alarm by its intent
 * action, write settings to the content provider and push them through applySettings, and run a
 * local HTTP server that refuses every request.
 */
package com.torsavio.android.sync.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.android.sync.vzbuaclient.R;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.SystemBundle;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.host.Phone;
import stubs.host.SmsDelivery;

/**
 * The schedule chosen on BAMain reaches the server and sets the alarm; the alarm (and
 * boot) runs the scheduled backup; a background backup the server turned away is retried when its
 * retry alarm fires. An alarm is fired by sending its PendingIntent. The app checks it against
 * the wall clock, so a test sets the schedule rule to the current minute, which makes the daily
 * alarm due now, or waits out the server's Retry-After of one second.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest
{
	/**
	 * dailyAlarm returns the first scheduled alarm whose intent has this action. The retry test
	 * relies on the retry alarm carrying this action as well.
	 */
	private static final String ALARM = "com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED";

	@Test
	public void scheduleChosenOnMainReachesTheServerAndSetsTheAlarm() throws Exception
	{
		// setUp returns the phone number that the server's account is looked up by.
		String number = Phone.setUp();
		Phone.provision("1234");
		Activity main = Phone.show(new Intent(Phone.app(), BAMain.class));
		// Waits for the main screen's status to read pending before the menu is used.
		Phone.until("status shown", 20000, () -> Phone.describe().contains("pending"));
		// Menu item 1 opens the schedule dialog. Phone.step lets the posted work run so that
		// Phone.dialog() can return the dialog.
		Shadows.shadowOf(main).clickMenuItem(1);
		Phone.step();
		Shadows.shadowOf((AlertDialog) Phone.dialog()).clickOnItem(0); // Every morning (6am - 12pm)
		// The dialog closes only after the app has finished setting the schedule.
		Phone.until("schedule set", 20000, () -> Phone.dialog() == null);

		String rule = Phone.server().accounts().find(number).rule;
		// The stored rule is "D1 " followed by HHmm. For the morning choice the hour must be 06 to
		// 11, and the minute 00 to 59.
		assertTrue(rule, rule.matches("D1 (0[6-9]|1[01])[0-5][0-9]"));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(dailyAlarm().triggerAtTime);
		// The alarm time in the local zone must equal the rule's time. For example, rule D1 0742
		// requires an alarm at 07:42.
		assertEquals(rule.substring(3), String.format("%02d%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
		assertTrue(Phone.describe(), Phone.describe().contains("6am - 12pm"));
	}

	@Test
	public void dueAlarmBacksUpTheChangedContactsAndBootSetsItAgain() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		// The uid is the key under which the server lists the account's backed-up items.
		String uid = Phone.server().accounts().find(number).uid;
		Phone.addContact("Ann", "Lee", "5551234");
		// Setting the rule to the current minute means the alarm finds the backup due when it is
		// sent.
		scheduleNow(Phone.manager());
		dailyAlarm().operation.send();
		// One CONTACTS item on the server means the added contact was backed up.
		Phone.until("contact backed up", 20000, () -> Phone.server().sync().items(uid, "CONTACTS").size() == 1);

		// a reboot clears the device's alarms; BOOT_COMPLETED sets the schedule's again, a day on
		AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
		// Every alarm is cancelled, so the alarm that dailyAlarm finds afterwards can only be one
		// set by the boot broadcast.
		for (ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms())
			alarms.cancel(alarm.operation);
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.until("alarm set after boot", 10000, () -> dailyAlarm() != null);
		// The rule's minute has already passed, so the next run is tomorrow, more than 23 hours
		// ahead.
		assertTrue(dailyAlarm().triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
	}

	@Test
	public void backgroundBackupTheServerTurnedAwayIsRetriedWhenTheRetryAlarmFires() throws Exception
	{
		// The busy server is started before everything else so that the finally block can always
		// stop it.
		HttpServer busy = busyServer();
		try
		{
			final String number = Phone.setUp();
			// Reports mobile data as connected to the app before the background backup is started.
			Shadows.shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE))
					.setDataState(TelephonyManager.DATA_CONNECTED);
			Phone.provision("1234");
			String uid = Phone.server().accounts().find(number).uid;
			Phone.addContact("Ann", "Lee", "5551234");
			BASyncManager m = Phone.manager();
			// The daily time is kept, both to tell the retry alarm apart from it and to check
			// later that it did not move.
			final long daily = dailyAlarm().triggerAtTime;
			// Points the sync URL at the busy server, so the next backup gets 503 with a
			// one-second Retry-After.
			useSyncUrl(m, "http://127.0.0.1:" + busy.getAddress().getPort() + "/sync");
			// An SMS from the server's address starts the backup in the background.
			SmsDelivery.deliver(SmsDelivery.SERVER_ADDRESS, "//F1 TYPE=SAS;");
			Phone.until("failure shown", 20000, () -> notified(R.string.sync_operation_failed));
			ScheduledAlarm retry = dailyAlarm();
			// The retry alarm is due about one second after the refusal, so its time is earlier
			// than the daily alarm's.
			assertTrue("retry alarm set", retry.triggerAtTime < daily);

			// Switches back to the working server so that the retry can succeed.
			useSyncUrl(m, Phone.server().url("/sync"));
			// Waits until the trigger time has passed, because the app ignores an alarm that
			// reaches it early.
			while (System.currentTimeMillis() <= retry.triggerAtTime)
				Thread.sleep(50);
			retry.operation.send();
			// retried, and the daily alarm is still set
			Phone.until("retried", 20000, () -> retryRequested(number) && Phone.server().sync().items(uid, "CONTACTS").size() == 1
					&& dailyAlarm() != null && dailyAlarm().triggerAtTime == daily);
		}
		finally
		{
			// Stops the server even when the test fails, which frees its port and thread.
			busy.stop(0);
		}
	}

	@Test
	public void failedManualBackupIsNotRetried() throws Exception
	{
		HttpServer busy = busyServer();
		try
		{
			Phone.setUp();
			Phone.provision("1234");
			final BASyncManager m = Phone.manager();
			// Recorded so the test can check that the failure left the daily alarm untouched.
			long daily = dailyAlarm().triggerAtTime;
			useSyncUrl(m, "http://127.0.0.1:" + busy.getAddress().getPort() + "/sync");
			final Map<String, Object> manual = new HashMap<String, Object>();
			manual.put("FORCEFULL_SYNC", Boolean.TRUE); // as Sync Now on BAMain
			try
			{
				// Phone.call passes the BAException of initiateSyncNow through to the catch below.
				Phone.call("backing up", 20000, () -> {
					m.initiateSyncNow(manual, null, null);
					return null;
				});
				fail("the busy server's answer was taken for a backup");
			}
			catch (BAException expected)
			{
			}
			// The same trigger time shows that no retry alarm was set for a manual backup.
			assertEquals(daily, dailyAlarm().triggerAtTime);
		}
		finally
		{
			busy.stop(0);
		}
	}

	@Test
	public void scheduleTheServerCouldNotTakeIsNotKeptInTheDatabase() throws Exception
	{
		Phone.setUp();
		Phone.provision("1234");
		final BASyncManager m = Phone.manager();
		ContentResolver cr = Phone.app().getContentResolver();
		// The rule before the change; a rejected change must leave it exactly as it was.
		String before = Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts").getSyncScheduleRule();
		Phone.stopServer(); // the server cannot be reached; the next setUp starts it again
		try
		{
			Phone.call("setting the schedule", 30000, () -> {
				m.setSyncSchedule(SyncScheduleEnum.EVERY_EVENING, null);
				return null;
			});
			fail("a schedule the server never took was accepted");
		}
		catch (BAException expected)
		{
		}
		// The database still holds the old rule, so the setting was not stored ahead of the
		// server's answer.
		assertEquals(before, Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts").getSyncScheduleRule());
	}

	@Test
	public void moreThanTenAlarmsOfAnAccountAreLoadedAgainWhenTheServiceRestarts() throws Exception
	{
		String number = Phone.setUp();
		SyncManagerImpl service = (SyncManagerImpl) Phone.syncManager();
		// Creates eleven alarms an hour apart, each repeating every 24 hours. The first is due one
		// hour from now.
		long hour = 3600 * 1000L, first = System.currentTimeMillis() + hour;
		AlarmEvent[] daily = new AlarmEvent[11];
		for (int i = 0; i < daily.length; i++)
			daily[i] = new AlarmEvent(first + i * hour, 24 * hour, number);
		appAlarms(service).addAlarm(number, daily); // as DataclassConfigHandler adds them
		// Of the eleven, the earliest is the one set on the device.
		assertEquals(first, dailyAlarm().triggerAtTime);

		// the sync service restarts (onDestroy, onCreate); its alarm manager loads them again
		service.stopManager();
		// A new SyncManagerImpl for the same app must reload the stored alarms and set the
		// earliest one again.
		new SyncManagerImpl(Phone.app());
		assertNotNull("alarms lost on restart", dailyAlarm());
		assertEquals(first, dailyAlarm().triggerAtTime);
	}

	/** The device's alarm for the sync schedule (ALARM_RECEIVED), or null. */
	private static ScheduledAlarm dailyAlarm()
	{
		// Returns the first match in the shadow's list. When several alarms share this action, the
		// list's order decides which one comes back.
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (ALARM.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** The alarm manager the sync service's framework holds, as its handlers get it. */
	private static com.torsavio.android.sync.alarm.AlarmManager appAlarms(SyncManagerImpl service) throws Exception
	{
		// Reads the private fSystem field by reflection to reach the framework's bundle context.
		// The alarm manager is then looked up there by its class name.
		Field system = SyncManagerImpl.class.getDeclaredField("fSystem");
		system.setAccessible(true);
		BundleContext context = ((SystemBundle) system.get(service)).getContext();
		return (com.torsavio.android.sync.alarm.AlarmManager) context.getService(com.torsavio.android.sync.alarm.AlarmManager.class.getName());
	}

	/** Sets the contacts schedule to this minute, storing the rule and applying it as setSyncSchedule does. */
	private static void scheduleNow(BASyncManager m) throws Exception
	{
		// From second 58 onward the loop waits for the next minute. For example, at 10:15:59 it
		// sleeps until 10:16:00, so the rule becomes 1016.
		while (Calendar.getInstance().get(Calendar.SECOND) > 57)
			Thread.sleep(100); // the minute must not turn before the app reads the rule
		ContentResolver cr = Phone.app().getContentResolver();
		Dataclasses.DataclassSettings settings = Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts");
		// Produces "D1 " plus the local hour and minute, for example D1 1416 at 14:16.
		settings.setSyncScheduleRule(new SimpleDateFormat("'D1 'HHmm").format(new Date()));
		settings.store(cr);
		// The row's URI tells applySettings which dataclass setting changed.
		apply(m, Dataclasses.DataclassSettings.CONTENT_URI + "/" + settings.getId());
	}

	/** Points the SyncML URL setting elsewhere, as the debug panel does. */
	private static void useSyncUrl(BASyncManager m, String url) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("name", "sync.url");
		values.put("value", url);
		values.put("type", "0");
		// Writes the row as modified before it is applied.
		values.put("dirty", "1");
		Settings.SettingsTable.updateSettingByName(Phone.app().getContentResolver(), "sync.url", values);
		apply(m, Settings.SettingsTable.CONTENT_URI);
	}

	private static void apply(final BASyncManager m, Object providerUri) throws Exception
	{
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// PROVIDER_URI names the changed row or table. Phone.call makes the test wait for
		// applySettings and see its exceptions.
		parameters.put("PROVIDER_URI", providerUri);
		Phone.call("applying settings", 20000, () -> {
			m.applySettings(parameters, null);
			return null;
		});
	}

	/** A SyncML server under load: every request gets 503 with Retry-After: 1 (second). */
	private static HttpServer busyServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which callers read back through getAddress.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Retry-After", "1");
			// A length of -1 sends the 503 with no response body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		busy.start();
		return busy;
	}

	private static boolean notified(int text)
	{
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns a missing ticker into the text "null", so the comparison does not
		// throw.
		for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
			if (Phone.app().getString(text).equals(String.valueOf(n.tickerText)))
				return true;
		return false;
	}

	private static boolean retryRequested(String number)
	{
		// Searches every broadcast sent so far for a retry-pending intent that names this account.
		for (Intent i : Shadows.shadowOf((Application) Phone.app()).getBroadcastIntents())
			if ("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING".equals(i.getAction())
					&& number.equals(i.getStringExtra("retryPendingAccountName")))
				return true;
		return false;
	}
}
