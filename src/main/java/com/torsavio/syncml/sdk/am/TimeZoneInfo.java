package com.torsavio.syncml.sdk.am;

/**
 * One time zone of the AM time zone list, with the dates daylight saving starts and ends.
 */
public class TimeZoneInfo {
    private String name;
    private int id;
    private int offsetInMinutes;
    private boolean dayLight;
    private ShiftDate startDate;
    private ShiftDate endDate;

    /**
     * A daylight-saving shift rule: mode, month, day, day of week and time of day.
     */
    public static class ShiftDate {
        private int mode;
        private int month;
        private int day;
        private int dayOfWeek;
        private long time;

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOffsetInMinutes(int offsetInMinutes) {
        this.offsetInMinutes = offsetInMinutes;
    }

    public void setDayLight(boolean dayLight) {
        this.dayLight = dayLight;
    }

    public void setStartDate(ShiftDate startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(ShiftDate endDate) {
        this.endDate = endDate;
    }
}
