/*
 * Starts C2DM registration once the device has a Google account. registerGoogleAccountListener
 * does nothing if a registration id already exists. Otherwise it registers at once when an account
 * of type "com.google" is present, or listens for account changes and registers when one appears.
 * The listener is then removed. The sender id comes from the bundle context's "c2dm_sender_id"
 * property at construction. isIntentFired limits one instance to a single register call.
 */
package com.torsavio.android.sync.service.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;

import com.torsavio.android.sync.c2dm.C2DMHelper;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogService;

public class GoogleAccountMonitor implements OnAccountsUpdateListener
{
	private Context context = null;
	private LogService logService = null;
	private AccountManager manager = null;

	/**
	 * Filled lazily by isGoogleAccountExist and replaced by each onAccountsUpdated call; once set,
	 * it is not re-read from the AccountManager.
	 */
	private Account[] accounts = null;

	final public static String GOOGLE_ACCOUNT_TYPE = "com.google";

	private String c2dmSenderId = null;
	private BundleContext bundleContext = null;
	private boolean isIntentFired = false;


	public GoogleAccountMonitor(Context context,BundleContext bundleContext)
	{
		// LogService is fetched first because initSenderId logs through it.
		logService = (LogService) bundleContext.getService(LogService.class.getName());
		this.context = context;
		this.bundleContext = bundleContext;
		this.manager = AccountManager.get(context);
		initSenderId();
	}

	private void initSenderId()
	{
		logService.log(Integer.MIN_VALUE, "initSenderId() -");
		this.c2dmSenderId = bundleContext.getProperty("c2dm_sender_id");
		logService.log(Integer.MIN_VALUE, "C2DM c2dmSenderId -" + c2dmSenderId);
	}

	public void registerGoogleAccountListener()
	{
		logService.log(Integer.MIN_VALUE, "registerGoogleAccountListener() -");
		if (C2DMHelper.getRegistrationId(context) == null)
		{
			if(!isGoogleAccountExist())
			{
				logService.log(Integer.MIN_VALUE, "Google Account not found Registring Listner ");
				// With a null handler the callback runs on the main thread; the final true asks
				// AccountManager to call onAccountsUpdated straight away with the current
				// accounts.
				manager.addOnAccountsUpdatedListener(this, null, true);
			}
			else
			{
				fireC2DMIntent();
			}
		}
	}

	@Override
	public void onAccountsUpdated(Account[] accounts)
	{
		logService.log(Integer.MIN_VALUE, "onAccountsUpdated() -");
		this.accounts = accounts;
		if (isGoogleAccountExist())
		{
			logService.log(Integer.MIN_VALUE, "onAccountsUpdated() - Google Account Found");
			// The listener is removed before registering, so later account changes don't trigger
			// again.
			manager.removeOnAccountsUpdatedListener(this);
			fireC2DMIntent();
		}
	}

	public boolean isGoogleAccountExist()
	{
		if (this.accounts == null)
		{
			accounts = this.manager.getAccounts();
		}

		for (Account account : accounts)
		{
			// The type is compared ignoring case.
			if (GOOGLE_ACCOUNT_TYPE.equalsIgnoreCase(account.type))
			{
				return true;
			}
		}
		return false;
	}


	private void fireC2DMIntent()
	{
		logService.log(Integer.MIN_VALUE, "fireC2DMIntent() - Firing C2DM Intent Account Found");
		// Checks again, because the id may have arrived since registerGoogleAccountListener
		// looked.
		if (C2DMHelper.getRegistrationId(context) == null && !isIntentFired)
		{
			C2DMHelper.register(context, this.c2dmSenderId);
			// Never reset, so this instance calls register at most once.
			isIntentFired = true;
		}
		else
		{
			logService.log(Integer.MIN_VALUE, " C2DM id Already found No need to update");
		}
	}
}
