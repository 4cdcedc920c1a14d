/*
 * Listens for a contacts database-created broadcast and starts the sync service with a
 * corrupted-database action; no other extras are forwarded and any other action is ignored.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CorruptedDbBroadcastReceiver extends BroadcastReceiver {	

	private static final String TAG = CorruptedDbBroadcastReceiver.class.getName();
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if ("com.verizon.contacts.ACTION_DB_CREATED".equals(intent.getAction())) {
			Log.v(TAG, "received intent of corrupted DB");

            Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager");
            intentToSend.putExtra("action", "sp/broadcast/corruptedDb"); 
            context.startService(intentToSend);
		} 
	}
}
