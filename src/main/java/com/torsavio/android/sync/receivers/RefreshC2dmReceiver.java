/*
 * Relays a refresh request for the push registration ID to the sync service as a modify-ID action,
 * copying the new ID when the broadcast carries it.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshC2dmReceiver extends BroadcastReceiver {	

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if ("com.torsavio.android.sync.service.impl.handler.REFRESH_C2DM_ID".equals(intent.getAction())) {
            Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager"); 
            intentToSend.putExtra("action", "sp/action/modifyC2dmIDChanges");
            // Without a C2DM_REG_ID extra the service is still started, just with no ID attached.
            if (intent.getExtras()!=null && intent.getExtras().containsKey("C2DM_REG_ID")) {
            	intentToSend.putExtra("C2DM_REG_ID", intent.getExtras().getString("C2DM_REG_ID"));
            }
            context.startService(intentToSend);
		} 
	}
}
