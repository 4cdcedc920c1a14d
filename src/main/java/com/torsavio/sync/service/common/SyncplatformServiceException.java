package com.torsavio.sync.service.common;

import com.torsavio.syncml.sdk.F1Exception;

import java.util.Hashtable;

/**
 * This class SyncplatformServiceException defines exception to be thrown by the service.
 * 
 */
public class SyncplatformServiceException extends F1Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Separate from the severity passed to F1Exception. Callers branch on this value, which is
	 * drawn from ErrorCodes.
	 */
	private int fErrorCode;
	
	/**
	 * Stays null until setExceptionProperties is called, so readers must allow for a null table.
	 */
	private Hashtable exceptionProperties = null;

	/**
	 * Create a new exception, without specifying the details.
	 */
    public SyncplatformServiceException(int errorCode) {
        // Passes no message, cause or severity to F1Exception; only the error code is kept.
        super();
        fErrorCode = errorCode;
    }

    /**
	 * Create a new exception with a message, an error code, error severity, and a cause.
	 * @param message a message describing the exception that occurred.
     * @param severity the severity of the exception.
	 */
	public SyncplatformServiceException(int errorCode, String message, int severity, Throwable throwable) {
		super(message, throwable, severity);
		fErrorCode = errorCode;
	}

    /**
     * Create a new exception with a message, an error code, and a severity.
     * @param severity the severity of the exception.
     */
    public SyncplatformServiceException(int errorCode, String message, int severity) {
        this(errorCode, message, severity, null);
    }

    /**
	 * Create a new exception with a message and an error code.
	 */
	public SyncplatformServiceException(int errorCode, String message) {
		// Severity defaults to 0 and the cause to null.
		this(errorCode, message, 0);
	}

	/**
	 * Returns the error code.
	 * 
	 * @return the error code.
	 */
	public int getErrorCode() {
		return fErrorCode;
	}

	/**
	 * Returns the name of this exception.
     */
    protected String getName() {
        return "SyncplatformServiceException";
    }

    /**
     * Set Hashtable to the exception
     */
    public void setExceptionProperties(Hashtable exceptionProps) {
    	// Keeps the caller's table itself, so later changes to it show through
    	// getExceptionProperties.
    	this.exceptionProperties = exceptionProps;
    	
    }
    
    /**
     * Get Hashtable of the exception
     */
    public Hashtable getExceptionProperties() {
    	return this.exceptionProperties;	
    }


}
