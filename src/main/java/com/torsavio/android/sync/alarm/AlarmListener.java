package com.torsavio.android.sync.alarm;

/**
 * Listener interface for an {@link AlarmManager}.
 *
 */
public interface AlarmListener {
	/**
	 * Method invoked when an alarm is received by the alarm manager.
	 * @param aWillStartBackup
	 * flag passed along with the alarm
	 * @param aAccountName
	 * the account name to which the alarm belong
	 */
	public void onAlarm( boolean aWillStartBackup, String aAccountName );
	/**
	 * Method invoked when the alarm manager requests an exit.
	 */
	public void onAlarmExitRequest();
}
