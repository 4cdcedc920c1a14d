/*
 * Declares what a bundle can ask of the framework: other bundles, framework properties, lookup and
 * registration of services, bundle and service listeners, and event delivery.
 */
package com.torsavio.dsp.framework;

import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public interface BundleContext {
	Bundle getBundle();

	Bundle getBundle(int id);

	Bundle[] getBundles();

	String getProperty(String key);

	ServiceReference getServiceReferenceByPid(String servicePid);

	ServiceReference getServiceReference(String name);

	ServiceReference[] getServiceReferences(String name);

	/**
	 * BundleContextImpl looks this up through getServiceReference, by service name, despite the
	 * parameter name.
	 */
	Object getService(String servicePid);
	
	Object getService(String servicePid, String serviceInstanceCode);
	
	/**
	 * In BundleContextImpl the shorter overloads fill in SERVICE_NULL_GROUP_ID and a null pid.
	 */
	ServiceReference registerService(String name, Object service, Hashtable properties, int serviceGroupId, String servicePid);
	
	ServiceReference registerService(String name, Object service, Hashtable properties, int serviceGroupId);
	
	ServiceReference registerService(String name, Object service,
			Hashtable properties);

	ServiceReference registerService(String name, Object service);

	void unregisterService(ServiceReference reference);

	void addBundleListener(BundleListener listener);

	void removeBundleListener(BundleListener listener);

	void addServiceListener(ServiceListener listener);

	void removeServiceListener(ServiceListener listener);

	void postEvent(Event event);

	void sendEvent(Event event);
}
