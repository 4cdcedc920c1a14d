package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.ServiceListener;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the service references. Under each name they are kept by descending ranking, equal
 * rankings in registration order, so the first one is the one getServiceReference returns.
 */
public class ServiceRegistry {
	/**
	 * Held while a reference instantiates its service, so that references of one group create one
	 * instance of a class between them.
	 */
	public final Object SERVICE_INSTANTIATION_LOCK = new Object();

	// service name -> Vector of ServiceReferenceImpl in ranking order
	private final Hashtable fReferencesByName = new Hashtable();

	// every reference, in registration order
	private final Vector fReferences = new Vector();

	private final Vector fServiceListeners = new Vector();

	private int fNextServiceId;

	/**
	 * service is either the object itself or the class name of a service that is created on the
	 * first getService(). Null properties give an empty table.
	 */
	public synchronized ServiceReference registerService(Bundle bundle, String name, Object service,
			Hashtable properties, int serviceGroupId, String servicePid) {
		ServiceReferenceImpl reference = new ServiceReferenceImpl(serviceGroupId, fNextServiceId++, name, service,
				bundle, (properties != null ? properties : new Hashtable()), this, servicePid);

		fReferences.addElement(reference);
		insertByRanking(getReferences(name), reference);

		return reference;
	}

	public synchronized void unregisterService(Bundle bundle, ServiceReference reference) {
		fReferences.removeElement(reference);
		getReferences(reference.getServiceName()).removeElement(reference);
	}

	public synchronized ServiceReference getServiceReferenceByPid(Bundle bundle, String servicePid) {
		for (int i = 0; i < fReferences.size(); i++) {
			ServiceReference reference = (ServiceReference) fReferences.elementAt(i);

			if (servicePid != null && servicePid.equals(reference.getServicePid())) {
				return reference;
			}
		}
		return null;
	}

	/**
	 * The top-ranked reference of that name, or null.
	 */
	public synchronized ServiceReference getServiceReference(Bundle bundle, String name) {
		Vector references = getReferences(name);

		return references.isEmpty() ? null : (ServiceReference) references.firstElement();
	}

	/**
	 * All references of that name in ranking order; an empty array when there are none.
	 */
	public synchronized ServiceReference[] getServiceReferences(Bundle bundle, String name) {
		Vector references = getReferences(name);
		ServiceReference[] result = new ServiceReference[references.size()];

		references.copyInto(result);
		return result;
	}

	public void addServiceListener(Bundle bundle, ServiceListener listener) {
		fServiceListeners.addElement(listener);
	}

	public void removeServiceListener(Bundle bundle, ServiceListener listener) {
		fServiceListeners.removeElement(listener);
	}

	/**
	 * The instance that a reference of the same group already holds for the same class, or null.
	 * SERVICE_NULL_GROUP_ID never shares.
	 */
	synchronized Object getEqualsService(Object service, int serviceGroupId) {
		if (serviceGroupId != ServiceReference.SERVICE_NULL_GROUP_ID) {
			for (int i = 0; i < fReferences.size(); i++) {
				ServiceReferenceImpl reference = (ServiceReferenceImpl) fReferences.elementAt(i);

				if (reference.isServiceInstanceEqualsTo(service, serviceGroupId)) {
					return reference.getService();
				}
			}
		}
		return null;
	}

	/**
	 * Moves the reference to its place after its ranking changed.
	 */
	synchronized void placeReferenceByRanking(String name, ServiceReferenceImpl reference) {
		Vector references = getReferences(name);

		if (references.removeElement(reference)) {
			insertByRanking(references, reference);
		}
	}

	private Vector getReferences(String name) {
		Vector references = (Vector) fReferencesByName.get(name);

		if (references == null) {
			references = new Vector();
			fReferencesByName.put(name, references);
		}
		return references;
	}

	private static void insertByRanking(Vector references, ServiceReferenceImpl reference) {
		int index = 0;

		while (index < references.size() && isBefore((ServiceReference) references.elementAt(index), reference)) {
			index++;
		}
		references.insertElementAt(reference, index);
	}

	private static boolean isBefore(ServiceReference first, ServiceReference second) {
		return first.getServiceRanking() > second.getServiceRanking()
				|| (first.getServiceRanking() == second.getServiceRanking() && first.getServiceId() < second.getServiceId());
	}
}
