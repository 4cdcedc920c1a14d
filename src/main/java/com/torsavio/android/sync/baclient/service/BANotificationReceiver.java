package com.torsavio.android.sync.baclient.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.baclient.BAConstants;

import java.util.Arrays;

/**
 * Receives the sync platform's ACTION_SYNC_PENDING, ACTION_RETRY_PENDING and ACTION_MDN_CHANGE
 * broadcasts and has BASyncManagerService run the sync (ReceiverAction). On ACTION_MDN_CHANGE the
 * app's account named by the old number, if this phone holds it, first moves to the new number with
 * its contacts and groups, which would go with the old account otherwise.
 */
public class BANotificationReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("com.torsavio.android.sync.service.ACTION_MDN_CHANGE".equals(intent.getAction()))
		{
			AccountManager am = AccountManager.get(context);
			String type = intent.getStringExtra("PARAM_ACCOUNT_TYPE");
			Account old = new Account(intent.getStringExtra("OLD_MOBILE_DEVICE_NUMBER"), type);
			if (Arrays.asList(am.getAccountsByType(type)).contains(old))
			{
				ContentValues moved = new ContentValues();
				moved.put(RawContacts.ACCOUNT_NAME, intent.getStringExtra("MOBILE_DEVICE_NUMBER"));
				am.addAccountExplicitly(new Account(moved.getAsString(RawContacts.ACCOUNT_NAME), type), intent.getStringExtra("PARAM_PASSWORD"), null);
				for (Uri uri : new Uri[] { RawContacts.CONTENT_URI, Groups.CONTENT_URI })
					context.getContentResolver().update(uri, moved, "account_name=? AND account_type=?", new String[] { old.name, type });
				am.removeAccount(old, null, null);
			}
		}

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
