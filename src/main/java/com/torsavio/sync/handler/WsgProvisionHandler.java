/*
 * Handles WSG provisioning events: a provision topic either sets up a Google endpoint or creates
 * the account, and a checkMDN topic looks up the account behind the device's phone number. The
 * account-creation and checkMDN paths first send a verify event and stop if it fails. Each WSG
 * call goes through runWsgOperationForResult with a numeric task id; for SSO clients it goes
 * through a loop that refreshes the token and retries. Results are written into per-account
 * preferences, and on success the provisioned flag is stored and a session-store event is sent.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class WsgProvisionHandler extends AbstractWsgHandler {
	/**
	 * Sent as the PIN property by updateDevice.
	 */
	private String fPin;

	/**
	 * Receives the APP_TOKEN value after each token refresh in processSSOEvent.
	 */
	private String fSSOToken;

	public WsgProvisionHandler() {
		super("sp/action/wsgProvHandler/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference sref)
			throws Exception 
	{
		// Any other topic is ignored and leaves the event untouched.
		if ("sp/action/wsgProvision".equals(event.getTopic()))
		{
			// Only the presence of the googleSync key matters; its value is never read.
			if (event.getProperties() != null && event.getProperties().containsKey("googleSync"))
			{
				createGoogleEndpoint(event);
			} 
			else 
			{
				startProvision(event);
			}
		} 
		else if ("sp/action/checkMDN".equals(event.getTopic())) 
		{
			checkUserAccount(event);
		}
	}

	private void checkUserAccount(Event event) throws SyncplatformServiceException 
	{
		checkInitialState();
		// On failure the event already carries the verify result, so returning is enough.
		if (runVerificationForResult(event) == false)
		{
			return;
		}
		// Replaces accountName with the stored phoneNumber preference; Hashtable.put throws on a
		// null value, so that preference must be set.
		Hashtable htable = event.getProperties();
		if (htable != null) {
			String accountName = fPreferences.getString("phoneNumber", null);
			htable.remove("accountName");
			htable.put("accountName", accountName);
			event.setProperties(htable);
		}
		Hashtable wsgResult = null;
		if(Utils.isSSOClient(fContext)) 
		{
			int totalRetries = 0;
			int code = 0;
			SyncplatformServiceException ex =null;
			// Retry with a fresh SSO token while the token has expired or the server reports an internal error
			do{
				code = 0;
				ex = null;
				// The returned event replaces the local one, so later reads see whatever
				// getSSOToken produced.
				event = Utils.getSSOToken(event, fContext);
				wsgResult = runWsgOperationForResult(event, 1);
				// Result 3 marks a failed operation whose cause may be stored under "exception".
				if (event.getResult().getOperationResult() == 3)
				{
					Object exceptionObject;
					Hashtable eventProp = event.getResult().getProperties();
										
					if(eventProp!=null && eventProp.containsKey("exception"))
					{
						exceptionObject = eventProp.get("exception");
						if(exceptionObject instanceof SyncplatformServiceException)
						{
							ex = (SyncplatformServiceException)eventProp.get("exception");
							code = ex.getErrorCode();
							// Counts only typed failures, and the loop runs while the count is at
							// most 3, so there are at most four attempts: codes 6, 6, 6, 6 give
							// counts 1, 2, 3, 4 and the loop stops.
							totalRetries++;
						}
						else
							break;
					}
				}
			}while(totalRetries <= 3 && (code == 6 || code == 351));
			// ex is reset on every pass, so only the last attempt's failure is rethrown, whatever
			// its code.
			if(ex!=null)
				throw new SyncplatformServiceException(code,ex.getMessage());
		}				
		else{			
			wsgResult = runWsgOperationForResult(event, 1);
		}
	
		if (event.getResult().getOperationResult() == 0) 
		{
			checkWsgResultNotNull(wsgResult);
			updateSessionWithAMResult(wsgResult, event);
			// True exactly when the WSG result holds a userName.
			event.getResult().getProperties().put("checkAccountResult",
					wsgResult.containsKey("userName") ? Boolean.TRUE
							: Boolean.FALSE);

			// The map's keys are MDNs; only the key equal to the device phoneNumber has its value
			// written as that account's userName.
			if (wsgResult.containsKey("associatedAccountMdn")) 
			{
				Hashtable associatedAccountMDN = (Hashtable) wsgResult
						.get("associatedAccountMdn");
				// Read from the context, not from preferences as above; a null here makes the
				// equals call below throw.
				String accountName = fContext.getProperty("phoneNumber");
				event.getResult().getProperties()
						.put("deviceAccount", accountName);

				Enumeration enumeration = associatedAccountMDN.keys();
				while (enumeration.hasMoreElements()) 
				{
					String aliasAccount = enumeration.nextElement().toString();
					if (accountName.equals(aliasAccount)) 
					{
						writeIntoAccountsPrefs("userName",(String) associatedAccountMDN.get(aliasAccount), aliasAccount);
					}
				}
				event.getResult().getProperties().put("associatedAccountMdn",wsgResult.get("associatedAccountMdn"));

			}
		}
	}

	/**
	 * Both branches call createNewAccount, so REUSE_ACCOUNT affects only the verify event and a
	 * console message.
	 */
	private void startProvision(Event event) throws Exception
	{
		checkInitialState();
		if (runVerificationForResult(event) == false)
			return;
		
		if (isAccountForceCreate(event))
		{
			createNewAccount(event);
		} else
		{
			createNewAccount(event);
		}

	}

	/**
	 * Runs task 8 with the PIN, then a restore-schedule-rule event whose result overwrites the WSG
	 * result; the state becomes provisioned only if both report 0.
	 */
	private void updateDevice(Event event) 
	{
		Hashtable props = new Hashtable();
		props.put("PIN", fPin);

		fLogService.log(800,
				"ProvisionHandler: Reusing an existing account");
	
		runWsgOperationForResult(event, 8, props);

		if (event.getResult().getOperationResult() == 0)
		{			
			Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null,
					null, event.getProgressListener());
	
			fContext.sendEvent(restoreEvent);
			event.setResult(restoreEvent.getResult());
			if (event.getResult().getOperationResult() == 0)
			{
				setStateProvisioned(event);
			}
		}
	}

	/**
	 * Marks the phone account provisioned, sets the supported data classes to 1, and asks for the
	 * session to be stored.
	 */
	private void setStateProvisioned(Event event) 
	{		
		fLogService.log(800,
				"ProvisionHandler: Service state provisioned");

		fPreferences.putBoolean("phProvisionState", true);
		fPreferences
				.putInt("smSupportedDataClasses", 1);
		fContext.sendEvent(new Event("sp/action/session/store", null, null,
				event.getProgressListener()));
	}

	/**
	 * Runs task 3 with the event's properties; the SSO retry loop is used only when accountName
	 * equals the device phoneNumber, and accountName must be non-null.
	 */
	private void createNewAccount(Event event) throws SyncplatformServiceException 
	{
		int taskId = 3;
		Hashtable amResult;
		fLogService.log(800,"WSG ProvisionHandler: Creating a new account");
		Boolean isReuseAccount = (Boolean) event.getPropertyByName("REUSE_ACCOUNT");
		if(isReuseAccount != null && isReuseAccount)
		{
			System.out.println("Provision Handler : Resuing the old Account : force Mode ");
		}
		String accountName = (String) event.getPropertyByName("accountName");		
		if (accountName.equals(fContext.getProperty("phoneNumber")))
		{
			if(Utils.isSSOClient(fContext))
			{
				amResult = processSSOEvent(event,taskId,event.getProperties());
			}
			else
				amResult = runWsgOperationForResult(event, taskId,event.getProperties());
		} 
		else
		{
			amResult = runWsgOperationForResult(event, taskId, event.getProperties());
		}
		// Runs whatever the result, since updateSessionWithAMResult does nothing for a null table.
		updateSessionWithAMResult(amResult, event);

		if (event.getResult().getOperationResult() == 0)
		{
			setStateProvisioned(event);
		}
	}

	private void checkInitialState() throws SyncplatformServiceException 
	{
	}

	/**
	 * Stores credentials only when the WSG result has a userName, all under the event's
	 * accountName.
	 */
	private void updateSessionWithAMResult(Hashtable wsgResult, Event event)
	{
		if (wsgResult != null) 
		{
			if (wsgResult.containsKey("userName")) 
			{
				String userName = (String) wsgResult.get("userName");
				String password = null;
				// Priority is PIN, then APP_TOKEN, then TOKEN: with TOKEN and APP_TOKEN set but no
				// PIN, APP_TOKEN is stored.
				if(event.getPropertyByName("TOKEN")!=null)
					password = (String)event.getPropertyByName("TOKEN");
				if(event.getPropertyByName("PIN")!=null)
					password = (String)event.getPropertyByName("PIN");				
				else if (event.getPropertyByName("APP_TOKEN") != null)
					password = (String) event.getPropertyByName("APP_TOKEN");		
				String deviceUserName = (String) wsgResult.get("deviceUserName");
				String devicePassword = (String)wsgResult.get("devicePassword");
				String accountName = (String) event.getPropertyByName("accountName");
				writeIntoAccountsPrefs("userName", userName, accountName);
				writeIntoAccountsPrefs("PIN", password, accountName);
				writeIntoAccountsPrefs("deviceUserName", deviceUserName, accountName);
				writeIntoAccountsPrefs("devicePassword", devicePassword, accountName);				
			}
		}
	}
	private boolean isAccountForceCreate(Event event) {
		// An absent key or Boolean.FALSE both give false.
		return Boolean.TRUE.equals(event.getPropertyByName("REUSE_ACCOUNT"));
	}

	/**
	 * Forwards at most one flag to the verify event, with REUSE_ACCOUNT checked before
	 * resolveMDNChange.
	 */
	private boolean runVerificationForResult(Event event) 
	{
		Event vhEvent;
		boolean success = true;
		if (event.getProperties() != null
				&& event.getProperties().containsKey("REUSE_ACCOUNT")) 
		{
			Hashtable props = new Hashtable();
			// Forwarded as true whatever value the caller set.
			props.put("REUSE_ACCOUNT", new Boolean(true));
			vhEvent = new Event("sp/action/verify",null, props, event.getProgressListener());
			fContext.sendEvent(vhEvent);
		} 
		else if(event.getProperties() != null
				&& event.getProperties().containsKey("resolveMDNChange"))
		{
			Hashtable props = new Hashtable();
			props.put("resolveMDNChange", "true");
			vhEvent = new Event("sp/action/verify",null, props, event.getProgressListener());
			fContext.sendEvent(vhEvent);
		}				
		else 
		{
			vhEvent = new Event("sp/action/verify",null, null, event.getProgressListener());
			fContext.sendEvent(vhEvent);
		}

		// The verify result is read straight after sendEvent.
		success = (vhEvent.getResult().getOperationResult() == 0);
		if (success == false) 
		{
			// Copies the failing result so the caller's event reports why verification stopped.
			event.setResult(vhEvent.getResult());
		}
		return success;
	}

	/**
	 * Works only when accountName matches the device phoneNumber, ignoring case; other accounts
	 * return without a result change.
	 */
	private void createGoogleEndpoint(Event event)
			throws SyncplatformServiceException 
	{
		String accountname = null;
		if (event.getPropertyByName("accountName") != null) 
		{
			accountname = (String) event.getPropertyByName("accountName");
		}
		if (accountname != null
				&& accountname.equalsIgnoreCase(fContext
						.getProperty("phoneNumber"))) 
		{
			Event querySettingsEvent = new Event("sp/action/querySettingsTable",
					null, null, event.getProgressListener());
			fContext.sendEvent(querySettingsEvent);
			if (querySettingsEvent.getResult().getOperationResult() == 0
					&& querySettingsEvent.getResult().getProperties() != null) 
			{

				// Requires googleSyncStatus to be an Integer in the result; a missing value fails
				// the unboxing.
				int googleSyncStatus = ((Integer) querySettingsEvent
						.getResult().getPropertyByName(
								"googleSyncStatus")).intValue();
				String modifyGoogleStatus;
				// The desired server status is "off" for status 0 and "no" for any other status.
				if (googleSyncStatus == 0) 
				{
					modifyGoogleStatus = "off";
				} 
				else 
				{
					modifyGoogleStatus = "no";
				}
				int getTaskId = 9;
				Hashtable getWsgResult;
				if(Utils.isSSOClient(fContext))
				{
					getWsgResult = processSSOEvent(event,getTaskId,event.getProperties());
				}
				else getWsgResult = runWsgOperationForResult(event, getTaskId);
				if (event.getResult().getOperationResult() == 0) 
				{
					if (getWsgResult.containsKey("devicePassword")) 
					{
						String devicePassword = (String) getWsgResult.get("devicePassword");
						// The fetched password is kept under the fixed account name "Google".
						writeIntoAccountsPrefs("devicePassword", devicePassword, "Google");
						fPreferences.putBoolean("googleProvisionState", true);
						event.setProperty("google.state.provisioned", new Boolean(true));
						if (event.getPropertyByName("accountName") != null)
						{
							writeIntoAccountsPrefs("deviceUserName", readFromAccountsPrefs("userName", (String) event.getPropertyByName("accountName")), "Google");
						}
					}
					if (getWsgResult.containsKey("attribute_result")) 
					{
						String googleStatus = (String) getWsgResult.get("attribute_result");
						// Task 10 runs only when the server's status differs from the desired one,
						// ignoring case; for example, a desired "off" against a reported "on"
						// triggers it.
						if (googleStatus != null
								&& modifyGoogleStatus != null
								&& !modifyGoogleStatus.equalsIgnoreCase(googleStatus)) 
						{
							event.setProperty("googleSyncStatus",modifyGoogleStatus);
							int modifyTaskId = 10;
							if(Utils.isSSOClient(fContext))
							{
								processSSOEvent(event,modifyTaskId,event.getProperties());
							}
							else
								runWsgOperationForResult(event, modifyTaskId,event.getProperties());
						}
					}
				} 
				else 
				{
					int edgeCaseResultCode = 0;
					if ((event.getResult().getProperties() != null)&& (event.getResult().getProperties().containsKey("resultCode")))
					{
						edgeCaseResultCode = ((Integer) event.getResult().getPropertyByName("resultCode"))
								.intValue();
					}
					// A 404 from task 9 leads to task 8 only when the settings status is 1.
					if (edgeCaseResultCode == 404) 
					{
						if (googleSyncStatus == 1) 
						{
							int addTaskId = 8;
							Hashtable addWsgResult;
							if(Utils.isSSOClient(fContext))
							{
								addWsgResult = processSSOEvent(event,addTaskId,event.getProperties());
							}
							else
								addWsgResult = runWsgOperationForResult(event, addTaskId,event.getProperties());
							if (event.getResult().getOperationResult() == 0) 
							{
								if (addWsgResult.containsKey("attribute_result")) 
								{
									// Task 8 returns the Google password under attribute_result,
									// not devicePassword.
									String googlePassword = (String) addWsgResult.get("attribute_result");
									writeIntoAccountsPrefs("devicePassword", googlePassword, "Google");
									fPreferences.putBoolean("googleProvisionState", true);
									event.setProperty("google.state.provisioned", new Boolean(true));
									if (event.getPropertyByName("accountName") != null)
									{
										writeIntoAccountsPrefs("deviceUserName",readFromAccountsPrefs("userName", (String) event.getPropertyByName("accountName")),"Google");
									}
								}
							}
						}
					} 
					else
					{						
						// Any other failure resets the stored Google provisioned flag to "0"
						// through the settings event.
						Hashtable updateSettingProp = new Hashtable();
						updateSettingProp.put("google.state.provisioned", "0");
						Event querySettingsEvent2 = new Event("sp/action/querySettingsTable",null, updateSettingProp, event.getProgressListener());
						fContext.sendEvent(querySettingsEvent2);
					}
				}
			}
		}
	}

	/**
	 * Same retry rule as checkUserAccount (at most four attempts on codes 6 or 351), but it keeps
	 * the same event object and returns the last result table.
	 */
	private Hashtable processSSOEvent(Event event,int taskId, Hashtable props) throws SyncplatformServiceException
	{
		int counter = 0;
		int code = 0;
		Hashtable resultsExtras;
		SyncplatformServiceException ex =null;
		// Retry with a fresh SSO token while the token has expired or the server reports an internal error
		do{
			code = 0;
			ex = null;
			Utils.getSSOToken(event, fContext);
			fSSOToken = (String)event.getPropertyByName("APP_TOKEN");
			resultsExtras = runWsgOperationForResult(event, taskId,event.getProperties());
			if (event.getResult().getOperationResult() == 3)
			{
				Object exceptionObject;
				Hashtable eventProp = event.getResult().getProperties();
									
				if(eventProp!=null && eventProp.containsKey("exception"))
				{
					exceptionObject = eventProp.get("exception");
					if(exceptionObject instanceof SyncplatformServiceException)
					{
						ex = (SyncplatformServiceException)eventProp.get("exception");
						code = ex.getErrorCode();
						counter++;
					}
					else
						break;
				}
			}
		}while(counter <= 3 && (code == 6 || code == 351));
		if(ex!=null)
			throw new SyncplatformServiceException(code,ex.getMessage());
		return resultsExtras;
	}
}
