/*
 * Drives the main screen of a contact backup client: it shows the next scheduled update, the time
 * and result of the latest sync, and contact counts, and lets the user start or cancel a sync,
 * pick a schedule and switch a Google account pass on or off. Every service call goes through the
 * BASyncManager from one client helper, inside AsyncTasks whose results are applied on the UI
 * thread. onCreate starts a package check, onResume rebuilds the view and starts a setup task that
 * loads status, and a finished sync task starts that setup task again. The fields syncingNow,
 * mSyncSuccess, syncCancelled and progressDialog are shared by the tasks, listeners and menu code.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BARetryObserver;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.vzbuaclient.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * This is the BA client's main Activity. 
 */
public class BAMain extends Activity {

    private static final String TAG = "BAMain Activity"; 

    /**
     * Sequence of screen-quadrant digits, each from 1 to 4 as assigned in checkDebugMode, that
     * must be touched in order before the debug panel opens.
     */
    private final static String DEBUG_CODE =  "11233";

    /**
     * Source of the BASyncManager for every service call in this class; it is unbound in
     * onDestroy.
     */
    private BASyncManagerClientHelper baSrvcMgrClntHlpr;
    private TextView nextUpdateTV;
    private TextView nextUpdateValueTV;
    private TextView mostRecentUpdateTV;
    private TextView mostRecentUpdateValueTV;
    private TextView contactsValueTV;
    private ProgressBar progressBar;
    /**
     * Shared by BAMainSyncNowBGTask and SyncProgressListener: the task first shows it as a
     * spinner, then onProgressUpdate or receivingItem may replace it with a horizontal bar.
     * Listener callbacks and onPostExecute use it directly, so the task's onPreExecute must have
     * assigned it first.
     */
    private ProgressDialog progressDialog;
    /**
     * onPostExecute replaces this with a fresh task that has not been executed, so a non-null
     * value does not mean a sync is running; initializeView checks getStatus() for that reason.
     */
    public  BAMainSyncNowBGTask syncNowBGTask;
    private BAMainRecentUpdateStatusTask recentUpdateStatusTask;
    private Button syncCancelBT;
    private LinearLayout idleLayout;
    private RelativeLayout syncingLayout;
    /**
     * True while a sync is known to be running; chooses between the Sync Now and Cancel labels
     * and, on newer platforms, the menu state.
     */
    private boolean syncingNow = false;
    /**
     * Set by onCancelSyncClicked and cleared after its delayed redraw; while set, a finishing sync
     * task does not restart the setup task, and the status tasks show a pending or cancelled
     * result instead of the service's code.
     */
    private boolean syncCancelled = false;
    private ErrorDisplayer errorDisplayer;
    /**
     * Recreated by each sync or account task with the dialog it should drive, so the task started
     * most recently owns it.
     */
    private BARetryObserver retryObserver;
    public  BAMainInitialSetupTask atsk;
    public  BAMainCreateTask createTask;
    private BAMainSetScheduleTask setScheduleTask;
    private int receivingItemsCount;
    private int sendingItemsCount;
    /**
     * Maximum of the receiving progress bar: the listener's received count at the time the
     * estimate arrived, plus the estimated changes.
     */
    private int itemChanges;
    /**
     * Pending contacts plus pending groups for the current pass, filled in by the sync task; it
     * sizes the sending bar, and zero keeps the spinner.
     */
    private int sendingCount;
    private boolean removeAfterSync = false;
    /**
     * Delay in milliseconds given to the service to record a sync result before status is reloaded
     * or the view redrawn; it is posted through a Handler on the UI thread and slept on worker and
     * binder threads.
     */
    private long waitForSDKtoUpdateSyncStatus = 1500;
    private TextView nowsyncingTV;
    /**
     * This activity, kept as a field so the AsyncTask inner classes can pass it to
     * BARetryObserver.
     */
    private Activity baMainAct = this;
    private SharedPreferences baPreferences;
    private boolean isEulaLaunched = false;
    private boolean hasToBeUninstalled = false;
    /**
     * Once true, the idle button and menu item read Exit and finish the activity instead of
     * starting a sync; it is set by a completed sync, a successful Google setting change, request
     * 100, or an eulaRequest intent extra.
     */
    private boolean mSyncSuccess=false;
    private boolean showPIN = false;
    private boolean isNativeAccount = false;
    private boolean isPinOrMdnChangeRequest = false;
    /**
     * Account passed to status queries and account creation; when null, SetGoogleSycStatusTask
     * leaves it out of the configuration map.
     */
    private String accountName=null;
    private String oldAccountName=null;
    /**
     * Static, so it outlives this activity instance. It is true from the start of the update check
     * until the sync ends or fails, and while true updateActivityViewForState shows the syncing
     * label and Cancel text even when syncingNow is false.
     */
    private static boolean checkUpdateOperation = false;

    Hashtable<String, Boolean> mCurrentSyncStatusTable = new Hashtable<String, Boolean>();
    Hashtable<String, Boolean> mSyncSuccessTable = new Hashtable<String, Boolean>();
    Dialog dialogScreen = null;

    ProgressDialog progDlg;
    String[] scheduleOptionArray;
    /**
     * False until the horizontal bar replaces the spinner; reset in the sync task's onPreExecute
     * so the first received item rebuilds the dialog and later items only update it.
     */
    private boolean settingPrgBar=false;
    /**
     * Quadrant digits collected by checkDebugMode; kept only while they form a prefix of
     * DEBUG_CODE.
     */
    private String debugString = "";
    /**
     * Display size captured in onCreate; checkDebugMode halves both values to split the screen
     * into four quadrants.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Key sequence from resources that opens the debug panel from onKeyDown.
     */
    private String debugMatchString;
    /**
     * Digits typed so far in onKeyDown; unlike debugString it is reset only when it equals
     * debugMatchString.
     */
    private StringBuffer debugPanelString;
    /**
     * False until initializeView finishes; on older platforms onPrepareOptionsMenu hides every
     * item while it stays false.
     */
    private boolean showMenu = false;
    Context c = this;
    
    /**
     * API level that switches the UI: below it a single on-screen button handles sync, cancel and
     * exit, and at or above it the same actions move to action bar item 5.
     */
    private static final int targetSDKVersion = 14;

    /*
     * (non-Javadoc) Overrides onCreate() for extra operations that will be
     * performed to initialize the Activity
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before BAMainCreateTask starts, because that task's background thread calls the
        // helper.
        baSrvcMgrClntHlpr = new BASyncManagerClientHelper(c);

        showMenu = false;

        errorDisplayer = new ErrorDisplayer(this);

        // Runs the package check and manager setup off the UI thread; its onPostExecute may show
        // dialog 1100 or 1400.
        createTask=new BAMainCreateTask();
        createTask.execute();
        debugMatchString = getResources().getString(R.string.debugMatchString);
        debugPanelString = new StringBuffer();
        
        System.out.println("Oncreate");
        // get screen height and width
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        // onCreate runs before onResume, so initializeView normally finds this already set and
        // re-reads it only when it is null.
        baPreferences = this.getSharedPreferences("BA_APP_PREFERENCES",
                MODE_PRIVATE);
        

    }
    
    /**
     * Called from onResume and for request 100 in onActivityResult; it inflates the layout again
     * each time, so view references are refreshed and anything displayed must come from fields
     * rather than from the old views.
     */
    public void initializeView() {

            setContentView(R.layout.ba_main);

            if(baPreferences==null)
                baPreferences = c.getSharedPreferences(
                    "BA_APP_PREFERENCES", Context.MODE_PRIVATE);

            nextUpdateTV = (TextView) findViewById(R.id.baMainNextUpdateTV);
            nextUpdateValueTV = (TextView) findViewById(R.id.baMainNextUpdateValueTV);

            mostRecentUpdateTV = (TextView) findViewById(R.id.baMainRecentUpdateTV);
            mostRecentUpdateValueTV = (TextView) findViewById(R.id.baMainRecentUpdateValueTV);

            contactsValueTV = (TextView) findViewById(R.id.baMainContactsValueTV);

            idleLayout = (LinearLayout) findViewById(R.id.idleStateLL);
            syncingLayout = (RelativeLayout) findViewById(R.id.syncingStateLL);

            nowsyncingTV = (TextView)findViewById(R.id.baMainNowSyncingTV);

            progressBar = (ProgressBar)findViewById(R.id.baMainSyncPB);
            progressBar.setIndeterminate(false);

            syncCancelBT = (Button) this.findViewById(R.id.panelCenterButton);
            syncCancelBT.setVisibility(View.INVISIBLE);
            // Older platforms have no action bar item, so one button is shown whose click chooses,
            // in this priority, cancel while syncing, exit after success, otherwise start a sync.
            if (Build.VERSION.SDK_INT < targetSDKVersion) {
                syncCancelBT.setVisibility(View.VISIBLE);
                if(mSyncSuccess)
                    syncCancelBT.setText(R.string.EXIT_BUTTON_TEXT);
                else
                    syncCancelBT.setText(R.string.singleButtonSyncNow);

                syncCancelBT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (syncingNow)
                            onCancelSyncClicked();
                        else if (mSyncSuccess) 
                            finish();
                        else 
                            onSyncNowClicked();
                    }
                });
            } else {
                // Rebuilds the action bar menu so onPrepareOptionsMenu can set item 5's title and
                // the enabled state of the other items.
                invalidateOptionsMenu();
            }

            try {
                // onResume clears isShowingActivity just before calling here, so this branch
                // starts the setup task; it is skipped while a sync task is RUNNING, because that
                // task's onPostExecute starts a setup task itself.
                if (!isShowingActivity) {
                    if (syncNowBGTask == null
                            || syncNowBGTask.getStatus() != AsyncTask.Status.RUNNING) {
                        atsk = new BAMainInitialSetupTask();
                        atsk.execute();
                    }
                } else {
                    // When the service is already provisioned the view is refreshed directly,
                    // without a setup task.
                    if (baSrvcMgrClntHlpr.getBASyncManager()
                            .isSyncServiceProvisioned()){

                        setupInitialView();
                    }
                }

            } catch (Exception e) {
                errorDisplayer.showErrorDialog(e);
            }
            // Menu items become visible only after the view is built; see onPrepareOptionsMenu.
            showMenu = true;
    }

    @Override
    protected void onStart() {
        super.onStart();        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A setup task from before the restore is cancelled, so AsyncTask calls its onCancelled
        // instead of onPostExecute and it does not write into the recreated layout.
        if (atsk != null) {
            atsk.cancel(true);
            atsk = null;
        }
        BAUtility.clearTopActivities(c);
    }

    /**
     * Cleared in onResume before initializeView; while false, initializeView starts the setup task
     * instead of refreshing the view directly.
     */
    private static boolean isShowingActivity=false;
    /*
     * (non-Javadoc) Overrides onResume() for extra operations that will be
     * performed to initialize the Activity this method is called each time user
     * launches the activity
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        isShowingActivity = false;
        // An eulaRequest extra puts the screen in the finished state, so the idle button or menu
        // item reads Exit.
        if (getIntent()!= null && getIntent().hasExtra("eulaRequest")) {
            mSyncSuccess = true;
        }
        initializeView();
        System.out.println(" onResume()");
    }

    @Override
    protected void onDestroy() {
        // Cancels the create, sync, schedule and setup tasks before unbinding, so none of their
        // onPostExecute methods runs against a destroyed activity.
        if (createTask != null) {
            createTask.cancel(true);
            createTask = null;
        }
        if (syncNowBGTask != null) {
            syncNowBGTask.cancel(true);
            syncNowBGTask = null;
        }
        if (setScheduleTask != null) {
            setScheduleTask.cancel(true);
            setScheduleTask = null;
        }
        if (atsk != null) {
            atsk.cancel(true);
            atsk = null;
        }
        try
        {
            // Errors while unbinding are ignored so super.onDestroy still runs.
            baSrvcMgrClntHlpr.unbindBASyncManager();
        }
        catch(Throwable t){}
        super.onDestroy();
    }

    /**
     * Managed dialogs: the framework calls this once per id on the first showDialog and reuses the
     * result, so values read here, such as which schedule is pre-checked, reflect that first call
     * only.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 600: {
            // Labels come from R.array.syncSchedule by position, so that array needs at least as
            // many entries as SyncScheduleEnum.values(), in the same order; a click on list index
            // i maps back to syncValues[i].
            SyncScheduleEnum[] syncValues = SyncScheduleEnum.values();
            String[] syncValuesStr = new String[syncValues.length];
            int i = 0;
            int j = 0;
            // Stays -1, meaning nothing is pre-checked, when no enum value matches the current
            // schedule.
            int indexOfCurrentScheduleEnum = -1;
            SyncScheduleEnum currentScheduleValue = getCurrentSyncScheduleFromDatabase();
            scheduleOptionArray = getResources().getStringArray(
                    R.array.syncSchedule);
            for (SyncScheduleEnum anEnum : syncValues) {
                if ((currentScheduleValue != null)
                        && (anEnum.equals(currentScheduleValue))) {
                    indexOfCurrentScheduleEnum = i;
                }
                syncValuesStr[i++] = scheduleOptionArray[j++];
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.baMainSchedule);
            builder.setSingleChoiceItems(syncValuesStr,
                    indexOfCurrentScheduleEnum,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Log.d(TAG, syncValues[item].getDescription());
                            // The choice is applied in a background task; the list closes at once
                            // and the task shows its own progress dialog.
                            setScheduleTask = new BAMainSetScheduleTask();
                            setScheduleTask
                                    .execute(new SyncScheduleEnum[] { syncValues[item] });
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            break;
        }

        // Shown when opening the update link fails; the only button dismisses it and key handling
        // is delegated to DialogsKeyListener.
        case 5: {
            AlertDialog.Builder dlgUpdateFailed = new AlertDialog.Builder(this);
            dlgUpdateFailed.setCancelable(false);
            dlgUpdateFailed.setTitle(R.string.errorDialogTitle);
            dlgUpdateFailed.setMessage(this.getString(R.string.EMSG_UPDATE_FAILED));

            dlgUpdateFailed.setPositiveButton(
                              getString(R.string.centerButtonDefaultText),
                              new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                         }
                                 });
            dialog = dlgUpdateFailed.create();
            dialog.setOnKeyListener(new DialogsKeyListener());
            break;
        }
        // Both ids share one uninstall dialog and differ only in the message; BAMainCreateTask
        // shows 1100 when it finds the separate service package installed.
        case 1000:
        case 1100:
        {
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
            lBuilder.setCancelable(false);
            lBuilder.setMessage(this.getString(R.string.invalidModelMessage));
            if(id==1100)
            {
                lBuilder.setMessage(this.getString(R.string.preinstalledModelMessage));
            }
            else
            {
                lBuilder.setMessage(this.getString(R.string.invalidModelMessage));
            }
           lBuilder.setPositiveButton(this.getString(R.string.uninstall),
                    new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int id)
                        {
                            // Builds a package: URI from the package_string resource;
                            // ACTION_DELETE with such a URI asks the system to uninstall that
                            // package.
                            String deletePackage = "package:"+getString(R.string.package_string);
                            Intent uninstallIntent = new Intent(
                                    Intent.ACTION_DELETE,
                                    Uri.parse(deletePackage));
                            startActivity(uninstallIntent);
                        }
                    });
            dialog = lBuilder.create();
            break;
        }
        // The message is the launching intent's errorMessage extra, which BAMainCreateTask checks
        // before showing this id. This case returns early, so the touch-outside setting at the end
        // of the method is not applied to it.
        case 1400:
        {
            AlertDialog.Builder dlgUpdateFailed = new AlertDialog.Builder(this);
            dlgUpdateFailed.setCancelable(false);
            dlgUpdateFailed.setMessage(getIntent().getStringExtra("errorMessage"));
            dlgUpdateFailed.setPositiveButton(getString(R.string.centerButtonDefaultText), 
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog = dlgUpdateFailed.create();
            return dialog;
        }
       
        // List position 0 is Yes and 1 is No, the reverse of the stored setting, where 1 means
        // enabled. A stored 0 therefore pre-checks No at index 1, and a click on index i stores 1
        // - i; for example, choosing Yes at index 0 stores 1.
        case 1500:{
            String[] syncGoogleValuesStr = new String[2];
            syncGoogleValuesStr[0]="Yes";
            syncGoogleValuesStr[1]= "No";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.baMainGoogleDialogTitle);
            System.out.println("getGoogleSyncStatusFromDatabase() "+BAUtility.getGoogleSyncStatusFromDatabase(c));
            builder.setSingleChoiceItems(syncGoogleValuesStr,(0 == BAUtility.getGoogleSyncStatusFromDatabase(c) ? 1:0),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        item = (item == 0 ? 1:0);
                        // Written before the account task runs, then written again by that task's
                        // onPostExecute if account creation succeeds.
                        BAUtility.updateSetting(getContentResolver(), "google.sync", item);
                        SetGoogleSycStatusTask setGoogleSycStatusTask = new SetGoogleSycStatusTask();
                        setGoogleSycStatusTask.execute(new Integer(item));
                        dialog.dismiss();
                    }
                });
            dialog = builder.create();
            break;
        }
        // Optional update: Skip sets skipOptionalUpdate and starts a sync, whose doInBackground
        // bypasses the update check once and clears the flag; the other button opens updateUrl and
        // finishes the activity.
        case 1700: {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.
                    optionalUpdateTV));
            dialogBuilder.setMessage(getResources().getString(R.string.UpdateTXT))
            .setCancelable(false)
            .setPositiveButton(R.string.skipButtonTV, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    skipOptionalUpdate = true;
                    syncNowBGTask = new BAMainSyncNowBGTask();

                    // An AsyncTask instance may execute only once; the catch logs an
                    // IllegalStateException if execute refuses.
                    try {
                        syncNowBGTask.execute();

                    } catch (IllegalStateException ise) {
                        Log.e("BA Main - on SyncNowClicked", ise.getMessage());
                    }
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.centerButtonDefaultText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    System.out.println("=========Optional software update ");
                    try {
                        dialog.dismiss();
                        // updateUrl is filled in by the sync task from failure.updUrl before
                        // either update dialog is shown.
                        if(updateUrl!=null){
                            Intent appIntent = new Intent(Intent.ACTION_VIEW, 
                                    Uri.parse(updateUrl));
                            startActivity(appIntent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while opening the link, such as no installed app handling
                        // the URL, falls back to the update-failed dialog 5.
                        showDialog(5);
                    }
                }
            });
            dialog = dialogBuilder.create();
            dialog.setOnKeyListener(new DialogsKeyListener());
            break;
        }

        // Mandatory update: the only button opens updateUrl and finishes, and there is no skip
        // path; unlike 1700 it is marked cancelable, with keys going through DialogsKeyListener.
        case 1600:{
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.
                    mandatoryUpdateTV));
            dialogBuilder.setMessage(getResources().getString(R.string.UpdateTXT))
            .setCancelable(true)
            .setPositiveButton(R.string.centerButtonDefaultText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    System.out.println("Mandatory software update ");
                    try {
                        dialog.dismiss();
                        if(updateUrl!=null){
                            Intent appIntent = new Intent(Intent.ACTION_VIEW, 
                                    Uri.parse(updateUrl));
                            startActivity(appIntent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog(5);
                    }
                }
            });
            dialog = dialogBuilder.create();
            dialog.setOnKeyListener(new DialogsKeyListener());
            break;
        }
        default:
            
        }
        // Applied to every dialog that reaches this point; case 1400 returned earlier.
        if(dialog!=null){
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    /*
     * Returns the Sync Schedule that user has selected last time
     */
    private SyncScheduleEnum getCurrentSyncScheduleFromDatabase() {

        SyncScheduleEnum sse;
        // Reads the contacts dataclass settings from the provider; when there is no row, the
        // schedule defaults to late night.
        Dataclasses.DataclassSettings dataClassSettings = Dataclasses.DataclassSettings.getByDataclassName(
                getContentResolver(), "contacts");
        if (dataClassSettings == null)
        {
            sse= SyncScheduleEnum.EVERY_LATENIGHT;
        }
        else{
            String currentRule = dataClassSettings.getSyncScheduleRule();
            Log.i("BAMAIN - Current Rule", currentRule);
            int scheduleTime=0;
            if(!currentRule.equals(null)){
                // The last four characters of the rule are parsed as an HHMM time. For example, a
                // rule ending in 0730 gives 730, which falls in 600 to 1159 and maps to
                // EVERY_MORNING. A rule shorter than four characters throws
                // StringIndexOutOfBoundsException, and non-digits there throw
                // NumberFormatException.
                scheduleTime = Integer.valueOf(currentRule.substring(currentRule.length()-4, currentRule.length()));
            }
            
            Log.i("BAMAIN - Schedule Time " , scheduleTime + "");
            
            // Each range is one six-hour block in HHMM form; values between or beyond them, such
            // as 560 or 2400, fall back to late night.
            if (scheduleTime >= 000 && scheduleTime <= 559) {
                sse=SyncScheduleEnum.EVERY_LATENIGHT;
            } else if (scheduleTime >= 600 && scheduleTime <= 1159) {
                sse=SyncScheduleEnum.EVERY_MORNING;
            } else if (scheduleTime >= 1200 && scheduleTime <= 1759) {
                sse=SyncScheduleEnum.EVERY_AFTERNOON;
            } else if (scheduleTime >= 1800 && scheduleTime <= 2359) {
                sse=SyncScheduleEnum.EVERY_EVENING;
            }
            else{
                sse= SyncScheduleEnum.EVERY_LATENIGHT;
            }
        }

        return sse;
    }

    /**
     * Called from BAMainSetScheduleTask's background thread. CURRENT_SERVICE_TASK is set to 7
     * around the service call and reset to 0 only when the call returns, so after a failure it
     * still holds 7.
     */
    private void setSyncSchedule(SyncScheduleEnum newSyncSchedule)
            throws BAException {
        try {
            errorDisplayer.CURRENT_SERVICE_TASK = 7;
            baSrvcMgrClntHlpr.getBASyncManager().setSyncSchedule(newSyncSchedule,
                    null);
            errorDisplayer.CURRENT_SERVICE_TASK = 0;

            // persist the ScheduleEnum String value to SharedPref.
            SharedPreferences baPreferences = getSharedPreferences(
                    "BA_APP_PREFERENCES", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = baPreferences.edit();
            // Saves the enum name under BA_CURRENT_SCHEDULE; getCurrentSyncScheduleFromDatabase
            // reads the provider rule, not this preference.
            prefEditor.putString("BA_CURRENT_SCHEDULE", newSyncSchedule.name());

            prefEditor.commit();
        } catch (BAException ex) {
            // Rethrown unchanged so the task can show the error and restore the previous rule.
            throw ex;
        }
    }

    /*
     * Controls what happens when user presses Sync Now button: starts the
     * background sync task.
     */
    private void onSyncNowClicked() {
        // A new task on every click, since an AsyncTask instance can execute only once.
        syncNowBGTask = new BAMainSyncNowBGTask();

        try {
            syncNowBGTask.execute();

        } catch (IllegalStateException ise) {
            Log.e("BA Main - on SyncNowClicked", ise.getMessage());
        }

    }

    /*
     * Cancels the ongoing sync operation when user presses Cancel button and
     * updates the UI.
     */
    private void onCancelSyncClicked() {
        nowsyncingTV.setText (this.getString(R.string.baMainRecentSyncingTV));
        syncingNow = false;
        syncCancelled = true;
        try {
            // The service is asked to cancel when a local task object exists or when the service
            // itself reports an operation in progress, which also covers syncs this activity did
            // not start.
            if(syncNowBGTask != null || baSrvcMgrClntHlpr.getBASyncManager().isSyncOpInProgress(null)){
                if(syncNowBGTask != null){
                    if(syncNowBGTask.getStatus() != AsyncTask.Status.FINISHED){
                        // cancel(true) interrupts the task's thread and routes it to onCancelled
                        // instead of onPostExecute; the service is told separately through
                        // cancelOngoingSyncOp.
                        syncNowBGTask.cancel(true);
                    }
                }

                errorDisplayer.CURRENT_SERVICE_TASK = 11;
                baSrvcMgrClntHlpr.getBASyncManager().cancelOngoingSyncOp(null);
                errorDisplayer.CURRENT_SERVICE_TASK = 0;
            }
        } catch (BAException ex) {
            Log.e(TAG, TAG, ex);
            errorDisplayer.showErrorDialog(ex);
        }
        // Gives the service time to update its sync status before the view is redrawn. The
        // wait is posted, so the calling thread is not blocked.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateActivityViewForState(syncingNow);
                // syncCancelled stays true until after this delayed redraw, so a sync task
                // finishing within the delay does not start the setup task.
                syncCancelled = false;
            }
        }, waitForSDKtoUpdateSyncStatus);
    }


    /*
     * Updates the elements of this activity. For example, when user presses
     * Cancel sync button, the state will change to IDLE and over-the-air
     * transaction will end
     * 
     * @param nowSyncing whether a sync is currently running
     */
    private void updateActivityViewForState(final boolean nowSyncing) {
        SyncScheduleEnum currentSyncSchedule= getCurrentSyncScheduleFromDatabase();
        scheduleOptionArray = getResources().getStringArray(R.array.syncSchedule);

        if(currentSyncSchedule!=null){

            // The next update is shown as tomorrow's date, now plus 86,400,000 ms, followed by the
            // time part of the schedule label.
            long nextSyncTime = System.currentTimeMillis() + 24*60*60*1000 ;         
            // For a label of the form Name (Time) plus one trailing character, the last character
            // is dropped and everything up to and including the parenthesis is cut, leaving Time.
            // Without a parenthesis, indexOf gives -1 and the whole trimmed label is kept; an
            // empty label would throw in the first substring.
            String lText = getSyncScheduleString(currentSyncSchedule);
            //remove the newline char
            String finalString = lText.substring(0,lText.length()-1);
            //split the string
            int j = finalString.indexOf("(");
            finalString = finalString.substring(j+1, finalString.length()); 
            nextUpdateValueTV.setText (
                    new SimpleDateFormat("MMMM dd, yyyy,").format(nextSyncTime) + finalString);
        }
        // checkUpdateOperation counts as syncing too, so the Cancel label shows during the update
        // check, before initiateSyncNow starts.
        if (nowSyncing || checkUpdateOperation) {
            if(nowsyncingTV!=null) {
                nowsyncingTV.setText (this.getString(R.string.baMainRecentSyncingTV));
            }
            syncCancelBT.setText(R.string.singleButtonCancelSync);
            // invalidateOptionsMenu leads to onPrepareOptionsMenu, which sets item 5's title from
            // the syncingNow field, not from the nowSyncing argument.
            if (Build.VERSION.SDK_INT >= targetSDKVersion) {
                invalidateOptionsMenu();
            }
        } else {
            if(mSyncSuccess)
                syncCancelBT.setText(R.string.EXIT_BUTTON_TEXT);
            else
                syncCancelBT.setText(R.string.singleButtonSyncNow);
            if (Build.VERSION.SDK_INT >= targetSDKVersion) {
                invalidateOptionsMenu();
            }
        }
    }

    /*
     * Returns the schedule option text for the given sync schedule
     * @param currentSyncSchedule
     * @return String
     */
    public String getSyncScheduleString(SyncScheduleEnum currentSyncSchedule){
        // scheduleOptionArray must be loaded before this runs; its callers fill it from
        // R.array.syncSchedule. The mapping is fixed by position: morning 0, afternoon 1, evening
        // 2, late night 3.
        String currentScheduleText ="";

        switch (currentSyncSchedule) {
        case EVERY_MORNING:
            currentScheduleText=scheduleOptionArray[0];
            break;
        case EVERY_AFTERNOON:
            currentScheduleText=scheduleOptionArray[1];
            break;
        case EVERY_EVENING:
            currentScheduleText=scheduleOptionArray[2];
            break;
        case EVERY_LATENIGHT:
            currentScheduleText=scheduleOptionArray[3];
            break;

        default:
            break;
        }
        return currentScheduleText;
    }
    /*
     * Sets the text view of the contact status (how many total, and how many pending)
     */
    private void showContactCntStatus(String[] dataclassStats) {
        //dataclassStats[3] is pending, dataclassStats[4] is total backed up

        String contactVal = "";

        // Both a Java null and the text null count as missing, and pending is appended only when a
        // total exists. For example, total 120 and pending 3 give 120 and the total label, then a
        // comma, 3 and the pending label.
        if ((dataclassStats[4] != null) && (!dataclassStats[4].equalsIgnoreCase("null"))) {
            contactVal = dataclassStats[4] + " " + getString(R.string.baMainContactsTotal);
            if (dataclassStats[3] != null &&
                    !dataclassStats[3].equalsIgnoreCase("null")) {
                contactVal += ", " + 
                dataclassStats[3] + " " + getString(R.string.baMainContactsPending);
            }
        }
        contactsValueTV.setText(contactVal); 
    }

    private void setupInitialView() {
        // A dialog left over from an earlier call is closed before a new one is shown, since this
        // field is its only reference.
        if(progDlg!=null && progDlg.isShowing()){
            progDlg.dismiss();
            progDlg=null;
        }
        
        progDlg = ProgressDialog.show(this, "", this.getString(R.string.checkingConfiguration),
                true, false);
        progDlg.setCancelable(false);
        progDlg.setOnKeyListener(new DialogsKeyListener());
        
    	syncingNow = false;
        
    	try{
    		syncingNow = baSrvcMgrClntHlpr.getBASyncManager().isSyncOpInProgress(null);
    	    
    		if (syncingNow) {
    			// Registered only when a sync is running; its completed callback later clears
    			// syncingNow and redraws the view.
    			baSrvcMgrClntHlpr.getBASyncManager().setOperationObserver(new OperationObserver(), null);
    		}
    	}
    	catch (BAException e){
    		if(progDlg!=null && progDlg.isShowing()){
                progDlg.dismiss();
            }
    		Log.e(TAG, e.getMessage());
    		// A failed query is treated as idle so the view still renders.
    		syncingNow = false;
    	}
    
        if(progDlg!=null && progDlg.isShowing()){
            progDlg.dismiss();
        }
        
        // Its result is discarded; updateActivityViewForState reads the schedule again itself.
        getCurrentSyncScheduleFromDatabase();
        updateActivityViewForState(syncingNow);
    }

    /**
     * Binder callback for the service's current operation; AIDL callbacks arrive on binder
     * threads, so UI work is posted with runOnUiThread.
     */
    private class OperationObserver extends IOperationObserver.Stub {

        @Override
        public void communicating(IOperation operation) throws RemoteException {
            Log.d(TAG, "OperationObserver : communicating() method -  Invoked");

        }
        
        @Override
        public void retryCommunicating(IOperation operation,
                int retryType) throws RemoteException {
            Log.d(TAG, "OperationObserver : retryCommunicating() method -  Invoked");
        }

        @Override
        public void completed(IOperation operation) throws RemoteException {
            Log.d(TAG, "OperationObserver : completed() method -  Invoked");
            try {
                // Sleeps on the binder thread, not the UI thread, before posting the redraw,
                // giving the service time to store the final status.
                Thread.sleep(waitForSDKtoUpdateSyncStatus);
            } catch (Exception e) {}
            runOnUiThread(new Runnable() {
                public void run() {
                    syncingNow = false;
                    updateActivityViewForState(syncingNow);
                }
             });
        }
    }

    /*
     * Monitor the sync progress. Update the number of items been sent and
     * received.
     */
    private class SyncProgressListener extends ISyncProgressListener.Stub {
        /**
         * These fields shadow the activity's counters of the same names, so each listener counts
         * from zero and does not update the activity's fields.
         */
        int receivingItemsCount, sendingItemsCount;
        String accName;
        
        public SyncProgressListener () {
        }
        
        /**
         * accName only changes the message shown for sent items, and only when it equals Google,
         * ignoring case.
         */
        public SyncProgressListener (String accName) {
            if(accName != null) {
                this.accName = accName;
            }
        }
        
        @Override
        public void stateChanged(int state) throws RemoteException {
           
        }
        @Override
        public void receivedChangesEstimation(String dataclass, int changes)
                throws RemoteException {
            Log.d(TAG, "---------------Received Changes Estimation " + changes);
            // Uses this listener's own received count; for example, 5 items already received and
            // an estimate of 20 give a bar maximum of 25.
            itemChanges = receivingItemsCount + changes;
        }

        @Override
        public void receivingItem(String dataclass) throws RemoteException {
            
            receivingItemsCount++;
            System.out.println("LG-Issue...from receiving items..");
            
            Log.d(TAG, "----------------Receiving 1 item-total received="
                    + receivingItemsCount);
            // The binder callback only updates the counter; dialog changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable(){public void run(){
                 
            // The first received item replaces the spinner with a horizontal bar sized by
            // itemChanges; later items only update the maximum, the message and the progress.
            if (settingPrgBar == false) {
            settingPrgBar = true;
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            
            progressDialog = new ProgressDialog(c);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnKeyListener(new DialogsKeyListener());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.receiving));
            progressDialog.setMax(itemChanges);
            progressDialog.show();
            progressDialog.setProgress(receivingItemsCount);
            
            // Shrinks the message text; the dialog's own views exist only after show() has built
            // them.
            TextView body = (TextView)progressDialog.findViewById(android.R.id.message);
            body.setTextSize(14);
            }
            else
            {
                progressDialog.setMax(itemChanges);
                progressDialog.setMessage(getString(R.string.receiving));
                progressDialog.setProgress(receivingItemsCount);
            }
            }
            });
        
        }

        @Override
        public void sendingItem(String dataclass) throws RemoteException {
            sendingItemsCount++;
            Log.d(TAG, "------------sending 1 item-total sent="
                    + sendingItemsCount);
          
            runOnUiThread(new Runnable(){public void run(){
            // The maximum is sendingCount, which the sync task sets before it calls
            // initiateSyncNow.
            progressDialog.setMax(sendingCount);
            if(accName != null && accName.equalsIgnoreCase("Google")) {
                progressDialog.setMessage(c.getString(R.string.sendingGoogleContacts));
            } else {
                progressDialog.setMessage(getString(R.string.sending));
            }
            progressDialog.setProgress(sendingItemsCount);
            }
            });
        }
        
     }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
        switch (requestCode) {

        // Request 100: the view is rebuilt in the finished state first, then the result decides
        // whether the screen closes.
        case 100:
            mSyncSuccess = true;
            initializeView();
            // Result code 0 is RESULT_CANCELED; a setup task that is still running is cancelled
            // before the screen closes, so it does not update a finishing activity.
            if (resultCode == 0) {
                if(atsk != null && atsk.getStatus() == AsyncTask.Status.RUNNING){
                    atsk.cancel(true);
                }
                finish();
            }
            else if (data != null && data.getExtras() != null && data.getExtras().containsKey("IsNewAccount")){
                if(data.getExtras().getBoolean("IsNewAccount")){
                    isPinOrMdnChangeRequest = true;
                    showPIN = true;
                    baPreferences.edit().putBoolean("show_pin_on_start_up", true).commit();
                }
                else if(!data.getExtras().getBoolean("IsNewAccount")){
                    isPinOrMdnChangeRequest = true;
                    showPIN = true;
                    baPreferences.edit().putBoolean("show_pin_on_start_up", true).commit();
                }
            }
            else if(data != null && data.getExtras() != null && data.getExtras().containsKey("failure.status")){
                if(atsk != null && atsk.getStatus() == AsyncTask.Status.RUNNING){
                    atsk.cancel(true);
                }
                finish();
            }
            break;

        // On RESULT_OK the operation recorded in CURRENT_SERVICE_TASK is retried: 4, set before
        // the sync call, and 14, set before the update check, both start a new sync task; any
        // other value does nothing, and any other result code closes the screen.
        case 800: 
            isPinOrMdnChangeRequest = true;
            switch (resultCode) {
            case RESULT_OK:
                switch(errorDisplayer.CURRENT_SERVICE_TASK) {
                case 4:
                case 14:
                    // ReuseAccounts means no retry is started.
                    if(data != null && data.getExtras() != null 
                            && data.getExtras().getBoolean("ReuseAccounts", false)){
                        isPinOrMdnChangeRequest = false;
                        return;
                    }

                    // When the changed parameter is the PIN, the sync restarts with the saved
                    // BA_PIN; doInBackground turns the two params into one configuration entry,
                    // PIN mapped to that value.
                    if (errorDisplayer.changeParam == "PIN") {
                        String updatedPin = getSharedPreferences(
                                "BA_APP_PREFERENCES", Context.MODE_PRIVATE).getString(
                                        "BA_PIN", "");
                        new BAMainSyncNowBGTask().execute("PIN", updatedPin);
                        return;
                    }
               
                    new BAMainSyncNowBGTask().execute();
                    return;
                }
                return;
                
            default:
                finish();
            }
            break;
      }
    }
    
    /**
     * Only one parameter is passed, and doInBackground needs at least two to add a configuration
     * entry, so the account name does not reach the configuration.
     */
    public void RemoveAccountAfterSync(String accName){
        removeAfterSync=true;
        syncNowBGTask = new BAMainSyncNowBGTask();
        syncNowBGTask.execute(accName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        
        Log.i("event", event + "*" + event.getCharacters() +  "*" + keyCode + "*" + event.getFlags() + "*" + event.getDisplayLabel() + "*" + event.isAltPressed() + "*" +
                event.isShiftPressed() + "*" + event.isSymPressed() + "*" + event.isTracking());
        
        // digit and pound keys build up the debug panel code
        if ((keyCode >= 7 && keyCode <=16) || (keyCode == 18)) {
            Log.i("event", event + "*");
            Log.i("debugString", "" + debugPanelString);
            Log.i("debugMatch", "" + debugMatchString);
            // getNumber gives the key's digit or pound character. The whole buffer is compared
            // with debugMatchString, so a wrong key stays in the buffer and only a full match
            // resets it.
            debugPanelString.append(event.getNumber());
            if(debugPanelString.toString().equals(debugMatchString)) {
                Log.i("debugString", "" + debugPanelString);
                startActivity(new Intent(BAMain.this, DebugPanelActivity.class));
                debugPanelString = new StringBuffer();
            }
            
            // These keys are reported as consumed, so they are not passed on to the platform.
            eventConsumed = true;
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        
        return eventConsumed;
    }

    /**
     * Item ids: 1 schedule, 3 about, 4 help, and 5 sync, cancel or exit on newer platforms only.
     * onOptionsItemSelected also handles id 6, which the null checks in onPrepareOptionsMenu allow
     * to be absent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Order values 0, 3 and 4 place schedule, help and about in that sequence.
        if (Build.VERSION.SDK_INT < targetSDKVersion) {
            menu.add(Menu.NONE, 1, 0, R.string.schedule_menu_option);
            menu.add(Menu.NONE, 4, 3, R.string.help_menu_option);
            menu.add(Menu.NONE, 3, 4, R.string.about_menu_option);
        } else {
            MenuItem item = menu.add(Menu.NONE, 5, 0, R.string.singleButtonSyncNow);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, 1, 0, R.string.schedule_menu_option);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            item  = menu.add(Menu.NONE, 4, 0, R.string.help_menu_option);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            item = menu.add(Menu.NONE, 3, 0, R.string.about_menu_option);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On newer platforms item 5's title and the enabled state of the other items follow
        // syncingNow first, then mSyncSuccess.
        if (Build.VERSION.SDK_INT >= targetSDKVersion) {
            MenuItem item = menu.findItem(5);
            switch(item.getItemId()) {
            case 5:
                // While a sync runs, the schedule, help, about and, if present, Google items are
                // disabled.
                if(syncingNow) {
                    menu.findItem(1).setEnabled(false);
                    if (menu.findItem(6) != null) menu.findItem(6).setEnabled(false);
                    menu.findItem(4).setEnabled(false);
                    menu.findItem(3).setEnabled(false);
                    item.setTitle(getText(R.string.singleButtonCancelSync));
                } else if(mSyncSuccess) {
                    item.setTitle(getText(R.string.EXIT_BUTTON_TEXT));
                    menu.findItem(1).setEnabled(true);
                    if (menu.findItem(6) != null) menu.findItem(6).setEnabled(true);
                    menu.findItem(4).setEnabled(true);
                    menu.findItem(3).setEnabled(true);
                }else {
                    item.setTitle(getText(R.string.singleButtonSyncNow));
                    menu.findItem(1).setEnabled(true);
                    if (menu.findItem(6) != null) menu.findItem(6).setEnabled(true);
                    menu.findItem(4).setEnabled(true);
                    menu.findItem(3).setEnabled(true);
                }
                break;
            }
        } else {
        // Older platforms: the on-screen button mirrors the same three states, and the whole menu
        // stays hidden until initializeView sets showMenu.
        if(syncingNow)
            syncCancelBT.setText(getText(R.string.singleButtonCancelSync));
        else if(mSyncSuccess)
            syncCancelBT.setText(getText(R.string.EXIT_BUTTON_TEXT));
        else 
            syncCancelBT.setText(getText(R.string.singleButtonSyncNow));

        if (!showMenu) {
            System.out.println(" Disabling menu");
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
            menu.close();
        } else {
            System.out.println(" Enabling menu");
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(true);
            }
        }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        // Does the same as the older platforms' button: cancel while syncing, exit after success,
        // otherwise start a sync.
        case 5:
            if(syncingNow) {
                // The title switches to Sync Now at once; the delayed redraw in
                // onCancelSyncClicked refreshes the menu afterwards.
                item.setTitle(R.string.singleButtonSyncNow);
                onCancelSyncClicked();
            } else if (mSyncSuccess) {
                finish();
            } else {
                onSyncNowClicked();
            }
            break;

        case 1:   
            showDialog(600);
            break;
        case 4:
            isPinOrMdnChangeRequest = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, c, HelpBAApp.class));
            break;
        case 3:
            isPinOrMdnChangeRequest = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, c, AboutBAApp.class));
            break;
        case 6:
            showDialog(1500);
            break;
        }
        return true;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down is checked for the debug gesture, and the event is still passed on, so
        // normal touches keep working.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if(checkDebugMode(ev.getX(), ev.getY())) {
                Intent actintent = new Intent(c, DebugPanelActivity.class);
                actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(actintent);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Check Debug mode key press
     * @param x - x coordinate
     * @param y - y coordinate
     */
    private boolean checkDebugMode(float x, float y) {
        boolean matched = false;
            // The screen is split into quadrants by halving width and height with a right shift: 1
            // top-left, 2 top-right, 3 bottom-left, 4 bottom-right. For example, on a 480 by 800
            // screen, a touch at (300, 100) has x of at least 240 and y under 400, so it appends
            // 2.
            if (x < (screenWidth >> 1) && y < (screenHeight >> 1)){
                debugString += "1";
            } else if (x >= (screenWidth >> 1) && y < (screenHeight >> 1)){
                debugString += "2";
            } else if (x < (screenWidth >> 1) && y >= (screenHeight >> 1)){
                debugString += "3";
            } else if (x >= (screenWidth >> 1) && y >= (screenHeight >> 1)){
                debugString += "4";
            }
            // A wrong digit clears the whole sequence, including that digit. A full match also
            // clears it, so it never grows longer than DEBUG_CODE and the substring call stays in
            // range.
            if(debugString.equals(DEBUG_CODE.substring(0, debugString.length()))){
                if(debugString.equals(DEBUG_CODE))
                {
                    debugString = "";
                    matched = true;
                }
            }
            else {
                debugString = "";
            }
        return matched;
    }

    /**
     * Main UI work is in background task.
     * 
     * This class starts a progress dialog and checks for the updates available. 
     * If an update is available, the matching update dialog is shown and no sync
     * is run. Otherwise the sync operation (and the Google sync, if enabled) is run.
     */
    public class BAMainSyncNowBGTask extends AsyncTask<String, String, BAException>{

        boolean updateAccountName = false;
        /**
         * Sent with both the update check and the sync calls; entries added for one call, such as
         * FORCEFULL_SYNC or accountName, stay in the map for later calls of the same task.
         */
        final Map<String, Object> configuration = new HashMap<String, Object>();
        String accName = null;
        @Override
        protected void onPreExecute() {
            // Reset so that the first received item rebuilds the progress dialog as a bar.
            settingPrgBar = false;
            // Indeterminate spinner that cannot be cancelled, shown until a sending or receiving
            // update replaces it.
            progressDialog = ProgressDialog.show(c, "",
                    c.getString(R.string.eulaCheckAccount), true, false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        
        @Override
        protected void onProgressUpdate(String... values) {

            // Only the sending or Google-sending phase, with something to send, switches to a
            // horizontal bar sized by sendingCount. For example, a sendingCount of 0 leaves the
            // spinner in place.
            if ((values[0].equals(c.getString(R.string.sending)) || values[0].equals(c.getString(R.string.syncingGoogleNow))) 
                    && (sendingCount > 0)) {
                settingPrgBar = true;
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = new ProgressDialog(c);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                
                if (values[0].equals(c.getString(R.string.sending))) {
                    progressDialog.setMessage(getString(R.string.sending));
                } else if (values[0].equals(c.getString(R.string.syncingGoogleNow))) {
                    progressDialog.setMessage(c.getString(R.string.sendingGoogleContacts));
                }
                progressDialog.setOnKeyListener(new DialogsKeyListener());
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setMax(sendingCount);
                progressDialog.show();
                progressDialog.setProgress(0);

                // The message view exists only after show(), which is why it is looked up here.
                TextView body = (TextView)progressDialog.findViewById(android.R.id.message);
                body.setTextSize(14);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public BAException doInBackground(final String... params) {
            BAException retval = null;
            // Two or more params form one key-value configuration entry, as the PIN retry passes;
            // a single param is ignored.
            if(params.length > 1) {
                configuration.put(params[0], params[1]);
            }

            // setProgressDialog is called again before each service call, because onProgressUpdate
            // may have replaced the dialog in the meantime.
            retryObserver = new BARetryObserver(baMainAct,progressDialog);
            try{
                boolean mandatoryUpdate = false;
                // skipOptionalUpdate is set by the Skip button of dialog 1700; it bypasses the
                // update check once and is then cleared.
                if(!skipOptionalUpdate) {
                    try {
                        checkUpdateOperation = true;

                        // 14 marks the update check; a request-800 retry for this value starts a
                        // whole new sync.
                        errorDisplayer.CURRENT_SERVICE_TASK = 14;

                        retryObserver.setProgressDialog(progressDialog);
                        baSrvcMgrClntHlpr.getBASyncManager().doUpdatesCheck(configuration, retryObserver);
                        
                    } catch (BAException bae) {
                        checkUpdateOperation = false;
                        // Error code 13 carries an OperationResult whose failure.status tells what
                        // kind of update is offered: 2 shows the mandatory dialog 1600, and any
                        // other positive value shows the optional dialog 1700, each only when a
                        // URL came with it. Either way the task returns without syncing, and other
                        // error codes are rethrown to the outer catch.
                        switch(bae.getErrorCode()){
                            case 13:
                                OperationResult opRes = bae.getOperationResult();
                                Map<String, Object> extras = opRes.getExtras();
                                if(extras != null){
                                    System.out.println(" extras : " + extras);
                                    Integer istatus = (Integer) extras.get("failure.status");
                                    if(istatus!=null){
                                        int status = istatus.intValue();
                                        if(status>0){
                                            if(extras.containsKey("failure.updUrl")){
                                                // Stored in the activity field that both update
                                                // dialogs read.
                                                updateUrl = (String)extras.get("failure.updUrl");
                                            }

                                            if(status==2){
                                                if(updateUrl!=null)
                                                {
                                                    // Mandatory update available 
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showDialog(1600);
                                                        }
                                                    });
                                                }
                                            }
                                            else{
                                                // Optional update available 
                                                if(updateUrl!=null)
                                                {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showDialog(1700);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                                // Returning the exception ends the task without an error dialog
                                // and without the status wait; onPostExecute then reloads status.
                                return bae;
                            default:
                                throw bae;

                        }
                    }

                } else {
                    skipOptionalUpdate = false;
                }

            	//Get the number of contacts to send and set the progressDialog accordingly 
            	String[] dataclassStats = baSrvcMgrClntHlpr.getBASyncManager()
            	                    								.getMostRecentSyncOpStatus(false, null);
               	// Indexes, going by the printed labels: 3 pending contacts, 4 total contacts, 5
               	// groups, 6 pending groups. The print parses 4 and 5 as well, so they must hold
               	// numbers whenever 3 and 6 are set. For example, 7 pending contacts and 2 pending
               	// groups give a sendingCount of 9.
               	if (dataclassStats != null && dataclassStats[3] != null && 
        								dataclassStats[6] != null) {

        				System.out.println("Contacts Count : "+Integer.parseInt(dataclassStats[4])+
        						"\n Contacts Pending Count : "+Integer.parseInt(dataclassStats[3])+
            					"\n Groups Count : "+Integer.parseInt(dataclassStats[5])+
        						"\n Groups Pending Count : "+Integer.parseInt(dataclassStats[6]));
        				//Total sending count sizes the sending progressDialog
                		sendingCount = Integer.parseInt(dataclassStats[3]) +  
                                             Integer.parseInt(dataclassStats[6]);
                		System.out.println("Total Sending Count : "+sendingCount);
                }
               	
               	if(!mandatoryUpdate) {
               	// Switches the dialog to the sending bar on the UI thread before the sync starts.
               	publishProgress(new String[] {c.getString(R.string.sending)});
                
                // 4 marks the sync call, and a request-800 retry for this value starts a new sync.
                errorDisplayer.CURRENT_SERVICE_TASK = 4;
                configuration.put("FORCEFULL_SYNC", new Boolean(true));
                
                // A cancel during the update check stops the task here, before the sync is
                // started.
                if (isCancelled()) {
                    return null;
                }
                retryObserver.setProgressDialog(progressDialog);
                // Called on the worker thread; once it returns, mSyncSuccess becomes true unless
                // the task was cancelled meanwhile.
                baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configuration,
                        new SyncProgressListener(), retryObserver);
                mSyncSuccess = !(isCancelled());

                checkUpdateOperation = false;
                errorDisplayer.CURRENT_SERVICE_TASK = 0;

                // A second pass runs for the Google account only when the stored setting is 1 and
                // the service reports that account provisioned; it reuses the same configuration
                // with accountName set to Google.
                if(BAUtility.getGoogleSyncStatusFromDatabase(c) == 1 
                        && baSrvcMgrClntHlpr.getBASyncManager().isGoogleStateProvisioned()) {
                    
                    dataclassStats = baSrvcMgrClntHlpr.getBASyncManager()
                            .getMostRecentSyncOpStatus(false, "Google");
                    // Reset so that counts from the first pass do not size the Google bar; it
                    // stays 0 when the stats are missing, which skips the Google sync.
                    sendingCount = 0;
                        
                        //Get the number of Google contacts to send and set the progressDialog accordingly 
                        if (dataclassStats != null && dataclassStats[3] != null && 
                                        dataclassStats[6] != null) {

                                System.out.println("Google Contacts Count : "+Integer.parseInt(dataclassStats[4])+
                                        "\n Google Contacts Pending Count : "+Integer.parseInt(dataclassStats[3]));
                                //Total sending count sizes the sending progressDialog
                                sendingCount =  Integer.parseInt(dataclassStats[3]) +  
                                                Integer.parseInt(dataclassStats[6]);
                                System.out.println("Google Total Sending Count : "+sendingCount);
                        }
                    
                	sendingItemsCount = 0;
                	if(sendingCount>0) {
                	    publishProgress(new String[] {c.getString(R.string.syncingGoogleNow)});
                	  
                	    configuration.put("accountName", "Google");
                    
                	    retryObserver.setProgressDialog(progressDialog);
                	    baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configuration,
                                new SyncProgressListener("Google"), retryObserver);
                	}
                }
            }
            }catch (BAException bae) {
                // Any service error, including one rethrown from the update check, becomes the
                // result and is shown on the UI thread unless the task was cancelled.
                retval = bae;
                checkUpdateOperation = false;
                if (!isCancelled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.e(TAG, TAG, bae);
                            errorDisplayer.showErrorDialog(bae);
                        }
                    });
                }
            }
            // Gives the service time to record the result before onPostExecute reloads the
            // status; the wait runs on this background thread.
            if (!isCancelled()) {
                try {
                    Thread.sleep(waitForSDKtoUpdateSyncStatus);
                } catch (Exception e) {}
            }
            return retval;
        }

        @Override
        public void onPostExecute (BAException abaException) {
            isPinOrMdnChangeRequest = false;
            // This is the latest dialog, which may be the bar built in onProgressUpdate or by the
            // listener.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            syncingNow = false;
            // Status is reloaded after a normal finish; after a user cancel, the delayed redraw in
            // onCancelSyncClicked updates the view instead.
            if (!syncCancelled && !isCancelled()) {
                atsk = new BAMainInitialSetupTask();
                atsk.execute();
            }
            syncNowBGTask = new BAMainSyncNowBGTask();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the update-check flag, which doInBackground may not have reached, and redraws
            // the view as idle.
            checkUpdateOperation = false;
            updateActivityViewForState(false);
        }

    }

    /*  
     * Creates the account for the changed Google sync setting and, on success,
     * stores the setting and refreshes the view.
     */
    public class SetGoogleSycStatusTask extends AsyncTask<Integer,String,BAException>{
        /**
         * This task's own dialog; it shadows the activity's progressDialog.
         */
        private ProgressDialog progressDialog;
        Map<String, Object> configuration = null;
        int item = 0;
        BAException retval = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(c, "",
                    c.getString(R.string.baSettingGoogleSync), true, false);
        }

        @Override
        protected BAException doInBackground(Integer... params) {
            if (params != null) {
                // The toggle dialog passes 1 for enabled and 0 for disabled.
                item = params[0].intValue();
            }
            try {

                configuration = new HashMap<String, Object>();
                if(accountName!=null) {
                    configuration.put("accountName", accountName);
                }
                // Replaces the activity-wide retryObserver with one tied to this task's dialog.
                retryObserver = new BARetryObserver
                (baMainAct,progressDialog);
                baSrvcMgrClntHlpr.getBASyncManager().createAccount(configuration, retryObserver);
            } catch (final BAException bae) {
                bae.printStackTrace();
                retval = bae;
                // On failure the dialog is closed and the error shown from the UI thread;
                // onPostExecute then gets a non-null result and skips the update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        errorDisplayer.showErrorDialog(bae);
                    }
                });
            }
            return retval;
        }

        @Override
        protected void onPostExecute(BAException result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success the setting is stored, the finished state is set, and a setup task
            // reloads the counts, which include the Google account when it is enabled.
            if(result==null) {
                BAUtility.updateSetting(getContentResolver(), "google.sync", item);
                mSyncSuccess=true;
                atsk = new BAMainInitialSetupTask();
                atsk.execute();
            }
        }
    }

    /*
     * AsyncTask that queries the SDK for latest sync status and shows the last
     * sync time, its status and the contact counts.
     */
    public class BAMainRecentUpdateStatusTask extends AsyncTask<String, Void, BAException> {
        BAException result = null;
        ProgressDialog updateStatusTaskDlg;
        String[] dataclassStats = null;
        @Override
        protected void onPreExecute() {
            updateStatusTaskDlg = ProgressDialog.show(BAMain.this, "",
                    getString(R.string.updatingStatus), true, false);
            updateStatusTaskDlg.setOnKeyListener(new DialogsKeyListener());
        }

        @Override
        protected BAException doInBackground(String... params) {
            try {
                // Stats are loaded only when the service is provisioned and
                // BAUtility.doesAccountExists accepts accountName; otherwise both dataclassStats
                // and the result stay null.
                if (baSrvcMgrClntHlpr.getBASyncManager().isSyncServiceProvisioned() && 
                        BAUtility.doesAccountExists(c, accountName)) {
                    dataclassStats = baSrvcMgrClntHlpr.getBASyncManager().getMostRecentSyncOpStatus(false,accountName);
                }
            } catch (BAException bae) {
                Log.e(TAG, TAG, bae);
                result = bae;
            }
            return result;
        }

        @Override
        public void onPostExecute(BAException result) {
            if (result == null) {
                //dataclassStats 0 - last sync time
                //dataclassStats 1 - status code
                //dataclassStats 3 - contacts pending
                //dataclassStats 4 - contacts total backed up
                Log.d(TAG, "DAtaclassStats =" + dataclassStats);
                Log.d(TAG, "DAtaclassStats length=" + dataclassStats.length);

                for (int i=0 ; i<dataclassStats.length; i++) {
                    Log.d(TAG, "DAtaclassStats " + i + "  " + dataclassStats[i]);
                }
                if (dataclassStats != null && dataclassStats.length >= 4) {
                    System.out.println("dataclassStats[0]  :"
                            + dataclassStats[0]);
                    if (dataclassStats[0] != null
                            && dataclassStats[1] != null) {

                        // Index 0 holds the last sync time as epoch milliseconds in text form.
                        java.util.Date lastSyncTime = new java.util.Date(
                                Long.parseLong(dataclassStats[0]));
                        String lastSyncStatus;
                        // Status code mapping: 0 success, 1 incomplete, 2 cancel, and 3 or any
                        // other value fail. A user cancel overrides it with the pending text here,
                        // while BAMainInitialSetupTask shows the cancel text instead.
                        if (syncCancelled)
                            lastSyncStatus = getString(R.string.sync_status_pending);
                        else {
                            if (dataclassStats[1].equals("0"))
                                lastSyncStatus = getString(R.string.sync_status_success);
                            else if (dataclassStats[1].equals("3"))
                                lastSyncStatus = getString(R.string.sync_status_fail);
                            else if (dataclassStats[1].equals("1"))
                                lastSyncStatus = getString(R.string.sync_status_incomplete);
                            else if (dataclassStats[1].equals("2"))
                                lastSyncStatus = getString(R.string.sync_status_cancel);
                            else 
                                lastSyncStatus = getString(R.string.sync_status_fail);
                        }
                        // Locale.equals compares language and country, so for example en_US does
                        // not equal ENGLISH and takes this branch, which appends the
                        // dutch_AM_PM_marker text; only the exact English locale skips that
                        // marker.
                        if (!Locale.getDefault().equals(Locale.ENGLISH)) {
                            mostRecentUpdateValueTV
                            .setText(new SimpleDateFormat(
                                    "MMMM dd, yyyy, h:mmaa")
                                    .format(lastSyncTime).toLowerCase()
                                    + " "+ getString(R.string.dutch_AM_PM_marker) + "   " + lastSyncStatus);
                        } else {
                            mostRecentUpdateValueTV
                            .setText(new SimpleDateFormat(
                                    "MMMM dd, yyyy, h:mmaa", Locale
                                    .getDefault()).format(lastSyncTime)
                                    .toLowerCase() + "   " + lastSyncStatus);

                        }
                    }
                    showContactCntStatus(dataclassStats);
                }
            }
            // The dialog is closed on both outcomes.
            if (updateStatusTaskDlg != null) {
                updateStatusTaskDlg.dismiss();
            }
        }
    }
    
    /**
     * Shows a progress dialog while the SyncManager is initialized, then queries
     * the SDK for the last sync status and pending counts (including Google, if
     * enabled), stores the total contact count and updates the view.
     */
    public class BAMainInitialSetupTask extends AsyncTask<Void, Void, BASyncManager> {
        ProgressDialog progDlgIST = null;
        String[] dataclassStats = null;
        String[] googleDataclassStats = null;
        
        /**
         * The dialog is shown from the constructor, so the task must be created on the UI thread.
         * It is skipped while the activity is finishing, leaving progDlgIST null, which the
         * dismiss checks allow for.
         */
        public BAMainInitialSetupTask() {
            Log.d(TAG, "BAMainInitialSetupTask");
            if (!isFinishing())
            {
                progDlgIST = ProgressDialog.show(BAMain.this, "", 
                        getString(R.string.initiatingServices), true, false);
                progDlgIST.setOnKeyListener(new DialogsKeyListener());
            }
        }

        @Override
        protected BASyncManager doInBackground(Void... aVoid) {
            BASyncManager retVal=null;
            try {
                // getBASyncManager(true) is followed by initBASyncManager, and the 500 ms pause
                // comes before the first status query.
                retVal = baSrvcMgrClntHlpr.getBASyncManager(true);
                retVal.initBASyncManager();
                Thread.sleep(500);
                dataclassStats = baSrvcMgrClntHlpr.getBASyncManager().getMostRecentSyncOpStatus(false,null);
                // Google stats are fetched only when the stored Google setting is 1.
                if(BAUtility.getGoogleSyncStatusFromDatabase(c) == 1){
                    googleDataclassStats = baSrvcMgrClntHlpr.getBASyncManager().getMostRecentSyncOpStatus(false,"Google");
                }
            }
            catch (Throwable bae) {
                // Any failure, including an interrupted sleep, is only logged. retVal is non-null
                // once the manager was obtained, so a later failure still counts as success, with
                // the stats left null.
                Log.e(TAG, TAG, bae);
            }
            return retVal;
        }
        
        @Override
        protected void onPostExecute(BASyncManager baSyncMgr) {
            // A null manager means setup failed: the dialog is closed and a short toast is shown.
            if(baSyncMgr != null) {
                if (progDlgIST != null && progDlgIST.isShowing()) {
                    progDlgIST.dismiss();
                }

                try {
                    if (baSrvcMgrClntHlpr.getBASyncManager()
                            .isSyncServiceProvisioned()){
                        setupInitialView();
                    }


                } catch (Exception ex) {
                    errorDisplayer.showErrorDialog(ex);
                }   
                if (dataclassStats != null && dataclassStats.length >= 4) {
                    if (dataclassStats[0] != null
                            && dataclassStats[1] != null) {

                        java.util.Date lastSyncTime = new java.util.Date(Long.parseLong(dataclassStats[0]));
                        String lastSyncStatus;
                        // Here a user cancel shows the cancel status text.
                        if (syncCancelled)
                            lastSyncStatus = getString(R.string.sync_status_cancel);
                        else {
                            if (dataclassStats[1].equals("0"))
                                lastSyncStatus = getString(R.string.sync_status_success);
                            else if (dataclassStats[1].equals("3"))
                                lastSyncStatus = getString(R.string.sync_status_fail);
                            else if (dataclassStats[1].equals("1"))
                                lastSyncStatus = getString(R.string.sync_status_incomplete);
                            else if (dataclassStats[1].equals("2"))
                                lastSyncStatus = getString(R.string.sync_status_cancel);
                            else 
                                lastSyncStatus = getString(R.string.sync_status_fail);
                        }
                        // Both branches lower-case AM and PM; only the formatter's locale differs.
                        if (!Locale.getDefault().equals(Locale.ENGLISH)) {
                            mostRecentUpdateValueTV.setText(new SimpleDateFormat(
                                    "MMMM dd, yyyy, h:mmaa").format(lastSyncTime).replace("AM", "am").replace("PM", "pm")+ " " + lastSyncStatus);
                        } else {
                            mostRecentUpdateValueTV.setText(new SimpleDateFormat(
                                    "MMMM dd, yyyy, h:mmaa", Locale.getDefault()).format(lastSyncTime).replace("AM", "am").replace("PM", "pm") + " "+ lastSyncStatus);

                        }
                    }
                    // With Google sync on, the Google pending and total counts are added to the
                    // main ones in place, so both the text shown and the stored total cover both
                    // accounts. For example, main pending 3 and Google pending 2 give pending 5.
                    if(BAUtility.getGoogleSyncStatusFromDatabase(c) == 1){                      
                        if(googleDataclassStats != null && googleDataclassStats[3] != null ) {
                            System.out.println("The value of pending count googleDataclassStats[3]" + Integer.parseInt(googleDataclassStats[3]));
                            int googleCount = 0;
                            if(dataclassStats[3] != null) {
                                googleCount = Integer.parseInt(dataclassStats[3]) + Integer.parseInt(googleDataclassStats[3]);
                            } else {
                                googleCount = Integer.parseInt(googleDataclassStats[3]);
                            }
                            System.out.println("The value of pending count Google plus BA " + googleCount);
                            dataclassStats[3] = "" + googleCount;  
                        } 
                        if(googleDataclassStats != null && googleDataclassStats[4] != null) {
                            System.out.println("The value of googleDataclassStats[4] backed count Google" + Integer.parseInt(googleDataclassStats[4]));
                            int googleCount = 0;
                            if(dataclassStats[4] != null) {
                                googleCount = Integer.parseInt(dataclassStats[4]) + Integer.parseInt(googleDataclassStats[4]);
                            } else {
                                googleCount = Integer.parseInt(googleDataclassStats[4]);
                            }
                            dataclassStats[4] = "" + googleCount;
                        }
                    }
                    // totalNativeContacts is pending plus total after the Google merge; for
                    // example, pending 5 and total 120 store 125.
                    SharedPreferences baPreferences;
                    int totalNativeContacts = 0;
                    if(dataclassStats[3] != null) {
                        totalNativeContacts += Integer.parseInt(dataclassStats[3]);
                    }
                    
                    if(dataclassStats[4] != null) {
                        totalNativeContacts += Integer.parseInt(dataclassStats[4]);
                    }
                    baPreferences = getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE); 
                    SharedPreferences.Editor prefEditor = baPreferences.edit();
                    prefEditor.putString("totalNativeContacts", String.valueOf(totalNativeContacts)); 
                    prefEditor.commit();
                    showContactCntStatus(dataclassStats);
                }
            } else {
                if (progDlgIST != null && progDlgIST.isShowing()) {
                    progDlgIST.dismiss();
                }
                Toast.makeText(BAMain.this, R.string.initiatingServicesFailed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the dialog that onPostExecute would otherwise have closed.
            if (progDlgIST !=null && progDlgIST.isShowing())
                progDlgIST.dismiss();
            super.onCancelled();
        }
    }

    private class BAMainSetScheduleTask extends
            AsyncTask<SyncScheduleEnum, Void, SyncScheduleEnum> {

        SyncScheduleEnum syncSchedule = null;
        Dataclasses.DataclassSettings dataClassSettings=null;
        
        /**
         * Shows the dialog at construction, so the task is built on the UI thread inside the
         * dialog click; it assigns the shared progDlg that setupInitialView also uses.
         */
        BAMainSetScheduleTask() {
            isPinOrMdnChangeRequest = true;
            if (progDlg != null)
                progDlg = null;
            progDlg = ProgressDialog.show(BAMain.this, "",
                    getString(R.string.baSettingSchedule), true, false);
            progDlg.setCancelable(false);
            progDlg.setOnKeyListener(new DialogsKeyListener());

        }

        @Override
        public SyncScheduleEnum doInBackground(SyncScheduleEnum... param) {
            SyncScheduleEnum retVal=null;
            final SyncScheduleEnum sse;
            // The current rule is captured before the change so it can be put back on the settings
            // object if the service rejects the new schedule.
            dataClassSettings=Dataclasses.DataclassSettings.getByDataclassName(null,getContentResolver(), "contacts");
            final String currentRule = dataClassSettings != null ? dataClassSettings.getSyncScheduleRule() : null;
            try {

                setSyncSchedule(param[0]);
            } catch (final BAException bae) {
                if (!isCancelled()) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            Log.e(TAG, TAG, bae);
                            errorDisplayer.showErrorDialog(bae);
                            // Puts the captured rule back on the settings object read at the start
                            // of the task.
                            if (dataClassSettings != null) dataClassSettings.setSyncScheduleRule(currentRule);
                        }
                    });
                }
                // A null result tells onPostExecute to leave the next-update text unchanged.
                return retVal;
            }
            sse=param[0];
            return sse;
        }

        @Override
        public void onPostExecute(SyncScheduleEnum retVal) {
            progDlg.dismiss();
            isPinOrMdnChangeRequest = false;

            // Same next-update formatting as updateActivityViewForState, using the new schedule;
            // scheduleOptionArray is already loaded by dialog 600, which is the path that starts
            // this task.
            if (retVal != null) {
                long nextSyncTime = System.currentTimeMillis() + 24*60*60*1000 ; 

                String lText = getSyncScheduleString(retVal); 
                //remove the newline char
                String finalString = lText.substring(0,lText.length()-1);
                //split the string
                int j = finalString.indexOf("(");
                finalString = finalString.substring(j+1, finalString.length());         
                nextUpdateValueTV.setText(
                                new SimpleDateFormat("MMMM dd, yyyy,").format(
                                        nextSyncTime) +finalString);        
            }
        }
    }

    /**
     * Checks in the background whether the preinstalled sync service is present
     * and otherwise initializes the SyncManager.
     */
    public class BAMainCreateTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // getApplicationIcon throws NameNotFoundException when the package is not installed,
            // so success means the separate service package is present and the uninstall dialog
            // 1100 follows.
            PackageManager packageManager = c.getPackageManager();
            try{
                packageManager.getApplicationIcon("com.torsavio.android.sync.service"); 
                hasToBeUninstalled = true;
            }
            catch (Exception e) {
                baPreferences = c.getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
                String PhoneModel = android.os.Build.MODEL;
                Log.i("Phone Model", PhoneModel);
                String[] includedModels = c.getResources().getStringArray(R.array.includedModels);
                for (int i1 = 0; i1 < includedModels.length; i1++) {
                    Log.i("Included Models", includedModels[i1]);
                    if (PhoneModel.equals(includedModels[i1]) || "AllDevices".equals(includedModels[i1])) {
                        break;
                    }       
                }

                try
                {
                    // Manager setup runs only when the service package is absent; errors and the 2
                    // s pause are swallowed so the task still completes normally.
                    BASyncManager syncManager = baSrvcMgrClntHlpr.getBASyncManager(true);
                    syncManager.initBASyncManager();

                    baSrvcMgrClntHlpr.getBASyncManager();

                    Thread.sleep(2000);
                }
                catch (Exception ex) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The uninstall dialog takes priority over an errorMessage extra from the launching
            // intent.
            if(hasToBeUninstalled){
                showDialog(1100);
            }
            else if(getIntent().hasExtra("errorMessage")){
                showDialog(1400);
            }
        }
    }

    /**
     * Written on the UI thread by the Skip button and read on the sync task's worker thread.
     */
    private boolean skipOptionalUpdate = false;
    /**
     * Link taken from the update check's failure.updUrl; it keeps its value after the update
     * dialogs use it.
     */
    private String updateUrl=null;
    
}
