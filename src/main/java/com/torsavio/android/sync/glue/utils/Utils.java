/*
 * Static helpers that convert DatabaseField values between a flat form (one string, or "1"/"0"
 * flags) and a structured form (subfield vectors, Booleans), build projections and content URIs,
 * parse HTTP date strings, and track the device's accounts of type com.google in session
 * preferences. convertDatabaseFieldToWrite and convertDatabaseFieldToRead undo each other for ids
 * 1, 86 and 87, and for ids 18 and 19. getGoogleAccounts stores the session Preferences and the
 * Android Context in static fields. getDeletedGoogleAccounts and cleanGoogleAccounts read those
 * fields, so getGoogleAccounts must run first.
 */
package com.torsavio.android.sync.glue.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public final class Utils
{

	public static final String ID = "_id";
	public static final String PERSON_ID = "person";

	public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	public static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";

	private static final String GOOGLE_ACCOUNT = "GOOGLEACCOUNT";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * The order matters, because parseHttpDate tries these patterns in sequence and returns the
	 * first successful parse.
	 */
	private static final String[] DEFAULT_PATTERNS = { PATTERN_ASCTIME, PATTERN_RFC1036,
		PATTERN_RFC1123 };

	private static Preferences sessionPrefs;
	private static Context fAndroidContext;

	/**
	 * Subfield ids of an id-1 field that count as an existing signature name in
	 * appendNameFieldIfNotExists.
	 */
	private static int[] fSignNameSubfields = { 3, 2 };
	/**
	 * Subfield id of an id-18 field that counts as an existing signature in
	 * appendNameFieldIfNotExists.
	 */
	private static int[] fSignOrgSubfields = { 19 };

	private static DatabaseField fDefaultNameField;

	static {
		Vector<DatabaseField> subfields = new Vector<DatabaseField>();
		subfields.add(new DatabaseFieldImpl(3, "Unknown"));
		// Default id-1 field with one subfield (id 3, "Unknown"), shared by every
		// appendNameFieldIfNotExists call.
		fDefaultNameField = new DatabaseFieldImpl(1, subfields);
	}


	private Utils()
	{
		// Nothing to do
	}


	public static Vector<DatabaseField> convertFNameToName(String fName,
					Vector<DatabaseField> result)
	{
		if (fName == null)
		{
			fName = "";
		}

		// Splits at the first space only: "ab cd ef" gives id 3 "ab" and id 2 "cd ef", and null
		// gives a single id-3 "" subfield.
		int spaceIndex = fName.indexOf(' ');
		if (spaceIndex >= 0)
		{
			result.addElement(new DatabaseFieldImpl(3, fName.substring(0, spaceIndex)));
			result.addElement(new DatabaseFieldImpl(2, fName.substring(spaceIndex + 1)));
		}
		else
		{
			result.addElement(new DatabaseFieldImpl(3, fName));
		}
		// The caller's vector is appended to and returned, not replaced.
		return result;
	}


	public static String convertNameToFName(Vector<DatabaseField> fields)
	{
		StringBuffer fName = new StringBuffer();
		String lastName = null;
		// Id-3 values are concatenated with no separator, and a later id-2 value overwrites an
		// earlier one, so [3:"ab", 2:"cd"] yields "ab cd".
		for (int i = 0; i < fields.size(); i++)
		{
			DatabaseField dbField = fields.elementAt(i);
			if (dbField.getValue() == null)
			{
				continue;
			}
			switch (dbField.getId())
			{
				case 3:
					fName.append(dbField.getValue());
					break;
				case 2:
					lastName = dbField.getValue().toString();
					break;
			}
		}
		if (lastName != null)
		{
			fName.append(' ').append(lastName);
		}
		return fName.toString();
	}


	public static int stringToInt(String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			// Integer.parseInt throws NumberFormatException for null as well, so null also ends
			// here with the message suffix "null".
			throw new IllegalArgumentException("number format is incorrect: " + value);
		}
	}


	public static String intToString(int value)
	{
		return Integer.toString(value);
	}


	public static List<DatabaseField> convertDatabaseFieldToWrite(DatabaseField dbField)
	{
		List<DatabaseField> fields = new ArrayList<DatabaseField>();
		switch (dbField.getId())
		{
			case 1:
				// Flattens the name subfield vector into one string through convertNameToFName.
				fields.add(new DatabaseFieldImpl(1, convertNameToFName((Vector<DatabaseField>) dbField.getValue())));
				return fields;
			case 9:
				// Emits one id-9 field per category string.
				for (String cat: (Vector<String>) dbField.getValue())
				{
					fields.add(new DatabaseFieldImpl(9, cat));
				}
				return fields;
			case 18:
				Vector<DatabaseField> value = (Vector) dbField.getValue();
				if (value != null)
				{
					// Walks the subfields backwards, so only the last id-19 subfield is written.
					// With a null value or no id-19 subfield, the break falls through and the
					// original field is added unchanged.
					for (int i = value.size() - 1; i >= 0; i--)
					{
						if (value.elementAt(i).getId() == 19)
						{
							fields.add(new DatabaseFieldImpl(19, (String) value.elementAt(i).getValue()));
							return fields;
						}
					}
				}
				break;
			case 86:
				// A null or FALSE value becomes "0", and TRUE becomes "1".
				fields.add(new DatabaseFieldImpl(86, convertBooleanToString((Boolean) dbField.getValue())));
				return fields;
			case 87:
				fields.add(new DatabaseFieldImpl(87, convertBooleanToString((Boolean) dbField.getValue())));
				return fields;
		}
		// Any id not handled above passes through as the same field object.
		fields.add(dbField);
		return fields;
	}


	public static DatabaseField convertDatabaseFieldToRead(DatabaseField field)
	{
		if (field == null)
		{
			field = null;
		}
		else
		{
			switch (field.getId())
			{
				// Wraps a flat id-19 value as an id-18 field holding a single id-19 subfield, the
				// shape convertDatabaseFieldToWrite takes apart.
				case 19:
					Vector<DatabaseField> fields = new Vector<DatabaseField>();
					fields.add(new DatabaseFieldImpl(19, field.getValue()));
					field = new DatabaseFieldImpl(18, fields);
					break;
				case 1:
					field = new DatabaseFieldImpl(1, convertFNameToName((String) field.getValue(), new Vector<DatabaseField>()));
					break;
				case 86:
					field = new DatabaseFieldImpl(86, convertStringToBoolean((String) field.getValue()));
					break;
				case 87:
					field = new DatabaseFieldImpl(87, convertStringToBoolean((String) field.getValue()));
					break;
			}
		}
		return field;
	}


	private static Boolean convertStringToBoolean(String value)
	{
		// Only "true" in any case, or exactly "1", gives TRUE; null and anything else give FALSE.
		return Boolean.valueOf("true".equalsIgnoreCase(value) || "1".equals(value));
	}


	private static String convertBooleanToString(Boolean value)
	{
		return Boolean.TRUE.equals(value) ? "1" : "0";
	}


	public static Uri tableNameToContentUri(String tableName)
	{
		return Uri.parse("content://contacts/" + tableName);
	}


	public static String[] addIDtoProjection(String[] projection)
	{
		// Puts ID first and shifts the caller's columns right by one: ["a","b"] becomes
		// ["_id","a","b"].
		String[] result = new String[projection.length + 1];
		result[0] = ID;
		System.arraycopy(projection, 0, result, 1, projection.length);
		return result;
	}


	public static String[] addPersonIDtoProjection(String[] projection)
	{
		String[] result = new String[projection.length + 1];
		result[0] = PERSON_ID;
		System.arraycopy(projection, 0, result, 1, projection.length);
		return result;
	}


	public static void appendNameFieldIfNotExists(Vector<DatabaseField> dbFieldsList)
	{
		boolean signFieldExists = false;
		int nameFieldIndex = -1;
		// Stops at the first id-18 field with an id-19 subfield, or the first id-1 field with an
		// id-3 or id-2 subfield. Otherwise nameFieldIndex ends at the last id-1 field seen.
		for (int i = 0; i < dbFieldsList.size(); i++)
		{
			DatabaseField dbField = dbFieldsList.elementAt(i);
			if (18 == dbField.getId())
			{
				if (checkSubfieldAvailability(fSignOrgSubfields, dbField))
				{
					signFieldExists = true;
					break;
				}
			}
			else if (1 == dbField.getId())
			{
				nameFieldIndex = i;
				if (checkSubfieldAvailability(fSignNameSubfields, dbField))
				{
					signFieldExists = true;
					break;
				}
			}
		}

		if (!signFieldExists)
		{
			if (nameFieldIndex >= 0)
			{
				// The default subfields are merged into an existing vector-valued name field. A
				// name field with any other value is removed and replaced by the default field at
				// the end of the list.
				DatabaseField nameField = dbFieldsList.elementAt(nameFieldIndex);
				if (nameField.getValue() instanceof Vector)
				{
					Vector subfields = (Vector) nameField.getValue();
					// Adds the shared default subfield instance itself, not a copy.
					subfields.addAll((Vector) fDefaultNameField.getValue());
				}
				else
				{
					dbFieldsList.removeElementAt(nameFieldIndex);
					dbFieldsList.add(fDefaultNameField);
				}
			}
			else
			{
				dbFieldsList.add(fDefaultNameField);
			}
		}
	}


	private static boolean checkSubfieldAvailability(int[] subdieldIds, DatabaseField field)
	{
		// A field whose value is not a Vector never counts as available.
		if (field.getValue() instanceof Vector)
		{
			Vector<DatabaseField> subfields = (Vector<DatabaseField>) field.getValue();
			for (DatabaseField subfield: subfields)
			{
				for (int subfieldId: subdieldIds)
				{
					if (subfield.getId() == subfieldId)
					{
						return true;
					}
				}
			}
		}
		return false;
	}


	public static Date parseHttpDate(String dateValue) throws ParseException
	{
		if (dateValue == null)
		{
			throw new IllegalArgumentException("dateValue is null");
		}
		// Strips one pair of surrounding single quotes. The length check keeps a lone "'" from
		// being treated as both opening and closing quote.
		if (dateValue.length() > 1 && dateValue.startsWith("'") && dateValue.endsWith("'"))
		{
			dateValue = dateValue.substring(1, dateValue.length() - 1);
		}

		SimpleDateFormat dateParser = null;
		for (int i = 0; i < DEFAULT_PATTERNS.length; i++)
		{
			String format = DEFAULT_PATTERNS[i];
			if (dateParser == null)
			{
				// A single parser is created once and reused for each later pattern through
				// applyPattern, so the time zone and two-digit-year settings carry over.
				dateParser = new SimpleDateFormat(format, Locale.US);
				dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Date's year argument is counted from 1900, so 100 means 2000
				dateParser.set2DigitYearStart(new java.util.Date(100, 0, 0, 0, 0,
								0));
			}
			else
			{
				dateParser.applyPattern(format);
			}
			try
			{
				java.util.Date date = dateParser.parse(dateValue);
				return date;
			}
			catch (ParseException pe)
			{
				// Try the next pattern
			}
		}
		// Reached only when all three patterns have failed.
		throw new ParseException("", 0);
	}


	public static String[] getGoogleAccounts(BundleContext bundleContext)
	{
		Session session = (Session) bundleContext.getService(Session.class.getName());
		// These static fields are what getDeletedGoogleAccounts and cleanGoogleAccounts later use.
		sessionPrefs = session.getPreferences();
		fAndroidContext = (Context) bundleContext.getService(Context.class.getName());

		Account[] gAccounts = AccountManager.get(fAndroidContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		String[] googleAccounts = new String[(gAccounts != null ? Integer.valueOf(gAccounts.length) : null).intValue()];
		if (gAccounts.length > 0)
		{
			for (int i = 0; i < gAccounts.length; i++)
			{
				googleAccounts[i] = gAccounts[i].name;
				// Each account is stored under GOOGLE_ACCOUNT plus its name, with the name as the
				// value, and only when that key is absent.
				String sessionGoogleAccount = (String) sessionPrefs.getPropertyValue(GOOGLE_ACCOUNT + googleAccounts[i]);
				if (sessionGoogleAccount == null)
				{
					sessionPrefs.putProperty(GOOGLE_ACCOUNT + googleAccounts[i], googleAccounts[i], 0);
				}
			}
		}
		return googleAccounts;
	}


	public static List<String> getDeletedGoogleAccounts(BundleContext bundleContext)
	{
		Boolean isAccountPresent = false;
		// This call also records any new device accounts, so current accounts are never reported
		// as deleted: with stored A, B and device B, C, the result is [A].
		String[] googleAccounts = getGoogleAccounts(bundleContext);
		List<String> deletedAccounts = new ArrayList<String>();
		List<String> sessionGoogleAccounts = new ArrayList<String>();

		Enumeration<String> keys = sessionPrefs.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			// Any key containing the marker is used, wherever in the key it appears.
			if (key.contains(GOOGLE_ACCOUNT))
			{
				sessionGoogleAccounts.add((String) sessionPrefs.getPropertyValue(key));
			}
		}

		for (String sessionGoogleAccount: sessionGoogleAccounts)
		{
			for (String googleAccount: googleAccounts)
			{
				if (sessionGoogleAccount.equals(googleAccount))
				{
					isAccountPresent = true;
				}
			}
			if (!isAccountPresent)
			{
				deletedAccounts.add(sessionGoogleAccount);
			}
			// Resets the flag so each stored account is judged on its own.
			isAccountPresent = false;
		}
		return deletedAccounts;
	}


	public static void cleanGoogleAccounts(List<String> deletedGoogleAccounts)
	{
		// Relies on sessionPrefs having been set by an earlier getGoogleAccounts call.
		Enumeration<String> keys = sessionPrefs.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			if (key.contains(GOOGLE_ACCOUNT))
			{
				String googleAccountVal = (String) sessionPrefs.getPropertyValue(key);
				// Matches on the stored value, the account name, not on the key.
				if (deletedGoogleAccounts.contains(googleAccountVal))
				{
					sessionPrefs.remove(key);
				}
			}
		}
	}
}
