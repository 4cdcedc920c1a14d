/*
 * Holds one registered service, which starts as a class name string and becomes an object on the
 * first getService. Creation runs under the registry's instantiation lock: the registry is first
 * asked for an equal instance in the same group so one object can be shared, otherwise the class
 * is loaded, started if it is a BundleActivator, and stored. A ServiceFactory hands out its own
 * object per call, and a ServiceInstanceFactory an instance per code. A ranking change asks the
 * registry to reposition the reference.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.framework.ServiceInstanceFactory;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Hashtable;

public class ServiceReferenceImpl implements ServiceReference {
	private final int fId;

	private final int fGroupId;

	private final String fPid;

	private final String fName;

	private final Bundle fBundle;

	/**
	 * Once instantiated, either the created object or one shared by the registry.
	 */
	private Object fService;

	private Hashtable fProperties;

	private final ServiceRegistry fServiceRegistry;

	/**
	 * Starts at 0 until setServiceRanking changes it.
	 */
	private int fRanking;

	public ServiceReferenceImpl(int groupId, int id, String name, Object service, Bundle bundle, Hashtable properties,
			ServiceRegistry serviceRegistry, String pid) {
		fGroupId = groupId;

		fPid = pid;

		fId = id;

		fName = name;

		fBundle = bundle;

		fService = service;

		fProperties = properties;

		fServiceRegistry = serviceRegistry;
	}

	public Bundle getBundle() {
		return fBundle;
	}

	public Object getProperty(String key) {
		return fProperties.get(key);
	}

	public void setProperty(String key, Object value) {
		fProperties.put(key, value);
	}

	public Object getService() {
		if (!isServiceInstantiated()) {
			synchronized (fServiceRegistry.SERVICE_INSTANTIATION_LOCK) {
				Object equalsService = fServiceRegistry.getEqualsService(fService, getServiceGroupId());

				if (null == equalsService) {
					instantiateService();
				} else {
					fService = equalsService;
				}
			}
		}

		// If creation failed, fService is still the class name, so null is returned and the next
		// call tries again.
		if (!isServiceInstantiated()) {
			return null;
		}

		return (fService instanceof ServiceFactory) ? ((ServiceFactory)fService).getService() : fService;
	}
	
	public Object getService(String serviceInstanceCode) {
		Object service = getService();
		
		return (
				(service instanceof ServiceInstanceFactory) ? 
				((ServiceInstanceFactory) service).getInstance(serviceInstanceCode) :
				service
		);
	}

	private void instantiateService() {
		try {
			// Needs a class loadable here with a public no-argument constructor; any failure is
			// printed and swallowed.
			Object serviceObject = Class.forName((String)fService).newInstance();

			if (serviceObject instanceof BundleActivator) {
				((BundleActivator) serviceObject).start(fBundle.getContext());
			}

			fService = serviceObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getServiceGroupId() {
		return fGroupId;
	}

	/**
	 * Identical objects always match; otherwise both sides must share one group other than
	 * SERVICE_NULL_GROUP_ID, then class names are compared. Example: group 3 holding a com.x.A
	 * instance matches "com.x.A" asked for group 3, but not for group -1.
	 */
	public boolean isServiceInstanceEqualsTo(Object equalsService, int serviceGroupId) {
		if (isServiceInstantiated()) {
			if (equalsService == fService) {
				return true;
			} else {
				if (ServiceReference.SERVICE_NULL_GROUP_ID != fGroupId &&
					fGroupId == serviceGroupId) {
					if (equalsService instanceof String) {
						return fService.getClass().getName().equals((String) equalsService);
					} else {
						return fService.getClass().getName().equals(equalsService.getClass().getName());
					}
				}
			}
		}

		return false;
	}

	// until instantiated, fService holds the class name of the service
	private boolean isServiceInstantiated() {
		return !(fService instanceof String);
	}

	public Bundle[] getUsingBundles() {
		return null;
	}

	public void ungetService() {
	}

	public int getServiceId() {
		return fId;
	}

	public String getServiceName() {
		return fName;
	}

	public int getServiceRanking() {
		return fRanking;
	}

	public void setServiceRanking(int ranking) {
		// Setting the same ranking again skips the registry reordering.
		if (ranking != fRanking) {
			fRanking = ranking;
			
			fServiceRegistry.placeReferenceByRanking(fName, this);
		}
	}

	public String getServicePid() {
		return fPid;
	}
}
