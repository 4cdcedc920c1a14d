/*
 * Opens the platform contact editor for a contact under the app's account type. The contact is
 * either an existing one named by an ACTION_EDIT intent or a new raw contact that this activity
 * inserts for ACTION_INSERT. onStart checks that an account of that type exists, picks the case
 * and hands the raw contact id and a request code to EditContactsTask. That task finds the
 * aggregate contact, blanks the account type on the app's raw contacts, starts the editor and then
 * writes the type back. onActivityResult and onDestroy share contactId and blackNewContactAdded
 * with onStart, so a newly inserted raw contact is deleted when creation is cancelled or when the
 * activity is destroyed before a result arrives.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.Vector;

public class EditBAContactActivity extends Activity {
	/**
	 * Dialog id for onCreateDialog; EDIT_CONTACT has the same value 1, but it is a request code
	 * and is never passed to showDialog.
	 */
	private static final int				NO_ACCOUNT_DLG				= 1;
	/**
	 * Request codes passed as params[1] to EditContactsTask, which forwards them to
	 * startActivityForResult; onActivityResult deletes the new raw contact only for
	 * CREATE_CONTACT.
	 */
	private static final int				EDIT_CONTACT				= 1;
	private static final int				CREATE_CONTACT				= 2;

	private BASyncManagerClientHelper		baSrvcMgrClntHlpr;

	/**
	 * Outer instance under a plain name so the dialog listener and EditContactsTask can reach the
	 * activity.
	 */
	EditBAContactActivity ctx = this;
	/**
	 * Raw contact id being edited or created; 0 means none, and onActivityResult and onDestroy
	 * test for a positive value before deleting.
	 */
	private long							contactId = 0;
	/**
	 * True from the insert in onStart until onActivityResult or onDestroy clears it; it keeps a
	 * later onStart from inserting a second raw contact.
	 */
	private boolean									blackNewContactAdded		= false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("Oncreate");
		this.baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);

		try {
			// A failure to reach the sync manager is ignored; apart from this call, the helper is
			// only used for the unbind in onDestroy.
			this.baSrvcMgrClntHlpr.getBASyncManager();
		} catch (BAException e) {
		}
	}


	@Override
	protected void onStart() {

		super.onStart();
		// Runs on every start, so returning to this activity repeats the account check and the
		// edit or insert branch.
		AccountManager am = AccountManager.get(this.getApplicationContext());
		Account[] baAccounts = am.getAccountsByType(this.getString(R.string.account_type));
		if(baAccounts != null && baAccounts.length !=0)
		{
			Intent intent = this.getIntent();
			String action = intent.getAction();

			if (Intent.ACTION_EDIT.equals(action))
			{
				Uri data = intent.getData();
				// The last path segment of the intent data is taken as a raw contact id, and the
				// task only runs when it is positive.
				contactId = ContentUris.parseId(data);

				if (contactId > 0)
				{
					// ask for aggr id
					// start editing the contact
					new EditContactsTask().execute(contactId, (long) EDIT_CONTACT);
				}
			}
			else if (Intent.ACTION_INSERT.equals(action) && !blackNewContactAdded)
			{
				// create new contact in Black, ask for aggr id
				// start creating the contact
				ContentValues values=new ContentValues();
				// A row with only account type and name creates an empty raw contact under the
				// app's account; its id, taken from the returned URI, becomes contactId so it can
				// be deleted later.
				values.put("account_type", ctx.getString(R.string.account_type));
				values.put("account_name",ctx.getString(R.string.account_name));
				Uri personUri = this.getContentResolver().insert(RawContacts.CONTENT_URI, values);
				blackNewContactAdded	= true;
				contactId = ContentUris.parseId(personUri);
				new EditContactsTask().execute(contactId, (long) CREATE_CONTACT);
			}
		}
		else
		{
			showDialog(NO_ACCOUNT_DLG);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}




	private class EditContactsTask extends AsyncTask<Long, Void, Void>{

		/**
		 * Takes params[0] as a raw contact id and params[1] as a request code. It finds the raw
		 * contacts joined to it by an aggregation exception, blanks the account type of those
		 * owned by the app, opens the editor on the aggregate contact, waits two seconds and then
		 * writes the account type back.
		 */
		@Override
		public Void doInBackground(Long... params) {

			long rawContactId_1	= 0;
			long rawContactId_2	= 0;

			// check if this contactId is already part of aggregation
			String where = ContactsContract.AggregationExceptions.RAW_CONTACT_ID1 + "=" + params[0] + " or " +
					"raw_contact_id2=" + params[0];

			System.out.println("----- where clause1->" + where);

			// Only the first matching exception row is read, so at most one partner raw contact is
			// picked up.
			Cursor contrctCursor = EditBAContactActivity.this.ctx.getContentResolver().query(ContactsContract.AggregationExceptions.CONTENT_URI,
					null, where, null, null);

			if(contrctCursor.moveToNext()){
				rawContactId_1 = contrctCursor.getLong(contrctCursor.getColumnIndexOrThrow(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1));
				rawContactId_2 = contrctCursor.getLong(contrctCursor.getColumnIndexOrThrow(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2));
			}

			contrctCursor.close();

			// Without an exception row both ids are still 0, so for raw contact 42 the filter
			// becomes _id in (42, 0); with a row pairing 42 and 57 it becomes _id in (42, 57).
			if(rawContactId_1 == 0){
				rawContactId_1= params[0];
			}

			where = RawContacts._ID +" in (" + rawContactId_1 + ", " + rawContactId_2 + ")";

			System.out.println("----- where clause2->" + where);

			contrctCursor = EditBAContactActivity.this.ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					null, where, null, null);

			Vector<Long> baContactIds = new Vector<Long>(2);

			String acctype;
			long ctId;
			long rawCtId;
			while(contrctCursor.moveToNext()){

				ctId	= contrctCursor.getLong(contrctCursor.getColumnIndex(RawContacts.CONTACT_ID));
				rawCtId	= contrctCursor.getLong(contrctCursor.getColumnIndex(RawContacts._ID));
				acctype = contrctCursor.getString(contrctCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
				// params[0] is overwritten with each row's aggregate CONTACT_ID, so after the loop
				// it holds the last row's value; if no row matched, it still holds the raw contact
				// id.
				params[0] = ctId;

				// Rows with a null or different account type are left unchanged; only the app's
				// own raw contacts are recorded and altered.
				if(acctype == null || !acctype.equals(EditBAContactActivity.this.ctx.getString(R.string.account_type))){
					// non-BA person found from aggr
				} else {	// BA person

					baContactIds.add(rawCtId);

					// remove BA account
					ContentValues values=new ContentValues();
					values.put("account_type", "");
					// The row is updated by its id; the ids collected in baContactIds drive the
					// loop after the editor launch that writes the type back.
					EditBAContactActivity.this.ctx.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, RawContacts._ID+"=" + rawCtId, null);
				}

			}

			contrctCursor.close();

			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, params[0]);
			// params[1] becomes the request code, so the editor's result comes back to
			// onActivityResult.
			EditBAContactActivity.this.ctx.startActivityForResult(new Intent(Intent.ACTION_EDIT, contactUri), params[1].intValue());
			// The account type is written back only after this pause, so the editor starts while
			// those raw contacts carry the blank type.
			try {Thread.sleep(2000);} catch (Exception e){}

			// add BA account
			for(long bcontctId : baContactIds){
				ContentValues values=new ContentValues();
				values.put("account_type", EditBAContactActivity.this.ctx.getString(R.string.account_type));
				EditBAContactActivity.this.ctx.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, RawContacts._ID+"=" + bcontctId, null);
			}

			return (Void)null;
		}

		@Override
		public void onPostExecute(final Void Void){
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("========= reqCode=" + requestCode + ", resCode=" + resultCode + ", contactID=" + this.contactId);
		// Only a cancelled creation deletes the raw contact inserted in onStart; a cancelled edit,
		// or any other result, leaves the data alone.
		if(requestCode == CREATE_CONTACT && resultCode == RESULT_CANCELED && contactId > 0)
		{
			Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId);
			this.getContentResolver().delete(rawContactUri, null, null);
		}
		// Every result clears the state and finishes, so the onDestroy that follows finds the flag
		// false and deletes nothing more.
		contactId =	0;
		blackNewContactAdded	= false;
		this.finish();
	}



	/**
	 * Only NO_ACCOUNT_DLG yields a dialog; it can only be closed by its button, which finishes the
	 * activity, and any other id returns null.
	 */
	protected Dialog onCreateDialog(int dlgId) {

		Dialog dialog;

		switch (dlgId) {

		case NO_ACCOUNT_DLG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.account_not_exist_error);
			builder.setCancelable(false)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ctx.finish();
				}
			});
			dialog = builder.create();
		}
		break;

		default:
			dialog = null;
		break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		System.out.println(" -------------destryoed----------");
		try	{
			// The flag is still true here only when no editor result arrived first; the inserted
			// raw contact is then removed, and any failure is swallowed so the unbind below still
			// runs.
			if (blackNewContactAdded && this.contactId > 0) {
				Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, this.contactId);
				this.getContentResolver().delete(rawContactUri, null, null);
				blackNewContactAdded	= false;
				this.contactId		= 0;

				System.out.println(" -------------destryoed-deleted");

			}
		} catch (Throwable e)	{
		}

		try {
			this.baSrvcMgrClntHlpr.unbindBASyncManager();
		}
		catch (Throwable t) {
			;
		}
	}
}
