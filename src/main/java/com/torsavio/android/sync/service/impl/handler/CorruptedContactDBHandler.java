/*
 * On the "sp/broadcast/corruptedDb" topic, writes smSyncMode 201 into the account preferences of
 * the number stored under "phoneNumber"; events with any other topic are ignored.
 */
package com.torsavio.android.sync.service.impl.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class CorruptedContactDBHandler extends AbstractHandler {

	public CorruptedContactDBHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref)
			throws Exception {
 		if(event.getTopic().equals("sp/broadcast/corruptedDb")){
			System.out.println("-----------Topic :" + event.getTopic());
			writeIntoAccountsPrefs("smSyncMode", 201, fPreferences.getString("phoneNumber", null));
		}
	}
	
	public static final String CORRUTPED_DB_ACTION = "com.verizon.contacts.ACTION_DB_CREATED";
}
