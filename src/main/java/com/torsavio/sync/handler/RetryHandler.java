/*
 * Handles two stages of an operation, telling them apart by the service PID of the delivering
 * reference and sharing state only through the "NeedRetry" and "network_retries_count_int"
 * preferences. Before the operation it clears "NeedRetry" and sets the retry count: an event whose
 * "retryEnabled" property is Boolean true is a retry and gets the configured count, and any other
 * event gets zero. After the operation it reloads the configured count. It then flags the result
 * for retry when the operation failed because the network was lost, unless the event is already a
 * retry or is a forced full sync.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;

public class RetryHandler extends AbstractHandler{

    public static final String REGISTERED_ALARM_TIME = "RetryHandler/registeredAlarmTime";

    public static final String FAILURE_RETRY = "failure.retry";
    public static final int RETRY_ALARM_ID = 785354678;

    /**
     * Both stage names are assigned exactly once, in the static initializer below, and are
     * compared with the service PID in handleEventInternal.
     */
    public static final String STAGE_PRE_RETRY;
    public static final String STAGE_POST_RETRY;
    /**
     * Caches the Class lookup so that the second stage name in the static initializer reuses the
     * first Class.forName result.
     */
    static Class classRetryHandler;
    static {

        // Builds the stage names from the class name, giving
        // "com.torsavio.sync.handler.RetryHandler/pre_retry" and ".../post_retry".
        StringBuffer buffer = new StringBuffer();
        Class handlerClass;
        if(classRetryHandler == null)
            handlerClass = classRetryHandler = classForName("com.torsavio.sync.handler.RetryHandler");
        else
            handlerClass = classRetryHandler;
        STAGE_PRE_RETRY = buffer.append(handlerClass.getName()).append("/pre_retry").toString();
        buffer = new StringBuffer();
        if(classRetryHandler == null)
        {
            handlerClass = classRetryHandler = classForName("com.torsavio.sync.handler.RetryHandler");
        } else
        {
            handlerClass = classRetryHandler;
        }
        STAGE_POST_RETRY = buffer.append(handlerClass.getName()).append("/post_retry").toString();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer, which cannot throw checked exceptions, can call it without a try block.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }   
    
    public RetryHandler() {
        super(null);
    }

    /**
     * A service PID that matches neither stage leaves the preferences untouched.
     */
    public void handleEventInternal(Event evt, ServiceReference serviceReference) throws Exception {
        if (STAGE_PRE_RETRY.equals(serviceReference.getServicePid()))
        {
            // clean prefs for normal sync operation
            fPreferences.putBoolean("NeedRetry", false);
            // a retry operation keeps the configured retry count, any other operation resets it
            if (isRetryOperation(evt)) {
                fLogService.log(800, "RetryHandler|RETRY|SYNC: retry operation");                
                setRetryCount();
            }else{
                fPreferences.putInt("network_retries_count_int", 0);
            }
        }else if (STAGE_POST_RETRY.equals(serviceReference.getServicePid()))
        {
            // The count is reloaded before the exception check, so every post stage ends with the
            // configured count in place.
            setRetryCount();
            checkNetworkLostException(evt);
        }
    }
    
    /**
     * Requires all four conditions: a result is present, its operation result is 3, the event is
     * not a retry, and the "exception" property is a network exception. Only then does a forced
     * sync decide between logging and setting both retry flags.
     */
    public void checkNetworkLostException(Event evt) {
        // if a failed operation lost the network, a retry must be registered;
        // the "isRetryOperation(evt)" check keeps a retry from retrying again.
        if ((evt.getResult() != null)
                && (evt.getResult().getOperationResult() == 3)
                && (!isRetryOperation(evt))
                && isNetworkException(evt.getResult().getPropertyByName("exception"))) {
            String accountName;
            // The containsKey test comes first, so an absent key never reaches the Boolean
            // unboxing; a present value must be a Boolean.
            if(evt.getProperties().containsKey("FORCEFULL_SYNC")&&(Boolean)evt.getProperties().get("FORCEFULL_SYNC")==true) {
                System.out.println("Manual Sync -- Not going to retry");
            } else{
                fLogService.log(800, "RetryHandler|RETRY|SYNC: network lost detected, operation retry pending");
                accountName = (String) evt.getPropertyByName("accountName");
                /**
                 * set retry flag
                 */
                evt.getResult().getProperties().put(FAILURE_RETRY, Boolean.TRUE);
                fPreferences.putBoolean("NeedRetry", true);
            }
        }
    }
    
    /**
     * Parses the context property "network_retries_count" with Integer.valueOf; a null or
     * non-numeric value throws NumberFormatException. Example: "5" is stored as Integer 5 with
     * type code 3.
     */
    private void setRetryCount() {
        fPreferences.putProperty("network_retries_count_int", 
                Integer.valueOf(fContext.getProperty("network_retries_count")),
                3);
    }
    
    /**
     * Null and non-F1Exception objects fail the instanceof test and give false. Otherwise either
     * exception detail 1 or a ConnectionTimeoutException cause is enough.
     */
    private boolean isNetworkException(Object obj) {
        return (obj instanceof F1Exception)
                && (((F1Exception) obj).getExceptionDetail() == 1 ||
                        ((F1Exception) obj).getCause() instanceof ConnectionTimeoutException);
    }
    
    /**
     * Boolean.TRUE.equals returns false for null, Boolean false or any non-Boolean value, so only
     * a real Boolean true marks a retry.
     */
    private boolean isRetryOperation(Event event) {

        return Boolean.TRUE.equals(event
                .getPropertyByName("retryEnabled"));
        
    }
}
