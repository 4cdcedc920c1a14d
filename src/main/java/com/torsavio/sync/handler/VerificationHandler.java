/*
 * Handles account-management events that verify the device phone number (MDN), update account
 * settings, and detect and resolve a changed MDN. handleEventInternal routes by topic.
 * updateAccountSettings obtains a PIN, then rewrites the stored credentials through AM. Other
 * topics record the number, then checkMDNchange compares the number built from device_mdn and a
 * dialing code against the stored "phoneNumber". A detected change sets the static
 * isMDNChangeDetected flag, shared by all instances; non-tablet devices resolve it through AM
 * operations, and tablets through WSG. The flag stays set until a resolution succeeds or a reset
 * event arrives.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.am.CountryInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VerificationHandler extends AbstractAMHandler {

	public static final String VERIFICATION_PID = "verificationHandlerPid";
	/**
	 * Preference key that caches the country dialing code fetched from AM, so later number lookups
	 * skip the AM call.
	 */
	private static final String DIALING_CODE = "VerificationHandler/dialingCode";
	// Key to store the old account name during an MDN change.
	private static final String oldAccountName="oldAccountName";
	// by default no MDN change is detected
	private static boolean isMDNChangeDetected = false;

	public VerificationHandler() {
		super("sp/action/verify/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {

		// This topic is handled on its own and returns without running the MDN-change check below.
		if ("sp/action/updateAccountSettings".equals(event.getTopic())) {
			updateAccountSettings(event);
		} else {
			if ("sp/action/verify".equals(event.getTopic())){
				verifyNumber(event);
			} else if ("sp/action/reset".equals(event.getTopic())){
				// A reset only clears the shared flag and returns before the MDN check, so a reset
				// is never blocked by a pending change.
				isMDNChangeDetected = false;
				return;
			}
			// do not accept update events
			if(event.getPropertyByName("updateURL") ==null){
				// check MDN Change feature.
				checkMDNchange(event);

				if (isMDNChangeDetected) {
					// non-tablet devices
					if(!(fPreferences.getBoolean("device_tablet_type", false))) {
						String pin = (String) event.getPropertyByName("PIN");
						// Dropping the cached code makes getFullPhoneNumber ask AM for it again
						// before the new number is built.
						fPreferences.remove(DIALING_CODE);
						String newMDNnumber = getFullPhoneNumber(event);
						String oldMdn = fPreferences.getString("phoneNumber", null);

						// Null when no dialing code or device MDN is available; nothing is done
						// then and the flag stays set.
						if (newMDNnumber != null) {
							event.setProperty("phoneNumber", newMDNnumber);
							// The PIN path is taken only for sync and modifyDeviceNumber topics;
							// any other topic goes through a user-name check instead.
							if(pin != null && ("sp/action/sync".equals(event.getTopic()) || "sp/action/modifyDeviceNumber".equals(event.getTopic()))){
								// read old account userName & authUsername
								String oldAccountUserName = readFromAccountsPrefs("userName", oldMdn);
								String authUserName = readFromAccountsPrefs("authUsername", oldMdn);

								String deviceId = fPreferences.getString("device_id", null);
								// The hash uses the old account's user name, because the account
								// is still registered under the old number.
								String authHash = Utils.createAuthHash(pin, oldAccountUserName, deviceId);
								if (authHash == null) {
									throw new SyncplatformServiceException(15, "Cannot hash PIN");
								}
								// Operation 13 receives the old number as phoneNumber and the new
								// one as amNewNumber, and authenticates with the fresh hash and
								// the stored auth user name.
								event.setProperty("phoneNumber", oldMdn);
								event.setProperty("amNewNumber", newMDNnumber);
								event.setProperty("authPasswd", authHash);
								event.setProperty("authUsername", authUserName);
								runAMOperationForResult(event, 13, event.getProperties());

								if (event.getResult().getOperationResult() == 0) {
									isMDNChangeDetected = false;
									// update settings into session
									fPreferences.putString("phoneNumber", newMDNnumber);
									// Account preferences stay keyed by the old number; only the
									// device-level phoneNumber moves to the new one.
									writeIntoAccountsPrefs("authPasswd", authHash, oldMdn);
									Hashtable updateSettingsProperties = new Hashtable();
									updateSettingsProperties.put("accountName", oldMdn);
									fContext.sendEvent(new Event("sp/action/updateSettingsMDN", null, updateSettingsProperties, event.getProgressListener()));

									fContext.sendEvent(new Event("sp/action/session/store", null, null, event.getProgressListener()));
								}
							} else {
								// check whether the stored user name belongs to the new MDN
								Hashtable results = runAMOperationForResult(event, 18, event.getProperties());

								// Operation 18 looks up the user name for the new number, which
								// was put into phoneNumber above.
								if (event.getResult().getOperationResult() == 0) {
									checkAmResultNotNull(results);
									// A match means the new number belongs to the same user, so it
									// is accepted without a PIN.
									if (results.containsKey("userName") && results.get("userName").equals(
											readFromAccountsPrefs("userName", oldMdn))) {
										// user entered correct userId
										// set new MDN number into phone number property
										fPreferences.putString("phoneNumber", newMDNnumber);
										Hashtable updateSettingsProperties = new Hashtable();
										updateSettingsProperties.put("accountName", oldMdn);
										fContext.sendEvent(new Event("sp/action/updateSettingsMDN", null, updateSettingsProperties, event.getProgressListener()));

										fContext.sendEvent(new Event("sp/action/session/store", null, null, event.getProgressListener()));
										isMDNChangeDetected = false;

									} else {
										// user doesn't entered correct userId
										if (!results.containsKey("userName")) {
											// No user name for the new number means a PIN is
											// needed; the exception carries the new number under
											// MOBILE_DEVICE_NUMBER.
											SyncplatformServiceException ex = new SyncplatformServiceException(15, "MDN change detected, PIN required");
											Hashtable exceptionProperties = new Hashtable();
											exceptionProperties.put("MOBILE_DEVICE_NUMBER", newMDNnumber);
											ex.setExceptionProperties(exceptionProperties);
											throw ex;
										}
										// check the account status of the new MDN
										event.setProperty("phoneNumber", newMDNnumber);
										if (results.containsKey("userName")) {
											event.setProperty("userName", results.get("userName"));
										}
										// Operation 17 checks the new number's account status:
										// "active" asks for a PIN (code 15), any other status
										// gives code 27, and a failed inquiry throws nothing.
										Hashtable inquiryResult = runAMOperationForResult(event, 17, event.getProperties());
										if (event.getResult().getOperationResult() == 0) {
											if (inquiryResult.containsKey("accountStatuses") && inquiryResult.get("accountStatuses").equals("active")) {
												System.out.println(" active ");
												SyncplatformServiceException ex = new SyncplatformServiceException(15, "MDN change detected, PIN required");
												Hashtable exceptionProperties = new Hashtable();
												exceptionProperties.put("MOBILE_DEVICE_NUMBER", newMDNnumber);
												ex.setExceptionProperties(exceptionProperties);
												throw ex;
											} else {
												System.out.println(" deactive ");
												SyncplatformServiceException ex = new SyncplatformServiceException(27, "New MDN is in Invalid State ");
												Hashtable exceptionProperties = new Hashtable();
												exceptionProperties.put("MOBILE_DEVICE_NUMBER", newMDNnumber);
												ex.setExceptionProperties(exceptionProperties);
												throw ex;
											}
										}
									}
								}
							}
						}

					} else {
						String pin = (String) event.getPropertyByName("PIN");
						String resolveMDNChange = (String) event.getPropertyByName("resolveMDNChange");

						// Since && binds tighter than ||, this runs when PIN, resolveMDNChange and
						// REUSE_ACCOUNT are all absent, or for any changePin event.
						if (pin == null && resolveMDNChange == null && event.getPropertyByName("REUSE_ACCOUNT") == null || "sp/action/changePin".equals(event.getTopic())){

							String newMDNnumber = getFullPhoneNumber(event);
							String oldMdn = fPreferences.getString("phoneNumber", null);
							fPreferences.putString("oldAccountName", oldMdn);
							event.setProperty("phoneNumber", newMDNnumber);
							// Call to WSG to get specific fields to check whether this MDN
							// exists associated account or not. In addition get username
							// associated with this MDN.
							Hashtable results = runWsgOperationForResult(event, 1, null);
							// WSG operation 1 runs with the new number; its associatedAccountMdn
							// table maps numbers or aliases to user names.
							if (event.getResult().getOperationResult() == 0) {
								checkAmResultNotNull(results);
								// getAccounts is sent synchronously; its result holds the device's
								// user names as a Vector under getUserNameResult.
								Event event2 = new Event("sp/action/getAccounts",null,null,event.getProgressListener());
								fContext.sendEvent(event2);
								Vector userNameVetor=(Vector)event2.getResult().getPropertyByName("getUserNameResult");

								if (results.containsKey("associatedAccountMdn")) {
									Hashtable associatedAccountMDN = (Hashtable)results.get("associatedAccountMdn");
									event.setProperty("userName", (String)associatedAccountMDN.get(newMDNnumber));
									// The table is inverted to user name -> number, keeping only
									// all-digit keys, so the loop can look up local user names.
									associatedAccountMDN = getUsername(associatedAccountMDN);
									boolean isAccountAlreadyExist = false;
									// Each local user name found in the inverted table triggers an
									// endpoint update to the new number, returning on success;
									// each name not found sets isAccountAlreadyExist. For local
									// names [u1, u2] and table {u1 -> 15551234567}, u1 triggers
									// the update and u2 sets the flag.
									for(int i=0;i<userNameVetor.size();i++){
										// checking if account already exist.
										if (associatedAccountMDN.containsKey(userNameVetor.elementAt(i))) {
											// Set new MDN to existing account.
											String accountName = readFromAccountsPrefs("userName", oldMdn);
											String deviceId = fPreferences.getString("device_id", null);
											Hashtable props = new Hashtable();
											Hashtable modfiyTable = new Hashtable();
											modfiyTable.put("device.mdn", newMDNnumber);
											props.put("accountName", oldMdn);
											props.put("modify_hashtable", modfiyTable);

											// WSG transaction 6 sets device.mdn on the account
											// stored under the old number; its result becomes the
											// event's result.
											Event reqEvent = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, new Integer(6),
													props, event.getProgressListener());
											// send request
											fContext.sendEvent(reqEvent);
											event.setResult(reqEvent.getResult());
											if (event.getResult().getOperationResult() == 0) {
												fPreferences.putString("phoneNumber", newMDNnumber);
												// Records the old-to-new number mapping under the
												// old number as key.
												fPreferences.putString(oldMdn, newMDNnumber);
												Hashtable updateSettingsProperties = new Hashtable();
												updateSettingsProperties.put("accountName", oldMdn);
												fContext.sendEvent(new Event("sp/action/updateSettingsMDN", null, updateSettingsProperties, event.getProgressListener()));
												fContext.sendEvent(new Event("sp/action/session/store", null, null, event.getProgressListener()));
												fLogService.log(800, "Update phone number complete");
												isMDNChangeDetected = false;
												return;
											}

										} else{
											System.out.println("isAccountAlreadyExist " );
											isAccountAlreadyExist = true;
										}

									}
									if(isAccountAlreadyExist){
										event.setProperty("phoneNumber", newMDNnumber);
										// Same status inquiry as the non-tablet path: "active"
										// asks for a PIN, anything else gives code 27.
										Hashtable inquiryResult = runAMOperationForResult(event,17,event.getProperties());
										if (event.getResult().getOperationResult() == 0) {
											if (inquiryResult.containsKey("accountStatuses")&&inquiryResult.get("accountStatuses").equals("active")) {
												System.out.println(" active ");
												SyncplatformServiceException ex = new SyncplatformServiceException(15,
														"MDN change detected, PIN required");
												Hashtable exceptionProperties = new Hashtable();
												exceptionProperties.put("MOBILE_DEVICE_NUMBER", newMDNnumber);
												ex.setExceptionProperties(exceptionProperties);
												throw ex;
											} else {
												System.out.println(" deactive ");
												SyncplatformServiceException ex = new SyncplatformServiceException(27,
														"New MDN is in Invalid State ");
												Hashtable exceptionProperties = new Hashtable();
												exceptionProperties.put("MOBILE_DEVICE_NUMBER", newMDNnumber);
												ex.setExceptionProperties(exceptionProperties);
												throw ex;
											}
										}
									}
								}

							} else if(event.getResult().getOperationResult() == 3
									&& ((Integer)event.getResult().getPropertyByName("resultCode")).equals(new Integer(404))) {
								// MDN not found in WSG
								SyncplatformServiceException ex = new SyncplatformServiceException(15,
										"MDN change detected, PIN required");
								// WSG result 3 with resultCode 404 means the new number is unknown
								// there, which is handled as needing a PIN.
								Hashtable exceptionProperties = new Hashtable();
								exceptionProperties.put("MOBILE_DEVICE_NUMBER", newMDNnumber);
								ex.setExceptionProperties(exceptionProperties);
								throw ex;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each step runs only if the one before left result 0: get the PIN, look up the user name with
	 * operation 18, run operation 8, store credentials, restore the schedule rule, then store the
	 * session. A failed AM or restore step leaves its result on the event without throwing.
	 */
	private void updateAccountSettings(Event event) throws SyncplatformServiceException{

		Event eventPIN = new Event("sp/action/pin", null, event.getProperties(), event.getProgressListener());
		fContext.sendEvent(eventPIN);

		String pin =null;
		// On success the PIN comes from the pin event. On failure its integer resultCode is
		// rethrown if present; otherwise pin stays null and code 6 follows.
		if (eventPIN.getOperationResult() == 0) {
			pin = (String) eventPIN.getPropertyByName("PIN");

			if (pin != null) {
				event.setProperty("PIN", pin);
			}
		} else if (eventPIN.getResult().getProperties() != null && (Integer)eventPIN.getResult().getPropertyByName("resultCode") != null) {
			throw new SyncplatformServiceException(((Integer)eventPIN.getResult().getPropertyByName("resultCode")).intValue());
		}

		if (pin == null) {
			throw new SyncplatformServiceException(6, "PIN required");
		}

		if (!Utils.isPinFormatValid(pin)){
			throw new SyncplatformServiceException(12,"Incorrect pin format, it must be 4 - 8 digits long");
		}

		String devicePhoneNumber=fPreferences.getString("phoneNumber", null);
		event.setProperty("phoneNumber", devicePhoneNumber);
		// get username from AM
		Hashtable results = runAMOperationForResult(event,18,event.getProperties());
		// check results
		if (event.getResult().getOperationResult() == 0) {
			checkAmResultNotNull(results);
			event.setProperty("PIN", pin);
			event.setProperty("accountName", devicePhoneNumber);
			// Operation 8 runs with the validated PIN, and with accountName set to the stored
			// device number.
			runAMOperationForResult(event, 8,event.getProperties());
			if (event.getResult().getOperationResult() == 0) {

				// Credentials come from the operation 18 results and are stored under the device
				// number as account key.
				updateSessionWithAMResult(results, devicePhoneNumber,pin);

				Hashtable restoreScheduleProperties = new Hashtable();
				restoreScheduleProperties.put("accountName", devicePhoneNumber);
				Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null, restoreScheduleProperties, event.getProgressListener());
				fContext.sendEvent(restoreEvent);
				// The restore result replaces the event's result, so the session is stored only
				// when the restore succeeded.
				event.setResult(restoreEvent.getResult());
				if (event.getResult().getOperationResult() == 0) {
					Hashtable eventStoreProperties = new Hashtable();
					eventStoreProperties.put("accountName", devicePhoneNumber);

					Event eventStore = new Event("sp/action/session/store", null, eventStoreProperties, event.getProgressListener());

					fContext.sendEvent(eventStore);
				}
			}
		}
	}

	/**
	 * Writes userName, then, only when the hash can be built, authPasswd and authUsername as
	 * "userName;deviceId". For example, user u1 on device D1 gives "u1;D1". Without a userName in
	 * the results, nothing is written.
	 */
	private void updateSessionWithAMResult(Hashtable results, String accountName,String fPin) {

		if (results != null && results.containsKey("userName")) {
			String userName = (String) results.get("userName");

			String deviceId = fPreferences.getString("device_id", null);

			// update account
			writeIntoAccountsPrefs("userName", userName,
					accountName);

			String authHash = Utils.createAuthHash(fPin, userName,
					deviceId);
			if (authHash != null) {
				String authUsername = new StringBuffer().append(userName)
						.append(';').append(deviceId).toString();
				writeIntoAccountsPrefs("authPasswd", authHash, accountName);
				writeIntoAccountsPrefs("authUsername", authUsername, accountName);
			}
		}
	}

	private void checkMDNchange(Event event) throws SyncplatformServiceException {
		// Runs only on provisioned devices and only while no change is pending; once set, the flag
		// is not recomputed until cleared.
		if (!isMDNChangeDetected && isStateProvisioned()) {
			String newMDNnumber = getFullPhoneNumber(event);
			if (newMDNnumber != null && isMDNchanged(newMDNnumber)) {
				fLogService.i("VerificationHandler: MDN change detected. PIN required, otherwise any operation except RESET going to be failed");
				isMDNChangeDetected = true;
			}
		}
	}

	/**
	 * Inverts alias -> user name into user name -> alias, dropping keys that are not all digits.
	 * If two numbers map to one user name, the one enumerated last wins. Example: {"15551234567"
	 * -> u1, "home" -> u2} gives {u1 -> "15551234567"}.
	 */
	Hashtable getUsername(Hashtable responseTable){
		Hashtable userNameTable =  new Hashtable();
		for(Enumeration e = responseTable.keys(); e.hasMoreElements();){
			String aliasAccount = e.nextElement().toString();
			if(containsOnlyNumbers(aliasAccount)){
				userNameTable.put(responseTable.get(aliasAccount),aliasAccount);
			}
		}
		return userNameTable;
	}

	/**
	 * An empty string returns true. Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public boolean containsOnlyNumbers(String value){
		for(int i=0; i< value.length(); i++)
		{
			if(!Character.isDigit(value.charAt(i))){
				return false;
			}
		}
		return true;
	}

	private boolean isMDNchanged(String newMDNnumber) throws SyncplatformServiceException{
		String oldMdn = fPreferences.getString("phoneNumber", null);
		// With no number stored yet, a new one is never treated as a change.
		return (oldMdn != null && !newMDNnumber.equals(oldMdn));
	}

	/**
	 * Stores accountName under its own key and saves the full number when one can be built.
	 * Without a number, and with none stored, it fails with code 2 only if the event's current
	 * result is 0; other results pass through.
	 */
	private void verifyNumber(Event event) throws SyncplatformServiceException {
		String mdn = getFullPhoneNumber(event);
		String accountName = getAccountName(event);
		if (accountName != null) {
			writeIntoAccountsPrefs("accountName", accountName, accountName);
		}

		if (mdn != null){
			fPreferences.putString("phoneNumber", mdn);
		} else if (!fPreferences.containsProperty("phoneNumber")){
			switch(event.getResult().getOperationResult()){
				case 0:
				{// even if the result is OK, fail verification when no MDN is stored
					throw new SyncplatformServiceException(2, "device MDN is not defined");
				}
			}
		}
	}

	private boolean isStateProvisioned() {
		return fPreferences.getBoolean("phProvisionState", false);
	}

	/**
	 * The dialing code is resolved first, which may call AM. A device_mdn that starts with "1" and
	 * has at least 10 digits is returned as is; any other value gets the code prepended, and the
	 * result is null if either part is missing. With code "1", "5551234567" becomes "15551234567",
	 * while "15551234567" is kept unchanged.
	 */
	private String getFullPhoneNumber(Event event) throws SyncplatformServiceException {
		String dialingCode = getDialongCode(event);
		String phoneNumber =  fContext.getProperty("device_mdn");
		if (phoneNumber == null || !phoneNumber.startsWith("1") || phoneNumber.length() < 10){
			phoneNumber = (dialingCode != null && phoneNumber != null) ? new StringBuffer(dialingCode).append(phoneNumber).toString() : null;
		}
		return phoneNumber;
	}

	/**
	 * Uses the cached code, or runs AM operation 2 (with an SSO token for SSO clients) and caches
	 * the first country's dialing code. A failed operation returns null without caching, so the
	 * next call tries again; an empty country list throws code 2.
	 */
	private String getDialongCode(Event event) throws SyncplatformServiceException {
		String dialingCode = null;
		if (fPreferences.containsProperty(DIALING_CODE)) {
			dialingCode = fPreferences.getString(DIALING_CODE, null);
		} else {
			if (Utils.isSSOClient(fContext)) {
				event = Utils.getSSOToken(event, fContext);
			}
			Hashtable results = runAMOperationForResult(event, 2);
			if (event.getResult().getOperationResult() == 0) {
				checkAmResultNotNull(results);
				Vector countries = (Vector)results.get("countries");
				if (countries == null || countries.isEmpty()){
					throw new SyncplatformServiceException(2, "AM_TASK_RETRIEVE_LONG_CODES country list is null or empty, cannot retrieve dialing code.");
				}
				CountryInfo info = (CountryInfo)countries.elementAt(0);
				fPreferences.putString(DIALING_CODE, info.getDialingCode());
				dialingCode = info.getDialingCode();
			}
		}
		return dialingCode;
	}

	/**
	 * Returns the accountName property of the event, or null if it is not set.
	 */
	private String getAccountName(Event event){
		String accountName=null;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
			accountName = (String) event.getProperties().get("accountName");
		}
		return accountName;
	}

}
