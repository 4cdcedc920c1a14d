/*
 * Builds and upgrades the SQLite store behind the dataclasses provider: a dataclasses table of
 * unique names, plus settings and statistics tables whose rows point to it by name. An upgrade
 * adds an account_name column to both child tables. It then fills that column for the contacts
 * rows with a phone number that readMdn finds, so onUpgrade is the only path that reads the device
 * number.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.Context;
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
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class DataclassesDatabaseHelper extends SQLiteOpenHelper {
	/* Data types for serialization */
	public static final int TYPE_STRING     = 0;
	public static final int TYPE_BYTE_ARRAY = 1;
	public static final int TYPE_BOOLEAN    = 2;
	public static final int TYPE_INT        = 3;
	public static final int TYPE_LONG       = 4;
	
	static final public String BA_APP_PREFERENCES = "BA_APP_PREFERENCES";
	
	private Context context;
	private static final String TAG = "Content provider database";
	
	private static final String DATABASE_NAME = "dataclasses.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade adds
	 * the account_name columns whatever oldVersion is.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * UNIQUE ON CONFLICT REPLACE means inserting an existing name deletes the old row and stores a
	 * new one with a fresh _id instead of failing.
	 */
	private static final String DATABASE_CREATE_DATACLASSES = "CREATE TABLE dataclasses " +
			"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE);";
	
	/**
	 * New rows start with dirty=1; the provider's update sets it back to 1 unless a signed self
	 * call supplies its own value.
	 */
	private static final String DATABASE_CREATE_DATACLASS_SETTINGS = "CREATE TABLE dataclass_settings " +
			"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"dataclass_name TEXT NOT NULL," +
			"'account_name' TEXT," +
			"'sync_schedule_rule' TEXT," +
			"'sync_url' TEXT," +
			"sync_auto INTEGER," +
			"enabled INTEGER," +
			"dirty INTEGER NOT NULL DEFAULT 1," +
			" FOREIGN KEY(dataclass_name) REFERENCES dataclasses(name)" +
			");";
	
	private static final String DATABASE_CREATE_DATACLASS_STATS = "CREATE TABLE dataclass_stats " +
			"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"dataclass_name TEXT NOT NULL," +
			"'account_name' TEXT," +
			"last_sync_time INTEGER," +
			"last_sync_status INTEGER," +
			"last_success_sync_time INTEGER," +
			"total_items_count INTEGER," +
			"synced_items_count INTEGER," +
			"pending_items_count INTEGER," +
			"last_update_time INTEGER," +
			"FOREIGN KEY(dataclass_name) REFERENCES dataclasses(name)" +
			");";
	
	private static final String DATABASE_ALTER_DATACLASS_SETTINGS = "ALTER TABLE 'dataclass_settings' ADD COLUMN 'account_name' TEXT";
	
	private static final String DATABASE_ALTER_DATACLASS_STATS = "ALTER TABLE 'dataclass_stats' ADD COLUMN 'account_name' TEXT";
	private TelephonyManager  telephonyManager;

	public DataclassesDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// Opening the database here makes onCreate or onUpgrade run during construction rather
		// than on first use.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Dataclasses DatabaseHelper onCreate called");
		db.execSQL(DATABASE_CREATE_DATACLASSES);
		db.execSQL(DATABASE_CREATE_DATACLASS_SETTINGS);
		db.execSQL(DATABASE_CREATE_DATACLASS_STATS);
	}
	
	/**
	 * A non-null system setting wins and is returned without normalization; otherwise
	 * TelephonyManager is asked, its answer is normalized, and the session file is the last
	 * resort.
	 */
	private String readMdn(){
        String mdn = null;

        // Get network provider's MDN
        long MDN_WAIT_INTERVAL_TIME = 3000;
        long MDN_ATTEMPTS = 3;
        String manualDeviceMdn = Settings.System.getString(
                context.getContentResolver(), "f1.emulate.line1Number");

        // A value set here is used as the device MDN instead of querying the device itself.
        if (manualDeviceMdn==null)
        {
	        Context serviceContext = context;
	        telephonyManager = (TelephonyManager) serviceContext.getSystemService(serviceContext.TELEPHONY_SERVICE);
	        
            try {
                int mdnAttemptCount = 1;
                // On a worker thread, a null result waits 3000 ms before the next try but not
                // after the third, so a number that stays null costs about 6 s; the main thread
                // never waits.
                while(mdnAttemptCount <= MDN_ATTEMPTS) {
                        // get the device's MDN
                        mdn = telephonyManager.getLine1Number();
                        if (mdn == null) {
                                System.out.println("*******    BuA  app TelephonyManager.getLine1Number() is NULL, attempt count= "+mdnAttemptCount);
                                // the main thread, creating the provider, does not wait
                                if( mdnAttemptCount < MDN_ATTEMPTS && Looper.myLooper() != Looper.getMainLooper()) {
                                        Thread.sleep(MDN_WAIT_INTERVAL_TIME);
                                }
                                mdnAttemptCount++;
                        }
                    else {
                            break;
                    }
                }
            } catch (Exception e) {
                        // Both a failed read and an interrupted sleep leave mdn null here, so the
                        // session-file fallback follows.
                        System.out.println("*******    BuA  app getRawProperty, getDeviceMDN " + e);
            }

            // strip the leading + if present
            if(null!=mdn && mdn.startsWith("+")) {
                    mdn = mdn.substring(1);
            }
            // A value starting with 0000, or an empty string, counts as no number and leads to the
            // session-file lookup.
            if(null!=mdn && mdn.startsWith("0000")) {
                    mdn=null;
            }else if(null!=mdn && mdn.length() == 0) {
               mdn=null;
            }

	        // Example: 5550001111 has ten digits and no leading 1, so it becomes 15550001111.
	        if (null!=mdn && !mdn.startsWith("1") && 10 == mdn.length()) {
	            // prepend leading one to a 10-digit number
	            mdn = "1" + mdn;
	        }
	        if(mdn==null){
	        	mdn=findMdnFromSessionFile();
	        }
	        return mdn;
        }
        else
        {
        	return manualDeviceMdn;
        }
		
	}
	
	/**
	 * The file holds an int record count, then records of UTF key, int type code and value. Values
	 * that are not needed are read and dropped. The method returns the string stored under
	 * phoneNumber, matched in any case, with the last match winning. A missing file, a short file
	 * or an error returns whatever was found so far, possibly null.
	 */
	private String findMdnFromSessionFile(){
		 FileInputStream file;
		 DataInputStream dataInput=null;
		 String key=null;
		 String mdnValue=null;
		 int i;
		   byte[] r;
		   int n;
		try {
			file =context.openFileInput("session");
			dataInput=new DataInputStream(file);
			
		

		int count = dataInput.readInt();
		for (i = 0; i < count; i++) {
			key = dataInput.readUTF();
			try {
				int type = dataInput.readInt();
				switch (type) {
				case 1:
					n = dataInput.readInt();
					r = new byte[n];
					dataInput.readFully(r);
					break;
				case 2:
					dataInput.readBoolean();
					break;
				case 3:
					dataInput.readInt();
					break;
				case 4:
					dataInput.readLong();
					break;
				case 0:
					if(key.equalsIgnoreCase("phoneNumber")){
						mdnValue=dataInput.readUTF();
						System.out.println("the mdn value "+mdnValue);
						break;
						
					}
					dataInput.readUTF();
					break;
				}
			} catch (Exception e) {
				// An error inside one record stops the whole scan.
				e.printStackTrace();
				return mdnValue;
			}
		}
		return mdnValue;
		
		}catch (EOFException e) {
			System.out.println("End of File Exception");
			return mdnValue;
			

		}catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported encoding exception");
	    	return mdnValue;

		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return mdnValue;
	    	
		}catch (IOException e) {
			e.printStackTrace();
			return mdnValue;

		}finally {
			IOUtils.safeClose(dataInput);
		}
	}
	
	/**
	 * Writes the number into account_name for settings and stats rows whose dataclass_name is
	 * contacts; nothing is written when no number is found. The ten-digit rule is applied again
	 * here, which also covers the unnormalized setting value.
	 */
	private void insertAccountNameintoAccountName(SQLiteDatabase db){
		System.out.println("Inside the insertAccountName method");
		String mdn= null;
		mdn=readMdn();
		String account_name=(mdn!=null && !mdn.startsWith("1") && 10 == mdn.length()) ? "1"+mdn : mdn;
		if(account_name!=null){
			String update_AccountName_Stats="update dataclass_stats set account_name =? where dataclass_name ='contacts' ";
			String update_AccountName_Settings="update dataclass_settings set account_name =? where dataclass_name ='contacts' ";
			
			db.execSQL(update_AccountName_Settings, new Object[] { account_name.toString() });
			db.execSQL(update_AccountName_Stats, new Object[] { account_name.toString() });
			
		}
		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		
		Log.d(TAG, "Altering the Table to add AccountName");
		// The columns must exist before the back-fill, because its UPDATE statements name
		// account_name.
		db.execSQL(DATABASE_ALTER_DATACLASS_SETTINGS);
		db.execSQL(DATABASE_ALTER_DATACLASS_STATS);
		insertAccountNameintoAccountName(db);
	}
}
