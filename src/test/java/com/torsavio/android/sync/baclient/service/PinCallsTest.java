package com.torsavio.android.sync.baclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.torsavio.android.sync.baclient.BAException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Phone;

/**
 * The PIN calls of BASyncManager that no screen of this program makes, made as a client of the
 * app makes them, against the stand-in AM server: generate and change PIN, after which the backup
 * logs in with the new PIN's hash; restore and check PIN, which ask the server to text the PIN
 * and wait for that SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class PinCallsTest
{
	@Test
	public void theBackupLogsInWithTheChangedPin() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		final BASyncManager manager = Phone.manager();
		final String pin = Phone.call("generating a PIN", 5000, () -> manager.generatePIN());
		assertTrue(pin, pin.matches("[0-9]{4,8}"));

		Phone.call("changing the PIN", 10000, () -> {
			manager.changePIN("1234", pin, null);
			return null;
		});
		assertEquals(pin, Phone.server().accounts().find(number).pin);

		// With the radio off no PIN SMS can mend a refused login: the stored hash must be the new one.
		Phone.radioOn = false;
		final Map<String, Object> sync = new HashMap<String, Object>();
		sync.put("FORCEFULL_SYNC", true);
		Phone.call("backing up", 20000, () -> {
			manager.initiateSyncNow(sync, null, null);
			return null;
		});
	}

	@Test
	public void restoreAndCheckGetThePinByItsSms() throws Exception
	{
		Phone.setUp();
		Phone.provision("2468");
		final BASyncManager manager = Phone.manager();

		assertEquals("2468", Phone.call("restoring the PIN", 30000, () -> manager.restorePIN()));
		assertTrue(Phone.call("checking the PIN", 30000, () -> manager.checkPin("2468")));
		assertTrue(Phone.app().getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).getBoolean("PIN_RESTORE_AUTHORIZED", false));
	}

	@Test
	public void aWrongOrMalformedPinChangesNothing() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1357");
		final BASyncManager manager = Phone.manager();

		assertEquals(6, changeError(manager, "9999", "5678"));
		assertEquals(12, changeError(manager, "1357", "12"));
		assertEquals("1357", Phone.server().accounts().find(number).pin);
		assertFalse(Phone.call("checking a wrong PIN", 30000, () -> manager.checkPin("9999")));
	}

	private static int changeError(final BASyncManager manager, final String oldPin, final String newPin) throws Exception
	{
		try
		{
			Phone.call("changing the PIN", 10000, () -> {
				manager.changePIN(oldPin, newPin, null);
				return null;
			});
		}
		catch (BAException e)
		{
			return e.getErrorCode();
		}
		fail("PIN changed from " + oldPin + " to " + newPin);
		return 0;
	}
}
