/*
 * Saves a downloaded configuration payload and then reloads the database mapping from it. On the
 * "sp/action/confSave" topic, handleEventInternal passes the event's bytes to writeConfigToFile,
 * records the save time in fPreferences, and copies the "If-None-Match" value from the app's
 * shared preferences into a settings storage entry. It then reparses the mapping through the
 * AndroidDBMapping service and attaches a result event under ACTION_SAVE_CONFIG_FILE. The parse
 * runs even when the payload is null or empty; in that case no result event is built, and null is
 * set as the result.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao.AndroidDBPullParserMapping;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class AndroidUpdateConfigHandler extends AbstractHandler {

	private static final String UPDATES_LAST_CHECK = "DevicConfigUpdateCheck";
	public static final String ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE = "dbMapping.xml";
 	public static final String BA_CONFIG_FILE_DOWNLOAD_TIME = "BA_CONFIG_FILE_DOWNLOAD_TIME";

	/**
	 * Holds the same name as ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE, so the saved payload takes
	 * the name that the mapping parser is given.
	 */
	public static final String BA_DEVICE_CONFIG_FILE = "dbMapping.xml";
	/**
	 * Result property keys are this prefix plus an index; only index 0 is used, giving
	 * "results_0".
	 */
	public static final String SAVE_CONFIG_PREFIX_TRANSACTION_RESULT = "results_";
	public static final String ACTION_SAVE_CONFIG_FILE = "sp/action/saveConfigFile";

    private final String fHashtableStorageName = "AMALARMHT";
    public AndroidUpdateConfigHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if("sp/action/confSave".equals(event.getTopic())){
        	Event resultEvent =null;
        	Hashtable props = new Hashtable();
    		byte[] configFileData = (byte[])event.getData();
			// A null or empty payload skips both the write and the result event, but control still
			// reaches the mapping reload below.
			if (configFileData != null 	&& configFileData.length != 0) {
				if (writeConfigToFile(configFileData)) {

					// record the time of this config update
					fPreferences.putLong(UPDATES_LAST_CHECK, System.currentTimeMillis());

					// On success, "results_0" maps to an empty string and the event is built with
					// code 0; the failure branch uses "writing failed" and code 3.
					props.put(SAVE_CONFIG_PREFIX_TRANSACTION_RESULT+0, "");
					resultEvent=new Event(ACTION_SAVE_CONFIG_FILE, null, props, 0, event.getProgressListener());

					SettingsStorage settingsStorage = (SettingsStorage)fContext.getService(SettingsStorage.class.getName());
					if (settingsStorage != null) {
						try {
							// Opens the storage named by fHashtableStorageName; the finally block
							// below closes it again on every path once settingsStorage is
							// non-null.
							settingsStorage.open(fHashtableStorageName);
							String getlastModifyValue = null;
							Context appContext = (Context) fContext.getService(Context.class.getName());
							SharedPreferences allAppSharedPrefs = appContext.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
							getlastModifyValue = allAppSharedPrefs.getString("If-None-Match", "");
							// The ETag-style value from the "BA_APP_PREFERENCES" shared
							// preferences is stored as the config download marker. A missing key
							// stores an empty string.
							settingsStorage.set(BA_CONFIG_FILE_DOWNLOAD_TIME, new StorableString(getlastModifyValue));
							// Reads the stored bytes back and deserializes them with
							// StorableString.readExternal, only to print the value.
							byte[] lastConfigDownloadTimeStr = settingsStorage.get(BA_CONFIG_FILE_DOWNLOAD_TIME);

							if (lastConfigDownloadTimeStr != null && lastConfigDownloadTimeStr.length > 0) {
								ByteArrayInputStream byteArray = null;
								DataInputStream dis = null;
								try {
									byteArray = new ByteArrayInputStream(lastConfigDownloadTimeStr);
									dis = new DataInputStream(byteArray);
									StorableString mString = new StorableString();
									mString.readExternal(dis);
									System.out.println("**** BA_CONFIG_FILE_DOWNLOAD_TIME "+mString.getValue()+"  AndroidUpdateConfigHandler *** ");
								} catch (Exception e) {
									e.printStackTrace();
								}finally{
									if(byteArray != null){
										try {
											byteArray.close();
										} catch (IOException e) {
										}
									}
								}
							}
						} catch (SettingsStorageException e) {
						} finally {
							if (settingsStorage != null) {
								try {
									settingsStorage.close();
								} catch (SettingsStorageException e) {
								}
							}
						}
					}
				}else{
					props.put(SAVE_CONFIG_PREFIX_TRANSACTION_RESULT+0, "writing failed");
					resultEvent=new Event(ACTION_SAVE_CONFIG_FILE, null, props, 3, event.getProgressListener());
				}
			}

			// reload the database mapping
			AndroidDBPullParserMapping dbmappingProcessor = (AndroidDBPullParserMapping) fContext
					.getService(AndroidDBMapping.class.getName());	
			// Any SyncplatformServiceException with error code 7 is rethrown with a longer
			// message. Other codes are printed and swallowed, so the result event is still set.
			try {
				dbmappingProcessor.parseXmlDatabaseMapping();
			} catch (SyncplatformServiceException e) {
				if (e.getErrorCode() == 7) {
					resultEvent=new Event(ACTION_SAVE_CONFIG_FILE, null, props, 3, event.getProgressListener());
					throw new SyncplatformServiceException(7, "Error reading Android database mapping XML file ' from resources: " + e.getMessage());
				} else {
					e.printStackTrace();
				}
			}
			
    		event.setResult(resultEvent);
        }
    }
    
    /**
     * Write the config data to "dbMapping.xml" in the preferences storage.
     * @param configFileDataDownLoaded the downloaded config data
     * 
     */
    private boolean writeConfigToFile(byte[] configFileDataDownLoaded){
    	
    	// Throws NullPointerException if given null; the caller has already rejected null and
    	// empty arrays.
    	System.out.println("**** configBytes size" + configFileDataDownLoaded.length +"  AndroidUpdateConfigHandler *** ");
    	
    	boolean writeStatus = false;
        //create dbMapping.xml
        AndroidPreferencesService pmService = (AndroidPreferencesService) fContext.getService(PreferencesService.class.getName());	
    	try{
    		//store dbMapping.xml in the phone storage.
    		pmService.store(BA_DEVICE_CONFIG_FILE, configFileDataDownLoaded);	
    		writeStatus = true;
    	} catch (IOException wIOe) {
    		// Only an IOException from store is turned into false. Any other exception propagates
    		// to handleEventInternal.
    		writeStatus= false;
    	}
    	return writeStatus;
    }

    /**
     * Indexed by Date.getDay(), which returns 0 for Sunday through 6 for Saturday.
     */
    public static final String[] DayOfWeek = new String[] { "Sun", "Mon","Tue", "Wed", "Thu", "Fri", "Sat" };

  

    private String dateTimeToGMT() {

    	Date date = new Date(System.currentTimeMillis());

    	String gmtDateTime = new java.util.Date(System.currentTimeMillis()).toGMTString();

    	// Prefixes the weekday, for example "Sun, " when getDay() returns 0, onto the GMT string.
    	gmtDateTime = DayOfWeek[date.getDay()] + ", " + gmtDateTime;

    	return gmtDateTime;

 }
}
