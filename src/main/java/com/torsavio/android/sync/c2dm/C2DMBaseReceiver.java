package com.torsavio.android.sync.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Service that handles the intents of the push (C2DM) service, which C2DMBroadcastReceiver hands
 * to it: a registration result goes to onRegistrered, onUnregistered or onError, and a message to
 * onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService
{
	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";

	/** Received by RefreshC2dmReceiver, which sends the new id to the server for each account. */
	private static final String REFRESH_C2DM_ID_ACTION = "com.torsavio.android.sync.service.impl.handler.REFRESH_C2DM_ID";
	private static final String C2DM_REG_ID = "C2DM_REG_ID";

	public C2DMBaseReceiver()
	{
		super("C2DMBaseReceiver");
	}

	/**
	 * Called with a new registration id; the implementation stores it.
	 */
	public abstract void onRegistrered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	public abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		if (REGISTRATION_ACTION.equals(intent.getAction()))
		{
			handleRegistration(intent);
		}
		else if (RECEIVE_ACTION.equals(intent.getAction()))
		{
			onMessage(this, intent);
		}
	}

	private void handleRegistration(Intent intent)
	{
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (error != null)
		{
			onError(this, error);
		}
		else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
		{
			onUnregistered(this);
		}
		else if (registrationId != null)
		{
			String previousId = C2DMHelper.getRegistrationId(this);
			onRegistrered(this, registrationId);
			// A new or changed id is passed on so that the accounts already provisioned get it
			if (!registrationId.equals(previousId))
			{
				Intent refresh = new Intent(REFRESH_C2DM_ID_ACTION);
				refresh.setPackage(getPackageName());
				refresh.putExtra(C2DM_REG_ID, registrationId);
				sendBroadcast(refresh);
			}
		}
	}
}
