package com.torsavio.dsp.framework;

/**
 * A service that gives one instance per instance code, e.g. one database per account.
 */
public interface ServiceInstanceFactory {
	Object getInstance(String serviceInstanceCode);
}
