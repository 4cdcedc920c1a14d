/*
 * Stores the C2DM registration id and turns qualifying push messages into a start intent for the
 * sync service. onRegistrered saves the id in private shared preferences under C2DM_REG_ID.
 * onMessage reads the payload from the F1SAS extra and accepts it only if it starts with the first
 * prefix or contains the second. It parses the payload into key/value pairs and fills a bundle
 * whose "action" entry selects what SyncService does. The intent is sent only when the parsed
 * pairs include DEVICEUSERNAME.
 */
package com.torsavio.android.sync.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torsavio.android.sync.c2dm.C2DMBaseReceiver;
import com.torsavio.android.sync.utils.MessageParser;

import java.util.Hashtable;

public class C2DMReceiver extends C2DMBaseReceiver
{
	// Constants
	private static final String C2DM_TEMPLATE_PREFIX  = "//F1";
	private static final String C2DM_TEMPLATE_PREFIX2 = "TYPE=";
	private static final String C2DM_F1_KEY           = "F1SAS";
	public static final String  SENDER_ID             = "sender";
	public static final String  BA_APP_PREFERENCES    = "BA_APP_PREFERENCES";
	public static final String  C2DM_REG_ID    		  = "C2DM_REG_ID";

	public static final String APP_ID                 = "BASyncService";

	/**
	 * Stores the registration id received from C2DM
	 */
	@Override
	public void onRegistrered(Context context, String registrationId)
	{
		System.out.println("----Onregistered----");
		// Preferences are opened through the application context rather than the context argument,
		// so the stored id lives in the app-wide BA_APP_PREFERENCES file.
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(BA_APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		System.out.println("C2DM_REG_ID received");
		edit.putString(C2DM_REG_ID, registrationId);
		// commit writes synchronously, so the id is on disk before this callback returns.
		edit.commit();
	}

	/**
	 * When C2DM sends message to unregister
	 */
	@Override
	public void onUnregistered(Context context)
	{}

	/**
	 * When C2DM sends error message
	 */
	@Override
	public void onError(Context context, String errorId)
	{
		System.out.println("Error In Receiver" + errorId);
	}

	/**
	 * When message received from C2DM server
	 */
	@Override
	public void onMessage(Context context, Intent intent)
	{
		System.out.println("Message Received");
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			String msg = extras.getString(C2DM_F1_KEY);

			if (msg != null)
			{
				// Either test is enough: a payload without the leading prefix still qualifies if
				// it contains "TYPE=" anywhere.
				if (msg.startsWith(C2DM_TEMPLATE_PREFIX) || msg.contains(C2DM_TEMPLATE_PREFIX2))
				{
					Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager");
					Bundle bundle = new Bundle();
					MessageParser msgParser = new MessageParser();
					// Parsing happens in this call, so getKeyValuePairs must come after it.
					msgParser.MessageParser(msg);
					Hashtable hashtable = msgParser.getKeyValuePairs();
					if(hashtable != null)
					{
						// ACTION is matched by substring on the raw message, not on the parsed
						// table, and ACTION=1 is tested first.
						if (msg.contains("ACTION=1"))
						{
							bundle.putString("ACTION", "1");
							bundle.putString("action", "sp/broadcast/c2dm");
						}
						else if (msg.contains("ACTION=2"))
						{
							bundle.putString("ACTION", "2");
							// For ACTION=2 the "action" entry is set only when NewMdn is present;
							// without it the intent carries no action and SyncService logs and
							// ignores it.
							if(hashtable.containsKey("NewMdn"))
							{
								bundle.putString("NewMdn", (String) hashtable.get("NewMdn"));
								bundle.putString("action", "sp/action/remoteMdnChange");
							}
							if (hashtable.containsKey("EnablePinManagement"))
							{
								bundle.putString("EnablePinManagement", (String) hashtable.get("EnablePinManagement"));
							}
						}

						// Nothing is started unless DEVICEUSERNAME was parsed, even when an action
						// was chosen above.
						if (hashtable.containsKey("DEVICEUSERNAME"))
						{
							bundle.putString("DEVICEUSERNAME", (String) hashtable.get("DEVICEUSERNAME"));
							intentToSend.putExtras(bundle);
							context.startService(intentToSend);
						}
					}
				}
			}
		}
	}

}
