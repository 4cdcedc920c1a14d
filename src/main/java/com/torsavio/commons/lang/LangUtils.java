package com.torsavio.commons.lang;

import java.util.Random;

public class LangUtils {
	/**
	 * Minutes in a day: the start time of a schedule rule is a minute of the day.
	 */
	private static final int MINUTES_PER_DAY = 24 * 60;

	private static final Random RANDOM = new Random();

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * A random minute of the day, 0 to 1439.
	 */
	public static int nextRandom() {
		return RANDOM.nextInt(MINUTES_PER_DAY);
	}
}
