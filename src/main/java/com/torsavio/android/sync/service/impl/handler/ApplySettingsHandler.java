/*
 * Handles one settings event in one of three ways, chosen by its properties. If a "PIN" property
 * is present, the result carries a base-36 access code made by createAccessCode. If
 * "PARAM_ACCESS_CODE" is present, decodeAccessCode turns it back into a PIN. Otherwise the event
 * is forwarded to the dataclass settings topic, the settings table topic or the URL change topic,
 * and the forwarded event's result becomes this event's result. Errors 3 and 2 are thrown for an
 * unknown URI or for no usable property.
 */
package com.torsavio.android.sync.service.impl.handler;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Random;

/**
 * Converts between PINs and access codes and routes settings changes
 * to the dataclass settings, settings table or URL change handlers.
 * Expects properties contained in the event.
 */
public class ApplySettingsHandler extends AbstractHandler {
    public ApplySettingsHandler() {
        super("sp/action/applySettings/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
    	// "PIN" is checked before "PARAM_ACCESS_CODE", so an event carrying both is only encoded.
    	if(event.getProperties()!=null && event.getProperties().containsKey("PIN")){
    		String pin = (String) event.getPropertyByName("PIN");
    		String accessCode = createAccessCode(pin);
    		Event acccessCodeEvent = new Event();
    		Hashtable accessCodeProps = new Hashtable();
    		accessCodeProps.put("PARAM_ACCESS_CODE", accessCode);
    		acccessCodeEvent.setProperties(accessCodeProps);
    		event.setResult(acccessCodeEvent);
    		
    	}else if(event.getProperties()!=null && event.getProperties().containsKey("PARAM_ACCESS_CODE")){
    		String accessCode  = (String) event.getPropertyByName("PARAM_ACCESS_CODE");
    		String pin = decodeAccessCode(accessCode);
    		Event pinEvent = new Event();
    		Hashtable pinProps = new Hashtable();
    		pinProps.put("PIN", pin);
    		pinEvent.setProperties(pinProps);
    		event.setResult(pinEvent);
    		
    	}else{
    		Object url = event.getPropertyByName("PROVIDER_URI");
    		if (url != null) {
                if (url.toString().startsWith(Dataclasses.DataclassSettings.CONTENT_URI.toString())) {
                    sendEvent("sp/action/applyDataclassSettings", event);
                } else if (url.toString().startsWith(Settings.SettingsTable.CONTENT_URI.toString())) {
                    sendEvent(AndroidUpdateSettingsHandler.ACTION_APPLY_SETTINGS_TABLE_CHANGES, event);
                } else {
                	// A PROVIDER_URI that matches neither known content URI fails with code 3.
                	throw new SyncplatformServiceException(3);
                }
            } else if (event.getPropertyByName("am_connection_url") != null || event.getPropertyByName("sm_connection_url") != null
                    || event.getPropertyByName("wsg_connection_url") != null) {
                sendEvent(AndroidUpdateSettingsHandler.ACTION_APPLY_URL_CHANGES, event);
            } else {
            	throw new SyncplatformServiceException(2);
            }
    	}
    }

    private void sendEvent(String eventName, Event event) {
        Event updateEvent = new Event(eventName, event.getData(), event.getProperties(), event.getProgressListener());
        fContext.sendEvent(updateEvent);
        // Copies the result that the handler of the forwarded event set, so the caller sees it as
        // this event's result.
        event.setResult(updateEvent.getResult());
    }
    
    // Builds a base-36 access code from the PIN length, the PIN and random padding.
    public static String createAccessCode(String pin)
	{
		
		int length = pin.length();
		Random randGentor = new Random();
		// Pads shorter PINs to 12 digits: the length, then the PIN, then random digits. For PIN
		// "1234" the length is 4 and paddlen is 7, so rand is below 10^7. A rand of 42 is
		// zero-padded to "0000042", giving "412340000042", which is then written in base 36. PINs
		// of 12 or more digits are converted as they are.
		if (length < 12)
		{
			int paddlen = (12-length)-1;
			int seed = 1;
			for (int i=0; i<paddlen; i++)
				seed = seed*10;
			int rand = randGentor.nextInt(seed);
			String randval = Integer.toString(rand);
			if (randval.length() < paddlen)
			{
				randval = String.format("%1$0" + paddlen + "d", rand);
			}
			else if (randval.length() > paddlen)
			{
				randval = randval.substring(0, paddlen);
			}
			// The non-zero length digit in front keeps any leading zeros of the PIN when the
			// string passes through BigInteger.
			pin = ((Integer)length).toString() + pin + randval; 
		}
		
		// The PIN must consist only of decimal digits; otherwise BigInteger throws
		// NumberFormatException.
		BigInteger bigInt = new BigInteger(pin);
		String accessCode = bigInt.toString(36);
		return accessCode;
		
	}

	public static String decodeAccessCode(String accessCode)
	{
		BigInteger bigInt = new BigInteger(accessCode, 36);
		String value = bigInt.toString();
		// Reads a single leading digit as the PIN length. For "412340000042" the length is 4, so
		// characters 1 to 4 give "1234" and the random padding is dropped.
		Integer length = Integer.valueOf(value.substring(0, 1));
		String pin = value.substring(1, length + 1);
		return pin;
	}
}
