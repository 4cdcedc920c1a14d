package com.torsavio.android.sync.service.impl.handler;

import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.sync.rpc.ConfigurationParams;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

/**
 * Runs first on the operations the client starts. An operation triggered by a broadcast carries
 * that Intent under OP_TRIGGER; its extras (sync type, retry flag, account) become event
 * properties here, so that the handlers after this one, such as NotificationHandler and
 * RetryHandler, read them as properties. Properties already set are kept.
 */
public class AndroidEventPropertyHandler extends AbstractHandler {

	public AndroidEventPropertyHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		Object trigger = event.getPropertyByName(ConfigurationParams.PARAM_OPERATION_TRIGGER);
		if (trigger instanceof Intent && ((Intent) trigger).getExtras() != null) {
			Bundle extras = ((Intent) trigger).getExtras();
			for (String key : extras.keySet()) {
				if (event.getPropertyByName(key) == null && extras.get(key) != null) {
					event.setProperty(key, extras.get(key));
				}
			}
		}
	}
}
