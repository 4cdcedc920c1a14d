package com.torsavio.android.sync.service.impl.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.handler.SessionHandler;

import java.util.Enumeration;

/**
 * Runs before SessionHandler loads the stored session. A session provisioned before account
 * preferences existed keeps the account's data in the "session" store only; it is copied into the
 * preferences of the account named by its phone number, as the settings database upgrade does
 * for the "session" file.
 */
public class DataMigrator extends AbstractHandler {

	public DataMigrator() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		PreferencesService prefsService = (PreferencesService) fContext.getService(PreferencesService.class.getName());
		Preferences session = prefsService.getPreferences(SessionHandler.SESSION_STORE_NAME);
		String phoneNumber = session.getString("phoneNumber", null);
		if (phoneNumber != null && session.getBoolean("phProvisionState", false)
				&& !prefsService.checkPreferenceExistence("Session_" + phoneNumber)) {
			Preferences account = getAccountPreferences(phoneNumber);
			for (Enumeration keys = session.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				account.putProperty(key, session.getPropertyValue(key), session.getPropertyType(key));
			}
			account.store();
		}
	}
}
