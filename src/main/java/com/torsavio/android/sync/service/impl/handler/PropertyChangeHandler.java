/*
 * Reacts to account-change events. For remote MDN change and PIN management it finds the account
 * number in the mappings table by device user name; an MDN change then moves the account's
 * settings and statistics rows, mapping row and three preference sets to the new number and
 * broadcasts the change. Other topics send a new registration id to every account as transaction
 * requests, or broadcast a link-account change.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.wsg.WsgService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class PropertyChangeHandler extends AbstractHandler {
	/**
	 * Passed to sendBroadcast, so only receivers holding this permission get the change intents.
	 */
	public static final String RECEIVE_NOTIFICATIONS = "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS";

	public PropertyChangeHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		if (event.getTopic().equals("sp/action/remoteMdnChange")
				|| event.getTopic().equals("sp/action/enablePinManagement")) {
			// Without a DEVICEUSERNAME property neither topic does anything.
			String deviceUserName = (String) event.getPropertyByName("DEVICEUSERNAME");

			if (deviceUserName != null) {

				Context context = (Context) fContext.getService(Context.class.getName());
				ContentResolver cr = context.getContentResolver();

				Cursor cursor = Settings.MappingsTable.readMappingsByDeviceUserName(cr, deviceUserName);
				String accountName = null;
				// Only the first matching mapping row is used, and the cursor is closed whether or
				// not a row was found.
				if (cursor != null && cursor.moveToFirst()) {
					accountName = cursor.getString(cursor.getColumnIndex("mdn_number"));
				}
				if (cursor != null) {
					cursor.close();
				}

				if (event.getTopic().equals("sp/action/remoteMdnChange")) {
					String newMdn = (String) event.getPropertyByName("NewMdn");
					if (accountName != null) {
						updateWithNewRemoteMdn(event, accountName, newMdn);
					} else {
						Log.d(this.getClass().getSimpleName(), "No Record found for this DeviceUserName");
					}

				} else {
					// For PIN management the lookup only decides whether the debug line is logged;
					// nothing else follows here.
					if (event.getTopic().equals("sp/action/enablePinManagement")) {
						if (accountName == null) {
							Log.d(this.getClass().getSimpleName(), "No Record found for this DeviceUserName");
							return;
						}
					}
				}

			}
		}else if(event.getTopic().equals("sp/action/modifyC2dmIDChanges")){
			sendModifiedC2dmId(event);
		} else if(event.getTopic().equals("sp/action/updateLinkAccount")){
			updateLinkAccount(event);
		}
	}

	/**
	 * Broadcasts the new and previous link account names from the event, with the account type
	 * taken from the first account the DB mapping service returns.
	 */
	private void updateLinkAccount(Event event) {
		
		String newLinkAccountName = (String)event.getPropertyByName("accountName");
		String existingLinkAccountName = (String)event.getPropertyByName("EXISTING_LINK_ACCOUNT_NAME");
		
		AccountToSync[] fReadAccounts = null;
		AndroidDBMapping dbMapping = (AndroidDBMapping) fContext.getService(AndroidDBMapping.class.getName());
		try {
			fReadAccounts = dbMapping.getReadAccounts();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// send broadcast intent
		Intent intentToSend = new Intent("com.torsavio.android.sync.service.ACTION_MDN_CHANGE");
		
		intentToSend.putExtra("MOBILE_DEVICE_NUMBER", newLinkAccountName);
		intentToSend.putExtra("OLD_MOBILE_DEVICE_NUMBER", existingLinkAccountName);
		
		intentToSend.putExtra("PARAM_ACCOUNT_TYPE", fReadAccounts[0].getType());
		Context context = (Context) fContext.getService(Context.class.getName());
		context.sendBroadcast(intentToSend, RECEIVE_NOTIFICATIONS);
	}

	/**
	 * Sends a getAccounts event and, after sendEvent returns, reads the getAccountResult vector
	 * from its result.
	 */
	private void sendModifiedC2dmId(Event event){
		System.out.println("------sendModifiedC2dmId called-----");
		Event listAccountsEvent = new Event("sp/action/getAccounts", null, null, event.getProgressListener());
        fContext.sendEvent(listAccountsEvent);
        Vector accountsVector=(Vector)listAccountsEvent.getResult().getPropertyByName("getAccountResult");
        if(accountsVector!=null){
        for(int i=0;i<accountsVector.size();i++){
        	// One transaction request per account, each with the event's registration id in a
        	// fresh table under modify_hashtable, the account under accountName, and 6 as the
        	// event's second argument.
        	Hashtable modfiyTable=new Hashtable();
        	modfiyTable.put("C2DM_REG_ID",(String) event.getPropertyByName("C2DM_REG_ID"));
        	Hashtable props=new Hashtable();
        	props.put("accountName", (String)accountsVector.elementAt(i));
        	props.put("modify_hashtable", modfiyTable);
        	 Event newEvent = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, new Integer(6), props, event.getProgressListener());
             fContext.sendEvent(newEvent);
        	
        }
        }
	}
	/**
	 * Moves one account from its old number to newMdn in this order: settings rows, statistics
	 * rows, broadcast, mapping row, preference sets. The PIN in the broadcast is read from the old
	 * account's preferences, so it must come before the renames at the end.
	 */
	private void updateWithNewRemoteMdn(Event event, String accountNameOldValue, String newMdn) throws IOException {

		AccountToSync[] fReadAccounts = null;
		AndroidDBMapping dbMapping = (AndroidDBMapping) fContext.getService(AndroidDBMapping.class.getName());
		try {
			fReadAccounts = dbMapping.getReadAccounts();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns before any change when no accounts exist; only the first account's type is used
		// later.
		if (fReadAccounts == null || fReadAccounts.length == 0) {
			Log.d(this.getClass().getSimpleName(), "No accounts found");
			return;
		}

		Context context = (Context) fContext.getService(Context.class.getName());
		ContentResolver cr = context.getContentResolver();
		// updating dataclassSetting
		ContentValues updateDataclassSettingsValues = new ContentValues();
		updateDataclassSettingsValues.put("account_name", newMdn);

		cr.update(Dataclasses.DataclassSettings.CONTENT_URI, updateDataclassSettingsValues,
				"account_name" + "=?", new String[] { accountNameOldValue });

		// updating dataclassStatistics
		ContentValues updateDataclassStatisticsValues = new ContentValues();
		updateDataclassStatisticsValues.put("account_name", newMdn);
		// The NewMdn flag is set only if this update does not throw; a failure is printed and the
		// remaining steps still run.
		try {
			cr.update(Dataclasses.DataclassStatistics.CONTENT_URI, updateDataclassStatisticsValues,
					"account_name" + "=?", new String[] { accountNameOldValue });
			fPreferences.putBoolean("NewMdn", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// send broadcast intent
		Intent intentToSend = new Intent("com.torsavio.android.sync.service.ACTION_MDN_CHANGE");
		intentToSend.putExtra("MOBILE_DEVICE_NUMBER", newMdn);
		intentToSend.putExtra("OLD_MOBILE_DEVICE_NUMBER", accountNameOldValue);
		intentToSend.putExtra("PARAM_PASSWORD", readFromAccountsPrefs("PIN",accountNameOldValue));
		intentToSend.putExtra("PARAM_ACCOUNT_TYPE", fReadAccounts[0].getType());
		Context context1 = (Context) fContext.getService(Context.class.getName());
		context1.sendBroadcast(intentToSend, RECEIVE_NOTIFICATIONS);

		// The mapping row is looked up by the old number, so this must run before anything else
		// renames it.
		updateMappingsTable(event, accountNameOldValue, newMdn);
		PreferencesService androidPref = (PreferencesService) fContext.getService(PreferencesService.class.getName());
		// Each name is built from both numbers; for old a and new b, lsscontacts_a becomes
		// lsscontacts_b.
		androidPref.renamePreferences(getAccountPreferences(accountNameOldValue).getName(), getAccountPreferences(newMdn).getName());
		androidPref.renamePreferences("lsscontacts_" + accountNameOldValue, "lsscontacts_" + newMdn);
		androidPref.renamePreferences("anchorcontacts_" + accountNameOldValue, "anchorcontacts_" + newMdn);
		
	}

	/**
	 * Finds the user name stored for the old number, then sets mdn_number to newMdn on every row
	 * with that user name, which can be more than the row found. With no match nothing changes.
	 */
	private void updateMappingsTable(Event event, String accountNameOldValue, String newMdn) {

		Context context = (Context) fContext.getService(Context.class.getName());
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Settings.MappingsTable.CONTENT_URI, new String[] { "f1_user_name" }, "mdn_number"
				+ "=?", new String[] { accountNameOldValue }, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			String userName=cursor.getString(0);
			ContentValues cv = new ContentValues();
			cv.put("mdn_number", newMdn);

			cr.update(Settings.MappingsTable.CONTENT_URI, cv, "f1_user_name" + "=?", new String[] { userName });
		}
		cursor.close();

	}

}
