/*
 * Turns an sp/action/clientSync event into an ACTION_SYNC_PENDING broadcast, restricted to
 * receivers that hold the RECEIVE_NOTIFICATIONS permission, and ignores other topics. The account
 * name comes either from the mdn_number column of the settings mapping row found by the
 * deviceUserName property, or directly from the SYNC_ACCOUNT_NAME key in the event properties.
 * Serializable event properties become intent extras. The broadcast is sent only when the account
 * name extra is present; otherwise the miss is logged.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Broadcasts an ACTION_SYNC_PENDING intent to the SyncClient on a client sync request.
 * The account name is looked up in the settings mappings by the deviceUserName
 * event property, or taken directly from the event properties,
 * and put into the broadcast intent extras.
 *
 */
public class AndroidSyncRequestHandler extends AbstractHandler {

	private static final String DEVICE_USER_NAME = "deviceUserName";
	private static final String SYNC_ACCOUNT_NAME = "com.torsavio.android.sync.extra.ACCOUNT_NAME";

	public AndroidSyncRequestHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref)
			throws Exception {
		if ("sp/action/clientSync".equals(event.getTopic())) {
			Intent intentToSend = new Intent("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING");
			if (event.getProperties() != null && !event.getProperties().isEmpty()) {
				// deviceUserName wins. If both keys are present and the lookup finds no row, the
				// existing account name is not used and nothing is broadcast.
				if (event.getProperties().containsKey(DEVICE_USER_NAME)) {
					String deviceUserName = (String) event.getProperties().get(DEVICE_USER_NAME);
					ContentResolver cr = ((Context)fContext.getService(Context.class.getName())).getContentResolver();
					Cursor cursor = Settings.MappingsTable.readMappingsByDeviceUserName(cr, deviceUserName);

					// Only the first matching mapping row is used, and the cursor is closed on
					// both branches.
					if (cursor != null && cursor.moveToFirst()) {
						String accountName = cursor.getString(cursor.getColumnIndex("mdn_number"));
						// The account name is written into the event's own properties before
						// conversion, so it reaches the intent and also stays on the event.
						event.getProperties().put(SYNC_ACCOUNT_NAME,accountName);
						intentToSend.putExtras(hashtableToBundle(event.getProperties()));
						cursor.close();
					}
					else {
						if (cursor != null) {
							cursor.close();
						}
						Log.d(this.getClass().getSimpleName(), "No Record found for this DeviceUserName");
					}
				} else if (event.getProperties().containsKey(SYNC_ACCOUNT_NAME)){
					intentToSend.putExtras(hashtableToBundle(event.getProperties()));
				} 
			}
				
				// getStringExtra returns null when the extra is missing or is not a String, so a
				// non-String value under this key also blocks the broadcast.
				if (intentToSend.getStringExtra(SYNC_ACCOUNT_NAME) != null) {
					fLogService.log(Integer.MIN_VALUE, "AndroidSyncRequestHandler|SYNC: Broadcasting sync request to client, Intent = "+ intentToSend);				
					((Context) fContext.getService(Context.class.getName()))
							.sendBroadcast(intentToSend,"com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS");
				} else {
					fLogService.log(Integer.MIN_VALUE, 
					"AndroidSyncRequestHandler|SYNC: AccountName not Found for given DeviceUserName");
				}		
		}
	}
	
	/*
	 * Converts Hashtable into Bundle, keeping only serializable values
	 */
	private Bundle hashtableToBundle(Hashtable properties) {
		Enumeration en = properties.keys();
		Bundle bundle = new Bundle();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// Values that are not Serializable are dropped silently. For example, {a="x",
			// b=non-serializable object} yields a bundle holding only a. A non-String key makes
			// the cast throw ClassCastException.
			if (properties.get(key) instanceof Serializable) {
				bundle.putSerializable(key, (Serializable)properties.get(key));
			}
		}
		return bundle;
	}
}
