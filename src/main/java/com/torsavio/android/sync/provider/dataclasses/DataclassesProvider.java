/*
 * Serves the three dataclasses tables through a ContentProvider on one writable database opened in
 * onCreate. Collection URIs (dataclasses, settings, stats) and single-row URIs (a dataclass by
 * name, a settings or stats row by numeric _id) are resolved through a shared UriMatcher. Each is
 * mapped to the matching SQLiteDatabase call, and every write notifies observers. Delete and
 * insert require a permission. Updates from callers that fail checkSignedAndSelfCall are filtered
 * and always mark settings dirty, and every stats update is time-stamped.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.commons.lang.LangUtils;

public class DataclassesProvider extends ContentProvider {

		public static final String PROVIDER_NAME = "com.torsavio.android.sync.provider.dataclasses";

	private static final int DATACLASSES           = 1; 
	private static final int DATACLASSES_NAME      = 2; 
	private static final int DATACLASS_SETTINGS    = 3; 
	private static final int DATACLASS_SETTINGS_ID = 4; 
	private static final int DATACLASS_STATS       = 5; 
	private static final int DATACLASS_STATS_ID    = 6; 

	/**
	 * * matches one path segment, so dataclasses/contacts selects by name; # matches digits only,
	 * so the id segment later concatenated into SQL is numeric.
	 */
	private static final UriMatcher URIMATCHER;

	static {
		URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URIMATCHER.addURI(PROVIDER_NAME, "dataclasses", DATACLASSES);
		URIMATCHER.addURI(PROVIDER_NAME, "dataclasses/*", DATACLASSES_NAME);
		URIMATCHER.addURI(PROVIDER_NAME, "settings", DATACLASS_SETTINGS);
		URIMATCHER.addURI(PROVIDER_NAME, "settings/#", DATACLASS_SETTINGS_ID);
		URIMATCHER.addURI(PROVIDER_NAME, "stats", DATACLASS_STATS);
		URIMATCHER.addURI(PROVIDER_NAME, "stats/#", DATACLASS_STATS_ID);
	}

	/**
	 * The only database handle; it is set in onCreate and used by every operation.
	 */
	private SQLiteDatabase      fDataclassesDB;

	private boolean isPendingCalculating;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Permissions.checkPermission(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");
		int count = 0;
		String id = null;
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			count = fDataclassesDB.delete("dataclasses", selection, selectionArgs);
			break;
		case DATACLASS_SETTINGS:
			count = fDataclassesDB.delete("dataclass_settings", selection, selectionArgs);
			break;
		case DATACLASS_STATS:
			count = fDataclassesDB.delete("dataclass_stats", selection, selectionArgs);
			break;
		case DATACLASSES_NAME:
			id = uri.getPathSegments().get(1);
			// A row URI's key is ANDed with any caller selection: for example,
			// dataclasses/contacts with selection _id>5 gives name='contacts' AND(_id>5).
			count = fDataclassesDB.delete("dataclasses", "name=" + DatabaseUtils.sqlEscapeString(id) + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
			break;
		case DATACLASS_SETTINGS_ID:
			id = uri.getPathSegments().get(1);
			count = fDataclassesDB.delete("dataclass_settings", "_id=" + id + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
			break;
		case DATACLASS_STATS_ID:
			id = uri.getPathSegments().get(1);
			count = fDataclassesDB.delete("dataclass_stats", "_id=" + id + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// dir types describe collection URIs and item types describe single-row URIs, following
		// the Android cursor MIME convention.
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			return "vnd.torsavio.cursor.dir/dataclasses";
		case DATACLASSES_NAME:
			return "vnd.torsavio.cursor.item/dataclasses";
		case DATACLASS_SETTINGS:
			return "vnd.torsavio.cursor.dir/dataclass_settings";
		case DATACLASS_SETTINGS_ID:
			return "vnd.torsavio.cursor.item/dataclass_settings";
		case DATACLASS_STATS:
			return "vnd.torsavio.cursor.dir/dataclass_stats";
		case DATACLASS_STATS_ID:
			return "vnd.torsavio.cursor.item/dataclass_stats";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Permissions.checkPermission(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS");
		long RowID = 0;
		// Only collection URIs accept inserts; a row URI such as settings/3 throws.
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			RowID = fDataclassesDB.insert("dataclasses", "", values);
			break;
		case DATACLASS_SETTINGS:
			RowID = fDataclassesDB.insert("dataclass_settings", "", values);
			break;
		case DATACLASS_STATS:
			RowID = fDataclassesDB.insert("dataclass_stats", "", values);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// If record is added successfully
		if (RowID > 0) {
			Uri _uri = null;
			// The URI is matched again to choose which contract CONTENT_URI receives the new row
			// id; the first switch has already thrown for any other URI.
			switch (URIMATCHER.match(uri)) {
			case DATACLASSES:
				_uri = ContentUris.withAppendedId(Dataclasses.Dataclass.CONTENT_URI, RowID);
				break;
			case DATACLASS_SETTINGS:
				_uri = ContentUris.withAppendedId(Dataclasses.DataclassSettings.CONTENT_URI, RowID);
				break;
			case DATACLASS_STATS:
				_uri = ContentUris.withAppendedId(Dataclasses.DataclassStatistics.CONTENT_URI, RowID);
				break;
			default:
				// Do nothing here
			}
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private Uri checkIfDataclassExists(String dataClassName) {
		Dataclasses.Dataclass dataclass = Dataclasses.Dataclass
				.getDataclassByName(getContext().getContentResolver(),
						dataClassName);

		if (dataclass != null) {
			return Uri.withAppendedPath(Dataclasses.Dataclass.CONTENT_URI,
					(new Long(dataclass.getId())).toString());
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		DataclassesDatabaseHelper dbHelper = new DataclassesDatabaseHelper(context);
		fDataclassesDB = dbHelper.getWritableDatabase();
		return (fDataclassesDB == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		switch (URIMATCHER.match(uri)) {
			case DATACLASSES:
				sqlBuilder.setTables("dataclasses");
				// A null projection falls back to the contract's full column list for that table.
				if (projection == null)
					projection = Dataclasses.Dataclass.PROJECTION;
				break;
			case DATACLASSES_NAME:
				sqlBuilder.setTables("dataclasses");
				// The name segment is quoted as a literal, so a name containing a quote still
				// matches exactly.
				sqlBuilder.appendWhere("name=");
				sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
				if (projection == null)
					projection = Dataclasses.Dataclass.PROJECTION;
				break;
			case DATACLASS_SETTINGS:
				sqlBuilder.setTables("dataclass_settings");
				if (projection == null)
					projection = Dataclasses.DataclassSettings.PROJECTION;
				break;
			case DATACLASS_SETTINGS_ID:
				sqlBuilder.setTables("dataclass_settings");
				sqlBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				if (projection == null)
					projection = Dataclasses.DataclassSettings.PROJECTION;
				break;
			case DATACLASS_STATS:
				sqlBuilder.setTables("dataclass_stats");
				if (projection == null)
					projection = Dataclasses.DataclassStatistics.PROJECTION;
				// Ask the sync service to refresh the item counts in the statistics
				if (Boolean.parseBoolean(uri.getQueryParameter("refresh_data"))) {
					// parseBoolean accepts only true in any letter case. The recount is requested
					// through a service Intent, and this query returns the current rows without
					// waiting for it.
					Intent intentToSend = new Intent(ISyncManager.class.getName());
					intentToSend.putExtra("action", "sp/action/updateItemsCountDataclassStatistics");
					// The single selection argument is taken as the account name; with zero or
					// several arguments, no account is sent.
					if (selectionArgs != null && selectionArgs.length == 1) {
						intentToSend.putExtra("accountName", selectionArgs[0]);
					}
					getContext().startService(intentToSend);
				}
				break;
			case DATACLASS_STATS_ID:
				sqlBuilder.setTables("dataclass_stats");
				sqlBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				if (projection == null)
					projection = Dataclasses.DataclassStatistics.PROJECTION;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// With no order given, rows come back by ascending _id.
		if (sortOrder == null || sortOrder.equals("")) {
			sortOrder = "_id";
		}

		Cursor c = sqlBuilder.query(fDataclassesDB, projection, selection, selectionArgs, null, null, sortOrder);
		// register to watch a content URI for changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		String id = null;
		// cv is the caller's own object unless filtering returns another, so the dirty and
		// last_update_time keys added below can show up in the caller's ContentValues.
		ContentValues cv = values;
		
		// For these callers, dataclass_name is passed to excludeCertainContentValue before any
		// table is updated.
		if (!Permissions.checkSignedAndSelfCall(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS")) {
			cv = ContentProviderUtils.excludeCertainContentValue(
					values, "dataclass_name");
		}
		
		switch (URIMATCHER.match(uri)) {
		case DATACLASSES:
			count = fDataclassesDB.update("dataclasses", cv, selection, selectionArgs);
			break;
		case DATACLASSES_NAME:
			id = uri.getPathSegments().get(1);
			count = fDataclassesDB.update("dataclasses", cv, "name=" + DatabaseUtils.sqlEscapeString(id) + ( !LangUtils.isEmpty(selection) ? " AND(" + selection + ")" :""), selectionArgs);
			break;
		case DATACLASS_SETTINGS:
			// For other callers dirty is always forced to 1; a signed self call may pass its own
			// dirty value, which is kept, and otherwise dirty becomes 1.
			if (!Permissions.checkSignedAndSelfCall(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS")) {
				cv.put("dirty", 1);
			} else {
				//Do not overwrite "dirty" column if value is being specified in update method call.
				if (!cv.containsKey("dirty")) {
					cv.put("dirty", 1);
				}
			}
			count = fDataclassesDB.update("dataclass_settings", cv, selection, selectionArgs);
			break;
		case DATACLASS_SETTINGS_ID:
			// Same dirty rule as the collection branch, with the update then limited to the row id
			// taken from the URI.
			if (!Permissions.checkSignedAndSelfCall(getContext(), "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS")) {
				cv.put("dirty", 1);
			} else {
				//Do not overwrite "dirty" column if value is being specified in update method call.
				if (!cv.containsKey("dirty")) {
					cv.put("dirty", 1);
				}
			}
			id = uri.getPathSegments().get(1);
			count = fDataclassesDB.update("dataclass_settings", cv, "_id=" + id + ( !LangUtils.isEmpty(selection) ? " AND(" + selection + ")" :""), selectionArgs);
			break;
		case DATACLASS_STATS:
			// This overwrites any last_update_time the caller passed with the current epoch
			// milliseconds.
			cv = updateLastUpdateTime(cv);
			count = fDataclassesDB.update("dataclass_stats", cv, selection, selectionArgs);
			break;
		case DATACLASS_STATS_ID:
			cv = updateLastUpdateTime(cv);
			id = uri.getPathSegments().get(1);
			count = fDataclassesDB.update("dataclass_stats", cv, "_id=" + id + ( !LangUtils.isEmpty(selection) ? " AND(" + selection + ")" :""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	//Update "last_update_time" value for dataclass stats record by current system time
	private ContentValues updateLastUpdateTime(ContentValues cv) {
		// Changes and returns the same object.
		cv.put("last_update_time", System.currentTimeMillis());
		return cv;
	}
}
