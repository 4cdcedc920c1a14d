/*
 * Runs as an Android service that fronts a remote sync manager. It binds to the remote
 * ISyncManager and waits for the connection. Each client request then becomes a remote operation
 * that the service starts, blocks on with join, and checks through isValidResult, which turns
 * failure codes into BAException with a localized message. Local clients reach it through
 * BASyncManagerLocalBinder, while start intents make it run background syncs on a worker thread or
 * remove the app's platform accounts. The connection lives in serviceRef, whose mark says whether
 * a bound interface is present and whose monitor is used to wait for and signal the connection. In
 * tablet mode sync operations are tracked per account in syncOperation; otherwise the single
 * cOperation and the isSyncOpInProgress flag describe the latest operation.
 */
package com.torsavio.android.sync.baclient.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.util.BALogger;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.vzbuaclient.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

/**
 * Each public request method waits for its operation's join to return a result before going on, so
 * the calling thread is held for the whole remote operation.
 */
public class BASyncManagerService extends Service implements BASyncManager
{

	/**
	 * The same binder instance is returned on every bind. It hands back this service object
	 * directly, so it only works for clients in the same process.
	 */
	private final IBinder	baSyncManagerBinder = new BASyncManagerLocalBinder();

	private static final String TAG = "BASyncManagerService";
	
	/**
	 * Set in onCreate. showNotification and onDestroy use it, so they rely on onCreate having run
	 * first.
	 */
	private NotificationManager baNotificationManager;

	/**
	 * Non-tablet busy flag. Operation methods set it and clear it in their finally blocks, and
	 * cancelOngoingSyncOp clears it before cancelling.
	 */
	private boolean isSyncOpInProgress;
	/**
	 * Most recent operation started by the request methods. Each call overwrites it, and in
	 * non-tablet mode cancelOngoingSyncOp cancels whatever it holds.
	 */
	private IOperation cOperation;

	/**
	 * Holds the remote interface with a mark. The mark becomes true once onServiceConnected stores
	 * the interface and is reset, with the reference set to null, on disconnect. The object
	 * doubles as the monitor that the bind task and the background retry wait on and that
	 * onServiceConnected notifies.
	 */
	private final AtomicMarkableReference<ISyncManager> serviceRef =
	    new AtomicMarkableReference<ISyncManager>(null, false);
	
	/**
	 * True only while the private initiateSyncNow runs; isSyncingContacts reports it.
	 */
	private boolean isSyncingContacts = false;

	/**
	 * Tablet-mode sync operations keyed by account name, added when a sync starts and removed in
	 * its finally block. Hashtable rejects null keys, which is why account is checked for null
	 * before put, remove and most lookups.
	 */
	private Hashtable<String,IOperation> syncOperation = new Hashtable<String,IOperation>();	
	
	/**
	 * Returned from onBind so in-process clients can call the service through the BASyncManager
	 * interface.
	 */
	public class BASyncManagerLocalBinder extends Binder
	{

		public BASyncManager getService()
		{

			return BASyncManagerService.this;
		}
	};

	/**
	 * Logging helpers that tag each message with this class through BALogger.
	 */
	private void debug(final String message)
	{

		BALogger.debug(getClass(), message);
	}

	private void info(final String message)
	{

		BALogger.info(getClass(), message);
	}

	/**
	 * Asks the remote manager for dataclass statistics for the given account, connecting first if
	 * needed. A RemoteException is only logged and yields null, so callers must handle a null
	 * array as well as an empty one.
	 */
	@Override
	public String[] getMostRecentSyncOpStatus(boolean commFlag, String accountName) throws BAException
	{

		info("getMostRecentSyncOpStatus(" + commFlag + ")");
		// Connects only when no bound interface is marked. initBASyncManager throws if the
		// connection does not arrive within about two seconds.
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}

		String[] dataclassStatistics = null;
		try
		{
			dataclassStatistics = serviceRef.getReference().getDataclassStatistics(commFlag, accountName);
		}
		catch (RemoteException ex)
		{
			warn("getMostRecentSyncOpStatus" + ex.getMessage());
		}

		// The debug line reads indexes 1 through 4, so a non-empty array reaching this point is
		// expected to hold at least five entries.
		if (dataclassStatistics != null && dataclassStatistics.length != 0)
			Log.d(getClass().getName(), "=========dataclassStatistics = " + dataclassStatistics[1]
			                                                                    + ", pending cnt=" + dataclassStatistics[3] + ", total=" + dataclassStatistics[2] +
			                                                                    ", &contactsCount = " + dataclassStatistics[4]);

		return dataclassStatistics;

	}

	private void warn(final String message)
	{

		BALogger.warn(getClass(), message);
	}

	/**
	 * In tablet mode the answer is per account: true only while a sync for that account is
	 * registered in syncOperation, and a null account gives false. Otherwise the single
	 * isSyncOpInProgress flag is returned and the account is ignored.
	 */
	@Override
	public boolean isSyncOpInProgress(String account)
	{

		info("isSyncOpInProgress()");
		boolean isSyncInProgress = false;
		if(BAUtility.isTabletModeEnabled(this))
		{
			if(account != null)
			{
				System.out.println("Is Sync in Progress +"+ account+syncOperation.containsKey(account));	
				isSyncInProgress = syncOperation.containsKey(account);
			}
			
		}
		else
		{
			 isSyncInProgress = this.isSyncOpInProgress;
		}
		
		return isSyncInProgress;
	}

	/**
	 * Background binder. It requests the bind, then waits on serviceRef for up to one minute until
	 * onServiceConnected marks the reference. Finally it clears syncServiceBindInProgress so a
	 * later initBASyncManager can start a new attempt.
	 */
	private class BASyncServiceBindTask extends Thread
	{

		@Override
		public void run()
		{

			bindSyncService();

			// The deadline is fixed before the wait loop. Each pass waits only for the time left,
			// so spurious wakeups or interrupts do not stretch the total beyond one minute.
			final long finishTm = System.currentTimeMillis() + 1 * 60 * 1000;

			synchronized (serviceRef)
			{
				do
				{
					// The loop ends once the deadline has passed or the reference is marked.
					// Example: woken after 20 seconds with no connection, the next wait is about
					// 40 seconds.
					final long sleepTm = finishTm - System.currentTimeMillis();
					if (sleepTm > 0 && !serviceRef.isMarked())
					{
						System.out.println("Thread in While Loop ");
						try
						{
							serviceRef.wait(sleepTm);
						}
						catch (InterruptedException e)
						{
						}
					}
					else
					{
						break;
					}
				}
				while (true);
			}

			// Cleared after the wait whether or not the connection arrived.
			syncServiceBindInProgress.set(false);
		}
	}

	/**
	 * Prevents several bind tasks from running at once. initBASyncManager sets it with
	 * compareAndSet, and only the task clears it.
	 */
	private final AtomicBoolean syncServiceBindInProgress = new AtomicBoolean(false);

	/**
	 * Attaches an observer to the running operation. In tablet mode it goes to that account's
	 * registered operation, and an unknown account does nothing. Any exception, including the one
	 * Hashtable raises for a null account, is wrapped in BAException. Otherwise the observer is
	 * kept in opObserver, and the private initiateSyncNow calls completed on it when its sync
	 * ends.
	 */
	@Override
	public void setOperationObserver(IOperationObserver observer, String account) throws BAException
	{

		info("setOperationObserver()");
		if(BAUtility.isTabletModeEnabled(this))
		{
			try
			{
				if(syncOperation.containsKey(account))
				{
					syncOperation.get(account).setObserver(observer);
				}
			}
			catch (Exception e)
			{
				throw new BAException(e);
			}

		}
		else{
			opObserver = observer;
		}
	}

	/**
	 * Writes a new contacts sync schedule rule and asks the remote manager to apply it. The old
	 * rule is saved first, so any BAException after the settings are loaded, including a failed
	 * apply result, restores and stores the old rule before rethrowing. A RemoteException is
	 * wrapped without restoring. A schedule value other than the four handled ones leaves the rule
	 * unchanged, but it is still stored and applied.
	 */
	@Override
	public void setSyncSchedule(SyncScheduleEnum newScheduler, String account) throws BAException
	{

		info("setSyncSchedule()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		Dataclasses.DataclassSettings dataClassSettings =null;
		String currentRule = "";
		try
		{

			// This check is inside the try, but dataClassSettings is still null here, so the
			// handler skips the restore step.
			if (newScheduler == null)
			{
				debug("New Scheduler is null ");
				throw new BAException("Sync Schedule Time should not be null");
			}

			ContentResolver mCR = getContentResolver();
			dataClassSettings = Dataclasses.DataclassSettings.getByDataclassName(account,mCR, "contacts");
			if (dataClassSettings == null)
			{
				throw new BAException("No contacts settings to schedule");
			}
			// Saved so the BAException handler can roll back to it.
			currentRule = dataClassSettings.getSyncScheduleRule();
			Log.i("Current Rule ",currentRule);
			if (newScheduler.equals(SyncScheduleEnum.EVERY_MORNING))
			{
				// Each choice passes the hour at which its window starts; getScheduleRule adds a
				// random offset within that window.
				dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 6));
			}
			else if (newScheduler.equals(SyncScheduleEnum.EVERY_AFTERNOON))
			{

				dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 12));
			}
			else if (newScheduler.equals(SyncScheduleEnum.EVERY_EVENING))
			{
				dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 18));
			}
			else if (newScheduler.equals(SyncScheduleEnum.EVERY_LATENIGHT))
			{
				dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 0));
			}


			// Persists the new rule through the content resolver before the remote apply, which is
			// pointed at this row by its content URI.
			int numOfRowsUpdated = dataClassSettings.store(mCR);
			debug("numOfRowsUpdated" + numOfRowsUpdated);
			// apply settings
			Map<String, Object> arguments = new HashMap<String, Object>();
		    // Row URI of the stored settings, for example CONTENT_URI followed by /5 for id 5.
		    arguments.put("PROVIDER_URI", Dataclasses.DataclassSettings.CONTENT_URI+"/"+dataClassSettings.getId());
		    if(account!=null)
		    	arguments.put("accountName", account);

			IOperation settingsOperation = serviceRef.getReference().doApplySettings(arguments);
			settingsOperation.start();
			OperationResult result = settingsOperation.join();
			// Throws BAException for error results, which triggers the rollback below; the boolean
			// result is not used here.
			isValidResult(result);
			
			debug(" Result  code=" + result.getCode() + " Data --" + result.getData());
		}
		catch (RemoteException e)
		{
			throw new BAException(e);
		}
		catch(BAException e)
		{
			// Rollback: restores the rule read before the change, stores it again, then rethrows
			// the original exception.
			if(dataClassSettings!=null)
			{
				String currentRuleTemp = dataClassSettings.getSyncScheduleRule();
				Log.i("Current Rule in Exception b4 changing",currentRuleTemp);
				dataClassSettings.setSyncScheduleRule(currentRule);
				dataClassSettings.store(getContentResolver());
				currentRuleTemp = dataClassSettings.getSyncScheduleRule();
				Log.i("Current Rule in Exception after changing",currentRuleTemp);
			}
			throw e;
			
		}
		
		
	}

	
	/**
	 * Builds a rule of the form prefix, space, HHMM, where the time is startTime plus a random
	 * offset of 0 to 358 minutes (nextInt of 429-60-10 = 359). Example: startTime 6 and a draw of
	 * 125 give 2 hours 5 minutes, so the result is D1 0805. With a null prefix only the four
	 * digits are returned.
	 */
	private String getScheduleRule(String Perfix, int startTime)
	{
		int maxLimit = 429-60-10;
		Random rnd = new Random();
		int time = rnd.nextInt(maxLimit);
		int hrs=0, min=0;
		// Splits the offset into whole hours and leftover minutes; an offset below 60 is all
		// minutes.
		if(time>59){
			hrs = time/60;
			min = time - hrs*60;
		} else
			min = time;
		
		// Pads to two digits, so start 0 with no extra hours becomes 00 and 5 minutes becomes 05.
		// The highest hour reached is 18 + 5 = 23.
		DecimalFormat dFormat = new DecimalFormat("00");
		String sTime = dFormat.format((startTime+hrs)) + dFormat.format(min);
		String syncRule = sTime;
		if(Perfix!=null){
			syncRule = (Perfix+" "+sTime);
			Log.d(TAG, "**************  Shceduled Sync time/rule= "+syncRule);
		}
			
		return syncRule;
	}
	
	/**
	 * Cancels the running operation: in tablet mode the one registered for the account, otherwise
	 * cOperation. Non-tablet mode clears isSyncOpInProgress before calling cancel, so the flag
	 * reads false even if cancel then fails. A RemoteException from cancel becomes BAException.
	 */
	@Override
	public void cancelOngoingSyncOp(String account) throws BAException
	{

		info("cancelOngoingSyncOp()");
		try
		{
			if(BAUtility.isTabletModeEnabled(this))
			{
				if(syncOperation.containsKey(account))
				{
					debug("canceling Operation -  ClassName" +syncOperation.get(account).getClass().getSimpleName());
					syncOperation.get(account).cancel();
				}
			}
			else if (cOperation != null)
			{
				debug("canceling Operation -  ClassName" +cOperation.getClass().getSimpleName());
				isSyncOpInProgress = false;
				cOperation.cancel();
			}
		}
		catch (RemoteException e)
		{
			throw new BAException(e);
		}

	}

	/**
	 * Starts the bind task unless one is already running, then gives the connection up to about
	 * two seconds. It sleeps one second, checks the mark, sleeps another second, and throws the
	 * remote-connection failure message if the reference is still unmarked. The bind task keeps
	 * waiting for up to a minute, so a later call may find the connection ready.
	 */
	@Override
	public void initBASyncManager() throws BAException
	{

		debug("initSyncManager() Method - Invoked");
		// Only the caller that flips the flag from false to true starts a task; concurrent callers
		// just wait below.
		if (syncServiceBindInProgress.compareAndSet(false, true))
		{
			final BASyncServiceBindTask bindTask = new BASyncServiceBindTask();
			bindTask.start();
		}
		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
		}
		if (!serviceRef.isMarked())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
				
			}
			if(!serviceRef.isMarked())
			  throw new BAException(getString(R.string.EMSG_REMOTE_CONNECTION_FAILURE));
		}
	}

	/**
	 * Maps an operation result to success or a BAException. Codes 0 and 2 return true. A null
	 * result or any code other than 0, 2 and 3 returns false. Code 3 always throws, taking the
	 * message from the error code carried in the result data. Callers that ignore the return value
	 * therefore treat only code 3 as failure.
	 */
	private boolean isValidResult(OperationResult result) throws BAException
	{
		boolean status = false;
		if (result == null)
		{
			debug("Result object is Null : now retuning false");
		}
		else
		{
			switch (result.getCode())
			{

			case 0:
			{
				status = true;
				break;
			}

			case 2:
			{
				status = true;
				break;
			}
			case 3:
			{
				// For code 3 the data must be a non-null Integer, because the switch below unboxes
				// it.
				Integer errorCodeObject = (Integer) result.getData();
				String accountName = null;
				// The optional accountName extra decides the linked-account handling for some
				// codes below.
				Map<String, Object> extra = result.getExtras();
				if (extra != null && extra.get("accountName") != null)
					accountName = (String) extra.get("accountName");
				
				switch (errorCodeObject)
				{
				case 1:
				{
					throw new BAException(getString(R.string.EMSG_INVALID_SERVICE), 1);
				}

				case 2:
				{
					throw new BAException(getString(R.string.EMSG_PARAM_MISSING), 2);
				}

				case 3:
				{
					throw new BAException(getString(R.string.EMSG_INVALID_PARAM), 3);
				}

				case 4:
				{
					throw new BAException(getString(R.string.EMSG_UNSUPPORTED_DC), 4);
				}

				case 5:
				{
					throw new BAException(getString(R.string.EMSG_COMM_ERROR), 5);
				}

				// These codes share one message but each keeps its own number in the exception.
				case 6:
				case 351:	
				case 352:
				case 353:
				{
					
					throw new BAException(getString(R.string.EMSG_AUTH_ERROR), errorCodeObject.intValue());
				}

				case 7:
				{
					throw new BAException(getString(R.string.EMSG_CONFIG_ERROR), 7);
				}

				case 8:
				{
					throw new BAException(getString(R.string.EMSG_SERVER_BUSY), 8);
				}

				case 9:
				{
					throw new BAException(getString(R.string.EMSG_SECURITY_ERROR), 9);
				}

				case 10:
				{
					throw new BAException(getString(R.string.EMSG_DATABASE_ERROR), 10);
				}

				case 11:
				{
					throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), errorCodeObject.intValue());
				}

				case 12:
				{
					throw new BAException(getString(R.string.EMSG_PIN_FORMAT), 12);
				}

				// Codes 13 and 15 attach the whole result to the exception. For code 13,
				// backgroundUpdateCheck reads its extras through isUpdateMandatory.
				case 13:
				{
					throw new BAException(getString(R.string.EMSG_UPDATE_REQUIRED), 13, result);
				}

				case 15:
				{
					throw new BAException(getString(R.string.EMSG_MDNCHANGE), 15, result);
				}

				case 16:
				{
					throw new BAException(getString(R.string.EMSG_ACCOUNT_EXISTS), 16);
				}

				case 19:
				{
					throw new BAException(getString(R.string.EMSG_USER_NOT_ELIGIBLE), 19);
				}

				case 20:
				{
					throw new BAException(getString(R.string.EMSG_DEVICE_LOCKED), 20);
				}

				case 21:
				{
					throw new BAException(getString(R.string.EMSG_ACCOUNT_LOCKED), 21);
				}

				case 22:
				{
					throw new BAException(getString(R.string.EMSG_FMS_CONNECTION_FAILED), 22);
				}

				case 23:
				{
					throw new BAException(getString(R.string.EMSG_OPERATION_NOT_ALLOWED), 23);
				}

				case 24:
				{
					throw new BAException(getString(R.string.EMSG_OPERATION_FAILED), 24);
				}
				// For a missing or native account only the message is thrown. For any other
				// account the link-invalid flag is committed to preferences, and the account name
				// travels with the exception.
				case 25:
				{
					if (accountName == null || BAUtility.isNativeAccount(this, accountName))
					{
						throw new BAException(getString(R.string.EMSG_SYNC_UNAUTHORIZED_ERROR), 25);
					}
					final SharedPreferences baPreferences = this.getSharedPreferences(
	                        "BA_APP_PREFERENCES", MODE_PRIVATE);
				    final SharedPreferences.Editor prefEditor = baPreferences.edit();
				    
				    prefEditor.putBoolean("IS_LINK_ACCOUNT_INVALID_STATE",true);
				    prefEditor.commit();
					throw new BAException(getString(R.string.EMSG_SYNC_UNAUTHORIZED_ERROR), 25, accountName);
				}
				// These codes always throw the invalid-account message with their own number. The
				// preference flag is set only for a known non-native account.
				case 27:
				case 401:
				case 403:
				case 4177:
				case 4178:
				case 10007:
				{
					System.out.println("-----Invalid Accont state----:"+accountName);
					if(accountName!=null)
					{
						if (!BAUtility.isNativeAccount(this, accountName))
						{	
							final SharedPreferences baPreferences = this.getSharedPreferences(
			                        "BA_APP_PREFERENCES", MODE_PRIVATE);
						    final SharedPreferences.Editor prefEditor = baPreferences.edit();
						    
						    prefEditor.putBoolean("IS_LINK_ACCOUNT_INVALID_STATE",true);
						    prefEditor.commit();
						 }
					}
					throw new BAException(getString(R.string.EMSG_INVALID_ACCOUNT_ERROR), errorCodeObject.intValue());
				}

				// Adds the server's retry interval in minutes when the RETRY_AFTER_TIME extra is
				// present and positive. Example: 15 yields the unavailable message followed by 15
				// min(s).
				case 29:
				{
					int interval = 0;
					if (extra != null && extra.containsKey("RETRY_AFTER_TIME"))
						interval = (Integer) extra.get("RETRY_AFTER_TIME");
					if (interval > 0)
						throw new BAException(getString(R.string.EMSG_SERVER_UNAVAILABLE) + " " + interval + " min(s)", 29);
					else
						throw new BAException(getString(R.string.EMSG_SERVER_UNAVAILABLE), 29);
				}

				case 31:
				{
					throw new BAException(getString(R.string.EMSG_SERVER_FORBIDDEN), 31);
				}

				case 33:
				{
					throw new BAException(getString(R.string.EMSG_DEVICE_MDN_NOT_FOUND), errorCodeObject.intValue());
				}
				case 350:
				case 426:
				case 427:
				{
					throw new BAException(getString(R.string.EMSG_SPC_UNREACHABLE), errorCodeObject.intValue());
				}
				// Both codes are reported as 404, with the account name formatted by
				// changeMDNtoDisplay between two message parts.
				case 404:	
				case 4176:
				{
					throw new BAException(getString(R.string.WSG_EMSG_ACCOUNT_INVALID_1)+
							BAUtility.changeMDNtoDisplay(accountName)+" "+
							getString(R.string.WSG_EMSG_ACCOUNT_INVALID_2), 404);
				}
				case 422:
				{
					throw new BAException(getString(R.string.WSG_EMSG_MDN_IN_USE), 422);
				}
				case 430:
				{
					throw new BAException(getString(R.string.EMSG_INVALID_MDN), errorCodeObject.intValue());
				}
				case 500:
				{
					throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), 500);
				}
				case 4148:
				{
					throw new BAException(getString(R.string.WSG_EMS_ENDPOINT_ID_ALREADY_EXISTS), 4148);						
				}
				case 4174:
				{
					throw new BAException(getString(R.string.WSG_EMS_DEVICE_LINK_NOT_ALLOWED), 4174);						
				}
				case 4175:
				{
					throw new BAException(getString(R.string.WSG_EMS_DEVICE_LINK_LIMIT_REACHED), 4175);						
				}				
				// Only this code and 25 pass the account name into the exception.
				case 10001:
				{
					throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), 10001,accountName);
				}
				case 10002:
				{
					throw new BAException(getString(R.string.WSG_EMSG_ENDPOINT_CANT_ACCESS_RESOURCE), 10002);
				}
				case 10003:
				{
					throw new BAException(getString(R.string.invalidPin), 10003);
				}
				case 10004:
				{
					throw new BAException(getString(R.string.WSG_EMS_INVALID_DEVICE_PASSWORD), 10004);
				}
				case 10005:
				{
					throw new BAException(getString(R.string.WSG_EMS_PASSWORD_NOT_PROVIDED), 10005);
				}
				case 10006:
				{
					throw new BAException(getString(R.string.token_expired), 10006);
				}
				case 10008:
				{
					throw new BAException(getString(R.string.token_format_error), 10008);
				}

				// Any code not listed still throws, with the generic message and the original
				// code.
				default:
				{
					throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), errorCodeObject.intValue());
				}
				}
			}
			}

		}
		return status;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initiateSyncNow(Map<String, Object> parameter, ISyncProgressListener listener,IOperationObserver observer) throws BAException
	{
		// Public entry point. It runs the private sync with fromReceiver false, or throws code 30
		// when isSyncSettingEnabled refuses the parameters.
		if(isSyncSettingEnabled(parameter))
		{
			initiateSyncNow(parameter, listener, false,observer);
		}
		else
		{
			debug("Sync Setting is disabled By User");
			throw new BAException(getString(R.string.EMSG_CONTACT_SYNC_DISABLED),30);
		}
	}

	/**
	 * Observer set through setOperationObserver in non-tablet mode. The private initiateSyncNow
	 * clears it at start and calls completed on it at the end, so only an observer set during that
	 * sync is notified.
	 */
	private IOperationObserver opObserver = null;	

	/**
	 * Runs one sync and blocks until it ends. It marks contacts as syncing, connects if needed,
	 * and uses a fresh SyncProgressListener when none is given. It registers an
	 * AccountsUpdateListener that cancels the operation if every account of the app's type
	 * disappears. After a valid result the statistics are refreshed with commFlag true; a
	 * RemoteException refreshes them with false and is rethrown as BAException.
	 */
	private void initiateSyncNow(final Map<String, Object> parameter, final ISyncProgressListener listener,
	    final boolean fromReceiver,IOperationObserver observer) throws BAException
	{

		info("initiateSyncNow()");
		String account = null;
		AccountsUpdateListener acctUpdateListener = null;
		isSyncingContacts= true;	
		opObserver = null;
		if (!serviceRef.isMarked())
			initBASyncManager();
		try
		{
			Map<String, Object> params = parameter;
			if (params == null)
			{
				params = new HashMap<String, Object>();
			}
			// The account name comes only from the accountName key and stays null when parameters
			// are null.
			account = (String)params.get("accountName");
			
			ISyncProgressListener syncListener = listener;
			if (syncListener == null)
			{
				syncListener = new SyncProgressListener();
			}
			if(BAUtility.isTabletModeEnabled(this))
			{
				final IOperation syncOperation2 = serviceRef.getReference().doSynchronize(params, syncListener);
				// Registered before start so isSyncOpInProgress, setOperationObserver and
				// cancelOngoingSyncOp can reach it while join blocks.
				if(account != null)
					this.syncOperation.put(account, syncOperation2);	
				acctUpdateListener = new AccountsUpdateListener(AccountManager.get(getApplicationContext()),
		    			getString(R.string.account_type), syncOperation2);			
				syncOperation2.start();
				final OperationResult result = syncOperation2.join();
				debug(" Result  code=" + result.getCode() + " Data --" + result.getData());
				isValidResult(result);
				
			}
			else
			{
			
			// Non-tablet syncs use the shared cOperation and carry the caller's observer; the
			// tablet branch above attaches none.
			cOperation = serviceRef.getReference().doSynchronize(params, syncListener);
			System.out.println("****BASyncmanagerService.initiateSyncNow SyncOperation =**** "+cOperation);
			isSyncOpInProgress = true;
			acctUpdateListener = new AccountsUpdateListener(AccountManager.get(getApplicationContext()),
			    	getString(R.string.account_type), cOperation);
			cOperation.setObserver(observer);
			cOperation.start();
		    final OperationResult result = cOperation.join();
	        debug(" Result  code=" + result.getCode() + " Data --" + result.getData());
	        isValidResult(result);			
			}
			// Reached only after a valid or uncoded result, since isValidResult throws on code 3
			// and that exception passes the RemoteException handler.
			getMostRecentSyncOpStatus(true, account);
		}		
		catch (RemoteException e)
		{
			warn(e.getMessage());
			getMostRecentSyncOpStatus(false, account);
			throw new BAException(e);
		}        		
		finally
		{
			// Cleanup runs on every path: flags are cleared, the tablet entry is detached and
			// removed, a pending non-tablet observer is told the operation completed, and the
			// account listener is unregistered.
			isSyncOpInProgress = false;
			isSyncingContacts= false;				
			if(BAUtility.isTabletModeEnabled(this))
			{
				try{
					// The try absorbs failures from clearing the observer, including the
					// NullPointerException Hashtable raises for a null account.
					if(this.syncOperation.get(account)!=null)
						this.syncOperation.get(account).setObserver(null);
				}catch(Exception e)
				{
					
				}		
				if(account != null)
					this.syncOperation.remove(account);
			}
			else
			{
			   try{
					// Observer errors are swallowed so they cannot replace the sync's own
					// exception.
					if(opObserver!=null)
						opObserver.completed(cOperation);
				}catch(Exception e)
				{
					
				}				  
			}
			if (acctUpdateListener != null)
				acctUpdateListener.cancel();
		}
	
	}

	/**
	 * Sends the old and new PIN to the remote manager and throws on an error result. Only tablet
	 * mode adds the account name.
	 */
	@Override
	public void changePIN( final String oldPIN,  final String newPIN, String account ) throws BAException
	{

		info("changePIN()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
        try
        {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("PIN", oldPIN);
			params.put("NEW_PIN", newPIN);
			if(BAUtility.isTabletModeEnabled(this))
			{
				params.put("accountName", account);
			}
			// Kept in cOperation so cancelOngoingSyncOp can cancel the PIN change in non-tablet
			// mode while join blocks.
			cOperation = serviceRef.getReference().doChangePin(params);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
			debug("Pin Changed:- StatusCode -" + result.getCode() + " Data- " + result.getData());
        }        
        catch (RemoteException e)
        {
        	debug("changePIN() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }    
		finally
		{
			isSyncOpInProgress = false;
		}
	}
	
	
	/**
	 * Runs the remote doUpdateNativeMDN operation with the PIN and the caller's observer, throwing
	 * on an error result. Unlike most methods here, it does not set the busy flag.
	 */
	@Override
	public void updateNativeMDN( final String pin, IOperationObserver observer) throws BAException
	{

		info("UpdateNativeMDN");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
        try
        {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("PIN", pin);
			cOperation = serviceRef.getReference().doUpdateNativeMDN(params);
			cOperation.setObserver(observer);
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
			debug("Update Device MDN:- StatusCode -" + result.getCode() + " Data- " + result.getData());
        }        
        catch (RemoteException e)
        {
        	debug("Update Device MDNmethod - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }    
	}


	/**
	 * @return the PIN returned by the server
	 */
	@Override
	public String restorePIN() throws BAException
	{

		// Requests the PIN with no parameters. A null result or an unlisted code returns null and
		// code 3 throws; otherwise the data is returned cast to String.
		info("restorePIN()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
        try
        {
			cOperation = serviceRef.getReference().doRequestPin(null);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
			if(!isValidResult(result))
			{
				return null;
			}

			debug("PIN Restored :- StatusCode -" + result.getCode());
            return (String)result.getData();
        }        
        
        catch (RemoteException e)
        {
        	debug("restorePIN() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }    
        finally
		{
			isSyncOpInProgress = false;
		}
	}
	
	

	@Override
	public String generatePIN() throws BAException 
	{
		
		// Returns the remote manager's generated PIN directly, with no operation object and no
		// result check.
		info("generatePIN()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
        try
        {
        	return serviceRef.getReference().doGeneratePIN();
        }        
        catch (RemoteException e)
        {
        	debug("generatePIN() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }    
	}

	@Override
	public OperationResult createAccount( final Map<String, Object> params, IOperationObserver observer) throws BAException
	{

		// Provisions an account remotely, checks the result and returns it so callers can read its
		// code, data and extras. The busy flag is held for the whole call.
		info("createAccount()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
        try
        {
        	debug("createAccount() method -  Invoked");
			cOperation = serviceRef.getReference().doProvision(params);
			cOperation.setObserver(observer);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
	        isValidResult(result);
	        // The provisioned account becomes the phone's account of this app's type, which the
	        // contacts are written under.
	        if (result.getExtras() != null && result.getExtras().get("accountName") != null)
	        	AccountManager.get(this).addAccountExplicitly(new Account((String) result.getExtras().get("accountName"), getString(R.string.account_type)), null, null);
	        debug("Account Created :- StatusCode -" + result.getCode() + " Data- " + result.getData());
	        return result;
        }
        catch (RemoteException e)
        {
        	debug("createAccount() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }      
		finally
		{
			isSyncOpInProgress = false;
		}
	}
	

	@Override
	public OperationResult createAssociatedAccount( final Map<String, Object> params, IOperationObserver observer) throws BAException
	{

		// Runs the remote doWsgProvision operation with the caller's observer and returns its
		// checked result; the busy flag is not set.
		info("createAccount()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
        try
        {
        	debug("createAssociatedAccount() method -  Invoked");
			cOperation = serviceRef.getReference().doWsgProvision(params);
			cOperation.setObserver(observer);
			cOperation.start();
			OperationResult result = cOperation.join();
	        isValidResult(result);
	        debug("Account Created :- StatusCode -" + result.getCode() + " Data- " + result.getData());
	        return result;
        }
        catch (RemoteException e)
        {
        	debug("createAccount() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }
	}
	
	
	/**
	 * Runs a Application updates check. If there is a mandatory update the exception records this as an error
	 * @param params
	 * @param observer
	 * @throws BAException
	 */
	@Override
	public void doUpdatesCheck(Map<String, Object> params, IOperationObserver observer) throws BAException
	{

		// An update need surfaces as BAException code 13 carrying the result, which
		// backgroundUpdateCheck inspects.
		info("doUpdatesCheck()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try
		{
			debug("doUpdatesCheck() method -  Invoked");
			cOperation = serviceRef.getReference().doCheckUpdates(params);
			isSyncOpInProgress = true;
			cOperation.setObserver(observer);
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
		}
		catch (RemoteException e)
		{
			debug("doUpdatesCheck() method - Exception Found " +e.getMessage());
			throw new BAException(e);
		}
		finally
		{
			isSyncOpInProgress = false;
		}
	}
	

	/**
     * Checks if an account exists.
     * @throws BAException
     */
	@SuppressWarnings("unchecked")
	@Override
	public boolean checkBAAccountExists(Map parameters) throws BAException
	{

		// Returns the remote check's data unboxed as boolean. A null result or an unlisted code
		// gives false, and code 3 throws.
		info("checkBAAccountExists()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try
        {
        	debug("checkBAAccountExists() method -  Invoked");
			cOperation = serviceRef.getReference().doCheckAccount(parameters);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
			debug(" Result  code=" + result.getCode() + " Data --" + result.getData());
			if(!isValidResult(result))
			{
				return false;
			}
			return (Boolean)result.getData();
			
		}
        catch (RemoteException e)
        {
        	debug("checkBAAccountExists() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }
		finally
		{
			isSyncOpInProgress = false;
		}
	}
	
	
	/**
     * Checks if an account exists.
     * @return the operation result, or null if the result is not valid
     * @throws BAException
     */
	@Override
	public OperationResult checkBAAccountExistsByName() throws BAException
	{

		// Same remote check with no parameters; it returns the whole result rather than its data,
		// so callers can read its extras.
		info("checkBAAccountExists()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try
        {
        	debug("checkBAAccountExists() method -  Invoked");
			cOperation = serviceRef.getReference().doCheckAccount(null);
			cOperation.start();
			OperationResult result = cOperation.join();
			debug(" Result  code=" + result.getCode() + " Data --" + result.getData());
			if(!isValidResult(result))
			{
				return null;
			}
			return result;
			
		}
        catch (RemoteException e)
        {
        	debug("checkBAAccountExists() method - Exception Found " +e.getMessage());
        	 throw new BAException(e);
        }
	}
	

	@Override
	public boolean bindSyncService()
	{

		// Binds through an intent whose action is the ISyncManager class name, with
		// BIND_AUTO_CREATE so the target service is created if needed. The return value only says
		// whether the bind request was accepted; the interface arrives later in
		// onServiceConnected.
		info("bindSyncService()");
		debug("bindSyncService() method - Context Package Name "+getPackageName());
		return bindService(new Intent(ISyncManager.class.getName()), syncServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds from the BA Service.
	 */
	@Override
	public void unbindSyncService()
	{

		info("unbindSyncService()");
		debug("unbindSyncService() method - Context Package Name "+getPackageName());
		// unbindService does not call onServiceDisconnected, so serviceRef keeps its reference and
		// mark after this.
		unbindService(syncServiceConnection);
	}

	/**
	 * Bridges the platform connection callbacks to serviceRef.
	 */
	private final ServiceConnection syncServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{

			try
			{
				// The reference and mark are set, and waiters woken, under the serviceRef monitor,
				// so the bind task and the retry wait in onStartCommand cannot miss the notify.
				synchronized (serviceRef)
				{
					serviceRef.set(ISyncManager.Stub.asInterface(service), true);
					serviceRef.notifyAll();
				}
			}
			catch (Throwable t)
			{
				Log.d(TAG, "BASyncManagerService", t);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0)
		{

			debug("onServiceDisconnected() method -  Invoked");
			// Clearing the mark makes the next request method call initBASyncManager again.
			serviceRef.set(null, false);
		}
	};
/* (non-Javadoc)
 * @see com.torsavio.android.sync.baclient.service.BASyncManager#checkPin(java.lang.String)
 */
	@Override
	public boolean checkPin(String pin) throws BAException {
		// Fetches the PIN from the server and compares it with pin, ignoring case. A mismatch with
		// a non-null server PIN returns false without touching preferences. Otherwise
		// PIN_RESTORE_AUTHORIZED is stored as true when a server PIN came back and false when it
		// was null, and the method returns true. A null result or an unlisted code returns false,
		// and code 3 throws.
		String value = "";
		info("checkPin()");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try {
			cOperation = serviceRef.getReference().doRequestPin(null);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
			debug(" Result  code=" + result.getCode());
			if(!isValidResult(result))
			return false;
			value = ((String)result.getData());
			
			// Logs only whether a PIN arrived, never its value.
			Log.i("Check Pin Data", (value != null ? "received" : "null"));
			if(result.getExtras()!=null){
				Log.i("Check pin ",("not  extras"+""));
			}else{
				Log.i("Check pin ",("null extras"+""));
			
			}
			System.out.println("Server Pin" + (value != null ? " received" : " null"));
			if(!(pin.equalsIgnoreCase(value))&&(value != null))
				return false;
			final SharedPreferences baPreferences = this.getSharedPreferences(
                      "BA_APP_PREFERENCES", MODE_PRIVATE);
		     final SharedPreferences.Editor prefEditor = baPreferences.edit();
	    if(value==null){
	    	prefEditor.putBoolean("PIN_RESTORE_AUTHORIZED",false);
	    }
	    else{
	    	prefEditor.putBoolean("PIN_RESTORE_AUTHORIZED",true);
	    }
	    prefEditor.commit();
			
			
		} catch (RemoteException e) {
			throw new BAException(e);
		}
		finally
		{
			isSyncOpInProgress = false;
		}
		return true;
		
	}

	@Override
	public void applySettings(Map<String, Object> parameter, IOperationObserver observer) throws BAException {
		// Applies the given settings remotely with the busy flag held and the caller's observer
		// attached, throwing on an error result.
		info("ApplySettings()");
		debug("ApplySettings() Method invoked");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try {
			cOperation = serviceRef.getReference().doApplySettings(parameter);
			cOperation.setObserver(observer);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
		}catch (RemoteException e) {
			throw new BAException(e);
		}
		finally
		{
			isSyncOpInProgress = false;
		}

	}
	@Override
	public void undoSettings(Map<String, Object> parameter, final IOperationObserver observer) throws BAException {
		// Same flow as applySettings, using the remote undo operation.
		info("undoSettings()");
		debug("undoSettings() Method invoked");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try {
			cOperation = serviceRef.getReference().doUndoSettings(parameter);
			cOperation.setObserver(observer);
			isSyncOpInProgress = true;
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
		}catch (RemoteException e) {
			throw new BAException(e);
		}
		finally	{
			isSyncOpInProgress = false;
		}
	}

	@Override
	public void resetApp(Map<String, Object> parameter, IOperationObserver observer) throws BAException {
		// Same flow using the remote reset operation; a RemoteException is logged before being
		// wrapped.
		info("resetApp()");
		debug("resetApp() Method invoked");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try {
			cOperation = serviceRef.getReference().doResetApp(parameter);
			isSyncOpInProgress = true;
			cOperation.setObserver(observer);
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
		}catch (RemoteException e) {
			debug("Error "+e.getMessage());
			throw new BAException(e);
		}
		finally	{
			isSyncOpInProgress = false;
		}
	}

	
	@Override
	/**
	 * Call to this method gives the application approval to make a new request to the server to get a new version of the Application.
	 * @param observer
	 * @throws BAException
	 */
	public void updateApp(IOperationObserver observer) throws BAException {
		// Same flow as resetApp, using the remote update operation with no parameters.
		debug("updateApp() Method invoked");
		if (!serviceRef.isMarked())
		{
			initBASyncManager();
		}
		try {
			cOperation = serviceRef.getReference().doUpdateApp(null);
			isSyncOpInProgress = true;
			cOperation.setObserver(observer);
			cOperation.start();
			OperationResult result = cOperation.join();
			isValidResult(result);
		}catch (RemoteException e) {
			debug("Error "+e.getMessage());
			throw new BAException(e);
		}
		finally	{
			isSyncOpInProgress = false;
		}
	}

	@Override
	public boolean isSyncServiceProvisioned() {
		// Reads the integer app.state setting; only the value 1 counts, and a missing setting
		// gives false.
		Integer syncStateObject = null;
		boolean isSyncEnabled = false;
		debug("getSyncServiceState() Method invoked");
		syncStateObject = Settings.SettingsTable.getIntSetting(getContentResolver(), "app.state");
		debug("getSyncServiceState() Method invoked");
		if (syncStateObject != null) {
			debug("getSyncServiceState() Method invoked");
			if( (syncStateObject.intValue() == 1))
				isSyncEnabled = true;	
		}
		
		
		return isSyncEnabled;
	}
	/**
	 * Checks whether the google user data has been provisioned.
	 * If the value is 1 then it is provisioned.
	 */
	@Override
	public boolean isGoogleStateProvisioned() {
		Integer syncStateObject = null;
		boolean isGoogleEnabled = false;
		// A missing google.state setting counts as not provisioned.
		syncStateObject = Settings.SettingsTable.getIntSetting(getContentResolver(), "google.state");
		if( syncStateObject != null && (syncStateObject.intValue() == 1))
			isGoogleEnabled = true;
		return isGoogleEnabled;
	}
	
	
	@Override
	public void onCreate() {
		
		// Fetched once so later notification calls share it.
		baNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		// Handles two actions, both matched ignoring case: the receiver action, which may start a
		// background sync on a new thread, and the reset action, which removes every platform
		// account of the app's type. START_STICKY asks the system to restart the service after it
		// is killed.
		info("Received start id "+ startId+ ": "+ intent);
		super.onStartCommand(intent, flags, startId);
		System.out.println("*********onStartCommand*****:");
		if (intent != null && intent.getAction() != null)
		{
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.torsavio.android.sync.baclient.service.ReceiverAction"))
			{
				System.out.println("*********RECEIVER_ACTION*****:");
				Bundle bundle = intent.getExtras();
				// The extras bundle must be present for this action. SYNC_RECEIVER defaults to
				// false, in which case nothing runs.
				boolean syncReceiver = bundle.getBoolean("SYNC_RECEIVER", false);
				if (syncReceiver)
				{
					System.out.println("*********syncReceiver*****:");
					// OP_TRIGGER holds the intent that triggered the sync; its SYNC_TYPE extra
					// defaults to 0.
					final Intent orgIntent = (Intent) bundle.get("OP_TRIGGER");
					String account = null;
					boolean syncNeeded = true;
					int syncType = orgIntent.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0);
					info("**** syncType= "+syncType);
					Map<String, Object> parameters = null;
					if(BAUtility.isTabletModeEnabled(this))
					{
						// Tablet mode takes the account from the ACCOUNT_NAME extra, otherwise
						// from retryPendingAccountName. The name may still be null.
						account = intent.getExtras().getString("com.torsavio.android.sync.extra.ACCOUNT_NAME");
						if(account == null)
						{
							account = intent.getStringExtra("retryPendingAccountName");
						}
						parameters = new HashMap<String, Object>();
						parameters.put("accountName", account);
					}
					// Only sync type 2 consults the background-data and sync-setting checks; other
					// types always go ahead.
					if(syncType== 2)
					{
	                    if(!isBGDataAllowed())
	                    {
	                    	syncNeeded = false;

	                    }else if(!isSyncSettingEnabled(parameters)){
	                    	syncNeeded = false;
	                    }
					}
					if(syncNeeded)
					{
						System.out.println("*********syncAllowed*****:");
						Log.d(getClass().getName(), "Sync opreation fired");	
						// The trigger intent is forwarded inside the sync parameters; if it is
						// missing, the parameters stay null.
						Intent intent_temp =	(Intent) bundle.get("OP_TRIGGER"); 
						Map<String, Object> parameter1 = null;
						if (intent_temp != null)
						{
							parameter1 = new HashMap<String, Object>();
							parameter1.put("OP_TRIGGER", intent_temp);
							if(account != null)
								parameter1.put("accountName", account);
						}

						final Map<String, Object> parameter = parameter1;
						// The sync runs off the calling thread because initiateSyncNow blocks in
						// join until the sync ends.
						new Thread(new Runnable()
						{

							@Override
							public void run()
							{

								try
								{
									boolean isManditoryUpdate =false;
									System.out.println("*********syncAllowed*****:");
									// Notification ids are the string resource ids, so these lines
									// remove earlier failure and update notices before the started
									// notice is posted.
									baNotificationManager.cancel(R.string.sync_operation_failed);
									baNotificationManager.cancel(R.string.sw_update_mandatory);
									baNotificationManager.cancel(R.string.sw_update_optional);
									showNotification(R.string.sync_operation_started, null);	

									// A mandatory update skips the sync, since
									// backgroundUpdateCheck has already posted its notice.
									isManditoryUpdate = backgroundUpdateCheck(null);

									if(isManditoryUpdate == false){
									    initiateSyncNow(parameter, null, true,null);
										
										// A second sync runs under a fixed account name only when
										// the stored flag equals 1 and the provisioned check
										// passes. It reuses the same parameter map and overwrites
										// accountName.
										if(BAUtility.getGoogleSyncStatusFromDatabase(getApplicationContext()) == 1) {
											// Check whether Google is provisioned
											if(isGoogleStateProvisioned()) {
												parameter.put("accountName", "Google");
												initiateSyncNow(parameter, null, true,null);
											}
										}
									}


								}
								catch (BAException e)
								{
									Log.d(TAG, "BASyncManagerService", e);
									System.out.println("sync failed due to mdn change :errod code :"+
											e.getErrorCode());
									// Error code 15 gets its own failure notice and every other
									// BAException gets the generic one. The notice carries the
									// account name from the parameters when they exist.
									if(e.getErrorCode()== 15)
									{
										showNotification(R.string.mdn_change_sync_failed, (parameter != null)?(String)parameter.get("accountName"): null);	
									}
									else
									{
										showNotification(R.string.sync_operation_failed, (parameter != null)?(String)parameter.get("accountName"): null);	
									}

								}
								catch (Exception e)
								{
									// Any other failure waits up to two seconds on serviceRef,
									// returning early if onServiceConnected notifies, then retries
									// the update check and sync once. A second BAException is
									// reported like the first; any other error is only logged.
									Log.d(TAG, "BASyncManagerService", e);
									boolean isManditoryUpdate =false;
									synchronized (serviceRef)
									{
										try
										{
											serviceRef.wait(2000);

										}
										catch (Exception ei)
										{
										}
									}

									try {
										isManditoryUpdate = backgroundUpdateCheck(null);
										if(isManditoryUpdate == false){
										    initiateSyncNow(parameter, null, true,null);
												
										if(BAUtility.getGoogleSyncStatusFromDatabase(getApplicationContext()) == 1){
										// Check whether Google is provisioned
										if(isGoogleStateProvisioned()) {
										parameter.put("accountName", "Google");
										initiateSyncNow(parameter, null, true,null);
									}
								}
											
											
										}
									} catch (BAException e1){
										Log.d(TAG, "after second attempt", e1);
										System.out.println("Sync failed due to mdn change : :errod code : "+e1.getErrorCode());
										if(e1.getErrorCode() == 15)
										{
											showNotification(R.string.mdn_change_sync_failed, (parameter != null)?(String)parameter.get("accountName"): null);	
										}
										else
										{
											showNotification(R.string.sync_operation_failed, (parameter != null)?(String)parameter.get("accountName"): null);	
										}

									}catch (Exception e1){
										Log.d(TAG, "after second attempt", e1);
									}
								}
								finally
								{
									// The started notice is removed on every path.
									baNotificationManager.cancel(R.string.sync_operation_started);	


								}
							}
						}).start();
					}
				}
			}
			
			// Reset action: removes every platform account of the app's type.
			if(intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.baclient.service.ResetAction"))
			{
			   
				System.out.println("--------BASYNC ----------------:"+intent.getAction());
				AccountManager am = AccountManager.get(getApplicationContext());
				Account[] accts = am.getAccountsByType(getString(R.string.account_type));
	    		if ((accts != null) && (accts.length >0)) 
	    		{			
	    			for(int i=0; i<accts.length; i++)
	    			{
						// AccountHandler ignores each removal result, and new Handler() delivers
						// the callbacks on the looper of the thread running onStartCommand.
						am.removeAccount(accts[i], new AccountHandler(), new Handler());
	    			}
	    		}	    		
			}
		}
		
		return START_STICKY;
	}

   	@Override
   	public void onDestroy() {
        
    	// Cancels the notification whose id is the basyncmanager_started resource.
    	baNotificationManager.cancel(R.string.basyncmanager_started);
	}

	@Override
	public IBinder onBind(Intent intent)
	{

		// Every bind receives the same local binder.
		return baSyncManagerBinder;
	}

	/**
	 * Posts a notification whose id is the message resource id, so a repeat of the same message
	 * replaces its earlier notice and can be cancelled by that id. Tapping opens BAMain with the
	 * message in errorMessage and, when given, the account name. Request code 0 with
	 * FLAG_UPDATE_CURRENT makes all these notices share one PendingIntent whose extras the latest
	 * call replaces.
	 */
	private void showNotification(int type, String account) {
		 	 CharSequence text = getText(type);
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.vz_logo, text,
                System.currentTimeMillis());
        
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, BAMain.class);
        if(account!=null)
        	notificationIntent.putExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME", account);
        notificationIntent.putExtra("errorMessage", text);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // FLAG_AUTO_CANCEL, set just above, removes the notice once it is tapped.
        notification.setLatestEventInfo(this, getText(R.string.app_name),
                       text, contentIntent);
        // Send the notification.
        baNotificationManager.notify(type, notification);
     	}
	
		/*
		 * Runs an update check; returns true only if a mandatory update is required.
		 */
		@Override
		public boolean backgroundUpdateCheck(IOperationObserver observer){
			// Returns true only when doUpdatesCheck throws code 13 and isUpdateMandatory confirms
			// it; code 13 also posts the mandatory or optional notice. Any other exception,
			// BAException or not, is swallowed and gives false.
			boolean result = false;
			try {
				doUpdatesCheck(null,observer);
			} catch(BAException ue) {
				if(ue.getErrorCode()==13){
					if(isUpdateMandatory(ue)){
						result = true;
						this.showNotification(R.string.sw_update_mandatory, null);
					} else {
						this.showNotification(R.string.sw_update_optional, null);
					}
				}  
			}
			catch (Exception e)
			{
			}
			return result;
		}

		
		@Override
		public void removeAccount(Map<String, Object> parameter,final IOperationObserver observer) throws BAException {
			// Runs the remote account removal with the caller's observer and throws on an error
			// result; the busy flag is not touched.
			info("RemoveAccount");
			debug("RemoveAccount() Method invoked");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				cOperation = serviceRef.getReference().doRemoveAccount(parameter);
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				isValidResult(result);
			}catch (RemoteException e) {
				throw new BAException(e);
			}
		}

		@Override
		public void updateExistingAccountAssociation(Map<String, Object> parameter,final IOperationObserver observer) throws BAException {
			// Same remote-operation flow, for updating an existing account association.
			info("RemoveAccount");
			debug("UpdateLinkAccount() Method invoked");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				cOperation = serviceRef.getReference().doUpdateExistingAccountAssociation(parameter);
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				isValidResult(result);
			}catch (RemoteException e) {
				throw new BAException(e);
			}

			
		}

		@Override
		public synchronized void removeAccountAssociation(Map<String, Object> parameter,final IOperationObserver observer) throws BAException {
			// Synchronized on this service, so it cannot overlap refershDeviceConfig, the other
			// synchronized method; other methods are not blocked by it.
			info("removeAccountAssociation");
			debug("removeAccountAssociation() Method invoked");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				cOperation = serviceRef.getReference().doRemoveAccountAssociation(parameter);
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				isValidResult(result);
			}catch (RemoteException e) {
				throw new BAException(e);
			}

			
		}
		
		/**
	     * Determines if an update result specified in the operation result is mandatory or not.
	     * @param bae the result of the update check operation
	     * @return true if the update is mandatory.
	     */
	    private boolean isUpdateMandatory(final BAException bae) {
	        // Needs an exception built with an operation result, as isValidResult does for code
	        // 13. The update is mandatory only when the failure.status extra is the Integer 2.
	        final OperationResult opRes = bae.getOperationResult();
	        final Map<String, Object> extras = opRes.getExtras();
	        if (extras != null) {
	            final Integer istatus = (Integer) extras.get("failure.status");
	            if ((istatus != null) && (istatus.intValue() == 2)) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    private boolean isSyncSettingEnabled(Map<String, Object> parameters)
	    {
			// Accepts every parameter map, including null.
			return true;
	    }
	    
	    private boolean isBGDataAllowed()
	    {
        // Reports background data as allowed in every case.
        return true;
	    }


		/**
		 * Removal callback for the reset action; it does nothing with the result.
		 */
		private class AccountHandler implements AccountManagerCallback
		{

			@Override
			public void run(AccountManagerFuture future)
			{
			}
		}


		/**
		 * Watches platform accounts during a sync and cancels the given operation once no account
		 * of the given type remains. The constructor registers it, and cancel undoes the
		 * registration at most once.
		 */
		private static class AccountsUpdateListener implements OnAccountsUpdateListener
	    {

			private AccountManager mAcctMgr;
	        private String mBaAccountType;
	        private IOperation mSyncOp;
	        
	        private boolean mRegistered;

	        AccountsUpdateListener(AccountManager am, String acctType, IOperation syncOperation)
	        {
	            mAcctMgr = am;
	            mBaAccountType = acctType;
	            mSyncOp = syncOperation;
	            
	            // With updateImmediately true the listener is also called at once with the current
	            // accounts, and the null handler delivers callbacks on the main thread.
	            am.addOnAccountsUpdatedListener(this, null, true);
	            mRegistered = true;
	        }

	        /**
	         * Synchronized and guarded by mRegistered, so calls from initiateSyncNow's finally
	         * block and from onAccountsUpdated unregister only once. An IllegalStateException from
	         * removal is ignored, and the flag is still cleared.
	         */
	        public synchronized void cancel()
	        {
	            if (mRegistered) {
	                try
	                {
	                	mAcctMgr.removeOnAccountsUpdatedListener(this);
	                }
	                catch (IllegalStateException e)
	                {
	                }
	                mRegistered = false;
	            }
	        }

			@Override
			public void onAccountsUpdated(Account[] accounts)
	        {
	            // A null array is ignored. Example: accounts of two other types and none of the
	            // app's type lead to cancelling the operation and removing this listener.
	            if (accounts != null) 
	            {
	                int count = accounts.length;     		    
	                String baAcctType = mBaAccountType;

	                for (int i=0; i<count; i++) 
	                {
	                    Account acct = accounts[i];
	                    String type = acct.type;
	                    if (type.equals(baAcctType)) 
	                    {
	                        return;     // A BA account still exists so we continue
	                    }
	                }

	                // If we got here then no BA account remains.  So cancel the operation
	                try
	                {
	                	Log.d(TAG, "AccountsUpdateListener.onAccountsUpdated() - BA account missing. Stop ongoing sync. operation now...");
	                	mSyncOp.cancel();
	                }
	                catch (RemoteException ignore)
	                {
	                	Log.d(TAG, "Unable to stop ongoing sync. operation", ignore);
	                }
	                
	                cancel();   // No need for more notifications
	            }
	        }
	    }


		/**
		 * Same remote-operation flow, for creating the association token; the busy flag is not
		 * set.
		 */
		@Override
		public void createAssociateAccountToken(Map<String, Object> map,
				IOperationObserver observer) throws BAException {
			info("createAssociateAccountToken");
			debug("createAssociateAccountToken() Method invoked");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				cOperation = serviceRef.getReference().doCreateAssociateAccountToken(map);
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				isValidResult(result);
			}catch (RemoteException e) {
				throw new BAException(e);
			}
		}

		@Override
		public void modifyEndpointProperties(Map<String, Object> map,
				IOperationObserver observer) throws BAException {
			// Same flow with the remote attribute-modify operation.
			info("createAssociateAccountToken");
			debug("createAssociateAccountToken() Method invoked");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				cOperation = serviceRef.getReference().doModifyAttribues(map);
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				isValidResult(result);
			}catch (RemoteException e) {
				throw new BAException(e);
			}
			
		}

		@Override
		public void retrieveEndpointProperties(Map<String, Object> map,
				IOperationObserver observer) throws BAException {
			// Same flow with the remote attribute-retrieve operation.
			info("createAssociateAccountToken");
			debug("createAssociateAccountToken() Method invoked");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				cOperation = serviceRef.getReference().doRetrieveAttribues(map);
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				isValidResult(result);
			}catch (RemoteException e) {
				throw new BAException(e);
			}
		}
		
		@Override
		public boolean isSyncingContacts()
		{
			// True only while the private initiateSyncNow is running.
			return isSyncingContacts;
		}


		
		/**
		 * Default progress listener for syncs started without one. A new instance is made for each
		 * such sync, so its counts of received and sent items start at zero, and it logs each
		 * callback it receives through the Stub interface.
		 */
		private class SyncProgressListener extends ISyncProgressListener.Stub
		{
			private int fReceivingItemsCount;
			private int fSendingItemesCount;
			
			@Override
			public void receivedChangesEstimation(String dataClassName, int changesCount) throws RemoteException
			{
				debug("***SyncProgressListener: receivedChangesEstimation() Method invoked---------"+changesCount);

			}

			@Override
			public void receivingItem(String dataClassName) throws RemoteException
			{
				fReceivingItemsCount++;
				debug("++++++++++++++Receiving 1 item--total received="+fReceivingItemsCount);
			}

			@Override
			public void sendingItem(String dataClassName) throws RemoteException
			{
				fSendingItemesCount++;
				debug("+++++++++++++send 1 item-total sent="+fSendingItemesCount);
			}

			@Override
			public void stateChanged(int newState) throws RemoteException
			{
				debug("SyncProgressListener: stateChanged() Method invoked, new state="+newState);

			}

		};

		@Override
		public synchronized void refershDeviceConfig(Map<String, Object> params, IOperationObserver observer) throws BAException {
			// Refreshes the device configuration remotely with the busy flag held. BAException
			// passes through unchanged; any other exception, including RemoteException, becomes
			// BAException with that exception's message and code 7.
			System.out.println("****inside refershDeviceConfig BASyncManagerService**** ");
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {

				debug("createAccount() method -  Invoked");
				Log.d(getClass().getName(), " step 2 before doRefershDeviceConfig calling");
				System.out.println("****calling doRefershDeviceConfig BASyncManagerService**** ");
				cOperation = serviceRef.getReference().doRefershDeviceConfig(params);				 
				
				Log.d(getClass().getName(), "****BASyncmanagerService.refershDeviceConfig f1ServiceRef.getReference() vals= "+String.valueOf(serviceRef.getReference()));
				System.out.println("****BASyncmanagerService.refershDeviceConfig SyncOperation =**** "+cOperation);	
				Log.d(getClass().getName(), " step 4 after doRefershDeviceConfig calling");
				isSyncOpInProgress = true;
				cOperation.setObserver(observer);
				cOperation.start();
				OperationResult result = cOperation.join();
				System.out.println("****finished doRefershDeviceConfig BASyncManagerService**** ");
				isValidResult(result);
			}catch (BAException e) {
				throw e;
			}catch (Exception e) {
				e.printStackTrace();
				debug("createAccount() method - Exception Found " +e.getMessage());
				throw new BAException(e.getMessage(),7);
			}
			finally	{
				isSyncOpInProgress = false;
			}
		}

		/* (non-Javadoc)
		 * @see com.torsavio.android.sync.baclient.service.BASyncManager#getDeviceMode()
		 */
		@Override
		public boolean getDeviceMode() throws BAException {
			// Reads the device mode from the remote manager and commits it to preferences under
			// BAUtility.DEVICE_TABLET_TYPE. A RemoteException is rethrown as BAException. Any
			// other Throwable is swallowed and the value read so far is returned, false if nothing
			// was read.
			boolean retval = false;
			if (!serviceRef.isMarked()) {
				initBASyncManager();
			}
			try {
				try {
					retval = serviceRef.getReference().getDeviceMode();
					final SharedPreferences baPreferences = this.getSharedPreferences("BA_APP_PREFERENCES",
							MODE_PRIVATE);
					final SharedPreferences.Editor prefEditor = baPreferences.edit();
					prefEditor.putBoolean(BAUtility.DEVICE_TABLET_TYPE,retval);
					prefEditor.commit();
					System.out.println("BASyncManagerService ---Device Mode------"+retval);
				}catch (RemoteException e) {
					throw new BAException(e);
				}
			}catch (BAException e) {
				throw e;
			}catch (Throwable e) {
			}
			
			return retval;
		}
	}
