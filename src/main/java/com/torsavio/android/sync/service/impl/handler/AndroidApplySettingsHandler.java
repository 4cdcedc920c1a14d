/*
 * Runs at two stages of applying dataclass settings, chosen by the service PID of the reference it
 * is called through. Before apply, it checks that the event's account is known, maps an unknown
 * account to a replacement MDN stored in the preferences, and copies the contacts sync schedule
 * rule into the event properties. After apply, it clears the contacts dirty flag in the settings
 * content provider. Both stages act only on sp/action/applyDataclassSettings events.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Checks the contacts dataclass settings before they are applied and passes on their sync schedule rule.
 * Throws an error if the account or the settings are missing.
 * Resets the contacts dataclass dirty flag in the Settings content provider after the settings are applied.
 *
 */

public class AndroidApplySettingsHandler extends AbstractHandler {

	/**
	 * Compared with ref.getServicePid() to choose the pre-apply or post-apply branch. Any other
	 * PID does nothing.
	 */
	public final static String STAGE_PRE_APPLY = AndroidApplySettingsHandler.class.getName() + "/pre_apply";
	public final static String STAGE_POST_APPLY = AndroidApplySettingsHandler.class.getName() + "/post_apply";	

	public AndroidApplySettingsHandler() {
		super("sp/action/dataclassSettings/complete");
	}

	@Override
	public void handleEventInternal(Event event, ServiceReference ref)
	throws Exception {

		if (STAGE_PRE_APPLY.equals(ref.getServicePid())) {
			if ("sp/action/applyDataclassSettings".equals(event.getTopic())) {
				
				ContentResolver cr = getAndroidContext().getContentResolver();
				String accountName = (String)event.getPropertyByName("accountName");

				// getAccountResult is read from this event's result right after sendEvent()
				// returns.
				Event listAccountsEvent = new Event("sp/action/getAccounts",null,null,event.getProgressListener());
				fContext.sendEvent(listAccountsEvent);
				Vector accountsVector = (Vector)listAccountsEvent.getResult().getPropertyByName("getAccountResult");		
				boolean accountExists = false;
				
				if (accountsVector != null) {
					for(int i =0;i<accountsVector.size();i++) {
						// An exact, case-sensitive match. A null or missing account list counts as
						// no match.
						if (accountsVector.elementAt(i).equals(accountName)) {
							accountExists = true;
							break;
						}
					}
				}

				// Unknown account: look up the replacement MDN stored under its name
				if (!accountExists) {
					// The preferences map an unknown account name to a replacement MDN. With no
					// entry, the apply fails with error code 1.
					String newMdn = fPreferences.getString(accountName, null);
					if (newMdn == null) {
						System.out.println(" MDN Does Not Exist ");
						throw new SyncplatformServiceException(1);
					} 
					Hashtable htable = event.getProperties();
					if(htable != null){
					if(htable.containsKey("accountName")){
						htable.remove("accountName");
					}
					// The event's accountName is replaced, so later handlers see the MDN. If the
					// event has no properties, only the local variable changes.
					htable.put("accountName",newMdn);
					event.setProperties(htable);
					}
					accountName = newMdn;
				}

				Dataclasses.DataclassSettings dataclassSettings = Dataclasses.DataclassSettings.getByDataclassName(accountName,cr,"contacts");

				// Fails with code 11 when there is no contacts settings row or schedule rule for
				// the account.
				if (dataclassSettings == null || dataclassSettings.getSyncScheduleRule() == null || accountName == null) {
					throw new SyncplatformServiceException(11, "dataclass contacts settings missing ");
				}

				// Creates the property table when it is absent, so put() has a table to write to.
				if (event.getProperties() == null) {
					event.setProperties(new Hashtable());
				}
				event.getProperties().put("syncScheduleRule", dataclassSettings.getSyncScheduleRule());
			}				
		} else if (STAGE_POST_APPLY.equals(ref.getServicePid())) {
			if ("sp/action/applyDataclassSettings".equals(event.getTopic())) {
				ContentResolver cr = getAndroidContext().getContentResolver();
				ContentProviderUtils.resetDataclassDirtyFlag(cr, "contacts");
			}
		}
	}

	/**
	 * Fetches the Android Context from the framework on every call instead of caching it.
	 */
	private Context getAndroidContext() {
		return (Context)fContext.getService(Context.class.getName());
	}
}
