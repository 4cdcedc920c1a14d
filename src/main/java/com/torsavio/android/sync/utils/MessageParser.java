/*
 * Splits a semicolon-separated payload into segments and gathers key/value pairs into one shared
 * Hashtable. PROPLIST segments give comma-separated name=value entries, and DEVICEUSERNAME
 * segments give a single pair. MessageParser is a void method, not a constructor, so it must be
 * called before getKeyValuePairs, which returns null until a parse creates the table.
 */
package com.torsavio.android.sync.utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class MessageParser {

	private static final String PROPLIST_KEY = "PROPLIST";
	public static final String ACTION_KEY = "ACTION";
	public static final String NEW_MDN_KEY = "NewMdn";
	public static final String ACT_OOS = "ACTION=1";
	public static final String ACT_PROP_CHANG = "ACTION=2";
	public static final String ENABLE_PIN_MANAGEMENT_KEY = "EnablePinManagement";
	public static final String DEVICE_USER_NAME_KEY = "DEVICEUSERNAME";
	private static final java.lang.String SAS_KEY = "SAS";
	Hashtable hashtable = null;

	public void MessageParser(final String payload) {

		String attribute[] = payload.split(";");
		for (int i = 0; i < attribute.length; i++) {
			// PROPLIST is tested first, so a segment containing both keys is parsed only as a
			// property list.
			if (attribute[i].contains(PROPLIST_KEY)) {
				parsePropList(attribute[i]);
			}
			else if(attribute[i].contains(DEVICE_USER_NAME_KEY)){
				parseDeviceUserName(attribute[i]);				
			}
		}

	}
	
	public   void parsePropList(final String value) {
		int elemNameEndIndex = value.indexOf("=");
		if (elemNameEndIndex!=-1){
			// Everything after the first '=' is the list, e.g. "PROPLIST=A=1,B=2" yields
			// "A=1,B=2".
			String parsedString = value.substring(elemNameEndIndex + 1, value.length());
			
			if (hashtable == null) {
				hashtable = new Hashtable();
			}
			if (parsedString.contains(",")){
			String values[] =	parsedString.split(",");

			for (int i = 0; i < values.length; i++) {
				// An entry without a value is skipped; text after a second '=' is dropped.
				String parsedPropListString[] = values[i].split("=");
				if (parsedPropListString.length > 1) {
					hashtable.put(parsedPropListString[0], parsedPropListString[1]);
				}
			}
			}else{
				// Without a comma the remainder is one entry, e.g. "A=1" stores A to 1.
				String parsedPropListString[] = parsedString.split("=");
				if (parsedPropListString.length > 1) {
					hashtable.put(parsedPropListString[0], parsedPropListString[1]);
				}
			}
	}}
	
	public   void parseDeviceUserName(final String devUsername) {
		String values[] =	
				devUsername.split("=");
		if(hashtable==null){
			hashtable = new Hashtable();
		}
		if (values.length > 1) {
			// The key is the text before the first '=', and a repeated key overwrites the earlier
			// value.
			hashtable.put(values[0],values[1]);
		}
		
	}
	
	public Hashtable getKeyValuePairs(){
		if(hashtable!=null){
		Enumeration keys = hashtable.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String object = (String)hashtable.get(key);
		}
		}
		// Returns the field itself, so caller changes show in later parses.
		return hashtable;
	}

	
}
