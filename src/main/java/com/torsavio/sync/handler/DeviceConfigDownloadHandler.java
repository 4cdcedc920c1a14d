/*
 * Fetches a device-specific configuration file and passes it on for saving. This runs only when an
 * "sp/action/conf" event arrives and the last-check time in preferences is more than an hour old.
 * startDownload collects device properties, builds a dbmapping.xml query URL and reads the last
 * download time from settings storage. It sends a download request event, then forwards the
 * returned bytes in an "sp/action/confSave" event. The results are passed back step by step: store
 * event to download event, then download event to the triggering event.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.config.DeviceConfigDownloadService;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class DeviceConfigDownloadHandler extends AbstractHandler {

    /**
     * Settings-storage key under the "AMALARMHT" table that holds the previous download time,
     * serialized as a StorableString.
     */
    public static final String BA_CONFIG_FILE_DOWNLOAD_TIME = "BA_CONFIG_FILE_DOWNLOAD_TIME";
    /**
     * Preferences key for the last update check, in epoch milliseconds. The default of 0 makes the
     * very first check pass.
     */
    private final static String UPDATES_LAST_CHECK = "DevicConfigUpdateCheck";
    /**
     * Minimum gap between checks: 3,600,000 ms is 60 minutes.
     */
    private final static long UPDATE_TIME_DELTA = 3600000L;

    private final String fHashtableStorageName = "AMALARMHT";

    public DeviceConfigDownloadHandler() {
        // The superclass receives this topic string, while handleEventInternal separately requires
        // the event topic to be "sp/action/conf".
        super("sp/action/provHandler/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        System.out.println("****inside handleEventInternal DeviceConfigDownloadHandler**** ");
        // Both conditions must hold. For example, a check stored 30 minutes ago is not older than
        // now minus one hour, so the handler only logs and returns. An event with any other topic
        // also falls to the else branch.
        if (fPreferences.getLong(UPDATES_LAST_CHECK, 0L) < (System.currentTimeMillis() - UPDATE_TIME_DELTA)
                && "sp/action/conf".equals(event.getTopic())) {
            try {
                startDownload(event);
            } catch (Exception ex) {
                // Every failure inside startDownload is rethrown as one
                // SyncplatformServiceException carrying the original message.
                throw new SyncplatformServiceException(7,
                        "Error reading Android database mapping XML file ' from resources: " + ex.getMessage());
            }
        } else {
            System.out.println(" DeviceConfigDowload update time not expired  ");
        }
    }

    private void startDownload(Event event) throws Exception {
        System.out.println("****inside startDownload DeviceConfigDownloadHandler**** ");

        DeviceInformation deviceInfo = (DeviceInformation) fContext.getService(DeviceInformation.class.getName());
        fLogService.log(800, "** DeviceConfigDownloadHandler: Creating a new account");

        Hashtable props = new Hashtable();

        // The "device_model" property must be present, because toLowerCase is called on it
        // directly. The model, and the manufacturer below, are sent lowercased.
        String fDeviceModel = fContext.getProperty("device_model");
        fDeviceModel = fDeviceModel.toLowerCase();
        fLogService
                .log(Integer.MIN_VALUE, (new StringBuilder("** DeviceConfigDownloadHandler: device model ")).append(fDeviceModel).toString());

        String fDeviceManufacturer = deviceInfo.getManufacturer();
        fDeviceManufacturer = fDeviceManufacturer.toLowerCase();
        System.out.println((new StringBuilder("** DeviceConfigDownloadHandler: deviceManufacturer "))
                .append(fDeviceManufacturer).toString());

        String fDeviceBaseModel = deviceInfo.getBaseModel();
        System.out.println((new StringBuilder("** DeviceConfigDownloadHandler: device base model "))
                .append(fDeviceBaseModel).append("DeviceConfigDownloadHandler****").toString());

        // Defaults to an empty string, which yields an empty "platform=" value in the URL.
        String fPlatform = fPreferences.getString("platform", "");
        System.out.println((new StringBuilder("** DeviceConfigDownloadHandler: device plarform "))
                .append(fPlatform).append("DeviceConfigDownloadHandler****").toString());

        String fVersionCode = fContext.getProperty("device_software_version");
        System.out.println((new StringBuilder("** DeviceConfigDownloadHandler: device version code "))
                .append(fVersionCode).append("DeviceConfigDownloadHandler****").toString());

        String fHardwareVersion = deviceInfo.getHardwareVersion();
        System.out.println((new StringBuilder("** DeviceConfigDownloadHandler: device hardware version "))
                .append(fHardwareVersion).append("DeviceConfigDownloadHandler****").toString());

        String fFirmwareVersion = deviceInfo.getFirmwareVersion();
        System.out.println((new StringBuilder("** DeviceConfigDownloadHandler: device firmware version "))
                .append(fFirmwareVersion).append("DeviceConfigDownloadHandler****").toString());

        // A non-empty "config_connection_url" preference takes precedence. Only an empty one falls
        // back to the triggering event's "downloadUrl" property.
        String url = fPreferences.getString("config_connection_url", "");

        if (url.equals(""))
            url = (String) event.getPropertyByName("downloadUrl");

        url = (new StringBuilder(String.valueOf(url))).append("/dbmapping.xml?").toString();
        // Values are appended URL-encoded as UTF-8. Example: base +
        // "/dbmapping.xml?platform=P&manufacturer=m&model=x&swversion=..&hwversion=..&fmwversion=..".
        url = url + "platform=" + encodeQueryValue(fPlatform) + "&manufacturer=" + encodeQueryValue(fDeviceManufacturer) + "&model="
                + encodeQueryValue(fDeviceModel) + "&swversion=" + encodeQueryValue(fVersionCode) + "&hwversion=" + encodeQueryValue(fHardwareVersion)
                + "&fmwversion=" + encodeQueryValue(fFirmwareVersion);

        // Besides the URL, the download request carries the raw model and base model as separate
        // properties.
        props.put("syncplatform_device_model", fDeviceModel);
        props.put("syncplatform_device_base_model", fDeviceBaseModel);
        props.put("downloadUrl", url);

        ByteArrayInputStream bais = null;
        SettingsStorage storage = null;
        String lastDownloadTime = "";
        try {
            // If the storage service is absent, reading is skipped and lastDownloadTime stays
            // empty.
            storage = (SettingsStorage) fContext.getService(SettingsStorage.class.getName());

            if (storage != null) {
                storage.open(fHashtableStorageName);
                // The stored bytes are one externalized StorableString. Null or empty content
                // leaves lastDownloadTime as "".
                byte[] content = storage.get(BA_CONFIG_FILE_DOWNLOAD_TIME);
                if (content != null && content.length > 0) {

                    try {
                        bais = new ByteArrayInputStream(content);
                        DataInputStream dis = new DataInputStream(bais);
                        StorableString str = new StorableString();
                        str.readExternal(dis);
                        lastDownloadTime = str.getValue();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // A value that cannot be decoded is treated as no previous download, and
                        // the request still goes ahead.
                        lastDownloadTime = "";
                    } finally {
                        if (bais != null) {
                            try {
                                bais.close();
                            } catch (IOException ioe) {
                                // Do nothing
                            }
                        }
                    }
                }
            }
        } catch (SettingsStorageException se) {
            // Storage errors are handled the same way: the download proceeds without a stored
            // time.
            lastDownloadTime = "";
        } finally {
            // The storage is closed in finally so it is released whether reading succeeded or not.
            // Errors on close are ignored.
            if (storage != null) {
                try {
                    storage.close();
                } catch (SettingsStorageException se) {
                    // Do nothing
                }
            }
        }
        Event downloadEvent;
        Event storeEvent;
        try {
            // The stored time, or "" when none was found, goes with the request under the
            // "IfNoneMatch" property.
            props.put("IfNoneMatch", lastDownloadTime);
            System.out.println(
                    (new StringBuilder("****sdefault  time:")).append(lastDownloadTime).append(" DeviceConfigDownloadHandler****").toString());
            System.out.println("****sending downloadEvent DeviceConfigDownloadHandler**** ");

            downloadEvent = new Event(DeviceConfigDownloadService.DOWNLOAD_EVENT_TRANSACTIONS_REQUEST,
                    null, props, event.getProgressListener());
            fContext.sendEvent(downloadEvent);
            System.out.println("**** downloadEvent  successfull DeviceConfigDownloadHandler**** ");
            // The result is read as soon as sendEvent returns, and its data is cast to a byte
            // array. A missing result fails here and is wrapped by the catch below.
            Event downloadResponse = downloadEvent.getResult();
            byte[] data = (byte[]) downloadResponse.getData();
            // The save event has no properties; the downloaded bytes travel only as its data.
            storeEvent = new Event("sp/action/confSave",
                    null, null, event.getProgressListener());

            storeEvent.setData(data);

            System.out.println("**** sending storeEvent DeviceConfigDownloadHandler**** ");
            fContext.sendEvent(storeEvent);
        } catch (Exception ex) {
            throw new SyncplatformServiceException(7,
                    "Error reading Android database mapping XML file ' from resources: " + ex.getMessage());
        }
        // The store outcome is chained back so that whoever sent the triggering event sees the
        // result of the save step.
        downloadEvent.setResult(storeEvent.getResult());
        event.setResult(downloadEvent.getResult());

        System.out.println("****finished startDownload DeviceConfigDownloadHandler**** ");
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding. Encoding is
     * form-style UTF-8, so a model "galaxy s" becomes "galaxy+s".
     */
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }


}
