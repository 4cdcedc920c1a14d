/*
 * Forwards endpoint-attribute requests to WSG operation 6 on a fresh event carrying only
 * accountName and one table. The modify topic copies whichever of C2DM_REG_ID, device.mdn and
 * sync.schedule are present into "modify_hashtable". The retrieve topic sends an empty
 * "retrieve_hashtable". Either way the WSG result is copied back onto the incoming event, and
 * other topics are ignored.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class WSGAttributesHandler extends AbstractWsgHandler {

	public WSGAttributesHandler() {
		super("sp/action/wsg/modifyEndpoints");
	}

	@Override
	protected void handleEventInternal(Event event,
			ServiceReference serviceReference) throws Exception {
			if (event.getTopic().equals("sp/action/wsg/modifyEndpoints")) {
				modifyEndpointAttributes(event);
			} else if (event.getTopic().equals("sp/action/wsg/retrieveEndpoints")) {
				retrieveEndPointsAttributes(event);
			}

	}

	private void retrieveEndPointsAttributes(Event event) {
		Hashtable hashTable = new Hashtable();
		Event wsgEvent = new Event();
		Hashtable retriveTable = new Hashtable();
		retriveTable.put("retrieve_hashtable", hashTable);
		retriveTable.put("accountName", event.getPropertyByName("accountName"));
		wsgEvent.setProperties(retriveTable);
		// send event to wsg
		runWsgOperationForResult(wsgEvent, 6);
		event.setResult(wsgEvent.getResult());

	}

	private void modifyEndpointAttributes(Event event) {
		Hashtable hashTable = new Hashtable();
		// Absent keys are left out of the table. Values are cast to String, so a value of another
		// type throws ClassCastException.
		if (event.getProperties().containsKey("C2DM_REG_ID")) {
			hashTable.put("C2DM_REG_ID", (String)event.getProperties().get("C2DM_REG_ID"));
		}
		if (event.getProperties().containsKey("device.mdn")) {
			hashTable.put("device.mdn", (String)event.getProperties().get("device.mdn"));
		}
		if (event.getProperties().containsKey("sync.schedule")) {
			hashTable.put("sync.schedule", (String)event.getProperties().get("sync.schedule"));
		}
		// create WSG event
		Event wsgEvent = new Event();
		Hashtable modifyTable = new Hashtable();
		modifyTable.put("modify_hashtable", hashTable);
		modifyTable.put("accountName", event.getPropertyByName("accountName"));
		wsgEvent.setProperties(modifyTable);
		// send event to wsg
		runWsgOperationForResult(wsgEvent, 6);
		event.setResult(wsgEvent.getResult());
	}

}
