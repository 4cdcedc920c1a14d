/*
 * Exercises BASyncManager's account-linking calls from the test thread. Each test checks the
 * server's account records, their endpoints, and the app's mapping rows or broadcasts. The first
 * flow goes token, link, property change, retrieve, unlink, remove, in that order, since each step
 * acts on what the one before made. Another test shows which token and link requests are refused
 * and with what code. params builds the accountName map every call takes, and run, exception and
 * error wrap Phone.call with a 10000 limit.
 */
package com.torsavio.android.sync.baclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.OperationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.host.Phone;
import stubs.server.Accounts;

/**
 * The linked-account calls of BASyncManager that no screen of this program makes, against the
 * stand-in WSG gateway: a provisioned phone joins another number's account with the link token
 * texted to that number, changes its endpoint's properties, drops the association and the
 * account; an association's number change is announced by ACTION_MDN_CHANGE.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountCallsTest
{
	/**
	 * The other account's number, used in every test as the account to link or whose number
	 * changes.
	 */
	private static final String OTHER = "15552220001";

	@Test
	public void anotherAccountIsLinkedByTokenChangedAndRemoved() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		final BASyncManager manager = Phone.manager();
		// The other account exists on the server, with its own PIN, before any link request is
		// made.
		Accounts.Account other = Phone.server().accounts().create(OTHER, "4321");

		run("asking for a link token", () -> manager.createAssociateAccountToken(params(OTHER), null));
		// The server stores the issued token on the account record.
		assertNotNull(other.token);

		// the token, read out by the other number's owner
		Map<String, Object> link = params(OTHER);
		link.put("TOKEN", other.token);
		OperationResult linked = Phone.call("linking", 10000, () -> manager.createAssociatedAccount(link, null));
		// Linking returns the other account's uid as userName in its first result.
		assertEquals(other.uid, ((Map<?, ?>) linked.getExtras().get("results_0")).get("userName"));
		assertEquals(1, other.endpoints.size());
		Accounts.Endpoint device = other.endpoints.values().iterator().next();
		// The new endpoint carries this phone's number as device.mdn.
		assertEquals(number, device.attributes.get("device.mdn"));
		// The app now keeps a mapping row for OTHER.
		assertTrue(mapped(OTHER));

		Map<String, Object> schedule = params(OTHER);
		schedule.put("sync.schedule", "D1 0130");
		run("changing the endpoint", () -> manager.modifyEndpointProperties(schedule, null));
		// The change lands on the same endpoint record.
		assertEquals("D1 0130", device.attributes.get("sync.schedule"));
		// the handler's retrieve branch sends its empty retrieve table as WSG operation 6
		run("retrieving the endpoint", () -> manager.retrieveEndpointProperties(params(OTHER), null));

		run("removing the association", () -> manager.removeAccountAssociation(params(OTHER), null));
		// Unlinking removes the endpoint.
		assertTrue(other.endpoints.isEmpty());
		Map<String, Object> remove = params(OTHER);
		remove.put("ALLOW_LINK_ACCOUNT", false);
		run("removing the account", () -> manager.removeAccount(remove, null));
		// removeAccount, given ALLOW_LINK_ACCOUNT false, drops the app's mapping row for OTHER.
		assertFalse(mapped(OTHER));
	}

	@Test
	public void theNewNumberOfALinkedAccountIsBroadcast() throws Exception
	{
		Phone.setUp();
		final BASyncManager manager = Phone.manager();
		// The new number goes in accountName and the old one under EXISTING_LINK_ACCOUNT_NAME.
		Map<String, Object> update = params("15552220002");
		update.put("EXISTING_LINK_ACCOUNT_NAME", OTHER);
		run("binding the sync service", () -> manager.initBASyncManager());
		// on this thread, so that the receivers, which start a sync, stay queued
		manager.updateExistingAccountAssociation(update, null);

		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the change notice, with the new number, the old number and
		// the account type as extras.
		Intent change = sent.get(sent.size() - 1);
		assertEquals("com.torsavio.android.sync.service.ACTION_MDN_CHANGE", change.getAction());
		assertEquals("15552220002", change.getStringExtra("MOBILE_DEVICE_NUMBER"));
		assertEquals(OTHER, change.getStringExtra("OLD_MOBILE_DEVICE_NUMBER"));
		assertEquals("com.torsavio.android.sync.baclient.account", change.getStringExtra("PARAM_ACCOUNT_TYPE"));
	}

	@Test
	public void tokensOnlyForOtherKnownNumbersAndLinksOnlyWithTheirToken() throws Exception
	{
		String number = Phone.setUp();
		Phone.provision("1234");
		final BASyncManager manager = Phone.manager();
		Accounts.Account other = Phone.server().accounts().create(OTHER, "4321");

		// Asking for a token for the phone's own number fails with code 3.
		assertEquals(3, error(() -> manager.createAssociateAccountToken(params(number), null)));
		BAException unknown = exception(() -> manager.createAssociateAccountToken(params("15552220009"), null));
		// An unknown number fails with 404, and the message shows the number in grouped form.
		assertEquals(404, unknown.getErrorCode());
		assertTrue(unknown.getMessage(), unknown.getMessage().contains("222-0009"));

		run("asking for a link token", () -> manager.createAssociateAccountToken(params(OTHER), null));
		Map<String, Object> link = params(OTHER);
		// A token that does not match the issued one fails with code 6 and creates no endpoint.
		link.put("TOKEN", "000000");
		assertEquals(6, error(() -> manager.createAssociatedAccount(link, null)));
		assertTrue(other.endpoints.isEmpty());
	}

	private interface Call
	{
		void run() throws Exception;
	}

	private static Map<String, Object> params(String account)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accountName", account);
		return params;
	}

	private static void run(String what, final Call call) throws Exception
	{
		// The cast gives the lambda Callable<Void> as its type.
		Phone.call(what, 10000, (Callable<Void>) () -> {
			call.run();
			return null;
		});
	}

	/**
	 * Returns the BAException the call throws. Other exceptions pass up, and a call that succeeds
	 * fails the test.
	 */
	private static BAException exception(Call call) throws Exception
	{
		try
		{
			run("a refused call", call);
		}
		catch (BAException e)
		{
			return e;
		}
		fail("no error");
		// Unreachable after fail; present only so the method compiles.
		return null;
	}

	private static int error(Call call) throws Exception
	{
		return exception(call).getErrorCode();
	}

	/** Whether the app keeps a mapping row for the number. */
	private static boolean mapped(String mdn)
	{
		// The cursor is closed in finally, even if counting throws.
		Cursor c = Settings.MappingsTable.readMappingsByName(Phone.app().getContentResolver(), mdn);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}
}
