package com.torsavio.sync.glue.configurator;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.transport.Transport;

/**
 * This class is the implementation of the OSGi Configurator service.
 * @see Configuration
 */
public class ConfigurationService implements Configuration, DeviceInformation, BundleActivator {
    /**
     * Fallback returned by getMaxMsgSize while no size has been stored.
     */
    private static final int MAX_MESSAGE_SIZE = 100000;

    /**
     * Zero means "not set". Any nonzero value given to setMaxMsgSize, including a negative one,
     * replaces the default.
     */
    private int fMaxMsgSize = 0;
    /**
     * Assigned only in start. Every lookup and property getter below reads it.
     */
    private BundleContext fContext = null;

    public static boolean DEVICE_TABLET_MODE = false;
    public static boolean DEVICE_TABLET_MODE_SET = false;

    /**
     * Gets a object implementing the ContentCodec interface.
     * @return An object that implements the ContentCodec interface. Null if
     *         there was an error.
     */
    public ContentCodecFactory getContentCodecFactory() {
        // Each call returns a new factory object. Services are looked up again on every
        // getContentCodec call, so codecs registered after this call are still found.
        return new ContentCodecFactory() {
            public ContentCodec getContentCodec(String contentType, String message) {
                ContentCodec returnValue = null;

                BundleContext theContext = fContext;
                // Returns null when no ContentCodec service is registered or none has the
                // requested type.
                ServiceReference sr[] = theContext.getServiceReferences(ContentCodec.class.getName());
                if (sr != null) {
                    for (int i = 0; i < sr.length; i++) {
                        // Content types are compared case-insensitively. The first match, in the
                        // order the framework returns the references, wins, and later matches are
                        // never checked.
                        if (((ContentCodec) sr[i].getService()).getContentType().equalsIgnoreCase(contentType)) {
                            returnValue = (ContentCodec) sr[i].getService();
                            break;
                        }
                    }
                }
                return returnValue;
            }
        };
    }

    /**
     * Class objects are resolved by name on first use and cached in statics shared by all
     * instances. If two threads race, the class is only loaded twice to the same value.
     */
    static Class databaseFactoryClass;

    static Class deviceInformationClass;
    static Class settingsStorageClass;
    static Class transportClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    /**
     * Get the database factory
     * @see Configuration#getDatabaseFactory()
     * @return the database factory
     */
    public DatabaseFactory getDatabaseFactory() {
        DatabaseFactory returnValue = null;
        BundleContext theContext = fContext;
        Class theClass = databaseFactoryClass;
        if (theClass == null)
            theClass = databaseFactoryClass = loadClass("com.torsavio.syncml.sdk.database.DatabaseFactory");
        ServiceReference sr;
        // Takes the single reference the framework returns for the DatabaseFactory name, and
        // returns null when there is none.
        sr = theContext.getServiceReference(theClass.getName());
        if (sr != null) {
            returnValue = (DatabaseFactory) sr.getService();
        }
        return returnValue;
    }

    /**
     * Get the device information
     * @see Configuration#getDeviceInfo()
     * @return the information about the device presenting the service
     */
    public DeviceInformation getDeviceInfo() {
        DeviceInformation info = null;
        BundleContext theContext = fContext;
        Class theClass = deviceInformationClass;
        if (theClass == null)
            theClass = deviceInformationClass = loadClass("com.torsavio.syncml.sdk.configurator.DeviceInformation");

        ServiceReference sr;
        // Looks up a registered DeviceInformation service rather than returning this object, which
        // also implements that interface.
        sr = theContext.getServiceReference(theClass.getName());

        if (sr != null) {
            info = (DeviceInformation) sr.getService();
        }
        return info;
    }

    /**
     * Gets a object implementing the ProtocolCodec interface.
     * @return An object that implements the ProtocolCodec interface. Null if
     *         there was an error.
     */
    public ProtocolCodecFactory getProtocolCodecFactory() {
        // Like getContentCodecFactory, the returned factory resolves codecs on each call.
        return new ProtocolCodecFactory() {
            public ProtocolCodec getProtocolCodec(int syncmlVersion) {
                ProtocolCodec returnValue = null;

                BundleContext theContext = fContext;
                ServiceReference sr[] = theContext.getServiceReferences(ProtocolCodec.class.getName());
                if (sr != null) {
                    for (int i = 0; i < sr.length; i++) {
                        // SyncML versions must match exactly. The first registered codec with that
                        // version is returned, and null is returned if none matches.
                        if (((ProtocolCodec) sr[i].getService()).getSyncmlVersion() == syncmlVersion) {
                            returnValue = (ProtocolCodec) sr[i].getService();
                            break;
                        }
                    }
                }
                return returnValue;
            }
        };
    }

    /**
     * @see Configuration#getSettings()
     */
    public SettingsStorage getSettings() {
        SettingsStorage returnValue = null;
        // Unlike getDatabaseFactory, this returns null instead of looking up services before start
        // has supplied a context.
        if (fContext != null) {
            Class theClass = settingsStorageClass;
            if (theClass == null)
                theClass = settingsStorageClass = loadClass("com.torsavio.syncml.sdk.settingsstorage.SettingsStorage");
            ServiceReference sr;
            sr = fContext.getServiceReference(theClass.getName());
            if (sr != null) {
                returnValue = (SettingsStorage) sr.getService();
            }
        }
        return returnValue;
    }

    /**
     * @see Configuration#getTransport()
     */
    public Transport getTransport() {
        Transport returnValue = null;
        if (fContext != null) {
            Class theClass = transportClass;
            if (theClass == null)
                theClass = transportClass = loadClass("com.torsavio.syncml.sdk.transport.Transport");
            ServiceReference sr;
            sr = fContext.getServiceReference(theClass.getName());
            if (sr != null) {
                returnValue = (Transport) sr.getService();
            }
        }
        return returnValue;
    }

    /**
     * Get the base model of the device
     * @return the base model of the device.
     * @see DeviceInformation#getBaseModel()
     */
    public String getBaseModel() {
        // Several property keys read here equal constants in SyncplatformSystemInfo. A key renamed
        // in one place must be renamed in the other.
        return fContext.getProperty("syncplatform_device_base_model");
    }

    /**
     * Get the id of the device
     * @return the unique id of the device.
     * @see DeviceInformation#getDeviceId()
     */
    public String getDeviceId() {
        return fContext.getProperty("device_id");
    }

    /**
     * Get the device type
     * @return the type of the device.
     * @see DeviceInformation#getDeviceType()
     */
    public String getDeviceType() {
        return fContext.getProperty("device_type");
    }

    /**
     * Get the version of the hardware
     * @return the hardware version of the device.
     * @see DeviceInformation#getHardwareVersion()
     */
    public String getHardwareVersion() {
        return fContext.getProperty("device_hardware_version");
    }

    /**
     * Get the manufacturer
     * @return the manufacturer of the device.
     * @see DeviceInformation#getManufacturer()
     */
    public String getManufacturer() {
        return fContext.getProperty("device_manufacturer");
    }

    /**
     * Get the maximum message size
     * @return the maximum message size.
     * @see DeviceInformation#getMaxMsgSize()
     */
    public int getMaxMsgSize() {
        // Example: with nothing set, or after setMaxMsgSize(0), this returns 100000. After
        // setMaxMsgSize(8000), it returns 8000.
        return (fMaxMsgSize == 0) ? MAX_MESSAGE_SIZE : fMaxMsgSize;
    }

    /**
     * Set the maximum message size
     * @param size of the maximum message
     * @see DeviceInformation#setMaxMsgSize(int)
     */
    public void setMaxMsgSize(int size) {
        fMaxMsgSize = size;
    }

    /**
     * Get firmware
     * @return the firmware on the device.
     * @see DeviceInformation#getFirmwareVersion()
     */
    public String getFirmwareVersion() {
        return fContext.getProperty("firmware");
    }

    /**
     * Get the model
     * @return the model of the device
     * @see DeviceInformation#getModel()
     */
    public String getModel() {
        return fContext.getProperty("syncplatform_device_model");
    }

    /**
     * Get the model type which google usually uses
     * @return the model type of the device
     */
    public String getGoogleModel() {
        return fContext.getProperty("syncplatform_google_device_model");
    }

    /**
     * Get the software version
     * @return the software version of the device.
     * @see DeviceInformation#getSoftwareVersion()
     */
    public String getSoftwareVersion() {
        return fContext.getProperty("syncplatform_device_software_version");
    }

    /**
     * Check if UTC is supported
     * @return always true
     * @see DeviceInformation#isUTCSupported()
     */
    public boolean isUTCSupported() {
        // Fixed answer. No device property is consulted.
        return true;
    }

    /**
     * Starts the Device Info Service bundle
     * @param ctx bundle context for this running service
     * @exception Exception thrown on error in starting service
     * @see BundleActivator#start(BundleContext)
     */
    public void start(BundleContext ctx) throws Exception {
        // This is the only initialisation. stop leaves the context in place.
        fContext = ctx;
    }

    /**
     * Stops the Device Info Service bundle
     * @param ctx bundle context for this running service
     * @exception Exception thrown on error in stoping service
     * @see BundleActivator#stop(BundleContext)
     */
    public void stop(BundleContext ctx) throws Exception {
        // nothing to do
    }

    /**
     * Check if property device type is tablet
     * @return boolean, true if device is tablet
     */
    public boolean isDeviceTabletType() {
        // Uses the same key as SyncplatformSystemInfo.DEVICE_TABLET_TYPE.
        String deviceTabletType = fContext.getProperty("device_tablet_type");
        // The comparison is case-sensitive. Only the exact string "true" gives true, so "TRUE"
        // gives false.
        return "true".equals(deviceTabletType);
    }
}
