/*
 * For "sp/action/createToken", rejects an accountName equal to the context's phoneNumber, ignoring
 * case, with code 3. Otherwise it runs WSG operation 2 and requires a non-null result when that
 * operation succeeds.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;

public class WsgCreateTokenHandler extends AbstractWsgHandler{
	public WsgCreateTokenHandler(){
		super("sp/action/createToken/compelete");
	}

	private void createToken(Event event) throws SyncplatformServiceException{

		String accountName = (String)event.getPropertyByName("accountName");
		// accountName must be set on the event; a missing one throws NullPointerException here.
		if (accountName.equalsIgnoreCase(fContext.getProperty("phoneNumber"))) {
			throw new SyncplatformServiceException(3, "Account same as MDN");
		} else {
			Hashtable WsgResult = runWsgOperationForResult(event, 2);

			// The result table is checked only on success; a failed result stays on the event
			// without an exception.
			if (event.getResult().getOperationResult() == 0) {
				checkWsgResultNotNull(WsgResult);
			}
		}
	}

	@Override
	protected void handleEventInternal(Event event,
			ServiceReference serviceReference) throws Exception {
		if (event.getTopic().equals("sp/action/createToken")) {
			createToken(event);
		}
		System.out.println("Create token is called....: "+event.getTopic());
	}
}
