/*
 * Handles a PIN given after an authentication error during sync, in two stages chosen by comparing
 * the reference's service PID with the two stage identifiers. The pre-sync stage hashes the plain
 * PIN with the account's user name and device id and puts the hash on the event as "authPasswd".
 * For the device's own number, that stage also asks AM (operation 8) for an auth hash and sets the
 * sync mode to 201. The post-sync stage writes the hash kept in hashedPin into the account
 * preferences, requests a session store and clears the field. Both stages run only while the
 * provisioned flag is set.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

/**
 * Processes Auth Error during the Sync.
 */
public class AuthErrorHandler extends AbstractHandler {

    /**
     * Stage identifiers are built from the class name and matched against ref.getServicePid() to
     * pick the stage.
     */
    public static final String STAGE_PRE = AuthErrorHandler.class.getName() + "/pre_sync";
    public static final String STAGE_POST = AuthErrorHandler.class.getName() + "/post_sync";
    /**
     * Carries the hash from the pre stage to the post stage on this same instance, so the post
     * stage acts only after a pre stage has produced a hash.
     */
    private String hashedPin;

    /**
     * Passes no response topic to the base handler.
     */
    public AuthErrorHandler() {
        super(null);
    }

    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if (isStateProvisioned()) {
            if (STAGE_PRE.equals(ref.getServicePid())) {
                // The account defaults to the context's phoneNumber property when the event
                // carries no accountName.
                String accountName;
                if (event.getProperties() != null
                        && event.getProperties().containsKey("accountName")) {
                    accountName = (String) event.getPropertyByName("accountName");
                }
                else {
                    accountName = fContext.getProperty("phoneNumber");
                }
                String newPinPlain = (String) event.getPropertyByName("PIN");
                // A missing PIN is only printed, and hashedPin keeps whatever value it already
                // held.
                if (newPinPlain == null)
                    System.out.println("AuthErrorHandler | No pin param");
                else {
                    // generateHashedPin throws code 12 on a badly formed PIN, so nothing is put on
                    // the event or written in that case.
                    hashedPin = generateHashedPin(newPinPlain, accountName);
                    if (hashedPin != null) {
                        fLogService.log(Integer.MIN_VALUE, "AuthErrorHandler|VAR: authPassword generated");
                        event.getProperties().put("authPasswd", hashedPin);

                       // For the device's own number, fetch a fresh auth hash from AM and reset the sync mode
                       if( accountName.equals(fContext.getProperty("phoneNumber")) &&
                    		   fContext.getProperty("device_mdn").equals(fContext.getProperty("phoneNumber"))){

                           // This branch runs only when the account is the phoneNumber property
                           // and device_mdn matches it.
                           String userName = readFromAccountsPrefs("userName", accountName);
                           String deviceId = fPreferences.getString("device_id", null);
                           String pinValue = (String) event.getPropertyByName("PIN");
                           if(pinValue == null) throw new SyncplatformServiceException(25, "No Pin found");
                           Hashtable newProperties = new Hashtable();
                           newProperties.put("accountName", accountName);
                           newProperties.put("userName",userName);
                           newProperties.put("device_id",deviceId);
                           newProperties.put("PIN",pinValue);
                           // AM operation 8 receives the account, user name, device id and plain
                           // PIN, and its result replaces the result of the incoming event.
                           Event amReq = new Event(AmService.AM_EVENT_TRANSACTIONS_REQUEST, new Integer(8),
                                   newProperties, event.getProgressListener());
                           fContext.sendEvent(amReq);
                           event.setResult(amReq.getResult());
                           int result = amReq.getResult().getOperationResult();
                           // On any non-zero AM result nothing is written here, and the event
                           // still carries the hash computed above.
                           if (result == 0) {
                               Hashtable amResult = amReq.getResult().getProperties();
                               if( amResult.containsKey("results_0")) {
                                   Hashtable results_0 = (Hashtable) amResult.get("results_0");
                                   String authHash; 
                                   if(results_0 != null && results_0.containsKey("auth_hash")) {
                                       authHash = (String) results_0.get("auth_hash");
                                       if (authHash != null)
                                           writeIntoAccountsPrefs("authPasswd", authHash,
                                                   accountName);
                                   }
                               }
                               // Sync mode 201 is written whenever AM reports 0, whether or not a
                               // hash came back.
                               writeIntoAccountsPrefs("smSyncMode",
                                       201, accountName);
                           }
                      }
                    }
                }
            }
            else if (STAGE_POST.equals(ref.getServicePid()) && hashedPin != null) {
                // The post stage is skipped entirely when no pre stage left a hash in the field.
                fLogService.log(Integer.MIN_VALUE, "AuthErrorHandler|VAR: authPassword stored");
                String accountName;
                if (event.getProperties() != null
                        && event.getProperties().containsKey("accountName")) {
                    accountName = (String) event.getPropertyByName("accountName");
                }
                else {
                    accountName = fContext.getProperty("phoneNumber");
                }
                // After the hash is written, a session store event is sent so the preferences are
                // saved; its result is not checked here.
                writeIntoAccountsPrefs("authPasswd", hashedPin, accountName);
                Hashtable properties = new Hashtable();
                properties.put("accountName", accountName);
                fContext.sendEvent(new Event("sp/action/session/store", null, properties,
                        event.getProgressListener()));
                // Clearing the field stops a later post stage from storing the same hash again
                // without a new pre stage.
                hashedPin = null;
            }
        }
    }

    /**
     * Validates the PIN with Utils.isPinFormatValid and throws code 12 if it fails. Otherwise it
     * hashes the PIN together with the account's stored user name and the device_id preference.
     */
    private String generateHashedPin(String newPinPlain, String accountName)
            throws SyncplatformServiceException {
        String newPinHash = null;
        if (newPinPlain == null || Utils.isPinFormatValid(newPinPlain)) {
            String userName = readFromAccountsPrefs("userName", accountName);
            String deviceId = fPreferences.getString("device_id", null);

            newPinHash = Utils.createAuthHash(newPinPlain, userName, deviceId);
        }
        else
            throw new SyncplatformServiceException(12,
                    "Incorrect PIN, PIN must be 4 - 8 digits long");

        return newPinHash;
    }

    private boolean isStateProvisioned() {
        // Unprovisioned is the default when the preference is absent.
        return fPreferences.getBoolean("phProvisionState", false);
    }

}
