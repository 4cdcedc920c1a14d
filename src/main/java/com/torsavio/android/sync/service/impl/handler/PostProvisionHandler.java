/*
 * Handles two topics. On prov it records the device number, ensures a contacts dataclass with its
 * settings (two enabled flags, schedule, server URL, account), sets app.state to 1, writes the
 * account's mapping row, and copies the account name and any stored PIN into the event result. On
 * checkAccount it turns the result's checkAccountResult property into a Boolean data value.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class PostProvisionHandler extends AbstractHandler {

	public PostProvisionHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

		if ("sp/action/prov".equals(event.getTopic())) {
			String deviceMDNNumber = this.fPreferences.getString("phoneNumber", null);
			Context context = (Context) fContext.getService(Context.class.getName());
			ContentResolver contentResolver = context.getContentResolver();

			// create/update device.phone.number setting
			ContentProviderUtils.createOrUpdateSetting(contentResolver, "device.phone.number", deviceMDNNumber);

			// insert contacts dataclasss in Dataclasses table
			ContentProviderUtils.getOrCreateDataclass(contentResolver, "contacts");

			// Start code for contacts dataclass insertion

			String serverUrl = this.fPreferences.getString("sm_connection_url", null);
			String accountName;
			 // Without an accountName property the account is the framework's phoneNumber
			 // property, the same value compared below.
			 if ((event.getPropertyByName("accountName") == null)) {
				 accountName = this.fContext.getProperty("phoneNumber");
			    } else {
			    	accountName = (String) event.getPropertyByName("accountName");
			    }
			String scheduleRule = readFromAccountsPrefs("scheduleRule",accountName);
			// An empty stored schedule rule is replaced by the default D1 0000 before the contacts
			// settings are written.
			if(scheduleRule.equals(""))
				scheduleRule = "D1 0000";
			ContentProviderUtils.createOrUpdateDataclassSettings(contentResolver, "contacts", true, true, scheduleRule, serverUrl, accountName);
			// End code of contacts Dataclass insertion

			// update app state
			ContentProviderUtils.createOrUpdateSetting(contentResolver, "app.state", 1);
			String nativeMDNAccount = this.fContext.getProperty("phoneNumber");
			boolean isNativeAccount=false;
			// The account is native only when it equals the framework phoneNumber ignoring case,
			// so when the account came from that property it is native whenever it is non-null.
			if((nativeMDNAccount!=null)&&(nativeMDNAccount.equalsIgnoreCase(accountName))){
				System.out.println("Post Provision if case true");
				isNativeAccount=true;
			}
			
			String f1_user_name = readFromAccountsPrefs("userName",accountName);
			String deviceUserName =  readFromAccountsPrefs("deviceUserName", accountName);
			ContentProviderUtils.createOrUpdateMappings(contentResolver, accountName, f1_user_name,deviceUserName,isNativeAccount);
			// The result event must already exist; the name and PIN are added only when its
			// property table is non-null.
			if (event.getResult().getProperties() != null) {
				if (accountName != null) {
					event.getResult().getProperties().put("accountName", accountName);
				}
				String newPIN=this.fPreferences.getString("PIN", null);
				if(newPIN!=null){
					event.getResult().getProperties().put("NEW_PIN", this.fPreferences.getString("PIN", null));
				}
			}
		}
		if("sp/action/checkAccount".equals(event.getTopic())){
			// Only an exact Boolean.TRUE yields TRUE; a missing property or any other value yields
			// FALSE.
			if(Boolean.TRUE.equals(event.getResult().getPropertyByName("checkAccountResult"))){
				event.getResult().setData(Boolean.TRUE);
			}else{
				event.getResult().setData(Boolean.FALSE);
			}
			
		}
	}
}
