/*
 * Declares the contract the client's screens use to drive a separate sync service. It covers
 * binding to and unbinding from that service, provisioning checks, PIN handling, starting,
 * cancelling and querying sync operations, and creating, associating and removing accounts. It
 * also covers device configuration, settings, update checks and scheduling. Most calls take a
 * request map of named values plus an IOperationObserver, and most throw BAException.
 */
package com.torsavio.android.sync.baclient.service;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;

import java.util.Map;

public interface BASyncManager {
	/**
	 * Declares only BAException as a checked failure; callers must handle it before using the
	 * other operations.
	 */
	public void initBASyncManager() throws BAException;
	/**
	 * Returns a boolean, so callers can tell whether the bind request was made and pair it with
	 * unbindSyncService.
	 */
	public boolean bindSyncService();
	public void unbindSyncService();
	public boolean isSyncServiceProvisioned();
	public boolean isGoogleStateProvisioned();
	public boolean isSyncingContacts();
	public boolean getDeviceMode() throws BAException;
	public boolean checkPin(String pin) throws BAException;
	public void changePIN(String oldPin, String newPin, String confirmPin) throws BAException;
	public String  generatePIN() throws BAException;
	public String restorePIN() throws BAException;
	/**
	 * Takes both an ISyncProgressListener and an IOperationObserver, unlike the other map-based
	 * operations, which take only the observer.
	 */
	public void initiateSyncNow(Map<String, Object> requestMap, ISyncProgressListener listener, IOperationObserver operationObserver) throws BAException;
	public void createAssociateAccountToken(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	/**
	 * This and the next three methods identify an operation by a name string, so callers must pass
	 * the same name to attach an observer, cancel, check progress or read status.
	 */
	public void setOperationObserver(IOperationObserver operationObserver, String opeartionName) throws BAException;
	public void cancelOngoingSyncOp(String opeartionName) throws BAException;
	public boolean isSyncOpInProgress(String opeartionName);
	/**
	 * The boolean selects between the most recent status and another form; the result comes back
	 * as a String array.
	 */
	public String[] getMostRecentSyncOpStatus(boolean mostRecent, String opeartionName) throws BAException;
	public void refershDeviceConfig(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void doUpdatesCheck(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void modifyEndpointProperties(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	/**
	 * Takes an untyped Map, unlike the Map<String, Object> requests elsewhere.
	 */
	public boolean checkBAAccountExists(Map requestMap) throws BAException;
	public void updateExistingAccountAssociation(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void applySettings(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void updateNativeMDN(String mdnNumber, IOperationObserver operationObserver) throws BAException;
	public void undoSettings(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void retrieveEndpointProperties(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void updateApp(IOperationObserver operationObserver) throws BAException;
	/**
	 * Returns an OperationResult directly as well as taking an observer, as do
	 * createAssociatedAccount and checkBAAccountExistsByName.
	 */
	public OperationResult createAccount(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public OperationResult checkBAAccountExistsByName() throws BAException;
	public OperationResult createAssociatedAccount(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void removeAccount(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void removeAccountAssociation(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void resetApp(Map<String, Object> requestMap, IOperationObserver operationObserver) throws BAException;
	public void setSyncSchedule(SyncScheduleEnum scheduleValue, String i) throws BAException;
	/*Background update check*/
	public boolean backgroundUpdateCheck(IOperationObserver operationObserver);
}
