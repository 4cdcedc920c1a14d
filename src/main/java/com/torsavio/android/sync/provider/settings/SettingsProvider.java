package com.torsavio.android.sync.provider.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.security.Permissions;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.commons.lang.LangUtils;

public class SettingsProvider extends ContentProvider {
  public static final String PROVIDER_NAME = "com.torsavio.android.sync.provider.settings";
  private static final String READ_WRITE_PERMISSION = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
  public static final String FULL_PERMISSION = "com.torsavio.android.sync.provider.FULL_PERMISSION";
  private SettingsDatabaseHelper fDbHelper;
  private SQLiteDatabase fSettingsDB;

  private static final int SETTINGS = 1;
  private static final int SETTINGS_ID = 2;
  private static final int MAPPINGS = 3;
  private static final int MAPPINGS_ID = 4;

  private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URIMATCHER.addURI(PROVIDER_NAME, "settings", SETTINGS);
    URIMATCHER.addURI(PROVIDER_NAME, "settings/#", SETTINGS_ID);
    URIMATCHER.addURI(PROVIDER_NAME, "mappings", MAPPINGS);
    URIMATCHER.addURI(PROVIDER_NAME, "mappings/#", MAPPINGS_ID);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = 0;

    if (Permissions.checkSignedAndSelfCall(getContext(), READ_WRITE_PERMISSION)) {

      switch (URIMATCHER.match(uri)) {
      case SETTINGS:
        count = fSettingsDB.delete("settings", selection, selectionArgs);
        break;
      case SETTINGS_ID:
        String id = uri.getPathSegments().get(1);
        count = fSettingsDB.delete("settings", "_id=" + id
          + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
        break;
      case MAPPINGS:
        count = fSettingsDB.delete(SettingsDatabaseHelper.MAPPINGS_TABLE, selection, selectionArgs);
        break;
      case MAPPINGS_ID:
        String id_m = uri.getPathSegments().get(1);
        count = fSettingsDB.delete(SettingsDatabaseHelper.MAPPINGS_TABLE, "_id=" + id_m
          + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      }

      if ((selectionArgs == null) || (selectionArgs.length == 0)) {
        fDbHelper.setDefaultSettings(fSettingsDB);
      }

      getContext().getContentResolver().notifyChange(uri, null);
    }

    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    String s;
    switch (URIMATCHER.match(uri)) {
    // Get all settings
    case SETTINGS:
      s = "vnd.torsavio.cursor.dir/settings";
      break;

    // Get a particular settings
    case SETTINGS_ID:
      s = "vnd.torsavio.cursor.item/settings";
      break;

    // Get all mappings
    case MAPPINGS:
      s = "vnd.torsavio.cursor.dir/mappings";
      break;

    // Get a particular mapping
    case MAPPINGS_ID:
      s = "vnd.torsavio.cursor.item/mappings";
      break;

    default:
      throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
    return s;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (Permissions.checkSignedAndSelfCall(getContext(), READ_WRITE_PERMISSION)) {
      Uri _uri = null;
      long _id = -1;
      switch (URIMATCHER.match(uri)) {
      case SETTINGS:
        _id = fSettingsDB.insert("settings", "", values);
        if (_id > 0) {
          _uri = ContentUris.withAppendedId(Settings.SettingsTable.CONTENT_URI, _id);
          getContext().getContentResolver().notifyChange(_uri, null);
          return _uri;
        }
        break;
      case MAPPINGS:
        _id = fSettingsDB.insert(SettingsDatabaseHelper.MAPPINGS_TABLE, "", values);
        if (_id > 0) {
          _uri = ContentUris.withAppendedId(Settings.MappingsTable.CONTENT_URI, _id);
          getContext().getContentResolver().notifyChange(_uri, null);
          return _uri;
        }
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
      }
    }
    return null;
  }

  private Uri getContentUri(long rowID) {
    Uri uri = null;
    if (rowID > 0) {
      uri = ContentUris.withAppendedId(Settings.SettingsTable.CONTENT_URI, rowID);
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return uri;
  }

  @Override
  public boolean onCreate() {
    Context context = getContext();

    fDbHelper = new SettingsDatabaseHelper(context);
    /**
     * Create a write able database which will trigger its creation if it doesn't already exist.
     */
    fSettingsDB = fDbHelper.getWritableDatabase();
    return (fSettingsDB == null) ? false : true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
    String defaultOrderBy = "";
    switch (URIMATCHER.match(uri)) {
    case SETTINGS:
      // If the incoming URI is for settings, chooses the settings table
      sqlBuilder.setTables("settings");
      /*
       * choose the projection and adjust the "where" clause based on URI pattern-matching.
       */
      // If no sort order is specified, uses the default
      if ((sortOrder == null) || (sortOrder.equals(""))) {
        defaultOrderBy = "name";
      } else {
        defaultOrderBy = sortOrder;
      }
      // If no projection is specified, uses all columns
      if (projection == null) {
        projection = Settings.SettingsTable.PROJECTION;
      }

      break;

    // If the incoming URI is for a particular settings row...
    case SETTINGS_ID:
      sqlBuilder.setTables("settings");
      /*
       * Because this URI was for a particular settings row, the query must only returns that specific settings row:
       * "_id = <settings id from incoming URI>"
       */
      sqlBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
      // If no sort order is specified, uses the default
      if (sortOrder == null || sortOrder.equals("")) {
        defaultOrderBy = "name";
      } else {
        defaultOrderBy = sortOrder;
      }
      // If no projection is specified, uses all columns
      if (projection == null) {
        projection = Settings.SettingsTable.PROJECTION;
      }
      break;

    case MAPPINGS:
      // If the incoming URI is for mappings, chooses the mappings table
      sqlBuilder.setTables(SettingsDatabaseHelper.MAPPINGS_TABLE);
      /*
       * choose the projection and adjust the "where" clause based on URI pattern-matching.
       */
      // If no sort order is specified, uses the default
      if ((sortOrder == null) || (sortOrder.equals(""))) {
        defaultOrderBy = "mdn_number";
      } else {
        defaultOrderBy = sortOrder;
      }
      // If no projection is specified, uses all columns
      if (projection == null) {
        projection = Settings.MappingsTable.PROJECTION;
      }
      break;

    case MAPPINGS_ID:
      // if the incoming URI is for a particular mapping row..
      sqlBuilder.setTables(SettingsDatabaseHelper.MAPPINGS_TABLE);
      /*
       * Because this URI was for a particular mappings row, the query must only returns that specific mappings row:
       * "_id = <mappings id from incoming URI>"
       */
      sqlBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
      // If no sort order is specified, uses the default
      if (sortOrder == null || sortOrder.equals("")) {
        defaultOrderBy = "mdn_number";
      } else {
        defaultOrderBy = sortOrder;
      }
      // If no projection is specified, uses all columns
      if (projection == null) {
        projection = Settings.MappingsTable.PROJECTION;
      }
      break;

    default:
      // If the URI is not recognizable,this is an error
      throw new IllegalArgumentException("Unknown URI " + uri);

    }

    // Make the query without group and filter clauses.
    Cursor c = sqlBuilder.query(fSettingsDB, projection, selection, selectionArgs, null, null, defaultOrderBy);
    // Registers the cursor for change notifications on the incoming URI.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int count = 0;

    if (uri != null && values != null) {
      ContentValues cv = null;
      if (Permissions.checkSignedAndSelfCall(getContext(), READ_WRITE_PERMISSION)) {
        // If dirty is not set, set it
        cv = values;
        if (!cv.containsKey("dirty")) {
          if (URIMATCHER.match(uri) != MAPPINGS) {
            cv.put("dirty", "1");
          }
        }
      } else {
        // permission is denied for this call so remove the name field and set dirty
        cv = ContentProviderUtils.excludeCertainContentValue(values, "name");
        if (cv.size() == 0) {
          return count;
        }
        cv.put("dirty", "1");
      }

      // nothing left to update
      if (cv.size() == 0) {
        return count;
      }

      switch (URIMATCHER.match(uri)) {
      case SETTINGS: {
        if (!Permissions.checkSignedAndSelfCall(getContext(), READ_WRITE_PERMISSION)) {
          // permission is denied for this call so remove the name field and set dirty
          cv = ContentProviderUtils.excludeCertainContentValue(values, "name");
          cv.put("dirty", "1");
        } else {
          // If dirty is not set, set it
          if (!cv.containsKey("dirty")) {
            cv.put("dirty", "1");
          }
        }
        // nothing left to update
        if (cv.size() == 0) {
          return count;
        }

        count = fSettingsDB.update("settings", cv, selection, selectionArgs);
        break;
      }

      case SETTINGS_ID: {
        if (!Permissions.checkSignedAndSelfCall(getContext(), READ_WRITE_PERMISSION)) {
          // permission is denied for this call so remove the name field and set dirty
          cv = ContentProviderUtils.excludeCertainContentValue(values, "name");
          cv.put("dirty", "1");
        } else {
          // If dirty is not set, set it
          if (!cv.containsKey("dirty")) {
            cv.put("dirty", "1");
          }
        }

        // nothing left to update
        if (cv.size() == 0) {
          return count;
        }

        String id = uri.getPathSegments().get(1);
        count = fSettingsDB.update("settings", cv, "_id=" + id
          + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
        break;
      }

      case MAPPINGS: {
        count = fSettingsDB.update(SettingsDatabaseHelper.MAPPINGS_TABLE, cv, selection, selectionArgs);
        break;
      }

      case MAPPINGS_ID: {
        String id = uri.getPathSegments().get(1);
        count = fSettingsDB.update(SettingsDatabaseHelper.MAPPINGS_TABLE, cv, "_id=" + id
          + (!LangUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
        break;
      }

      default: {
        throw new IllegalArgumentException("Unknown URI " + uri);
      }
      }
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }
}
