package com.torsavio.sync.utils;

/**
 * A sync schedule: field 0 the interval unit (2 daily, 1 weekly), field 1 the interval count,
 * field 2 a bit mask of week days starting with Monday (0 for none), field 3 the start time in
 * minutes of the day. A count of 0 makes the rule manual.
 */
public class ScheduleRule
{
    private final int[] fFields;

    /**
     * The start time is taken modulo one day, so any int gives a minute of the day: 1500 gives 60.
     */
    public ScheduleRule(int unit, int count, int dayMask, int startMinutes)
    {
        fFields = new int[] { unit, count, dayMask, ((startMinutes % 1440) + 1440) % 1440 };
    }

    public int get(int field)
    {
        return fFields[field];
    }

    /**
     * Returns -1 for a manual rule, else the interval unit.
     */
    public int getRule()
    {
        return fFields[1] == 0 ? -1 : fFields[0];
    }
}
