/*
 * Handles removeAccountAssociation events by running WSG task 5 on the event and, when it reports
 * success, checking that a result table came back.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;

public class WsgRemoveAccountAssociationHandler extends AbstractWsgHandler
{

	public WsgRemoveAccountAssociationHandler()
	{		
		super("sp/action/removeAccountAssociation");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference sref)
			throws Exception
	{
		if (event.getTopic().equals("sp/action/removeAccountAssociation"))
		{
			deleteDevice(event);
		}

	}

	private void deleteDevice(Event event)
			throws SyncplatformServiceException 
	{
		int taskId = 5;
		Hashtable wsgResult = runWsgOperationForResult(event, taskId);
		// A failed task leaves its result on the event and returns without further checks.
		if (event.getResult().getOperationResult() == 0) 
		{ 
			checkWsgResultNotNull(wsgResult);
		}
	}
}
