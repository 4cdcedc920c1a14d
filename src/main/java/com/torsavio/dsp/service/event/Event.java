package com.torsavio.dsp.service.event;

import java.util.Hashtable;

/**
 * Represents the Event object.
 */
public class Event {
	
	/**
	 * Event operation result code success.
	 */
	public static final int RESULT_SUCCEEDED = 0;
	
	/**
	 * Event operation result code cancelled.
	 */
	public static final int RESULT_CANCELLED = 2;
	
	/**
	 * Event operation result code failed.
	 */
	public static final int RESULT_FAILED = 3;
	
	/**
	 * Default state of an operation before it is completed.
	 */
	public static final int RESULT_NOT_COMPLETED = 1;
	
	/**
	 * Parameter key for storing the unique ID.
	 */
	public static final String OPERATION_UNIQUE_TOKEN = "id";
	
	/**
	 * Parameter key for storing the result code.
	 */
	public static final String OPERATION_RESULT_CODE = "resultCode";
	
	/**
	 * Parameter key for storing the exception.
	 */
	public static final String OPERATION_EXCEPTION = "exception";
	
	/**
	 * Parameter key for storing the account name.
	 */
	public static final String OPERATION_ACCOUNT_NAME = "accountName";
	
	/**
	 * Constant for time to wait before client retries operation.
	 */
	public final static String RETRY_AFTER_TIME = "RETRY_AFTER_TIME";

	/**
	 * Held by reference, not copied: the constructor and setProperties store the caller's table as
	 * is, and setProperty then writes into that same table. It stays null until one of these
	 * supplies or creates it, so getProperties can return null.
	 */
	private Hashtable fProperties;
	/**
	 * Another Event linked as the outcome of this one. No constructor sets it, so it is null until
	 * setResult is called.
	 */
	private Event fResult;
	/**
	 * An Event made with the no-argument constructor starts at 0, which equals RESULT_SUCCEEDED.
	 * Only the four-argument constructor starts at RESULT_NOT_COMPLETED.
	 */
	private int fOperationResult;
	private String fTopic;
	private Object fProgressListener;
	private Object fData;
	
	/**
	 * Every field starts null or 0, so properties, topic and data must be set before use.
	 */
	public Event() {
	}

	/**
	 * Returns the OperationResult of the Event.
	 * 
	 * @return The Event's operation result.
	 */
	public int getOperationResult() {
		return fOperationResult;
	}

	/**
	 * Creates an event with the given operation result.
	 * 
	 * @param topic
	 *            The event's topic.
	 * @param data
	 *            The event's data.
	 * @param properties
	 *            The event's properties.
	 * @param operationResult
	 *            The initial operation result.
	 * @param progressListener
	 *            Progress listener, which receives information about the event being processed.
	 */
	public Event(String topic, Object data, Hashtable properties, int operationResult, Object progressListener) {
		this.fTopic = topic;
		this.fData = data;
		this.fProperties = properties;
		this.fOperationResult = operationResult;
		this.fProgressListener = progressListener;
	}


	/**
	 * Creates an event whose operation result is {@link #RESULT_NOT_COMPLETED}.
	 * 
	 * @param topic
	 *            The event's topic.
	 * @param data
	 *            The event's data.
	 * @param properties
	 *            The event's properties.
	 * @param progressListener
	 *            Progress listener, which receives information about the event being processed.
	 */	
	public Event(String topic, Object data, Hashtable properties, Object progressListener) {
		// Chains to the full constructor so both paths assign the same fields.
		this(topic, data, properties, RESULT_NOT_COMPLETED, progressListener);
	}

	/**
	 * Returns the event's properties
	 * 
	 * @return hashtable that stores the properties.
	 */
	public Hashtable getProperties() {
		return fProperties;
	}

	/**
	 * Sets a property to describe an aspect of the event request that is not covered by the 'data' object.
	 * 
	 * @param key
	 *            Property's name for later reference.
	 * 
	 * @param value
	 *            Any object associated with this property.
	 */
	public void setProperty(String key, Object value) {
		// A table is created only on the first write. Reads go through getPropertyByName, which
		// treats a missing table as no properties.
		if (fProperties == null) {
			fProperties = new Hashtable();
		}
		// Hashtable rejects a null key or null value with NullPointerException. To clear a
		// property, remove it from the table instead.
		fProperties.put(key, value);

	}

	/**
	 * Returns a property of the event object.
	 * 
	 * @param name
	 *            Name of the property.
	 * 
	 * @return The property's value, or null if it is not set.
	 */
	public Object getPropertyByName(String name) {

		// A missing table and a missing key both give null, so the two cases look the same to
		// callers.
		return fProperties == null ? null : fProperties.get(name);
	}

	public Event getResult() {
		return fResult;
	}

	/**
	 * Sets the result of this event.
	 * 
	 * @param result object that contains the event's status.
	 */
	public void setResult(Event result) {
		this.fResult = result;
	}

	/**
	 * Set additional operation result information.
	 * 
	 * @param result The operation result.
	 * @see Event#RESULT_CANCELLED
	 * @see Event#RESULT_FAILED
	 * @see Event#RESULT_NOT_COMPLETED
	 * @see Event#RESULT_SUCCEEDED
	 */
	public void setOperationResult(int result) {
		this.fOperationResult = result;

	}

	/**
	 * Returns the event's topic.
	 * 
	 * @return the event topic.
	 */
	public String getTopic() {
		return fTopic;
	}

	/**
	 * Sets the event's topic.
	 * 
	 * @param topic
	 *            for the event.
	 */
	public void setTopic(String topic) {
		this.fTopic = topic;
	}

	/**
	 * Gets the event's data.
	 * 
	 * @return event's data.
	 */
	public Object getData() {
		return fData;
	}

	/**
	 * Sets the event's data.
	 * 
	 * @param data
	 *            to associate with this event.
	 */
	public void setData(Object data) {
		this.fData = data;
	}

	/**
	 *  Sets the event's properties.
	 *  
	 * @param props The properties table
	 */
	public void setProperties(Hashtable props) {
		this.fProperties = props;
	}

	/**
	 * Returns the progress listener assigned to this event
	 * 
	 * @return progress listener
	 */
	public Object getProgressListener() {
		return fProgressListener;
	}

	/**
	 * The parameter has the same name as the field, so "this." is what makes the assignment reach
	 * the field.
	 */
	public void setProgressListener(Object fProgressListener) {
		this.fProgressListener = fProgressListener;
	}


}
