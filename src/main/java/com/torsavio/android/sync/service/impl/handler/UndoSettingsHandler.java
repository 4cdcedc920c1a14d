/*
 * Restores an account's contacts schedule rule in the dataclass settings from the value saved in
 * the account preferences, then clears the contacts dirty flag. The event's PROVIDER_URI must be
 * present, else error 2, and must start with the dataclass settings content URI, else error 3.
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

public class UndoSettingsHandler extends AbstractHandler {
    public UndoSettingsHandler() {
        super("sp/action/undoSettings/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        Object providerUri = event.getPropertyByName("PROVIDER_URI");
        String accountName = (String) event.getPropertyByName("accountName");
        if (providerUri == null)
            throw new SyncplatformServiceException(2);
        // This is a prefix match, so any URI beginning with the settings URI, such as one with a
        // row id appended, is accepted.
        if (providerUri.toString().startsWith(Dataclasses.DataclassSettings.CONTENT_URI.toString())) {
            ContentResolver cr = ((Context)fContext.getService(Context.class.getName()))
                    .getContentResolver();
            // The account's contacts settings row is read, its rule is replaced with the saved
            // scheduleRule, and the row is written back through the same resolver.
            Dataclasses.DataclassSettings dataclassSettings = Dataclasses.DataclassSettings
                    .getByDataclassName(accountName, cr, "contacts");
            dataclassSettings.setSyncScheduleRule(readFromAccountsPrefs(
                    "scheduleRule", accountName));
            dataclassSettings.store(cr);
            // Reset the dirty flag on the device settings in
            // order to avoid subsequent updates
            ContentProviderUtils.resetDataclassDirtyFlag(cr, "contacts");
        } else
            throw new SyncplatformServiceException(3);
    }


}
