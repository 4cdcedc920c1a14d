/*
 * Decides when to run account-manager operation 1 as an update check, and turns a reported update
 * into a failure result on the event. A sync that failed with result code 13 always triggers the
 * check; any other event triggers it only if the stored last-check time is more than one minute
 * old. When the operation succeeds and reports a nonzero status, the update URL is saved and the
 * event's result is replaced by a failure carrying code 13, the status and the URL. The last-check
 * time is saved after every successful check unless the status is 2, so a mandatory update is
 * checked again on the next event.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class UpdatesCheckHandler extends AbstractAMHandler {
	public static final String OPTIONAL_UPDATE_REMINDER_DELAY = "UpdatesCheckHandler/optionalUpdateReminderDelay";
	public static final String OPTIONAL_UPDATE_LAST_CHECK = "UpdatesCheckHandler/optionalUpdateLastCheck";
	private static final String UPDATES_LAST_CHECK = "UpdatesCheckHandler/updatesLastCheck";
	/**
	 * Throttle window in milliseconds: 60000 ms is one minute between routine checks.
	 */
	private static final long UPDATE_TIME_DELTA = 60000;

	public UpdatesCheckHandler() {
		super("sp/action/updatesCheck/complete");
	}
		
	@Override
	public void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		
		// A payment-required sync failure skips the one-minute throttle; otherwise a missing
		// timestamp reads as 0, so the first event always runs the check.
		if(isSyncPaymentRequired(event)) {
			performCheckForUpdates(event);
		} else if(fPreferences.getLong(UPDATES_LAST_CHECK, 0) < System.currentTimeMillis() - UPDATE_TIME_DELTA) {
			performCheckForUpdates(event);
		}
			
	}

	/**
	 * @param event
	 * @return True if topic is sp/action/sync, the operation failed and resultCode equals 13
	 */
	private boolean isSyncPaymentRequired(Event event) {
		// Operation result 3 marks failure, and code 13 must then be present: a missing resultCode
		// makes intValue run on null and throw NullPointerException.
		return 
			"sp/action/sync".equals(event.getTopic())
			&& 3 == event.getResult().getOperationResult()
			&& 13 == ((Integer)(event.getResult().getPropertyByName("resultCode"))).intValue();
	}

	private void performCheckForUpdates(Event event) throws Exception {

		fLogService.log(800, new StringBuffer().append("UpdatesCheckHandler: performCheckForUpdates ").append(event.getTopic()).toString());
		boolean mandatoryUpdt = false;
		Hashtable amResult = null;
		amResult = runAMOperationForResult(event, 1);
			
		// Reads the result left on the event after the operation; 0 means success, and a null
		// table skips all handling.
		if (event.getResult().getOperationResult() == 0  && amResult != null) {
			
			if(isUpdateRequired(amResult)) {
				fLogService.log(800, "UpdatesCheckHandler: UPDATE REQUIRED");
				if(amResult.containsKey("updUrl")) {
					fPreferences.putString("updateUrl",(String)(amResult.get("updUrl")));
					fLogService.log(800, "UpdatesCheckHandler: UPDATE URL: " + amResult.get("updUrl"));
				}
					// The status is unboxed into an int here, so a result without "status" could
					// not reach this line, since isUpdateRequired would have returned false.
					setEventErrorResult(event, 13, (Integer) amResult.get("status"), (String) amResult.get("updUrl"));
					fLogService.log(800, new StringBuffer().append("---------------UpdatesCheckHandler: performCheckForUpdates, code= ").append(((Integer) amResult.get("status")).intValue()).toString());
					if(((Integer) amResult.get("status")).intValue() == 2){
						mandatoryUpdt = true;
					}
			}

			// When the update is mandatory, the timestamp is not saved, so the throttle never
			// delays the next check.
			if (!mandatoryUpdt) {
				fPreferences.putLong(UPDATES_LAST_CHECK, System.currentTimeMillis());
			}
		}
		
	}

	/**
	 * @param amResult
	 * @return True if status exists in amResult and is not 0
	 */
	private boolean isUpdateRequired(Hashtable amResult) {
		return amResult.containsKey("status") && ((Integer) amResult.get("status")).intValue() != 0;
	}

	
	/**
	 * The failure event reuses this handler's completion topic with operation result 3, keeps the
	 * caller's progress listener, and stores the update URL even when it is null.
	 */
	private Hashtable setEventErrorResult(final Event event, final int error, final int status, final String url) {
		final Hashtable result = new Hashtable();
		result.put("resultCode", new Integer(error));
		result.put("failure.status", new Integer(status));
		result.put("failure.updUrl", url);
		event.setResult(new Event("sp/action/updatesCheck/complete", null, result, 3, event.getProgressListener()));
		return result;
	}

	private boolean isNeedToRemind() {
		boolean reminderDue = true;
		long startDate = fPreferences.getLong(OPTIONAL_UPDATE_LAST_CHECK, 0);
		long now = System.currentTimeMillis();
		// Integer division counts whole days only: 47 hours gives 1, so a delay of 2 is not yet
		// due.
		long daysPast = (now - startDate) / (1000 * 60 * 60 * 24);
		int reminder = fPreferences.getInt(OPTIONAL_UPDATE_REMINDER_DELAY, 1);
		// A delay of 0 or less turns reminders off; with the defaults, no saved start (0) and a
		// delay of 1 give a due reminder.
		reminderDue = reminder > 0 && reminder <= daysPast;
		if(reminderDue) {
			fPreferences.putLong(OPTIONAL_UPDATE_LAST_CHECK, now);
		}
		return reminderDue;
		
	}

	/**
	 * Status 2 means a mandatory update; a missing status throws while unboxing.
	 */
	private boolean isMandatoryUpdate(Hashtable amResult) {
		return ((Integer) amResult.get("status")).intValue() == 2;
	}

}
