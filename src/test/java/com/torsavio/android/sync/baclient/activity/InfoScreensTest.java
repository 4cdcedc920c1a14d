/*
 * Checks BAMain's menu targets and the account-exists notice in plain Robolectric, without the
 * Phone stub. fromMenu() builds BAMain, clicks a menu item and returns the intent it started. That
 * intent then starts AboutBAApp or HelpBAApp. addAccount() binds BAAuthenticatorService and calls
 * addAccount on its binder, returning the KEY_INTENT of the answer. assertNotice() starts
 * BAAccountExists with an intent, checks the dialog message, and closes the dialog.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.service.BAAuthenticatorService;
import com.torsavio.android.sync.vzbuaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * About and Help from BAMain's menu, each closed by its button; the notice that
 * an account exists, as the authenticator answers Add account once the phone holds one, in its
 * two forms.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest
{
	@Test
	public void aboutFromMenuShowsNumberAndVersion()
	{
		// The stored "5551234567" must show as "+ 1 (555) 123-4567": a leading 1, then the digits
		// split 3, 3 and 4.
		RuntimeEnvironment.getApplication().getSharedPreferences("BA_APP_PREFERENCES", 0).edit()
				.putString("MOBILE_NUMBER", "5551234567").commit();
		// Menu item 3 is expected to start About.
		AboutBAApp about = Robolectric.buildActivity(AboutBAApp.class, fromMenu(3)).setup().get();
		assertEquals("Mobile number: + 1 (555) 123-4567", text(about, R.id.mdnnumber));
		assertEquals("Version 1.0", text(about, R.id.version));
		about.findViewById(R.id.panelCenterButton).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutWithoutStoredNumberHidesTheNumber()
	{
		// With no stored number and no intent, the number view is GONE while the version still
		// shows.
		AboutBAApp about = Robolectric.buildActivity(AboutBAApp.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.mdnnumber).getVisibility());
		assertEquals("Version 1.0", text(about, R.id.version));
	}

	@Test
	public void helpFromMenuClosesByItsButton()
	{
		// Menu item 4 is expected to start Help, titled with help_menu_option.
		HelpBAApp help = Robolectric.buildActivity(HelpBAApp.class, fromMenu(4)).setup().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.help_menu_option), help.getTitle().toString());
		help.findViewById(R.id.panelCenterButton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void accountExistsNoticeAndOtherAppVariant() throws Exception
	{
		String type = RuntimeEnvironment.getApplication().getString(R.string.account_type);
		// Before any account of the type exists, the answer points to Eula.
		assertEquals(Eula.class.getName(), addAccount(type).getComponent().getClassName());
		// After an account of the type is added, the same request points to BAAccountExists with
		// the account_exists_error message.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("15551234567", type), null, null);
		Intent notice = addAccount(type);
		assertEquals(BAAccountExists.class.getName(), notice.getComponent().getClassName());
		assertNotice(notice, R.string.account_exists_error);
		// The AnotherBAApp extra switches the notice to another_app_exists_error.
		assertNotice(new Intent().putExtra("AnotherBAApp", true), R.string.another_app_exists_error);
	}

	/** The intent the app's authenticator answers when an account of its type is to be added. */
	private static Intent addAccount(String type) throws Exception
	{
		// The one-slot array lets the anonymous callback hand its Bundle out. If onError is called
		// instead, the slot stays null and the read below throws.
		final Bundle[] answer = new Bundle[1];
		// The account manager is the authenticator's only caller.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// asInterface on a binder from this process returns the local Stub, so addAccount and its
		// callback run on this thread before the answer is read.
		IBinder binder = Robolectric.buildService(BAAuthenticatorService.class).create().get().onBind(null);
		IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub()
		{
			public void onResult(Bundle value) { answer[0] = value; }
			public void onRequestContinued() {}
			public void onError(int code, String message) {}
		}, type, null, null, new Bundle());
		return answer[0].getParcelable(AccountManager.KEY_INTENT);
	}

	private static void assertNotice(Intent intent, int message)
	{
		// The bare intent from the second call has no component, so setClass sets one before the
		// activity is built.
		intent.setClass(RuntimeEnvironment.getApplication(), BAAccountExists.class);
		BAAccountExists notice = Robolectric.buildActivity(BAAccountExists.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(notice.getString(message), Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the work queued by the click before the finishing check.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notice.isFinishing());
	}

	/** The intent that BAMain starts for its menu item. */
	private static Intent fromMenu(int item)
	{
		// The activity is only created, which is enough for a menu click. destroy releases it once
		// the started intent has been taken.
		ActivityController<BAMain> controller = Robolectric.buildActivity(BAMain.class).create();
		Shadows.shadowOf(controller.get()).clickMenuItem(item);
		// getNextStartedActivity gives null when the click started nothing.
		Intent started = Shadows.shadowOf(controller.get()).getNextStartedActivity();
		controller.destroy();
		return started;
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
