/*
 * Reacts to a completed update operation by checking whether the installed software version
 * differs from the version last recorded in "ProvisionHandler/version", doing nothing on tablets.
 * On a change it gathers credentials. It uses an SSO token when the client supports SSO, otherwise
 * a PIN requested with "sp/action/pin", and when neither yields a value it falls back to the
 * stored account username and password. It then runs account-management operation 8 with the
 * event's properties. Only on success does it force a full sync mode and a device-info send, and
 * record the new version, so a failed run is attempted again on the next event.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

public class UpdateInstalledHandler extends AbstractAMHandler {


    public UpdateInstalledHandler() {
        super("sp/action/updateOperation/complete");
    }

    protected void handleEventInternal(final Event evt,
            final ServiceReference serviceReference) throws Exception {

		final String currentAppVersion = fContext.getProperty("device_software_version");
		// A version that was never recorded reads as null and counts as changed.
		final String updatedVersion = this.fPreferences.getString("ProvisionHandler/version",null);
		if ( ! currentAppVersion.equals(updatedVersion) && ! fPreferences.getBoolean("device_tablet_type",false)) {
	        // a changed app version updates the device and leaves a full sync pending
	        fLogService.i("UpdateInstalledHandler: service update determinated---");
	        String pin = null;
	        String ssoToken = null;
	        // The phone number serves as the account name for the stored-credential lookup and for
	        // the per-account writes below.
	        final String accountName = fPreferences.getString(
	                "phoneNumber", null);

	        if (Utils.isSSOClient(fContext)) {

	            // The token is read back from the event's "APP_TOKEN" property after
	            // Utils.getSSOToken runs.
	            Utils.getSSOToken(evt, fContext);
	            ssoToken = (String) evt.getPropertyByName("APP_TOKEN");

	        } else {
	            final Event requestPinEvent = new Event("sp/action/pin", null,
	                    new Hashtable(), evt.getProgressListener());
	            fContext.sendEvent(requestPinEvent);
	            System.out.println("UpdateInstalledHandler requestPin:");
	            // A failed PIN request throws its own "resultCode" when the result carries one,
	            // otherwise code 36; the operation below is then never run.
	            if (requestPinEvent.getOperationResult() != 0) {

	                if ((requestPinEvent.getResult().getProperties() != null)
	                        && ((Integer) requestPinEvent.getResult()
	                                .getPropertyByName("resultCode")) != null) {

	                    throw new SyncplatformServiceException(
	                            ((Integer) requestPinEvent.getResult()
	                                    .getPropertyByName(
	                                            "resultCode")).intValue());

	                } else {
	                    throw new SyncplatformServiceException(
	                            36,
	                            "No sms received for pin from server");
	                }
	            }
	            pin = (String) requestPinEvent.getPropertyByName("PIN");

	            // The PIN is copied onto the update event only when one was returned.
	            if(pin != null) {
	            	evt.setProperty("PIN", pin);
	            }
	        }

		        // The stored password travels in the "PIN" property, the same key the requested
		        // PIN uses.
		        if (pin == null && ssoToken == null) {

		            final String authUserName = readFromAccountsPrefs(
		                    "authUsername", accountName);

		            final String authPassword = readFromAccountsPrefs(
		                    "authPasswd", accountName);

		            evt.setProperty("accountName", accountName);
		            evt.setProperty("userName", authUserName);
		            evt.setProperty("PIN",authPassword);
		        }
		
	        this.runAMOperationForResult(evt,
	                    8, evt.getProperties());

		
		
		// A failed operation leaves the recorded version unchanged, so the next event sees the
		// version mismatch again.
		if (evt.getResult().getOperationResult() == 0) {

			// Sync mode 201 and the device-info flags are written per account; the flag is also
			// set globally.
			writeIntoAccountsPrefs("smSyncMode", 201, accountName);
			writeIntoAccountsPrefs("smForceSendDevinfo", String.valueOf(true), accountName);
			fPreferences.putBoolean("smForceSendDevinfo",true);
			// Recording the current version makes later events skip this path until the installed
			// version changes again.
			fPreferences.putString("ProvisionHandler/version", currentAppVersion);
			fLogService.i("UpdateInstalledHandler: update device complete, pending full sync");
		}
		}
    }
}
