package com.torsavio.syncml.sdk.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class provides reading and writing methods to support date and date/time values in
 * <a href="http://www.imc.org/pdi/vcard-21.txt">vCard</a> and <a href="http://www.imc.org/pdi/vcal-10.txt">vCal</a>.
 * <u>There is no support for ISO 8601 here at the moment.</u> Values like "1966-01" will not be decoded correctly.
 */
public final class VersitDateFormat
{
    // The client uses year 1600 as a special definition for empty date.
    private static final String CLIENT_DEFAULT_YEAR = "1600";
    private static final String EMPTY_YEAR = "0000";

    private VersitDateFormat()
    {
        // Cannot be instantiated.
    }

    /**
     * Left-pads with zeros but never truncates. For example, 7 with minLength 2 gives "07", and
     * 12345 with minLength 4 stays "12345".
     */
    private static void appendFormattedDigit(StringBuffer result, int digit, int minLength)
    {
        for (int i = minLength - String.valueOf(digit).length(); i > 0; i--)
        {
            result.append('0');
        }
        result.append(digit);
    }

    /**
     * Outputs a date value in the <a href="http://www.imc.org/pdi/vcal-10.txt">vCal specification</a>.
     * The underlying assumption for the date is the local timezone; however, if the optional parameter <code>isUTC</code>
     * is <code>true</code>, then the date value will be converted to UTC.
     *
     * @param source an object featuring a date; this value will be converted to a String in the Versit format.
     * @param isUTC <code>true</code> if the date value is assumed to be UTC, <code>false</code> otherwise.
     * @return a representation of the supplied date value in a Versit-compliant format (YYYYMMDD).
     */
    public static String dateOnlyToVersit(Date source, boolean isUTC)
    {
        Calendar date = Calendar.getInstance();
        
        // The time zone must be set before setTime so the fields are read in GMT.
        if (isUTC)
        {
        		date.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        date.setTime(source);
        
        String clientYear = String.valueOf(date.get(Calendar.YEAR));
        StringBuffer result = new StringBuffer();
        
        // Year 1600 is written as "0000". versitToDate maps "0000" back to 1600.
        if (clientYear.equals(CLIENT_DEFAULT_YEAR))
        {
        		result.append(EMPTY_YEAR);
        }
        else
        {
        		appendFormattedDigit(result, date.get(Calendar.YEAR), 4);
        }
        
        // Calendar months start at 0, so 1 is added to get a Versit month (1 to 12).
        appendFormattedDigit(result, date.get(Calendar.MONTH) + 1, 2);
        appendFormattedDigit(result, date.get(Calendar.DAY_OF_MONTH), 2);

        return result.toString();
    }    
    
    /**
     * Outputs a date/time value in the <a href="http://www.imc.org/pdi/vcal-10.txt">vCal specification</a>.
     * The underlying assumption for the time is the local timezone; however, if the optional parameter <code>isUTC</code>
     * is <code>true</code>, then the time value will be converted to UTC.
     *
     * @param source an object featuring a date/time (in the local timezone); this value will be converted to a String in the Versit format
     * @param isUTC <code>true</code> if the time value is assumed to be UTC, <code>false</code> otherwise
     * @return a representation of the supplied date value in a Versit-compliant format (YYYYMMDDTHHMMSS[Z]).
     */
    public static String dateTimeToVersit(Date source, boolean isUTC)
    {
        // getInstance() uses the local zone unless GMT is set below.
        Calendar date = Calendar.getInstance();
        if (isUTC) 
        {
            date.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        date.setTime(source);
        StringBuffer result = new StringBuffer();
        String clientYear = String.valueOf(date.get(Calendar.YEAR));
        
        if (clientYear.equals(CLIENT_DEFAULT_YEAR))
        {
        		result.append(EMPTY_YEAR);
        }
        else
        {
        		appendFormattedDigit(result, date.get(Calendar.YEAR), 4);
        }
        appendFormattedDigit(result, date.get(Calendar.MONTH) + 1, 2);
        appendFormattedDigit(result, date.get(Calendar.DAY_OF_MONTH), 2);
        result.append('T');
        appendFormattedDigit(result, date.get(Calendar.HOUR_OF_DAY), 2);
        appendFormattedDigit(result, date.get(Calendar.MINUTE), 2);
        appendFormattedDigit(result, date.get(Calendar.SECOND), 2);

        // The trailing 'Z' is added only in UTC mode; local times have no suffix.
        if (isUTC)
        {
        		result.append('Z');
        }

        return result.toString();
    }

    /**
     * Outputs a Versit date/time object.
     *
     * @param source a String containing a date/time value; the format of the String must be in the Versit format
     * @param dateUTC in case no indication can be given whether the source date is local time or UTC, tell the method to
     * fallback to <code>dateUTC</code>, depending on whether the source date is in UTC or local timezone
     * @return a Versit date with the appropriate offset set.
     * @exception IllegalArgumentException if <code>source</code> cannot be parsed as a valid date/time/offset
     */
    public static VersitDate versitToDate(String source, boolean dateUTC)
    {
        // Format is YYYYMMDD or YYYYMMDDTHHMMSS[Z].
        if (source.length() < 8)
        {
            // Integer.valueOf throws NumberFormatException on non-digits, which is itself an
            // IllegalArgumentException.
            throw new IllegalArgumentException("malformed date '" + source + "'");
        }

        int hour = 0;
        int minute = 0;
        int second = 0;
        boolean isUTC = false;

        int year;
        
        if (source.substring(0, 4).equals(EMPTY_YEAR))
        {
        		year = Integer.valueOf(CLIENT_DEFAULT_YEAR);
        }
        else
        {
        		year = Integer.valueOf(source.substring(0, 4));
        }
        
        int month = Integer.valueOf(source.substring(4, 6));
        int day = Integer.valueOf(source.substring(6, 8));

        // Index 8 is skipped as the 'T' separator; its character is not checked. Lengths 9 to 14
        // ignore any time part and fall back to dateUTC.
        if (source.length() >= 15)
        {
            hour = Integer.valueOf(source.substring(9, 11));
            minute = Integer.valueOf(source.substring(11, 13));
            second = Integer.valueOf(source.substring(13, 15));
            if (source.length() > 15)
            {
            		// Only a 'Z' at index 15 marks UTC. Any other trailing character is read as
            		// local time.
            		isUTC = (source.charAt(15) == 'Z');
            }
        }
        else
        {
            isUTC = dateUTC;
        }

        // The zone is set before the fields, so the fields are read in that zone.
        Calendar calendar = Calendar.getInstance();
        
        if (isUTC)
        {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        // The Calendar is lenient by default, so out-of-range values roll over. For example, month
        // 13 becomes January of the next year.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1); // 0..
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Clears the milliseconds taken from the current time by getInstance().
        calendar.set(Calendar.MILLISECOND, 0);
        
        return new VersitDate(calendar.getTime(), isUTC);
    }
}
