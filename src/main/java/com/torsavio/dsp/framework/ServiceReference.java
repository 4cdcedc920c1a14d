/*
 * Declares a handle on one registered service: its properties, ids, name, pid, ranking, owning
 * bundle and the service object.
 */
package com.torsavio.dsp.framework;

public interface ServiceReference {
	/**
	 * Group id meaning no group, which blocks class-name matching between references.
	 */
	public static final int SERVICE_NULL_GROUP_ID = -1;
	
	Object getProperty(String key);

	void setProperty(String key, Object value);

	Object getService();

	void ungetService();

	Bundle getBundle();

	Bundle[] getUsingBundles();

	int getServiceId();

	String getServiceName();

	int getServiceGroupId();

	int getServiceRanking();

	void setServiceRanking(int ranking);

	String getServicePid();

	Object getService(String serviceInstanceCode);
}
