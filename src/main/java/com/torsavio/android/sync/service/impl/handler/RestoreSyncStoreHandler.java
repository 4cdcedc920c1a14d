/*
 * Handles a store-sync-schedule event by writing the given schedule rule into the account's
 * contacts dataclass settings through the content resolver. The settings are written with both
 * flags true and no URL. A missing or empty rule leaves the settings as they were, and other
 * topics are ignored.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class RestoreSyncStoreHandler extends AbstractHandler {
    public RestoreSyncStoreHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

        // The constructor passes no topic, so this string comparison is the only thing that
        // selects the work.
        if ("sp/action/storeSyncSchedule".equals(event.getTopic())) {
            String syncScheduleRule = (String) event.getPropertyByName("syncScheduleRule");
            String accountName = (String) event.getPropertyByName("accountName");
            ContentResolver cr = ((Context) fContext.getService(Context.class
                    .getName())).getContentResolver();
            // An absent or blank rule is skipped rather than stored, so an existing schedule is
            // not overwritten with an empty one.
            if (syncScheduleRule != null && !syncScheduleRule.equals("")) {
                ContentProviderUtils.createOrUpdateDataclassSettings(cr, "contacts", true, true,
                        syncScheduleRule, null, accountName);
            }
        }


    }


}
