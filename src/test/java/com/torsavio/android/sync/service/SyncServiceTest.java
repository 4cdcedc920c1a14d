/*
 * Binds SyncService through the stub phone and checks that its ISyncManager answers a PIN request
 * with four to eight digits.
 */
package com.torsavio.android.sync.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torsavio.android.sync.rpc.ISyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.HostContextImpl;
import stubs.host.Phone;

/**
 * SyncService, bound by its action as BASyncManagerService binds it, answers through ISyncManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class SyncServiceTest
{
	@Test
	public void boundSyncServiceGeneratesPin() throws Exception
	{
		ISyncManager manager = Phone.syncManager();
		assertNotNull(manager);

		String pin = manager.doGeneratePIN();
		// The PIN doubles as the failure message, so a bad value shows in the report; 123 or
		// 12345a would fail the pattern.
		assertTrue(pin, pin.matches("[0-9]{4,8}"));
	}
}
