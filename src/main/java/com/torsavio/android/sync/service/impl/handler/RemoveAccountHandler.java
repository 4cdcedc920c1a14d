/*
 * Handles an account-removal event by asking for the account's association to be removed when it
 * is a secondary account, and then clearing that account's stored state. It reads the device
 * number and the NewMdn flag from the shared preferences. When the number was not changed
 * remotely, it removes the account's session, lss and anchor preference groups and deletes its
 * contacts settings, stats and mappings through the content resolver. It then clears NewMdn,
 * empties the account preferences held by the accounts session and drops the account's cached
 * database instance.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.glue.database.AndroidDatabaseFactory;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.session.AccountsSession;

import java.util.Hashtable;

public class RemoveAccountHandler extends AbstractHandler {

    public RemoveAccountHandler() {
        super("sp/action/removeAccount/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        System.out.println("- [REMOVE ACCOUNT]:" + event.getTopic());
        // The preferences service is needed for the prefix-based removals below; without it the
        // handler fails with error 17 before any state is touched.
        PreferencesService prefService = (PreferencesService) fContext.getService(PreferencesService.class.getName());
        if (prefService == null)
            throw new SyncplatformServiceException(17);

        // Only an event whose topic is the removal action itself does the work, and an event
        // without an accountName leaves every store untouched.
        if(event != null && event.getTopic().equals("sp/action/removeAccount")){
            String accountName = (String) event.getPropertyByName("accountName");
            if(accountName != null) {

                String deviceMdn = fPreferences.getString("phoneNumber", null);
                boolean isRemoteMdnChange = fPreferences.getBoolean("NewMdn", false);
                // The cast unboxes the property, so the event must carry ALLOW_LINK_ACCOUNT as a
                // Boolean.
                boolean isAllowedLinkAccount = (boolean) event.getPropertyByName("ALLOW_LINK_ACCOUNT");
                // The association event is considered only when the device number is known and
                // differs from the removed account, the number was not changed remotely, and
                // linking is not allowed.
                if (deviceMdn != null && !deviceMdn.equals(accountName) && (!isRemoteMdnChange) && (!isAllowedLinkAccount)) { // if the mdn being deleted is an secondary account.
                    // Any stored value under a preference keyed by the account name itself
                    // suppresses the association event.
                    String newMdn = fPreferences.getString(accountName, null);
                    if (newMdn == null) {
                        Hashtable properties = new Hashtable();
                        properties.put("accountName", accountName);
                        // The new event reuses the original event's progress listener.
                        Event deleteDeviceEvent = new Event(("sp/action/removeAccountAssociation"), null, properties, event.getProgressListener());
                        fContext.sendEvent(deleteDeviceEvent);
                    }
                }

                //no need to delete account specific prefs if the mdn is remotely changed
                if (!isRemoteMdnChange) {
                    //first reset the session prefs belonging to this account
                    prefService.removePreferences("Session_" + accountName);
                    //reset the lss prefs associated for contacts on this account
                    prefService.removePreferences("lsscontacts_" + accountName);
                    //reset all the anchor prefs associated for contacts on this account
                    prefService.removePreferences("anchorcontacts_" + accountName);
                    // The provider rows are selected by the contacts dataclass and the account
                    // name, so only this account's rows are deleted.
                    ContentResolver cr = ((Context) fContext.getService(Context.class.getName()))
                            .getContentResolver();
                    ContentProviderUtils.deleteAccountDataclassSettings(cr, "contacts", accountName);
                    ContentProviderUtils.deleteAccountDataclassStats(cr, "contacts", accountName);
                    ContentProviderUtils.deleteAccountDataclassMappings(cr, accountName);
                }
                //now reset the NewMdn flag
                fPreferences.putBoolean("NewMdn", false);
                ((AccountsSession)fContext.getService(AccountsSession.class.getName())).getAccountPreferences(fContext, accountName).clear();
                // The database instance is dropped last, after the account's preferences and
                // provider rows are gone.
                AndroidDatabaseFactory.removeAccountDatabaseInstance(accountName);
            }
        }


    }

}
