package stubs.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), backed by an
 * in-memory SQLite database, with the ContactsContract tables the app uses: raw_contacts, data
 * (read with its raw contact's contact_id, account_name and account_type), groups and
 * aggregation_exceptions, each also by row id. Every live raw contact is its own aggregate
 * contact (contact_id). As ContactsContract documents: a raw contact's VERSION rises when it or its
 * data change, once per transaction (an applyBatch is one), and not in the transaction that
 * inserted it; DIRTY is set on changes unless the URI carries CALLER_IS_SYNCADAPTER; a delete
 * without that parameter only sets DELETED and takes the raw contact out of its aggregate (groups:
 * DELETED), while the sync adapter's delete removes the rows, a raw contact with its data. When an
 * account is removed from the phone, its raw contacts, their data and its groups go with it.
 */
public class ContactsProvider extends ContentProvider implements OnAccountsUpdateListener {

	private static final int RAW_CONTACTS = 0, RAW_CONTACT = 1, DATA = 2, DATUM = 3, GROUPS = 4, GROUP = 5,
			AGGREGATION_EXCEPTIONS = 6;
	/** What each URI reads from; data is read through a view with its raw contact's columns. */
	private static final String[] READ = { "raw_contacts", "raw_contacts", "view_data", "view_data",
			"contact_groups", "contact_groups", "aggregation_exceptions" };

	private static final String[] SCHEMA = {
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
					+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
					+ " starred INTEGER NOT NULL DEFAULT 0, send_to_voicemail INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
					+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
					+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
					+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
					+ " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
			"CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
					+ " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type"
					+ " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id",
			"CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
					+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, title TEXT,"
					+ " group_visible INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " type INTEGER NOT NULL DEFAULT 0, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)" };

	private final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	// the transaction in progress: its depth and the raw contacts it inserted, changed, dirtied
	private int depth;
	private final Set<Long> inserted = new HashSet<Long>();
	private final Set<Long> changed = new HashSet<Long>();
	private final Set<Long> dirtied = new HashSet<Long>();
	private boolean contactsChanged;
	private boolean groupsChanged;
	/** The phone's accounts at the last update. */
	private final Set<Account> accounts = new HashSet<Account>();

	/** Creates the provider and registers it for com.android.contacts in the current test. */
	public static ContactsProvider install() {
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		String a = ContactsContract.AUTHORITY;
		uris.addURI(a, "raw_contacts", RAW_CONTACTS);
		uris.addURI(a, "raw_contacts/#", RAW_CONTACT);
		uris.addURI(a, "data", DATA);
		uris.addURI(a, "data/#", DATUM);
		uris.addURI(a, "groups", GROUPS);
		uris.addURI(a, "groups/#", GROUP);
		uris.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
		db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA)
			db.execSQL(sql);
		AccountManager.get(getContext()).addOnAccountsUpdatedListener(this, null, true);
		return true;
	}

	@Override
	public synchronized void onAccountsUpdated(Account[] current) {
		Set<Account> removed = new HashSet<Account>(accounts);
		removed.removeAll(Arrays.asList(current));
		accounts.removeAll(removed);
		accounts.addAll(Arrays.asList(current));
		for (Account a : removed) {
			String[] args = { a.name, a.type };
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name = ? AND account_type = ?)", args);
			db.delete("raw_contacts", "account_name = ? AND account_type = ?", args);
			db.delete("contact_groups", "account_name = ? AND account_type = ?", args);
		}
		if (!removed.isEmpty()) {
			getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(Groups.CONTENT_URI, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private int match(Uri uri) {
		int m = uris.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	/** The selection, narrowed to the row id for an item URI (the odd codes). */
	private static String where(int m, String selection) {
		if (m % 2 == 0)
			return selection;
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, int m, String[] selectionArgs) {
		if (m % 2 == 0)
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = Long.toString(ContentUris.parseId(uri));
		if (n > 0)
			System.arraycopy(selectionArgs, 0, all, 1, n);
		return all;
	}

	private static boolean syncAdapter(Uri uri) {
		return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int m = match(uri);
		return db.query(READ[m], projection, where(m, selection), args(uri, m, selectionArgs), null, null, sortOrder);
	}

	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		begin();
		boolean ok = false;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			ok = true;
			return results;
		} finally {
			end(ok);
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int m = match(uri);
		boolean sa = syncAdapter(uri);
		begin();
		boolean ok = false;
		try {
			Uri result;
			if (m == RAW_CONTACTS) {
				ContentValues v = new ContentValues(values);
				if (!sa)
					v.put(RawContacts.DIRTY, 1);
				long id = db.insertOrThrow("raw_contacts", null, v);
				db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
				inserted.add(id);
				contactsChanged = true;
				result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
			} else if (m == DATA) {
				long id = db.insertOrThrow("data", null, values);
				touched(values.getAsLong(Data.RAW_CONTACT_ID), sa);
				result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			} else if (m == GROUPS) {
				ContentValues v = new ContentValues(values);
				if (!sa)
					v.put(Groups.DIRTY, 1);
				groupsChanged = true;
				result = ContentUris.withAppendedId(Groups.CONTENT_URI, db.insertOrThrow("contact_groups", null, v));
			} else {
				throw new IllegalArgumentException("Cannot insert into " + uri);
			}
			ok = true;
			return result;
		} finally {
			end(ok);
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return change(uri, values, selection, selectionArgs);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return change(uri, null, selection, selectionArgs);
	}

	/** An update with values, else a delete, of the rows the URI and selection pick. */
	private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int m = match(uri);
		boolean sa = syncAdapter(uri);
		begin();
		boolean ok = false;
		try {
			// data rows are picked through the view, as a selection may name its raw contact's columns
			List<long[]> rows = new ArrayList<long[]>();
			Cursor c = db.query(READ[m], new String[] { "_id", m == DATA || m == DATUM ? "raw_contact_id" : "_id" },
					where(m, selection), args(uri, m, selectionArgs), null, null, null);
			try {
				while (c.moveToNext())
					rows.add(new long[] { c.getLong(0), c.getLong(1) });
			} finally {
				c.close();
			}
			for (long[] row : rows) {
				Object[] id = { row[0] };
				String[] idArg = { Long.toString(row[0]) };
				switch (m) {
				case RAW_CONTACTS:
				case RAW_CONTACT:
					if (values != null) {
						db.update("raw_contacts", values, "_id = ?", idArg);
					} else if (sa) {
						db.delete("data", "raw_contact_id = ?", idArg);
						db.delete("raw_contacts", "_id = ?", idArg);
						contactsChanged = true;
						continue;
					} else {
						db.execSQL("UPDATE raw_contacts SET deleted = 1, contact_id = NULL WHERE _id = ?", id);
					}
					touched(row[0], sa);
					break;
				case DATA:
				case DATUM:
					if (values != null)
						db.update("data", values, "_id = ?", idArg);
					else
						db.delete("data", "_id = ?", idArg);
					touched(row[1], sa);
					break;
				case GROUPS:
				case GROUP:
					if (values != null)
						db.update("contact_groups", values, "_id = ?", idArg);
					else if (sa)
						db.delete("contact_groups", "_id = ?", idArg);
					else
						db.execSQL("UPDATE contact_groups SET deleted = 1 WHERE _id = ?", id);
					if (values != null || !sa)
						db.execSQL("UPDATE contact_groups SET version = version + 1" + (sa ? "" : ", dirty = 1")
								+ " WHERE _id = ?", id);
					groupsChanged = true;
					break;
				default:
					throw new IllegalArgumentException("Cannot change " + uri);
				}
			}
			ok = true;
			return rows.size();
		} finally {
			end(ok);
		}
	}

	private void touched(Long rawContactId, boolean syncAdapter) {
		changed.add(rawContactId);
		if (!syncAdapter)
			dirtied.add(rawContactId);
		contactsChanged = true;
	}

	private void begin() {
		if (depth++ == 0) {
			db.beginTransaction();
			inserted.clear();
			changed.clear();
			dirtied.clear();
			contactsChanged = false;
			groupsChanged = false;
		}
	}

	/** Ends an operation; the outermost one commits, or rolls back if anything failed. */
	private void end(boolean ok) {
		if (--depth > 0)
			return;
		try {
			if (ok) {
				changed.removeAll(inserted);
				for (Long id : changed)
					db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] { id });
				for (Long id : dirtied)
					db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id = ?", new Object[] { id });
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}
		if (ok && contactsChanged)
			getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
		if (ok && groupsChanged)
			getContext().getContentResolver().notifyChange(Groups.CONTENT_URI, null);
	}
}
