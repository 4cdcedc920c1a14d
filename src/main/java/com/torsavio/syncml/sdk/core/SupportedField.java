package com.torsavio.syncml.sdk.core;

import java.util.Vector;

/**
 * One property a content type supports, as the device information lists it: name, limits,
 * allowed values, TYPE parameters, sub-fields and per-parameter occurrence limits.
 */
public class SupportedField {
	/**
	 * How often the property may occur with a given set of parameters.
	 */
	public static class FieldOccurrences {
		private final String[] params;
		private final int occurs;

		public FieldOccurrences(String[] params, int occurs) {
			this.params = params;
			this.occurs = occurs;
		}

		public String[] getParams() {
			return params;
		}

		public int getOccurs() {
			return occurs;
		}
	}

	private final String name;
	private final int maxSize;
	private final boolean mayTruncate;
	private final int maxOccurs;
	private Vector values;
	private Vector params;
	private Object subFields;
	private Vector propsOccurs;

	/**
	 * maxSize and maxOccurs of zero or less mean "no limit".
	 */
	public SupportedField(String name, int maxSize, boolean mayTruncate, int maxOccurs) {
		this.name = name;
		this.maxSize = maxSize;
		this.mayTruncate = mayTruncate;
		this.maxOccurs = maxOccurs;
	}

	public String getName() {
		return name;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public boolean mayTruncate() {
		return mayTruncate;
	}

	public int getMaxOccurs() {
		return maxOccurs;
	}

	/** Allowed values (String), or null. */
	public Vector getValues() {
		return values;
	}

	public void setValues(Vector values) {
		this.values = values;
	}

	/** TYPE parameter combinations (String[]), or null. */
	public Vector getParams() {
		return params;
	}

	public void setParams(Vector params) {
		this.params = params;
	}

	/** Written through its toString(), or null. */
	public Object getSubFields() {
		return subFields;
	}

	public void setSubFields(Object subFields) {
		this.subFields = subFields;
	}

	/** FieldOccurrences, or null. */
	public Vector getPropsOccurs() {
		return propsOccurs;
	}

	public void setPropsOccurs(Vector propsOccurs) {
		this.propsOccurs = propsOccurs;
	}
}
