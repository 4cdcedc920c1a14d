package com.torsavio.android.sync.alarm;

import java.util.Date;

/**
 * Class that holds all necessary information for an alarm.
 *
 */
public class AlarmEvent {

	/**
	 * the initial date for the first occurrence of the alarm 
	 */
	private Date fInitialDate;
	/**
	 * the interval between each alarm occurrence
	 */
	private long fInterval;
	/**
	 * the account name asociated with the alarm
	 */
	private String fAccountName;
	

	/**
	 * Full constructor with all the parameters specified 
	 * @param aInitialDate
	 * {@code Date} for the first occurrence of the alarm
	 * @param aInterval
	 * interval between each alarm occurrence in milliseconds
	 * @param aAccountName
	 * the account name asociated with the alarm
	 */
	public AlarmEvent( Date aInitialDate, long aInterval, String aAccountName ) {
		// A null aInitialDate throws NullPointerException below, so fInitialDate is never null
		// after either constructor and the null branches in equals and hashCode are not taken.
		super();
		// clone date
		fInitialDate = new Date( aInitialDate.getTime());
		fInterval = aInterval;
		fAccountName = aAccountName;
	}
	
	/**
	 * Full constructor with all the parameters specified 
	 * @param aInitialTime
	 * {@code long} representing the time for the first occurrence of the alarm
	 * @param aInterval
	 * interval between each alarm occurrence in milliseconds
	 * @param aAccountName
	 * the account name asociated with the alarm
	 */
	public AlarmEvent( long aInitialTime, long aInterval, String aAccountName ) {
		super();
		fInitialDate = new Date( aInitialTime );
		fInterval = aInterval;
		fAccountName = aAccountName;
	}
	
	/**
	 * getter for the initial date
	 * @return
	 * {@code Date} for the first occurrence
	 */
	public Date getInitialDate() {
		// This returns the stored Date itself, so changing it changes this alarm's equality and
		// hash code.
		return fInitialDate;
	}



	/**
	 * getter for the interval
	 * @return
	 * interval between alarm occurrences in milliseconds 
	 */
	public long getInterval() {
		return fInterval;
	}

	/**
	 * getter for the account name
	 * @return
	 * the account name asociated with the current Alarm
	 */
	public String getAccountName() {
		return fAccountName;
	}
	
	/**
	 * Checks if the caller object has the same initial date and interval as the comparator object
	 * @param compareWith
	 * {@code AlarmEvent} to compare with
	 * @return
	 * {@code true} if both objects have the same initial date and interval. Returns {@code false} otherwise
	 */
	public boolean equalsTo( AlarmEvent compareWith ) {
		boolean ret = false;
		// Compares millisecond values and interval only; the account name is ignored, as in
		// equals. A null compareWith throws NullPointerException.
		if( fInitialDate.getTime( ) == compareWith.fInitialDate.getTime( ) && fInterval == compareWith.fInterval ){
			ret = true;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fInitialDate == null) ? 0 : fInitialDate.hashCode());
		// Folds the 64-bit interval into 32 bits; an interval of 3600000 ms has zero high bits and
		// hashes as 3600000.
		result = prime * result + (int) (fInterval ^ (fInterval >>> 32));
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass, so a subclass instance never equals an AlarmEvent.
		if (getClass() != obj.getClass())
			return false;
		AlarmEvent other = (AlarmEvent) obj;
		if (fInitialDate == null) {
			if (other.fInitialDate != null)
				return false;
		} else if (!fInitialDate.equals(other.fInitialDate))
			return false;
		if (fInterval != other.fInterval)
			return false;
		return true;
	}
	

	
	
}
