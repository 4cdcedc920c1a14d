package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The framework, which is also the system bundle (id 0) and its only bundle. Events go to the
 * registered EventAdmin; properties come from the registered SystemInfo services.
 */
public class Framework implements SystemBundle {
	public static final String SYSTEM_BUNDLE_ACTIVATORS = "systembundle.activators";

	/**
	 * The bundle event sent to the bundle listeners once the system bundle has started.
	 */
	public static final int BUNDLE_STARTED = 2;

	private Hashtable<String, Object> fConfig;

	private ServiceRegistry fServiceRegistry;

	private BundleContext fContext;

	private final Vector fBundleListeners = new Vector();

	public void init(Hashtable<String, Object> config) throws Exception {
		fConfig = config;
		fServiceRegistry = new ServiceRegistry();
		fContext = new BundleContextImpl(this, this);
	}

	/**
	 * Starts the configured activators in their order, then tells the bundle listeners.
	 */
	public void start() throws Exception {
		Vector activators = getActivators();

		for (int i = 0; i < activators.size(); i++) {
			((BundleActivator) activators.elementAt(i)).start(fContext);
		}
		Object[] listeners = fBundleListeners.toArray();

		for (int i = 0; i < listeners.length; i++) {
			((BundleListener) listeners[i]).bundleEvent(BUNDLE_STARTED, this, null);
		}
	}

	/**
	 * Stops the configured activators in reverse order.
	 */
	public void stop() throws Exception {
		Vector activators = getActivators();

		for (int i = activators.size() - 1; i >= 0; i--) {
			((BundleActivator) activators.elementAt(i)).stop(fContext);
		}
	}

	private Vector getActivators() {
		Object activators = (fConfig != null) ? fConfig.get(SYSTEM_BUNDLE_ACTIVATORS) : null;

		return (activators instanceof Vector) ? (Vector) activators : new Vector();
	}

	public int getId() {
		return 0;
	}

	public BundleContext getContext() {
		return fContext;
	}

	Bundle getBundle(int id) {
		return (id == getId()) ? this : null;
	}

	Bundle[] getBundles() {
		return new Bundle[] { this };
	}

	/**
	 * Asks the SystemInfo services from the highest ranking down; the first answer that is not
	 * null wins. A service that fails to answer is passed over.
	 */
	String getProperty(String key) {
		ServiceReference[] references = fServiceRegistry.getServiceReferences(this, SystemInfo.class.getName());

		for (int i = 0; i < references.length; i++) {
			try {
				Object systemInfo = references[i].getService();

				if (systemInfo instanceof SystemInfo) {
					String value = ((SystemInfo) systemInfo).getProperty(key);

					if (value != null) {
						return value;
					}
				}
			} catch (Exception e) {
				// e.g. Session before its preferences exist
			}
		}
		return null;
	}

	ServiceRegistry getServiceRegistry() {
		return fServiceRegistry;
	}

	void addBundleListener(Bundle bundle, BundleListener listener) {
		fBundleListeners.addElement(listener);
	}

	void removeBundleListener(Bundle bundle, BundleListener listener) {
		fBundleListeners.removeElement(listener);
	}

	void postEvent(Bundle bundle, Event event) {
		getEventAdmin().postEvent(event);
	}

	void sendEvent(Bundle bundle, Event event) {
		getEventAdmin().sendEvent(event);
	}

	private EventAdmin getEventAdmin() {
		return (EventAdmin) fContext.getService(EventAdmin.class.getName());
	}
}
