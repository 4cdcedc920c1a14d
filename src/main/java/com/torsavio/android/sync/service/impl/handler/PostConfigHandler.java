/*
 * Returns the app to an unprovisioned state when the reset event arrives. It deletes every row of
 * the settings, dataclass, dataclass-settings and statistics tables, writes app.state back to 0,
 * removes all alarms and empties two settings-storage stores. It then deletes every private file
 * of the app context and clears the preferences held by the preferences service. Other topics pass
 * through with no effect.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;

public class PostConfigHandler extends AbstractHandler {

	public PostConfigHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

		if ("sp/action/reset".equals(event.getTopic())) {
			fLogService.log(800, "PostConfigHandler: reset");
			Context context = (Context) fContext.getService(Context.class.getName());
			ContentResolver contentResolver = context.getContentResolver();

			// delete all settings
			contentResolver.delete(Settings.SettingsTable.CONTENT_URI, null, null);

			// delete all dataclasses
			contentResolver.delete(Dataclasses.Dataclass.CONTENT_URI, null, null);

			// delete all dataclass settings
			contentResolver.delete(Dataclasses.DataclassSettings.CONTENT_URI, null, null);

			// delete all dataclass statistics
			contentResolver.delete(Dataclasses.DataclassStatistics.CONTENT_URI, null, null);

			// reset app state
			ContentProviderUtils.createOrUpdateSetting(contentResolver, "app.state", 0);

			AlarmManager mAlarmManager = (AlarmManager) fContext.getService(AlarmManager.class.getName());
			mAlarmManager.removeAllAlarms();

			// Each store is opened, cleared, saved and closed in that order; a failure on the
			// first store skips the second, and the exception is only printed, so the rest of the
			// reset still runs.
			SettingsStorage ss = (SettingsStorage) fContext.getService(SettingsStorage.class.getName());
			try {
				ss.open("AMALARMHT");
				ss.clear();
				ss.save();
				ss.close();
				ss.open("AMTIMESTAMP");
				ss.clear();
				ss.save();
				ss.close();

			} catch (SettingsStorageException ssException) {
				ssException.printStackTrace();
			}

			// fileList returns names inside the app's private files directory, the form deleteFile
			// takes.
			String files[] = ((Context) fContext.getService(Context.class.getName())).fileList();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					((Context) fContext.getService(Context.class.getName())).deleteFile(files[i]);
				}
			}
			
			System.out.println("## Removing preferences from hash table");
			// The service is cast to the Android type because the reset call is declared there;
			// another implementation would fail the cast.
			final AndroidPreferencesService androidPref=(AndroidPreferencesService) fContext.getService(PreferencesService.class.getName());
			androidPref.resetPrefernces();
			System.out.println("## Removed preferences from hash table");
		}
	}

}
