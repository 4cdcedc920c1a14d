/*
 * Drives the app's contact-edit screen with the Phone stub. Each test calls Phone.setUp first,
 * then sends an ACTION_EDIT or ACTION_INSERT intent for raw contacts. editor() waits for the
 * intent the screen starts, column() reads single raw-contact columns back, and receiveResult
 * hands the editor's answer to the screen. The account-type checks depend on order: the type is
 * read blank right after the editor starts, and then the test waits until the type returns. The
 * last test has no app account, so a dialog appears and no editor is ever started.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.vzbuaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Phone;

/**
 * Editing or inserting a contact of the app's account opens the phone's contact editor,
 * with the account's type blanked while the editor starts so that it takes the contact as its
 * own, then restored; an insert the person cancels is deleted again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditContactJobTest
{
	@Test
	public void editOpensTheEditorWithTheAccountTypeBlankedThenRestoresIt()
	{
		Phone.setUp();
		// The same id is used for the raw-contact URI sent in and for the Contacts URI the editor
		// is expected to receive.
		final long id = Phone.addContact("Ann", "Lee", "5551234");
		Activity edit = Phone.show(new Intent(Intent.ACTION_EDIT)
				.setDataAndType(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), RawContacts.CONTENT_ITEM_TYPE));
		Intent editor = editor();
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), editor.getData());
		// This read must come straight after editor() and before the wait below. Once the type is
		// restored, this assertion can no longer hold.
		assertEquals("", column(id, RawContacts.ACCOUNT_TYPE));
		Phone.until("account type back", 5000, () -> type().equals(column(id, RawContacts.ACCOUNT_TYPE)));
		// Delivers RESULT_OK as the editor's answer to the screen. A saved edit finishes the
		// screen and leaves the row undeleted.
		Shadows.shadowOf(edit).receiveResult(editor, Activity.RESULT_OK, null);
		assertTrue(edit.isFinishing());
		// The value is compared as the string "0" because column() reads every value with
		// getString.
		assertEquals("0", column(id, RawContacts.DELETED));
	}

	@Test
	public void insertAddsAnEmptyContactThatACancelRemoves()
	{
		Phone.setUp();
		// Insert needs the app's account registered. The last test covers the screen without one.
		AccountManager.get(Phone.app()).addAccountExplicitly(Phone.account(), null, null);
		Activity insert = Phone.show(new Intent(Intent.ACTION_INSERT).setDataAndType(RawContacts.CONTENT_URI, RawContacts.CONTENT_TYPE));
		Intent editor = editor();
		// The test never inserts this row itself, so the new raw contact's id comes from the
		// editor's data URI.
		final long id = ContentUris.parseId(editor.getData());
		assertEquals(Phone.app().getString(R.string.account_name), column(id, RawContacts.ACCOUNT_NAME));
		Phone.until("account type back", 5000, () -> type().equals(column(id, RawContacts.ACCOUNT_TYPE)));
		// A cancel must mark the placeholder deleted. The row is still readable afterwards, so
		// DELETED reads "1".
		Shadows.shadowOf(insert).receiveResult(editor, Activity.RESULT_CANCELED, null);
		assertEquals("1", column(id, RawContacts.DELETED));
	}

	@Test
	public void comingBackFromTheInsertEditorAddsNoSecondContact()
	{
		Phone.setUp();
		AccountManager.get(Phone.app()).addAccountExplicitly(Phone.account(), null, null);
		// Built with an ActivityController rather than Phone.show, so the test can step the
		// lifecycle by hand.
		ActivityController<EditBAContactActivity> insert = Robolectric.buildActivity(EditBAContactActivity.class,
				new Intent(Intent.ACTION_INSERT).setDataAndType(RawContacts.CONTENT_URI, RawContacts.CONTENT_TYPE)).setup();
		Intent editor = editor();
		final long id = ContentUris.parseId(editor.getData());
		Phone.until("account type back", 5000, () -> type().equals(column(id, RawContacts.ACCOUNT_TYPE)));
		// the editor covers the screen; the person saves and comes back to it
		insert.pause().stop().restart();
		Shadows.shadowOf(insert.get()).receiveResult(editor, Activity.RESULT_OK, null);
		insert.resume();
		// Counts the undeleted rows under the app's account name. Exactly one placeholder is
		// allowed.
		Cursor c = Phone.app().getContentResolver().query(RawContacts.CONTENT_URI, null,
				RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.DELETED + "=0", new String[] { Phone.app().getString(R.string.account_name) }, null);
		assertEquals("placeholder contacts", 1, c.getCount());
		c.close();
		assertTrue(insert.get().isFinishing());
	}

	@Test
	public void withoutTheAppsAccountTheScreenSaysSoAndCloses()
	{
		Phone.setUp();
		Activity edit = Phone.show(new Intent(Intent.ACTION_EDIT)
				.setDataAndType(ContentUris.withAppendedId(RawContacts.CONTENT_URI, 1), RawContacts.CONTENT_ITEM_TYPE));
		AlertDialog dialog = (AlertDialog) Phone.dialog();
		assertEquals(Phone.app().getString(R.string.account_not_exist_error), Shadows.shadowOf(dialog).getMessage().toString());
		// The neutral button dismisses the dialog. Phone.step lets the queued work run before the
		// finishing check.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Phone.step();
		assertTrue(edit.isFinishing());
		// No editor or other activity was started.
		assertTrue(Phone.others.isEmpty());
	}

	private static String type()
	{
		return Phone.app().getString(R.string.account_type);
	}

	/** The phone's contact editor, once the app has started it. */
	private static Intent editor()
	{
		// Waits up to 5000 for the first intent in Phone.others. The intent must be ACTION_EDIT
		// even when the screen was opened for insert.
		Phone.until("editor started", 5000, () -> !Phone.others.isEmpty());
		Intent editor = Phone.others.get(0);
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		return editor;
	}

	private static String column(long rawContactId, String column)
	{
		// Queries the one raw contact with a single-column projection. The result of moveToFirst
		// is not checked, so a missing row fails in getString. The finally block closes the cursor
		// on both paths.
		Cursor c = Phone.app().getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
				new String[] { column }, null, null, null);
		try
		{
			c.moveToFirst();
			return c.getString(0);
		}
		finally
		{
			c.close();
		}
	}
}
