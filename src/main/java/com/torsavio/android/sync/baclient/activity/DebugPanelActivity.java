/*
 * Debug and reset panel built around one ListView whose adapter is swapped between a settings menu
 * and an application information list. Tapping the first menu row runs ResetApplicationTask, which
 * removes accounts of the app's type and clears the EULA flag before asking the sync manager
 * service to reset. The second row shows the app name and version. The third opens a dialog whose
 * AM, SyncML and WSG URLs are written to the settings provider and then pushed to the service by
 * ApplyUrlSettingsTask. Both tasks show a progress dialog, hand it to a BARetryObserver, and pass
 * any BAException to ErrorDisplayer, whose task code lets onActivityResult rerun a failed URL
 * apply with the stored PIN.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BARetryObserver;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.HashMap;
import java.util.Map;

/**
 * @description
 * 			Panel to display application information, change sync urls and reset the application.
 */


public class DebugPanelActivity extends Activity {

	/**
	 * Created in onCreate and unbound in onDestroy; both background tasks reach the sync manager
	 * service through it.
	 */
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	/**
	 * Activity context used by the tasks to show progress and alert dialogs.
	 */
	Context ctx = this;
    private ListView debug_panel_lv;
    private TextView debug_panel_title;
    /**
     * onBackPressed compares the list's current adapter against these two to decide whether to
     * return to the menu or finish.
     */
    private ArrayAdapter<String> generalSettingsAdapter,informationAdapter;
    /**
     * Row labels for the settings menu (reset or debug variant) and the keys of the information
     * list.
     */
    private String[] generalSettingsAdapterListItem,notificationAdapterKeyListItem;
    
    private SharedPreferences baPreferences;
	
    /**
     * Dialog ids handled by onCreateDialog.
     */
    private static final int DIALOG_SYNC_URL_EDIT = 1;
    private static final int DIALOG_SETTINGS_APPLIED = 2;
    
    /**
     * Shows BAException dialogs; its CURRENT_SERVICE_TASK field records which service call last
     * failed, so onActivityResult can retry it.
     */
    private ErrorDisplayer errorDisplayer;
	
    /*Task for selected item in debug panel*/
    private ListView.OnItemClickListener debugPanelItemListener = new ListView.OnItemClickListener(){

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Rows are matched by position, so the string array order must follow it: 0 resets, 1
		// shows information, 2 edits URLs; any other row does nothing.
		switch (position){
			case 0:
				new ResetApplicationTask().execute();
				break;
			case 1:
				displayInformationItems(); 
				break;
			case 2:				
				showDialog(DIALOG_SYNC_URL_EDIT);
				break;
		}
	}
    };

	private CheckBox validateCheckBox; 

	/** {@inheritDoc} */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baPreferences = getSharedPreferences("BA_APP_PREFERENCES",Context.MODE_PRIVATE);
        setContentView(R.layout.debug_panel_layout);
        validateCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // Defaults to checked when the key has never been saved.
        validateCheckBox.setChecked(baPreferences.getBoolean("DEBUG_VALID_MDN", true));
        		
        validateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
               // Each change is committed at once, so the stored flag always matches the box.
               if(cb.isChecked()){
            		System.out.println(" Validate Checked Value : True" );
            		baPreferences.edit().putBoolean("DEBUG_VALID_MDN", true).commit();
            	}
            	else{
            		System.out.println(" Validate Checked Value : False" );
            		baPreferences.edit().putBoolean("DEBUG_VALID_MDN", false).commit();
            	}
            } 
        });
        
        // Created before the menu listener is installed, so any task started from a row can use
        // it.
        baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
        errorDisplayer = new ErrorDisplayer(this);
        
         /* Initializing the views and objects*/
        debug_panel_lv = (ListView)findViewById(R.id.DebugPanelLV);
        debug_panel_title = (TextView)findViewById(R.id.DebugPanelTitleTV);
        // A launching intent with RESET_RECEIVER=true selects ResetPanelItems instead of
        // DebugPanelItems; missing extras or a missing key leave it false.
        boolean reset = false;
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
        	reset = b.getBoolean("RESET_RECEIVER");
        }
        if (reset) {
            generalSettingsAdapterListItem = getResources().getStringArray(R.array.ResetPanelItems);
        } else {
            generalSettingsAdapterListItem = getResources().getStringArray(R.array.DebugPanelItems);
        }
        
        notificationAdapterKeyListItem = getResources().getStringArray(R.array.Information_keys);
        
        
        // Paired by index with Information_keys: index 0 is the app name, index 1 is "BA " plus
        // the package versionName, or empty if the package lookup fails.
        String[] appvalues = new String[2];
        appvalues[0] = getResources().getString(R.string.appName);
        
        try {
            PackageInfo pInfo;
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),
                    0);
            appvalues[1] = "BA " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(this.getClass().getSimpleName(), e.getMessage());
            appvalues[1] = "";
        }
        
         /* Custom Adapters */
        generalSettingsAdapter =new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,generalSettingsAdapterListItem);
        
        // Keys come from the resource array and values from appvalues, both matched by row
        // position.
        informationAdapter = new NotificationArrayAdapter(this, R.layout.debug_panel_information_list_items, R.id.information_key_TV,R.id.information_value_TV,notificationAdapterKeyListItem,appvalues);
        
        // Starts on the settings menu, which also installs the item click listener.
        displaySettingsItems();
    }
    

    /* Shows the information list in the ListView*/ 
    private void displayInformationItems() {
        debug_panel_lv.setAdapter(informationAdapter);
        // Removes the click listener so information rows cannot trigger menu actions by position.
        debug_panel_lv.setOnItemClickListener(null);
        debug_panel_lv.setDivider(null);
    } 
    
    /* Shows the settings list in the ListView*/ 
    private void displaySettingsItems() {
        debug_panel_lv.setAdapter(generalSettingsAdapter);
	// Restores the menu click listener that displayInformationItems removed.
	debug_panel_lv.setOnItemClickListener(debugPanelItemListener);
    } 
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageData) {
		// Only a successful return under either request code is handled; the retry needs
		// CURRENT_SERVICE_TASK to still be 13, which ApplyUrlSettingsTask leaves set when
		// applySettings throws.
		if ((requestCode == 800 && resultCode == RESULT_OK) ||
			(requestCode == 900 && resultCode == RESULT_OK)){
			switch (errorDisplayer.CURRENT_SERVICE_TASK){
			case 13:
				SharedPreferences audit_pref = DebugPanelActivity.this.getSharedPreferences(
						"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
				// An absent PIN becomes an empty string, which ApplyUrlSettingsTask treats as no
				// PIN.
				final String updatedPin = audit_pref.getString("BA_PIN", "");
				new ApplyUrlSettingsTask().execute(updatedPin);
				break;
			}
		}
	}
    
	/**
	 * Managed dialogs are created once per id and then reused, so the URL fields are filled from
	 * the provider only on first creation.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_SYNC_URL_EDIT:
        	dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.debug_panel_change_url);
            
            Button panelLeftButton = (Button) dialog.findViewById(R.id.panelLeftButton);
            panelLeftButton.setText(R.string.ok);
            
            Button panelRightButton = (Button) dialog.findViewById(R.id.panelRightButton);
            panelRightButton.setText(R.string.cancelLabel);
            
            final EditText amUrlET = (EditText) dialog.findViewById(R.id.Am_urlET);
            final EditText syncMlUrlET = (EditText) dialog.findViewById(R.id.syncml_urlET);

            TextView wsgUrlTV = (TextView) dialog.findViewById(R.id.wsg_urlTV);
            wsgUrlTV.setVisibility(View.VISIBLE);
            final EditText wsgUrlET = (EditText) dialog.findViewById(R.id.wsg_urlET);
            wsgUrlET.setVisibility(View.VISIBLE);

            // The fields are filled by row position, not by setting name: first row to AM, second
            // to SyncML, third to WSG. No sort order is passed, so the provider's default order by
            // name gives am.url, sync.url, wsg.url.
            Cursor urlCur = this.getContentResolver().query(Settings.SettingsTable.CONTENT_URI,
                    new String[] {"value"},
                    "name = ? or name = ? or name = ? ",
                    new String[] {"am.url", "sync.url", "wsg.url"}, null);
            // A null or empty cursor leaves all three fields blank; startManagingCursor ties the
            // cursor to the activity lifecycle.
            if(urlCur != null && urlCur.getCount() > 0){
            	startManagingCursor(urlCur);
            	if(urlCur.moveToFirst()){
            		System.out.println(""+urlCur.getCount());
            		// Null values are skipped, so that field stays empty; with fewer than three
            		// rows the later moveToNext calls return false and those fields stay blank.
            		if(urlCur.getString(0)!=null){
                		amUrlET.setText(urlCur.getString(0));
                	}
            		if(urlCur.moveToNext() && urlCur.getString(0)!=null){
                		syncMlUrlET.setText(urlCur.getString(0));
                	}

            		if(urlCur.moveToNext()){
            			if(urlCur.getString(0)!=null){
            				wsgUrlET.setText(urlCur.getString(0));
            			}
            		}
            	}
            }
            // Final copy so the click listeners can dismiss and re-show this same dialog.
            final Dialog d = dialog;
            panelLeftButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    
					String amUrl = amUrlET.getText().toString();
                    String syncMlUrl = syncMlUrlET.getText().toString();
                    String wsgUrl = wsgUrlET.getText().toString();

                    // For example, an AM field of "example.com" has neither protocol string and
                    // takes this branch. The rejected dialog is dismissed, and the alert's OK
                    // re-shows the same instance with the typed text still in it.
                    if ((amUrl.length() == 0 && syncMlUrl.length() == 0 && wsgUrl.length() == 0) ||
                    		(!amUrl.contains(getString(R.string.httpProtocolString)) && 
							!amUrl.contains(getString(R.string.httpsProtocolString)))||
							(!syncMlUrl.contains(getString(R.string.httpProtocolString)) && 
							!syncMlUrl.contains(getString(R.string.httpsProtocolString))) ||
                            (!wsgUrl.contains(getString(R.string.httpProtocolString))) &&
                                    !wsgUrl.contains(getString(R.string.httpsProtocolString))){
                        d.dismiss();
                        new AlertDialog.Builder(amUrlET.getContext())
						.setTitle(R.string.incorrectUrls)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								d.show();
							}
						}).create().show();
                    } else {
                        //A blank AM or sync ML URL is passed as null and left unchanged in the settings table.
                    	if(amUrl.length() == 0) {
                            d.dismiss();
                    		updateURL(null, syncMlUrl, wsgUrl);
                    	} else if(syncMlUrl.length() == 0) {
                        	d.dismiss();
                        	updateURL(amUrl, null, wsgUrl);
                        } else {
                            d.dismiss();
                            // Each accepted path dismisses the edit dialog before updateURL starts
                            // the apply task and its progress dialog.
                            updateURL(amUrl, syncMlUrl, wsgUrl);
                        }
                    }
				}

			});
            
            if(urlCur != null && !urlCur.isClosed()){
            	urlCur.isClosed();
            }
            
            panelRightButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismissing keeps the dialog cached, so reopening shows what was last typed
					// rather than re-reading the provider.
					DebugPanelActivity.this.dismissDialog(DIALOG_SYNC_URL_EDIT);
				}
			});

            
            // The same key listener is attached to this dialog, the confirmation and both progress
            // dialogs.
            dialog.setOnKeyListener(new DialogsKeyListener());
            
            break;
        case DIALOG_SETTINGS_APPLIED:
            // Non-cancelable confirmation shown by ApplyUrlSettingsTask on success; its OK button
            // only closes it.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.syncUrlConfirmation)
                .setMessage(R.string.syncUrlUpdated)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setOnKeyListener(new DialogsKeyListener())
                .setCancelable(false)
                .create();
            break;
        default:
            // Unknown ids fall through to the framework default.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	/* Stores the URLs and applies the settings */
    private void updateURL(final String amUrl, final String syncMlUrl, final String wsgUrl) {
        
        Log.v("am", "url: " + amUrl);
        Log.v("syncml", "url: " + syncMlUrl);
        
        // Each non-null URL is written on its own, then one apply task pushes the settings to the
        // service with an empty PIN argument, meaning no PIN.
        if(amUrl != null) {
            updateSetting(getContentResolver(), "am.url", amUrl);
        }
        
        if(syncMlUrl != null) {
            updateSetting(getContentResolver(), "sync.url", syncMlUrl);
        }
        if(wsgUrl != null) updateSetting(getContentResolver(), "wsg.url", wsgUrl);
        
        new ApplyUrlSettingsTask().execute("");
    }

    /**
     * Updates URLs in the settings table.
     */
    private void updateSetting(ContentResolver contentResolver, String settingName, String newValue) {
        // The row is found by settingName; every write stores type "0" and dirty "1" along with
        // the new value.
        ContentValues cValues = new ContentValues();
        cValues.put("name", settingName);
        cValues.put("value", newValue);
        cValues.put("type", "0");
        cValues.put("dirty", "1");
        Settings.SettingsTable.updateSettingByName(contentResolver, settingName, cValues);
    }

	/**
	 * Two-column adapter: the base ArrayAdapter binds the key string to the key TextView, and
	 * getView writes the value at the same position into the second child of the row's
	 * RelativeLayout root.
	 */
	public class NotificationArrayAdapter extends ArrayAdapter<String> {

		private String values[];

		public NotificationArrayAdapter(Context context, int resource,
				int textViewResourceId, int textViewResourceId2,
				String[] objects, String[] values) {
			super(context, resource, textViewResourceId, objects);
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The value text is set only when a new row view is inflated; a recycled convertView
			// is returned as it is.
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);

				((TextView) ((RelativeLayout) convertView).getChildAt(1))
						.setText(values[position]);
			}
			return convertView;
		}
	}
    
	/**
	 * No-op callback for account removal.
	 */
	private class AccountHandler implements AccountManagerCallback{

		@Override
		public void run(AccountManagerFuture future) {
		}
	}
	
	/**
     * Task for resetting the BASyncManagerService
     */
    private class ResetApplicationTask extends AsyncTask<Void, Void, BAException> {
        /**
         * Created in onPreExecute, so it exists before doInBackground hands it to the retry
         * observer.
         */
        ProgressDialog resetingAppDialog;
        
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		
		/* Remove all BA accounts*/		
		  AccountManager am = AccountManager.get(getApplicationContext());
		  // removeAccount runs asynchronously with a no-op callback, so removal may still be in
		  // progress when the service reset starts.
		  Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));		    
		  if(baAccounts != null && baAccounts.length > 0){
			  for(int i=0;i<baAccounts.length;i++){
				  am.removeAccount(baAccounts[i], new AccountHandler(), new Handler());
			  }
		  }
		  
		  // reset EULA acceptance...
          SharedPreferences prefs;
          prefs = getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
          SharedPreferences.Editor prefEdit = prefs.edit();
          prefEdit.putBoolean("BA_ENDUSERLICENSEACCEPTED_BY_USER", false);
          prefEdit.commit();
          Log.d("DebugPanelActivity", "Preferences set to EulaAccepted=false. Alex");
		  
            // Indeterminate, non-cancelable progress dialog shown on the UI thread before
            // doInBackground runs.
            resetingAppDialog = ProgressDialog.show(ctx, null,
                    ctx.getString(R.string.resetingApp), true, false);
            
            resetingAppDialog.setOnKeyListener(new DialogsKeyListener());
            
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected BAException doInBackground(Void... params) {
		
		// The exception is returned rather than thrown, so onPostExecute can show it on the UI
		// thread; null means success.
		try
		{
			Map<String, Object> configuration = new HashMap<String,Object>();
			configuration.put("accountName", "1234567890");
			
			// Stored in the activity field shared with ApplyUrlSettingsTask; whichever task starts
			// last replaces it.
			retryObserver = new BARetryObserver(ctx,resetingAppDialog);
			baSrvcMgrClntHlpr.getBASyncManager().resetApp(configuration , retryObserver);
			return null;
		}
		catch (BAException bae)
		{
			 return bae; 
		}
		

	}
	

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(BAException result) {
		
		// The progress dialog is closed before either the success alert or the error dialog
		// appears.
		if (resetingAppDialog.isShowing()){
			resetingAppDialog.dismiss();
		}
		
		if(result == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.applicationReset)
					.setCancelable(false)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			builder.create();
			builder.show();
		}
		else
		{
			errorDisplayer.showErrorDialog(result);
		}
		
		
	}
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        try {
        	// Any Throwable from unbinding is swallowed, so teardown continues past it.
        	baSrvcMgrClntHlpr.unbindBASyncManager();
        } catch (final Throwable t) {

        }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back from the information list returns to the menu, and back from the menu finishes;
		// super is not called, so any other adapter makes back do nothing.
		if(debug_panel_lv.getAdapter().equals(informationAdapter))
		{
			displaySettingsItems();
		}
		else if (debug_panel_lv.getAdapter().equals(generalSettingsAdapter))
		{
			finish();
		}
	}
	
	private class ApplyUrlSettingsTask extends AsyncTask<String, Void, BAException> {
		ProgressDialog updatingSyncUrlDialog;
		/**
		 * Set from the task argument: an empty string maps to null, so no PIN key is added to the
		 * configuration.
		 */
		private String updatePin = null;
		
        @Override
		protected void onPreExecute() {
        	updatingSyncUrlDialog = ProgressDialog.show(ctx, null,ctx.getString(R.string.updatingSyncUrl), true, false);
        	updatingSyncUrlDialog.setOnKeyListener(new DialogsKeyListener());
		}
		@Override
		protected BAException doInBackground(String... arg) {
			BAException bae = null;
			// an empty pin means no pin is passed
			if("".equals(arg[0])) {
				updatePin = null;
			} else {
				updatePin = arg[0];
			}
			
			Map<String, Object> configuration = new HashMap<String,Object>();
			// The configuration always carries the settings provider URI and the fixed
			// accountName; PIN is added only when it is non-null.
			configuration.put("PROVIDER_URI",Settings.SettingsTable.CONTENT_URI);
			
			if(updatePin != null){
				configuration.put("PIN", updatePin);
			}
			
			configuration.put("accountName", "1234567890");
			
			try
			{
				// Set before the call and reset to 0 only on success, so after a failure it stays
				// 13 and a later successful onActivityResult reruns this task with the stored
				// BA_PIN.
				errorDisplayer.CURRENT_SERVICE_TASK = 13;
				
				retryObserver = new BARetryObserver(ctx,updatingSyncUrlDialog);
				baSrvcMgrClntHlpr.getBASyncManager().applySettings(configuration,retryObserver);
				//If there are no exceptions, reset the current service task to none.
				errorDisplayer.CURRENT_SERVICE_TASK = 0;
			}
			catch (BAException b)
			{
				bae = b;
			}
			
			return bae;
		}
		
        @Override
		protected void onPostExecute(BAException result) {
        	//Dismiss the progress dialog
        	if (updatingSyncUrlDialog.isShowing()) {
        		updatingSyncUrlDialog.dismiss();
        	}
        	if(result == null)
        	{
				// Success shows the managed confirmation dialog by id.
				showDialog(DIALOG_SETTINGS_APPLIED);
			}
			else
			{
				errorDisplayer.showErrorDialog(result);
			}
			
		}
	}
	
	/**
	 * Shared by both tasks; each new task replaces it with an observer bound to its own progress
	 * dialog.
	 */
	private BARetryObserver retryObserver;
	

}
