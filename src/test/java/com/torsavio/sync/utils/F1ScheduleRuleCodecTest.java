/*
 * Checks F1ScheduleRuleCodec on daily rules such as "D1 0130" and on the manual rule "U". A valid
 * daily rule decodes to unit 2, its count, mask 0, the start minute and rule 2, while "U" gives
 * rule -1. Every malformed rule decodes to the fields 0 1 0 0 0. Encoding wraps a start minute
 * outside one day into a time of day.
 */
package com.torsavio.sync.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The F1 schedule rules DataclassConfigHandler decodes, checks (daily once, or manual) and encodes.
 */
public class F1ScheduleRuleCodecTest {

	/** unit, count, day mask, start minute and getRule() of a decoded rule */
	private static String fields(String rule) {
		// Joins fields 0 to 3 and getRule() with spaces; "D1 0130" gives "2 1 0 90 2", because
		// 01:30 is 90 minutes after midnight.
		ScheduleRule r = F1ScheduleRuleCodec.decode(rule);
		return r.get(0) + " " + r.get(1) + " " + r.get(2) + " " + r.get(3) + " " + r.getRule();
	}

	@Test
	public void dailyAndManualRulesDecodeAndEncodeBack() {
		assertEquals("2 1 0 90 2", fields("D1 0130"));
		assertEquals("2 1 0 1439 2", fields("D1 2359"));
		assertEquals("D1 0130", F1ScheduleRuleCodec.encode(F1ScheduleRuleCodec.decode("D1 0130")));
		assertEquals(-1, F1ScheduleRuleCodec.decode("U").getRule());
		assertEquals("U", F1ScheduleRuleCodec.encode(F1ScheduleRuleCodec.decode("U")));
	}

	@Test
	public void rulesTheAppDoesNotRunAreNeitherDailyOnceNorManual() {
		// A count of 2 still decodes as rule 2; only the count field differs.
		assertEquals("2 2 0 60 2", fields("D2 0100"));
		// Hour 24, minute 60, three digits, a minus sign, unit W, a missing count, the empty
		// string and lower-case u all fall back to the same default.
		for (String rule : new String[] { "D1 2400", "D1 0160", "D1 130", "D1 -130", "W1 0100", "D 0100", "", "u" })
			assertEquals(rule, "0 1 0 0 0", fields(rule));
	}

	@Test
	public void aRandomStartTimeBecomesATimeOfDay() {
		// 1500 minutes is 25:00, which wraps by 1440 to 60 and so encodes as 0100; -1 wraps to
		// 1439, which is 2359.
		assertEquals("D1 0100", F1ScheduleRuleCodec.encode(new ScheduleRule(2, 1, 0, 1500)));
		assertEquals("D1 2359", F1ScheduleRuleCodec.encode(new ScheduleRule(2, 1, 0, -1)));
	}
}
