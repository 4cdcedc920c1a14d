/*
 * Supplies credentials for two event topics: an app token read from an installed single sign-on
 * client's content provider, and a PIN delivered by SMS. For a token event it checks that the
 * provider belongs to one of two accepted packages, then polls the silent token URI with retries
 * and Base64-encodes what it reads. For a PIN event it registers SMSReceiver and sends requestPIN
 * events, sleeping longer each time while the receiver fills fPin and auth_hash from the message.
 * A received PIN is hashed and stored as the account password. Emulation properties on the context
 * can short-circuit either path.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.bouncycastle.util.encoders.Base64;

public class TokenHandler extends AbstractHandler {
    public static final String MSG_TYPE_PIN = "TYPE=PIN";

    public static final String TOKEN = "token";

    public static final String CONTENT_URI = "content://com.verizon.loginclient/token";

    public static final String CONTENT_URI_SILENT = "content://com.verizon.loginclient/token/silent";

    public static final String CONTENT_URI_DELETE_TOKEN = "content://com.verizon.loginclient/token";

    /**
     * Separates a field name from its value inside each semicolon-separated SMS field; only the
     * part after the first occurrence is kept.
     */
    public static final String MSG_TOKENIZER = "=";

    /**
     * An SMS is parsed only if its body starts with this prefix or contains MSG_TYPE_PIN.
     */
    public static final String MSG_STARTS_WITH = "//VZWBUA-ADS";
    private static final String CUSTOM_INTENT = "sncr.intent.action.DIRECTED_SMS_RECEIVED";
    private static final String RECEIVE_NOTIFICATIONS = "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS";
    /**
     * Holds the Base64-encoded token from the latest getToken call that found a row; it is null
     * while that row's token column is null.
     */
    private String token;
    /**
     * Written by the receiver callback and polled by getPIN between sleeps; reset to null at the
     * start of every PIN request.
     */
    private String fPin;
    private SMSReceiver smsReceiver;
    private Thread t1;
    /**
     * Set either by parsing the SMS or by hashing a PIN passed in the event, and copied onto the
     * event as AUTH_HASH when non-null.
     */
    private String auth_hash;
    /**
     * Refreshed from the service context on every event, before getToken or getPIN use it.
     */
    private Context fAndroidContext;
    private ContentObserver observer = null;

    // Defining a few emulation constants
    private static final String EMUALTE_DISABLE_SSO = "f1.disable.sso";
    private static final String EMULATE_SSO_TOKEN = "f1.emulate.sso_token";
    private static final String EMULATE_PIN = "f1.emulate.pin";

    public static final String AUTH_ERROR = "AUTH_ERROR";
    // retry count when PIN SMS is not received
    private final static int RETRY_COUNT = 3;

    public TokenHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws SyncplatformServiceException, OperationCancelledException {
        System.out.println(" event.getTopic() :: " + event.getTopic());
        // This must be set before getToken or getPIN run, since both reach the resolver, receiver
        // registration and broadcasts through it.
        fAndroidContext = (Context) fContext.getService(Context.class.getName());
        if ("sp/action/pin".equals(event.getTopic())) {
            System.out.println("---TokenHandler ACTION_GET_PIN---");
            String emulated_pin = fContext.getProperty(EMULATE_PIN);
            // An emulated PIN put on the event makes getPIN take its supplied-PIN branch, so no
            // SMS is requested.
            if (emulated_pin != null) {
                event.setProperty("PIN", emulated_pin);
            }
            getPIN(event);
            event.setOperationResult(0);
        } else if ("sp/action/token".equals(event.getTopic())) {
            String emualated_sso_token = fContext.getProperty(EMULATE_SSO_TOKEN);
            // An emulated token answers the request directly, skipping the provider check and
            // polling.
            if (emualated_sso_token != null) {
                event.setProperty("APP_TOKEN", emualated_sso_token);
                event.setOperationResult(0);
            } else {
                boolean retryAfterAuthError;
                // AUTH_ERROR true means the previous token was rejected; the cast requires the
                // property to be a Boolean when present.
                if (event.getProperties().containsKey(AUTH_ERROR) && (Boolean) event.getPropertyByName(AUTH_ERROR)) {
                    retryAfterAuthError = true;
                } else {
                    retryAfterAuthError = false;
                }
                if (retryAfterAuthError) {
                    // The flag is cleared and the provider's token is deleted, so the reads below
                    // ask the client for a new token.
                    event.setProperty(AUTH_ERROR, false);
                    ProgressListener progressListener = (ProgressListener) event.getProgressListener();
                    if (progressListener != null) {
                        progressListener.retryCommunicating(2);
                    }
                    fAndroidContext.getContentResolver().delete(Uri.parse(CONTENT_URI_DELETE_TOKEN), null, null);
                }
                // One read plus up to 6 retries 10 seconds apart gives 7 reads over about 60
                // seconds before error 34.
                int retryCount = 6;
                int count = 1;


                // A missing provider or package name fails with 35, and a package other than the
                // two accepted names fails with 34, so the token is only read from those packages.
                ProviderInfo providerInfo = fAndroidContext.getPackageManager().resolveContentProvider("com.verizon.loginclient", 0);
                if(providerInfo == null) {
                    throw new SyncplatformServiceException(35);
                }
                String packageName = providerInfo.packageName;
                if (packageName == null) {
                    throw new SyncplatformServiceException(35);
                } else if (!packageName.equals("com.motricity.verizon.ssodownloadable") && !packageName.equals("com.motricity.verizon.ssoengine")) {
                    throw new SyncplatformServiceException(34);
                }
                getToken();
                // getToken throws on every failure instead of leaving token null, so this loop
                // repeats only while the provider returns a row whose token column is null.
                while (token == null) {
                    if (count > retryCount) {
                        break;
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                    getToken();
                }
                if (token == null) {
                    throw new SyncplatformServiceException(34);
                }
                event.setProperty("APP_TOKEN", token);
                event.setOperationResult(0);
            }
        }
    }

    /**
     * Broadcasts the establish-token intent, then queries the silent URI and takes the token
     * column of the first row, Base64-encoding its bytes in the platform charset. Every failure
     * inside, including the null-cursor and empty-result cases raised as 35, is caught by the
     * catch-all and rethrown as error 34, so callers only see 34.
     */
    public void getToken() throws SyncplatformServiceException {
        System.out.println("Official SSO client installed");
        Uri uri = Uri.parse(CONTENT_URI_SILENT);
        Cursor c = null;
        // The broadcast is sent before every query, and nothing here waits for a reply before
        // querying.
        fAndroidContext.sendBroadcast(new Intent(
                "com.motricity.verizon.ssoengine.Establish_Token"));
        try {
            c = fAndroidContext.getContentResolver().query(uri, null, null, null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    token = c.getString(c.getColumnIndex(TOKEN));
                    if (token != null) {
                        // For example a token "abc" is stored as "YWJj".
                        byte[] newToken = token.getBytes();
                        newToken = Base64.encode(newToken);
                        token = new String(newToken);
                    }
                } else {
                    c.close();
                    throw new SyncplatformServiceException(35);
                }
                c.close();
            } else {
                throw new SyncplatformServiceException(35);
            }
        } catch (Exception s) {
            System.out.println("SSO Security Exception");
            s.printStackTrace();
            throw new SyncplatformServiceException(34);

        }

    }

    /**
     * Sets fPin and, where possible, auth_hash, and writes both onto the event. A non-empty PIN
     * already on the event is used directly and hashed with the stored user name and device id.
     * Otherwise a failed account check yields the PIN "0000". A passed or absent check requests a
     * PIN by SMS and waits for it, then stores the hashed PIN as the account password, or fails
     * when none arrives.
     */
    private void getPIN(Event event) throws SyncplatformServiceException,OperationCancelledException {
        System.out.println("In get PIN");
        // Both values are cleared first, so a PIN left by an earlier request cannot end the wait
        // early or be reported again.
        fPin = null;
        auth_hash = null;
        ProgressListener retryListener = (ProgressListener) event.getProgressListener();
        boolean paramPin = false;
        /*
        The following code checks to see if a PIN was already sent with the
        Actions.ACTION_GET_PIN event.
        */
        if ((event.getProperties() != null) && (event.getProperties().containsKey("PIN"))
                && (event.getPropertyByName("PIN") != null) && (!event.getPropertyByName("PIN").toString().equals(""))) {
            paramPin = true;
        }

        String accountName;
        // An explicit accountName on the event wins; otherwise the context's phoneNumber property
        // names the account.
        if(event.getProperties().containsKey("accountName")) {
            accountName = (String)event.getPropertyByName("accountName");
        } else {
            accountName = fContext.getProperty("phoneNumber");
        }

        if (paramPin == false) {
            System.out.println("In get PIN paramPin event.(Actions.CHECK_ACCOUNT_RESULT) ..." +event.getPropertyByName("checkAccountResult"));

            /*
            When the account check did not succeed, assign "0000" to fPin
            and send it back.
            */
            if(event.getPropertyByName("checkAccountResult") != null &&
               !event.getPropertyByName("checkAccountResult").equals(Boolean.TRUE)) {
                    fPin = "0000";
            } else {
                System.out.println(">>>>>>>>>Getting ping inside Action request pin call");
                // A new receiver is registered for each request and unregistered after the wait,
                // so it only collects messages that arrive during this call.
                IntentFilter localIntentFilter = new IntentFilter(CUSTOM_INTENT);
                this.smsReceiver = new SMSReceiver();
                // only an app signed as this one, such as its SMS receiver, may hand on the PIN
                fAndroidContext.registerReceiver(this.smsReceiver, localIntentFilter, RECEIVE_NOTIFICATIONS, null);
                Hashtable requestPinProps = new Hashtable();
                requestPinProps.put("accountName", accountName);
                Event requestPinEvent = new Event("sp/action/requestPIN", null, requestPinProps, event.getProgressListener());
                fContext.sendEvent(requestPinEvent);
                // A network error on the first request, meaning a failed result with resultCode 5,
                // skips the waiting entirely.
                boolean isNetworkError = isNetworkError(requestPinEvent);
                if (!isNetworkError){
                    // After each sleep a PIN from the receiver ends the loop; otherwise the
                    // listener is told of a retry and the request is resent, and a network error
                    // on a resend stops further waits.
                    for (int count=1; count<=RETRY_COUNT; count++){
                        try {
                            Thread.sleep(count * 10 * 1000);
                            if (fPin != null){
                                break;
                            }
                            System.out.println("SSO SMS Retry Count is "+count);
                            if (retryListener != null) {
                                retryListener.retryCommunicating(2);
                            }
                            requestPinEvent = new Event("sp/action/requestPIN", null, requestPinProps, event.getProgressListener());
                            fContext.sendEvent(requestPinEvent);
                            if (isNetworkError(requestPinEvent)) {
                                break;
                            }
                        }catch (InterruptedException ex){

                        }
                    }
                }
                // The event takes the result of the last request sent, so that request's result
                // codes drive the failure handling below.
                event.setResult(requestPinEvent.getResult());
                // The receiver is unregistered before the PIN is used, so later messages no longer
                // change fPin or auth_hash.
                fAndroidContext.unregisterReceiver(this.smsReceiver);
                if (fPin != null) {
                    event.getResult().setData(fPin);
                    String deviceId = fPreferences.getString("device_id", null);
                    String userName = readFromAccountsPrefs("userName", accountName);

                    // The result data carries the plain PIN, while the stored password is the PIN
                    // hashed with the account's user name and the device id.
                    updatePin(Utils.createAuthHash(fPin, userName, deviceId), accountName, event);
                }
                // With no PIN the operation result becomes 3, and the last request's resultCode,
                // when present, becomes the error code; otherwise the error is 36.
                if(fPin == null || fPin.length() == 0){
                    event.setOperationResult(3);
                    if (event.getResult().getProperties() != null && ((Integer) event.getResult().getPropertyByName("resultCode")) != null){
                      throw new SyncplatformServiceException((Integer)event.getResult().getPropertyByName("resultCode"));
                    }
                    throw new SyncplatformServiceException(36,"No sms received for pin from server");
                }
            }
            // The "0000" placeholder also reaches this line, but it gets no hash, so no AUTH_HASH
            // is set for it.
            event.setProperty("PIN", fPin);
        } else {
            System.out.println(" event "+event.getProperties());
            fPin = (String) event.getPropertyByName("PIN");
            String deviceId = fPreferences.getString("device_id", null);
            String userName = readFromAccountsPrefs(
                    "userName", accountName);
            // A supplied PIN is hashed the same way as a received one but is not written to the
            // account preferences.
            auth_hash = Utils.createAuthHash(fPin, userName, deviceId);
        }
        // On the SMS path this value comes from the message itself, not from the hash that
        // updatePin stored.
        if (auth_hash != null) {
            event.setProperty("AUTH_HASH", auth_hash);
        }
    }

    /**
     * Only a failed result (operation result 3) whose properties carry resultCode 5 counts; any
     * other failure lets the PIN loop keep waiting. Comparing through Integer.valueOf(5).equals
     * avoids unboxing a missing code.
     */
    private boolean isNetworkError(Event requestPinEvent) {
        boolean networkError = false;
        if (requestPinEvent.getResult().getOperationResult() == 3) {
            System.out.println("SSO : Result Failed");
            Hashtable props = requestPinEvent.getResult().getProperties();
            if (props != null) {
                if (Integer.valueOf(5).equals(props.get("resultCode"))) {
                    System.out.println("SSO : Network Error");
                    networkError = true;
                }
            }
        }
        return networkError;
    }

    /**
     * Writes the hash as authPasswd in the account preferences, then sends a session store event
     * for the account and fails with error 11 unless that event reports operation result 0. The
     * preference is written first, so it stays even when the store fails.
     */
    private void updatePin(String newHashedPin, String accountName, Event event) throws SyncplatformServiceException {
        if (newHashedPin == null) {
            throw new SyncplatformServiceException(11, "ConfigHandler: Cannot new PIN is null");
        }

        writeIntoAccountsPrefs("authPasswd", newHashedPin, accountName);
        Hashtable properties = new Hashtable();
        properties.put("accountName", accountName);
        Event eventToSend = new Event("sp/action/session/store", null, properties, event.getProgressListener());
        fContext.sendEvent(eventToSend);
        checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_STORE failed", 11);
    }

    private void checkEventResult(Event eventToSend, String errorMessage, int errorCode) throws SyncplatformServiceException {
        // A missing result is treated as a failure, the same as any non-zero operation result.
        if (eventToSend.getResult() == null || eventToSend.getResult().getOperationResult() != 0) {
            throw new SyncplatformServiceException(errorCode, errorMessage);
        }
    }

    /**
     * Takes the message from a "parameters" extra or, when that is absent, from the raw SMS PDUs.
     * A body that starts with the prefix or contains TYPE=PIN is split on semicolons, and the text
     * after the first '=' in the second and third fields becomes fPin and auth_hash. For example
     * "X;PIN=1234;H=ab" gives fPin "1234" and auth_hash "ab".
     */
    private class SMSReceiver extends BroadcastReceiver {

        /**
         * Triggers when a new SMS incoming
         *
         * @param context the current context
         * @param intent the current broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("SSO sms received SMS ");
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String message = null;
            if (bundle != null) {
                if (bundle.containsKey("parameters")) {
                    message = bundle.getString("parameters");
                } else {
                    System.out.println("-----------SMS msg does not have parameters");
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    int length = 0;
                    if (pdus != null) {
                        length = pdus.length;
                    }
                    msgs = new SmsMessage[length];
                    // Each PDU overwrites message, so only the last body is checked; with no pdus
                    // extra the array is empty and message stays null.
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu( (byte[]) pdus[i]);
                        message = msgs[i].getMessageBody();
                    }
                }
                if ((message != null) && ((message.startsWith(MSG_STARTS_WITH)) || (message.contains(MSG_TYPE_PIN)))) {
                    StringTokenizer st = new StringTokenizer(message, ";");
                    // Tokens are taken in groups of three per pass, so when a message holds
                    // several groups the last group's values remain.
                    while (st.hasMoreTokens()) {
                        st.nextToken();
                        String pin = st.nextToken();
                        auth_hash = st.nextToken();
                        int pinIndex = pin.indexOf(MSG_TOKENIZER);
                        fPin = pin.substring(pinIndex + 1);
                        int authIndex = auth_hash.indexOf(MSG_TOKENIZER);
                        auth_hash = auth_hash.substring(authIndex + 1);
                    }
                }
            }
        }
    }
}
