/*
 * Carries a client error as a checked Android exception, with a numeric code, a message and,
 * optionally, the OperationResult or account name tied to the failure. Each constructor fills only
 * its own fields, and the rest keep their defaults: code 0 and a null message, result or account
 * name. Callers of the getters must allow for those defaults.
 */
package com.torsavio.android.sync.baclient;

import android.util.AndroidException;

import com.torsavio.android.sync.rpc.OperationResult;

public class BAException extends AndroidException {

	private static final long serialVersionUID = 1L;
	private int errorCode;
	private String errorMessage;
	private OperationResult operationResult = null;
	private String accountName= null;

	
	/**
	 * Throwable builds getMessage from the wrapped cause, but errorMessage stays null and
	 * errorCode stays 0 here.
	 */
	public BAException(Exception ex){
		super(ex);
	}
	 
    public BAException(String message) { 
          super(message);
          errorMessage = message;
          
    } 
    
    public BAException(String message, int errorCode) { 
        super(message);
        this.errorCode = errorCode;
        errorMessage = message;
  } 
    
    public BAException(String message, int errorCode, OperationResult result) { 
        super(message);
        this.errorCode = errorCode;
        errorMessage = message;
        operationResult = result;
  } 

    
    public BAException(String message, int errorCode, String accountName) { 
        super(message);
        this.errorCode = errorCode;
        errorMessage = message;
        this.accountName = accountName;
  } 
    /**
     * Gets the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the error code.
     */
    public void setErrorCode(int statusCode) {
        this.errorCode = statusCode;
    }
    
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Only getErrorMessage sees this change; the detail message given to super at construction
     * stays the same.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public String getAccountName() {
        return accountName;
    }
}
