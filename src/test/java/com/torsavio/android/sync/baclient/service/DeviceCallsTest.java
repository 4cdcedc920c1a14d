/*
 * Calls BASyncManager methods directly from the test thread through Phone.call. Each test then
 * checks the effects on the server's account records and on the app's providers, preferences and
 * files. The call helpers return a call's value, error returns the code of the BAException a call
 * throws, and status reads the last sync's time and status. The two mapping tests swap the served
 * dbMapping.xml with serve and point the server back at ASSET in their finally blocks.
 */
package com.torsavio.android.sync.baclient.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.provider.Dataclasses.DataclassSettings;
import com.torsavio.android.sync.rpc.OperationResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.host.Phone;
import stubs.server.Accounts;

/**
 * The other BASyncManager calls that no screen of this program makes, against the stand-ins:
 * check account exists (AM check user), update native MDN (AM update phone number), undo
 * settings, update app (after an updates check), refresh device config (dbMapping.xml downloaded,
 * saved and parsed again) and device mode (read from that mapping).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest
{
	/**
	 * A path relative to the working directory; the mapping tests reset the server's config file
	 * to it.
	 */
	private static final Path ASSET = Paths.get("src/main/assets/dbMapping.xml");

	@Test
	public void anAccountExistsOnceTheServerKnowsTheNumber() throws Exception
	{
		String number = Phone.setUp();
		final BASyncManager manager = Phone.manager();
		// Before the server has an account for the number, both checks say no: false, and FALSE as
		// the result's data.
		assertFalse(call(() -> manager.checkBAAccountExists(new HashMap<String, Object>())));
		assertEquals(Boolean.FALSE, call(() -> manager.checkBAAccountExistsByName()).getData());

		// Creating the account on the server alone, without provisioning, turns both checks to
		// yes.
		Accounts.Account account = Phone.server().accounts().create(number, "1234");
		assertTrue(call(() -> manager.checkBAAccountExists(new HashMap<String, Object>())));
		OperationResult found = call(() -> manager.checkBAAccountExistsByName());
		assertEquals(Boolean.TRUE, found.getData());
		// The by-name check also returns the account's uid as userName in its first result map.
		assertEquals(account.uid, ((Map<?, ?>) found.getExtras().get("results_0")).get("userName"));
	}

	@Test
	public void theAccountMovesToTheNewNumberWithItsPin() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		final BASyncManager manager = Phone.manager();
		Accounts.Account account = Phone.server().accounts().find(number);
		// Adding 500000 gives a different number of the same form, set as the SIM's line number.
		String newNumber = String.valueOf(Long.parseLong(number) + 500000);
		Shadows.shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(newNumber);

		// A wrong PIN fails with code 6 and leaves the account on the old number.
		assertEquals(6, error(() -> manager.updateNativeMDN("9999", null)));
		assertEquals(number, account.number);
		// The right PIN moves the same account record to the new number.
		call(() -> manager.updateNativeMDN("1234", null));
		assertEquals(newNumber, account.number);
		// the change is announced (ACTION_MDN_CHANGE) and the app backs up again
		Phone.until("the backup after the change", 30000, () -> !manager.isSyncingContacts() && status(manager)[0] != null);
		// status[1] must read "0" once the follow-up backup has put a time in status[0].
		assertEquals("0", status(manager)[1]);
	}

	@Test
	public void undoPutsBackTheAppliedSchedule() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		final BASyncManager manager = Phone.manager();
		ContentResolver cr = Phone.app().getContentResolver();
		DataclassSettings settings = DataclassSettings.getByDataclassName(number, cr, "contacts");
		String applied = Phone.server().accounts().find(number).rule;
		assertEquals(applied, settings.getSyncScheduleRule());
		// One of two rules is picked, so the stored rule always differs from the applied one.
		settings.setSyncScheduleRule(applied.equals("D1 2215") ? "D1 2216" : "D1 2215");
		settings.store(cr);

		// Without PROVIDER_URI, undo fails with code 2.
		assertEquals(2, error(() -> manager.undoSettings(new HashMap<String, Object>(), null)));
		final Map<String, Object> undo = new HashMap<String, Object>();
		undo.put("PROVIDER_URI", DataclassSettings.CONTENT_URI.toString());
		// Given the settings provider's URI, undo brings back the applied rule.
		call(() -> manager.undoSettings(undo, null));
		assertEquals(applied, DataclassSettings.getByDataclassName(number, cr, "contacts").getSyncScheduleRule());
	}

	@Test
	public void updateAppOpensTheUpdateTheCheckFound() throws Exception
	{
		Phone.setUp();
		final BASyncManager manager = Phone.manager();
		// With no check done yet, updateApp fails with code 1.
		assertEquals(1, error(() -> manager.updateApp(null)));

		Phone.am().latestVersion = "1.1";
		// The check that finds 1.1 reports it as code 13, after which updateApp succeeds.
		assertEquals(13, error(() -> manager.doUpdatesCheck(null, null)));
		call(() -> manager.updateApp(null));
		Phone.step();
		Intent browser = Phone.others.get(Phone.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(Phone.server().url("/am/app-1.1.apk")), browser.getData());
	}

	@Test
	public void aRefreshedMappingSetsTheDeviceMode() throws Exception
	{
		Phone.setUp();
		final BASyncManager manager = Phone.manager();
		// The asset as served gives a device mode of false.
		assertFalse(call(() -> manager.getDeviceMode()));
		// The tablet mapping is the asset with only its deviceMode attribute changed.
		byte[] tablet = new String(Files.readAllBytes(ASSET), StandardCharsets.UTF_8)
				.replace("deviceMode=\"phone\"", "deviceMode=\"tablet\"").getBytes(StandardCharsets.UTF_8);
		try
		{
			serve(tablet);
			call(() -> manager.refershDeviceConfig(new HashMap<String, Object>(), null));
			// The app saves the downloaded mapping byte for byte and parses it again. The mode and
			// the device_tablet_type preference both turn tablet.
			assertArrayEquals(tablet, saved());
			assertTrue(call(() -> manager.getDeviceMode()));
			assertTrue(Phone.app().getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).getBoolean("device_tablet_type", false));

			// a second refresh within the hour asks the server for nothing
			Phone.server().config().setFile(ASSET);
			call(() -> manager.refershDeviceConfig(new HashMap<String, Object>(), null));
			// The server now serves the asset, so the unchanged tablet bytes show that nothing was
			// fetched.
			assertArrayEquals(tablet, saved());
		}
		finally
		{
			// Runs even when an assertion fails, so the served file is the asset again.
			Phone.server().config().setFile(ASSET);
		}
	}

	@Test
	public void aMappingThatDoesNotParseIsAConfigurationError() throws Exception
	{
		Phone.setUp();
		final BASyncManager manager = Phone.manager();
		try
		{
			// An unclosed tag, which cannot parse.
			serve("<dbMapping deviceMode=\"tablet\"".getBytes(StandardCharsets.UTF_8));
			// The refresh fails with code 7 and the device mode stays false.
			assertEquals(7, error(() -> manager.refershDeviceConfig(new HashMap<String, Object>(), null)));
			assertFalse(call(() -> manager.getDeviceMode()));
		}
		finally
		{
			Phone.server().config().setFile(ASSET);
		}
	}

	/**
	 * A call without a result, unlike Callable; run may throw any exception.
	 */
	private interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Runs the call through Phone.call with one label and 20000, returning its value. A lambda
	 * whose body yields a value resolves to this overload.
	 */
	private static <T> T call(Callable<T> call) throws Exception
	{
		return Phone.call("a manager call", 20000, call);
	}

	/**
	 * Adapts a void call to the Callable form above, returning null.
	 */
	private static void call(final Call call) throws Exception
	{
		call(() -> {
			call.run();
			return null;
		});
	}

	/**
	 * Returns the code of the BAException the call throws. Other exceptions pass up, and a call
	 * that succeeds fails the test.
	 */
	private static int error(Call call) throws Exception
	{
		try
		{
			call(call);
		}
		catch (BAException e)
		{
			return e.getErrorCode();
		}
		fail("no error");
		// Unreachable after fail; present only so the method compiles.
		return 0;
	}

	/** Last backup time and status, as BAMain shows them. */
	private static String[] status(BASyncManager manager)
	{
		try
		{
			// BAException is checked, so it is rethrown as an AssertionError that fails the test.
			return manager.getMostRecentSyncOpStatus(false, null);
		}
		catch (BAException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void serve(byte[] mapping) throws Exception
	{
		// A temp file, deleted when the JVM exits, becomes the server's config file.
		Path file = Files.createTempFile("dbMapping", ".xml");
		file.toFile().deleteOnExit();
		Files.write(file, mapping);
		Phone.server().config().setFile(file);
	}

	/** The mapping file the app keeps. */
	private static byte[] saved() throws Exception
	{
		// Reads the file from the app's private files; try-with-resources closes the stream.
		try (InputStream in = Phone.app().openFileInput("dbMapping.xml"))
		{
			return in.readAllBytes();
		}
	}
}
