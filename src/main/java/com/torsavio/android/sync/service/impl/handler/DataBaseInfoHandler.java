/*
 * Answers the getAccounts event by reading every row of the mappings table through the Android
 * content resolver. It collects the MDN column and the user-name column into two parallel vectors
 * and attaches them to a new result event under two keys. Entry i of each vector comes from the
 * same row.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.util.Hashtable;
import java.util.Vector;

public class DataBaseInfoHandler extends AbstractHandler {

	public DataBaseInfoHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		if (event.getTopic().equals("sp/action/getAccounts")) {
			retrieveAccounts(event);
		}

	}

	public void retrieveAccounts(Event event) {
		Context context = (Context) fContext.getService(Context.class.getName());
		ContentResolver contentResolver = context.getContentResolver();
		Cursor accountsCursor = contentResolver.query(Settings.MappingsTable.CONTENT_URI, new String[] {
				"mdn_number", "f1_user_name" }, null, null, null);
		// With no rows no result is set, so the caller's result stays as it was; the cursor is
		// still closed below.
		if (accountsCursor.getCount() != 0) {
			Vector getAccountsTable = new Vector();
			Vector getUserNamesTable = new Vector();
			accountsCursor.moveToFirst();
			System.out.println("cursor.getCount() :: " + accountsCursor.getCount());
			// The loop runs getCount times, advancing after each read; column 0 is mdn_number and
			// column 1 is f1_user_name, following the projection's order.
			for (int i = 0; i < accountsCursor.getCount(); i++) {
				getAccountsTable.add(accountsCursor.getString(0));
				getUserNamesTable.add(accountsCursor.getString(1));
				accountsCursor.moveToNext();
			}
			Event resultEvent = new Event();
			Hashtable getAccountsAndUserNames = new Hashtable();
			getAccountsAndUserNames.put("getAccountResult", getAccountsTable);
			getAccountsAndUserNames.put("getUserNameResult", getUserNamesTable);
			resultEvent.setProperties(getAccountsAndUserNames);
			event.setResult(resultEvent);
		} 
		accountsCursor.close();
	}

}
