/*
 * Lists four sync time windows, each holding a display text fixed at construction and returned by
 * getDescription.
 */
package com.torsavio.android.sync.baclient;

public enum SyncScheduleEnum {
EVERY_MORNING("Every morning (6am - 12pm)"),
EVERY_AFTERNOON("Every afternoon (12pm - 6pm)"),
EVERY_EVENING("Every evening (6pm - 12am)"),
EVERY_LATENIGHT("Every late night (12am - 6am)");	

private String description;

private SyncScheduleEnum(String description) {
this.description=description;	
}

public String getDescription() {
	return description;
}

}
