package com.torsavio.android.sync.baclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.baclient.BAConstants;

/**
 * Receives the sync platform's ACTION_SYNC_PENDING, ACTION_RETRY_PENDING and ACTION_MDN_CHANGE
 * broadcasts and has BASyncManagerService run the sync (ReceiverAction).
 */
public class BANotificationReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		Intent serviceIntent = new Intent(context, BASyncManagerService.class);
		serviceIntent.setAction(BAConstants.RECEIVER_ACTION);
		// The service reads the account extras (ACCOUNT_NAME, retryPendingAccountName) from its
		// own intent, and the sync type from the original one.
		serviceIntent.putExtras(intent);
		serviceIntent.putExtra(BAConstants.SYNC_RECEIVER, true);
		serviceIntent.putExtra("OP_TRIGGER", intent);
		context.startService(serviceIntent);
	}
}
