/*
 * Event handler that does nothing for a provisioning event with operation result 0 and prints one
 * console line for any other event.
 */
package com.torsavio.android.sync.glue.transport;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class AndroidHttpTransportDestructor extends AbstractHandler
{
	private static final int LTE = 13;


	public AndroidHttpTransportDestructor()
	{
		super(null);
	}


	@Override
	protected void handleEventInternal(final Event event, ServiceReference ref) throws Exception
	{
		// Both the topic match and a result of 0 are needed, so a provisioning event with a
		// nonzero result also takes the printing branch.
		if ("sp/action/prov".equals(event.getTopic()) && event.getResult().getOperationResult() == 0)
		{
			// Successful provisioning: nothing to do
		}
		else
		{
			System.out.println("----- not using destructor for LTE devices");
		}
	}
}
