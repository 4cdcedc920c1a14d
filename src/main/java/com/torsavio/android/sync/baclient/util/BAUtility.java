package com.torsavio.android.sync.baclient.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.Properties;

/**
 * This class is utility class, can be used for details like getting MDN number, checking 
 * the state of the main account, etc. etc.
 *
 */
public class BAUtility {
	public static String DEVICE_TABLET_TYPE = "device_tablet_type";
	private static Properties fSystemInfoProperties;
	/**
	 * This method to change given number digits to Presentation mode with brackets and hyphens 
	 * @param mdnNum this MDN number is in plain format to change
	 * @return MDN number which is changed to presentation mode.
	 */
	public static String changeMDNtoDisplay(String mdnNum)
	{
		String mdnString = null;
		// A null mdnNum throws here. Lengths other than 10 or 11 return null.
		StringBuffer sb = new StringBuffer(mdnNum);
		if(mdnNum.length() == 11 && mdnNum.startsWith("1")) {
			// Example: "15551234567" becomes "1 (555) 123-4567".
			mdnString = sb.charAt(0) +" (" + sb.substring(1, 4).toString() +") " + sb.substring(4, 7).toString() + "-" + sb.substring(7, 11).toString();
		} else if (mdnNum.length() == 11 && !mdnNum.startsWith("1")) {
			// The last group takes five digits: "25551234567" becomes "(255) 512-34567".
			mdnString = "(" + sb.substring(0, 3).toString() +") " + sb.substring(3, 6).toString() + "-" + sb.substring(6, 11).toString();
		} else if (mdnNum.length() == 10) {
			// A 10-digit number gets a " 1 " prefix, leading space included: "5551234567" becomes
			// " 1 (555) 123-4567".
			mdnString =" 1 ("+ sb.substring(0, 3).toString() +") " + sb.substring(3, 6).toString() + "-" + sb.substring(6, 10).toString();			
		}	
		
		return mdnString;
	}
	/**
	 * This method returns true if entered account name is native account, else returns false
	 * @param ctx This is the context from where this method was invoked
	 * @param accountName check condition is based on account name like MDN number
	 * @return true if entered account name is native account, else returns false
	 */
	public static boolean isNativeAccount(Context ctx,String accountName){
		boolean isNativeAccount = false;		
		Cursor cursor = ctx.getContentResolver().query(Settings.MappingsTable.CONTENT_URI, new String[]{"is_native"}, 
				"mdn_number =?", new String[]{(accountName)}, null);
		// Only the first matching row is read, and is_native must be the string "1".
		if(cursor.getCount() !=0){
			cursor.moveToFirst();	
			if(cursor.getString(0).equals("1") ){
				isNativeAccount= true;
			}
		}
		cursor.close();
		return isNativeAccount;		
	}
	/**
	 * This method checks does native account exists or not
	 * @param ctx This is the context from where this method was invoked
	 * @return true if it exists, else returns false
	 */
	public static boolean doesNativeAccountExists(Context ctx){
		boolean doesNativeExists = false;		
		Cursor cursor = ctx.getContentResolver().query(Settings.MappingsTable.CONTENT_URI, new String[]{"mdn_number"}, 
				"is_native =?", new String[]{String.valueOf("1")}, null);
		if(cursor != null){
			if(cursor.getCount() !=0){
				doesNativeExists= true;
			}
			cursor.close();
		}
		return doesNativeExists;
	}	
	
	/**
	 * This method is for checking does account exists, typically to check of any associated accounts exists
	 * from the device list of accounts which are added by BA Client Application.
	 * @param ctx This is the context from where this method was invoked
	 * @param accountName check condition is based on account name like MDN number
	 * @return true if the account exists else returns false
	 */
	public static boolean doesAccountExists(Context ctx,String accountName){
		boolean isExists= false;
		AccountManager am = AccountManager.get(ctx);
		// Only accounts of this app's own account type are considered.
		Account[] baAccounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		if(baAccounts != null){
			for (int i = 0; i < baAccounts.length; i++) {
				// The name match is exact and case-sensitive. accountName must not be null when
				// any account exists.
				if(accountName.equals(baAccounts[i].name)){
					isExists= true;
				}
			}
		}
		return isExists;	
	}

	/**
	 * This method is for getting the number of BA account(s) added in the device from the list of accounts
	 * @param ctx This is the context from where this method was invoked
	 * @return number of BA account(s)
	 */
	public static int getAccountsCount(Context ctx){
		AccountManager am = AccountManager.get(ctx);
		Account[] baAccounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		if(baAccounts != null){
			return baAccounts.length;
		}
		return 0;	
	}
	
	/**
	 * Checks whether the given text contains only numbers
	 * @param text what you want to check
	 * @return true if entry contains only numbers
	 */	
	public static boolean containsOnlyNumbers(String text){
		// An empty string returns true. Character.isDigit also accepts non-ASCII digits.
		for(int i=0; 
		i<text.length(); i++){			
			if(!Character.isDigit(text.charAt(i))) {
				// If we find a non-digit character we return false.
				return false;
			}
		}
		return true;
	}	
	
	public static void clearTopActivities(Context ctx){
		try {
			
			// If there is no launch intent, the null result fails on the next line and is caught
			// below.
			Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			// CLEAR_TOP finishes the activities above the launch activity if it is already in the
			// task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			ctx.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static boolean isTabletModeEnabled(Context ctx){
        SharedPreferences baPreferences = ctx.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        boolean isTablet = baPreferences.getBoolean(DEVICE_TABLET_TYPE, false);
        Log.i("BAUtil--", "---Device Mode---is tablet -- " + isTablet);
        System.out.println("BAUtil ---Device Mode------"+isTablet);
        return isTablet;
    }
	public static String getMdnNumber(Context ctx)
	{
        String mdn = null;
        TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty ISO code is not "nl", so the line number is read.
        String countryISO = tMgr.getSimCountryIso().toLowerCase();
        /*MDN is not read for NL SIMs*/
        if(countryISO.equals("nl")){
            // Callers must handle null here. getLine1Number can also return null or an empty
            // string.
            mdn = null;
        }else{
            System.out.println("BAUtility MDN number = "+tMgr.getLine1Number());
            mdn = tMgr.getLine1Number();
        }
        return mdn;
    }
    
    public static void updateSetting(ContentResolver cr, String name, int val){
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("value", val);
		// The value is stored as an int, while type and dirty are stored as strings.
		cv.put("type", "0");
		// mark dirty.
		cv.put("dirty", "1");        
		Settings.SettingsTable.updateSettingByName(cr, name,  cv);
	}
    
	 public static int getGoogleSyncStatusFromDatabase(Context ctx){
			// A missing setting is reported as 0.
			Integer googleSyncSettingsValue = Settings.SettingsTable.getIntSetting(ctx.getContentResolver(), "google.sync");
			if(googleSyncSettingsValue != null){
				return googleSyncSettingsValue.intValue();
	   	}
			return 0;
	}
	
}
