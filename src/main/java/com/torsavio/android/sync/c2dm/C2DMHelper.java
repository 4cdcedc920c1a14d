package com.torsavio.android.sync.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Registration with the push (C2DM) service. The service answers with a REGISTRATION intent,
 * which C2DMBaseReceiver hands to onRegistrered.
 */
public class C2DMHelper
{
	private static final String REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final String EXTRA_SENDER = "sender";
	private static final String EXTRA_APP = "app";

	private static final String BA_APP_PREFERENCES = "BA_APP_PREFERENCES";
	private static final String C2DM_REG_ID = "C2DM_REG_ID";

	/**
	 * Asks the push service to register this application for the sender id.
	 */
	public static void register(Context context, String senderId)
	{
		Intent registrationIntent = new Intent(REGISTER_ACTION);
		registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);
		// The pending intent identifies this application to the push service
		registrationIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}

	/**
	 * Returns the registration id stored by onRegistrered, or null if not registered.
	 */
	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(BA_APP_PREFERENCES, Context.MODE_PRIVATE).getString(C2DM_REG_ID, null);
	}
}
