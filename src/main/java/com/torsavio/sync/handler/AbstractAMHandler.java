package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;

import java.util.Hashtable;

/**
 * Base for handlers that delegate account work to the AM and WSG services by sending request
 * events through the bundle context.
 */
public abstract class AbstractAMHandler extends AbstractHandler {
    public AbstractAMHandler(String responseTopic) {
        super(responseTopic);
    }

    public void handleEvent(Event event, ServiceReference ref) {
        String eventTopic = event.getTopic();
        // A cancel action is turned into an AM cancel event that carries the caller's progress
        // listener. The base handler is skipped, so the cancel event gets no result or response
        // topic from it.
        if ("sp/action/cancel".equals(eventTopic)) {
            Event e = new Event(AmService.AM_EVENT_TRANSACTIONS_CANCEL, null,
                    null, event.getProgressListener());
            fContext.sendEvent(e);
        } else {
            super.handleEvent(event, ref);
        }
    }

    /**
     * Run an operation on the AM service, using Event.
     * 
     * @param event The Event argument.
     * @param operation Integer indicating which operation to run (see
     *            AmService).
     * @return A Hashtable containing result properties.
     */
    protected final Hashtable runAMOperationForResult(Event event, int operation) {
        return runAMOperationForResult(event, operation, null);
    }

    /**
     * Run an operation on the AM service, using Event.
     * 
     * @param event The Event argument.
     * @param operation Integer indicating which operation to run (see
     *            AmService).
     * @param parameter Added to a copy of the event's properties; may be null.
     * @return A Hashtable containing result properties.
     */
    @SuppressWarnings("unchecked")
    protected final Hashtable runAMOperationForResult(Event event, int operation, Hashtable parameter) {
        // The operation code travels as an Integer. The caller's properties, with the parameters
        // added, and progress listener are passed on.
        Hashtable props = event.getProperties();
        if (parameter != null && parameter != props) {
            props = (props == null) ? new Hashtable() : new Hashtable(props);
            props.putAll(parameter);
        }
        Event a = new Event(AmService.AM_EVENT_TRANSACTIONS_REQUEST, new Integer(operation), props, event.getProgressListener());
        fContext.sendEvent(a);
        // Copies the result onto the caller's event so the base handleEvent keeps it and only
        // changes its topic.
        event.setResult(a.getResult());

        // Return whatever results is (even if it's null)
        return (Hashtable) a.getResult().getPropertyByName("results_0");
    }

    /**
     * Run an operation on the WSG service, using Event.
     * 
     * @param event The Event argument.
     * @param operation Integer indicating which operation to run (see
     *            WsgService).
     * @param parameter Not used.
     * @return A Hashtable containing result properties.
     */
    @SuppressWarnings("unchecked")
    protected final Hashtable runWsgOperationForResult(Event event, int operation, Hashtable parameter) {
        // Same request pattern as runAMOperationForResult, but addressed to the WSG service.
        Event a = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, new Integer(operation), event.getProperties(), event.getProgressListener());
        fContext.sendEvent(a);
        event.setResult(a.getResult());
        System.out.println("reqEvent :: " + a);
        System.out.println(" reqEvent.getResult :: " + a.getResult());
        // Return whatever results is (even if it's null)
        return (Hashtable) a.getResult().getPropertyByName("results_0");
    }

    /**
     * A missing result becomes error code 2, which the base handleEvent writes into the result as
     * resultCode.
     */
    protected void checkAmResultNotNull(Hashtable result) throws SyncplatformServiceException {

        if (result == null) {
            throw new SyncplatformServiceException(2, "AM result Hashtable is missing");
        }

    }
}
