/*
 * Runs an account authenticator as a bound service for the system's account manager. onCreate
 * builds one Authenticator, and onBind hands its binder to every client. Only addAccount does
 * work: it returns an intent for a screen instead of creating an account itself, and every other
 * operation returns null.
 */
package com.torsavio.android.sync.baclient.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.torsavio.android.sync.baclient.activity.BAAccountExists;
import com.torsavio.android.sync.baclient.activity.Eula;

/**
 * The account authenticator of this app's account type (res/xml/authenticator.xml). Adding an
 * account from the system's account settings opens the license screen, which creates the account,
 * or the notice that the account exists when the phone holds one already.
 */
public class BAAuthenticatorService extends Service
{

	private Authenticator authenticator;

	@Override
	public void onCreate()
	{
		// One instance per service lifetime, so all binds share the same authenticator binder.
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator
	{

		private final Context context;

		Authenticator(Context context)
		{
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
		{
			// Any account of the requested type counts, so a second add shows BAAccountExists;
			// with none, Eula opens.
			boolean exists = AccountManager.get(context).getAccountsByType(accountType).length > 0;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, context, exists ? BAAccountExists.class : Eula.class);
			// The opened screen receives the response through which the account manager's caller
			// is answered.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			// A bundle holding KEY_INTENT makes the account manager launch that screen rather than
			// treat the request as finished.
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			// Returns null here and in all the operations below, since none of them is handled.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options)
		{
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options)
		{
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			return null;
		}
	}
}
