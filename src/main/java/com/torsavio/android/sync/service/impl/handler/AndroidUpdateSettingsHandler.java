/*
 * Keeps connection URLs consistent between the settings content provider and the handler's
 * preferences, and moves account data when the phone number changes. The URL settings "sync.url",
 * "am.url", "config.url" and "wsg.url" mirror the preference keys "sm_connection_url",
 * "am_connection_url", "config_connection_url" and "wsg_connection_url". writeContentResolverUrls
 * copies preferences into the table, while readContentResolverUrls copies modified table rows back
 * into preferences and asks for the session to be stored. On the phone number topic, rows, mapping
 * entries and preference stores that are keyed by the old account name are renamed to the new
 * number, and a broadcast announces the change. A separate topic reads or clears the "google.sync"
 * setting.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.provider.Dataclasses.DataclassSettings;
import com.torsavio.android.sync.provider.Dataclasses.DataclassStatistics;
import com.torsavio.android.sync.provider.Settings.MappingsTable;
import com.torsavio.android.sync.provider.Settings.SettingsTable;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;

import java.util.Hashtable;

public class AndroidUpdateSettingsHandler extends AbstractHandler {

    /**
     * A broadcast sent with this permission reaches only receivers that hold it.
     */
    public static final String RECEIVE_NOTIFICATIONS = "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS";

    public AndroidUpdateSettingsHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        // On the phone number topic this is the old account name, which is matched against
        // existing rows before they are renamed.
        String accountName = (String) event.getPropertyByName("accountName");
        // Because && binds tighter than ||, the URL check applies only to the init topic. An undo
        // of a settings table URI, or a reset, always writes the preference URLs into the table.
        // An init writes them only when any of the three checked URLs is missing.
        if (isUndoSettingsOperation(event) || "sp/action/reset".equals(event.getTopic()) || ("sp/action/init".equals(event.getTopic())) && !isURLSettingsExist()) {
        	writeMissingDatabaseFields();
            writeContentResolverUrls();
        } else if ("sp/action/updateSettingsMDN".equals(event.getTopic())) {
            // The new number comes from the "phoneNumber" preference. If it is absent, nothing on
            // this topic runs.
            String mdn = fPreferences.getString("phoneNumber", null);
            if (mdn != null) {
                ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
                //update settings table
                ContentProviderUtils.createOrUpdateSetting(cr, "device.phone.number", mdn);
                ContentValues cv = new ContentValues();
                cv.put("account_name", mdn);
                // Moves every settings row of the old account to the new number.
                cr.update(DataclassSettings.CONTENT_URI, cv, "account_name=?", new String[]{accountName});
                //update statistics table
                cv = new ContentValues();
                cv.put("account_name", mdn);
                // A failure to update statistics is printed and does not stop the rename, unlike a
                // failure in the settings update above.
                try {
                	cr.update(DataclassStatistics.CONTENT_URI, cv, "account_name=?", new String[]{accountName});
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                // notify about MDN change
                AndroidDBMapping androidDBMapping = (AndroidDBMapping) fContext.getService(AndroidDBMapping.class.getName());
                AccountToSync[] accounts = androidDBMapping.getReadAccounts();
                Intent intent = new Intent("com.torsavio.android.sync.service.ACTION_MDN_CHANGE");
                intent.putExtra("MOBILE_DEVICE_NUMBER", mdn);
                intent.putExtra("OLD_MOBILE_DEVICE_NUMBER", accountName);
                intent.putExtra("PARAM_PASSWORD", readFromAccountsPrefs("PIN", accountName));
                // Takes the type from the first read account, so at least one account must exist;
                // an empty array throws here.
                intent.putExtra("PARAM_ACCOUNT_TYPE", accounts[0].getType());
                ((Context) fContext.getService(Context.class.getName())).sendBroadcast(intent, RECEIVE_NOTIFICATIONS);
                
                // updateMappingsTable reads the account name and number again from the event and
                // preferences, so it must run before the preferences are renamed below.
                updateMappingsTable(event);
                
                // rename the account's preferences only if the account is not being reused
                if (event.getPropertyByName("REUSE_ACCOUNT") == null) {
                    // update prefs and properties
                    PreferencesService pmService = (PreferencesService) fContext.getService(PreferencesService.class.getName());
                    // Renames the account's preference store and two prefixed stores. For example,
                    // for old name "A" and number "B", "lsscontacts_A" becomes "lsscontacts_B".
                    pmService.renamePreferences(getAccountPreferences(accountName).getName(), getAccountPreferences(mdn).getName());
                    //rename lss tables
                    pmService.renamePreferences("lsscontacts_" + accountName, "lsscontacts_" + mdn);
                    pmService.renamePreferences("anchorcontacts_" + accountName, "anchorcontacts_" + mdn);
                }
            }
        } else if (ACTION_APPLY_SETTINGS_TABLE_CHANGES.equals(event.getTopic())) {
            readContentResolverUrls(accountName,event);
        } else if (ACTION_APPLY_URL_CHANGES.equals(event.getTopic())) {
            // The event's URLs are first written into the table, which marks them as modified, so
            // the read that follows copies them into preferences. It passes no account name, so
            // the session store event carries none.
            updateContentResolverUrls(event);
            readContentResolverUrls(null,event);
        } else if ("sp/action/querySettingsTable".equals(event.getTopic())) {
            ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
            // When "google.state.provisioned" is present, "google.sync" is set to 0 and no result
            // is returned. Otherwise the current integer value is returned under
            // "googleSyncStatus".
            if (event.getProperties() != null && event.getPropertyByName("google.state.provisioned") != null) {
                ContentValues cv = new ContentValues();
                cv.put("google.sync", 0);
                SettingsTable.updateSettingByName(cr, "google.sync", cv);
            } else {
                Event googleEvent = new Event();
                Hashtable googleProps = new Hashtable();
                googleProps.put("googleSyncStatus", SettingsTable.getIntSetting(cr, "google.sync"));
                googleEvent.setProperties(googleProps);
                event.setResult(googleEvent);
            }
        }
    }

    private void writeMissingDatabaseFields() {
    }
    
    /**
     * Returns true only when "am.url", "sync.url" and "config.url" are all non-null; "wsg.url" is
     * not checked.
     */
    private boolean isURLSettingsExist() {
        ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
        if (SettingsTable.getStringSetting(cr, "am.url") != null && SettingsTable.getStringSetting(cr, "sync.url") != null && SettingsTable.getStringSetting(cr, "config.url") != null) {
            return true;
        }
        return false;
    }

    private void readContentResolverUrls(String accountName, Event event) {
        ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
        // Visits only rows flagged as modified, which must happen before the flag is reset below.
        Cursor cursor = SettingsTable.getModifiedSettingsCursor(cr);
        boolean isModifications = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Any modified row counts, even one with a null value or an unknown name, so the
                // flag reset and session store still happen for such rows.
                isModifications = true;
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                if (value == null) {
                    continue;
                }
                if ("sync.url".equals(name)) {
                	fLogService.log(Integer.MIN_VALUE,"AndroidUpdateSettingsHandler|VAR: SM_CONNECTION_URL " + value);
                    fPreferences.putString("sm_connection_url", value);
                } else if ("am.url".equals(name)) {
                	fLogService.log(Integer.MIN_VALUE,"AndroidUpdateSettingsHandler|VAR: AM_CONNECTION_URL " + value);
                	fPreferences.putString("am_connection_url", value);
                } else if ("wsg.url".equals(name)) {
                	fLogService.log(Integer.MIN_VALUE,"AndroidUpdateSettingsHandler|VAR: WSG_CONNECTION_URL " + value);
                	fPreferences.putString("wsg_connection_url", value);
                } else if ("config.url".equals(name)) {
                	fLogService.log(Integer.MIN_VALUE,"AndroidUpdateSettingsHandler|VAR: CONFIG_CONNECTION_URL " + value);
                	fPreferences.putString("config_connection_url", value);
                }
            }
            cursor.close();
        }
        if (isModifications) {
            // Clears the modified flags so that the same rows are not applied again on the next
            // call.
            SettingsTable.resetModifiedSettingsDirtyFlag(cr);
            // update session
            Hashtable props = new Hashtable();
            if (accountName != null) {
                props.put("accountName", accountName);
            }
            // pass on the updateURL flag
            if (event.getPropertyByName("updateURL") != null) {
            	// Forwards only whether "updateURL" was present, always as true, whatever its
            	// value.
            	props.put("updateURL", true);
            }
            fContext.sendEvent(new Event("sp/action/session/store", null, props, event.getProgressListener()));
        }
    }

    /**
     * Writes only the URLs whose preference key exists, so a missing preference leaves the table
     * row unchanged.
     */
    private void writeContentResolverUrls() {
        ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
        if(fPreferences.containsProperty("sm_connection_url"))
        	ContentProviderUtils.createOrUpdateSetting(cr, "sync.url", fPreferences.getString("sm_connection_url", null));
        if(fPreferences.containsProperty("am_connection_url"))
        	ContentProviderUtils.createOrUpdateSetting(cr, "am.url", fPreferences.getString("am_connection_url", null));
        if(fPreferences.containsProperty("config_connection_url"))
        	ContentProviderUtils.createOrUpdateSetting(cr, "config.url", fPreferences.getString("config_connection_url", null));
        if(fPreferences.containsProperty("wsg_connection_url"))
        	ContentProviderUtils.createOrUpdateSetting(cr, "wsg.url", fPreferences.getString("wsg_connection_url", null));
    }

    private boolean isUndoSettingsOperation(Event event) {
        Object url = event.getPropertyByName("PROVIDER_URI");
        // Requires both the undo topic and a PROVIDER_URI under the settings table URI. An undo
        // for any other provider falls through to the other branches.
        if (url != null && "sp/action/undoSettings".equals(event.getTopic()) && url.toString().startsWith(SettingsTable.CONTENT_URI.toString())) {
            return true;
        }
        return false;
    }

    private void updateMappingsTable(Event event) {
        String accountName = (String) event.getPropertyByName("accountName");
        String mdn = fPreferences.getString("phoneNumber", null);
        if (mdn != null) {
            ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
            // Finds the mapping row whose "mdn_number" is the old account name and uses its
            // "f1_user_name" as the key for the update. If no row matches, nothing is changed.
            Cursor cursor = cr.query(MappingsTable.CONTENT_URI, new String[] {"f1_user_name"}, "mdn_number=?", new String[] {accountName}, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                String f1UserName = cursor.getString(0);
                ContentValues cv = new ContentValues();
                cv.put("mdn_number", mdn);
                // Rewrites "mdn_number" on every mapping row that shares the first match's user
                // name.
                cr.update(MappingsTable.CONTENT_URI, cv, "f1_user_name=?", new String[] {f1UserName});
            }
            cursor.close();
        }
    }

    private void updateContentResolverUrls(Event event) {
        ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
        // Only URL properties present in the event are written; absent ones keep their current
        // table values.
        if(event.getPropertyByName("sm_connection_url")!=null)
        	ContentProviderUtils.createOrUpdateSetting(cr, "sync.url", event.getPropertyByName("sm_connection_url"));
        if(event.getPropertyByName("am_connection_url")!=null)
        	ContentProviderUtils.createOrUpdateSetting(cr, "am.url", event.getPropertyByName("am_connection_url"));
        if(event.getPropertyByName("config_connection_url")!=null)
        	ContentProviderUtils.createOrUpdateSetting(cr, "config.url", event.getPropertyByName("config_connection_url"));
        if(event.getPropertyByName("wsg_connection_url")!=null)
        	ContentProviderUtils.createOrUpdateSetting(cr, "wsg.url", event.getPropertyByName("wsg_connection_url"));
    }

	/**
	 * ApplySettingsHandler routes URL-only changes to this topic.
	 */
	public static final String ACTION_APPLY_URL_CHANGES = "sp/action/applyUrlChanges";
	public static final String ACTION_APPLY_SETTINGS_TABLE_CHANGES = "sp/action/applyTableSettingsChanges";
}
