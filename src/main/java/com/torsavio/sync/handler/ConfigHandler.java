/*
 * Runs three configuration actions selected by event topic: changing the PIN, resetting stored
 * data and requesting a PIN. PIN change and PIN request send AM operations 12 and 5 through
 * runAMOperationForResult. On success they pass a new hash to updatePin, which writes it into the
 * account preferences and requires a successful session store. Reset walks the accounts from
 * getAccounts and, for each one, clears preferences, stores the session, resets the contacts
 * database and reloads the session. Failed session events become code 11 through checkEventResult.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ConfigHandler extends AbstractAMHandler {

	public ConfigHandler() {
		// The completion topic is handed to the base class as its response topic.
		super("sp/action/configHandler/complete");
	}

	public void handleEventInternal(Event event, ServiceReference ref)
			throws Exception {
		// Any other topic is ignored without error.
		if ("sp/action/changePin".equals(event.getTopic())) {
			changePin(event);
		} else if ("sp/action/reset".equals(event.getTopic())) {
			reset(event);
		} else if("sp/action/requestPIN".equals(event.getTopic())){
			requestPin(event);
		}
	}

	private void changePin(Event event) throws IOException,
			SyncplatformServiceException {
		// An unprovisioned state throws code 1, and a badly formed new PIN throws code 12 before
		// anything is sent.
		if (isStateProvisioned()) {
			String newPlainPin = (String) event.getPropertyByName("NEW_PIN");
			String newHashedPin = null;
			String currentPlainPin = null;
			String accountName;
			if (Utils.isPinFormatValid(newPlainPin)) {
				if (event.getProperties() != null
						&& event.getProperties().containsKey("accountName")) {
					accountName = (String) event.getPropertyByName("accountName");
				} else {
					accountName = fContext.getProperty("phoneNumber");
				}
				String userName = readFromAccountsPrefs("userName", accountName);
				String deviceId = fPreferences.getString("device_id", null);

				// The current PIN is hashed the same way as a new one and sent as "authPasswd",
				// while the new PIN goes to AM in plain form as "amNewPasswd".
				currentPlainPin = (String) event.getPropertyByName("PIN");
				String currentHashedPin = Utils.createAuthHash(currentPlainPin,
						userName, deviceId);
				if (currentHashedPin != null) {

					event.setProperty("amNewPasswd", newPlainPin);
					event.setProperty("authPasswd", currentHashedPin);
					event.setProperty("PIN", currentPlainPin);
					event.setProperty("accountName", accountName);
					event.setProperty("userName", userName);
					event.setProperty("device_id", deviceId);
					// The returned table is ignored, and success is judged afterwards from the
					// event's own result.
					runAMOperationForResult(event, 12,
							event.getProperties());

					if (event.getResult().getOperationResult() == 0) {
						// The new hash is computed and stored only after AM accepts the change, so
						// a rejection leaves the stored hash unchanged.
						newHashedPin = Utils.createAuthHash(newPlainPin,
								userName, deviceId);
						updatePin(newHashedPin, accountName, event);
					}
				}
			} else {
				throw new SyncplatformServiceException(12,
						"Incorrect new pin, PIN must be not NULL and 4 - 8 digits long");
			}
		}
		else {

            throw new SyncplatformServiceException(1);
        }
	}

	private void updatePin(String newHashedPin, String accountName,
			Event event) throws SyncplatformServiceException {
		// A null hash throws code 11, and a session store that fails or returns no result also
		// throws code 11.
		if (null != newHashedPin) {
			writeIntoAccountsPrefs("authPasswd", newHashedPin, accountName);
			Hashtable properties = new Hashtable();
			properties.put("accountName", accountName);
			Event eventToSend = new Event("sp/action/session/store", null, properties,
					event.getProgressListener());
			fContext.sendEvent(eventToSend);
			checkEventResult(eventToSend,
					"ConfigHandler: SESSION_EVENT_STORE failed", 11);
		} else {
			throw new SyncplatformServiceException(11,
					"ConfigHandler: Cannot new PIN is null");
		}
	}

	private void reset(Event event) throws IOException,
			SyncplatformServiceException, DatabaseException,
			ConfigurationException {
		
		// If getAccounts fails or returns no list, reset does nothing and reports no error.
		Event eventToSend = new Event("sp/action/getAccounts", null, null,
				event.getProgressListener());
		fContext.sendEvent(eventToSend);
		if (eventToSend.getResult().getOperationResult() == 0) {
			Vector accounts = (Vector) eventToSend.getResult()
					.getPropertyByName("getAccountResult");
			if (null != accounts) {
				boolean isTablet = fPreferences.getBoolean("device_tablet_type", false);
				for (int i = 0; i < accounts.size(); i++) {
					String accountName = (String) accounts.elementAt(i); 
					
					// Each pass clears every preference, not only the current account's, and then
					// stores the session.
					fPreferences.clear();

					Hashtable properties = new Hashtable();
					properties.put("accountName", accountName);
					eventToSend = new Event("sp/action/session/store", null, properties, event.getProgressListener());
					fContext.sendEvent(eventToSend);
					checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_STORE failed!", 11);

					String dataBaseAccountName = accountName;
					// This flag is read before the preferences are cleared. Non-tablet devices
					// always use the fixed "Backup Assistant" database. Tablets use the account
					// name, or the phoneNumber preference (empty if unset) when the name is null.
					if (! isTablet) {
						dataBaseAccountName = "Backup Assistant";
					} else {
						if (accountName == null) {
							dataBaseAccountName = fPreferences.getString("phoneNumber", "");
						}
					}
					DatabaseFactory newDatabaseFactory = (DatabaseFactory) fContext
							.getService(DatabaseFactory.class.getName());
					// The contacts database is looked up for each account, and a null database is
					// skipped without error.
					Database db = newDatabaseFactory.getDatabase(
							"contacts", dataBaseAccountName);
					if (db != null) {
						db.reset();
						db.close();
					}

					// The session is reloaded with the original event's properties, not with the
					// per-account table.
					eventToSend = new Event("sp/action/session/load", null,
							event.getProperties(), event.getProgressListener());
					fContext.sendEvent(eventToSend);
					checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_LOAD failed!", 11);
				}
			}
		}
	}

	private void requestPin(Event event) throws SyncplatformServiceException {
		String accountName;
        if (event.getProperties() != null
                && event.getProperties().containsKey("accountName")) {
                // The account defaults to the context's phoneNumber property when the event has
                // none.
                accountName = (String) event.getPropertyByName("accountName");
            }
            else {
                accountName = fContext.getProperty("phoneNumber");
            }
        
        // Media only devices don't have a userName and should 
        // continue processing.
        if (! fPreferences.getBoolean("device_tablet_type", false)) {
            String userName = readFromAccountsPrefs("userName", accountName);
            // With an empty user name, the account is checked first. A failed check copies its
            // result onto the event and stops, a non-TRUE answer stops silently, and TRUE
            // continues.
            if( userName.length() == 0) {
                Event e = new Event("sp/action/checkAccount", null, null, event
                    .getProgressListener());
                fContext.sendEvent(e);
                if( e.getResult().getOperationResult() != 0) {
                    event.setResult(e.getResult());
                    return;
                }
                else if( !Boolean.TRUE.equals(e.getResult()
                    .getPropertyByName("checkAccountResult") )) {
                    return;
                }
            }
        }
        String number = fContext.getProperty("phoneNumber");
            // The event's properties are replaced with a single accountName taken from the
            // phoneNumber property. The hash stored later still uses the accountName resolved
            // above.
            Hashtable newProperties = new Hashtable();
            newProperties.put("accountName", number);
            event.setProperties(newProperties);
        // AM operation 5; on result 0 the table must be non-null, and its "pin" value becomes the
        // result data even when null.
        Hashtable result = runAMOperationForResult(event, 5,
                event.getProperties());
        if( event.getResult().getOperationResult() == 0) {
            checkAmResultNotNull(result);
            event.getResult().setData(result.get("pin"));
            if( result.get("pin") != null) {
                // A returned PIN is hashed with the account's user name and device id, then stored
                // through updatePin.
                updatePin( Utils.createAuthHash(result.get("pin")
                    .toString(), readFromAccountsPrefs("userName", accountName), fPreferences
                    .getString("device_id", null)), accountName, event);
            }
        }
	}

	private void checkEventResult(Event eventToSend, String errorMessage, int errorCode)
			throws SyncplatformServiceException {
		// A missing result and a non-zero result both raise the given code and message.
		if (null == eventToSend.getResult()
				|| eventToSend.getResult().getOperationResult() != 0) {
			throw new SyncplatformServiceException(errorCode, errorMessage);
		}
	}

    private boolean isStateProvisioned() {
        return fPreferences.getBoolean("phProvisionState", false);
    }

}
