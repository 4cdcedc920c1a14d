/*
 * Registers the sync platform's services and event handlers with the framework when the bundle
 * starts, then sends an init event when bundle 0 reports an event of type 2. start turns each
 * class name into a Class through classForName and keeps the result in static fields, so a class
 * used by several registrations is loaded only once. Each class is then registered by name, mostly
 * as an EventHandler with an event.topics list and a service ranking. AmService and SyncManager
 * are each registered twice, as themselves and as event handlers, and AuthErrorHandler and
 * RetryHandler once per pre and post stage. The bundle listener is added as the last step of
 * start.
 */
package com.torsavio.sync.service;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AuthErrorHandler;
import com.torsavio.sync.handler.DataclassConfigHandler;
import com.torsavio.sync.handler.RetryHandler;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.sync.SyncManager;

/*
 * This class performs the initialization when the activator of the bundle is
 * called. It creates the services and dependencies and registers the APIs with
 * the framework. It also registers the event listeners (event handlers) with
 * the framework
 * 
 * It may need to be modified if new dependencies need to be created or if new
 * services are required
 * 
 */
@SuppressWarnings("unchecked")
public class SyncplatformCoreActivator implements BundleActivator, BundleListener {
	/**
	 * Static caches of loaded Class objects, shared by all instances; start fills each on first
	 * use and this class never clears them, so a later start reuses them. cachedEventHandlerClass
	 * serves as the registration interface for every handler below.
	 */
	static Class cachedEventHandlerClass;
	static Class cachedSystemInfoClass;
	static Class cachedAuthErrorHandlerClass;
	static Class cachedConfigHandlerClass;
	static Class cachedDataclassConfigHandlerClass;
	static Class cachedDataclassStatisticsHandlerClass;
	static Class cachedInitHandlerClass;
	static Class cachedNotificationHandlerClass;
	static Class cachedRetryHandlerClass;
	static Class cachedSessionHandlerClass;
	static Class cachedSyncHandlerClass;
	static Class cachedVerificationHandlerClass;
	static Class cachedAmServiceClass;
	/**
	 * Holds the Session class, which start uses as the implementation name for both the Session
	 * and the SystemInfo registrations.
	 */
	static Class cachedSessionClass;
	static Class cachedSyncManagerClass;

	/**
	 * Loads a class by its fully qualified name and rethrows ClassNotFoundException as
	 * NoClassDefFoundError with the same message, so callers need no try block and a missing class
	 * aborts start with an unchecked error.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework
	 * .BundleContext)
	 */

	public void start(BundleContext bc) throws Exception {
		// Reused for every registration whose reference is needed; properties and ranking must be
		// set right after the registerService call that produced it, before the next registration
		// overwrites it.
		ServiceReference sref;
		Class sessionInterface = cachedSessionClass;

		if (sessionInterface == null) {
			sessionInterface = cachedSessionClass = classForName("com.torsavio.sync.service.session.Session");
		}
		Class sessionImpl;
		// The check just above has already filled cachedSessionClass, so this takes the else
		// branch and sessionImpl is the same Class object as sessionInterface.
		if (cachedSessionClass == null) {
			sessionImpl = cachedSessionClass = classForName("com.torsavio.sync.service.session.Session");
		} else
			sessionImpl = cachedSessionClass;
		// Service name and implementation name are both the Session class name; the returned
		// reference is not kept because nothing is set on it.
		bc.registerService(sessionInterface.getName(), sessionImpl.getName(), null, 0);

		Class systemInfoInterface = cachedSystemInfoClass;
		if (systemInfoInterface == null) {
			systemInfoInterface = cachedSystemInfoClass = classForName("com.torsavio.dsp.service.systeminfo.SystemInfo");
		}
		Class systemInfoImpl;
		if (cachedSessionClass == null) {
			systemInfoImpl = cachedSessionClass = classForName("com.torsavio.sync.service.session.Session");
		} else
			systemInfoImpl = cachedSessionClass;
		sref = bc.registerService(systemInfoInterface.getName(), systemInfoImpl.getName(), null, 0);
		// Integer.MAX_VALUE is the largest value an int ranking can take, so no other ranking set
		// in this method can exceed it.
		sref.setServiceRanking(Integer.MAX_VALUE);

		// Register AM connection service
		Class amInterface = cachedAmServiceClass;
		if (amInterface == null) {
			amInterface = cachedAmServiceClass = classForName("com.torsavio.sync.service.am.AmService");
		}
		Class amImpl;
		if (cachedAmServiceClass == null) {
			amImpl = cachedAmServiceClass = classForName("com.torsavio.sync.service.am.AmService");
		} else
			amImpl = cachedAmServiceClass;
		// AmService is registered here under its own name and again as an EventHandler below, so
		// one implementation class backs two registrations.
		bc.registerService(amInterface.getName(), amImpl.getName(), null, 0);

		// Start event listening AM service
		Class amHandlerInterface = cachedEventHandlerClass;
		// The first handler block loads the EventHandler class here; every later handler block
		// finds cachedEventHandlerClass already set and skips the load.
		if (amHandlerInterface == null) {
			amHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class amHandlerImpl;
		// cachedAmServiceClass was filled above, so this reuses the AmService class rather than
		// loading it again.
		if (cachedAmServiceClass == null) {
			amHandlerImpl = cachedAmServiceClass = classForName("com.torsavio.sync.service.am.AmService");
		} else
			amHandlerImpl = cachedAmServiceClass;
		sref = bc.registerService(amHandlerInterface.getName(), amHandlerImpl.getName(), null, 0);
		// Topics come from AmService constants, so changing those constants changes which events
		// reach this handler without any edit here.
		sref.setProperty("event.topics",
				new String[] { AmService.AM_EVENT_TRANSACTIONS_REQUEST, AmService.AM_EVENT_TRANSACTIONS_CANCEL });

		// Start sync manager
		Class syncManagerInterface = cachedSyncManagerClass;
		if (syncManagerInterface == null) {
			syncManagerInterface = cachedSyncManagerClass = classForName("com.torsavio.sync.service.sync.SyncManager");
		}
		Class syncManagerImpl;
		if (cachedSyncManagerClass == null) {
			syncManagerImpl = cachedSyncManagerClass = classForName("com.torsavio.sync.service.sync.SyncManager");
		} else
			syncManagerImpl = cachedSyncManagerClass;
		bc.registerService(syncManagerInterface.getName(), syncManagerImpl.getName(), null, 0);

		// Start event listening sync manager
		Class syncManagerHandlerInterface = cachedEventHandlerClass;
		if (syncManagerHandlerInterface == null) {
			syncManagerHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class syncManagerHandlerImpl;
		if (cachedSyncManagerClass == null) {
			syncManagerHandlerImpl = cachedSyncManagerClass = classForName("com.torsavio.sync.service.sync.SyncManager");
		} else
			syncManagerHandlerImpl = cachedSyncManagerClass;
		// Second registration of the SyncManager class, now as an EventHandler subscribed to its
		// start and cancel constants.
		sref = bc.registerService(syncManagerHandlerInterface.getName(), syncManagerHandlerImpl.getName(), null, 0);
		sref.setProperty("event.topics",
				new String[] { SyncManager.SM_EVENT_START_SYNC, SyncManager.SM_EVENT_CANCEL_SYNC });

		// Register the SessionHandler as a service
		Class sessionHandlerInterface = cachedEventHandlerClass;
		if (sessionHandlerInterface == null) {
			sessionHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class sessionHandlerImpl;
		if (cachedSessionHandlerClass == null) {
			sessionHandlerImpl = cachedSessionHandlerClass = classForName("com.torsavio.sync.handler.SessionHandler");
		} else
			sessionHandlerImpl = cachedSessionHandlerClass;
		sref = bc.registerService(sessionHandlerInterface.getName(), sessionHandlerImpl.getName());
		sref.setProperty("event.topics", new String[] { "sp/action/session/load", "sp/action/session/store" });

		// Register the InitHandler as a service
		Class initHandlerInterface = cachedEventHandlerClass;
		if (initHandlerInterface == null) {
			initHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class initHandlerImpl;
		if (cachedInitHandlerClass == null) {
			initHandlerImpl = cachedInitHandlerClass = classForName("com.torsavio.sync.handler.InitHandler");
		} else
			initHandlerImpl = cachedInitHandlerClass;
		sref = bc.registerService(initHandlerInterface.getName(), initHandlerImpl.getName());
		// sp/action/init is the topic bundleEvent sends, and VerificationHandler below subscribes
		// to it as well, so one init event reaches both handlers.
		sref.setProperty("event.topics", new String[] { "sp/action/init" });

		// Register the NotificationHandler as a service
		Class notificationHandlerInterface = cachedEventHandlerClass;
		if (notificationHandlerInterface == null) {
			notificationHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class notificationHandlerImpl;
		if (cachedNotificationHandlerClass == null) {
			notificationHandlerImpl = cachedNotificationHandlerClass = classForName("com.torsavio.sync.handler.NotificationHandler");
		} else
			notificationHandlerImpl = cachedNotificationHandlerClass;
		sref = bc.registerService(notificationHandlerInterface.getName(), notificationHandlerImpl.getName());
		sref.setProperty("event.topics", new String[] { "sp/broadcast/sms", "sp/broadcast/c2dm",
				"sp/broadcast/alarmNotification", "sp/action/sync" });
		// On sp/action/sync this ranking of 10 lies between the pre-stage handlers at 50 and 40
		// and the handlers at -5, -40 and -50; SyncHandler, also on that topic, gets no ranking
		// here.
		sref.setServiceRanking(10);

		// Register the VerificationHandler as a service
		Class verificationHandlerInterface = cachedEventHandlerClass;
		if (verificationHandlerInterface == null) {
			verificationHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class verificationHandlerImpl;
		if (cachedVerificationHandlerClass == null) {
			verificationHandlerImpl = cachedVerificationHandlerClass = classForName("com.torsavio.sync.handler.VerificationHandler");
		} else
			verificationHandlerImpl = cachedVerificationHandlerClass;
		// This overload takes an extra string after the null and 0 arguments, here a fixed pid;
		// the AuthErrorHandler and RetryHandler registrations below pass their stage constants in
		// the same position.
		sref = bc.registerService(verificationHandlerInterface.getName(), verificationHandlerImpl.getName(), null, 0,
				"verificationHandlerPid");
		// sp/action/cancel is subscribed by this handler, SyncHandler, ConfigHandler and
		// DataclassConfigHandler, so a single cancel event is seen by all four.
		sref.setProperty("event.topics", new String[] { "sp/action/verify", "sp/action/init", "sp/action/cancel" });
		sref.setServiceRanking(-10);

		// Register the SyncHandler as a service
		Class syncHandlerInterface = cachedEventHandlerClass;
		if (syncHandlerInterface == null) {
			syncHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class syncHandlerImpl;
		if (cachedSyncHandlerClass == null) {
			syncHandlerImpl = cachedSyncHandlerClass = classForName("com.torsavio.sync.handler.SyncHandler");
		} else
			syncHandlerImpl = cachedSyncHandlerClass;
		sref = bc.registerService(syncHandlerInterface.getName(), syncHandlerImpl.getName());
		// No ranking is set for this registration, unlike the other handlers on sp/action/sync.
		sref.setProperty("event.topics", new String[] { "sp/action/sync", "sp/action/cancel" });

		// Register the ConfigHandler as a service
		Class configHandlerInterface = cachedEventHandlerClass;
		if (configHandlerInterface == null) {
			configHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class configHandlerImpl;
		if (cachedConfigHandlerClass == null) {
			configHandlerImpl = cachedConfigHandlerClass = classForName("com.torsavio.sync.handler.ConfigHandler");
		} else
			configHandlerImpl = cachedConfigHandlerClass;
		sref = bc.registerService(configHandlerInterface.getName(), configHandlerImpl.getName());
		// sp/action/cancel appears here too, so a cancel reaches this handler alongside the other
		// cancel subscribers.
		sref.setProperty("event.topics", new String[] { "sp/action/changePin", "sp/action/changeMdn", "sp/action/reset",
				"sp/action/cancel", "sp/action/requestPIN" });

		// Register the DataclassConfigHandler as a service
		Class dataclassConfigHandlerInterface = cachedEventHandlerClass;
		if (dataclassConfigHandlerInterface == null) {
			dataclassConfigHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class dataclassConfigHandlerImpl;
		if (cachedDataclassConfigHandlerClass == null) {
			dataclassConfigHandlerImpl = cachedDataclassConfigHandlerClass = classForName("com.torsavio.sync.handler.DataclassConfigHandler");
		} else
			dataclassConfigHandlerImpl = cachedDataclassConfigHandlerClass;
		sref = bc.registerService(dataclassConfigHandlerInterface.getName(), dataclassConfigHandlerImpl.getName());
		// Two of the topics come from DataclassConfigHandler constants rather than literals, so
		// their strings are defined in that class.
		sref.setProperty("event.topics",
				new String[] { "sp/action/applyDataclassSettings", DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE,
						DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, "sp/action/cancel" });

		// Register the DataclassStatisticsHandler as a service
		Class dataclassStatisticsHandlerInterface = cachedEventHandlerClass;
		if (dataclassStatisticsHandlerInterface == null) {
			dataclassStatisticsHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class dataclassStatisticsHandlerImpl;
		if (cachedDataclassStatisticsHandlerClass == null) {
			dataclassStatisticsHandlerImpl = cachedDataclassStatisticsHandlerClass = classForName("com.torsavio.sync.handler.DataclassStatisticsHandler");
		} else
			dataclassStatisticsHandlerImpl = cachedDataclassStatisticsHandlerClass;
		sref = bc.registerService(dataclassStatisticsHandlerInterface.getName(), dataclassStatisticsHandlerImpl.getName());
		sref.setProperty("event.topics",
				new String[] { "sp/action/sync", "sp/action/updateItemsCountDataclassStatistics" });
		// Only this registration and the post-stage RetryHandler set event.handle.fail.events to
		// true.
		sref.setProperty("event.handle.fail.events", Boolean.TRUE);
		sref.setServiceRanking(-5);

		// High priority AuthErrorHandler as a handler to preprocess events
		Class preAuthErrorHandlerInterface = cachedEventHandlerClass;
		if (preAuthErrorHandlerInterface == null) {
			preAuthErrorHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class preAuthErrorHandlerImpl;
		if (cachedAuthErrorHandlerClass == null) {
			preAuthErrorHandlerImpl = cachedAuthErrorHandlerClass = classForName("com.torsavio.sync.handler.AuthErrorHandler");
		} else
			preAuthErrorHandlerImpl = cachedAuthErrorHandlerClass;
		// The AuthErrorHandler class is registered twice, differing only in the stage constant and
		// ranking; with identical topic lists, the pre instance at 50 and the post instance at -50
		// bracket every other ranking set in this method on those topics.
		sref = bc.registerService(preAuthErrorHandlerInterface.getName(), preAuthErrorHandlerImpl.getName(), null,
				0, AuthErrorHandler.STAGE_PRE);
		// Keep this list equal to the post-stage list below; a topic in only one of them would get
		// the pre-stage or post-stage registration without the other.
		sref.setProperty("event.topics",
				new String[] { "sp/action/applySettings", "sp/action/undoSettings", "sp/action/checkAccount",
						"sp/action/sync", "sp/action/updateItemsCountDataclassStatistics", "sp/action/verify" });
		sref.setServiceRanking(50);

		// Low priority AuthErrorHandler as a handler to postprocess events
		Class postAuthErrorHandlerInterface = cachedEventHandlerClass;
		if (postAuthErrorHandlerInterface == null) {
			postAuthErrorHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class postAuthErrorHandlerImpl;
		if (cachedAuthErrorHandlerClass == null) {
			postAuthErrorHandlerImpl = cachedAuthErrorHandlerClass = classForName("com.torsavio.sync.handler.AuthErrorHandler");
		} else
			postAuthErrorHandlerImpl = cachedAuthErrorHandlerClass;
		sref = bc.registerService(postAuthErrorHandlerInterface.getName(), postAuthErrorHandlerImpl.getName(), null,
				0, AuthErrorHandler.STAGE_POST);
		sref.setProperty("event.topics",
				new String[] { "sp/action/applySettings", "sp/action/undoSettings", "sp/action/checkAccount",
						"sp/action/sync", "sp/action/updateItemsCountDataclassStatistics", "sp/action/verify" });
		sref.setServiceRanking(-50);

		// High priority RetryHandler as a handler to preprocess events
		Class preRetryHandlerInterface = cachedEventHandlerClass;
		if (preRetryHandlerInterface == null) {
			preRetryHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class preRetryHandlerImpl;
		if (cachedRetryHandlerClass == null) {
			preRetryHandlerImpl = cachedRetryHandlerClass = classForName("com.torsavio.sync.handler.RetryHandler");
		} else
			preRetryHandlerImpl = cachedRetryHandlerClass;
		// Pre-retry at 40 sits just below the pre-stage AuthErrorHandler at 50 on sp/action/sync,
		// and post-retry at -40 just above the post-stage one at -50, so the retry pair is nested
		// inside the auth pair by ranking.
		sref = bc.registerService(preRetryHandlerInterface.getName(), preRetryHandlerImpl.getName(), null,
				0, RetryHandler.STAGE_PRE_RETRY);
		// Only sp/action/sync is routed to the retry stages; the other topics the AuthErrorHandler
		// stages take get no retry registration.
		sref.setProperty("event.topics", new String[] { "sp/action/sync" });
		sref.setServiceRanking(40);

		// Low priority RetryHandler as a handler to postprocess events
		Class postRetryHandlerInterface = cachedEventHandlerClass;
		if (postRetryHandlerInterface == null) {
			postRetryHandlerInterface = cachedEventHandlerClass = classForName("com.torsavio.dsp.service.event.EventHandler");
		}
		Class postRetryHandlerImpl;
		if (cachedRetryHandlerClass == null) {
			postRetryHandlerImpl = cachedRetryHandlerClass = classForName("com.torsavio.sync.handler.RetryHandler");
		} else
			postRetryHandlerImpl = cachedRetryHandlerClass;
		sref = bc.registerService(postRetryHandlerInterface.getName(), postRetryHandlerImpl.getName(), null,
				0, RetryHandler.STAGE_POST_RETRY);
		sref.setProperty("event.topics", new String[] { "sp/action/sync" });
		sref.setProperty("event.handle.fail.events", Boolean.TRUE);
		sref.setServiceRanking(-40);

		// Added only after every registration above, so by the time bundleEvent can send
		// sp/action/init, InitHandler and VerificationHandler are already subscribed to it.
		bc.addBundleListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torsavio.dsp.framework.BundleActivator#stop(com.torsavio.dsp.framework
	 * .BundleContext)
	 */

	public void stop(BundleContext context) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torsavio.dsp.framework.BundleListener#bundleEvent(int,
	 * com.torsavio.dsp.framework.Bundle, java.lang.Throwable)
	 */
	public void bundleEvent(int type, Bundle bundle, Throwable throwable) {
		// Acts only when the bundle id is 0 and the event type is 2; any other bundle or type is
		// ignored. The init event it sends passes null for its other three arguments.
		if ((bundle.getId() == 0) && (type == 2)) {
			// Init needs to be called when core is loaded
			bundle.getContext().sendEvent(new Event("sp/action/init", null, null, null));
		}
	}
}
