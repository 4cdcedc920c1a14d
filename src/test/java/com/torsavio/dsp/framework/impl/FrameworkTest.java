/*
 * Boots the framework by class name and checks three behaviours of its service registry. The first
 * is event dispatch ordered by ranking and filtered by topic and by a failed result. The second is
 * lookup that either makes a new object on each call or shares one per group. The third is
 * getProperty, which asks SystemInfo services in ranking order until one answers. Handlers record
 * themselves in a shared list, and the dispatch test compares that list with the expected order.
 */
package com.torsavio.dsp.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torsavio.android.xml.handler.XMLHandlerImpl;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.systeminfo.SystemInfo;
import com.torsavio.sync.service.session.Session;
import com.torsavio.sync.service.wsg.XMLHandler;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The framework booted the way SyncManagerImpl boots it: created by class name, services
 * registered on the system bundle's context.
 */
public class FrameworkTest {
	private BundleContext fContext;

	/**
	 * Handler names in call order; the dispatch test compares its toString with the expected list.
	 */
	private final List<String> fCalls = Collections.synchronizedList(new Vector<String>());

	@Before
	public void boot() throws Exception {
		SystemBundle system = (SystemBundle) Class.forName(Framework.class.getName()).newInstance();
		system.init(new Hashtable<String, Object>());
		fContext = system.getContext();
		fContext.registerService(EventAdmin.class.getName(), EventAdminImpl.class.getName());
	}

	/** Records its name; a failing one leaves a failed result, a nesting one sends "inner" first. */
	private ServiceReference handler(final String name, int ranking, boolean handlesFailed, String... topics) {
		EventHandler handler = new EventHandler() {
			public void handleEvent(Event event, ServiceReference reference) {
				// A handler handed a reference to another object logs that fact, so the expected
				// list also proves each handler receives its own reference.
				fCalls.add(name + (reference.getService() == this ? "" : " with a foreign reference"));
				if (name.equals("nesting")) {
					// The nested send runs inner to completion before this call returns, which
					// puts inner right after nesting in the list; the failed result is set only
					// afterwards.
					fContext.sendEvent(new Event("inner", null, null, null));
					event.setResult(new Event("done", null, null, Event.RESULT_FAILED, null));
				}
			}
		};
		ServiceReference reference = fContext.registerService(EventHandler.class.getName(), handler);
		reference.setProperty("event.topics", topics);
		if (handlesFailed) {
			reference.setProperty("event.handle.fail.events", Boolean.TRUE);
		}
		reference.setServiceRanking(ranking);
		return reference;
	}

	@Test
	public void handlersRunByRankingAndAFailedResultSkipsThoseNotHandlingFailures() {
		handler("post", -10, true, "sp/action/sync");
		handler("nesting", 0, false, "sp/action/sync");
		handler("skipped after failure", -5, false, "sp/action/sync");
		// Lists its topic twice, yet must be called only once.
		handler("top", 100, false, "sp/action/sync", "sp/action/sync");
		handler("other topic", 1000, true, "sp/action/syncX");
		handler("inner", 0, false, "inner");
		handler("tie after top", 100, false, "sp/action/sync");
		// A handler registered under a class name that cannot be loaded, ranked 50, must be
		// skipped without stopping dispatch.
		ServiceReference missing = fContext.registerService(EventHandler.class.getName(), "com.torsavio.NoSuchHandler");
		missing.setProperty("event.topics", new String[] { "sp/action/sync" });
		missing.setServiceRanking(50);

		Event event = new Event("sp/action/sync", null, null, null);
		fContext.sendEvent(event);

		// Trace: top and tie after top share ranking 100 and run in registration order, and the
		// unloadable one adds nothing. Nesting and its inner follow. The failed result then skips
		// skipped after failure (-5) but not post (-10). Other topic's syncX never matches.
		assertEquals("[top, tie after top, nesting, inner, post]", fCalls.toString());
		assertEquals(Event.RESULT_FAILED, event.getResult().getOperationResult());
	}

	@Test
	public void aServiceFactoryGivesANewObjectPerLookupWhileGroupZeroSharesOne() {
		fContext.registerService(XMLHandler.class.getName(), XMLHandlerImpl.class.getName());
		Object first = fContext.getService(XMLHandler.class.getName());
		// Registering by class name yields a fresh XMLHandlerImpl on each getService call.
		assertNotSame(first, fContext.getService(XMLHandler.class.getName()));
		assertEquals(XMLHandlerImpl.class, first.getClass());

		ServiceReference session = fContext.registerService(Session.class.getName(), Session.class.getName(), null, 0);
		ServiceReference info = fContext.registerService(SystemInfo.class.getName(), Session.class.getName(), null, 0);
		ServiceReference own = fContext.registerService("own", Session.class.getName(), null, -1);
		// Group 0 shares one Session between two service names, while group -1 gets its own.
		assertSame(session.getService(), info.getService());
		assertNotSame(session.getService(), own.getService());
	}

	@Test
	public void getPropertyFallsThroughTheSystemInfoServicesByRanking() {
		// Session answers nothing before its preferences exist, as at boot.
		fContext.registerService(SystemInfo.class.getName(), Session.class.getName(), null, 0)
				.setServiceRanking(Integer.MAX_VALUE);
		fContext.registerService(SystemInfo.class.getName(), info("device_model", "device")).setServiceRanking(-5);
		fContext.registerService(SystemInfo.class.getName(), info("platform", "asset")).setServiceRanking(1000);
		fContext.registerService(SystemInfo.class.getName(), info("platform", "low"));

		// Session ranks highest but answers null, so lookup goes on. For platform, the 1000-ranked
		// service beats the one at default ranking. device_model is reached at -5, and firmware,
		// answered by none, gives null.
		assertEquals("asset", fContext.getProperty("platform"));
		assertEquals("device", fContext.getProperty("device_model"));
		assertNull(fContext.getProperty("firmware"));
	}

	private static SystemInfo info(final String key, final String value) {
		return new SystemInfo() {
			public String getProperty(String name) {
				// Answers only its one key and null for any other, so the fall-through is visible.
				return key.equals(name) ? value : null;
			}
		};
	}
}
