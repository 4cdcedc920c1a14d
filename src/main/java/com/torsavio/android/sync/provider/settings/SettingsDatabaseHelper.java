/*
 * Keeps the sync app's local settings database, with a key/value settings table and a table of
 * phone-number to user-name mappings, and creates or upgrades it as the helper is built. On
 * creation it writes a fixed set of default settings. On upgrade it removes the app's accounts and
 * rebuilds the mappings table. It then loads the binary "session" file into sessionTable, works
 * out the device phone number (MDN) and inserts one native mapping from them. Last, it copies the
 * session file to a per-number file.
 */
package com.torsavio.android.sync.provider.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsavio.commons.io.IOUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

class SettingsDatabaseHelper extends SQLiteOpenHelper {
  static final String TAG = "provider/settings/SettingsDatabaseHelper";
  private static final String DATABASE_NAME = "settings.db";

  private static final int DATABASE_VERSION = 3;
  /**
   * Because name is UNIQUE ON CONFLICT REPLACE, inserting a name that already exists replaces that
   * row with a new _id rather than failing; dirty defaults to 1 unless a caller gives it.
   */
  private static final String DATABASE_CREATE_SETTINGS_TABLE = "CREATE TABLE settings("
    + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
    + "'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
    + "'value' TEXT NOT NULL,"
    + "type INTEGER NOT NULL DEFAULT 0,"
    + "dirty INTEGER NOT NULL DEFAULT 1" + ");";
  static final String DATABASE_CREATE_MAPPINGS_TABLE = "CREATE TABLE mappings("
    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
    + "'mdn_number'" + " TEXT not null, "
    + "'f1_user_name'" + " TEXT not null,"
    + "'device_user_name'" + " TEXT not null, "
    + "'is_native'" + " BOOL" + " not null " + ");";

  private static final int GOOGLE_STATE = 0;
  private static final int APP_STATE = 0;
  private static final String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";
  private static final String BA_APP_PREFERENCES = "BA_APP_PREFERENCES";
  private static final String ON_UPGRADE = "onUpgrade";
  /**
   * This is the key looked up in sessionTable, so readUserName reads the session entry literally
   * named "userName".
   */
  private String userName = "userName";
  private TelephonyManager telephonyManager;


  /**
   * Filled by processFiles during onUpgrade and read by readUserName, so processFiles must run
   * before updateMappingTable.
   */
  private Hashtable sessionTable = new Hashtable();
  private SQLiteDatabase fSQLiteDB;
  private Context fContext;

  private static final String API_LEVEL = "4";
  private static final String API_MIN_LEVEL = "2";
  private static final int GOOGLE_SYNC_DEFAULT_STATE = 0;
  /**
   * These tags come before every value in the session file; findMdnFromSessionFile and
   * storeinTable use them to choose how many bytes to read next.
   */
  public static final int TYPE_STRING = 0;
  public static final int TYPE_BYTE_ARRAY = 1;
  public static final int TYPE_BOOLEAN = 2;
  public static final int TYPE_INT = 3;
  public static final int TYPE_LONG = 4;

  static final String MAPPINGS_TABLE = "mappings";

  public SettingsDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    fContext = context;
    // Opening the database here runs onCreate or onUpgrade inside the constructor, so both must
    // work with only fContext set.
    fSQLiteDB = getWritableDatabase();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(DATABASE_CREATE_SETTINGS_TABLE);
    db.execSQL(DATABASE_CREATE_MAPPINGS_TABLE);
    setDefaultSettings(db);
  }

  @Override
  public synchronized void close() {
    // The cached handle is closed before the base helper releases its own.
    fSQLiteDB.close();
    super.close();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w("Content provider database",
      "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
    // removeAccount is given no callback or handler, so removal is asynchronous and its result is
    // not awaited before the tables change.
    AccountManager am = AccountManager.get(fContext);
    Account[] baAccounts = am.getAccountsByType(ACCOUNT_TYPE);
    if (baAccounts != null && baAccounts.length > 0) {
      for (int i = 0; i < baAccounts.length; i++) {
        am.removeAccount(baAccounts[i], null, null);
      }
    }
    // Only the mappings table is dropped; the settings table and its rows stay.
    db.execSQL("DROP TABLE IF EXISTS " + MAPPINGS_TABLE);
    try {
      processFiles();
    } catch (IOException e) {
      e.printStackTrace();
    }
    String[] fileList = fContext.fileList();
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        // The match is case-sensitive, so files written by cloneFiles with a capital "Session_"
        // prefix are deleted here as well, and cloneFiles writes a new one below.
        if (!fileList[i].contains("session")) {
          fContext.deleteFile(fileList[i]);
        }
      }
    }
    // The table is recreated before updateMappingTable inserts into it; the MDN lookup there may
    // still read the kept "session" file.
    db.execSQL(DATABASE_CREATE_MAPPINGS_TABLE);
    updateMappingTable(db);
    try {
      cloneFiles();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  // Copies the "session" file to an mdn specific file

  private void cloneFiles() throws IOException {
    String filename = "";
    String mdn = readMdn();
    if (mdn == null || mdn.length() == 0) {
      return;
    }
    if (mdn.charAt(0) == '+') {
      mdn = mdn.substring(1);
    }
    // For example, "+15550001234" loses its plus and has 11 digits, giving "Session_15550001234".
    // The 10-digit "5550001234" gets a 1 put in front and gives the same name.
    if (mdn.length() == 11) {
      filename = "Session_" + mdn;
    } else {
      filename = "Session_1" + mdn;
    }
    try {
      FileInputStream in = fContext.openFileInput("session");
      FileOutputStream fos = fContext.openFileOutput(filename, Context.MODE_PRIVATE);
      // Copies one byte at a time until read returns -1 at end of file.
      while (true) {
        int c = in.read();
        if (c == -1) {
          break;
        }
        fos.write(c);
      }
      in.close();
      fos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private String readMdn() {
    final long MDN_WAIT_INTERVAL_TIME = 3000;
    final long MDN_ATTEMPTS = 3;
    // A value set under this system setting overrides the telephony number and is returned without
    // any of the normalising below.
    String manualDeviceMdn = Settings.System.getString(fContext.getContentResolver(), "f1.emulate.line1Number");
    if (manualDeviceMdn == null) {
      telephonyManager = (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
      String mdn = null;
      try {
        // Up to three tries. Off the main thread it sleeps three seconds between tries, at most
        // six seconds in all, and stops at the first number that is not null.
        for (int i = 1; i <= MDN_ATTEMPTS; i++) {
          mdn = telephonyManager.getLine1Number();
          if (mdn == null) {
            System.out.println(
              "*******    BuA  app TelephonyManager.getLine1Number() is NULL, " + "attempt count= " + i);
            // the main thread, creating the provider, does not wait
            if (i < MDN_ATTEMPTS && Looper.myLooper() != Looper.getMainLooper()) {
              Thread.sleep(MDN_WAIT_INTERVAL_TIME);
            }
          } else {
            break;
          }
        }
      } catch (Exception e) {
        System.out.println("*******    BuA  app getRawProperty, getDeviceMDN " + e);
      }
      if (mdn != null) {
        if (mdn.startsWith("+")) {
          mdn = mdn.substring(1);
        }
      }
      // Numbers starting with "0000" and empty strings count as no number.
      if (mdn != null && mdn.startsWith("0000")) {
        mdn = null;
      } else if ((mdn != null) && (mdn.length() == 0)) {
        mdn = null;
      }
      // A 10-digit number without a leading 1 gets one, so "5550001234" becomes "15550001234";
      // other lengths pass through unchanged.
      if (mdn != null) {
        if (!mdn.startsWith("1")) {
          if (mdn.length() == 10) {
            mdn = "1" + mdn;
          }
        }
      }
      if (mdn == null) {
        // Used only when telephony gave no usable number; the stored value is returned without
        // normalising.
        mdn = findMdnFromSessionFile();
      }
      return mdn;
    }
    return manualDeviceMdn;
  }

  private String findMdnFromSessionFile() {
    FileInputStream inputStream = null;
    String mdn_value = null;
    String name = null;
    try {
      inputStream = fContext.openFileInput("session");
      DataInputStream dis = new DataInputStream(inputStream);
      // The file holds an int entry count, then for each entry a UTF name, an int type tag and a
      // value whose layout depends on the tag.
      int count = dis.readInt();
      for (int j = 0; j < count; j++) {
        name = dis.readUTF();
        try {
          int type = dis.readInt();
          // Every value is read even when it is not wanted, to move the stream on to the next
          // entry. If "phoneNumber" appears more than once, the last value wins.
          switch (type) {
          case TYPE_STRING:
            if (name.equalsIgnoreCase("phoneNumber")) {
              mdn_value = dis.readUTF();
              System.out.println("the mdn value " + mdn_value);
            } else {
              dis.readUTF();
            }
            break;
          case TYPE_LONG:
            dis.readLong();
            break;
          case TYPE_INT:
            dis.readInt();
            break;
          case TYPE_BYTE_ARRAY:
            int size = dis.readInt();
            byte[] bytes = new byte[size];
            dis.readFully(bytes);
            break;
          case TYPE_BOOLEAN:
            dis.readBoolean();
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Any failure inside an entry ends the scan and keeps whatever number was found so far.
          break;
        }
      }
    } catch (EOFException e) {
      System.out.println("End of File Exception");
    } catch (UnsupportedEncodingException e) {
      System.out.println("Unsupported encoding exception");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.safeClose(inputStream);
    }
    return mdn_value;
  }

  private void processFiles() throws IOException {
    String[] fileList = fContext.fileList();
    FileInputStream inputStream = null;
    String name = null;
    // Every listed name containing "session" causes the file named exactly "session" to be read
    // into sessionTable again, overwriting the same keys.
    for (int i = 0; i < fileList.length; i++) {
      if (fileList[i].contains("session")) {
        try {
          inputStream = fContext.openFileInput("session");
          DataInputStream dis = new DataInputStream(inputStream);
          int count = dis.readInt();
          for (int j = 0; j < count; j++) {
            name = dis.readUTF();
            storeinTable(dis, name);
          }
        } catch (EOFException e) {
          System.out.println("End of File Exception");
        } catch (UnsupportedEncodingException e) {
          System.out.println("Unsupported encoding exception");
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          IOUtils.safeClose(inputStream);
        }
      }
    }
  }

  private void storeinTable(DataInputStream dis, String key) throws IOException {
    // The tag decides the value's binary form: byte arrays carry an int length before their bytes,
    // and booleans, ints and longs are boxed before being stored.
    int type = dis.readInt();
    switch (type) {
    case TYPE_STRING: {
      sessionTable.put(key, dis.readUTF());
      break;
    }
    case TYPE_BYTE_ARRAY: {
      int size = dis.readInt();
      byte[] bytes = new byte[size];
      dis.readFully(bytes);
      sessionTable.put(key, bytes);
      break;
    }
    case TYPE_BOOLEAN: {
      sessionTable.put(key, new Boolean(dis.readBoolean()));
      break;
    }
    case TYPE_INT: {
      sessionTable.put(key, new Integer(dis.readInt()));
      break;
    }
    case TYPE_LONG: {
      sessionTable.put(key, new Long(dis.readLong()));
      break;
    }
    default:
      // This IOException is caught in processFiles, which stops reading further entries but keeps
      // those already stored.
      throw new IOException("Read of non-supported type: " + type);
    }
  }

  // Return the username corresponding to the logged in mdn

  private String readUserName() {
    String username = null;
    // Returns null when the session file had no such entry or was never loaded.
    if (sessionTable.containsKey(userName)) {
      username = (String) sessionTable.get(userName);
    }
    return username;
  }

  @SuppressWarnings("unchecked")
  private void printHashTable() {
    Enumeration e = sessionTable.keys();
    // iterate through Hashtable keys Enumeration
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      System.out.println(obj + ": " + sessionTable.get(obj));
    }
  }

  private void updateMappingTable(SQLiteDatabase db) {
    String mdn = readMdn();
    if (mdn == null) {
      return;
    }
    String username = readUserName();
    // values are bound instead of being concatenated into the statement
    String sql = "INSERT INTO " + MAPPINGS_TABLE + " (mdn_number,f1_user_name,"
      + "device_user_name,is_native) VALUES (?,?,?,1)";
    // When no user name was found, String.valueOf turns null into the text "null", so both NOT
    // NULL name columns still get a value.
    db.execSQL(sql, new Object[] { mdn, String.valueOf(username), String.valueOf(username) });
  }

  public void setDefaultSettings(SQLiteDatabase db) {
    String version = "";
    try {
      final PackageInfo pi = fContext.getPackageManager().getPackageInfo(fContext.getPackageName(), 0);
      if (pi != null) {
        // For example, versionName "2.1" with versionCode 45 gives "2.1.45".
        version = pi.versionName + "." + pi.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // version stays empty
    }
    // All six defaults are written with dirty 0. Because of REPLACE on name, running this again,
    // as SettingsProvider.delete does, resets these six rows to their default values.
    db.execSQL("INSERT INTO settings (name,value,type,dirty)" + " VALUES ('app.version','"
      + version + "',0,0)");
    db.execSQL("INSERT INTO settings (name,value,type,dirty)" + " VALUES ('api.level','"
      + API_LEVEL + "',0,0)");
    db.execSQL("INSERT INTO settings (name,value,type,dirty)" + " VALUES ('api.min.level','"
      + API_MIN_LEVEL + "',0,0)");
    db.execSQL("INSERT INTO settings (name,value,type,dirty)" + " VALUES ('app.state','"
      + APP_STATE + "',0,0)");
    db.execSQL("INSERT INTO settings (name,value,type,dirty)" + " VALUES ('google.sync','"
      + GOOGLE_SYNC_DEFAULT_STATE + "',0,0)");
    db.execSQL("INSERT INTO settings (name,value,type,dirty)" + " VALUES ('google.state','"
      + GOOGLE_STATE + "',0,0)");
  }

}
