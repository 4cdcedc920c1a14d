/*
 * Drives WsgService tasks as a tablet whose own number differs from the phone account's number.
 * Setup creates the phone's account with PIN 2468 on the server and sets the tablet's number,
 * device id and name in the session. The tests check that provisioning returns the uid and device
 * credentials the server recorded, and that the tablet's number then finds the phone's account.
 * They also check that a wrong PIN and a missing endpoint fail with different codes, and that an
 * indented XML reply parses the same as a compact one.
 */
package com.torsavio.sync.service.wsg;

import static com.torsavio.sync.service.RemoteServices.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.RemoteServices;

import java.util.Collections;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Accounts;

/**
 * A tablet linked to a phone's account through WsgService, WsgTask, WsgManager, XMLHandlerImpl
 * and AndroidHttpTransport, against the stand-in WSG gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class WsgServiceTest {
	private static final String PHONE = "15551234567";

	private static final String TABLET = "15550000001";

	private RemoteServices fServices;

	private Accounts.Account fAccount;

	@Before
	public void boot() throws Exception {
		fServices = new RemoteServices();
		fServices.session.putString("phoneNumber", TABLET);
		fServices.session.putString("device_id", "tab-1");
		fServices.session.putString("device_name", "Tab");
		// fAccount is the server's own record, so later assertions compare the results with the
		// fields the server fills in during provisioning.
		fAccount = fServices.server.accounts().create(PHONE, "2468");
	}

	@After
	public void stop() {
		fServices.server.stop();
	}

	private Event wsg(int task, Hashtable<String, Object> properties) {
		return fServices.request(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, task, properties);
	}

	@Test
	public void provisionGivesTheDeviceCredentialsAndTheTabletsNumberFindsTheAccount() {
		Event provisioned = wsg(WsgService.WSG_TASK_CREATE_DEVICE, properties("accountName", PHONE, "PIN", "2468"));

		assertDeviceCredentials(provisioned);
		// The device password is only set on the server's record once the create-device task has
		// run.
		assertNotNull(fAccount.devicePassword);

		// CHECK_USER passes no properties; its result maps the phone's number to the account uid
		// under "associatedAccountMdn".
		Event found = wsg(WsgService.WSG_TASK_CHECK_USER, null);
		// Map.equals compares entries only, so a singletonMap equals the Hashtable in the result
		// when both hold the same single pair.
		assertEquals(Collections.singletonMap(PHONE, fAccount.uid),
				((Hashtable) found.getPropertyByName("results_0")).get("associatedAccountMdn"));
	}

	@Test
	public void aWrongPinIsAnAuthenticationErrorAndAMissingEndpointIsNotFound() {
		Event refused = wsg(WsgService.WSG_TASK_CREATE_DEVICE, properties("accountName", PHONE, "PIN", "1357"));
		assertEquals(3, refused.getOperationResult());
		assertEquals(6, refused.getPropertyByName("resultCode"));

		Event missing = wsg(WsgService.WSG_TASK_GET_ENDPOINT, properties("accountName", PHONE, "PIN", "2468", "userName", fAccount.uid));
		assertEquals(3, missing.getOperationResult());
		// A missing endpoint shows as resultCode 404, while a wrong PIN shows as 6; both come with
		// operation result 3.
		assertEquals(404, missing.getPropertyByName("resultCode"));
	}

	@Test
	public void anIndentedReplyIsReadAsACompactOne() {
		// Makes the WSG stub pretty-print its XML reply, with whitespace between the tags.
		fServices.server.wsg().indent = true;
		Event provisioned = wsg(WsgService.WSG_TASK_CREATE_DEVICE, properties("accountName", PHONE, "PIN", "2468"));

		// the whitespace after each closing tag is not taken as the element's value
		assertDeviceCredentials(provisioned);
	}

	/**
	 * Used by both the plain and the indented tests, so both check the same three fields against
	 * the server's record.
	 */
	private void assertDeviceCredentials(Event provisioned) {
		assertEquals(0, provisioned.getOperationResult());
		Hashtable results = (Hashtable) provisioned.getPropertyByName("results_0");
		assertEquals(fAccount.uid, results.get("userName"));
		assertEquals(fAccount.deviceUserName, results.get("deviceUserName"));
		assertEquals(fAccount.devicePassword, results.get("devicePassword"));
	}
}
