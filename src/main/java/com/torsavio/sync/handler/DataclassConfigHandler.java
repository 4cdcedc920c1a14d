/*
 * Keeps each account's sync schedule rule in step with the server and with local alarms.
 * handleEventInternal sends the store topics to the one-argument storeScheduleRule, which
 * validates the rule and passes it to the three-argument overload; that overload uploads the rule
 * and, only on result 0, calls setScheduleRuleAlarm. The restore topics go to restoreScheduleRule,
 * which fetches the server rule and applies it through setScheduleRuleAlarm. Tablet devices use
 * WSG operations and other devices use AM operations. The account preference "scheduleRule" is the
 * shared state: setScheduleRuleAlarm writes it, and isScheduleRuleSame and
 * storeRetrievedSyncScheduleinDatabase read it.
 */
package com.torsavio.sync.handler;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.commons.lang.LangUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.AlarmScheduleRuleCodec;
import com.torsavio.sync.utils.F1ScheduleRuleCodec;
import com.torsavio.sync.utils.ScheduleRule;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

/**
 * Dataclass configurations handler.
 * Events this handler handles:<br/>
 * <code>sp/action/applyDataclassSettings</code> calls {@link #storeScheduleRule storeScheduleRule()} method<br/>
 * <code>EVENT_STORE_SCHEDULE_RULE</code> calls {@link #storeScheduleRule storeScheduleRule()} method<br/>
 * <code>EVENT_RESTORE_SCHEDULE_RULE</code> calls {@link #restoreScheduleRule restoreScheduleRule()} method<br/>
 */

public class DataclassConfigHandler extends AbstractAMHandler {

  /** Cached AlarmManager class */
  static Class alarmManagerClass;

  /**
   * Service property. Instructs this handler whether a manual schedule rule restored from the server is kept.
   * Recognized values are:
   * <ul>
   *   <li>false - a manual schedule rule restored from the server is replaced with a random one;</li>
   *   <li>true - a manual schedule rule restored from the server is kept.</li>
   * </ul>
   * Default value is false.
   */
  public static final String PROPERTY_RESTORE_MANUAL_RULE = "restoreManualRule";

  /**
   * Lazily cached class object for the topic constants below; it is declared before them so that,
   * in textual static-initialization order, the first constant finds it null and fills it and the
   * later ones reuse it.
   */
  static Class dataclassConfigHandlerClass;

  /**
   * Topic name that is used to upload the schedule rule.
   * Event should have "syncScheduleRule" property that represents the schedule rule and
   * "accountName" property that names the account.
   */
  public static final String EVENT_STORE_SCHEDULE_RULE =
  (dataclassConfigHandlerClass == null ? dataclassConfigHandlerClass = classForName("com.torsavio.sync.handler.DataclassConfigHandler") : dataclassConfigHandlerClass).getName() + "/store";

  /**
   * Topic name that is used to restore schedule rule from the server and set appropriate alarms in the client.
   *
   * @see DataclassConfigHandler#PROPERTY_RESTORE_MANUAL_RULE PROPERTY_RESTORE_MANUAL_RULE for restore manual rule purpose
   */
  public static final String EVENT_RESTORE_SCHEDULE_RULE = (dataclassConfigHandlerClass == null ? dataclassConfigHandlerClass = classForName("com.torsavio.sync.handler.DataclassConfigHandler") : dataclassConfigHandlerClass).getName() + "/restore";
  /**
   * Topic "<class name>/restoresync": restores like EVENT_RESTORE_SCHEDULE_RULE but never falls
   * back to a random rule, and on success forwards the stored rule to the database.
   */
  public static final String EVENT_RESTORE_SCHEDULE_ON_SYNC = (dataclassConfigHandlerClass == null ? dataclassConfigHandlerClass = classForName("com.torsavio.sync.handler.DataclassConfigHandler") : dataclassConfigHandlerClass).getName() + "/restoresync";

  /**
   * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
   * lookup can run inside static field initializers.
   */
  static Class classForName(String dataclassConfigHandlarClass) {
    Class result = null;
    try {
      result = Class.forName(dataclassConfigHandlarClass);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return result;
  }
  /**
   * Initializes a newly created <code>DataclassConfigHandler</code> object.
   */
  public DataclassConfigHandler() {
    super("sp/action/dataclassSettings/complete");
  }

  /**
   * see super class description.
   * Method can throw exceptions of certain types.
   */
  @Override
  protected void handleEventInternal(Event aEvent, ServiceReference aServiceReference) throws Exception {
    // Topics matching none of the branches are ignored without any result being set.
    String topic = aEvent.getTopic();
    if ("sp/action/applyDataclassSettings".equals(topic)) {
      storeScheduleRule(aEvent);
    }
    else
    if (EVENT_STORE_SCHEDULE_RULE.equals(topic)) {
      storeScheduleRule(aEvent);
    }
    else
    if (EVENT_RESTORE_SCHEDULE_RULE.equals(topic)) {
      // Only a Boolean.TRUE property value enables keeping manual rules; a missing property or the
      // String "true" yields false.
      restoreScheduleRule(aEvent, Boolean.TRUE.equals(aServiceReference.getProperty(PROPERTY_RESTORE_MANUAL_RULE)));
    }
    else if (EVENT_RESTORE_SCHEDULE_ON_SYNC.equals(topic)) {
      restoreScheduleRule(aEvent, Boolean.TRUE.equals(aServiceReference.getProperty(PROPERTY_RESTORE_MANUAL_RULE)));
      // Reads the operation result that restoreScheduleRule left on the event; only a result of 0
      // triggers the database store.
      if (aEvent.getResult().getOperationResult() == 0) {
        storeRetrievedSyncScheduleinDatabase(aEvent);
      }
    }
  }

  /**
   * Sends whatever rule is now stored in account preferences: the new one written by
   * setScheduleRuleAlarm, or the old one if the server rule was unchanged. Hashtable rejects null
   * values, so both the rule and the account name must be non-null here.
   */
  private void storeRetrievedSyncScheduleinDatabase(Event aEvent) {
    String scheduleRule = getStoredSyncSchedule(aEvent);
    String accountName = getAccountName(aEvent);
    Hashtable storeSchedule = new Hashtable();
    storeSchedule.put("syncScheduleRule", scheduleRule);
    storeSchedule.put("accountName", accountName);
    Event storeScheduleinDatabase = new Event("sp/action/storeSyncSchedule", null, storeSchedule, aEvent.getProgressListener());
    fContext.sendEvent(storeScheduleinDatabase);
  }

  /**
   * Restores schedule rule from the server.
   * <br/>
   * On non-tablet devices a changed rule is stored and its alarm is set; a missing, invalid
   * or unwanted manual rule is replaced with a random one.
   */
  private void restoreScheduleRule(Event aEvent, boolean genManualIfEmpty) throws Exception, SyncplatformServiceException {
    // scheduleRule stays null unless the server returns one, and null means no alarm change in
    // either branch.
    String scheduleRule;
    Hashtable amResult = null;
    scheduleRule = null;
   if (fPreferences.getBoolean("device_tablet_type", false)){
     com.torsavio.dsp.service.event.Event wsgEvent = new com.torsavio.dsp.service.event.Event();
       wsgEvent.setTopic(com.torsavio.sync.service.wsg.WsgService.WSG_EVENT_TRANSACTIONS_REQUEST);
     String accName =  (String) aEvent.getPropertyByName("accountName");
     Hashtable result = null;
     // The SSO retry path is used only for the account that equals the context "phoneNumber";
     // every other account calls the WSG operation once.
     if(accName.equals(fContext.getProperty("phoneNumber"))){
       if(Utils.isSSOClient(fContext))
         result = processSSOWsgEvent(aEvent, 4,aEvent.getProperties());
       else{
         result = runWsgOperationForResult(aEvent, 4,aEvent.getProperties());
       }
     }
     else{
       result = runWsgOperationForResult(aEvent, 4,aEvent.getProperties());
     }
     if (aEvent.getResult().getOperationResult() == 0) {
       checkAmResultNotNull(result);
       // The rule is read from the "sync.schedule" entry of the "attribute_result" table; if
       // either key is absent, scheduleRule stays null and null is logged.
       if(result.containsKey("attribute_result") ){
         Hashtable attTable = (Hashtable)result.get("attribute_result");
         if(attTable.containsKey("sync.schedule"))
           scheduleRule = (String)attTable.get("sync.schedule");
         fLogService.log(Integer.MIN_VALUE, new StringBuffer().append(
           "DataclassConfigHandler|SCHEDULE: Schedule rule from server: ").append(scheduleRule).toString());
       }
     }
   }else {
    // Operation 32 returns the rule under "amSchedule"; SSO clients go through processSSOEvent,
    // which retries session errors and rethrows the last one.
    if (Utils.isSSOClient(fContext))
      amResult = processSSOEvent(aEvent, 32, aEvent.getProperties());
    else
      amResult = runAMOperationForResult(aEvent, 32, aEvent.getProperties());
    int operationResult = aEvent.getResult().getOperationResult();
    if (operationResult == 0) {
        checkAmResultNotNull(amResult);
        scheduleRule = (String) amResult.get("amSchedule");
      fLogService.log(Integer.MIN_VALUE, new StringBuffer().append("DataclassConfigHandler|SCHEDULE: Schedule rule from server: ").append(scheduleRule).toString());
    }
    // Only the plain restore topic replaces a missing server rule with a random one; for
    // EVENT_RESTORE_SCHEDULE_ON_SYNC a null rule leaves alarms and preferences untouched.
    if (EVENT_RESTORE_SCHEDULE_RULE.equals(aEvent.getTopic()) && scheduleRule == null) {
      scheduleRule = getRandomScheduleRule();
    }
    if (scheduleRule != null) {
      // A rule equal, ignoring case, to the stored one is not decoded and does not reset alarms.
      if (!isScheduleRuleSame(scheduleRule, aEvent)) {
        ScheduleRule rule = F1ScheduleRuleCodec.decode(scheduleRule);
        // Example: with genManualIfEmpty false, a decoded rule whose getRule() is -1 is replaced;
        // with true, it is kept because isValidScheduleRule accepts -1. A rule failing validation
        // is replaced in either case.
        if (isGenerateManualRule(genManualIfEmpty, rule) || !isValidScheduleRule(rule)) {
          scheduleRule = getRandomScheduleRule();
        }
        // This also writes the rule into account preferences, so the next restore of the same rule
        // is skipped by isScheduleRuleSame.
        setScheduleRuleAlarm(scheduleRule, getAccountName(aEvent));
      }
    }
   }
  }

  private String getAccountName(Event aEvent) {
    String accountName = null;
    // Falls back to the context "phoneNumber" when the event has no properties table or no
    // "accountName" entry.
    if ((aEvent.getProperties() != null) && aEvent.getProperties().containsKey("accountName")) {
      accountName = (String) aEvent.getPropertyByName("accountName");
    }
    else
    	accountName = fContext.getProperty("phoneNumber");
    return accountName;
  }

  private String getStoredSyncSchedule(Event aEvent) {
    return readFromAccountsPrefs("scheduleRule", getAccountName(aEvent));
  }

  private boolean isScheduleRuleSame(String scheduleRule, Event aEvent) {
    // equalsIgnoreCase(null) is false, so an account with no stored rule always counts as changed.
    return scheduleRule.equalsIgnoreCase(getStoredSyncSchedule(aEvent));
  }

  /**
   * Tells whether a manual rule has to be replaced with a generated one.
   */
  private boolean isGenerateManualRule(boolean genManualIfEmpty, ScheduleRule rule) {
    // Returns true only when manual rules are not kept and the rule's getRule() is -1.
    return !genManualIfEmpty && rule.getRule() == -1;
  }

  /**
   * Stores schedule rule for particular event.<br/>
   * A missing or invalid rule is replaced with a random one.
   */
  private void storeScheduleRule(Event aEvent) throws Exception, SyncplatformServiceException {
    String scheduleRule = (String) aEvent.getPropertyByName("syncScheduleRule");
    // Unlike getPropertyByName, this line requires the event to carry a properties table.
    String accountName = (String) aEvent.getProperties().get("accountName");
    // A null rule is never decoded; it goes straight to the random fallback, as does any rule that
    // fails validation.
    if (scheduleRule != null && isValidScheduleRule(F1ScheduleRuleCodec.decode(scheduleRule))) {
      storeScheduleRule(aEvent, scheduleRule, accountName);
    } else {
      storeScheduleRule(aEvent, getRandomScheduleRule(), accountName);
    }
  }

  private String getRandomScheduleRule() {
    // The first two constructor arguments, 2 and 1, match the values isValidScheduleRule tests;
    // only the last argument is random, so rules differ between calls.
    ScheduleRule rule = new ScheduleRule(2, 1, 0, LangUtils.nextRandom());
    String scheduleRule = F1ScheduleRuleCodec.encode(rule);
    StringBuffer buffer = new StringBuffer();
    buffer.append("DataclassConfigHandler|SCHEDULE: new random schedule rule: ").append(scheduleRule);
    fLogService.log(Integer.MIN_VALUE, buffer.toString());
    return scheduleRule;
  }

  private boolean isValidScheduleRule(ScheduleRule rule) {
    // && binds tighter than ||, so this reads (get(0) == 2 && get(1) == 1) || getRule() == -1. For
    // example, get(0) 2 with get(1) 3 is valid only if getRule() is -1.
    return 2 == rule.get(0) && 1 == rule.get(1) || rule.getRule() == -1;
  }

  /**
   * Uploads schedule rule to the server and, if that succeeds, stores it and sets the matching alarm.
   */
  private void storeScheduleRule(Event aEvent, String scheduleRule, String accountName) throws Exception, SyncplatformServiceException {
    StringBuffer buffer = new StringBuffer();
    buffer.append("DataclassConfigHandler|SCHEDULE: Uploading schedule rule: ").append(scheduleRule);
    fLogService.log(Integer.MIN_VALUE, buffer.toString());
    // A blank or whitespace-only rule fails with code 2 before any server call, so nothing is
    // uploaded, stored or scheduled.
    if(scheduleRule == null || scheduleRule.trim().length()==0)
      throw new SyncplatformServiceException(2 , "Sync schedule rule is invalid or missing");
    // The steps below put their request values into this table, so it must exist first.
    if(aEvent.getProperties() == null)
    	aEvent.setProperties(new Hashtable());
    if (fPreferences.getBoolean("device_tablet_type", false)){
      // The tablet upload sends the rule as the "sync.schedule" entry of a "modify_hashtable" map
      // through WSG operation 6, with the account name set on the event.
      Hashtable modfiyTable = new Hashtable();
      modfiyTable.put("sync.schedule", scheduleRule);
      aEvent.getProperties().put("accountName", accountName);
      aEvent.getProperties().put("modify_hashtable",modfiyTable);
      if(accountName.equals(fContext.getProperty("phoneNumber"))){
       if(Utils.isSSOClient(fContext)){
      processSSOWsgEvent(aEvent, 6,aEvent.getProperties());
      System.out.println("----------------result succeded---Primary with SSO");
       }
       else{
         runWsgOperationForResult(aEvent, 6,aEvent.getProperties());
         System.out.println("----------------result succeded---Primary with PIN");
       }
      }
      else{
        runWsgOperationForResult(aEvent, 6,aEvent.getProperties());
      }
      // The alarm and the stored preference change only after a result of 0; after a failure the
      // previous rule and alarms stay in place.
      if(aEvent != null && aEvent.getResult().getOperationResult() == 0){
        System.out.println("----------------result succeded");
        setScheduleRuleAlarm(scheduleRule, accountName);
      }
    }else{
      // Non-tablet uploads pass the rule as "amSchedule" to AM operation 31, with the same SSO
      // retry choice as restore.
      aEvent.getProperties().put("amSchedule", scheduleRule);
      if (Utils.isSSOClient(fContext)) {
        processSSOEvent(aEvent, 31, aEvent.getProperties());
      } else {
        runAMOperationForResult(aEvent, 31, aEvent.getProperties());
      }
      if(aEvent != null && aEvent.getResult().getOperationResult() == 0)
        setScheduleRuleAlarm(scheduleRule,accountName);
    }
  }

  private void setScheduleRuleAlarm(String scheduleRule, String accountName) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("DataclassConfigHandler|SCHEDULE: setScheduleRuleAlarm ").append(scheduleRule);
    fLogService.log(Integer.MIN_VALUE, buffer.toString());
    // The preference is written before the alarm is built, so it is set even when no AlarmManager
    // service is available.
    writeIntoAccountsPrefs("scheduleRule",scheduleRule,accountName);
    // Any rule other than "U" is decoded by F1ScheduleRuleCodec and turned into the account's
    // alarm events by AlarmScheduleRuleCodec.
    if (!"U".equals(scheduleRule)) {
      ScheduleRule rule = F1ScheduleRuleCodec.decode(scheduleRule);
      AlarmEvent[] events = AlarmScheduleRuleCodec.decode(rule,accountName);
      setAlarm(events,accountName);
    } else {
      // first alarm in 28 days, then repeated daily
      setAlarm(new AlarmEvent[] { new AlarmEvent(System.currentTimeMillis() + 2419200000L, 86400000L,accountName) },accountName);
    }
  }

  private void setAlarm(AlarmEvent[] aEvents,String accountName) {
    // The AlarmManager class is looked up once and cached in alarmManagerClass; if the service is
    // absent, no alarm is touched.
    AlarmManager alarmManager = (AlarmManager) fContext.getService(alarmManagerClass == null ? (alarmManagerClass=classForName("com.torsavio.android.sync.alarm.AlarmManager")).getName() : alarmManagerClass.getName());
    if (alarmManager != null) {
      // Existing alarms for the account are removed first, so each call replaces them rather than
      // adding to them; null events leave the account with no alarm.
      alarmManager.removeAlarm(accountName);
      if (aEvents != null) {
        alarmManager.addAlarm(accountName, aEvents);
      }
    }
  }

  /** Processes SSO event, retrying on session errors. */
  private Hashtable processSSOEvent(Event aEvent, int operation, Hashtable aInput) throws Exception, SyncplatformServiceException {
    // Each pass fetches a fresh SSO token, then runs the operation. Result 3 with a
    // SyncplatformServiceException records its code and counts the failure. Codes 6 and 351 repeat
    // while counter <= 3, giving at most four attempts. The last exception is rethrown with its
    // code and message. A result-3 exception of another type breaks out and returns the result
    // without throwing.
    Hashtable amResult = null;
    SyncplatformServiceException spException = null;
    int rc = 0;
    int counter = 0;
    do {
      // Resetting rc and spException on each pass means a success after earlier failures returns
      // normally.
      rc = 0;
      spException = null;
      Utils.getSSOToken(aEvent, fContext);
      String token = (String) aEvent.getPropertyByName("APP_TOKEN");
      amResult = runAMOperationForResult(aEvent, operation, aInput);
      if (aEvent.getResult().getOperationResult() == 3) {
        Hashtable properties = aEvent.getResult().getProperties();
        if ((properties != null) && properties.containsKey("exception")) {
          Object object = properties.get("exception");
          if (object instanceof SyncplatformServiceException) {
            spException = (SyncplatformServiceException) properties.get("exception");
            rc = spException.getErrorCode();
            counter++;
          } else {
            break;
          }
        }
      }
    } while ((counter <= 3) && (rc == 6 || rc == 351));
    if (spException != null) {
      throw new SyncplatformServiceException(rc, spException.getMessage());
    }
    return amResult;
  }
  /** Processes SSO WSG event, retrying on session errors. */
  private Hashtable processSSOWsgEvent(Event aEvent, int operation, Hashtable aInput) throws Exception, SyncplatformServiceException {
    // Same retry rules as processSSOEvent, run over the WSG operation with the event's own
    // properties.
    Hashtable wsgResult = null;
    SyncplatformServiceException spException = null;
    int rc = 0;
    int counter = 0;
    do {
      rc = 0;
      spException = null;
      Utils.getSSOToken(aEvent, fContext);
      String token = (String) aEvent.getPropertyByName("APP_TOKEN");
      wsgResult = runWsgOperationForResult(aEvent, operation, aEvent.getProperties());
      if (aEvent.getResult().getOperationResult() == 3) {
        Hashtable properties = aEvent.getResult().getProperties();
        if ((properties != null) && properties.containsKey("exception")) {
          Object object = properties.get("exception");
          if (object instanceof SyncplatformServiceException) {
            spException = (SyncplatformServiceException) properties.get("exception");
            rc = spException.getErrorCode();
            counter++;
          } else {
            break;
          }
        }
      }
    } while ((counter <= 3) && (rc == 6 || rc == 351));
    if (spException != null) {
      throw new SyncplatformServiceException(rc, spException.getMessage());
    }
    return wsgResult;
  }
}
