/*
 * Turns an "sp/action/init" event into an "sp/action/session/load" event with the same progress
 * listener. Other topics are ignored, and the superclass receives "sp/action/init/complete".
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class InitHandler extends AbstractHandler {

    public InitHandler() {
        super("sp/action/init/complete");
    }


    @Override
    public void handleEventInternal(Event event, ServiceReference ref) throws Exception {

        if ("sp/action/init".equals(event.getTopic())) {
            Event sessionLoadEvent = new Event("sp/action/session/load",
                    null, null, event.getProgressListener());
            fContext.sendEvent(sessionLoadEvent);
        }
    }

}
