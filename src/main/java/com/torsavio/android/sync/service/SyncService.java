/*
 * Hosts a SyncManagerImpl binder for the app's sync work: the binder is built in onCreate,
 * returned to clients in onBind and stopped in onDestroy. Each start intent with an "action" extra
 * becomes a processEvent call, with that action as the topic and every other extra copied into a
 * parameter table. Intents without it are logged and dropped. Exceptions during construction,
 * start handling and shutdown are logged and not rethrown.
 */
package com.torsavio.android.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torsavio.android.sync.service.impl.SyncManagerImpl;

import java.util.Hashtable;
import java.util.Set;

public class SyncService extends Service
{
	/**
	 * Stays null if the SyncManagerImpl constructor throws; onBind then returns null.
	 */
	private SyncManagerImpl fBinder;

	public static final String           INTENT_ACTION         = "action";
	public static final String           DATACLASS_CONTACTS    = "contacts";

	/**
	 * Holds only the contacts dataclass.
	 */
	public static final String           SUPPORTED_DATACLASSES[] = new String[]
	                                                                  {
	                                                                  DATACLASS_CONTACTS, };

	public void onCreate()
	{
		Log.v(getClass().getName(), "onCreate() invoked");
		try
		{
			fBinder = new SyncManagerImpl(this);
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), "Error when constructing the SyncService", ex);
		}
	}

	public void onStart(Intent intent, int arg1)
	{
		try
		{
			Log.v(getClass().getName(), "onStart() invoked");
			handleNotification(intent);
		}
		catch(Exception ex)
		{
			Log.e(getClass().getName(), "Exception in SyncService.onStart()", ex);
		}
	}

	private void handleNotification(Intent intent)
	{
		String topic = null;
		if (intent != null)
		{
			// Same key as INTENT_ACTION; C2DMReceiver puts values such as
			// "sp/action/remoteMdnChange" here.
			topic = intent.getStringExtra("action");
		}
		if (topic == null)
		{
			Log.i(getClass().getName(), "handleNotification ignored: topic=" + topic + ", intent=" + intent);
			
		}
		else
		{
			Log.v(getClass().getName(), "handleNotification invoked: " + intent);
	
			Hashtable<String,Object> params = new Hashtable<String,Object>();
			// Not null here, because the intent carried at least the action extra.
			Bundle bundle = intent.getExtras();
	
			Set<String> keys = bundle.keySet();
			for(String key : keys)
			{
				// The action key is left out, so params holds only the payload; e.g. extras
				// {action, ACTION, NewMdn, DEVICEUSERNAME} give params {ACTION, NewMdn,
				// DEVICEUSERNAME}.
				if(!key.equals(INTENT_ACTION))
					params.put(key, bundle.get(key));
			}
			
			fBinder.processEvent(topic, null, params);
		}
	}
	

	public IBinder onBind(Intent intent)
	{
		Log.v(getClass().getName(), "onBind() invoked: " + intent.getAction());
		return fBinder;
	}

	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Guards the case where onCreate failed to build the binder.
			if(fBinder != null)
				fBinder.stopManager();
		}
		catch(Exception ex)
		{
			Log.e(getClass().getName()," error onDestroy()",ex);
		}
	}
}
