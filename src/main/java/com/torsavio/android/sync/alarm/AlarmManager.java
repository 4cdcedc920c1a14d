package com.torsavio.android.sync.alarm;

import java.util.Date;

/**
 * This interface allows the creation of a manager to schedule alarms.
 *
 */
public interface AlarmManager {

	/**
	 * Initializes the alarm manager
	 */
	public void init();
	
	/**
	 * Adds an alarm to the alarm manager
	 * @param aAccountName
	 * the account name to which the alarm belongs
	 * @param aAlarmToRegister
	 * the alarm to be added
	 */
	public void addAlarm( String aAccountName, AlarmEvent aAlarmToRegister );
	
	/**
	 * Adds a list of alarms to the alarm manager
	 * @param aAccountName
	 * the account name to which the alarms belongs
	 * @param aAlarmsToAdd
	 * the list of alarms to add
	 */
	public void addAlarm( String aAccountName, AlarmEvent [] aAlarmsToAdd );
	
	/**
	 * Removes an alarm from the Alarm manager
	 * @param aAccountName
	 * the account name to which the alarm belongs
	 * @param aAlarmToRemove
	 * the alarm to be removed
	 */
	public void removeAlarm( String aAccountName, AlarmEvent aAlarmToRemove );
	
	/**
	 * Removes a list of alarms from the alarm manager
	 * @param aAccountName
	 * the account name to which the alarms belongs
	 * @param aAlarmsToRemove
	 * the list of alarms to be removed
	 */
	public void removeAlarm( String aAccountName, AlarmEvent [] aAlarmsToRemove );
	
	/**
	 * Removes all the alarms for a specific account name from the AlarmManager
	 * @param aAccountName
	 * the account name to which the alarms belongs
	 */
	public void removeAlarm( String aAccountName );
	
	/**
	 * Removes all the registered alarms from the AlarmManager
	 */
	public void removeAllAlarms();
	
	/**
	 * Returns the date of the alarm registered in the alarm manager
	 * @return
	 * the date of the registered alarm
	 */
	public Date getRegisteredAlarmDate();
	

	/**
	 * Adds a class implementing the {@link AlarmListener} interface as a listener for this AlarmManager
	 * @param aListener
	 * the {@link AlarmListener} to be added
	 */
	public void addAlarmListener( AlarmListener aListener );
	/**
	 * Removes a class implementing the {@link AlarmListener} interface from the listeners of this AlarmManager
	 * @param aListener
	 * the {@link AlarmListener} to be removed
	 */
	public void removeAlarmListener( AlarmListener aListener );

	/**
	 * Disposes any resources used by the alarm manager
	 */
	public void dispose();
}
