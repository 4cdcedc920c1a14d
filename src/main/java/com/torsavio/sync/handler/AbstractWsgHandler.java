/*
 * Forwards sync actions to the WSG service through the shared context. A cancel topic becomes a
 * WSG cancel event, and every other topic goes to the base handler. Subclasses call
 * runWsgOperationForResult to send a request with an operation code and properties, copy its
 * result onto the caller's event and get back the nested "results_0" table. checkWsgResultNotNull
 * turns a missing table into error code 2.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;

import java.util.Hashtable;

public abstract class AbstractWsgHandler extends AbstractHandler {
    public AbstractWsgHandler(String responseTopic) {
        super(responseTopic);
    }

    /**
     * A cancel is forwarded with the caller's progress listener and is not passed on to
     * super.handleEvent.
     */
    public void handleEvent(Event event, ServiceReference ref) {
        if ("sp/action/cancel".equals(event.getTopic())) {
            fContext.sendEvent(new Event(WsgService.WSG_EVENT_TRANSACTIONS_CANCEL, null, null, event.getProgressListener()));
        }
        else
            super.handleEvent(event, ref);
    }

    /**
     * Uses the incoming event's own properties as the request payload.
     */
    protected final Hashtable runWsgOperationForResult(Event event, int wsgOperation) {
        return runWsgOperationForResult(event, wsgOperation, event.getProperties());
    }

    protected final Hashtable runWsgOperationForResult(Event event, int wsgOperation, Hashtable props) {
        Event reqEvent = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST,
                new Integer(wsgOperation), props, event.getProgressListener());
        fContext.sendEvent(reqEvent);

        // The result is read straight after sendEvent and copied onto the caller's event, so the
        // caller sees the WSG outcome.
        event.setResult(reqEvent.getResult());
        System.out.println("reqEvent :: "+ reqEvent);
        System.out.println(" reqEvent.getResult :: "+ reqEvent.getResult());
        // The "results_0" entry must be a Hashtable for this cast to succeed.
        Hashtable ret = (Hashtable) reqEvent.getResult().getPropertyByName("results_0");
        return ret;
    }

    protected void checkWsgResultNotNull(Hashtable wsgResult) throws SyncplatformServiceException {
        if (wsgResult == null) {
            throw new SyncplatformServiceException(2,
                    "WSG result Hashtable is missing");
        }
    }

}
