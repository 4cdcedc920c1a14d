/*
 * Drives device provisioning and account checks by reacting to two event topics and chaining
 * further events through fContext, reading each sub-event's outcome from its result and usually
 * copying that result onto the incoming event. A provisioning run first checks the account, then
 * either updates the existing device or creates a new account. It then stores or restores schedule
 * rules, marks the device provisioned in preferences and may request a Google endpoint. Tablets
 * and phones take different branches, chosen by the device_tablet_type preference. The PIN, SSO
 * token and push registration id live in fields during a run, so later steps such as the session
 * update read what earlier steps stored.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

public class ProvisionHandler extends AbstractAMHandler
{
	/**
	 * Upper bound for SSO token retries: both retry loops go on while their counter is at most
	 * this value, so at most four attempts run; four failures in a row move the counter 1, 2, 3, 4
	 * and the loop stops at 4.
	 */
	public static final int TOKEN_RETRY_COUNT = 3;
	 // Preference key holding the software version the device was provisioned with
	 public static final String PROVISIONED_SW_VERSION = "ProvisionHandler/version";
	
	/**
	 * PIN for the current run, filled from the event, from preferences or from the pin event, and
	 * read later by the session, schedule-rule and Google endpoint steps.
	 */
	private String fPin;
	/**
	 * Push registration id, captured only on tablets when the event carries C2DM_REG_ID, then
	 * forwarded with the wsgProvision and schedule-rule events.
	 */
	private String fC2dmId; 
	  
	private boolean isAccountCreated = false; 
	
	/**
	 * APP_TOKEN of the current run; when set, the sync password is derived from it instead of
	 * being taken from the server response.
	 */
	private String fSSOToken;
	/**
	 * Attempt counter for the provisioning retry loop in startProvisionEvent; processSSOEvent
	 * keeps its own local counter of the same name.
	 */
	private int retryCount;

    public ProvisionHandler()
    {
		// The completion topic is handed to the base handler.
		super("sp/action/provHandler/complete");
    }        

    /**
     * Topics other than sp/action/prov and sp/action/checkAccount fall through with no action;
     * outcomes reach the caller only through the event's result.
     */
    protected void handleEventInternal(final Event event, ServiceReference serviceReference) throws Exception
    {
        if ("sp/action/prov".equals(event.getTopic()))
    	{
        	// An access code is first sent on to validateMDN, then the PIN stored in preferences
        	// is loaded into fPin before the normal provisioning run.
        	if(event.getProperties() != null && event.getProperties().containsKey("PARAM_ACCESS_CODE"))
        	{
        		Hashtable ht= new Hashtable();
        		ht.put("PARAM_ACCESS_CODE", (String) event.getPropertyByName("PARAM_ACCESS_CODE"));
        		Event vfEvent =  new Event("sp/action/validateMDN",null,ht,event.getProgressListener());
        		fContext.sendEvent(vfEvent);
        		fPin = fPreferences.getString("PIN",null);
        		startProvisionEvent(event);
        	}
        	else if(event.getProperties() != null && event.getProperties().containsKey("Google") && fPreferences.getBoolean("device_tablet_type",false)) 
    		{
        		createGoogleEndpoint(event);
    		}
        	else if((fPreferences.getBoolean("phProvisionState",false)) && (fPreferences.getBoolean("device_tablet_type",false) == false) && (!(event.getProperties() != null && event.getProperties().containsKey("FORCEFULL_SYNC"))))
        	{
        		createGoogleEndpoint(event);
        	}
        	else
        	{
        		startProvisionEvent(event);
        	}
    	}       	 
        else if("sp/action/checkAccount".equals(event.getTopic()))
        {
    		// With PARAM_VALIDATE_MDN the check is delegated to validateMDN; an operation result
    		// of 3 becomes an exception, resultCode 5 giving error 5 and any other code giving
    		// error 6.
    		if(event.getProperties() != null && event.getProperties().containsKey("PARAM_VALIDATE_MDN"))
    		{
    			Hashtable ht= new Hashtable();
    			ht.put("PARAM_VALIDATE_MDN", (String) event.getPropertyByName("PARAM_VALIDATE_MDN"));
    			Event vfEvent =  new Event("sp/action/validateMDN",null,ht,event.getProgressListener());
    			fContext.sendEvent(vfEvent);
    			if(vfEvent.getResult().getOperationResult() == 3)
    			{
    				if(((Integer) vfEvent.getResult().getPropertyByName("resultCode")).intValue() == 5)
    				{
    					throw new SyncplatformServiceException(5, "Network error");
    				}
    				else
    				{
    					throw new SyncplatformServiceException(6, "Unable to send Access code");
    				} 
    			}
    			else
    			{
    				// On success only checkAccountResult is copied onto a fresh result, which
    				// replaces whatever result the incoming event carried.
    				if(vfEvent.getResult().getProperties() != null && vfEvent.getResult().getProperties().containsKey("checkAccountResult"))
    				{
        				Event resultEvent= new Event();
        				Hashtable hashtable= new Hashtable();
        				hashtable.put("checkAccountResult", vfEvent.getResult().getPropertyByName("checkAccountResult"));			
        				resultEvent.setProperties(hashtable);
        				event.setResult(resultEvent);
    				}
    			}				
    		}
    		else
    		{
    			// Without PARAM_VALIDATE_MDN the account is checked against the server with
    			// operation 18.
    			checkUserAccount(event);   
    		}
        }
    }

    /**
     * Verifies if this is new or existing AIP user
     * @param event
     * @throws Exception
     * @throws SyncplatformServiceException
     */
	private void checkUserAccount(final Event event)
			throws Exception,
			SyncplatformServiceException {
		System.out.println("checkAccount checkUserAccount() called");

        // The check runs only after verification passed; when verification fails, its result is
        // already on the event for the caller.
        if(runVerificationForResult(event))
        {
        	Hashtable checkAccountResult = null;
    		// SSO clients run operation 18 through the token retry loop; other clients run it
    		// once.
    		if(Utils.isSSOClient(fContext))
    			checkAccountResult = processSSOEvent(event, 18, null);
    		else
    			checkAccountResult = runAMOperationForResult(event, 18);
    		
        	// Reads the result that the operation just left on the event.
        	if (event.getResult().getOperationResult() == 0)
        	{
            	checkAmResultNotNull(checkAccountResult);
	            
	            // Determine what the account name is.
        		String accountName = null;
				// The account name falls back to the phoneNumber context property and is written
				// back onto the event, so later steps in this run use the same name.
				if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
					accountName = (String) event.getPropertyByName("accountName");
				else
				{
					accountName = fContext.getProperty("phoneNumber");
					event.setProperty("accountName", accountName);
				}
	
	            updateSessionWithAMResult(checkAccountResult, accountName);
				// checkAccountResult is true exactly when the server response holds userName; on
				// phones this later picks device update over account creation.
				event.getResult().getProperties().
					put("checkAccountResult", 
						(checkAccountResult.containsKey("userName")) ? Boolean.TRUE : Boolean.FALSE);
				
        	}	

        }
    }
       

	/**
	 * Provision Flow starts here!
	 * 
	 * @param event
	 * @throws Exception
	 */
	private void startProvision(Event event) throws Exception
	{
		
		// The registration id is taken only on tablets; phones keep whatever fC2dmId already
		// holds.
		if(fPreferences.getBoolean("device_tablet_type",false) && event.getPropertyByName("C2DM_REG_ID") != null) {
			fC2dmId = (String)event.getPropertyByName("C2DM_REG_ID");
		}
		// Both values are reread on every call, so a retry that fetched a new APP_TOKEN uses it
		// here.
		fPin = (String)event.getPropertyByName("PIN");
		fSSOToken = (String)event.getPropertyByName("APP_TOKEN");
		
		// At least one credential is needed; when an SSO token is present the PIN format is not
		// checked.
		if(fPin == null && fSSOToken == null)
			throw new SyncplatformServiceException(3, "The PIN/SSO token is missing");

		if(fSSOToken == null && !Utils.isPinFormatValid(fPin))
		{
			// A malformed PIN is removed from preferences so the access-code branch, which loads
			// PIN from preferences, does not pick it up again.
			fPreferences.remove("PIN");
			throw new SyncplatformServiceException(12, "Incorrect pin format, it must be 4 - 8 digits long");
		}


		// Tablets decide locally: REUSE_ACCOUNT true forces creation, a stored userName for the
		// account means update, and anything else means creation.
		if(fPreferences.getBoolean("device_tablet_type",false))
		{
			if(isAccountForceCreate(event))
			{
				createNewAccount(event);
			}
			else if(checkForAccountUpdation(event))
			{
				// For an existing account the stored credentials are rewritten before wsgProvision
				// is sent.
				rewriteSessionDetailsIntoPreferences(event);
				
				String accountName = null;
				if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
					accountName = (String) event.getPropertyByName("accountName");
				else
				{
					accountName = fContext.getProperty("phoneNumber");
				}
				
				// Each following step runs only while the result left on the event is 0, and each
				// step's result replaces the event's result.
				if(event.getResult().getOperationResult() == 0)
				{
					Hashtable actionProp = new Hashtable();
					actionProp.put("accountName", accountName);
					if(fPin != null)
					actionProp.put("PIN", fPin);
					if(fC2dmId != null)
					actionProp.put("C2DM_REG_ID", fC2dmId);
					
					Event aipEvent =  new Event("sp/action/wsgProvision",null,actionProp,event.getProgressListener());
					fContext.sendEvent(aipEvent);
	    			event.setResult(aipEvent.getResult());
	    			if(event.getResult().getOperationResult() == 0)
	    			{
	    				actionProp.put("accountName", accountName);
	    				
	    				Event setupEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE,
	                            null,
	                            actionProp,
	                            event.getProgressListener());
	    				fContext.sendEvent(setupEvent);
	    				Event evtResult11 = setupEvent.getResult();
	    				// accountName is added to the restore result so the result handed back
	    				// carries the provisioned account.
	    				evtResult11.getProperties().put("accountName", accountName);
	    				event.setResult(evtResult11);
	    				if(event.getResult().getOperationResult() == 0)
	    				{
	    					setStateProvisioned(accountName,event);
	    					Event globalsetting =  new Event("sp/action/querySettingsTable",null,null,event.getProgressListener()); 
	    				    fContext.sendEvent(globalsetting);  	
	    				    if(globalsetting.getResult().getOperationResult() == 0 )
	    				    {
	    				    	if(globalsetting.getResult().getProperties()!= null){
	    				    		// googleSyncStatus 1 in the settings table triggers a Google
	    				    		// endpoint request once provisioning has finished.
	    				    		if(((Integer) globalsetting.getResult().getPropertyByName("googleSyncStatus")).intValue() == 1)
	    			    			{
	    				    			createGoogleEndpoint(event);
	    			    			}
	    				    	}
	    				    	
	    				    }
	    					
	    				}
	    				
	    			}
				}
				
			}
			else
			{
				createNewAccount(event);
			}
			
			
		}
		else
		{
    		// Phones verify first and then rely on the checkAccountResult that checkUserAccount
    		// placed on the event's result.
    		if(runVerificationForResult(event))
        	{
            	if(isAccountForceCreate(event))
            	{
            		createNewAccount(event);
            	}
            	else //check user account
            	{
            		Event evtCheck = event.getResult();
            		if(evtCheck.getOperationResult() == 0)
                	{
                		// TRUE means the server already knows the user, so the device is updated;
                		// a missing or false value leads to account creation.
                		if(Boolean.TRUE.equals(event.getResult().getPropertyByName("checkAccountResult")))
                		{
                			updateDevice(event);          			
                		}
                		else //create new device
                		{
    		                	System.out.println("Check Account Create Account Flow");
    		                	createNewAccount(event);
                		}
                		
                	}
            	}    		
        	}
		}
	}

	/**
	 * Start the provision event here!
	 * @param event
	 * @throws Exception
	 */
	private void startProvisionEvent(Event event) throws Exception
	{
		// The account check runs first so that the phone path of startProvision can read
		// checkAccountResult from the event's result.
		checkUserAccount(event);
		
		// SSO clients fetch a token and rerun the whole provisioning while the failure carries
		// error code 6.
		if(Utils.isSSOClient(fContext))
		{
			retryCount = 0;
			SyncplatformServiceException spException = null;
			int errorCode = 0;
			
			do
			{
				// Reset on each attempt so a successful attempt leaves no stale exception or error
				// code behind.
				spException = null;
				errorCode = 0;
				try
				{
					if(retryCount >= 0 )
						Utils.getSSOToken(event, fContext);
			        
					startProvision(event);
				}
				catch (SyncplatformServiceException se)
				{
					spException = se;
					errorCode = spException.getErrorCode();
					retryCount++;
				}
				
			}while(retryCount <= ProvisionHandler.TOKEN_RETRY_COUNT && errorCode == 6);
			
			// Only the error code of the last failure is rethrown; its message is not carried
			// over.
			if(spException != null)
				throw new SyncplatformServiceException(spException.getErrorCode());
		}
		else
		{
			// A missing or empty PIN is requested through the pin event, which receives the
			// checkAccountResult from the earlier account check.
			fPin = (String)event.getPropertyByName("PIN");
            if((fPin) == null || (fPin.equals("")))
            {
            	Hashtable ht= new Hashtable();
            	Boolean checkAccountResult = (Boolean)event.getResult().getPropertyByName("checkAccountResult");
            	// Without it the account check failed, and its result is already on the event.
            	if(checkAccountResult == null)
            		return;
        		ht.put("checkAccountResult", checkAccountResult);
            	
        		getPIN(event, ht);     		
            }
			startProvision(event);
		}
	}
	

	/**
	 * Runs the update operation
	 * @param event
	 * @throws Exception
	 * @throws SyncplatformServiceException
	 */
	private void updateDevice(final Event event) throws Exception,
			SyncplatformServiceException {
		Hashtable updateDeviceResult;

        // Determine account name
        String accountName = null;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
			accountName = (String) event.getPropertyByName("accountName");
		else
		{
			accountName = fContext.getProperty("phoneNumber");
			event.setProperty("accountName", accountName);
		}
		
		// Operation 8 takes the event's own properties as its parameters.
		if(Utils.isSSOClient(fContext))
			updateDeviceResult = processSSOEvent(event, 8, event.getProperties());
		else
			updateDeviceResult= runAMOperationForResult(event,8, event.getProperties());
		if(event.getResult().getOperationResult() == 0)
		{
		    updateSessionWithAMResult(updateDeviceResult, accountName);
		    
		    Hashtable actionProp = new Hashtable();
		    actionProp.put("accountName", accountName);
			Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE,
                    null,
                    actionProp,
                    event.getProgressListener());
			fContext.sendEvent(restoreEvent);
			event.setResult(restoreEvent.getResult());
			
	        // NEW_PIN is added only for PIN-based runs, into the map that later becomes the final
	        // result properties.
	        if(event.getPropertyByName("APP_TOKEN") == null)
	        	updateDeviceResult.put("NEW_PIN", fPin);

	        if(event.getResult().getOperationResult() == 0)
	        {
	        	setStateProvisioned(accountName,event);
	        	
	        	// The restore result's properties are replaced by the update response, so the
	        	// caller receives the server data plus NEW_PIN.
	        	event.getResult().setProperties(updateDeviceResult);
				Event globalsetting =  new Event("sp/action/querySettingsTable",null,null,event.getProgressListener()); 
			    fContext.sendEvent(globalsetting);  	
			    if(globalsetting.getResult().getOperationResult() == 0 )
			    {
			    	if(globalsetting.getResult().getProperties()!= null){
			    		if(((Integer) globalsetting.getResult().getPropertyByName("googleSyncStatus")).intValue() == 1)
		    			{
			    			createGoogleEndpoint(event);
		    			}
			    	}
			    	
			    }		    
			}
		}
	}

	/**
	 * Sets the state to provisioned
	 * @param accountName
	 * @param event
	 */
	private void setStateProvisioned(final String accountName, Event event)
	{
		// Writes the markers that handleEventInternal reads: phProvisionState true sends later
		// prov events on phones down the Google-endpoint-only branch.
		fLogService.log(800, "ProvisionHandler: Service state provisioned");

        String currentAppVersion = fContext.getProperty("device_software_version");
		// Records which software version the device was provisioned with, taken from the
		// device_software_version context property.
		fPreferences.putString(PROVISIONED_SW_VERSION, currentAppVersion);        
		fPreferences.putBoolean("smForceSendDevinfo", true);
		fPreferences.putBoolean("phProvisionState", true);
		fPreferences.putInt("smSupportedDataClasses", 0x1);
		Hashtable updatesessionStorage = new Hashtable();
		updatesessionStorage.put("accountName", accountName);
		// The account name is also handed to the session store.
		fContext.sendEvent(new Event("sp/action/session/store",null,updatesessionStorage,event.getProgressListener()));		
	}
	
	/**
	 * Gets the full phone number of the user, prefixed with the dialing code "1" when needed
	 * @return
	 */
	private String getFullPhoneNumber()
	{
		String accountName = fContext.getProperty("device_mdn");
		String countryCode = "1" ;
		
    	// Example: 5551234567 does not start with 1 and becomes 15551234567; 15551234567 is
    	// returned unchanged; 1555123 starts with 1 but is shorter than 10, so it becomes
    	// 11555123.
    	if (accountName == null || !accountName.startsWith("1") 	|| accountName.length() < 10)
    	{          	    
    		accountName = countryCode + accountName;    	    		
    	}
    	return accountName;
	}
	
	
	/**
	 * Runs the create operation
	 * @param event
	 * @throws Exception
	 * @throws SyncplatformServiceException
	 */
	private void createNewAccount(final Event event) throws Exception,
			SyncplatformServiceException {
		
		fLogService.log(800,"-----ProvisionHandler: Creating a new account");

		// Operation 6 is the default; on phones REUSE_ACCOUNT true selects operation 7, while
		// tablets keep 6 and pass REUSE_ACCOUNT along as a parameter.
		int operation = 6;
		boolean isSSOClient = false;
		Hashtable createResult = null;
		Hashtable params = new Hashtable();
		
        // Determine what the account name is.
    	String accountName = null;
        // When REUSE_ACCOUNT is present, whether true or false, the account name comes from
        // device_mdn through getFullPhoneNumber rather than from the event.
        if (event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT"))
		    accountName = getFullPhoneNumber();
		else if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
			accountName = (String) event.getPropertyByName("accountName");
		else
		{
			accountName = fContext.getProperty("phoneNumber");
		}
		params.put("accountName", accountName);

		if(fPreferences.getBoolean("device_tablet_type",false) == false)
		{
			Boolean isReuseAccount = (Boolean)event.getPropertyByName("REUSE_ACCOUNT");
			if(isReuseAccount != null && isReuseAccount.booleanValue()) {
				operation = 7;
			}
		}
		else{	
			if(event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT"))
				params.put("REUSE_ACCOUNT", (Boolean)event.getPropertyByName("REUSE_ACCOUNT"));
		}

		isSSOClient = Utils.isSSOClient(fContext);
		if(isSSOClient)
		{
			createResult = processSSOEvent(event, operation, params);
		}
		else
		{
			// Non-SSO clients send the PIN and the amPinSms flag, which takes
			// Actions.DEFAULT_ALLOW_PIN_REQUEST when the event does not set ALLOW_PIN_REQUEST.
			Boolean isReqForPin = (Boolean)event.getPropertyByName("ALLOW_PIN_REQUEST");
			if(isReqForPin == null)
			{
				isReqForPin = Actions.DEFAULT_ALLOW_PIN_REQUEST;
			}
			params.put("amPinSms",isReqForPin);

			params.put("PIN", fPin);
			createResult = runAMOperationForResult(event, operation, params);
		}
		if(event.getResult().getOperationResult() == 0)
		{
			updateSessionWithAMResult(createResult, accountName);
			
			// For a non-SSO PIN of 0000, updateSessionWithAMResult has skipped the server auth
			// hash, so a pin request follows and credentials are rewritten from the pin event's
			// result.
			if( !isSSOClient && (fPin != null) && (fPin.equalsIgnoreCase("0000")))
			{
				Hashtable ht= new Hashtable();
        		ht.put("checkAccountResult",Boolean.TRUE);
        		getPIN(event, ht);     		
			}
			
			isAccountCreated = true;
			
     		Hashtable tabletProp = new Hashtable();
			// Phones send only the account name to the store rule; tablets add PIN, registration
			// id and REUSE_ACCOUNT when they are present.
			if(fPreferences.getBoolean("device_tablet_type",false) == false) {
				isAccountCreated = false; 
				System.out.println("----------After Create Account------------");
				tabletProp.put("accountName", accountName);
			}
			else{
				tabletProp.put("accountName", accountName);
				if(fPin != null)
				tabletProp.put("PIN", fPin);
				if(fC2dmId != null)
				tabletProp.put("C2DM_REG_ID", fC2dmId);
			if(event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT"))
				tabletProp.put("REUSE_ACCOUNT", (Boolean)event.getPropertyByName("REUSE_ACCOUNT"));
			}
			Event setupEvent = new Event(DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE,
                    null,
                    tabletProp,
                    event.getProgressListener());
			fContext.sendEvent(setupEvent);
			event.setResult(setupEvent.getResult());
    		
			isAccountCreated = false;
			// A failed store leaves its result on the event, and the device is not marked
			// provisioned.
			if(event.getResult().getOperationResult() != 0)
				return;
			
			//Pass accountName to setStateProvisioned
			setStateProvisioned(accountName,event);
						
			Event globalsetting =  new Event("sp/action/querySettingsTable",null,null,event.getProgressListener()); 
		    fContext.sendEvent(globalsetting);  	
		    
		    if(globalsetting.getResult().getOperationResult() == 0 )
		    {
		    	if(globalsetting.getResult().getProperties()!= null){
		    		if(((Integer) globalsetting.getResult().getPropertyByName("googleSyncStatus")).intValue() == 1)
	    			{
		    			createGoogleEndpoint(event);
	    			}
		    	}
		    	
		    }	
			
		}
	}

	
	/**
	 * Runs the getPin operation
	 * @param event
	 * @param props
	 * @throws SyncplatformServiceException
	 */
	private void getPIN(Event event, Hashtable props)
			throws SyncplatformServiceException {
		
		// On success the new PIN goes into the field, onto the event and into preferences, and
		// credentials are rewritten from the pin event; result 3 rethrows the carried error code;
		// any other result is ignored.
		Event pin =  new Event("sp/action/pin",null,props,event.getProgressListener());
		fContext.sendEvent(pin);
		if(pin.getOperationResult() == 0)
		{
			fPin = (String)pin.getPropertyByName("PIN");
			event.setProperty("PIN", fPin);
			fPreferences.putString("PIN",fPin);
			rewriteSessionDetailsIntoPreferences(pin);    		
		}
		else if(pin.getOperationResult() == 3)
		{
			SyncplatformServiceException syncException = (SyncplatformServiceException)pin.getResult().getPropertyByName("exception");
			if(syncException != null){
				throw new SyncplatformServiceException(syncException.getErrorCode());
			}	
		}
	}    
	

    /**
     * Sends wsgProvision with googleSync true; its result is never read, so this request does not
     * change the event's result.
     */
    private void createGoogleEndpoint(final Event event){
    	
    	String accountName = null;
        // Uses the same account-name rule as createNewAccount, so both requests target the same
        // account.
        if (event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT"))
		    accountName = getFullPhoneNumber();
		else if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
			accountName = (String) event.getPropertyByName("accountName");
		else
		{
			accountName = fContext.getProperty("phoneNumber");
		}
    	
    	Hashtable googleProp = new Hashtable();
     	googleProp.put("accountName", accountName);
     	if(fPin != null)
     	googleProp.put("PIN", fPin);
     	googleProp.put("googleSync", "true");
     	
     	Event googlendpt = new Event("sp/action/wsgProvision",null,googleProp,event.getProgressListener());
     	fContext.sendEvent(googlendpt);
    }
	
	/**
	 * Checks if the state is not provisioned, else throws an error
	 * @throws SyncplatformServiceException
	 */
	private void checkInitialState() throws SyncplatformServiceException
	{
		if (isStateProvisioned())
		{
            throw new SyncplatformServiceException(1, "Invalid service state: PROVISIONED");
		}
	}
	
	/**
	 * Updates the result from the get pin / create / update operation 
	 * @param amResult
	 * @param accountName
	 */
	private void updateSessionWithAMResult(Hashtable amResult, String accountName)
	{
		// A response holding userName gets the full credential set; one holding only auth_hash
		// just updates the password.
		if((amResult != null) && amResult.containsKey("userName"))
		{
			String userName = (String)amResult.get("userName");
			String deviceId = fPreferences.getString("device_id", null);
            writeIntoAccountsPrefs("userName",userName,accountName);
			// authUsername joins userName and device_id with a semicolon; for example, user1 and
			// dev9 give user1;dev9.
			String syncUserNameAndDeviceID = new StringBuffer().append(userName).append(';').append(deviceId).toString();
			writeIntoAccountsPrefs("authUsername", syncUserNameAndDeviceID, accountName); 

			String syncPassword = null;
			// Derive the password from the SSO token
			if(fSSOToken != null)
			{
				syncPassword = Utils.createAuthHash(fSSOToken, userName, deviceId);
			}
			else// Else used the response from the server
			{
				// Do not use the auth hash from the server for pin = "0000"
                if ((fPin != null) && (!fPin.equalsIgnoreCase("0000")))
                    syncPassword = (String)amResult.get("auth_hash");
			}              

			// When no password could be chosen, any stored authPasswd is left as it was.
			if (syncPassword != null)
                writeIntoAccountsPrefs("authPasswd", 
                                       syncPassword, accountName);
            
			String deviceUserName = (String) amResult.get("deviceUserName"); 
			String devicePassword = (String) amResult.get("devicePassword");
			
			// Device credentials are stored only on tablets, and only those the response holds.
			if(fPreferences.getBoolean("device_tablet_type",false))
			{ 
				if(deviceUserName != null){
	            	writeIntoAccountsPrefs("deviceUserName", deviceUserName, accountName);
				}
				if(devicePassword != null){
	            	writeIntoAccountsPrefs("devicePassword", devicePassword, accountName);
				}
			}
		}
		else if((amResult != null) && amResult.containsKey("auth_hash"))
		{
			String syncPassword = (String)amResult.get("auth_hash");
			if (syncPassword != null) {
                writeIntoAccountsPrefs("authPasswd", syncPassword, accountName);
			}
		}

	}    
	
	/**
	 * Checks if account force creation is required and if so returns true
	 * @param event
	 * @return
	 */
	private boolean isAccountForceCreate(Event event)
	{	 
		// Only Boolean TRUE counts; a missing or false REUSE_ACCOUNT means no forced creation.
		return Boolean.TRUE.equals(event.getPropertyByName("REUSE_ACCOUNT"));
	}
	
	/**
	 * Determines if the verification event should be run and runs the same
	 * @param event
	 * @return
	 */
	private boolean runVerificationForResult(Event event) {
		boolean isVerificationOK = true;
		
		// Events carrying PARAM_VALIDATE_MDN skip the verify step and count as verified.
		if(event.getProperties() == null || (event.getProperties() != null && !event.getProperties().containsKey("PARAM_VALIDATE_MDN")))
		{
        	// Determine what the account name is.
        	String accountName = null;
			if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
				accountName = (String) event.getPropertyByName("accountName");
			else
			{
				accountName = fContext.getProperty("phoneNumber");
			}
			
	        Hashtable vhProp = new Hashtable();
	        vhProp.put("accountName", accountName);
	        Event vhEvent =  new Event("sp/action/verify",null,vhProp,event.getProgressListener());
			fContext.sendEvent(vhEvent);
			
			// On failure the verify result replaces the event's result, so the caller sees why
			// provisioning stopped.
			isVerificationOK = vhEvent.getResult().getOperationResult() == 0;
			
			if(!isVerificationOK){
				event.setResult(vhEvent.getResult());
			}
		}
		return isVerificationOK;
	}

	public boolean checkForAccountUpdation(Event event)
	{
		boolean isUserNameAvailable = false;
		String accountName = null;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
			accountName = (String) event.getPropertyByName("accountName");
		else
		{
			accountName = fContext.getProperty("phoneNumber");
		}
		
    	// A non-empty stored userName for the account means it was provisioned before, which
    	// steers the tablet path to update instead of creation.
    	String userName = readFromAccountsPrefs("userName",accountName);
    	
    	if(!(userName.equalsIgnoreCase("")))
    	{
    		isUserNameAvailable = true;
    	}
    	return isUserNameAvailable; 	
	}
	
	/**
	 * Rewrites the session details into preferences
	 * @param event
	 */
	private void rewriteSessionDetailsIntoPreferences(Event event)
	{
		// Determine what the account name is.
    	String accountName = null;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
			accountName = (String) event.getPropertyByName("accountName");
		else
		{
			accountName = fContext.getProperty("phoneNumber");
		}
		
	    String userName = readFromAccountsPrefs("userName",accountName);
    	String deviceId = fPreferences.getString("device_id", null);
		
    	// AUTH_HASH from the event is used unless an SSO token exists, in which case the hash is
    	// derived locally from token, userName and device_id.
    	String authHash = (String)event.getPropertyByName("AUTH_HASH");
    	String pin = null;
    	
		if(fSSOToken != null)
		{
			authHash = Utils.createAuthHash(fSSOToken, userName, deviceId);
		}
		
		// The value stored as PIN on tablets is the PIN, or the SSO token when no PIN is set.
		if(fPin != null)
        	pin = fPin;   
		else if(fSSOToken != null)
        	pin = fSSOToken; 

		// Without a hash neither authPasswd nor authUsername is touched.
		if(authHash != null)
		{    		 
	        String syncUserNameAndDeviceID = new StringBuffer().append(userName).append(';').append(deviceId).toString();
            writeIntoAccountsPrefs("authPasswd", authHash, accountName);
            writeIntoAccountsPrefs("authUsername", syncUserNameAndDeviceID, accountName); 
		}
		
		if(fPreferences.getBoolean("device_tablet_type",false))
		{
			// store PIN and auth_hash for the tablet
            writeIntoAccountsPrefs("PIN", pin, accountName); 
    		if(authHash != null)
                writeIntoAccountsPrefs("devicePassword", authHash, accountName); 
		}
	}
	
	/**
	 *Returns whether the state is provisioned or not
	 * @return
	 */
	private boolean isStateProvisioned()
	{
		return fPreferences.getBoolean("phProvisionState",false);
	}

    /**
     * Processes the SSO event
     * @param event
     * @param operation
     * @return
     * @throws Exception
     * @throws SyncplatformServiceException
     */
    private Hashtable processSSOEvent(Event event, int operation,Hashtable params) throws Exception, SyncplatformServiceException
    {	
    	int res;
    	Hashtable result;
    	SyncplatformServiceException spException = null;
    	int errorCode = 0;
    	int retryCount = 0;

    	// Each attempt fetches a token, keeps it in fSSOToken for the later password derivation,
    	// and runs the operation with it.
    	do
    	{
    		// Each attempt starts clean so a successful retry ends the loop
    		spException = null;
    		errorCode = 0;

    		event = Utils.getSSOToken(event, fContext);
        
    		fSSOToken = (String)event.getPropertyByName("APP_TOKEN");
    		
    		result = runAMOperationForResult(event, operation, params);
    		
    		res = event.getResult().getOperationResult();
            // Only result 3 carrying a SyncplatformServiceException counts as a failure, retried
            // for error codes 6 or 351; a result 3 whose exception entry is another type ends the
            // loop at once without raising.
            if(res == 3)
            {
        		Hashtable tempHt = event.getResult().getProperties();
    			
            	if(tempHt != null && tempHt.containsKey("exception"))
            	{
        			Object extObj = tempHt.get("exception");
        			if(extObj instanceof SyncplatformServiceException)
            		{
        				spException = (SyncplatformServiceException)tempHt.get("exception");
        				
        				errorCode = spException.getErrorCode();
        				
        				// AUTH_ERROR is set on the event before the next attempt's token fetch.
        				event.setProperty("AUTH_ERROR", Boolean.TRUE);
        				retryCount++;
        			}
                	else
                		break;
            	}
            }
    	}while(retryCount <= ProvisionHandler.TOKEN_RETRY_COUNT && (errorCode == 6 || 
				   errorCode == 351));
        
    	// Once the loop ends on a failure, its last error code and message are rethrown; for
    	// example, four failures with error 6 raise the counter to 4 and rethrow error 6.
    	if( spException != null)
    		throw new SyncplatformServiceException(errorCode, spException.getMessage());
        return result;
    }
}
