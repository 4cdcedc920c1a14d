/*
 * Keeps a persistent preference store named "session" in step with the handler's working
 * preferences, which it obtains through the framework's PreferencesService. A "load" event copies
 * the stored session into the working preferences and then refreshes them from context system
 * properties. The refreshed values are network integers, device identity, connection URLs and
 * derived device-name strings. A "store" event empties the persistent store, copies every working
 * key into it and persists it. Because the load copies before it refreshes, keys written
 * unconditionally always take the current context value, while keys guarded by containsProperty
 * keep any value restored from the store.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.io.IOException;
import java.util.Enumeration;

public class SessionHandler
  extends AbstractHandler
{
  /**
   * First segment of the generated device model string.
   */
  private static final String DEVICE_MODEL_PREFIX = "torsavio.";

  /**
   * Added after the platform segment of the model, and before the model in the device name, only
   * when the context marks the device as a tablet.
   */
  private static final String DEVICE_TABLET_PLATFORM_PREFIX = "tablet.";
  
  public static final String SESSION_STORE_NAME = "session";
  
  /**
   * Caches the PreferencesService Class after the first lookup, so later events skip
   * Class.forName.
   */
  static Class classPreferencesService;

  public SessionHandler()
  {
    super("sp/action/session/resp");
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The service is looked up on every event, and a missing service throws code 17 before either
   * preference set is touched. The check also applies to topics other than load and store, which
   * otherwise do nothing.
   */
  public void handleEventInternal(Event event, ServiceReference serviceReference)
    throws Exception
  {
    Class s;
    if (classPreferencesService == null) {
      s = classForName("com.torsavio.dsp.service.prefs.PreferencesService");
      classPreferencesService = s;
    } else {
      s = classPreferencesService;
    }
    PreferencesService prefsService = (PreferencesService)this.fContext.getService(s.getName());
    if (prefsService == null) {
      throw new SyncplatformServiceException(17);
    }
    Preferences prefs = prefsService.getPreferences("session");
    if ("sp/action/session/load".equals(event.getTopic()))
    {
      // The copy must come first: initMissingPreferences then overwrites unguarded keys and fills
      // guarded keys only where the restored session lacks them.
      copyPreferences(this.fPreferences, prefs);
      initMissingPreferences(this.fPreferences);
    }
    else if ("sp/action/session/store".equals(event.getTopic()))
    {
      // Clearing first means keys removed from the working preferences do not survive in the
      // persisted session.
      prefs.clear();
      copyPreferences(prefs, this.fPreferences);
      prefs.store();
    }
  }

  /**
   * Target comes first. Each source key is copied with both its value and its type code, so target
   * keys of the same name are overwritten and other target keys are kept. An empty source changes
   * nothing.
   */
  private void copyPreferences(Preferences targetPrefs, Preferences sourcePrefs)
    throws IOException, SyncplatformServiceException
  {
    for (Enumeration keys = sourcePrefs.keys(); keys.hasMoreElements();)
    {
      String key = (String)keys.nextElement();

      targetPrefs.putProperty(key, sourcePrefs.getPropertyValue(key), sourcePrefs.getPropertyType(key));
    }
  }

  /**
   * The three integer keys throw code 11 on a non-numeric context value, which stops the load
   * before the device strings below are written.
   */
  private void initMissingPreferences(Preferences sessionPrefs)
    throws SyncplatformServiceException
  {
    putIntProperty(sessionPrefs, "network_timeout_int", "network_timeout");
    putIntProperty(sessionPrefs, "network_retries_count_int", "network_retries_count");
    putIntProperty(sessionPrefs, "network_retry_delay_int", "network_retry_delay");
    putStringProperty(sessionPrefs, "device_id", "device_id");
    if (!sessionPrefs.containsProperty("phoneNumber")) {
      // The session key "phoneNumber" is filled from the differently named system property
      // "device_mdn".
      putStringProperty(sessionPrefs, "phoneNumber", "device_mdn");
    }
    if (!sessionPrefs.containsProperty("sm_connection_url")) {
      putStringProperty(sessionPrefs, "sm_connection_url", "sm_connection_url");
    }
    if (!sessionPrefs.containsProperty("am_connection_url")) {
      putStringProperty(sessionPrefs, "am_connection_url", "am_connection_url");
    }
    if (!sessionPrefs.containsProperty("config_connection_url")) {
      putStringProperty(sessionPrefs, "config_connection_url", "config_connection_url");
    }
    if (!sessionPrefs.containsProperty("device_tablet_type")) {
      // Stores a real Boolean rather than the raw string, so "TRUE" or a missing value become
      // false.
      putBooleanProperty(sessionPrefs, "device_tablet_type", "device_tablet_type");
    }
    if (!sessionPrefs.containsProperty("wsg_connection_url")) {
      putStringProperty(sessionPrefs, "wsg_connection_url", "wsg_connection_url");
    }
    putStringProperty(sessionPrefs, "platform", "platform");
    // A non-blank context value is used as is; a null, empty or whitespace-only value triggers the
    // built string below.
    String devModel = this.fContext.getProperty("syncplatform_device_model");
    // Example: platform "android", tablet "true", manufacturer "Acme", model "X1" give
    // "torsavio.android.tablet.Acme X1". A null part is appended as "null".
    if ((devModel == null) || (devModel.trim().length() == 0))
    {
      // The capacity of 42 is only an initial size, and the buffer grows for longer names.
      StringBuffer buf = new StringBuffer(42);
      buf.append("torsavio.")
        .append(fContext.getProperty("platform")).append('.');
      // The tablet test reads the context string directly, not the Boolean just stored in the
      // session, and matches only the exact text "true".
      if((fContext.getProperty("device_tablet_type")) != null && fContext.getProperty("device_tablet_type").equals("true")) {
    	  buf.append(DEVICE_TABLET_PLATFORM_PREFIX);
      } 
      buf.append(fContext.getProperty("device_manufacturer")).append(' ').append(this.fContext.getProperty("device_model"));
      devModel = buf.toString();
    }
    sessionPrefs.putString("syncplatform_device_model", devModel);
    this.fLogService.log(800, new StringBuffer().append("syncplatform_device_model: ").append(devModel).toString());

    String deviceName = null;
    if(null == deviceName) {
    	 // Example: manufacturer "Acme", tablet "true", model "X1" give "Acme tablet.X1"; a
    	 // non-tablet gives "Acme X1", and null parts appear as "null".
    	 StringBuffer bufferDeviceName = new StringBuffer(42);
    	 bufferDeviceName.append(fContext
    	 .getProperty("device_manufacturer")).append(' ');
    	 if((fContext.getProperty("device_tablet_type"))!= null &&
    	 fContext.getProperty("device_tablet_type").equals("true")) {
    		 bufferDeviceName.append(DEVICE_TABLET_PLATFORM_PREFIX); 
    	 } 
    	 bufferDeviceName.append(fContext.getProperty("device_model"));
    	 deviceName = bufferDeviceName.toString();
    }
    
    sessionPrefs.putString("device_name", deviceName);
    
    
    String baseModel = this.fContext.getProperty("syncplatform_device_base_model");
    // Falls back to the model just stored, so a blank base model equals
    // "syncplatform_device_model".
    if ((baseModel == null) || (baseModel.trim().length() == 0)) {
      baseModel = sessionPrefs.getString("syncplatform_device_model", null);
    }
    sessionPrefs.putString("syncplatform_device_base_model", baseModel);
    this.fLogService.log(800, new StringBuffer().append("syncplatform_device_base_model: ").append(baseModel).toString());

    StringBuffer buffer = new StringBuffer();

    // Example: "Acme" and "X1" give "Acme_X1"; either null part appears as "null".
    buffer.append(fContext.getProperty("device_manufacturer")).append("_").append(fContext.getProperty("device_model"));
    String deviceManufacturerModel = buffer.toString();
    sessionPrefs.putString("device_manufacturer_model", deviceManufacturerModel);
    this.fLogService.log(800, "device_manufacturer_model: " + deviceManufacturerModel);

    
    String versionNumber = fContext.getProperty("device_software_version");
    String softwareType = fContext.getProperty("device_software_type");
    // String concatenation turns nulls into "null". Example: type "beta" and version "2.1" give
    // "beta 2.1".
    String clientVersion = softwareType + " " + versionNumber;


    this.fLogService.log(800, "syncplatform_device_software_version: " + clientVersion);
    sessionPrefs.putString("syncplatform_device_software_version", clientVersion);
  }

  /**
   * Integer.valueOf throws NumberFormatException for null or non-numeric text, and the exception
   * is rethrown as code 11 with the key and value in the message. Valid values are stored with
   * type code 3.
   */
  private void putIntProperty(Preferences sessionPrefs, String sessionKey, String systemInfoKey)
    throws SyncplatformServiceException
  {
    String propertyValue = this.fContext.getProperty(systemInfoKey);
    try {
      sessionPrefs.putProperty(sessionKey, Integer.valueOf(propertyValue), 3);
    }
    catch (NumberFormatException e) {
      throw new SyncplatformServiceException(11, new StringBuffer(128).append("Incorrect system info property ").append(systemInfoKey).append(": ").append(propertyValue).append(". Integer value expected.").toString());
    }
  }

  private void putStringProperty(Preferences sessionPrefs, String sessionKey, String systemInfoKey)
  {
    // When the system property is null, nothing is written, so any value restored from the stored
    // session stays.
    String propertyValue = fContext.getProperty(systemInfoKey);
    if (propertyValue != null)
      sessionPrefs.putString(sessionKey, propertyValue);
  }

  /**
   * Always writes a value, unlike putStringProperty: true only for the exact, case-sensitive
   * string "true", otherwise false, stored with type code 2.
   */
  private void putBooleanProperty(Preferences sessionPrefs, String sessionKey, String systemInfoKey)
  {
    Boolean booleanPropertyValue;
    String propertyValue = this.fContext.getProperty(systemInfoKey);
    if ((propertyValue != null) && (propertyValue.equals("true")))
      booleanPropertyValue = new Boolean(true);
    else {
      booleanPropertyValue = new Boolean(false);
    }
    sessionPrefs.putProperty(sessionKey, booleanPropertyValue, 2);
  }
}
