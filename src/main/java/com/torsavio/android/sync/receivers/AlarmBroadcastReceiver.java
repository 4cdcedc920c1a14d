/*
 * Turns an alarm or boot broadcast into a start request for the sync service, forwarding an
 * optional account name. A separate delete-alarm action instead clears the log directory. Any
 * other action is ignored.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.dsp.service.log.LogUtility;

public class AlarmBroadcastReceiver extends BroadcastReceiver {	

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if ("com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED".equals(intent.getAction()) || "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager"); 
            intentToSend.putExtra("action", "sp/broadcast/alarm");
            // The account name is copied only when present; getExtras() returns null for an intent
            // with no extras, which is why that check comes first.
            if (intent.getExtras()!=null && intent.getExtras().containsKey("accountName")) {
            	intentToSend.putExtra("accountName", intent.getExtras().getString("accountName"));
            }
            context.startService(intentToSend);
		} else if ("com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED_DELETE".equals(intent.getAction()) || "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			LogUtility.delDirectory();
		} 
	}
}
