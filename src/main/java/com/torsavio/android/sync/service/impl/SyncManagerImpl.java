/*
 * Bridges the AIDL sync interface to an event-driven service framework. Construction builds a
 * framework instance, registers the backend services and each topic handler with its ranking, and
 * starts the framework. It then reads an asset property file to decide whether C2DM registration
 * must be started. Each do* call wraps its map in a SyncOperation for one topic and a queue chosen
 * by getQueueName, so calls for one account share a queue and calls without an account share the
 * general one. processEvent filters framework events against in-progress sync flags before
 * starting operations with this object as observer, bundleEvent sends the init event once the
 * framework runs, and ProgressListenerMapping relays sync progress to remote listeners.
 */
package com.torsavio.android.sync.service.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.dsp.service.log.AndroidLogHandler;
import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.dsp.sysinfo.AndroidAssetsSystemInfo;
import com.torsavio.android.dsp.sysinfo.AndroidSystemInfo;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.c2dm.C2DMHelper;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao.AndroidDBPullParserMapping;
import com.torsavio.android.sync.glue.dao2x.ContactGroup2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.Contacts2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.sync.glue.database.AndroidDatabase;
import com.torsavio.android.sync.glue.database.AndroidDatabaseFactory;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransportDestructor;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.service.accounts.GoogleAccountMonitor;
import com.torsavio.android.sync.service.impl.handler.AndroidAlarmManager;
import com.torsavio.android.sync.service.impl.handler.AndroidApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidEventPropertyHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidNetworkNotificationHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidSyncRequestHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidUpdateConfigHandler;
import com.torsavio.android.sync.service.impl.handler.AndroidUpdateSettingsHandler;
import com.torsavio.android.sync.service.impl.handler.ApplySettingsHandler;
import com.torsavio.android.sync.service.impl.handler.CorruptedContactDBHandler;
import com.torsavio.android.sync.service.impl.handler.DataBaseInfoHandler;
import com.torsavio.android.sync.service.impl.handler.DataMigrator;
import com.torsavio.android.sync.service.impl.handler.PostConfigHandler;
import com.torsavio.android.sync.service.impl.handler.PostDataclassStaticsticsHandler;
import com.torsavio.android.sync.service.impl.handler.PostProvisionHandler;
import com.torsavio.android.sync.service.impl.handler.PostSyncHandler;
import com.torsavio.android.sync.service.impl.handler.PropertyChangeHandler;
import com.torsavio.android.sync.service.impl.handler.RemoveAccountHandler;
import com.torsavio.android.sync.service.impl.handler.RestoreSyncStoreHandler;
import com.torsavio.android.sync.service.impl.handler.TokenHandler;
import com.torsavio.android.sync.service.impl.handler.UndoSettingsHandler;
import com.torsavio.android.sync.service.impl.handler.UpdateServiceHandler;
import com.torsavio.android.sync.service.impl.handler.WsgPostProvisionHandler;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.xml.handler.XMLHandlerImpl;
import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.LogServiceImpl;
import com.torsavio.dsp.framework.impl.ThreadPoolExecutor;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.sync.glue.configurator.ConfigurationService;
import com.torsavio.sync.glue.database.DatabaseFactoryService;
import com.torsavio.sync.glue.settings.SettingsStorageService;
import com.torsavio.sync.handler.AuthErrorHandler;
import com.torsavio.sync.handler.ConfigHandler;
import com.torsavio.sync.handler.DataclassConfigHandler;
import com.torsavio.sync.handler.DataclassStatisticsHandler;
import com.torsavio.sync.handler.DeviceConfigDownloadHandler;
import com.torsavio.sync.handler.InitHandler;
import com.torsavio.sync.handler.NotificationHandler;
import com.torsavio.sync.handler.ProvisionHandler;
import com.torsavio.sync.handler.RetryHandler;
import com.torsavio.sync.handler.SessionHandler;
import com.torsavio.sync.handler.SyncHandler;
import com.torsavio.sync.handler.UpdateInstalledHandler;
import com.torsavio.sync.handler.UpdatesCheckHandler;
import com.torsavio.sync.handler.ValidateMDNHandler;
import com.torsavio.sync.handler.VerificationHandler;
import com.torsavio.sync.handler.WSGAttributesHandler;
import com.torsavio.sync.handler.WsgCreateTokenHandler;
import com.torsavio.sync.handler.WsgProvisionHandler;
import com.torsavio.sync.handler.WsgRemoveAccountAssociationHandler;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.config.DeviceConfigDownloadService;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.sync.service.sync.SyncManager;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.service.wsg.XMLHandler;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.transport.Transport;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This is the implementation of the ISyncManager AIDL, it is responsible for
 * initializing all sync services in place.
 *
 */
public class SyncManagerImpl 
extends ISyncManager.Stub
implements IOperationObserver, BundleListener {
	
	public static final int BYTECODE_DELTA_TEST = 0x64;
	public static final int STATE_INITIAL = 0x00;
	public static final int STATE_PROVISIONED = STATE_INITIAL+1;
	
	/**
	 * Read only through the "numthreads" property set on the executor service reference in
	 * initDeviceServices, so changing it changes the value that property carries.
	 */
	public static final int NUMBER_OF_THREADS_IN_THREAD_POOL_EXECUTOR = 10;

	/**
	 * Asset file name handed to the mapping processor as its "xmlMappingFile" property; renaming
	 * the asset requires changing this value.
	 */
	public static final String ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE = "dbMapping.xml";
	/**
	 * Queue chosen by getQueueName when the request map carries no usable "accountName", so
	 * operations without an account share this single queue.
	 */
	public static final String GENERAL_QUEUE_NAME = "GeneralQueue";
	/**
	 * Prefixed to the account name to form a per-account queue; account "acc1" gives
	 * "specificQueue_acc1".
	 */
	public static final String SPECIFIC_QUEUE_PREFIX = "specificQueue_";
	/**
	 * Key read from the system.properties asset in the constructor; a present value other than
	 * NO_C2DM_SUPPORT turns on the C2DM registration check.
	 */
	private static final String C2DM_GOOGLE_SIGNUP = "c2dm_google_signup";
	private static final String NO_C2DM_SUPPORT = "0";
	
	/**
	 * Framework instance created reflectively in initDeviceServices; getContext and stopManager
	 * both go through it, so it must be set before any AIDL call is served.
	 */
	private SystemBundle fSystem;
	/**
	 * Application context passed to the constructor; it is also registered as a framework service
	 * under Context's class name, which is how processEvent and getDeviceMode fetch it back.
	 */
	private Context fApplicationContext;
	
	/**
	 * Assigned only when C2DM signup is enabled in the asset file and no registration id is stored
	 * yet; otherwise it stays null.
	 */
	private GoogleAccountMonitor mGoogleAccMonitor;
	/**
	 * Fetched from the framework right after initDeviceServices returns, because the LogService
	 * implementation is registered inside that method.
	 */
	private LogService logService;
	
	/**
	 * Asset holding device flags; only the C2DM_GOOGLE_SIGNUP key is read from it here.
	 */
	private static final String SYSTEM_INFO_FILE_NAME    = "system.properties"; 
	
	
	/**
	 * Creates the implementation passing in a context for the application.
	 */
	public SyncManagerImpl(Context applicationContext) throws Exception {
		// initDeviceServices must run before the log service lookup because both the framework and
		// its LogService are created there; an exception from it aborts construction, unlike
		// failures in the asset check below.
		fApplicationContext = applicationContext;
		initDeviceServices();
		logService = (LogService)fSystem.getContext().getService(LogService.class.getName());
		
		//android system info to read and check if phone supports C2DM
		Properties properties = new Properties();
        AssetManager assets = fApplicationContext.getResources().getAssets();
		
        // Opening the asset, loading it, looking up the C2DM id and starting the account monitor
        // all sit in one try: a missing system.properties, a read error or a lookup failure only
        // prints a stack trace, and the manager is still constructed without C2DM setup.
        try {
        	InputStream is = assets.open(SYSTEM_INFO_FILE_NAME);            
            if (is != null) {
            	// The stream is closed in the finally block even when load fails; the load
            	// exception still reaches the outer catch.
            	try {
            		properties.load(is);
            	} finally {
            		is.close();
            	}
            	String temp = properties.getProperty(C2DM_GOOGLE_SIGNUP);
            	// A missing key (null) or the value "0" skips C2DM handling entirely; a value such
            	// as "1" goes on to check for a stored registration id.
            	if (temp != null && !temp.equals(NO_C2DM_SUPPORT)) {  
            		// c2dm Google needs to be set up
                	String c2dmId = C2DMHelper.getRegistrationId(applicationContext);
                	// With no stored registration id, a GoogleAccountMonitor is built from both
                	// the Android context and the framework context and
                	// registerGoogleAccountListener is called on it; with an id present only a log
                	// line is written.
                	if (c2dmId == null) {
                		logService.log(Integer.MIN_VALUE, "C2DM Id is null ");	
                		// c2dm registration needs to be initiated
                		mGoogleAccMonitor = new GoogleAccountMonitor(applicationContext, fSystem.getContext());
                		mGoogleAccMonitor.registerGoogleAccountListener();
                	}
                	else
                		logService.log(Integer.MIN_VALUE, "C2DM Id is found");
            	}
            	
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
	}
	
	/**
	 * Initialize services in the mobile device;
	 * Services references may be held by this class.
	 * 
	 * @throws Exception
	 *             if an error occurs initializing the services.
	 */
	private void initDeviceServices() throws Exception {

		// Create some config information to start the system bundle
		Vector<BundleActivator> vSBactivators = new Vector<BundleActivator>();
		// Start-up configuration for the framework: the activator vector is empty, so the
		// framework receives an empty list under "systembundle.activators".
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("systembundle.activators", vSBactivators);

		// The Android Service doesn't manage the lifecycle of the framework.
		// so we are responsible to start and stop the sync manager as needed.
		fSystem = (SystemBundle) Class.forName("com.torsavio.dsp.framework.impl.Framework").newInstance();
		// The implementation class is loaded by name and init is called before getContext and
		// every registration below; start is called only after the last registration.
		fSystem.init(config);
		BundleContext context = fSystem.getContext();
		
		ServiceReference ref = null;

		// ///////////////////////////////////////////
		// REGISTER SERVICES TO BE AVAILABLE AT THE SYSTEM

		// Android application context, available to anyone
		context.registerService(Context.class.getName(), fApplicationContext);

		// EXECUTOR Service
		ref = context.registerService(
						ExecutorService.class.getName(),
						ThreadPoolExecutor.class.getName(),
						null,
						-1,
						ExecutorService.EXECUTOR_SERVICE_PID);
		
		// Pool size property for the executor registered under EXECUTOR_SERVICE_PID, taken from
		// NUMBER_OF_THREADS_IN_THREAD_POOL_EXECUTOR (10).
		ref.setProperty("numthreads", NUMBER_OF_THREADS_IN_THREAD_POOL_EXECUTOR);

		// Framework Events Services, allows communication among services inside
		// the framework
		context.registerService(
				EventAdmin.class.getName(),
				EventAdminImpl.class.getName());

		// Log Service
		ref = context
				.registerService(LogService.class.getName(),
						LogServiceImpl.class.getName(),
						null,
						0);
		// The default logger gets level Integer.MIN_VALUE, the same value this class passes as the
		// level in its own log calls.
		ref.setProperty("logger.name", "default");
		ref.setProperty("logger.level", String.valueOf(Integer.MIN_VALUE));

		// Log Listener
		context.registerService(LogListener.class.getName(),
				AndroidLogHandler.class.getName());


		// Preferences retrieval
		context.registerService(PreferencesService.class.getName(), 
				AndroidPreferencesService.class.getName());

		// Android System Info Service
		context.registerService(SystemInfo.class.getName(), 
				AndroidSystemInfo.class.getName());
		
		// Android Assets System Info Service
		context.registerService(SystemInfo.class.getName(), AndroidAssetsSystemInfo.class.getName()).setServiceRanking(1000);

		// Framework Session, Dataclass change source, status and authentication
		// info
		context.registerService(Session.class.getName(), Session.class
				.getName(), null, 0);
		// SystemInfo has four registrations in this method: AndroidSystemInfo with no ranking set,
		// AndroidAssetsSystemInfo at 1000, Session at Integer.MAX_VALUE and AccountsSession at -5;
		// Session's ranking is the highest int and AccountsSession's the lowest one set.
		context.registerService(SystemInfo.class.getName(), Session.class
				.getName(), null, 0)
				.setServiceRanking(Integer.MAX_VALUE);

		//session v2
		context.registerService(AccountsSession.class.getName(), AccountsSession.class
				.getName(), null, 0);
		context.registerService(SystemInfo.class.getName(), AccountsSession.class
				.getName(), null, 0)
				.setServiceRanking(-5);
		
		// framework session initialization
		ref = context.registerService(EventHandler.class.getName(), InitHandler.class.getName());
		// InitHandler is one of five subscribers to "sp/action/init", which bundleEvent sends once
		// the system bundle starts; AndroidUpdateSettingsHandler, VerificationHandler,
		// AndroidAlarmManager and AndroidNetworkNotificationHandler also take it.
		ref.setProperty("event.topics", new String[] { "sp/action/init" });
		
		// in case session data structures need to be adapted
		ref = context.registerService(EventHandler.class.getName(), DataMigrator.class.getName());
		ref.setProperty("event.topics", new String[] { "sp/action/session/load" });
		// DataMigrator and SessionHandler both receive "sp/action/session/load"; only DataMigrator
		// is given a ranking, Integer.MAX_VALUE, the largest possible int.
		ref.setServiceRanking(Integer.MAX_VALUE);
		
		// plus session loading/storing handler
		ref = context.registerService(EventHandler.class.getName(), SessionHandler.class.getName());
		ref.setProperty("event.topics", new String[] { 
				"sp/action/session/load", 
				"sp/action/session/store" });
				
		// Configuration Service and Device Info Service
		context.registerService(Configuration.class.getName(),
				ConfigurationService.class.getName(), null,
				0);
		// ConfigurationService is registered twice, under Configuration and under
		// DeviceInformation, with identical trailing arguments.
		context.registerService(DeviceInformation.class.getName(),
				ConfigurationService.class.getName(), null,
				0);

		
		// Settings Storage Service
		context.registerService(SettingsStorage.class.getName(),
				SettingsStorageService.class.getName());

		// Database Storage Service
		context.registerService(DatabaseFactory.class.getName(),
				DatabaseFactoryService.class.getName());

		// Contacts DAO for access to Contacts database
		ref = context.registerService(
				AndroidDAO.class.getName(), 
				Contacts2DAOImpl.class.getName(), 
				null, 
				-1, 
				AndroidDAO.ANDROID_CONTACTS_DAO_PID);
		// Page size property for the contacts DAO registered under ANDROID_CONTACTS_DAO_PID.
		ref.setProperty("pageSize", 100);

		// Versit Contact Codec
		context.registerService(ContentCodec.class.getName(),
				VersitCodecContacts.class.getName());

		// //////////////////////////////////////////
		// ADD SERVICES TO BE USED DIRECTLY BY THIS MANAGER
		//
		// ANDROID backend SERVICES.

		// Mapping Processor that allows dynamic access to the Sqlite db.
		// this allows access from multiple sources.

		ref = context.registerService(
				AndroidDBMapping.class.getName(), 
				AndroidDBPullParserMapping.class.getName(),
				null,
				-1,
				AndroidDBMapping.PROPERTIES_PID);
		
		// getDeviceMode later fetches this service by AndroidDBMapping's name and casts it to
		// AndroidDBPullParserMapping, so registering another implementation here makes that cast
		// fail and getDeviceMode return false.
		ref.setProperty("xmlMappingFile", ANDROID_DATABASE_MAPPING_XML_ASSETS_FILE);
		

		// Mapping Processor v2. Allows both TEXT processing and reading of the same data
		// but from two different queries. First query is for detection of changes
		// second one for filling the actual line content.
		context.registerService(MappingProcessor2.class.getName(),
				MappingProcessor2.class.getName());

		// Android database sqlite. Strategy based on XML mapping and Mapping
		// Processor
		ref = context.registerService(Database.class.getName(),
				AndroidDatabaseFactory.class.getName());
		// The database factory registration is tagged with source "contacts", the same source name
		// getDataclassStatistics passes to getDatabase.
		ref.setProperty("source", "contacts");

		// Contacts Group DAO for access to Contacts Groups database
		context.registerService(
				ContactGroup2DAOImpl.class.getName(), 
				ContactGroup2DAOImpl.class.getName(), null,
				-1,
				AndroidDAO.ANDROID_GROUPCONTACTS_DAO_PID);

		// Versit Contact Group Codec
		context.registerService(VersitCodecContactGroup.class.getName(),
				VersitCodecContactGroup.class.getName());

		// Http Transport
		context.registerService(Transport.class.getName(),
				AndroidHttpTransport.class.getName());

		// Closes the transport for destroying its reference
		ref = context.registerService(EventHandler.class.getName(),
				AndroidHttpTransportDestructor.class.getName());
		ref.setProperty("event.topics",
				new String[] { "sp/action/sync",
						"sp/action/changePin",
						"sp/action/prov",
						"sp/action/checkAccount",
							"sp/action/applySettings" });

		//Make sure this listener gets the event notification at last
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		// -1000 is the lowest ranking assigned anywhere in this method; the destructor takes sync,
		// changePin, prov, checkAccount and applySettings.
		ref.setServiceRanking(-1000);

		// Android platform configuration
		ref = context.registerService(EventHandler.class.getName(),
				AndroidUpdateSettingsHandler.class.getName());
		// AndroidUpdateSettingsHandler covers init, reset, the MDN and undo topics and the
		// settings-table topics, at ranking -30.
		ref.setProperty("event.topics", new String[] {
			"sp/action/init",
			"sp/action/reset",
			"sp/action/updateSettingsMDN",
			"sp/action/undoSettings",
			"sp/action/querySettingsTable",
			"sp/action/applyTableSettingsChanges",
			"sp/action/applyUrlChanges"});
		ref.setServiceRanking(-30);

		//common listener for apply settings
		ref = context.registerService(EventHandler.class.getName(),
				ApplySettingsHandler.class.getName());
		// ApplySettingsHandler and, below, UndoSettingsHandler each subscribe to a single topic
		// with no ranking set.
		ref.setProperty("event.topics", 
				new String[] { "sp/action/applySettings" });
		
		//common listener for undo settings
		ref = context.registerService(EventHandler.class.getName(),
				UndoSettingsHandler.class.getName());
		ref.setProperty("event.topics", 
				new String[] { "sp/action/undoSettings" });

		// AndroidApplySettingsHandler is registered twice on "sp/action/applyDataclassSettings", a
		// STAGE_PRE_APPLY instance at ranking 10 and a STAGE_POST_APPLY instance at -10;
		// DataclassConfigHandler also subscribes to that topic.
		ref = context.registerService(EventHandler.class.getName(), AndroidApplySettingsHandler.class.getName(), 
									  null,  0,
									  AndroidApplySettingsHandler.STAGE_PRE_APPLY);
		ref.setProperty("event.topics", new String[] {"sp/action/applyDataclassSettings"});
		ref.setServiceRanking(10);
		
		ref = context.registerService(EventHandler.class.getName(), AndroidApplySettingsHandler.class.getName(), 
									  null,  0,
									  AndroidApplySettingsHandler.STAGE_POST_APPLY);
		ref.setProperty("event.topics", new String[] {"sp/action/applyDataclassSettings"});		
		ref.setServiceRanking(-10);

		//should be executed after the reset event has been processed by Framework
		ref = context.registerService(EventHandler.class.getName(), PostConfigHandler.class.getName());
		// PostConfigHandler takes only the reset topic, ranked -10.
		ref.setProperty("event.topics", new String[] {"sp/action/reset"});
		ref.setServiceRanking(-10);
		
		ref = context.registerService(EventHandler.class.getName(), PostDataclassStaticsticsHandler.class.getName());
		// PostDataclassStaticsticsHandler (-20) and DataclassStatisticsHandler (-5) both take
		// "sp/action/updateItemsCountDataclassStatistics" and both set the fail-events flag.
		ref.setProperty("event.topics", new String[] {"sp/action/updateItemsCountDataclassStatistics"});
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		ref.setServiceRanking(-20);
		
		//assets downloading
		context.registerService(DeviceConfigDownloadService.class.getName(),
						DeviceConfigDownloadService.class.getName(),
						null,
						0);
		// DeviceConfigDownloadService is registered once as its own service type and once as an
		// event handler for its request and cancel topics; AmService, SyncManager, WsgService and
		// AndroidAlarmManager follow the same two-registration pattern.
		ref = context.registerService(
				EventHandler.class.getName(),
				DeviceConfigDownloadService.class.getName(), 
				null, 
				0);
		ref.setProperty("event.topics", new String[] {
				DeviceConfigDownloadService.DOWNLOAD_EVENT_TRANSACTIONS_REQUEST,
				DeviceConfigDownloadService.DOWNLOAD_EVENT_TRANSACTIONS_CANCEL });
		
		// Handles "sp/action/conf", the topic doRefershDeviceConfig gives its SyncOperation, plus
		// the shared cancel topic.
		ref = context.registerService(EventHandler.class.getName(), DeviceConfigDownloadHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
			"sp/action/conf",
			"sp/action/cancel"});
	
		// AndroidUpdateConfigHandler is the only subscriber to "sp/action/confSave" in this
		// method.
		ref = context.registerService(EventHandler.class.getName(), AndroidUpdateConfigHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/confSave" });

		// Verify PIN
		ref = context.registerService(EventHandler.class.getName(),
				TokenHandler.class.getName());
		// TokenHandler takes "sp/action/pin", the topic used by doRequestPin, and
		// "sp/action/token", at ranking 5.
		ref.setProperty("event.topics", new String[] { "sp/action/pin", "sp/action/token" });
		ref.setServiceRanking(5);
		
		
		// Account Manager service.
		context.registerService(AmService.class.getName(),
						AmService.class.getName(),
						null,
						0);
		ref = context.registerService(
				EventHandler.class.getName(),
				AmService.class.getName(), 
				null, 
				0);
		ref.setProperty("event.topics", new String[] {
				AmService.AM_EVENT_TRANSACTIONS_REQUEST,
				AmService.AM_EVENT_TRANSACTIONS_CANCEL });

		// Provision service
		ref = context.registerService(EventHandler.class.getName(),
				ProvisionHandler.class.getName());
		// ProvisionHandler shares prov and checkAccount with PostProvisionHandler (ranking -10
		// below); doProvision and doCheckAccount produce these topics.
		ref.setProperty("event.topics", new String[] {
				"sp/action/prov",
				"sp/action/cancel",
				"sp/action/checkAccount"});

		ref = context.registerService(EventHandler.class.getName(),
				ValidateMDNHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/validateMDN"});
		ref = context.registerService(EventHandler.class.getName(),
				PostProvisionHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/prov",
				"sp/action/checkAccount"});
		ref.setServiceRanking(-10);//after prov has been executed by prov handler
		
		ref = context.registerService(EventHandler.class.getName(),
				  DataBaseInfoHandler.class.getName());
		// DataBaseInfoHandler is the only subscriber to "sp/action/getAccounts", ranked 100.
		ref.setProperty("event.topics", new String[] {
				"sp/action/getAccounts"});
		ref.setServiceRanking(100);

		// Verify MDN
		ref = context.registerService(EventHandler.class.getName(),
				VerificationHandler.class.getName());
		// This VerificationHandler instance covers ten topics at ranking 100, among them sync,
		// reset, cancel, init and "sp/action/modifyDeviceNumber", the topic doUpdateNativeMDN
		// uses.
		ref.setProperty("event.topics", new String[] { 
				"sp/action/verify",
				"sp/action/applySettings", 
				"sp/action/changePin", 
				"sp/action/sync", 
				"sp/action/updateOperation", 
				"sp/action/reset", 
				"sp/action/cancel", 
				"sp/action/init", 
				"sp/action/modifyDeviceNumber",
				"sp/action/updateAccountSettings"});
		ref.setServiceRanking(100);

		// Verify MDN
		ref = context.registerService(EventHandler.class.getName(),
				VerificationHandler.class.getName());
		// A second VerificationHandler registration takes only "sp/action/checkMDN", at 2100,
		// above WsgProvisionHandler's 2000 on the same topic; doCheckAccount sends checkMDN for
		// tablet devices.
		ref.setProperty("event.topics", new String[] { 
				"sp/action/checkMDN"});
		ref.setServiceRanking(2100);


		// Configurator
		ref = context.registerService(EventHandler.class.getName(),
				ConfigHandler.class.getName());
		// ConfigHandler takes changePin, requestPIN, changeMdn, reset and cancel with no ranking
		// set.
		ref.setProperty("event.topics",
				new String[] { "sp/action/changePin",
							   "sp/action/requestPIN",
							   "sp/action/changeMdn",
							   "sp/action/reset",
								"sp/action/cancel"});

	    ref = context.registerService(EventHandler.class.getName(),
				DataclassConfigHandler.class.getName());
		// Besides "sp/action/applyDataclassSettings" and cancel, DataclassConfigHandler takes the
		// three schedule-rule topics named by its own constants.
		ref.setProperty("event.topics",
		new String[] { "sp/action/applyDataclassSettings",
		DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE,
		DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_ON_SYNC,
		DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE,
		"sp/action/cancel"});


		// Sync handler
		ref = context.registerService(EventHandler.class.getName(),
				SyncHandler.class.getName());
		ref.setProperty("event.topics",
				new String[] { "sp/action/sync", "sp/action/cancel" });

		// SyncManager
		context.registerService(SyncManager.class.getName(),
						SyncManager.class.getName(),
						null,
						0);
		ref = context.registerService(
				EventHandler.class.getName(),
				SyncManager.class.getName(), 
				null, 
				0);
		// The SyncManager service receives its own start and cancel topics, named by its constants
		// rather than by "sp/action" strings.
		ref.setProperty("event.topics", new String[] {
				SyncManager.SM_EVENT_START_SYNC,
				SyncManager.SM_EVENT_CANCEL_SYNC });

		// Termination steps
		ref = context.registerService(EventHandler.class.getName(),
				PostSyncHandler.class.getName(),
				null,
				0,
				PostSyncHandler.STAGE_PRE_SYNC);
		// Rankings set on "sp/action/sync" subscribers in this method: 1000
		// AndroidEventPropertyHandler, 150 and -150 AuthErrorHandler stages, 100
		// VerificationHandler, 50 UpdateInstalledHandler, 45 NotificationHandler, 40 and -40
		// RetryHandler stages, 5 and -10 PostSyncHandler stages, -5 DataclassStatisticsHandler,
		// -50 AndroidNetworkNotificationHandler and -1000 the transport destructor; SyncHandler
		// has none.
		ref.setProperty("event.topics", new String[] { "sp/action/sync" });
		ref.setServiceRanking(5); // pre stage postsync
		
		ref = context.registerService(EventHandler.class.getName(),
				PostSyncHandler.class.getName(),
				null,
				0,
				PostSyncHandler.STAGE_POST_SYNC);
		ref.setProperty("event.topics", new String[] { "sp/action/sync" });
		// Only the post stage carries the fail-events flag; the pre stage registered above does
		// not.
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		ref.setServiceRanking(-10); // post stage postsync	
		
		//dataclass statistics client service listener		
		ref = context.registerService(EventHandler.class.getName(), DataclassStatisticsHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/sync",
				"sp/action/updateItemsCountDataclassStatistics"});
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		ref.setServiceRanking(-5);

		//client sync request listener for code execution (broadcasted through modules)
		ref = context.registerService(EventHandler.class.getName(), AndroidSyncRequestHandler.class.getName());
		// AndroidSyncRequestHandler is the only subscriber to "sp/action/clientSync".
		ref.setProperty("event.topics", new String[] {"sp/action/clientSync"});
		
		// sync notifications.
		ref = context.registerService(EventHandler.class.getName(),
				NotificationHandler.class.getName());
		// The sms, c2dm and alarmNotification broadcasts taken here are the same topics
		// rejectOperation filters on.
		ref.setProperty("event.topics", new String[] {
						"sp/broadcast/sms",
						"sp/broadcast/c2dm",
						"sp/broadcast/alarmNotification",
						"sp/action/sync" });
		ref.setServiceRanking(45);// pre sync.
		
		// retry handlers
		ref = context.registerService(
						EventHandler.class.getName(), 
						RetryHandler.class.getName(), 
						null,
						  0,
						  RetryHandler.STAGE_PRE_RETRY);
		// RetryHandler is registered as a pre stage at 40 and a post stage at -40 on the sync
		// topic, and only the post stage sets the fail-events flag.
		ref.setProperty("event.topics", new String[] {"sp/action/sync"});
		ref.setServiceRanking(40);

		ref = context.registerService(
				EventHandler.class.getName(), 
				RetryHandler.class.getName(), 
				null, 
				  0,
				  RetryHandler.STAGE_POST_RETRY);
		ref.setProperty("event.topics", new String[] {"sp/action/sync"});
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		ref.setServiceRanking(-40);

		// restore sync on a specific sync store
		ref = context.registerService( EventHandler.class.getName(), 
				RestoreSyncStoreHandler.class.getName()); 
		// RestoreSyncStoreHandler alone takes "sp/action/storeSyncSchedule", at ranking 40.
		ref.setProperty("event.topics", new String[] { 
				"sp/action/storeSyncSchedule" });
		ref.setServiceRanking(40);


		// mandatory session properties listener
		ref = context.registerService(
				EventHandler.class.getName(), 
				AndroidEventPropertyHandler.class.getName());
		// AndroidEventPropertyHandler is registered here and again further down at the same
		// ranking 1000; the two topic lists differ only in checkAccount here versus checkMDN
		// there.
		ref.setProperty("event.topics", new String[] {
				"sp/action/applySettings",
				"sp/action/checkAccount",
				"sp/action/prov",
				"sp/action/reset",
				"sp/action/sync",
				"sp/action/undoSettings",
				"sp/action/updateOperation",
				"sp/action/changePin",
				"sp/action/requestPIN" });
		ref.setServiceRanking(1000);

		// Android alarm Manager.
		context.registerService(
				   AlarmManager.class.getName(),
				   AndroidAlarmManager.class.getName(),
						   null,
						   0);
		ref = context.registerService(
				EventHandler.class.getName(),
				AndroidAlarmManager.class.getName(), 
				null, 
				0);
		// AndroidAlarmManager handles the alarm broadcast and init at -100, below the other init
		// subscribers that have a ranking.
		ref.setProperty(
				"event.topics",
				new String[] { "sp/broadcast/alarm",
							   "sp/action/init" });
		ref.setServiceRanking(-100);

		// android network notifications.
		ref = context.registerService(EventHandler.class.getName(),
				AndroidNetworkNotificationHandler.class.getName());
		// The network handler takes the network and alarmNotification broadcasts plus sync and
		// init, at -50 with the fail-events flag.
		ref.setProperty("event.topics",
				new String[] { "sp/broadcast/network",
							   "sp/broadcast/alarmNotification",
							   "sp/action/sync",
							   "sp/action/init" });
		ref.setServiceRanking(-50);
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		
		//auth handle
		ref = context.registerService(EventHandler.class.getName(),
				   AuthErrorHandler.class.getName(),
					null, 
					0, 
					AuthErrorHandler.STAGE_PRE);
		// AuthErrorHandler's STAGE_PRE (150) and STAGE_POST (-150) registrations list the same six
		// topics; editing one list without the other leaves a topic with only one stage.
		ref.setProperty("event.topics", new String[] { 
				"sp/action/applySettings",
				"sp/action/undoSettings",
				"sp/action/checkAccount",
				"sp/action/sync",
				"sp/action/updateItemsCountDataclassStatistics",
				"sp/action/verify"});
		ref.setServiceRanking(150);//preprocessing in session.
		
		ref = context.registerService(EventHandler.class.getName(),
				   AuthErrorHandler.class.getName(),
					null, 
					0, 
					AuthErrorHandler.STAGE_POST);
		ref.setProperty("event.topics", new String[] { 
				"sp/action/applySettings",
				"sp/action/undoSettings",
				"sp/action/checkAccount",
				"sp/action/sync",
				"sp/action/updateItemsCountDataclassStatistics",
				"sp/action/verify"});
		ref.setServiceRanking(-150);//postprocessing in session.
		
		
		// Android handler
		ref = context.registerService(EventHandler.class.getName(),
				AndroidEventPropertyHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/applySettings",
				"sp/action/checkMDN",
				"sp/action/prov",
				"sp/action/reset",
				"sp/action/sync",
				"sp/action/undoSettings",
				"sp/action/updateOperation",
				"sp/action/changePin",
				"sp/action/requestPIN" });
		ref.setServiceRanking(1000);
		
		// xmlhandler
		context.registerService(XMLHandler.class.getName(),
						XMLHandlerImpl.class.getName());
		 
		// Verify Wsg Provision
		ref = context.registerService(EventHandler.class.getName(),
				WsgProvisionHandler.class.getName());
		// WsgProvisionHandler (2000) and WsgPostProvisionHandler (-10, below) both take
		// "sp/action/wsgProvision", the topic doWsgProvision uses.
		ref.setProperty("event.topics", new String[] {
				"sp/action/wsgProvision",
				"sp/action/cancel",
				"sp/action/checkMDN"});
		ref.setServiceRanking(2000);
		
		// Wsg Provision Post Processing
		ref = context.registerService(EventHandler.class.getName(),
				WsgPostProvisionHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/wsgProvision", 
				"sp/action/checkAccount"});
		ref.setServiceRanking(-10);//after Wsg Provision has been executed by Wsg Handler
		
		// Check for updates
		ref = context.registerService(EventHandler.class.getName(),
				UpdatesCheckHandler.class.getName());
		// UpdatesCheckHandler takes "sp/action/checkForUpdate" from doCheckUpdates plus cancel, at
		// -50 with the fail-events flag.
		ref.setProperty("event.topics", new String[] {
				"sp/action/checkForUpdate",
				"sp/action/cancel"});
		ref.setProperty("event.handle.fail.events", Boolean.TRUE);
		ref.setServiceRanking(-50);
		
		// update operation handler
		ref = context.registerService(EventHandler.class.getName(),
				UpdateServiceHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/updateOperation"
		});
		
		// check for successful last update
		ref = context.registerService(EventHandler.class.getName(),
				UpdateInstalledHandler.class.getName());
		// UpdateInstalledHandler subscribes to the sync topic at ranking 50.
		ref.setProperty("event.topics", new String[] {
				"sp/action/sync"
		});
		ref.setServiceRanking(50);
		
		// Account association token creation
		ref = context.registerService(EventHandler.class.getName(),
				WsgCreateTokenHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/createToken"
		});
		
		// Account association removal
		ref = context.registerService(EventHandler.class.getName(),
				WsgRemoveAccountAssociationHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/removeAccountAssociation"
		});
		
		// Account removal
		ref = context.registerService(EventHandler.class.getName(),
				RemoveAccountHandler.class.getName());
		ref.setProperty("event.topics", new String[] {
				"sp/action/removeAccount"
		});
		
		// WSG Attributes 
		ref = context.registerService(EventHandler.class.getName(),
				WSGAttributesHandler.class.getName());
		// These two topics are the ones doModifyAttribues and doRetrieveAttribues pass to their
		// operations.
		ref.setProperty("event.topics", new String[] {
				"sp/action/wsg/modifyEndpoints",
				"sp/action/wsg/retrieveEndpoints"
		});
		
		
		// Wsg Service
		context.registerService(WsgService.class.getName(),
				WsgService.class.getName(), null,
				0);
		ref = context.registerService(
				EventHandler.class.getName(),
				WsgService.class.getName(), 
				null, 
				0);
		// WsgService handles its own request and cancel topics, named by its constants.
		ref.setProperty("event.topics", new String[] {
				WsgService.WSG_EVENT_TRANSACTIONS_REQUEST,
				WsgService.WSG_EVENT_TRANSACTIONS_CANCEL });
		
		// pin management, mobile number, C2DM id and linked account changes
		ref = context.registerService( 
				EventHandler.class.getName(), 
				PropertyChangeHandler.class.getName()); 
		// Two of these four topics, modifyC2dmIDChanges and remoteMdnChange, are exactly those
		// processEvent lets past its rejection checks; updateLinkAccount comes from
		// doUpdateExistingAccountAssociation.
		ref.setProperty( 
				"event.topics", 
				new String[] { 
					"sp/action/enablePinManagement", 
					"sp/action/remoteMdnChange",
					"sp/action/modifyC2dmIDChanges",
					"sp/action/updateLinkAccount"});
	ref.setServiceRanking(2000); 
	
	// corrupted database error view
	ref = context.registerService(EventHandler.class.getName(),	CorruptedContactDBHandler.class.getName());
	// CorruptedContactDBHandler is the only subscriber to the corrupted-database broadcast.
	ref.setProperty("event.topics", new String[]{ "sp/broadcast/corruptedDb" });
	// The bundle listener is added while the framework is still stopped and start() is the last
	// step, so every service and handler above is registered before start and bundleEvent is in
	// place when the framework starts.
	getContext().addBundleListener(this);
	// Start the system
	fSystem.start();

	}

	// ///////////////////////////////////////////
	// Internal UTILS METHODS

	public Context getApplicationContext() { return fApplicationContext; }
	
	/**
	 * Get the framework bundle context for this manager
	 * 
	 * @return the bundle context of the system bundle
	 */
	private BundleContext getContext() {
		// The service lookups and SyncOperations in the AIDL methods all go through this context,
		// so it is usable only once initDeviceServices has set fSystem.
		return fSystem.getContext();
	}

	// ///////////////////////////////////////////
	// AIDL implementation

	/**
	 * Starts operation to apply the given settings.
	 * 
	 * @param configuration
	 *            Map with all the options needed for operation
	 * @return IOperation interface type
	 * @exception RemoteException
	 *                if an error in the IPC occurs
	 */
	@Override
	public IOperation doApplySettings(Map configuration) throws RemoteException {
		// The SyncOperation is created but start() is not called here, unlike in processEvent; the
		// same holds for every do* method that returns an IOperation. applySettings reaches
		// ApplySettingsHandler, VerificationHandler, AndroidEventPropertyHandler, both
		// AuthErrorHandler stages and the transport destructor.
		return new SyncOperation(getContext(),
				"sp/action/applySettings",
				configuration, getQueueName(configuration));
	}
	
	/**
	 * Starts operation to check if given phone number is registered in the
	 * backend; tablet devices check the MDN instead.
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doCheckAccount(Map conf) throws RemoteException {
		// Reads the "device_tablet_type" session flag (default false): a tablet routes to
		// "sp/action/checkMDN" (VerificationHandler at 2100, WsgProvisionHandler at 2000),
		// otherwise to "sp/action/checkAccount" (ProvisionHandler, PostProvisionHandler,
		// WsgPostProvisionHandler and others).
		Session session = (Session) getContext().getService(Session.class.getName());
		Preferences prefs = session.getPreferences();
		boolean deviceMode = prefs.getBoolean("device_tablet_type", false);
		if (deviceMode == true){
			return new SyncOperation(getContext(), "sp/action/checkMDN", conf, getQueueName(conf));
		}
		return new SyncOperation(getContext(), "sp/action/checkAccount", conf, getQueueName(conf));
	}
	
	/**
	 * Starts operation to check for obtaining updated client set
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doCheckUpdates(Map conf) throws RemoteException {
		// "sp/action/checkForUpdate" is handled by UpdatesCheckHandler.
		return new SyncOperation(getContext(), "sp/action/checkForUpdate", conf, getQueueName(conf));
	}
	
	/**
	 * Starts operation to check for provisioning
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doProvision(Map conf) throws RemoteException {
		logService.log(Integer.MIN_VALUE, "doProvision() -");
		// When a C2DM registration id exists it is added under "C2DM_REG_ID", with a HashMap
		// created if the caller passed none; without an id, a null conf stays null. getQueueName
		// reads only "accountName", so the added entry does not change the queue.
		String c2dmId = C2DMHelper.getRegistrationId(fApplicationContext);
		if (c2dmId != null) {
			if (conf == null)
				conf = new HashMap();
			conf.put("C2DM_REG_ID", c2dmId);
		}
		// prov is taken by ProvisionHandler, PostProvisionHandler, AndroidEventPropertyHandler and
		// the transport destructor.
		return new SyncOperation(getContext(), "sp/action/prov", conf, getQueueName(conf));

	}

	/**
	 * Starts operation to reset the application
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doResetApp(Map conf) throws RemoteException {
		// reset reaches AndroidUpdateSettingsHandler, PostConfigHandler, VerificationHandler,
		// ConfigHandler and AndroidEventPropertyHandler.
		return new SyncOperation(getContext(), "sp/action/reset", conf, getQueueName(conf));
	}
	
	/**
	 * Starts operation to remove an account
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doRemoveAccount(Map conf) throws RemoteException {
		// "sp/action/removeAccount" is handled by RemoveAccountHandler alone.
		return new SyncOperation(getContext(), "sp/action/removeAccount",	conf, getQueueName(conf));
	}
	
	/**
	 * Starts operation to update the linked accounts
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doUpdateExistingAccountAssociation(Map conf) throws RemoteException {
		System.out.println("-------Do Update Account Association---------");
		// "sp/action/updateLinkAccount" is handled by PropertyChangeHandler at ranking 2000.
		return new SyncOperation(getContext(), "sp/action/updateLinkAccount",	conf, getQueueName(conf));
	}

	
	/**
	 * Starts a sync operation.
	 * 
	 * @param conf
	 *            Map of configuration values
	 * @param progressListener
	 *            Remote interface for reporting status from service to caller
	 * @throws RemoteException
	 */
	@Override
	public IOperation doSynchronize(Map conf, ISyncProgressListener progressListener) throws RemoteException {
		// called for both fast and a normal sync
		if (progressListener != null) {
			// A listener is wrapped in ProgressListenerMapping and stored under
			// "syncProgressListener", with a Hashtable replacing a null conf first; with no
			// listener, conf is passed on unchanged, null included.
			if (conf == null) {
				conf = new Hashtable();
			}
			conf.put("syncProgressListener", new ProgressListenerMapping(progressListener));
		}
				
        // The queue still comes only from "accountName", so adding the listener entry does not
        // move the sync to another queue.
        return new SyncOperation(getContext(), 
				"sp/action/sync",
				conf, getQueueName(conf));
		
				
	}
	
	@Override
	public IOperation doUndoSettings(Map conf) throws RemoteException {
		// undoSettings reaches AndroidUpdateSettingsHandler, UndoSettingsHandler,
		// AndroidEventPropertyHandler and both AuthErrorHandler stages.
		return new SyncOperation(getContext(), "sp/action/undoSettings", conf, getQueueName(conf));
	}
	
	/**
	 * Starts the upgrade service
	 * 
	 * @param	configuration
	 * @return	IOperation
	 * @throws	RemoteException
	 */
	@Override
	public IOperation doUpdateApp(Map configuration) throws RemoteException {
		// updateOperation reaches UpdateServiceHandler, VerificationHandler and
		// AndroidEventPropertyHandler.
		return new SyncOperation(getContext(), "sp/action/updateOperation", configuration, getQueueName(configuration));	
	}

	/**
	 * Starts operation to verify and processes Change PIN request
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doChangePin(Map configuration) throws RemoteException {
		// changePin reaches ConfigHandler, VerificationHandler, AndroidEventPropertyHandler and
		// the transport destructor.
		return new SyncOperation(getContext(),
				"sp/action/changePin",
				configuration, getQueueName(configuration));
	}
	
	
	/**
	 * start operation to verify pin
	 * 
	 */
	@Override
	public IOperation doRequestPin(Map configuration)throws RemoteException {
		// "sp/action/pin" is the topic TokenHandler subscribes to, at ranking 5.
		return new SyncOperation(getContext(), "sp/action/pin",
				configuration, getQueueName(configuration));
	}

     
     
     /**
      * Returns statistics information for all supported DataClasses of account with accountName
      * @param force Flag to indicate whether cached statistics should be regathered
      * @param accountName
      * @throws RemoteException
      */
	@Override
     public String[] getDataclassStatistics(boolean force, String accountName) throws RemoteException {
    	 // The tablet flag from session preferences decides below whether the given account name
    	 // is kept.
    	 Session session = (Session) getContext().getService(Session.class.getName());
 		Preferences prefs = session.getPreferences();
 		boolean deviceMode = prefs.getBoolean("device_tablet_type", false);
    	 
    	AndroidDatabase database;
		// && binds tighter than ||, so the name is kept when it equals "Google" in any letter case
		// or on a tablet. On a phone, "google" stays and "acc1" or null becomes the fixed account
		// name below; on a tablet, null becomes the stored "phoneNumber", or "" when none is
		// stored.
		if(accountName != null && accountName.equalsIgnoreCase("Google") || deviceMode){
			if(accountName==null)
				accountName = prefs.getString("phoneNumber", "");
		}else
			accountName = "Backup Assistant";
		// Any exception from getDatabase, or from the cast, makes the method return null instead
		// of statistics, so callers must handle a null array.
		DatabaseFactoryService databaseFactoryService = (DatabaseFactoryService) getContext().getService(DatabaseFactory.class.getName());
		try{
			database = (AndroidDatabase) databaseFactoryService.getDatabase("contacts",accountName);
		}catch(Exception e){
			return null;
		}
		// The resolved account name is used both to pick the database and for the statistics call
		// itself.
		return database.getDataclassStatistics(force, accountName);
     }
	
	/**
	 * Starts Modifying endpoints attributes
	 * 
	 * @param configuration
	 * @return	IOperation
	 */
	@Override
	public IOperation doModifyAttribues(Map configuration) {
		// "sp/action/wsg/modifyEndpoints" is handled by WSGAttributesHandler, which also takes the
		// retrieve topic used below.
		return new SyncOperation(
				getContext(),
				"sp/action/wsg/modifyEndpoints",
				configuration, getQueueName(configuration));
	}
	
	@Override
	public IOperation doRetrieveAttribues(Map configuration) {
		return new SyncOperation(
				getContext(),
				"sp/action/wsg/retrieveEndpoints",
				configuration, getQueueName(configuration));
	}

	// ///////////////////////////////////////////
	// Framework Event Listener implementation

	/**
	 * Processes the event, the Operation will make it asynchronous.
	 */
	public void processEvent(String topic, Object obj,
			Map<String, Object> properties) {
		
		// C2DM id and remote MDN changes bypass the rejection checks and run without an observer
		if(!("sp/action/modifyC2dmIDChanges".equals(topic)||
			 "sp/action/remoteMdnChange".equals(topic))) {
			// Every other topic first passes through rejectOperation; a rejected event is dropped
			// silently and no operation is created.
			if(rejectOperation(topic)) return;
			else if("sp/broadcast/sms".equals(topic)) {
				// For SMS broadcasts the account is found first: with a "DEVICEUSERNAME" property
				// the app id is the "mdn_number" of the first mappings row for that user,
				// otherwise the session's "phoneNumber"; no id means the event is dropped.
				String appID=null;
				String userID = (String) properties.get("DEVICEUSERNAME");
				if(userID!=null){
					Context ctx=(Context) getContext().getService(Context.class.getName());
					ContentResolver cr=ctx.getContentResolver();
					Cursor cursor=Settings.MappingsTable.readMappingsByDeviceUserName(cr, userID);
				    // The cursor is closed whether or not a row was found; an empty result leaves
				    // appID null.
				    if(cursor!=null){
				    	if(cursor.moveToFirst()){
				    		appID=cursor.getString(cursor.getColumnIndex("mdn_number"));
				    	}
				    	cursor.close();
					}
				}else{
					Session session = (Session) getContext().getService(Session.class.getName());
					Preferences prefs = session.getPreferences();
					String pn = prefs.getString("phoneNumber", null);
					if(pn!=null)
						appID=pn;
				}				
				if(appID!=null){
					Preferences accountPrefs = ((AccountsSession) getContext().getService(AccountsSession.class.getName()))
																	.getAccountPreferences(getContext(), appID);
			
					// Either per-account flag differing from its default -1 means a sync or SMS
					// event is already under way for that account, and the event is dropped.
					// Otherwise "smsEventInProgress" is set to 1 before the operation starts, so a
					// second SMS for the same account arriving meanwhile is dropped.
					int syncTypeInProgress = accountPrefs.getInt("syncTypeInProgress", -1);
					int smsEventInProgress = accountPrefs.getInt("smsEventInProgress", -1);
					if(syncTypeInProgress != -1 || smsEventInProgress != -1){
						System.out.println("Sync already in progess");
						return;
					}
					else{
						AccountsSession session1 = (AccountsSession) getContext().getService(AccountsSession.class.getName());
						session1.getAccountPreferences(getContext(), appID).putInt("smsEventInProgress", 1);
					}
				}else{
					return;
				}
			}
		} else {
			// Bypass path: the operation is started at once without setObserver, and any exception
			// from start() is only logged.
			SyncOperation operation = new SyncOperation(getContext(), topic, properties, getQueueName(properties));
			try {
				operation.start();
			} catch (Exception e) {
				Log.e(getClass().getName(), " error processEvent(...): " + e);
			}
			return;
		}
		
		// Accepted events become a SyncOperation queued by the event's own "accountName" and
		// observed by this object; start failures are logged, not thrown, since processEvent
		// declares no exception.
		SyncOperation operation = new SyncOperation(getContext(), topic, properties, getQueueName(properties));
		try {
			operation.setObserver(this);
			operation.start();
		} catch (Exception e) {
			Log.e(getClass().getName(), " error processEvent(...): " + e);
		}
			
	}
	
	/**
	 * Decides from the session-wide "syncTypeInProgress" (default -1): value 3 blocks sms and c2dm
	 * broadcasts, value 2 blocks alarmNotification broadcasts, and a network broadcast is blocked
	 * unless "NeedRetry" is true. Any other topic passes whatever the value.
	 */
	private boolean rejectOperation(final String eventTopic) {
		boolean rejectOperation = false;
		Session session = (Session) getContext().getService(Session.class.getName());
		Preferences prefs = session.getPreferences();
		int syncTypeInProgress = prefs.getInt("syncTypeInProgress", -1);
		if(syncTypeInProgress == 3 &&
			("sp/broadcast/sms".equals(eventTopic) ||
			 "sp/broadcast/c2dm".equals(eventTopic))) {
			rejectOperation = true;
			
			Log.i(getClass().getName(), "Sync request ignored. SMS/C2DM sync is already in progress.");
		} 
		else if(syncTypeInProgress == 2 && "sp/broadcast/alarmNotification".equals(eventTopic)) {
			rejectOperation = true;
			
			Log.i(getClass().getName(), "Sync request ignored. Alarm sync is already in progress.");
		} else if("sp/broadcast/network".equals(eventTopic))
			rejectOperation = !prefs.getBoolean("NeedRetry", false);
			
		return rejectOperation;
	}
	

	/**
	 * Stops the syncManager and its services.
	 * 
	 * @throws Exception
	 */
	public void stopManager() throws Exception {
		// Stops the framework
		fSystem.stop();
	}
	
	/**
	 * The observer that is called when an operation is properly processed.
	 */
	@Override
	public void communicating(IOperation op) throws RemoteException {
	}

	@Override
	public void retryCommunicating(IOperation op, int retryInSeconds)
			throws RemoteException {
	
	}

	@Override
	public void completed(IOperation op) throws RemoteException {
	}
	
	@Override
	public void bundleEvent(int bundleEvent, Bundle bundle,
			Throwable throwable) {
		// system bundle started
		if(bundle.getId()==0 && bundleEvent==2) {
			// Only event code 2 for the bundle with id 0 triggers the init event; other bundle
			// events are ignored. The event is sent through that bundle's own context with only
			// its topic set.
			bundle.getContext().sendEvent(new Event("sp/action/init",null,null,null));
		}
	}
	
	/**
	 * A null map, a missing "accountName" key or a null value all give GENERAL_QUEUE_NAME; a
	 * present value must be a String or the cast throws ClassCastException. For example, an
	 * account "acc1" maps to "specificQueue_acc1".
	 */
	private String getQueueName(Map<String, Object> conf) {
		String queueName=null;
		String accountId=null;
		if(conf!=null){
			if(conf.containsKey("accountName")){
				accountId=(String) conf.get("accountName");
			}
		}
		if(accountId!=null){
			queueName=SPECIFIC_QUEUE_PREFIX+accountId;
		}else{
			queueName=GENERAL_QUEUE_NAME;
		}
		return queueName;
	}
	
	/**
	 * Starts operation to perform WSG Provisioning
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doWsgProvision(Map conf) throws RemoteException {
		// Same C2DM enrichment as doProvision, but the operation carries "sp/action/wsgProvision",
		// handled by WsgProvisionHandler (2000) and WsgPostProvisionHandler (-10).
		System.out.println("Do Wsg Provision Account association called...");
		String c2dmId = C2DMHelper.getRegistrationId(fApplicationContext);
		if (c2dmId != null) {
			if (conf == null)
				conf = new HashMap();
			conf.put("C2DM_REG_ID", c2dmId);
		}
		return new SyncOperation(getContext(), "sp/action/wsgProvision", conf, getQueueName(conf));

	}
	
	/**
	 * Starts operation to remove an account association
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doRemoveAccountAssociation(Map conf) throws RemoteException {
		System.out.println("Do Remove Account association called...");
		// "sp/action/removeAccountAssociation" is handled by WsgRemoveAccountAssociationHandler
		// alone.
		return new SyncOperation(getContext(), "sp/action/removeAccountAssociation",	conf, getQueueName(conf));

	}
	
	/**
	 * Starts operation to create an account association token
	 * 
	 * @throws RemoteException
	 */
	@Override
	public IOperation doCreateAssociateAccountToken(Map conf) throws RemoteException {
		System.out.println("CreateAssociatedAccountToken called...");
		// "sp/action/createToken" is handled by WsgCreateTokenHandler alone.
		return new SyncOperation(getContext(), "sp/action/createToken", conf, getQueueName(conf));
	}
	
	

	@Override
	public String doGeneratePIN() throws RemoteException {
		// The PIN is built locally, with no framework event or operation involved.
		return generatePin();
	}
	
	/**
	 * Digits only, so PIN_CODE_CHARS_LEN is 10 and each position holds one of ten digits.
	 */
	private static final String PIN_CODE_CHARS = "0123456789";
	private static final int PIN_CODE_CHARS_LEN = PIN_CODE_CHARS.length();
	private static final int PIN_MIN_LEN = 4;
	/**
	 * Exclusive upper bound: generatePin draws nextInt(9 - 4), which gives 0 to 4, then adds 4, so
	 * PIN lengths run from 4 to 8.
	 */
	private static final int PIN_MAX_LEN = 9;
	
	private String generatePin() {
		// A new SecureRandom on each call draws both the length and each digit; a length draw of 2
		// gives a 6-digit PIN, each digit chosen by index into PIN_CODE_CHARS.
		SecureRandom r = new SecureRandom();
		int pinLen =  r.nextInt(PIN_MAX_LEN-PIN_MIN_LEN) + PIN_MIN_LEN;
		StringBuffer pin = new StringBuffer(pinLen);
		for (int i = 0; i < pinLen; i++) {
			int idx = r.nextInt(PIN_CODE_CHARS_LEN);
			pin.append(PIN_CODE_CHARS.charAt(idx));
		}
		return pin.toString();
	}

	@Override
	public IOperation doUpdateNativeMDN(Map conf) throws RemoteException {
		// "sp/action/modifyDeviceNumber" is handled by the VerificationHandler registration at
		// ranking 100.
		return new SyncOperation(getContext(),
				"sp/action/modifyDeviceNumber",
				conf, getQueueName(conf));

	}
	@Override
	public IOperation doRefershDeviceConfig(Map configuration)	throws RemoteException {
		System.out.println("****inside doRefershDeviceConfig SyncManagerImpl**** ");
		// "sp/action/conf" is handled by DeviceConfigDownloadHandler.
		return new SyncOperation(getContext(),
				"sp/action/conf",
				configuration, getQueueName(configuration));
	}
	@Override
	public boolean getDeviceMode() {
		try{
			// If the cast, a lookup or any step below throws, the trace is printed and the method
			// returns false, so an error looks the same as a non-tablet device.
			AndroidDBPullParserMapping mappingProcessor = (AndroidDBPullParserMapping) getContext().getService(AndroidDBMapping.class.getName());			
			boolean deviceMode= mappingProcessor.getDeviceMode();
			System.out.println("syncManagerimpl getDeviceMode ---Device Mode------"+deviceMode );
			if (deviceMode) {
				Session session = (Session) getContext().getService(Session.class.getName());
				Preferences prefs = session.getPreferences();
				System.out.println("syncManagerimpl setting WSG_CONNECTION_URL------");
				// Copies the framework property "wsg_connection_url" into session preferences
				// under the same key, then mirrors it into the settings provider as "wsg.url" when
				// the key is present.
				putStringProperty(prefs, "wsg_connection_url","wsg_connection_url");
				if(prefs.containsProperty("wsg_connection_url")){
					Context ctx=(Context) getContext().getService(Context.class.getName());
					ContentResolver cr=ctx.getContentResolver();
					System.out.println("syncManagerimpl updating WSG_CONNECTION_URL to database");
					ContentProviderUtils.createOrUpdateSetting(cr, "wsg.url",prefs.getString("wsg_connection_url",null));
					System.out.println("syncManagerimpl finished updating  WSG_CONNECTION_URL to database");
				}

				// Example: platform "android", manufacturer "Maker" and model "T1" give
				// "torsavio.android.tablet.Maker T1". The 42 is only the buffer's initial
				// capacity.
				StringBuffer buffer = new StringBuffer(42);
				// The device model string is rebuilt from the framework properties on every tablet
				// call and overwrites "syncplatform_device_model" in session preferences.
				String platform=getContext().getProperty("platform");
				buffer.append(DEVICE_MODEL_PREFIX).append(platform).append('.');	// platform
					buffer.append(DEVICE_TABLET_PLATFORM_PREFIX); // form factor
				String manufacturer=getContext().getProperty("device_manufacturer");
				String model=getContext().getProperty("device_model");
				buffer.append(manufacturer).append(' ').append(model);
				String deviceModelStr= buffer.toString();
				prefs.putString("syncplatform_device_model", deviceModelStr);
				System.out.println("syncManagerimpl Session.DEVICE_MODEL "+deviceModelStr);
			}
			// A non-tablet result returns false without touching any preference or setting.
			return deviceMode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static final String DEVICE_MODEL_PREFIX = "torsavio.";
	private static final String DEVICE_TABLET_PLATFORM_PREFIX = "tablet.";
	/**
	 * Reads infoKey from the framework context properties and stores the result unchanged under
	 * prefsKey in the given preferences.
	 */
	private void putStringProperty(Preferences prefs, String prefsKey, String infoKey) {
		String valueStr = getContext().getProperty(infoKey);
		prefs.putString(prefsKey, valueStr);
	}


	/**
	 * Adapts the SDK ProgressListener to the remote ISyncProgressListener: the callback given to
	 * the constructor is kept in a RemoteCallbackList, and each reporting method broadcasts to
	 * whatever callbacks remain registered, forwarding only some of its arguments.
	 */
	static class ProgressListenerMapping implements ProgressListener {

		/**
		 * RemoteCallbackList drops callbacks whose remote process has died, so a broadcast may
		 * reach zero listeners.
		 */
		private RemoteCallbackList fCallbacks = new RemoteCallbackList();

		/**
		 * Constructor, with the call back passed in.
		 * 
		 * @param callback
		 *            RPC progress listener used to report status to.
		 */
		public ProgressListenerMapping(ISyncProgressListener callback) {
			super();
			fCallbacks.register(callback);
		}
		
		@Override
		public void communicating() throws OperationCancelledException {
			// not implemented
		}

		@Override
		public void receivingItem(String source, String item, int currentCount)
				throws OperationCancelledException {
			// iterate through the callbacks and notify
			int N = fCallbacks.beginBroadcast();
			// Only source reaches the remote listener, while item and currentCount are dropped; a
			// RemoteException from one callback is printed and the loop moves on to the next.
			for (int i = 0; i < N; i++) {
				try {
					((ISyncProgressListener) fCallbacks.getBroadcastItem(i))
							.receivingItem(source);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// finishBroadcast must follow each beginBroadcast before another broadcast on this
			// list can begin.
			fCallbacks.finishBroadcast();
		}

		@Override
		public void retryCommunicating(int retryInSeconds)
				throws OperationCancelledException {
			// not implemented
		}

		@Override
		public void sendingItem(String source, String item, int currentCount)
				throws OperationCancelledException {
			// iterate through the callbacks and notify
			int N = fCallbacks.beginBroadcast();
			// Same pattern as receivingItem: only source is forwarded.
			for (int i = 0; i < N; i++) {
				try {
					((ISyncProgressListener) fCallbacks.getBroadcastItem(i))
							.sendingItem(source);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();
		}

		@Override
		public void receivedChangesEstimation(String source,
				int estimatedChanges, int countAdd, int countDel,
				int countMove, int countReplace)
				throws OperationCancelledException {
			// iterate through the callbacks and notify
			int N = fCallbacks.beginBroadcast();
			// Only source and estimatedChanges are forwarded; countAdd, countDel, countMove and
			// countReplace never reach the remote side.
			for (int i = 0; i < N; i++) {
				try {
					((ISyncProgressListener) fCallbacks.getBroadcastItem(i))
							.receivedChangesEstimation(source, estimatedChanges);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();
		}

		@Override
		public void stateChanged(int newState)
				throws OperationCancelledException {
			// iterate through the callbacks and notify
			int N = fCallbacks.beginBroadcast();
			// newState is passed unchanged to each callback.
			for (int i = 0; i < N; i++) {
				try {
					((ISyncProgressListener) fCallbacks.getBroadcastItem(i))
							.stateChanged(newState);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fCallbacks.finishBroadcast();
		}

	}
}
