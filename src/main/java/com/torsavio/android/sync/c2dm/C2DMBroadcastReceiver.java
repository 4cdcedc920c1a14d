package com.torsavio.android.sync.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.service.C2DMReceiver;

/**
 * Receives the RECEIVE and REGISTRATION intents of the push (C2DM) service and hands them to
 * C2DMReceiver.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClass(context, C2DMReceiver.class);
		context.startService(serviceIntent);
	}
}
