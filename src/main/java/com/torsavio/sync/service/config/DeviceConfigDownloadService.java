/*
 * Downloads device configuration bytes over the platform Transport when a request event arrives,
 * and answers with a response event. start must run before any event is handled, because it stores
 * the bundle context and the Session preferences and LogService that handleEvent reads. For a
 * request, handleEvent builds a ConnectionInfo from the preferences and the event properties and
 * sends it through a DeviceConfigDownloadManager with retry settings. It then attaches a
 * response-topic event to the request with setResult. The outcome is an operation result (0
 * success, 2 cancelled, 3 failure), plus a resultCode from ErrorCodes for most failures.
 */
package com.torsavio.sync.service.config;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.config.DeviceConfigDownloadManager;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class DeviceConfigDownloadService is used for downloading device configuration from a remote server.
 */
public class DeviceConfigDownloadService implements BundleActivator,
		EventHandler {

	public static final int DOWNLOAD_TASK = 6;

	/**
	 * Key prefix for per-transaction result entries; only index 0 is written, as "results_0", when
	 * the response is null.
	 */
	public static final String DOWNLOAD_PREFIX_TRANSACTION_RESULT = "results_";

	/**
	 * Class objects are looked up lazily through loadClass and then reused, so each name is
	 * resolved with Class.forName at most once per cache field.
	 */
	static Class cachedTransportClass;
	static Class cachedLogServiceClass;
	static Class cachedSessionClass;
	static Class cachedDeviceConfigDownloadServiceClass;

	static {
		// Initialize static variables
		StringBuffer sb = new StringBuffer();
		Class clazz;
		// Each topic is the class name plus a suffix, e.g.
		// "com.torsavio.sync.service.config.DeviceConfigDownloadService/req". Renaming or moving
		// this class changes all three topics.
		if (cachedDeviceConfigDownloadServiceClass == null) {
			clazz = loadClass("com.torsavio.sync.service.config.DeviceConfigDownloadService");
			cachedDeviceConfigDownloadServiceClass = clazz;
		} else {
			clazz = cachedDeviceConfigDownloadServiceClass;
		}
		DOWNLOAD_EVENT_TRANSACTIONS_REQUEST = sb.append(clazz.getName())
				.append("/req").toString();

		sb = new StringBuffer();
		if (cachedDeviceConfigDownloadServiceClass == null) {
			clazz = loadClass("com.torsavio.sync.service.config.DeviceConfigDownloadService");
			cachedDeviceConfigDownloadServiceClass = clazz;
		} else {
			clazz = cachedDeviceConfigDownloadServiceClass;
		}
		DOWNLOAD_EVENT_TRANSACTIONS_CANCEL = sb.append(clazz.getName())
				.append("/cancel").toString();

		sb = new StringBuffer();
		if (cachedDeviceConfigDownloadServiceClass == null) {
			clazz = loadClass("com.torsavio.sync.service.config.DeviceConfigDownloadService");
			cachedDeviceConfigDownloadServiceClass = clazz;
		} else {
			clazz = cachedDeviceConfigDownloadServiceClass;
		}
		DOWNLOAD_EVENT_TRANSACTIONS_RESPONSE = sb.append(clazz.getName())
				.append("/resp").toString();

	}

	private BundleContext fBundleContext;

	private Preferences fSessionPrefs;

	private LogService fLogService;

	private Vector fTasks;

	private boolean fIsCanceling;

	/**
	 * Compared against each event's topic in handleEvent. The field is not final, so reassigning
	 * it changes which events this handler acts on.
	 */
	public static String DOWNLOAD_EVENT_TRANSACTIONS_REQUEST;

	public static final String DOWNLOAD_EVENT_TRANSACTIONS_CANCEL;

	public static final String DOWNLOAD_EVENT_TRANSACTIONS_RESPONSE;

	/**
	 * Stop the DeviceConfigDownloadService.
	 */
	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, which is an Error. A missing class
	 * during the static initializer therefore makes initialization of this class fail, rather than
	 * yielding a null class.
	 */
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException cne){
			throw new NoClassDefFoundError(cne.getMessage());
		}
	}

	public DeviceConfigDownloadService() {
		super();
	}

	/**
	 * Start the DeviceConfigDownloadService.
	 * 
	 * @param context -
	 *            bundle context for the service
	 */
	public void start(BundleContext context) throws Exception {
		fBundleContext = context;
		fTasks = new Vector();
		Class classObj;
		if (cachedSessionClass == null) {
			classObj = loadClass("com.torsavio.sync.service.session.Session");
			cachedSessionClass = classObj;
		} else {
			classObj = cachedSessionClass;
		}
		// handleEvent later reads the encoding and the retry settings from this Preferences
		// object.
		fSessionPrefs = ((Session) context.getService(classObj.getName()))
				.getPreferences();
		if (cachedLogServiceClass == null) {
			classObj = loadClass("com.torsavio.dsp.service.log.LogService");
			cachedLogServiceClass = classObj;
		} else {
			classObj = cachedLogServiceClass;
		}
		fLogService = (LogService) context.getService(classObj.getName());
	}

	/**
	 * This is the interface method of EventHandler interface.
	 * 
	 * @param event
	 * @param ref -
	 *            ServiceReference for this invocation
	 */
	public void handleEvent(Event event, ServiceReference ref) {
		// Events with any other topic produce no response; only the final "finished" line is
		// printed for them.
		if (DOWNLOAD_EVENT_TRANSACTIONS_REQUEST.equals(event.getTopic())) {
			final int resultSuccess = 0;
			final int resultError = 2;
			final int resultException = 3;

			Hashtable p = event.getProperties();
			System.out.println(" ** event properties size " + p.size()
					+ " DeviceConfigDownloadService****");
			// Reset for every request.
			fIsCanceling = false;
			System.out
					.println("**** inside DeviceConfigDownloadService *** ");
			System.out
					.println("**** getting transport DeviceConfigDownloadService *** ");
			BundleContext bc = fBundleContext;
			Class classObj;
			if (cachedTransportClass == null) {
				classObj = loadClass("com.torsavio.syncml.sdk.transport.Transport");
				cachedTransportClass = classObj;
			} else {
				classObj = cachedTransportClass;
			}
			Transport transport = (Transport) bc.getService(classObj.getName());

			// Without a transport, the request gets a failure result (3) with
			// REQUIRED_SERVICE_MISSING. The early return also skips the "finished" print at the
			// end.
			if (transport == null) {
				Hashtable hashtable = new Hashtable();
				// add the error code for this type of exception.
				hashtable
						.put("resultCode", new Integer(
								ErrorCodes.REQUIRED_SERVICE_MISSING));
				Event responseEvent = new Event(
						DOWNLOAD_EVENT_TRANSACTIONS_RESPONSE, null, hashtable,
						resultException, event
								.getProgressListener());
				event.setResult(responseEvent);
				return;
			}
			System.out
					.println("**** creating connectionInfo DeviceConfigDownloadService *** ");
			ConnectionInfo connInfo = new ConnectionInfo();
			System.out
					.println("**** setting variables connectionInfo DeviceConfigDownloadService *** ");
			// Falls back to "text/plain" when "conEnc" is not set in the session preferences.
			connInfo.setEncoding(fSessionPrefs.getString("conEnc", "text/plain"));
			connInfo.setUrl((String) event.getPropertyByName("downloadUrl"));
			connInfo.setModifiedSince((String) event.getPropertyByName("IfNoneMatch"));

			System.out
					.println("**** creating DownloadDeviceConfigManager DeviceConfigDownloadService *** ");
			fLogService
					.log(Integer.MIN_VALUE, "DeviceConfigDownloadService: connection url "+connInfo.getUrl());
			DeviceConfigDownloadManager scm = new DeviceConfigDownloadManager(
					transport, connInfo);
			// The defaults apply when the preferences hold no value: 3 retries, a retry delay of 5
			// and a timeout of 110, in whatever units DeviceConfigDownloadManager expects.
			int count = fSessionPrefs.getInt("network_retries_count_int", 3);
			int interval = fSessionPrefs.getInt("network_retry_delay_int", 5);
			int timeout = fSessionPrefs.getInt("network_timeout_int", 110);
			System.out
					.println("**** setting connection properties DeviceConfigDownloadService *** ");
			scm.setConnectionProperties(count, interval, timeout);

			Hashtable hashtable = new Hashtable();
			// Pre-built as a failure (3) so that catch blocks only need to adjust it. For example,
			// an HttpException with status 404 matches neither branch below and leaves result 3
			// with no resultCode.
			Event responseEvent = new Event(
					DOWNLOAD_EVENT_TRANSACTIONS_RESPONSE, null, hashtable,
					resultException, event.getProgressListener());
			try {
				System.out
						.println("**** calling send() DeviceConfigDownloadService *** ");
				byte[] response = scm.send((ProgressListener) event
								.getProgressListener());
				// A null body is reported as failure. The event built at the end of this branch
				// carries the local hashtable, in which "results_0" maps to an empty string.
				if (response == null) {
					System.out
							.println("**** response byte [] is null DeviceConfigDownloadService *** ");
					responseEvent.setOperationResult(resultException);
					responseEvent.getProperties().put("resultCode",
							new Integer(ErrorCodes.UNKNOWN_ERROR));
					hashtable.put(DOWNLOAD_PREFIX_TRANSACTION_RESULT + 0, "");
					responseEvent = new Event(
							DOWNLOAD_EVENT_TRANSACTIONS_RESPONSE, null,
							hashtable, resultException, event
									.getProgressListener());
				} else {
					System.out.println("**** got response byte []  DeviceConfigDownloadService *** ");
					// Success replaces the pre-built event with one whose result is 0 and which
					// carries the raw response bytes as its data.
					responseEvent = new Event(DOWNLOAD_EVENT_TRANSACTIONS_RESPONSE, null, hashtable, resultSuccess, event.getProgressListener());
					System.out.println("**** setting data to result  DeviceConfigDownloadService *** ");
					responseEvent.setData(response);
				}
			} catch (HttpException hex) {
				hex.printStackTrace();
				// Only statuses 403 and 503 get a specific resultCode; any other status keeps the
				// failure result without a code.
				if (hex.getStatusCode() == 403) {
					responseEvent.setOperationResult(resultException);
					responseEvent.getProperties().put("resultCode",
							new Integer(ErrorCodes.SERVER_FORBIDDEN_ERROR));
				}else if (hex.getStatusCode() == 503) {
					responseEvent.setOperationResult(resultException);
					responseEvent.getProperties().put("resultCode",
							new Integer(ErrorCodes.SERVER_BUSY_ERROR));
				}
			} catch (TransportException tex) {
				responseEvent.setOperationResult(resultException);
				responseEvent.getProperties().put("resultCode",
						new Integer(ErrorCodes.COMMUNICATION_ERROR));
			} catch (OperationCancelledException oce) {
				// Cancellation is reported as result 2 and carries no resultCode.
				responseEvent.setOperationResult(resultError);
			} catch (Exception e) {
				e.printStackTrace();
				responseEvent.setOperationResult(resultException);
				responseEvent.getProperties().put("resultCode",
						new Integer(ErrorCodes.UNKNOWN_ERROR));
			}
			// Every path past the transport check reaches this point, because each exception is
			// caught above.
			event.setResult(responseEvent);
		}
		System.out.println("**** finished   DeviceConfigDownloadService *** ");
	}

	/**
	 * Returns the session preferences obtained when starting the service.
	 * 
	 * @return The session preferences.
	 */
	protected Preferences getSessionPreferences() {
		return fSessionPrefs;
	}

	/**
	 * This method returns the log service of the sync platform
	 * 
	 * @return The F1 Log service.
	 */
	protected LogService getlogService() {
		return fLogService;
	}
}
