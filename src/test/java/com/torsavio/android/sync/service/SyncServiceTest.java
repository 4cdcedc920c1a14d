package com.torsavio.android.sync.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.torsavio.android.sync.rpc.ISyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.host.HostContextImpl;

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
		final IBinder[] bound = new IBinder[1];
		RuntimeEnvironment.getApplication().bindService(new Intent(ISyncManager.class.getName()), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				bound[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(bound[0]);

		String pin = ISyncManager.Stub.asInterface(bound[0]).doGeneratePIN();
		assertTrue(pin, pin.matches("[0-9]{4,8}"));
	}
}
