/*
 * Splash screen that decides where the app starts. onCreate picks the splash image for the current
 * orientation, creates the service client helper and runs BAInitialSetupTask. That task gets and
 * initializes the BASyncManager off the UI thread, then routes the user on the UI thread. If the
 * service is not provisioned, it may remove this app's accounts and opens Eula; otherwise it opens
 * BAMain, finishing itself in both cases. onDestroy cancels the task and unbinds the helper, which
 * is shared by onCreate, the task and onDestroy.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.Map;

public class BALauncher extends Activity {


    private static final String TAG = "BALauncherActivity";
    
    /**
     * Initialized at construction, it is simply this activity, used as the context for the helper,
     * toasts and intents.
     */
    Context mContext = BALauncher.this;

    private ImageView splashScreenView;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		splashScreenView = (ImageView)findViewById(R.id.appLogo1); 
	    // Only landscape and portrait are handled; any other orientation value keeps the image set
	    // in the layout.
	    if (this.getResources().getConfiguration().orientation ==
		        android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
	    	splashScreenView.setImageResource(R.drawable.vz_splash_screen_land);
	    }else if (this.getResources().getConfiguration().orientation ==
		        android.content.res.Configuration.ORIENTATION_PORTRAIT) {
	    	splashScreenView.setImageResource(R.drawable.vz_splash_screen);
	    }

		//Bind to BASyncManager
	    errorDisplayer = new ErrorDisplayer(this);
		// The helper must exist before the task starts, because doInBackground uses it at once.
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(mContext);
		
		// Make the Initial Request.
		initialSetupTask = new BAInitialSetupTask();
		initialSetupTask.execute();
		
	}

	/**
	 * Invoked when Activity is yet to be destroyed.
	 */
	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker thread, so a pending sleep or bind ends with retVal
		// null, and AsyncTask then calls onCancelled instead of onPostExecute.
		if (initialSetupTask != null) {
			initialSetupTask.cancel(true);
			initialSetupTask = null;
		}
		// Unbind errors are swallowed so that super.onDestroy always runs.
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            // When the activity handles the change itself, only the splash image is swapped, with
            // no recreation.
            if (newConfig.orientation ==
                    android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            	splashScreenView.setImageResource(R.drawable.vz_splash_screen_land);
            } else if (newConfig.orientation ==
                    android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            	splashScreenView.setImageResource(R.drawable.vz_splash_screen);
            }
            super.onConfigurationChanged(newConfig);
    }

    // Resources
	public BAInitialSetupTask initialSetupTask;

	// Objects
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;

	// Error Handling
	private ErrorDisplayer errorDisplayer;

	// AsyncTask handling Initial Setup
	public class BAInitialSetupTask extends
			AsyncTask<Void, Void, BASyncManager> {

		/**
		 * Runs on a worker thread. Any Throwable, including a null manager causing an exception on
		 * the init call, turns the result into null.
		 */
		@Override
		protected BASyncManager doInBackground(Void... params) {

			BASyncManager retVal = null;
			try {
				// Get handle to BASyncManager
				retVal = baSrvcMgrClntHlpr.getBASyncManager(true);

				// Init the syncmanager
				retVal.initBASyncManager();

				// Holds the splash for a further half second after init succeeds.
				Thread.sleep(500);

			} catch (Throwable bae) {
				Log.e("BALauncherActivity", "BALauncherActivity", bae);
				retVal = null;
			}

			return retVal;
		};

		@Override
		protected void onPostExecute(BASyncManager baSyncMgr) {
			// A null result means setup failed: only a toast is shown, and the activity stays on
			// the splash without finishing.
			if (baSyncMgr != null) {

		        // Look up existing BA accounts
		        AccountManager am = AccountManager.get(getApplicationContext());
		        
		        Account accounts[] = am.getAccountsByType(getString(R.string.account_type));
				
				boolean baAccountExists = false;
				// Any account of this app's type, even just one, counts as existing.
				if(accounts.length > 0) {
					baAccountExists = true;
				}
				SharedPreferences tempPref = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
				Map contactMap = null;
				boolean contactMapExists = true;
				try{
				    contactMap = tempPref.getAll();
				}catch (Exception e) {
				}	
				// An empty preferences store counts as no saved data; the catch leaves contactMap
				// null with the same effect.
				if(contactMap == null || contactMap.size() == 0) {
		            contactMapExists = false;
		        }
				// An absent key defaults to true, so deletion is allowed unless the flag was
				// explicitly stored as false.
				boolean deleteContacts = tempPref.getBoolean("deleteContacts", true);

						// Check if it is necessary to go the Eula Activity
						if (!baSyncMgr.isSyncServiceProvisioned()) {
							// Accounts are removed only when all three hold. E.g. one account,
							// empty preferences and no flag stored means it is removed, but a
							// single stored key such as "MOBILE_NUMBER" keeps it.
							if(baAccountExists && !contactMapExists && deleteContacts) {
								for(int i=0; i<accounts.length; i++) {
									// Removal is asynchronous, with no callback; the Handler is
									// created on the UI thread and results are not checked.
									am.removeAccount(accounts[i], null, new Handler());
								}
							}
						   // Finishing first takes the launcher out of the back stack before Eula
						   // opens with request code 100.
						   finish();
							// Start the Eula Activity.
							startActivityForResult(new Intent(
									Intent.ACTION_VIEW, Uri.EMPTY, mContext,
									Eula.class), 100);
						} else {
							finish();
				                       // Start the main activity.
							startActivity(new Intent(mContext, BAMain.class));
						}
				
			} else {
				// Baclient cannot proceed if we do not get handle to the
				// BASyncMgr
				Toast.makeText(mContext,
						com.torsavio.android.sync.vzbuaclient.R.string.initiatingServicesFailed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation adds nothing beyond the default; routing happens only in onPostExecute.
			super.onCancelled();
		}
	}

}
