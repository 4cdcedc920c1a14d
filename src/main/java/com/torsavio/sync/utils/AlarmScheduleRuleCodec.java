package com.torsavio.sync.utils;

import com.torsavio.android.sync.alarm.AlarmEvent;

import java.util.Calendar;
import java.util.Vector;

public class AlarmScheduleRuleCodec
{
    private static final long DAILY_INTERVAL = 24 * 60 * 60 * 1000;       // 24 hrs in milliseconds
    private static final long WEEKLY_INTERVAL = 7 * DAILY_INTERVAL;       // 7 days in milliseconds

    /**
     * decodes ScheduleRule into AlarmEvents (Used for Scheduler)
     */
    public static AlarmEvent[] decode(ScheduleRule scheduleRule, String alarmName)
    {
        if (scheduleRule == null)
            throw new IllegalArgumentException("rule is not initialized");

        // field 1 holds the interval count
        if (scheduleRule.getRule() == -1 || scheduleRule.get(1) == 0)
            return null;    // Manual

        // field 3 holds the start time in minutes of the day
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, scheduleRule.get(3) / 60);
        startTime.set(Calendar.MINUTE, scheduleRule.get(3) % 60);

        long interval = 0;
        // field 0 holds the interval unit
        switch (scheduleRule.get(0))
        {
        case 2:
            interval = DAILY_INTERVAL * scheduleRule.get(1);
            break;

        case 1:
            interval = WEEKLY_INTERVAL * scheduleRule.get(1);
            break;
        }

        // field 2 holds a bit mask of week days, starting with Monday
        if ((scheduleRule.get(2) == 0))
            return new AlarmEvent[] { new AlarmEvent(startTime.getTime(), interval, alarmName) };

        Vector vecAlarmEvent = new Vector();
        int apDays = scheduleRule.get(2);
        int day = Calendar.MONDAY;
        for (int d = apDays; d != 0; d >>= 1)
        {
            // Calendar.SUNDAY = 1, so take care
            if ((d & 1) != 0)
            {
                startTime.set(Calendar.DAY_OF_WEEK, day);
                vecAlarmEvent.addElement(new AlarmEvent(startTime.getTime(), interval, alarmName));
            }
            day++;
        }
        AlarmEvent[] elements = new AlarmEvent[vecAlarmEvent.size()];
        vecAlarmEvent.copyInto(elements);
        return elements;
    }
}
