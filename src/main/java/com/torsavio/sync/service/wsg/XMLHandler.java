/*
 * Declares one parser that turns an XML response string into a key-value table.
 */
package com.torsavio.sync.service.wsg;

import java.util.Hashtable;

public interface XMLHandler {

	/**
	 * WsgTransaction.setResponse copies each entry into a param; a thrown exception sets its
	 * result to RESULT_FAILED.
	 */
	public Hashtable parseXMLResource(String xmlResponse) throws Exception;
	
}
