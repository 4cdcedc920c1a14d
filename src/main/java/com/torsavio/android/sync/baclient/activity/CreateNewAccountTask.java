/*
 * Creates a new account for the Eula activity off the UI thread, then starts a first forced sync
 * and shows its progress. The constructor shows an indeterminate dialog and takes a screen-dim
 * wake lock. doInBackground may run an update check, then creates the account through the sync
 * manager and writes flags and the account name to the "BA_APP_PREFERENCES" preferences. It then
 * reads pending counts and starts the sync, and after that an optional Google sync. Sync callbacks
 * reach the inner listener, which updates shared counters and redraws the dialog on the UI thread;
 * onPostExecute opens BAMain only when no exception was returned, and releases the wake lock.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BARetryObserver;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The inputs are the account name, the PIN and the allow-PIN flag as strings; progress values are
 * message strings; a null result means success and a non-null one carries the error that stopped
 * the run.
 */
public class CreateNewAccountTask extends AsyncTask<String, String, BAException> {

  Map<String, Object> configuration = null;
  String accountName = null;
  String newPin = null;
  Activity activity;
  private ErrorDisplayer errorDisplayer;
  boolean isAccountCreated = false;
  SharedPreferences baPreferences = null;
  /**
   * Pending contacts plus pending groups for the sync on screen; it is the maximum of the sending
   * bar and decides whether onProgressUpdate shows a bar at all.
   */
  private int sendingCount;
  /**
   * Maximum of the receiving bar, set from the latest change estimate.
   */
  private int itemChanges;
  private ProgressDialog progressDialog;
  private int receivingItemsCount;
  private int sendingItemsCount;
  /**
   * Becomes true once the indeterminate dialog has been replaced by a horizontal bar, so
   * receivingItem updates the existing bar instead of building another one.
   */
  private boolean settingPrgBar = false;
  private BARetryObserver retryObserver;
  private BASyncManagerClientHelper baSrvcMgrClntHlpr;
  /**
   * Acquired in the constructor and released in onPostExecute if it is still held.
   */
  PowerManager.WakeLock wl;

  /**
   * Shows a dialog right away, so the task has to be built on the activity's UI thread.
   */
  CreateNewAccountTask(Activity act, BASyncManagerClientHelper baSrvcMgrClntHlpr) {
    this.activity = act;
    baPreferences = activity.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
    this.baSrvcMgrClntHlpr = baSrvcMgrClntHlpr;
    errorDisplayer = new ErrorDisplayer(act);
    // Indeterminate and not cancelable; setCanceledOnTouchOutside below also blocks dismissal by
    // tapping outside it.
    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.eulaCheckAccount),
        true, false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setOnKeyListener(new DialogsKeyListener());
    PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Screen Lock");
    wl.acquire();
  }

  /**
   * params needs at least three entries, and a null entry keeps its default. Boolean.valueOf gives
   * true only for "true" in any letter case, so "yes" or "1" gives false.
   */
  @Override
  public BAException doInBackground(String... params) {

    BAException retval = null;
    boolean isAllowPinRequest = false;

    // A new observer is built for each run and tied to the dialog that exists at this point.
    retryObserver = new BARetryObserver(activity, progressDialog);
    if(params[0] != null){
      accountName = params[0];
    }
    if(params[1] != null){
      newPin = params[1];
    }
    if(params[2] != null){
      isAllowPinRequest = Boolean.valueOf(params[2]);
    }
    try {
      // The activity must be an Eula, or this cast throws. When skipOptionalUpdate is set, the
      // check is skipped once and the flag is cleared, so the next run checks again.
      if(!((Eula)activity).skipOptionalUpdate) {
        try {
          baSrvcMgrClntHlpr.getBASyncManager().doUpdatesCheck(null, retryObserver);
        } catch (BAException e) {
          // Error 13 carries update details; any other error aborts account creation
          if(e.getErrorCode() == 13) {
            Map<String,Object> extras = e.getOperationResult().getExtras();
            if(extras != null) {
              Integer istatus = (Integer) extras.get("failure.status");
              if(istatus != null) {
                int status = istatus;
                // Every error-13 path returns the exception instead of throwing it, so no account
                // is created and the catch block below shows no error dialog. Status 2 leads to
                // dialog 1600 and any other positive status to dialog 1700, each only when an
                // update URL is known.
                if (status > 0) {
                  // If the extras lack this key, an updateUrl left over from an earlier run stays
                  // in place.
                  if(extras.containsKey("failure.updUrl"))
                    ((Eula)activity).updateUrl = (String) extras.get("failure.updUrl");
                  if(status == 2) {
                    if( ((Eula)activity).updateUrl != null) {
                      activity.runOnUiThread(new Runnable() {
  
                        @Override
                        public void run() {
                          activity.showDialog(1600);
                        }
                      });
                    }
                    return e;
                  } else {
                    if(((Eula)activity).updateUrl != null) {
                      activity.runOnUiThread(new Runnable() {
  
                        @Override
                        public void run() {
                          activity.showDialog(1700);
                        }
                      });
                    }
                    return e;
                  }
                }
              }
            }
            return e;
          }
          else {
            // Rethrown so the outer catch shows the error and returns it as the task result.
            throw e;
          }
        }
      }

      else
        ((Eula)activity).skipOptionalUpdate = false;

      // The PIN goes in only when the caller supplied one, while ALLOW_PIN_REQUEST is always sent,
      // false by default.
      configuration = new HashMap<String, Object>();
      if (newPin != null) {
        configuration.put("PIN", String.valueOf(newPin));
      }
      configuration.put("ALLOW_PIN_REQUEST", isAllowPinRequest);
      // When the launching intent carries ReuseAccounts, the app is reset before the account is
      // created.
      if(activity.getIntent().hasExtra("ReuseAccounts")){
        configuration.put("REUSE_ACCOUNT", activity.getIntent().getExtras().getBoolean("ReuseAccounts"));
        baSrvcMgrClntHlpr.getBASyncManager().resetApp(null, retryObserver);
      }
      // The returned extras can replace accountName; NEW_PIN is used only when the caller gave no
      // PIN.
      OperationResult opResult = baSrvcMgrClntHlpr.getBASyncManager().createAccount(configuration, retryObserver);
      if (opResult != null) {
        Map<String, Object> extras = opResult.getExtras();
        if (extras != null && extras.get("accountName") != null) {
           System.out.println("AccountNAme"+accountName);
          accountName = (String) extras.get("accountName");
        }
        if (extras != null && extras.get("NEW_PIN") != null) {
          if (newPin == null) {
            newPin = (String) extras.get("NEW_PIN");
          }
        }
      }
      // Written only after createAccount returned without throwing; commit writes synchronously
      // before the sync starts.
      SharedPreferences.Editor prefEdit = baPreferences.edit();
      prefEdit.putBoolean("show_pin_on_start_up", true);
      prefEdit.putBoolean("BA_ENDUSERLICENSEACCEPTED_BY_USER", true);
      prefEdit.putBoolean("option_to_link_account", true);
      if(accountName != null)
        prefEdit.putString("MOBILE_NUMBER", accountName);
      prefEdit.commit();

      // Runs after MOBILE_NUMBER was stored, so an updatedMdn value changes only the name used
      // later, for example by the error-5 handler.
      if (activity.getIntent().hasExtra("ReuseAccounts")){
        configuration.put("REUSE_ACCOUNT", activity.getIntent().getExtras().getBoolean("ReuseAccounts"));
        SharedPreferences prefs = activity.getSharedPreferences("BA_APP_PREFERENCES", Activity.MODE_PRIVATE);
        if (prefs.contains("updatedMdn") && prefs.getString("updatedMdn", "") != null) {
          accountName = prefs.getString("updatedMdn", "");
        }
      }
      // Set before any sync call, so a later error 5 from syncing is handled as coming after a
      // successful creation.
      isAccountCreated = true;
      // The deleteContacts flag is cleared once at least one account exists on the device.
      if (BAUtility.getAccountsCount(activity) > 0) {
        SharedPreferences.Editor editor = baPreferences.edit();
        editor.remove("deleteContacts");
        editor.commit();
      }

      // Going by the printed labels, index 3 holds pending contacts, 4 all contacts, 5 all groups
      // and 6 pending groups. For example, "12" at index 3 and "3" at index 6 give a sendingCount
      // of 15.
      String dataclassStats[] = baSrvcMgrClntHlpr.getBASyncManager().getMostRecentSyncOpStatus(false, null);

      if (dataclassStats != null) {
        if (dataclassStats[3] != null && dataclassStats[6] != null) {
          System.out.println("Contacts Count : "
              + Integer.parseInt(dataclassStats[4]) + "\n Contacts Pending Count : "
              + Integer.parseInt(dataclassStats[3]) + "\n Groups Count : "
              + Integer.parseInt(dataclassStats[5]) + "\n Groups Pending Count : "
              + Integer.parseInt(dataclassStats[6]));
          sendingCount = Integer.parseInt(dataclassStats[3]) + Integer.parseInt(dataclassStats[6]);
          System.out.println("Total Sending Count : " + sendingCount);
        }
      }

      // Published before the sync starts, so the horizontal bar exists before the first
      // sendingItem callback; it is shown only when sendingCount is above zero.
      publishProgress(activity.getString(R.string.sending));

      // Sync Now
      Map<String, Object> configurationSync = new HashMap<String, Object>();
      if(activity.getIntent().hasExtra("ReuseAccounts"))
        configurationSync.put("REUSE_ACCOUNT", activity.getIntent().getExtras().getBoolean("ReuseAccounts"));
      // The sync is always forced to be full; REUSE_ACCOUNT is passed along only when the intent
      // has it.
      configurationSync.put("FORCEFULL_SYNC", new Boolean(true));
      // The listener has no account name, so its progress uses the plain sending message.
      baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configurationSync, new SyncProgressListener(), retryObserver);
      // The Google sync runs only when the stored Google status is 1 and the manager reports
      // Google as provisioned.
      if (BAUtility.getGoogleSyncStatusFromDatabase(activity) == 1 && baSrvcMgrClntHlpr.getBASyncManager().isGoogleStateProvisioned()) {

        String[] googleDataclassStats = baSrvcMgrClntHlpr.getBASyncManager().getMostRecentSyncOpStatus(false, "Google");
        sendingCount = 0;

        if (googleDataclassStats != null) {
          if (googleDataclassStats[3] != null && googleDataclassStats[6] != null) {
            System.out.println("Contacts Count : " + Integer.parseInt(googleDataclassStats[4])
                               + "\n Contacts Pending Count : " + Integer.parseInt(googleDataclassStats[3])
                               + "\n Groups Count : " + Integer.parseInt(googleDataclassStats[5])
                               + "\n Groups Pending Count : " + Integer.parseInt(googleDataclassStats[6]));
            // This replaces the main sync's count. If the Google stats are missing, the count
            // stays zero and the Google sync is not started.
            sendingCount = Integer.parseInt(googleDataclassStats[3])
                + Integer.parseInt(googleDataclassStats[6]);
            System.out.println("Total Sending Count : " + sendingCount);
          }
        }
        if (sendingCount > 0) {
          publishProgress(activity.getString(R.string.syncingGoogleNow));
          // The same map is reused, so REUSE_ACCOUNT and FORCEFULL_SYNC carry over and the Google
          // account name is added.
          configurationSync.put("accountName", "Google");
          baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configurationSync,
              new SyncProgressListener("Google"), retryObserver);
        }
      }
    }
    catch (final BAException e) {
      // The error becomes the task result. When the task has been cancelled, the dialog is not
      // shown.
      retval = e;
      if (!isCancelled()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
            // For error code 5, OK after a successful creation returns RESULT_OK with the account
            // name, while OK before creation returns RESULT_CANCELED; both finish the activity.
            // Other codes show a plain dialog and leave the activity open.
            if (e.getErrorCode() == 5) {
              if (isAccountCreated) {
                errorDisplayer.showErrorDialog(e, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor prefEdit = baPreferences.edit();
                    if(accountName != null){
                      prefEdit.putString("MOBILE_NUMBER", accountName);
                    }
                    prefEdit.commit();
                    errorDisplayer.getErrorDialog().dismiss();
                    Intent mdnIntent = new Intent();
                    mdnIntent.putExtra("IsNewAccount", true);
                    mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
                    activity.setResult(Activity.RESULT_OK, mdnIntent);
                    activity.finish();
                  }
                });
              } else {
                errorDisplayer.showErrorDialog(e, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    ((Eula) activity).finish();
                    errorDisplayer.getErrorDialog().dismiss();
                  }
                });
              }
            }
            else {
              errorDisplayer.showErrorDialog(e);
            }

          }
        });
      }
    }

    return retval;
  }

  /**
   * Acts only on the two sync messages and only when sendingCount is above zero; sendingCount was
   * set in the background before publishProgress. The indeterminate dialog is replaced by a new
   * horizontal one, and settingPrgBar is set so the receiving callbacks reuse it.
   */
  @Override
  protected void onProgressUpdate(String... values) {
    super.onProgressUpdate(values);
    if ((values[0].equals(activity.getString(R.string.sending)) || values[0]
        .equals(activity.getString(R.string.syncingGoogleNow))) && sendingCount > 0) {
      settingPrgBar = true;
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = new ProgressDialog(activity);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      if(values[0].equals(activity.getString(R.string.sending)))
        progressDialog.setMessage(activity.getString(R.string.sending));
      else if (values[0].equals(activity.getString(R.string.syncingGoogleNow)))
        progressDialog.setMessage(activity.getString(R.string.sendingGoogleContacts));
      progressDialog.setOnKeyListener(new DialogsKeyListener());
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setMax(sendingCount);
      progressDialog.show();
      progressDialog.setProgress(0);
      // Looked up after show(), once the dialog's views exist.
      TextView resultsView = (TextView) progressDialog.findViewById(android.R.id.message);
      resultsView.setTextSize(14);
    }
  }
  /**
   * Dismisses whichever dialog is current at this point. On failure the activity stays open behind
   * the error or update dialog shown earlier.
   */
  @Override
  protected void onPostExecute(final BAException result){
    if(progressDialog.isShowing() ) {
      progressDialog.dismiss();
    }
    if(result == null) {
      activity.finish();
      Intent intent = new Intent(activity, BAMain.class);
      intent.putExtra("eulaRequest", true);
      activity.startActivity(intent);
    }
    if(wl.isHeld())
      wl.release();
  }
  /**
   * Binder callbacks update the shared counters on the thread that delivers them and post every
   * dialog change to the UI thread.
   */
  private class SyncProgressListener extends ISyncProgressListener.Stub {

    String accName;

    public SyncProgressListener() {
    }

    /**
     * A null name leaves accName null, which selects the plain sending message.
     */
    public SyncProgressListener(String accName) {
      if (accName != null)
        this.accName = accName;
    }

    @Override
    public void receivedChangesEstimation(String dataclass, int changes) throws RemoteException {
      // The estimate is added to the items already received. For example, 4 received and an
      // estimate of 10 make the bar's maximum 14.
      itemChanges = receivingItemsCount + changes;
    }

    @Override
    public void sendingItem(String dataclass) throws RemoteException {
      // Counted before the UI update is posted, so the progress shown is the count at the time the
      // Runnable runs.
      sendingItemsCount++;
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {

          if (progressDialog != null) {

            if (accName != null && accName.equalsIgnoreCase("Google")) {
              progressDialog.setMessage(activity
                  .getString(R.string.sendingGoogleContacts));
            }
            else
              progressDialog.setMessage(activity.getString(R.string.sending));
            // The maximum is set again on each item in case sendingCount changed after the bar was
            // built.
            progressDialog.setMax(sendingCount);
            progressDialog.setProgress(sendingItemsCount);

          }
        }
      });
    }

    @Override
    public void receivingItem(String dataclass) throws RemoteException {
      receivingItemsCount++;
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {

          if (progressDialog != null) {
            // The first received item builds a receiving bar when none exists yet, for example
            // when sendingCount was 0. Later items only update its message, maximum and progress.
            if (!settingPrgBar) {
              settingPrgBar = true;
              if (progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
              progressDialog = new ProgressDialog(activity);
              progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
              progressDialog.setOnKeyListener(new DialogsKeyListener());
              progressDialog.setCanceledOnTouchOutside(false);
              progressDialog.setMessage(activity.getString(R.string.receiving));
              progressDialog.setMax(itemChanges);
              progressDialog.show();
              progressDialog.setProgress(receivingItemsCount);
              TextView resultsView = (TextView) progressDialog
                  .findViewById(android.R.id.message);
              resultsView.setTextSize(14);

            }
            else {
              progressDialog.setMessage(activity.getString(R.string.receiving));
              progressDialog.setMax(itemChanges);
              progressDialog.setProgress(receivingItemsCount);
            }
          }
        }
      });
    }

    /**
     * State changes are ignored; progress is driven only by the item callbacks.
     */
    @Override
    public void stateChanged(int state) throws RemoteException {
    }

  }
}
