/*
 * Six plain constants naming notification kinds, with no data or behaviour.
 */
package com.torsavio.android.sync.baclient;

public enum SyncServiceNotificationEnum {

    TASK_STARTED,
    TASK_COMPLETED_SUCCESSFULLY,
    TASK_FAILED,
    UPDATE_REQUIRED,
    MDN_CHANGED,
    PIN_CHANGED
}
