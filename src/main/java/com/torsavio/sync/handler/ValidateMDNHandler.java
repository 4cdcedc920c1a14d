/*
 * Handles the validate-MDN topic in one of two modes, depending on which parameter the event
 * carries. With an account name, it runs operation 18 to look up the account and records any
 * returned user name. If a user name comes back, it asks operation 39 to send an access code; if
 * not, it makes a random PIN, turns it into an access code through an applySettings event, and
 * sends it with operation 38. With an access code, it decodes the code back to a PIN through
 * applySettings and checks it against the stored PIN. The accountName field carries the account
 * from checkUserAccount into getAccessCode and echoPin.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

public class ValidateMDNHandler extends AbstractAMHandler
{
    private static final String PIN_CODE_CHARS = "0123456789";
    private static final int PIN_LEN = 4;
    private static final int PIN_CODE_CHARS_LEN = PIN_CODE_CHARS.length();

    /**
     * Upper bound is exclusive in generatePin: lengths run from PIN_MIN_LEN to PIN_MAX_LEN minus
     * one.
     */
    private static final int PIN_MAX_LEN = 9;

    private static final int PIN_MIN_LEN = 4;

    /**
     * Keeps its value between events on the same instance and is overwritten only when an event
     * carries PARAM_VALIDATE_MDN.
     */
    private String accountName = null;

    public ValidateMDNHandler()
        {
        super((String)null);
        }
    
    protected void handleEventInternal(final Event event, final ServiceReference ref) throws Exception
        {
        if ("sp/action/validateMDN".equals(event.getTopic()))
            {
            // If an event carries both parameters, account validation wins and the access code is
            // ignored.
            if (event.getProperties() != null && event.getProperties().containsKey("PARAM_VALIDATE_MDN"))
                {
                checkUserAccount(event);
                }
            else if(event.getProperties() != null &&  event.getProperties().containsKey("PARAM_ACCESS_CODE") )
            	{
            	final String accessCode = (String) event.getPropertyByName("PARAM_ACCESS_CODE");
            	String pin = decodeAccessCode(accessCode, event);
            	String localPin = fPreferences.getString("PIN", null);
            	// No stored PIN adopts the decoded one, a match rewrites the same value, and a
            	// mismatch (including a null decode) deletes the stored PIN.
            	if(localPin == null){
            		fPreferences.putString("PIN", pin);
            	}else if(localPin.equals(pin)){
            		fPreferences.putString("PIN", pin);
            	}else{
            		fPreferences.remove("PIN");
            	}
            	}
            }
        
        }

    private void checkUserAccount(final Event event) throws Exception
        {
        Hashtable amResult = runAMOperationForResult(event, 18);
        // On failure nothing more happens here and the event keeps the failed result from the
        // operation.
        if(event.getResult().getOperationResult() == 0)
            {
            checkAmResultNotNull(amResult);
            if (event.getProperties() != null && event.getProperties().containsKey("PARAM_VALIDATE_MDN"))
                {
                accountName  = (String) event.getPropertyByName("PARAM_VALIDATE_MDN");
                }
            updateSessionWithAMResult(amResult, accountName);
            // A known user name means the server sends the code; otherwise the device makes its
            // own PIN and echoes it.
            if(amResult != null && amResult.containsKey("userName"))
                {
                getAccessCode(event);
                }
            else
                {
                echoPin(event);
                }
            }
        
        }

    
    private void updateSessionWithAMResult(final Hashtable amResult, String accountName)
        {
        if(amResult != null && amResult.containsKey("userName"))   
            {
            final String userName = (String) amResult.get("userName");
            writeIntoAccountsPrefs("userName", userName, accountName);
            }
        }

    private void getAccessCode(final Event event) throws Exception
        {
        Hashtable hashtable = new Hashtable();
        hashtable.put("PARAM_VALIDATE_MDN", accountName);
        runAMOperationForResult(event, 39,  hashtable);
        if(event.getResult().getOperationResult() == 0)
            {
            // Clearing the PIN means the next access-code event adopts whatever PIN it decodes, as
            // handleEventInternal stores it when none is saved.
            fPreferences.remove("PIN");
            final Event result = new Event();
            final Hashtable properties = new Hashtable();
            properties.put("checkAccountResult", Boolean.TRUE);
            result.setProperties(properties);
            // Replaces the operation's result with a fresh event whose only property reports the
            // account as found.
            event.setResult(result);
            }
        else
            {
            // Result code 5 becomes service error 5 (network); any other failure code becomes
            // error 6.
            if(Integer.valueOf(5).equals(event.getResult().getPropertyByName("resultCode")))
                {
                throw new SyncplatformServiceException(5, "Network error   getAccessCode");
                }
            else
                {
                throw new SyncplatformServiceException(6, "Unable to send Access code");
                }
            }
        }

    private void echoPin(final Event event) throws SyncplatformServiceException
        {
        final String generatePin = generatePin();
        final Hashtable properties = new Hashtable();
        properties.put("PIN", generatePin);
        // The result is read straight after sendEvent, so the PIN's access code must already be
        // set on this event when the call returns.
        final Event accessCodeEvent = new Event("sp/action/applySettings",null, properties, event.getProgressListener());
        fContext.sendEvent(accessCodeEvent);
        final String accessCode = (String) accessCodeEvent.getResult().getPropertyByName("PARAM_ACCESS_CODE");
        Hashtable hashtable = new Hashtable();
        hashtable.put("PARAM_ACCESS_CODE", accessCode);
        hashtable.put("PARAM_VALIDATE_MDN", accountName);
        final Hashtable amResult = runAMOperationForResult(event, 38, hashtable);
        if(event.getResult().getOperationResult() == 0)
            {
            // The PIN is stored only after the server accepts it, so later decoded codes are
            // compared against the PIN that was actually sent.
            fPreferences.putString("PIN", generatePin);
            // Adds to the existing result's properties instead of replacing the result; the flag
            // is TRUE only if operation 38 returned a user name.
            event.getResult().getProperties().put("checkAccountResult", amResult.containsKey("userName") ? Boolean.TRUE: Boolean.FALSE);
            }
        else
            {
            if(Integer.valueOf(5).equals(event.getResult().getPropertyByName("resultCode")))
                {
                throw new SyncplatformServiceException(5, "Network error   echoPin");
                }
            else
                {
                throw new SyncplatformServiceException(6, "Unable to send Access code");
                }
            }
        }
    private String decodeAccessCode(final String accessCode, final Event event)
        {
        final Hashtable properties = new Hashtable();
        properties.put("PARAM_ACCESS_CODE", accessCode);
        final Event accessCodeEvent = new Event("sp/action/applySettings",null, properties, event.getProgressListener());
        fContext.sendEvent(accessCodeEvent);
        final String pin = (String) accessCodeEvent.getResult().getPropertyByName("PIN");
        return pin;
        }
    
    
    private String generatePin()
        {
        Random r = new SecureRandom();
        // nextInt(5) yields 0 to 4, so PINs are 4 to 8 digits long, e.g. a draw of 2 gives a
        // 6-digit PIN.
        int pinLen = r.nextInt(PIN_MAX_LEN - PIN_MIN_LEN) + PIN_MIN_LEN;
        StringBuffer pin = new StringBuffer(pinLen);
        for ( int i = 0 ; i < pinLen; i++ )
            {
            // Each digit is drawn on its own, evenly from the ten characters.
            int idx = r.nextInt(PIN_CODE_CHARS_LEN);
            pin.append(PIN_CODE_CHARS.charAt(idx));
            }
        return pin.toString();
        }
    }
