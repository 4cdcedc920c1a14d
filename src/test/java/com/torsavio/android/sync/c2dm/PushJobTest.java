/*
 * Checks push registration and push delivery end to end. After provisioning and linking a second
 * number, adding a Google account must lead the app to register and write its registration id,
 * prefixed with c2dm:, to the linked account's endpoint on the stub server. A second test delivers
 * two push payloads and checks that only the one naming the device user's uid starts a backup.
 */
package com.torsavio.android.sync.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.torsavio.android.sync.baclient.service.BASyncManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.host.Phone;
import stubs.host.PushService;
import stubs.server.Accounts;

/**
 * Once the phone has a Google account the app registers with the push service and hands
 * its registration id to the server for each linked account; a push message for the device's user
 * starts a backup, one without a user starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest
{
	@Test
	public void googleAccountStartsRegistrationAndTheIdReachesTheLinkedAccount() throws Exception
	{
		String number = Phone.setUp();
		// The linked number keeps the phone number's digits from index 7 on behind a fixed prefix;
		// a number of 15550001111 gives 15556661111.
		final String linked = "1555666" + number.substring(7);
		final BASyncManager manager = Phone.manager();
		Phone.call("linking", 30000, () -> {
			Map<String, Object> configuration = new HashMap<String, Object>();
			configuration.put("accountName", linked);
			configuration.put("PIN", "1357");
			return manager.createAssociatedAccount(configuration, null);
		});
		Accounts.Endpoint endpoint = Phone.server().accounts().find(linked).endpoints.values().iterator().next();
		assertNull(endpoint.attributes.get("device.notification.address"));

		// Adding an account of type com.google is the only change between the two endpoint checks,
		// so it is what sets off the registration.
		Shadows.shadowOf(AccountManager.get(Phone.app())).addAccount(new Account("someone@example.com", "com.google"));
		Phone.until("id at the server", 20000, () -> endpoint.attributes.containsKey("device.notification.address"));
		String id = C2DMHelper.getRegistrationId(Phone.app());
		assertNotNull(id);
		assertEquals("c2dm:" + id, endpoint.attributes.get("device.notification.address"));
	}

	@Test
	public void pushMessageStartsASync() throws Exception
	{
		String number = Phone.setUp();
		Phone.addContact("Ann", "Lee", "5551234");
		Phone.provision("1234");
		final String uid = Phone.server().accounts().find(number).uid;
		// without the device's user the message is for no one
		PushService.deliver(Collections.singletonMap("F1SAS", "//F1;PROPLIST=ACTION=1"));
		PushService.deliver(Collections.singletonMap("F1SAS", "//F1;PROPLIST=ACTION=1;DEVICEUSERNAME=" + uid));
		Phone.until("contact backed up", 30000, () -> Phone.server().sync().items(uid, "CONTACTS").size() == 1);
		int syncs = 0;
		for (Intent sent : Shadows.shadowOf((Application) Phone.app()).getBroadcastIntents())
			if ("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING".equals(sent.getAction()))
				syncs++;
		assertEquals(1, syncs);
	}
}
