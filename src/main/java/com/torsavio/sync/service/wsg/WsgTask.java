package com.torsavio.sync.service.wsg;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

/**
 * Represents a WSG task, the twin of the AM task.
 *
 * A WSG task holds one WSG task type (an Integer, see WsgService). Executing it builds the WSG
 * transaction, sets the request method, URL suffix and headers on the manager's connection info,
 * sends it with WsgManager and creates the task result: an event holding the transaction results
 * under "results_0", or the failure.
 * The URL suffix names the resource below the WSG URL: "/mdn/<number>" for the user check,
 * "/token" for tokens, "/account/<account>/endpoint" for new endpoints and
 * "/account/<account>/endpoint/<endpoint id>" for one endpoint.
 * This class implements InterruptRequestor so that OperationCancelledException
 * can be thrown if the WSG Task is cancelled.
 */
public class WsgTask implements InterruptRequestor {
    private WsgService fWsgService;
    private Object fUniqueToken;
    private Object fTransaction;
    private WsgManager fWsgManager;
    private volatile boolean fCancelled = false;
    private String fAccountName = null;
    private String fPhoneNumber = null;
    private String fDeviceId = null;
    private String fDeviceName = null;
    private String fDeviceModel = null;
    private String fClientVersion = null;
    private String fPlatform = null;
    private String fUserName = null;
    private String fPassword = null;
    private String fToken = null;
    private String fSSOToken = null;
    private String fC2dmId = null;
    private String fGoogleSyncStatus = null;
    private Hashtable fModifyTable = null;

    /**
     * Constructs a WSG task. Values come from the session preferences, then the preferences of the
     * event's account (the phone number's when the event names none), then the event.
     */
    public WsgTask(WsgService wsgService, Hashtable inputParameters, Object uniqueToken,
            Object transaction, WsgManager wsgManager) {
        fWsgService = wsgService;
        fUniqueToken = uniqueToken;
        fTransaction = transaction;
        fWsgManager = wsgManager;

        // Lets the manager poll isInterruptRequested during send, so a cancel stops a running send.
        fWsgManager.setInterruptRequestor(this);

        Hashtable input = (inputParameters != null) ? inputParameters : new Hashtable();
        Preferences prefs = fWsgService.getSessionPreferences();
        fPhoneNumber = prefs.getString("phoneNumber", "");
        fDeviceId = prefs.getString("device_id", "");
        fDeviceName = prefs.getString("device_name", "");
        fDeviceModel = prefs.getString("syncplatform_device_model", "");
        fClientVersion = prefs.getString("syncplatform_device_software_version", "");
        fPlatform = prefs.getString("platform", "");

        fAccountName = (String) input.get("accountName");
        Preferences accountPrefs = fWsgService.getAccountPreferences(fAccountName);
        if (fAccountName == null) {
            fAccountName = fPhoneNumber;
        }
        if (accountPrefs != null) {
            fUserName = accountPrefs.getString("userName", "");
            fPassword = accountPrefs.getString("PIN", "");
        }

        if (input.containsKey("phoneNumber")) {
            fPhoneNumber = (String) input.get("phoneNumber");
        }
        if (input.containsKey("userName")) {
            fUserName = (String) input.get("userName");
        }
        if (input.containsKey("PIN")) {
            fPassword = (String) input.get("PIN");
        }
        fToken = (String) input.get("TOKEN");
        fSSOToken = (String) input.get("APP_TOKEN");
        fC2dmId = (String) input.get("C2DM_REG_ID");
        fModifyTable = (Hashtable) input.get("modify_hashtable");
        // An endpoint is added only for an account that syncs with Google, so "on" is sent when
        // the event gives no status.
        fGoogleSyncStatus = (String) input.get("googleSyncStatus");
        if (fGoogleSyncStatus == null) {
            fGoogleSyncStatus = "on";
        }
    }

    /**
     * Executes the WSG task.
     *
     * @param progressListener
     * @return com.torsavio.dsp.service.event.Event Result event
     */
    public Event execute(ProgressListener progressListener) {
        Hashtable properties = new Hashtable();
        properties.put("id", getUniqueToken());

        Event result = new Event(WsgService.WSG_EVENT_TRANSACTIONS_RESPONSE, null, properties, 0, progressListener);

        try {
            if (!(fTransaction instanceof Integer)) {
                throw new SyncplatformServiceException(3,
                        "Incorrect event data. An Integer expected, but received: " + fTransaction);
            }
            int type = ((Integer) fTransaction).intValue();
            WsgTransaction tx = createTransaction(type);
            fWsgManager.add(tx);

            fWsgService.getlogService().log(Integer.MIN_VALUE, "WsgTask: Sending WSG transaction " + type);
            if (fCancelled) {
                throw new OperationCancelledException();
            }
            fWsgManager.send(progressListener);

            properties.put("results_0", getTransactionResult(type, tx));
        } catch (SyncplatformServiceException ex) {
            failResultEvent(result, ex);
        } catch (TransportException ex) {
            // The HTTP status, or the WSG code the transport put in the detail, picks the code:
            // 404 not found stays 404, 401 is an authentication error, 403 forbidden and 503 busy;
            // anything else is a communication error.
            int code;
            switch (ex.getExceptionDetail()) {
                case 404:
                    code = 404;
                    break;
                case 401:
                    code = 6;
                    break;
                case 403:
                    code = 31;
                    break;
                case 503:
                    code = 8;
                    break;
                default:
                    code = 5;
                    break;
            }
            failResultEvent(result, new SyncplatformServiceException(code, ex.getMessage(), 0, ex));
        } catch (OperationCancelledException ex) {
            result.setOperationResult(2);
        } catch (Exception ex) {
            failResultEvent(result, new SyncplatformServiceException(11, ex.getMessage(), 0, ex));
        } finally {
            // The manager is released after one run, so a task is executed only once.
            fWsgManager = null;
        }

        return result;
    }

    /**
     * Sets operationResult to 'failure' and records the code and the exception, as AmTask does.
     */
    private void failResultEvent(Event result, SyncplatformServiceException ex) {
        result.setOperationResult(3);
        fWsgService.getlogService().log(1000, "WsgTask: WSG transaction failure, errorCode " + ex.getErrorCode(), ex);
        result.getProperties().put("incorrectOperationIndex", new Integer(0));
        result.getProperties().put("exception", ex);
        result.getProperties().put("resultCode", new Integer(ex.getErrorCode()));
        // The failure names its account, which the client's message for 404 shows.
        result.getProperties().put("accountName", fAccountName);
    }

    /**
     * Builds the transaction of a task type and sets method, URL suffix and headers for it.
     */
    private WsgTransaction createTransaction(int type) throws SyncplatformServiceException {
        String account = "/account/" + fAccountName;
        String googleEndpoint = account + "/endpoint/google.device-" + fUserName;
        WsgTransaction tx;
        String method = "GET";
        String path;
        switch (type) {
            case 1: // check user
                tx = WsgTransaction.createCheckUser();
                path = "/mdn/" + fPhoneNumber;
                break;
            case 2: // create token, delivered to the account's number
                tx = WsgTransaction.createToken(fPhoneNumber, fAccountName, fClientVersion, fPlatform);
                method = "POST";
                path = "/token";
                break;
            case 3: // associate this device with the account
                tx = WsgTransaction.createAccountAssociation(fAccountName, fClientVersion, fDeviceModel,
                        fDeviceId, fPhoneNumber, fC2dmId, fDeviceName);
                method = "POST";
                path = account + "/endpoint";
                break;
            case 4: // get device attributes
                tx = WsgTransaction.createGetDeviceAttributes();
                path = account + "/endpoint/" + fDeviceId;
                break;
            case 5: // remove account association
                tx = WsgTransaction.createRemoveAccountAssociation(fAccountName, fClientVersion);
                method = "DELETE";
                path = account + "/endpoint/" + fDeviceId;
                break;
            case 6: // modify account properties
                tx = WsgTransaction.createModifyEndpoints(fModifyTable != null ? fModifyTable : new Hashtable(),
                        fDeviceId, fDeviceName);
                method = "PUT";
                path = account + "/endpoint/" + fDeviceId;
                break;
            case 8: // add google.device endpoint
                tx = WsgTransaction.createAddEndpoint(fAccountName, fUserName, fGoogleSyncStatus, fClientVersion);
                method = "POST";
                path = account + "/endpoint";
                break;
            case 9: // get google.device endpoint
                tx = WsgTransaction.createGetEndpoints();
                path = googleEndpoint;
                break;
            case 10: // modify google.device endpoint
                tx = WsgTransaction.createModifyEndpoints(fAccountName, fUserName, fGoogleSyncStatus);
                method = "PUT";
                path = googleEndpoint;
                break;
            default:
                throw new SyncplatformServiceException(3, "Unknown WSG transaction type: " + type);
        }

        WsgConnectionInfo info = fWsgManager.getWsgConnectionInfo();
        info.httpRequestType = method;
        info.isPostRequest = method.equals("POST") || method.equals("PUT");
        info.setAppendURL(path);
        info.setEncoding(WsgConnectionInfo.CONTENT_TYPE_VALUE);
        info.headers.put(WsgConnectionInfo.CONTENT_TYPE_HEADER, WsgConnectionInfo.CONTENT_TYPE_VALUE);
        // The account's PIN, else the association token, else the SSO token authorizes the call.
        String secret = (fPassword != null && fPassword.length() > 0) ? fPassword : (fToken != null ? fToken : fSSOToken);
        if (secret != null) {
            String credentials = new String(Base64.encode((fAccountName + ":" + secret).getBytes()));
            info.setAuthorizationHeaderValue("Basic " + credentials);
            info.headers.put(WsgConnectionInfo.AUTHORIZATION_HEADER, "Basic " + credentials);
            info.headers.put(WsgConnectionInfo.X_F1_AUTHORIZATION_HEADER, secret == fPassword
                    ? WsgConnectionInfo.X_F1_AUTHORIZATION_PIN_VALUE : WsgConnectionInfo.X_F1_AUTHORIZATION_TOKEN_VALUE);
            info.headers.put(WsgConnectionInfo.AUTHORIZATION_DOMAIN_HEADER, secret == fSSOToken
                    ? WsgConnectionInfo.SSO_AUTHORIZATION_DOMAIN_VALUE : WsgConnectionInfo.AUTHORIZATION_DOMAIN_VALUE);
        }
        return tx;
    }

    /**
     * Reads the result of a completed WSG transaction. Types without a case here (remove
     * association, modify) yield an empty result table.
     */
    private Hashtable getTransactionResult(int type, WsgTransaction tx) throws SyncplatformServiceException {
        Hashtable outputParams = new Hashtable();
        if (tx.getResult() != 0) {
            // The WSG code of the reply becomes the error code; one that is not a number gives 7.
            int code = 7;
            try {
                code = Integer.parseInt((String) tx.getResultsTable().get("code"));
            } catch (RuntimeException e) {
                // not a number
            }
            throw new SyncplatformServiceException(code, "WSG transaction failed: " + tx.getResultMessage());
        }
        switch (type) {
            case 1: // check user: user names by MDN
                Hashtable associated = tx.getAssociatedAccount();
                outputParams.put("associatedAccountMdn", associated);
                if (associated.get(fPhoneNumber) != null) {
                    outputParams.put("userName", associated.get(fPhoneNumber));
                }
                break;
            case 3: // associate device
                putIfPresent(outputParams, "userName", tx.getAccountUserName());
                putIfPresent(outputParams, "deviceUserName", tx.getDeviceUserName());
                putIfPresent(outputParams, "devicePassword", tx.getDevicePassword());
                break;
            case 4: // device attributes by name
                outputParams.put("attribute_result", tx.getResultsTable());
                break;
            case 8: // the new endpoint's password
                putIfPresent(outputParams, "attribute_result", tx.getDevicePassword());
                break;
            case 9: // the endpoint's password and its google sync status
                putIfPresent(outputParams, "devicePassword", tx.getDevicePassword());
                putIfPresent(outputParams, "attribute_result", tx.getGoogleSyncStatus());
                break;
        }
        return outputParams;
    }

    private static void putIfPresent(Hashtable table, String key, Object value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    /**
     * Interface to cancel the task.
     */
    public void cancel() {
        fCancelled = true;
    }

    public Object getUniqueToken() {
        return fUniqueToken;
    }

    /**
     * Implementation of InterruptRequestor
     */
    @Override
    public boolean isInterruptRequested() {
        return fCancelled;
    }
}
