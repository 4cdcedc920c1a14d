/*
 * Sends AM task numbers through RemoteServices.request and checks the result events against the
 * account and AM state held by the StandInServer. Each test boots a new framework and server, sets
 * the phone number and device id in the session, and stops the server afterwards. The tests cover
 * account creation and its auth hash, a schedule stored and read under sync credentials, a refused
 * PIN, the three answers of the update check, and a server error.
 */
package com.torsavio.sync.service.am;

import static com.torsavio.sync.service.RemoteServices.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.RemoteServices;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.http.HttpException;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AM tasks through AmService, AmTask, AMManager and AndroidHttpTransport, against the stand-in
 * AM server.
 */
@RunWith(RobolectricTestRunner.class)
public class AmServiceTest {
	private static final String MDN = "15551234567";

	private RemoteServices fServices;

	@Before
	public void boot() throws Exception {
		fServices = new RemoteServices();
		fServices.session.putString("phoneNumber", MDN);
		// "dev-1" must match the device id used below to build the expected auth hash and the sync
		// user name.
		fServices.session.putString("device_id", "dev-1");
	}

	@After
	public void stop() {
		fServices.server.stop();
	}

	/**
	 * Every task goes to the AM request topic, and its result comes back on the same Event.
	 */
	private Event am(int task, Hashtable<String, Object> properties) {
		return fServices.request(AmService.AM_EVENT_TRANSACTIONS_REQUEST, task, properties);
	}

	@Test
	public void createdAccountsHashIsItsSyncPasswordAndAWrongPinIsRefused() {
		// Task 6 creates the account; an operation result of 0 means success, and the first result
		// table sits under "results_0".
		Event created = am(6, properties("accountName", MDN, "PIN", "2468"));

		assertEquals(0, created.getOperationResult());
		Hashtable results = (Hashtable) created.getPropertyByName("results_0");
		String userName = (String) results.get("userName");
		assertEquals(fServices.server.accounts().find(MDN).uid, userName);
		// The hash is built from the PIN, the returned user name and the device id, in that order.
		assertEquals(Utils.createAuthHash("2468", userName, "dev-1"), results.get("auth_hash"));

		// the schedule is kept under the account's sync credentials
		Hashtable<String, Object> sync = properties("accountName", MDN, "authUsername", userName + ";dev-1",
				"authPasswd", results.get("auth_hash"), "amSchedule", "D1 0130");
		// Task 31 stores the schedule and task 32 reads it back with the same credentials; the
		// user name joins the uid and the device id with ';'.
		assertEquals(0, am(31, sync).getOperationResult());
		assertEquals("D1 0130", ((Hashtable) am(32, sync).getPropertyByName("results_0")).get("amSchedule"));

		// Task 7 on the same account with a different PIN gives operation result 3 with resultCode
		// 6, the same pair WsgServiceTest expects for a wrong PIN.
		Event reused = am(7, properties("accountName", MDN, "PIN", "1357"));
		assertEquals(3, reused.getOperationResult());
		assertEquals(6, reused.getPropertyByName("resultCode"));
	}

	@Test
	public void updateCheckAnswersNoneOptionalOrMandatory() {
		// Task 1 takes no properties, so null is passed; with no version set on the AM stub, the
		// status is 0 and there is no update URL.
		Hashtable none = (Hashtable) am(1, null).getPropertyByName("results_0");
		assertEquals(0, none.get("status"));
		assertNull(none.get("updUrl"));

		fServices.server.am().latestVersion = "1.2";
		Hashtable optional = (Hashtable) am(1, null).getPropertyByName("results_0");
		assertEquals(1, optional.get("status"));
		// The update URL is built on the server's /am path with the latest version in the file
		// name.
		assertEquals(fServices.server.url("/am/app-1.2.apk"), optional.get("updUrl"));

		fServices.server.am().requiredVersion = "1.1";
		// Once a required version is also set, the status becomes 2.
		assertEquals(2, ((Hashtable) am(1, null).getPropertyByName("results_0")).get("status"));
	}

	@Test
	public void aServerErrorFailsTheTaskWithItsException() {
		fServices.server.am().failWith = 500;
		Event failed = am(1, null);

		// a 500 is neither 403 nor 503: a failure of the exchange, as any other transport one
		assertEquals(3, failed.getOperationResult());
		assertEquals(5, failed.getPropertyByName("resultCode"));
		// The HttpException kept under "exception" carries the status that the server sent.
		assertEquals(500, ((HttpException) failed.getPropertyByName("exception")).getStatusCode());
	}
}
