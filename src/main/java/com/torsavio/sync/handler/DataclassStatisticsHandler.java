/*
 * Keeps per-dataclass sync statistics. For "sp/action/sync" it writes each dataclass's last status
 * and sync time into account preferences; on success it also writes the last successful time and
 * the database's synced-record count. For "sp/action/updateItemsCountDataclassStatistics" it
 * writes total and modified record counts back into the event. getDataclassNames chooses the
 * dataclasses, and both branches map the account to a database account name the same way.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

/**
 * Dataclass statistics handler.
 * Events this handler handles:<br/>
 * <code>sp/action/sync</code> stores last sync status, sync times and synced items count<br/>
 * <code>sp/action/updateItemsCountDataclassStatistics</code> puts total and pending items counts into the event<br/>
 */

public class DataclassStatisticsHandler extends AbstractHandler {

  /**
   * Initializes a newly created <code>DataclassStatisticsHandler</code> object.
   */
  public DataclassStatisticsHandler() {
    super("sp/action/updateDataclassStatistics/complete");
  }

  /**
   * Handles a handler topic event (from super class).
   * Method can throw exceptions of certain types.
   */
  @Override
  protected void handleEventInternal (Event aEvent, ServiceReference aServiceReference) throws Exception {
    String topic = aEvent.getTopic();
    if ("sp/action/sync".equals(topic)) {
      // One timestamp is taken before the loop, so every dataclass in this sync gets the same last
      // and last-successful times.
      Long syncTime = new Long(System.currentTimeMillis());
      String[] dataclasses = getDataclassNames(aEvent, fPreferences);
      
      for (int i = 0; i < dataclasses.length; i++) {
      	String dataclass = dataclasses[i];
        // store last sync status
      	String accountName = (String) aEvent.getPropertyByName("accountName");
        // Status is written even for failed syncs; only the time values below depend on a result
        // of 0.
        writeIntoAccountsPrefs("lastSyncStatus_" + dataclass, new Integer(aEvent.getResult().getOperationResult()),3, accountName);
        // store last sync time
        writeIntoAccountsPrefs("lastSyncTime_" + dataclass, syncTime,4, accountName);
        if (aEvent.getResult().getOperationResult() == 0) {
          // store last successful sync time
          writeIntoAccountsPrefs("lastSuccessfulSyncTime_" + dataclass, syncTime,4, accountName);
          // synced items
          Database database = null;
          // Database account mapping: "Google" in any case is kept. On non-tablets every other
          // account uses "Backup Assistant". On tablets the account name is kept, and a null one
          // is replaced by the "phoneNumber" preference, defaulting to "".
          String dataBaseAccountName = accountName;
          if(!"Google".equalsIgnoreCase(dataBaseAccountName)){
            if (!fPreferences.getBoolean("device_tablet_type", false))
              dataBaseAccountName  = "Backup Assistant";
            else
              if(accountName == null)
                dataBaseAccountName  = fPreferences.getString("phoneNumber", "");
          }
          database = getDatabase(dataclass,dataBaseAccountName);
          if (database != null) {
            try {
              // Unlike the values above, this count goes through fPreferences.putProperty rather
              // than the per-account write. The finally block closes the database even if counting
              // throws.
              fPreferences.putProperty("syncedItems_" + dataclass, new Integer(database.getSyncedRecordsCount()),3);
            } finally {
              database.close();
            }
          }
        }
      }
    }else if ("sp/action/updateItemsCountDataclassStatistics".equals(topic))  {
      String[] dataclasses = getDataclassNames(aEvent, fPreferences);
      String accountName = (String) aEvent.getPropertyByName("accountName");
      for (int i = 0; i < dataclasses.length; i++) {
        String dataclass = dataclasses[i];
        Database database = null;
        // total and pending items
        String dataBaseAccountName = accountName;
        if(!"Google".equalsIgnoreCase(dataBaseAccountName)){
          if (!fPreferences.getBoolean("device_tablet_type", false))
            dataBaseAccountName  = "Backup Assistant";
          else
            if(accountName == null)
              dataBaseAccountName  = fPreferences.getString("phoneNumber", "");
        }
        database = getDatabase(dataclass,dataBaseAccountName);
        if (database != null) {
          try {
            // Counts are returned to the caller through the event, which must already have a
            // properties table.
            aEvent.getProperties().put("totalItems_" + dataclass, new Integer(database.getRecordsCount()));
            aEvent.getProperties().put("pendingItems_" + dataclass, new Integer(database.getModifiedRecordsCount()));
          } finally {
            database.close();
          }
        }
      }
    }
  }

  private String[] getDataclassNames(Event aEvent, Preferences sessionPrefs)  throws SyncplatformServiceException {
    // "smSupportedDataClasses" defaults to 0 when unset; with no requested list, the dataclasses
    // are derived from that value.
    int supporteddataclasses = sessionPrefs.getInt("smSupportedDataClasses", 0);
    String[] dataclasses = (String[]) aEvent.getPropertyByName("SYNC_DATACLASSES");
    if (dataclasses != null) {
      int requested = Utils.getDataclasses(dataclasses);
      // Any requested dataclass outside the supported set fails the whole request with code 4
      // before any statistics are touched.
      if (!Utils.isSupportedDataclasses(requested, supporteddataclasses)) {
       	throw new SyncplatformServiceException(4);
      }
    } else {
      dataclasses = Utils.getDataclasses(supporteddataclasses);
    }
	  return dataclasses;
  }
  
  static Class databaseFactoryClass;
  /**
   * Converts the checked ClassNotFoundException into NoClassDefFoundError so the lazy lookup of
   * databaseFactoryClass needs no checked handling.
   */
  static Class classForName(String dataclassStatisticsHandlarClass) {
    Class result = null;
    try {
      result = Class.forName(dataclassStatisticsHandlarClass);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return result;
  }
  
  private Database getDatabase(String aType,String accountName) throws DatabaseException, ConfigurationException {
    Database result = null;
        DatabaseFactory databaseFactory = (DatabaseFactory) fContext.getService(databaseFactoryClass == null ? (databaseFactoryClass = classForName("com.torsavio.syncml.sdk.database.DatabaseFactory")).getName() : databaseFactoryClass.getName());
        try {
          // A ConfigurationException is printed and swallowed, so the caller receives null and
          // skips that dataclass; a DatabaseException still propagates.
          result = databaseFactory.getDatabase(aType,accountName);
        }catch (ConfigurationException e) {
          e.printStackTrace();
        }
    return result;
  }
}
