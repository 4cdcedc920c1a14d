/*
 * Checks that StringTokenizerStrict returns an empty token between adjacent separators and at
 * either end, none for empty input, and that an optional escape character makes the next character
 * literal.
 */
package com.torsavio.syncml.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The AM reply lists split by StringTokenizerStrict.
 */
public class StringTokenizerStrictTest {

	private static String tokens(StringTokenizerStrict st) {
		StringBuilder s = new StringBuilder();
		while (st.hasMoreTokens())
			s.append('[').append(st.nextToken()).append(']');
		return s.toString();
	}

	@Test
	public void emptyTokensAreKept() {
		assertEquals("[a][][b]", tokens(new StringTokenizerStrict("a||b", '|')));
		assertEquals("[][a][]", tokens(new StringTokenizerStrict("|a|", '|')));
		assertEquals("", tokens(new StringTokenizerStrict("", '|')));
	}

	@Test
	public void theEscapeCharacterMakesTheNextOneLiteral() {
		// The Java source reads a\|b|c\\|d: the escaped separator stays inside a|b, and the
		// escaped backslash gives c\ without escaping the separator after it.
		assertEquals("[a|b][c\\][d]", tokens(new StringTokenizerStrict("a\\|b|c\\\\|d", '|', '\\')));
		// Without an escape character the backslash is ordinary and the string splits at the bar.
		assertEquals("[a\\][b]", tokens(new StringTokenizerStrict("a\\|b", '|')));
	}
}
