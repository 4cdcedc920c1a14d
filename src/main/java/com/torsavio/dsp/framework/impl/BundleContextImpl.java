/*
 * Implements BundleContext for one bundle by forwarding each call to the Framework together with
 * the owning bundle, so the framework knows which bundle asked. Service lookup, registration and
 * service listeners go to the framework's service registry, while bundle lookup, properties,
 * bundle listeners and events go to the framework itself. The two getService methods resolve a
 * reference first and return null when none is found instead of calling into it. The
 * registerService overloads all funnel into the five-argument form, filling in defaults for the
 * group id and pid.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class BundleContextImpl implements BundleContext {
	/**
	 * Bundle this context acts for; passed as the caller to every registry or framework call that
	 * takes one.
	 */
	private Bundle fBundle;
	
	private Framework fFramework;
	
	public BundleContextImpl(Bundle bundle, Framework framework) {
		fBundle = bundle;
		
		fFramework = framework;
	}
	
	public Bundle getBundle() {
		return fBundle;
	}
	
	public Bundle getBundle(int id) {
		return fFramework.getBundle(id);
	}
	
	public Bundle[] getBundles() {
		return fFramework.getBundles();
	}
	
	public String getProperty(String key) {
		return fFramework.getProperty(key);
	}
	
	public ServiceReference getServiceReferenceByPid(String servicePid) {
		return fFramework.getServiceRegistry().getServiceReferenceByPid(getBundle(), servicePid);
	}

	public ServiceReference getServiceReference(String name) {
		return fFramework.getServiceRegistry().getServiceReference(getBundle(), name);
	}

	public ServiceReference[] getServiceReferences(String name) {
		return fFramework.getServiceRegistry().getServiceReferences(getBundle(), name);
	}

	/**
	 * Looks up by service name through getServiceReference, not by pid, and returns null instead
	 * of throwing when nothing is registered.
	 */
	public Object getService(String servicePid) {
		ServiceReference reference = getServiceReference(servicePid);
		
		return (null != reference ? reference.getService() : null);
	}
	
	/**
	 * The instance code reaches ServiceReference.getService(String), which in ServiceReferenceImpl
	 * asks a ServiceInstanceFactory for that instance.
	 */
	public Object getService(String servicePid, String serviceInstanceCode) {
		ServiceReference reference = getServiceReference(servicePid);
		
		return (null != reference ? reference.getService(serviceInstanceCode) : null);
	}
	
	/**
	 * Registers with no group and a null pid; registerService(name, service) reaches here with
	 * null properties.
	 */
	public ServiceReference registerService(String name, Object service, Hashtable properties) {
		return registerService(name, service, properties, ServiceReference.SERVICE_NULL_GROUP_ID, null);
	}
	
	public ServiceReference registerService(String name, Object service, Hashtable properties, int serviceGroupId) {
		return registerService(name, service, properties, serviceGroupId, null);
	}
	
	/**
	 * Each overload ends here, so this is the only call that reaches the registry.
	 */
	public ServiceReference registerService(String name, Object service, Hashtable properties, int serviceGroupId, String servicePid) {
		return fFramework.getServiceRegistry().registerService(getBundle(), name, service, properties, serviceGroupId, servicePid);
	}
 
	public ServiceReference registerService(String name, Object service) {
		return registerService(name, service, null);
	}
	 
	public void unregisterService(ServiceReference reference) {
		fFramework.getServiceRegistry().unregisterService(getBundle(), reference);
	}
 
	public void addBundleListener(BundleListener listener) {
		fFramework.addBundleListener(getBundle(), listener);
	}
	
	public void removeBundleListener(BundleListener listener) {
		fFramework.removeBundleListener(getBundle(), listener);
	}
	
	public void addServiceListener(ServiceListener listener) {
		fFramework.getServiceRegistry().addServiceListener(getBundle(), listener);
	}
	
	public void removeServiceListener(ServiceListener listener) {
		fFramework.getServiceRegistry().removeServiceListener(getBundle(), listener);
	}
	
	public void postEvent(Event event) {
		fFramework.postEvent(getBundle(), event);
	}
	
	public void sendEvent(Event event) {
		fFramework.sendEvent(getBundle(), event);
	}
}
