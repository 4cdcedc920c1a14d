/*
 * Handles two topics. After provisioning, it records the device number and app state as settings
 * and writes the account's contacts dataclass settings with the connection URL and the stored
 * schedule rule, or "D1 0000" when none is stored. It also records a provisioned google state when
 * one is given and creates the account mappings, marking the account native when it matches the
 * context's phone number. For an MDN check it turns the result's checkAccountResult property into
 * Boolean result data.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class WsgPostProvisionHandler extends AbstractHandler {
    public WsgPostProvisionHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if ("sp/action/wsgProvision".equals(event.getTopic())) {
            // Update the contacts dataclass settings with the newly provisioned
            // information
            String deviceMdn = fPreferences.getString("phoneNumber", null);

            ContentResolver cr = ((Context) fContext.getService(Context.class
                    .getName())).getContentResolver();
            // The device number is written first, and may be null when no phoneNumber preference
            // is stored.
            ContentProviderUtils.createOrUpdateSetting(cr, "device.phone.number", deviceMdn);
            String syncURL = fPreferences.getString("wsg_connection_url",
                    null);

            String accountName;
            // A missing accountName becomes the empty string, so the rule lookup, settings and
            // mappings all use the empty account name.
            if(event.getPropertyByName("accountName") == null)
                accountName = "";
            else
                accountName = (String) event.getPropertyByName("accountName");


            String syncScheduleRule = readFromAccountsPrefs(
                    "scheduleRule", accountName);
            // An empty stored rule is replaced by the default before it is written.
            if (syncScheduleRule.equals(""))
                syncScheduleRule = "D1 0000";

            if (event.getProperties() != null
                    && event.getPropertyByName("google.state.provisioned") != null) {
                Boolean googleState = (Boolean) event
                        .getPropertyByName("google.state.provisioned");
                System.out.println("the value of google sync status " + googleState);
                // Only a true value writes google.state 1; a false or absent value leaves that
                // setting unchanged.
                if (googleState.booleanValue()) {
                    ContentProviderUtils.createOrUpdateSetting(cr, "google.state", 1);
                }
            }

            ContentProviderUtils.createOrUpdateDataclassSettings(cr, "contacts", true, true,
                    syncScheduleRule, syncURL, accountName);
            // app.state is set to 1 only after the dataclass settings have been written.
            ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 1);

            String nativeMdn = fContext.getProperty("phoneNumber");

            String f1_user_name = readFromAccountsPrefs("userName", accountName);
            String device_user_name = readFromAccountsPrefs("deviceUserName", accountName);
            boolean isNative = false;
            // The match ignores case, and a null context phone number leaves the account
            // non-native.
            if(nativeMdn != null && nativeMdn.equalsIgnoreCase(accountName)) isNative = true;
            ContentProviderUtils.createOrUpdateMappings(cr, accountName, f1_user_name,device_user_name, isNative);
        }

        if ("sp/action/checkMDN".equals(event.getTopic())) {

            // Any value other than Boolean.TRUE, including a missing property, yields FALSE; the
            // event must already hold a result.
            if (Boolean.TRUE.equals(event.getResult().getPropertyByName("checkAccountResult")))
                event.getResult().setData(Boolean.TRUE);
            else
                event.getResult().setData(Boolean.FALSE);
        }

    }

}
