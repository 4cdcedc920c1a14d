package com.torsavio.sync.utils;

/**
 * Converts schedule rules to and from the F1 text form: "U" is manual, "D<n> HHMM" runs every n
 * days at HH:MM ("D1 0130" daily at 01:30).
 */
public class F1ScheduleRuleCodec
{
    private static final String MANUAL = "U";

    /**
     * Text that is not in the F1 form gives a rule of unit 0, which is neither daily nor manual.
     */
    public static ScheduleRule decode(String rule)
    {
        if (MANUAL.equals(rule))
            return new ScheduleRule(0, 0, 0, 0);
        try
        {
            int space = rule.indexOf(' ');
            String time = rule.substring(space + 1);
            int hours = Integer.parseInt(time.substring(0, 2));
            int minutes = Integer.parseInt(time.substring(2));
            if (rule.charAt(0) == 'D' && time.matches("[0-9]{4}") && hours < 24 && minutes < 60)
                return new ScheduleRule(2, Integer.parseInt(rule.substring(1, space)), 0, hours * 60 + minutes);
        }
        catch (RuntimeException e)
        {
            // not in the F1 form
        }
        return new ScheduleRule(0, 1, 0, 0);
    }

    public static String encode(ScheduleRule rule)
    {
        if (rule.getRule() == -1)
            return MANUAL;
        int start = rule.get(3);
        return "D" + rule.get(1) + " " + (start / 600) + (start / 60 % 10) + (start % 60 / 10) + (start % 10);
    }
}
