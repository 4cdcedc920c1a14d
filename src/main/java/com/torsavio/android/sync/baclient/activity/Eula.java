/*
 * Shows an agreement screen in an account-authenticator activity and starts account creation when
 * the user agrees. onCreate first checks whether another package is installed by fetching its
 * icon; if it is, an uninstall dialog is shown and setup stops, otherwise the sync-manager helper
 * and error displayer are created. onResume then runs EulaServicesInitializationTask, which
 * obtains the sync manager in the background and inflates the panel when it ends, whether or not
 * the lookup succeeded. The agree button and the optional-update dialog both start
 * CreateNewAccountTask, and onActivityResult passes an OK result back to the caller. A fixed
 * sequence of taps on the screen's quadrants opens a debug panel.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.vzbuaclient.R;

public class Eula extends AccountAuthenticatorActivity
{


	private BASyncManagerClientHelper					baSrvcMgrClntHlpr;
	private ErrorDisplayer								errorDisplayer;

	private CheckBox									baMainBackupGoogleContactsCB;
	private Context										ctx;

	/**
	 * Assigned by EulaServicesInitializationTask on its worker thread; onResume starts a new
	 * lookup while it is null, and onDestroy clears it.
	 */
	BASyncManager										baSyncManager														= null;


	public static final String									TAG							= "Eula";
	/**
	 * The running or last initialization task, checked in onResume so that a second one starts
	 * only after the first has finished.
	 */
	private																										EulaServicesInitializationTask	atsk;

	/**
	 * Set in onCreate when the other package is found; onCreate then returns before the helper and
	 * error displayer are created.
	 */
	private boolean										hasToBeUninstalled										= false;

	private String										PhoneModel														= null;

	/**
	 * Display size in pixels, read at the end of onCreate; checkDebugMode splits it at half width
	 * and half height into quadrants.
	 */
	private static int									screenHeight;
	private static int									screenWidth;

	/**
	 * Set in onResume from the intent action and read later by initializeView, which runs from the
	 * task's onPostExecute, to choose between the skip and cancel labels for the left button.
	 */
	private boolean										fromSetUpWizard												= false;

	/**
	 * Quadrant digits collected by checkDebugMode; its checks keep this no longer than DEBUG_CODE.
	 */
	private String										debugString														= "";
	private static final String							DEBUG_CODE														= "11233";

	// panel elements
	private Button										centerButton;
	private RelativeLayout								twoButtonLayout;
	private Button										agreeButton;
	private Button										skipButton;
	private TextView									eulaTermsConditionsTV;

	// update

	public String										updateUrl				= null;
	public boolean										skipOptionalUpdate		= false;

	private CreateNewAccountTask						createNewAcctTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Oncreate Eula");


		ctx = this;

		String PhoneModel = android.os.Build.MODEL;

		Log.i("Phone Model", PhoneModel);

		PackageManager packageManager = getPackageManager();

		try {
			// The icon lookup succeeds only if that package is installed; a NameNotFoundException
			// sends control to the catch block, which is the normal start path.
			packageManager.getApplicationIcon("com.torsavio.android.sync.service");
			hasToBeUninstalled = true;

			showDialog(1100);
			return;
		} catch (Exception e) {
			String[] includedModels = null;
			includedModels = getResources().getStringArray(R.array.includedModels);
			for (int i = 0; i < includedModels.length; i++) {

				Log.i("Included Models", includedModels[i]);
				if (PhoneModel.equals(includedModels[i]) || "AllDevices".equals(includedModels[i])) {
					break;
				}
			}

			// The helper and error displayer are created only on this path, which later code that
			// uses them relies on.
			this.baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
			errorDisplayer = new ErrorDisplayer(this);
			try {
				// A failure here is only logged; the task started in onResume asks again and
				// reports errors to the user.
				baSrvcMgrClntHlpr.getBASyncManager();
			} catch (BAException e2) {
				Log.e(TAG, e2.toString());
			}

		}

		this.screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		this.screenWidth = getWindowManager().getDefaultDisplay().getWidth();

	}

	/**
	 * Inflates the agreement panel and wires its views; it runs from the initialization task's
	 * onPostExecute, so the layout is set only after the background lookup ends. The center button
	 * is hidden and the two-button row shown; agree starts CreateNewAccountTask with the same
	 * arguments as the optional-update skip.
	 */
	public void initializeView() {
		setContentView(R.layout.eula);

		eulaTermsConditionsTV = (TextView) findViewById(R.id.eulaTermsConditionsTV);
		eulaTermsConditionsTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(2003);
				return;
			}
		});

		centerButton = (Button) findViewById(R.id.panelCenterButton);
		centerButton.setVisibility(View.INVISIBLE);

		twoButtonLayout = (RelativeLayout) findViewById(R.id.twoButtonLayout);
		twoButtonLayout.setVisibility(View.VISIBLE);

		agreeButton = (Button) findViewById(R.id.panelRightButton);
		agreeButton.setText(R.string.eulaAcceptButtonTV2);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createNewAcctTask = new CreateNewAccountTask(Eula.this, baSrvcMgrClntHlpr);
				createNewAcctTask.execute(null, null, "true");
			}
		});

		skipButton = (Button) findViewById(R.id.panelLeftButton);
		if (fromSetUpWizard) {
			skipButton.setText(R.string.eulaSkipButtonTV);
		} else {
			skipButton.setText(R.string.cancelLabel);
		}

		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skipping or cancelling still reports RESULT_OK to the caller.
				Eula.this.setResult(Activity.RESULT_OK);
				Eula.this.finish();
			}
		});

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		BAUtility.clearTopActivities(ctx);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intnt = getIntent();
		if( intnt != null ) {
			String actn = intnt.getAction();
			// The match ignores case; a missing or different action leaves fromSetUpWizard as it
			// was.
			if( actn != null && actn.equalsIgnoreCase("com.sncr.action.BAEULA")) {
				fromSetUpWizard = true;
			}
		}

		// Skipped while the uninstall dialog is showing. Otherwise, when no task is running, it
		// repeats on each resume until a manager has been obtained.
		if (!hasToBeUninstalled && (this.baSyncManager == null)
				&& (atsk == null || atsk.getStatus() == AsyncTask.Status.FINISHED)) {
			atsk = new EulaServicesInitializationTask();
			atsk.execute();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Dialog _dialog = null;

		switch (id) {
		case 1000:
		case 1100:
			// Ids 1000 and 1100 share one builder and differ only in their message; the uninstall
			// button starts the system uninstall screen for the package named in the URI.
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			lBuilder.setCancelable(false);
			if (id == 1100) {
				lBuilder.setMessage(getString(R.string.preinstalledModelMessage));
			}
			else {
				lBuilder.setMessage(getString(R.string.invalidModelMessage));
			}
			lBuilder.setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String deletePackage = "package:com.torsavio.android.sync.baclient";
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse(deletePackage));
					startActivity(uninstallIntent);
				}
			});
			dialog = lBuilder.create();

			break;

		case 1600:

			AlertDialog.Builder mandUpdateDlg = new AlertDialog.Builder(this);
			mandUpdateDlg.setTitle(getResources().getString(R.string.mandatoryUpdateTV));
			mandUpdateDlg.setMessage(getResources().getString(R.string.UpdateTXT))
			.setCancelable(true)
			.setPositiveButton(R.string.centerButtonDefaultText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					System.out.println("Mandatory software update ");
					try {
						dialog.dismiss();
						// With no update URL the button only dismisses the dialog; if starting the
						// viewer throws, the error is printed and dialog 5 is requested.
						if (updateUrl != null) {
							Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
							startActivity(appIntent);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showDialog(5);
					}
				}
			});

			dialog = mandUpdateDlg.create();
			break;

		case 1700:

			AlertDialog.Builder optUpdateDlg = new AlertDialog.Builder(this);
			optUpdateDlg.setTitle(getResources().getString(R.string.optionalUpdateTV));
			optUpdateDlg.setMessage(getResources().getString(R.string.UpdateTXT))
			.setCancelable(false)
			.setPositiveButton(R.string.skipButtonTV, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Marks the optional update as skipped and restarts account creation the same
					// way the agree button does.
					skipOptionalUpdate = true;
					createNewAcctTask = new CreateNewAccountTask(Eula.this, baSrvcMgrClntHlpr);
					createNewAcctTask.execute(null, null, "true");
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.centerButtonDefaultText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					System.out.println("=========Optional software update ");
					try {
						dialog.dismiss();
						if (updateUrl != null) {

							Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
							startActivity(appIntent);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showDialog(5);
					}
				}
			});

			dialog = optUpdateDlg.create();
			break;

		case 2003:

			AlertDialog.Builder termsConditionsDlg = new AlertDialog.Builder(this);
			termsConditionsDlg.setTitle(getResources().getString(R.string.eulaTermsConditionsTXT));
			termsConditionsDlg.setMessage(getResources().getString(R.string.eulaAcceptDialogTXT))
			.setCancelable(true)
			.setPositiveButton(R.string.closeLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						dialog.dismiss();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}
			});

			dialog = termsConditionsDlg.create();
			break;

		default:
			dialog = null;
		}

		if ( dialog != null ) {
			// Applied to each dialog built above, so the setCancelable(true) on 1600 and 2003 is
			// overridden; every dialog also gets a DialogsKeyListener for key handling.
			dialog.setCancelable( false );
			dialog.setOnKeyListener( new DialogsKeyListener() );
		}
		_dialog = dialog;
		return _dialog;

	}

	private class EulaServicesInitializationTask extends AsyncTask<Void, Void, BASyncManager> {

		/**
		 * Stores the manager directly into baSyncManager and returns null. Errors are logged and
		 * then shown on the UI thread: a BAException or other Exception gets a dialog whose button
		 * dismisses it and finishes the activity, while any other Throwable is wrapped in an
		 * Exception and shown without that listener.
		 */
		@Override
		protected BASyncManager doInBackground(Void... params) {
			BASyncManager retVal = null;
			try {
				baSyncManager = Eula.this.baSrvcMgrClntHlpr.getBASyncManager(true);
			} catch (final Throwable bae) {

				Log.e(TAG, "Eula", bae);
				runOnUiThread(new Runnable() {
					public void run() {
						// Display an error dialog.
						if (bae instanceof BAException) {
							errorDisplayer.showErrorDialog((BAException) bae,
									new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0, int arg1) {
									// dismiss the dialog and finish the activity.
									errorDisplayer.getErrorDialog().dismiss();
									Eula.this.finish();
								}

							});
						} else if (bae instanceof Exception) {
							errorDisplayer.showErrorDialog((Exception) bae, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0, int arg1) {
									// dismiss the dialog and finish the
									// activity.
									errorDisplayer.getErrorDialog().dismiss();
									Eula.this.finish();
								}
							});

						} else {
							errorDisplayer.showErrorDialog(new Exception(bae));
						}
					}
				});
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(BASyncManager baSyncMgr) {

			// Runs after a failed lookup too, so the panel is inflated behind any error dialog; it
			// then enables the center button that initializeView made invisible.
			initializeView();

			centerButton.setEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For request codes 300 and 200, an OK result is handed to this activity's caller and the
		// activity finishes, while any other result re-enables the center button; other request
		// codes are ignored.
		if ((requestCode == 300) || (requestCode == 200)) {
			if (resultCode == RESULT_OK) {
				this.setResult(resultCode, data);
				this.finish();
			} else {
				centerButton.setEnabled(true);
			}

		}
	}

	@Override
	protected void onDestroy()
	{
		// The manager reference is dropped before unbinding; unbind failures, including the null
		// helper left when onCreate returned early, are swallowed so super.onDestroy still runs.
		this.baSyncManager = null;
		try {
			this.baSrvcMgrClntHlpr.unbindBASyncManager();
		}
		catch (Throwable t) {

		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i("event", event + "*" + event.getCharacters() + "*" + keyCode + "*" + event.getFlags() + "*"
				+ event.getDisplayLabel() + "*" + event.isAltPressed() + "*" + event.isShiftPressed() + "*"
				+ event.isSymPressed() + "*" + event.isTracking());

		// The back key is only logged, not consumed, so the default handling still follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(getClass().getName(), "back button pressed");
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean dispatchTouchEvent(MotionEvent event)
	{

		// Only ACTION_DOWN counts, so each tap adds one digit; the event is always passed on, so
		// the views still receive it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			if (checkDebugMode(event.getX(), event.getY())) {
				Intent actintent = new Intent(ctx, DebugPanelActivity.class);
				actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ctx.startActivity(actintent);

			}
		}

		return super.dispatchTouchEvent(event);
	}

	/*
	 * Records which screen quadrant was touched (1: top-left, 2: top-right,
	 * 3: bottom-left, 4: bottom-right) and returns true once the touches
	 * form DEBUG_CODE. A wrong touch resets the sequence.
	 */

	private boolean checkDebugMode(float x, float y)
	{
		boolean matched = false;

		// For a 480 by 800 screen the halves are 240 and 400, so a tap at (300, 100) adds 2 and a
		// tap at (100, 500) adds 3.
		if( x < (screenWidth >> 1) && y < (screenHeight >> 1)) {
			debugString += "1";
		} else if (x >= (screenWidth >> 1) && y < (screenHeight >> 1)) {
			debugString += "2";
		} else if (x < (screenWidth >> 1) && y >= (screenHeight >> 1)) {
			debugString += "3";
		} else if( x >= (screenWidth >> 1) && y >= (screenHeight >> 1)) {
			debugString += "4";
		}

		// The buffer is compared with the prefix of DEBUG_CODE of the same length; both a full
		// match and a mismatch clear it, so it never grows past that length and substring stays in
		// range.
		if( debugString.equals( DEBUG_CODE.substring( 0, debugString.length()))) {
			if( debugString.equals( DEBUG_CODE )) {
				matched = true;
				debugString = "";
			}
		} else {
			debugString = "";
		}

		return matched;
	}
}
