/*
 * Collects account, device and session values when constructed, builds AM transactions from
 * numeric type codes, sends them in one call through an AMManager, and turns the outcome into an
 * Event. Values come from session preferences, then from account preferences, and input parameters
 * override both. The constructor registers the task as the manager's interrupt requestor, so the
 * cancel flag is seen both by the checkpoints in execute and by the manager's own polling. execute
 * adds every transaction, sends once and then reads each result. Each result becomes a results_N
 * table, or failure details under incorrectOperationIndex, exception and resultCode. After execute
 * returns, the task no longer holds a manager.
 */
package com.torsavio.sync.service.am;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.am.AMTransaction;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents an AM task.
 *
 * An AM task holds one AM transaction type or a vector of them.
 * Executing an AM task entails sending the AM transactions using AMManager,
 * and creating task result: an event holding the results of each transaction.
 * In case of any exception during the send process, the exception is recorded
 * in the result event, as are all transactions that completed successfully
 * before the exception.
 * This class implements InterruptRequestor so that OperationCancelledException
 * can be thrown if the AM Task is cancelled.
 */
public class AmTask implements InterruptRequestor {
    /**
     * Device type string given to create-new transactions (type 6) when the session marks the app
     * as a tablet app.
     */
    private String TABLET = "tablet";

    private AmService fAmService;
    private Object fUniqueToken;
    /**
     * Either an Integer for one transaction or a Vector of Integers for a batch; execute rejects
     * null or any other type with error code 3.
     */
    private Object fTransactions;
    private AMManager fAMManager;
    /**
     * Volatile because cancel() may run on another thread while execute or the manager's send is
     * checking the flag.
     */
    private volatile boolean fCancelled = false;
    /**
     * Sent as the number on echo PIN (38) and get access code (39) transactions; set only from the
     * PARAM_VALIDATE_MDN input parameter.
     */
    private String fValidateMDN = null;
    /**
     * Sent as the text field on types 38 and 39.
     */
    private String fAccessCode = null;
    /**
     * When non-null, types 6, 7 and 33 send this token instead of the PIN and PIN-SMS flag; other
     * types attach it directly.
     */
    private String fSSOToken = null;
    private String fPlatform = null;
    private String fPhoneNumber = null;
    private String fDeviceModel = null;
    private String fClientVersion = null;
    private String fDeviceBaseModel = null;
    private String fUserName = null;
    /**
     * Used with fAuthPassword as credentials for get items number, update phone number and the
     * schedule transactions.
     */
    private String fAuthUserName = null;
    private String fDeviceId = null;
    /**
     * Holds the account PIN: read from account preferences, then replaced by the PIN input
     * parameter when one is given.
     */
    private String fPassword = null;
    private String fAuthPassword = null;
    private String fAccountName = null;
    private boolean fIsTabletApp = false;
    private String fSubscriberId = null;
    /**
     * Set true only when the amPinSms parameter is Boolean.TRUE itself; a string "true" leaves it
     * false.
     */
    private boolean fPinSms = Boolean.FALSE;
    /**
     * This field and the three after it come only from input parameters and stay null when their
     * key is absent.
     */
    private String fNewPassword = null;
    private String fNewNumber = null;
    private String fSchedule = null;
    private String fEmail = null;

    /**
     * Constructs an AM task.
     *
     * @param amService  An instance of AM Service
     * @param inputParameters
     * @param uniqueToken
     * @param transactions
     * @param amManager
     */
    public AmTask(AmService amService, Hashtable inputParameters, Object uniqueToken,
            Object transactions, AMManager amManager) {

        fAmService = amService;
        fUniqueToken = uniqueToken;
        fTransactions = transactions;
        fAMManager = amManager;

        // Registered first so that the manager can observe a cancel() made at any point during
        // send.
        fAMManager.setInterruptRequestor(this);

        String accountName = null;
        Preferences accountPrefs = null;


        // The account name here only selects which account preferences to load; fAccountName
        // itself is filled later.
        if ((inputParameters != null) &&
            inputParameters.containsKey("accountName")){
            accountName = (String) inputParameters.get("accountName");
        }
        if ((inputParameters != null) && inputParameters.containsKey("PARAM_VALIDATE_MDN")){
             this.fValidateMDN = (String)inputParameters.get("PARAM_VALIDATE_MDN");
              amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Validate MDN " + this.fValidateMDN);
         }
         if ((inputParameters != null) && inputParameters.containsKey("PARAM_ACCESS_CODE")) {
              this.fAccessCode =  (String)inputParameters.get("PARAM_ACCESS_CODE");
              amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Access Code set");
         }
         if ((inputParameters != null) && inputParameters.containsKey("APP_TOKEN")) {
              this.fSSOToken =  (String) inputParameters.get("APP_TOKEN");
              amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: SSO Token set");
         }

        // Without an accountName parameter no account preferences are loaded, and the
        // account-derived fields stay null unless input parameters supply them.
        if(accountName !=null){
            accountPrefs = fAmService.getAccountPreferences(accountName);
        }

        // Missing session keys give empty strings, not null, so for example fPhoneNumber is ""
        // when the session has no phoneNumber.
        Preferences prefs = fAmService.getSessionPreferences();
        if (prefs != null) {
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Reading parameters from Session: ");
            this.fPlatform = prefs.getString("platform", "");
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: platform " + this.fPlatform);
            this.fPhoneNumber = prefs.getString("phoneNumber", "");
            this.fDeviceModel = prefs.getString("syncplatform_device_model", "");
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: device model " + this.fDeviceModel);
            this.fClientVersion = prefs.getString("syncplatform_device_software_version","");
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: client version " + this.fClientVersion);
            this.fDeviceBaseModel = prefs.getString("syncplatform_device_base_model","");
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: device base model " + this.fDeviceBaseModel);
            // Account preferences are read only inside this block, so they are ignored when
            // session preferences are null, even if they were loaded.
            if (accountPrefs != null) {
                this.fUserName = accountPrefs.getString("userName", "");
            }
            if (accountPrefs != null) {
                fAuthUserName = accountPrefs.getString("authUsername", "");
            }
            fDeviceId = prefs.getString("device_id", "");
            if (accountPrefs != null) {
                fPassword = accountPrefs.getString("PIN", "");
            }
            if (accountPrefs != null) {
                this.fAuthPassword = accountPrefs.getString("authPasswd", "");
            }
            if (accountPrefs != null) {
                fAccountName = accountPrefs.getString("accountName", "");
            }
            // Also read only when session preferences exist; otherwise the task behaves as a
            // non-tablet app.
            fIsTabletApp = prefs.getBoolean("device_tablet_type", false);
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: isTabletApp" + fIsTabletApp);

        }

        // Applied after the preferences so event values take precedence, e.g. a stored PIN "1234"
        // and an input PIN "5678" leave fPassword as "5678".
        if (inputParameters != null) {
            amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Reading parameters from Event: ");
            if(inputParameters.containsKey("PIN")) {
                fPassword = (String) inputParameters.get("PIN");
            }
            if(inputParameters.containsKey("phoneNumber")) {
                fPhoneNumber = (String) inputParameters.get("phoneNumber");
            }
            if (inputParameters.containsKey("authPasswd")) {
                this.fAuthPassword = (String) inputParameters.get("authPasswd");
            }
            if(inputParameters.containsKey("userName")) {
                this.fUserName = (String)inputParameters.get("userName");
            }
            if(inputParameters.containsKey("device_id")) {
                this.fDeviceId = (String) inputParameters.get("device_id");
            }
            if(inputParameters.containsKey("authUsername")) {
                 this.fAuthUserName = (String) inputParameters.get("authUsername");
            }
            if (inputParameters.containsKey("accountName")) {
                this.fAccountName = (String) inputParameters.get("accountName");
            }
            
            // These use get without containsKey, so an absent key gives null, which matches the
            // initial value.
            fSubscriberId = (String) inputParameters.get("amSid");
            // equals on Boolean.TRUE also tolerates a missing key, which yields false rather than
            // an exception.
            fPinSms = Boolean.TRUE.equals(inputParameters.get("amPinSms"));
            fNewPassword = (String) inputParameters.get("amNewPasswd");
            fNewNumber = (String) inputParameters.get("amNewNumber");
            fSchedule = (String) inputParameters.get("amSchedule");
            fEmail = (String) inputParameters.get("amEmail");
             
        }

    }

    /**
     * Executes the AM task.
     *
     * @param progressListener
     * @return com.torsavio.dsp.service.event.Event Result event
     */
    public Event execute(ProgressListener progressListener) {
        Hashtable properties = new Hashtable();
        // The id entry carries the unique token so the response can be matched to the request that
        // created this task.
        properties.put("id", getUniqueToken());

        // The Event is created before any work so that every exit path, including failures and
        // cancellation, returns the same object.
        Event result = new Event(AmService.AM_EVENT_TRANSACTIONS_RESPONSE, null, properties, 0, progressListener);

        // index records which transaction was being added or read when an exception escapes, and
        // failResultEvent stores it as incorrectOperationIndex; for a single Integer it stays 0.
        int index = 0;
        try {
            index = 0;

            // Null transactions become a data error, code 3, reported at index 0.
            if (fTransactions == null) {
                throw new SyncplatformServiceException(3,
                        "Incorrect event data. An Integer or Vector of integers expected, but received: null");
            }

            // Single path: add, check for cancellation, send, then read manager position 0 into
            // results_0; a failed result throws straight to the outer catch.
            if (fTransactions instanceof Integer) {
                // Single operation
                addTransaction((Integer) fTransactions);

                fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Sending AM transaction...");
                // Last cancellation checkpoint before the network call; after this, cancellation
                // depends on the manager polling isInterruptRequested.
                if (fCancelled) {
                    throw new OperationCancelledException();
                }
                fAMManager.send(progressListener);

                properties.put("results_0", getTransactionResult((Integer) fTransactions, fAMManager.get(0)));
            }
            else if (fTransactions instanceof Vector) {
                // Batch operations
                Vector transactions = (Vector) fTransactions;

                // Add AM transactions to AMManager
                for (index = 0; index < transactions.size(); index++) {
                    if (fCancelled) {
                        throw new OperationCancelledException();
                    }
                    // The Integer cast happens here, outside addTransaction, so a non-Integer
                    // element ends in the generic Exception handler rather than the data-error
                    // path.
                    addTransaction((Integer) transactions.elementAt(index));
                }

                fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Sending AM transactions...");
                // Send
                fAMManager.send(progressListener);

                // Read results
                for (index = 0; index < transactions.size(); index++) {
                    if (fCancelled) {
                        throw new OperationCancelledException();
                    }
                    // A failed transaction does not stop the loop; e.g. with three transactions
                    // where the second returns AM result 2, results_0 and results_2 are stored,
                    // while index 1 is recorded with resultCode 22.
                    try {
                        properties.put("results_" + index,
                                getTransactionResult((Integer) transactions.elementAt(index), fAMManager.get(index)));
                    } catch (SyncplatformServiceException ex) {
                        // If a transaction failed, an exception is thrown by
                        // getTransactionResult. In this case, record the first failure
                        // and continue with next transaction:
                        if (!properties.containsKey("incorrectOperationIndex")) {
                            failResultEvent(result, index, ex.getErrorCode(), ex);
                        }
                    }
                } // for, reading results
            } // if, batch operations
            else {
                // Any type other than Integer or Vector is rejected, and its class name is put in
                // the message.
                throw new SyncplatformServiceException(3,
                        "Incorrect event data. An Integer or Vector of integers expected, but received: " +
                        fTransactions.getClass().getName());
            }
        } catch (SyncplatformServiceException ex) {
            // If transaction has incorrect data or failed, an exception is thrown by
            // addTransaction or getTransactionResult. In this case, fire an event
            if (!properties.containsKey("incorrectOperationIndex")) {
                failResultEvent(result, index, ex.getErrorCode(), ex);
            }
        } catch (HttpException ex) {
            // A 403 is reported as code 31, a 503 as code 8 and any other status as code 5, as
            // other transport failures are.
            if (ex.getStatusCode() == 403) {
                failResultEvent(result, index, 31, ex);
            } else if (ex.getStatusCode() == 503) {
                failResultEvent(result, index, 8, ex);
            } else {
                failResultEvent(result, index, 5, ex);
            }
        } catch (TransportException ex) {
            failResultEvent(result, index, 5, ex);
        } catch (OperationCancelledException ex) {
            // Cancellation only sets operation result 2 and records no index, exception or result
            // code.
            result.setOperationResult(2);
        } catch (Exception ex) {
            // Catch-all with code 11, covering for example a Vector element that is not an
            // Integer, reported with that element's index.
            failResultEvent(result, index, 11, ex);
        } finally {
            // Runs on every path, including cancellation, so the manager is released once execute
            // finishes.
            fAMManager = null;
        }

        return result;
    }

    /**
     * Set operationResult to 'failure' and copies exception to result event.
     *
     * @param result
     * @param index      Index of AM transaction
     * @param errorCode  Error code
     * @param ex         Exception, if any
     */
    private void failResultEvent(Event result, int index, int errorCode, Exception ex) {
        // Operation result 3 marks failure; the three properties below overwrite any earlier
        // values, so callers check incorrectOperationIndex first when only the first failure
        // should remain.
        result.setOperationResult(3);
        // Logged at level 1000 with the exception attached, unlike the per-step trace logs, which
        // use Integer.MIN_VALUE.
        fAmService.getlogService().log(1000,
                                "AmTask: AM transaction failure: "+ index + ", errorCode " + errorCode, ex);
        result.getProperties().put("incorrectOperationIndex", new Integer(index));
        result.getProperties().put("exception", ex);
        result.getProperties().put("resultCode", new Integer(errorCode));
    }

    /**
     * Add an AM Transaction.
     *
     * @param transactionType
     * @throws SyncplatformServiceException
     */
    private void addTransaction(Integer  transactionType) throws SyncplatformServiceException {
        AMTransaction tx = null;

        // A null type is logged and then adds nothing, without any error.
        fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Adding AM transaction: " + transactionType);

        try {
            if (transactionType != null) {
                // Maps each type code to a factory plus setters, using the values gathered by the
                // constructor; an unknown code such as 4 throws code 3 before anything is added.
                switch (transactionType.intValue()) {
                    case 1: // updates check
                        tx = AMTransaction.createUpdatesCheck(fDeviceModel, fClientVersion, fDeviceBaseModel);
                        // Types 1 and 2 attach the SSO token only when one exists.
                        if (this.fSSOToken != null) {
                            tx.setSSOToken(this.fSSOToken);
                        }
                        break;

                    case 2: // retrieve long codes
                        tx = AMTransaction.createRetrieveLongCodes(fPhoneNumber, fUserName, fDeviceModel, fClientVersion, fDeviceBaseModel, null);
                        if (this.fSSOToken != null) {
                            tx.setSSOToken(this.fSSOToken);
                        }
                        break;

                    case 5: // request PIN
                        // Parameters: (phoneNumberOrAccountName, licenseCode, deviceModel, deviceBaseModel, clientVersion, isTablet)
                        tx = AMTransaction.createRequestPIN(fAccountName,
                                                        fUserName,
                                                        fDeviceModel,
                                                        fDeviceBaseModel,
                                                        fClientVersion,
                                                        fIsTabletApp);
                        break;

                    case 6: // create new
                        tx = AMTransaction.createCreateNew();
                        // Create-new identifies the account by phone number, whereas reuse-old (7)
                        // and create-account-only (33) use fAccountName.
                        tx.setNumber(fPhoneNumber);
                        if (fSSOToken == null) {
                            // A PIN of "0000" is not sent, but the PIN-SMS flag still is; e.g.
                            // fPassword "0000" with fPinSms true sends only the flag.
                            if (!fPassword.equals("0000")) {
                                tx.setPin(fPassword);
                            }
                            tx.setPinSms(fPinSms);
                        } else {
                            tx.setSSOToken(fSSOToken);
                        }
                        tx.setDeviceId(fDeviceId);
                        tx.setDeviceModel(fDeviceModel);
                        tx.setClientVersion(fClientVersion);
                        tx.setBaseModel(fDeviceBaseModel);
                        tx.setEmail(fEmail);
                        tx.setSubscriberId(fSubscriberId);
                        // Create-new is the only type that sets a device type, and it does so only
                        // for tablet apps.
                        if (fIsTabletApp) {
                            tx.setDeviceType(TABLET);
                        }
                        break;

                    case 7: // reuse old
                        tx = AMTransaction.createReuseOld();
                        tx.setNumber(fAccountName);
                        // Unlike types 6 and 33, reuse-old sends the PIN even when it is "0000".
                        if (fSSOToken == null) {
                            tx.setPin(fPassword);
                            tx.setPinSms(fPinSms);
                        } else {
                            tx.setSSOToken(fSSOToken);
                        }
                        tx.setDeviceId(fDeviceId);
                        tx.setDeviceModel(fDeviceModel);
                        tx.setClientVersion(fClientVersion);
                        tx.setBaseModel(fDeviceBaseModel);
                        tx.setEmail(fEmail);
                        tx.setSubscriberId(fSubscriberId);
                        break;

                    case 8: // update device
                        // The SSO token is passed straight to the factory here, null or not,
                        // together with the PIN.
                        tx = AMTransaction.createUpdateDevice(
                        		fAccountName, // Account Name
                            fUserName, // licenceCode
                            fPassword, // PIN
                            fDeviceId, // deviceId
                            fDeviceModel, // deviceModel
                            fClientVersion, // clientVersion
                            fDeviceBaseModel, // BaseModel
                            fSSOToken); // SSO token
                        tx.setSubscriberId(fSubscriberId);
                        break;

                    case 11: // get items number
                        // Uses the auth credentials rather than fUserName and fPassword.
                        tx = AMTransaction.createGetItemsNumber(fAccountName, fAuthUserName, fAuthPassword, 0, fClientVersion, this.fSSOToken);
                        break;

                    case 12: // change PIN
                        // Parameters: accountName, licenseCode, oldPin, newPin, deviceModel, deviceBaseModel, clientVersion, deviceID
                                tx = AMTransaction.createChangePIN(fAccountName,
                            fUserName,
                            fPassword,
                            fNewPassword,
                            fDeviceModel,
                            fDeviceBaseModel,
                            fClientVersion,
                            fDeviceId);
                        break;

                    case 13: // update phone number
                        // fNewNumber is the replacement number; fPhoneNumber identifies the
                        // current one.
                        tx = AMTransaction.createUpdatePhoneNumber(
                            fPhoneNumber,  // phoneNumber
                            fAuthUserName,   // userName
                            fAuthPassword,  // password
                            fDeviceId,  // deviceId
                            fNewNumber,
                            fClientVersion,  // clientVersion
                            this.fSSOToken);  // SSO token
                        break;

                    case 14: // forgot PIN
                        // Parameters: phoneNumberOrAccountName, licenseCode, clientVersion, type
                        tx = AMTransaction.createForgotPIN(fAccountName,
                                                        fUserName,
                                                        fClientVersion,
                                                        2);
                        break;

                    case 17: // get account status
                         tx = AMTransaction.createGetAccountStatus(fPhoneNumber,
                                                                   fUserName,
                                                                   fClientVersion);
                         // Set unconditionally, so a null token is passed to the setter, unlike
                         // types 1 and 2.
                         tx.setSSOToken(fSSOToken);
                        break;
                    case 18: // check user
                        //Parameters : (phoneNumberOrEmail, clientVersion)
                        tx=AMTransaction.createCheckUser(fPhoneNumber,fClientVersion);
                        // Check user sends the phone number as the phone-or-email value, plus the
                        // subscriber id and token.
                        tx.setSubscriberId(fSubscriberId);
                        tx.setSSOToken(fSSOToken);
                        break;
                                   
                    case 31: // store schedule
                        tx = AMTransaction.createStoreSchedule(
                        		fAccountName,
                            fAuthUserName, // userName 
                            fAuthPassword,  // password
                            fSchedule,
                            fClientVersion,
                            fSSOToken); // SSO token
                        break;
                    case 32: // restore schedule
                        tx = AMTransaction.createRestoreSchedule(
                        		fAccountName,
                            fAuthUserName, // userName 
                            fAuthPassword,  // password
                            fClientVersion,
                            fSSOToken); // SSO token
                        break;
                    case 33: // create account only
                        tx = AMTransaction.createCreateAccountOnly();
                        tx.setNumber(fAccountName);
                        if (fSSOToken == null) {
                            // Same "0000" rule as create-new, but the account is identified by
                            // fAccountName.
                            if (!fPassword.equals("0000")) {
                                tx.setPin(fPassword);
                            }
                            tx.setPinSms(fPinSms);
                        } else {
                            tx.setSSOToken(fSSOToken);
                        }
                        tx.setDeviceId(fDeviceId);
                        tx.setDeviceModel(fDeviceModel);
                        tx.setClientVersion(fClientVersion);
                        tx.setBaseModel(fDeviceBaseModel);
                        tx.setEmail(fEmail);
                        tx.setSubscriberId(fSubscriberId);
                        break;
                    case 38: // echo PIN
                        tx = AMTransaction.createEchoPin();
                        // Types 38 and 39 set the same fields from the same values and differ only
                        // in the factory used.
                        tx.setNumber(fValidateMDN);
                        tx.setClientVersion(fClientVersion);
                        tx.setDeviceId(fDeviceId);
                        tx.setText(fAccessCode);
                        tx.setDeviceModel(fDeviceModel);
                        tx.setBaseModel(fDeviceBaseModel);
                        tx.setSubscriberId(fSubscriberId);
                        break;
                    case 39: // get access code
                        tx= AMTransaction.createGetAccessCode();
                        tx.setClientVersion(fClientVersion);
                        tx.setNumber(fValidateMDN);
                        tx.setDeviceId(fDeviceId);
                        tx.setText(fAccessCode);
                        tx.setDeviceModel(fDeviceModel);
                        tx.setBaseModel(fDeviceBaseModel);
                        tx.setSubscriberId(fSubscriberId);
                        break;
                    default:
                        throw new SyncplatformServiceException(
                            3,
                            "Unknown AM transaction type: " + transactionType.intValue());
                }
                // The platform from session preferences is stamped on every added transaction, and
                // add order fixes the position later read with fAMManager.get.
                if (tx != null) {
                    tx.setPlatform(fPlatform);
                    fAMManager.add(tx);
                }
            }
        } catch (ClassCastException ex) {
            // A ClassCastException raised while building becomes data-error code 3, so execute
            // reports it like an unknown type.
            throw new SyncplatformServiceException(3, ex.getMessage());
        }
    }

    /**
     * Reads the result of a completed AM transaction.
     *
     * @param transactionType
     * @param tx
     * @return Hashtable Transaction results.
     * @throws TransportException
     * @throws SyncplatformServiceException
     */
    private Hashtable getTransactionResult(Integer transactionType, AMTransaction tx)
            throws TransportException, OperationCancelledException, SyncplatformServiceException {
        // AM result 0 means success and produces an output table; any other value throws a mapped
        // SyncplatformServiceException.
        int amRes = tx.getResult();
        fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: AM transaction completed, type = " + transactionType + ", result = " + amRes);
        Hashtable outputParams = new Hashtable();
        if (amRes == 0) {
            // Types with no case here, such as 12, 13, 14, 33, 38 and 39, return an empty table on
            // success.
            switch (transactionType.intValue()) {
                case 5: // request PIN
                    outputParams.put("status", new Integer(tx.getStatus()));
                    if (tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                    }
                    break;

                case 6: // create new
                    String userName = tx.getUserName();
                    if (userName != null) {
                        outputParams.put("userName", userName);
                    }
                    if (tx.isExpirationDate()) {
                        outputParams.put("expirationDate", tx.getExpirationDate());
                    }
                    if (tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                    }
                    // accountName is echoed from the request, not read from the response.
                    if (fAccountName != null) {
                        outputParams.put("accountName", fAccountName);
                    }

                    String deviceUserName = tx.getDeviceUserName();
                    if (deviceUserName != null) {
                        outputParams.put("deviceUserName", deviceUserName);
                    }
                    String devicePassword = tx.getDevicePassword();
                    if (devicePassword != null) {
                        outputParams.put("devicePassword", devicePassword);
                    }
                    String accountUserName = tx.getAccountUserName();
                    if (accountUserName != null) {
                        // A non-null account user name replaces the userName stored above from
                        // getUserName.
                        outputParams.put("userName", accountUserName);
                    }
                    String accountPassword = tx.getAccountPassword();
                    if (accountPassword != null) {
                        // The account password goes under "PIN", separate from the "pin" key used
                        // for the transaction's own PIN.
                        outputParams.put("PIN", accountPassword);
                    }
                    if (tx.getAuthHash() != null) {
                        outputParams.put("auth_hash", tx.getAuthHash());
                    }

                    break;

                case 7: // reuse old
                    userName = tx.getUserName();
                    if (userName != null) {
                        outputParams.put("userName", userName);
                    }
                    if (tx.isExpirationDate()) {
                        outputParams.put("expirationDate", tx.getExpirationDate());
                    }
                    if (tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                    }
                    if (fAccountName != null) {
                        outputParams.put("accountName", fAccountName);
                    }
                    if (tx.getAuthHash() != null) {
                        outputParams.put("auth_hash", tx.getAuthHash());
                    }
                    break;

                case 2: // retrieve long codes
                    Vector countryList = tx.getCountryList();
                    if (countryList != null) {
                        outputParams.put("countries", countryList);
                    }
                    break;

                case 11: // get items number
                    outputParams.put("itemsNum", new Integer(tx.getItemsNum()));
                    break;

                case 18: // check user
                	// The user name is returned only when the check reports status 1; any other
                	// status gives an empty table.
                	if (tx.getStatus() == 1) {
                		userName = tx.getUserName();
                		if (userName != null) {
                			outputParams.put("userName",userName);
                		}
                	}
                	break;

                case 17: // get account status
                    int status = tx.getStatus();
                    outputParams.put( "accountStatus", new Integer(status) );
                    
                    if (tx.isExpirationDate()) {
                        outputParams.put("expirationDate", tx.getExpirationDate());
                    }
                    // When states exist, the first entry, cast to String, becomes accountStatuses
                    // and the whole vector goes in as accountStatesList; an empty vector gives
                    // only the list.
                    if ( tx.hasAccountStates() ) {
                        Vector accountStates = tx.getAccountStates();
                        if( (null != accountStates)  &&
                            (accountStates.size() > 0) ) {
                            String accountStatuses = (String)accountStates.elementAt(0);
                            outputParams.put( "accountStatuses", accountStatuses);
                        }
                        outputParams.put( "accountStatesList", tx.getAccountStates() );
                    } 
                    
                    break;

                case 8: // update device
                    if (tx.hasPin()) {
                        outputParams.put("pin", tx.getPin());
                        
                    }
                    if (tx.getAuthHash() != null) {
                        outputParams.put("auth_hash", tx.getAuthHash());
                    }
                    break;

                 // The status is always put; updUrl is added only when the response carries a URL.
                 case 1: // updates check
                    outputParams.put("status", new Integer(tx.getStatus()));
                    String url = tx.getUrl();
                    if (url != null) {
                        outputParams.put("updUrl", url);
                    }
                    break;


               case 31: // store schedule
                    // Store and restore schedule return request values (fUserName, fAuthPassword,
                    // fDeviceId), not values from the response; only restore adds a response
                    // field, the rule stored as amSchedule.
                    if (fUserName != null) {
                        outputParams.put( "userName", fUserName );
                    }
                    if (fAuthPassword != null) {
                        outputParams.put( "authPasswd", fAuthPassword );
                    }
                    if (fDeviceId != null) {
                        outputParams.put( "device_id", fDeviceId );
                    }
                    break;
                case 32: // restore schedule
                    String schedule = tx.getRule();
                    if (fUserName != null) {
                        outputParams.put( "userName", fUserName );
                    }
                    if (fAuthPassword != null) {
                        outputParams.put( "authPasswd", fAuthPassword );
                    }
                    if (fDeviceId != null) {
                        outputParams.put( "device_id", fDeviceId );
                    }
                    if(schedule != null){
                        outputParams.put("amSchedule", schedule);
                    }
                    break;
            }

        } else {
            // Map the AM result code to a service error code
            int exceptionCode;
            // Maps AM result codes to service error codes, with 3 and 14 both mapping to 6 and
            // unlisted codes falling to 7; e.g. amRes 2 throws code 22, which execute records as
            // resultCode 22.
            switch (amRes) {
                case 1:
                    exceptionCode = 24;
                    break;

                case 2:
                    exceptionCode = 22;
                    break;

                case 3:
                    exceptionCode = 6;
                    break;

                case 4:
                    exceptionCode = 23;
                    break;

                case 5:
                    exceptionCode = 20;
                    break;

                case 6:
                    exceptionCode = 19;
                    break;

                case 11:
                    exceptionCode = 21;
                    break;

                case 12:
                    exceptionCode = 27;
                    break;

                case 14:
                    exceptionCode = 6;
                    break;

                case 15:
                    exceptionCode = 426;
                    break;
                default:

                    exceptionCode = 7;
                    break;
            }
            // The thrown code becomes resultCode through execute, and the message keeps the raw AM
            // result for the log.
            throw new SyncplatformServiceException(exceptionCode,
                    "AM transaction failed with the result code: " + amRes);
        }
        return outputParams;
    }

    /**
     * Interface to cancel the task.
     */
    public void cancel() {
        // Only sets the flag; it takes effect at the next checkpoint in execute or when the
        // manager polls isInterruptRequested, and the flag is never reset.
        fCancelled = true;
    }

    /**
     * Passed back in the result Event under the id key.
     */
    public Object getUniqueToken() {
        return fUniqueToken;
    }

    /**
     * Implementation of InterruptRequestor
     */
    @Override
    public boolean isInterruptRequested() {
        // Polled by the AMManager set up in the constructor, so a cancel during send can abort it
        // with OperationCancelledException.
        return fCancelled;
    }
}
