/*
 * Acts on sync events by the PID of the reference that delivered them. At pre-sync it resets the
 * transport retry count, sets the network retry preference to 3 when a bundled asset allows WiFi
 * and a WiFi link is up, and writes status 3 with the current time for every supported dataclass.
 * At post-sync it clears the in-progress sync type and copies each dataclass's last status, times
 * and synced-item count from preferences into the statistics. The Android context and connectivity
 * manager are static and set only at pre-sync.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PostSyncHandler extends AbstractHandler {

	/**
	 * An event whose reference PID matches neither stage value is ignored.
	 */
	public static final String STAGE_PRE_SYNC = PostSyncHandler.class.getName() + "/pre_sync";

	public static final String STAGE_POST_SYNC = PostSyncHandler.class.getName() + "/post_sync";

	private static final String SYSTEM_INFO_FILE_NAME = "system.properties";

	private static Properties fSystemInfoProperties;
	/**
	 * Set in the pre-sync branch and read by isWifiEnabled, so that method needs a pre-sync event
	 * to have run first.
	 */
	private static Context fAndroidContext;

	private static ConnectivityManager fConnMgr; // activated only at pre-sync

	private static final String WIFI_ENABLED = "wifi_enabled";

	public PostSyncHandler() {
		super("sp/action/sync/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

		if ("sp/action/sync".equals(event.getTopic())) {
			String accountName;

			accountName = (String) event.getPropertyByName("accountName");
			Context context = (Context) fContext.getService(Context.class.getName());
			ContentResolver contentResolver = context.getContentResolver();

			if (STAGE_POST_SYNC.equals(ref.getServicePid())) {
				// sync complete event
				removeFromAccountPeferences("syncTypeInProgress", accountName);
				// For key lastSyncStatus_contacts, dataclassName is contacts and
				// lastSyncTime_contacts and lastSuccessfulSyncTime_contacts are read with defaults
				// 0 and -1, the status itself defaulting to 3. A bare prefix key is skipped.
				for (Enumeration enu = getAccountPreferences(accountName).keys(); enu.hasMoreElements();) {
					String key = enu.nextElement().toString();
					if (key.startsWith("lastSyncStatus_")) {
						String dataclassName = key.substring("lastSyncStatus_".length());
						if (dataclassName.length() > 0) {
							int lastSyncStatus = readIntFromAccountsPrefs(key,
									3,accountName);
							long lastSyncTime = readLongFromAccountsPrefs("lastSyncTime_" + dataclassName, 0,accountName);
							long lastSuccessfulSyncTime = readLongFromAccountsPrefs("lastSuccessfulSyncTime_" + dataclassName,
									-1,accountName);

							// syncedItems comes from the handler's general preferences, not the
							// per-account ones; the trailing -1 values leave total and pending
							// counts out.
							int syncedItems = fPreferences.getInt("syncedItems_" + dataclassName, -1);
							String accNameValue = (String) (event.getPropertyByName("accountName") == null ? ""
									: event.getPropertyByName("accountName"));
							ContentProviderUtils.synchronizeDataclass(contentResolver, dataclassName, accNameValue, lastSyncStatus, lastSyncTime,
									lastSuccessfulSyncTime, syncedItems, -1, -1);
						}
					}
				}
			} else if (STAGE_PRE_SYNC.equals(ref.getServicePid())) {
			    //reseting the retry count
			    AndroidHttpTransport.resetRetryCnt();
				fAndroidContext = (Context) fContext.getService(Context.class.getName());

				fConnMgr = (ConnectivityManager) fAndroidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo aNetworkInfo = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Otherwise the stored retry count is left unchanged.
				if (isWifiEnabled() && aNetworkInfo != null && aNetworkInfo.isConnectedOrConnecting()) {
					System.out.println("-------------SET RETRY TO 3---------------");
					fPreferences.putInt("network_retries_count_int", 3);
				}
				// pre-sync: update the status of every supported dataclass
				int syncedDataclasses = fPreferences.getInt("smSupportedDataClasses", 0);
				String[] dataclasses = Utils.getDataclasses(syncedDataclasses);

				for (int i = 0; i < dataclasses.length; i++) {
					String accountNameValue = (String) (event.getPropertyByName("accountName") == null ? ""
							: event.getPropertyByName("accountName"));
					ContentProviderUtils.synchronizeDataclass(contentResolver, dataclasses[i], accountNameValue, 3, System
							.currentTimeMillis(), -1, -1, -1, -1);
				}
			}
		}
	}

	/**
	 * Reloads system.properties from the app assets on each call, closing the stream even if
	 * loading fails. WiFi counts as enabled unless wifi_enabled is present and equals false
	 * ignoring case, so a missing key or a value like no gives true.
	 */
	public static boolean isWifiEnabled() throws IOException {
		AssetManager assetManager = fAndroidContext.getResources().getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(SYSTEM_INFO_FILE_NAME);
			fSystemInfoProperties = new Properties();
			fSystemInfoProperties.load(istr);
		} finally {
			if (istr != null) {
				istr.close();
			}
		}
		return (fSystemInfoProperties.getProperty(WIFI_ENABLED) == null || !fSystemInfoProperties.getProperty(WIFI_ENABLED).equalsIgnoreCase("false"));
	}
}
