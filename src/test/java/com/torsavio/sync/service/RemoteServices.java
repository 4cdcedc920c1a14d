/*
 * Boots the DSP framework for service tests and starts a StandInServer on a free port. The
 * Framework is created from its class name, and the Android context and platform services are
 * registered by class name. AmService, WsgService and DeviceConfigDownloadService are each
 * registered both as a service and as an EventHandler on their request and cancel topics. The
 * session Preferences is then filled with the server's URLs and device data. Tests call request()
 * to send a task event and read the result from the same event, and must stop server when done.
 */
package com.torsavio.sync.service;

import android.content.Context;

import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.android.xml.handler.XMLHandlerImpl;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.Framework;
import com.torsavio.dsp.framework.impl.LogServiceImpl;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.config.DeviceConfigDownloadService;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.service.wsg.XMLHandler;
import com.torsavio.syncml.sdk.transport.Transport;

import java.util.Hashtable;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * The framework booted as SyncManagerImpl boots it, with just the services the AM, WSG and
 * device-config chains need, and a session that points them at a stand-in server on a free port.
 */
public final class RemoteServices {
	public final StandInServer server;

	public final BundleContext context;

	public final Preferences session;

	/** Under Robolectric: the app's Context is the Android context, as SyncService hands it over. */
	public RemoteServices() throws Exception {
		// Port 0 leaves the choice of port to the system, so URLs must be built with server.url()
		// rather than from a fixed port.
		server = StandInServer.start(0);
		// The framework object is created reflectively and used through the SystemBundle type;
		// init() runs with an empty property table before the context is taken from it.
		SystemBundle system = (SystemBundle) Class.forName(Framework.class.getName()).newInstance();
		system.init(new Hashtable<String, Object>());
		context = system.getContext();
		// This is the only registration made with an object rather than a class name: the
		// Robolectric application is registered as the Android Context.
		context.registerService(Context.class.getName(), RuntimeEnvironment.getApplication());
		context.registerService(EventAdmin.class.getName(), EventAdminImpl.class.getName());
		context.registerService(LogService.class.getName(), LogServiceImpl.class.getName(), null, 0);
		context.registerService(PreferencesService.class.getName(), AndroidPreferencesService.class.getName());
		context.registerService(Session.class.getName(), Session.class.getName(), null, 0);
		// The Session class is registered again under SystemInfo, with the highest possible
		// ranking, so a SystemInfo lookup prefers it over any other registration.
		context.registerService(SystemInfo.class.getName(), Session.class.getName(), null, 0).setServiceRanking(Integer.MAX_VALUE);
		context.registerService(AccountsSession.class.getName(), AccountsSession.class.getName(), null, 0);
		context.registerService(Transport.class.getName(), AndroidHttpTransport.class.getName());
		context.registerService(XMLHandler.class.getName(), XMLHandlerImpl.class.getName());
		register(AmService.class.getName(), AmService.AM_EVENT_TRANSACTIONS_REQUEST, AmService.AM_EVENT_TRANSACTIONS_CANCEL);
		register(WsgService.class.getName(), WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, WsgService.WSG_EVENT_TRANSACTIONS_CANCEL);
		register(DeviceConfigDownloadService.class.getName(), DeviceConfigDownloadService.DOWNLOAD_EVENT_TRANSACTIONS_REQUEST,
				DeviceConfigDownloadService.DOWNLOAD_EVENT_TRANSACTIONS_CANCEL);

		// Session is looked up only after every registration is in place; the URLs and device
		// values put into its Preferences below point the AM and WSG chains at the server.
		session = ((Session) context.getService(Session.class.getName())).getPreferences();
		session.putString("am_connection_url", server.url("/am"));
		session.putString("wsg_connection_url", server.url("/wsg"));
		session.putString("platform", "android");
		session.putString("syncplatform_device_model", "torsavio.android.acme x1");
		session.putString("syncplatform_device_base_model", "x1");
		session.putString("syncplatform_device_software_version", "Release 1.0");
		// Zero retries keep a failing exchange from being repeated within a task.
		session.putInt("network_retries_count_int", 0);
		session.putInt("network_timeout_int", 10);
	}

	/**
	 * Registers each service twice under the same class name: once as itself, and once as an
	 * EventHandler whose "event.topics" property lists the given request and cancel topics.
	 */
	private void register(String service, String... topics) {
		context.registerService(service, service, null, 0);
		context.registerService(EventHandler.class.getName(), service, null, 0).setProperty("event.topics", topics);
	}

	/** Sends the task to the service topic and returns the result event. */
	public Event request(String topic, int task, Hashtable<String, Object> properties) {
		// The task number travels as an Integer in the Event; the result is read as soon as
		// sendEvent returns.
		Event event = new Event(topic, new Integer(task), properties, null);
		context.sendEvent(event);
		return event.getResult();
	}

	/**
	 * Reads the arguments in pairs of name then value; for example, properties("PIN", "2468")
	 * gives {PIN=2468}. Names must be Strings. An odd count throws ArrayIndexOutOfBoundsException,
	 * and a null value makes Hashtable.put throw NullPointerException.
	 */
	public static Hashtable<String, Object> properties(Object... namesAndValues) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return properties;
	}
}
