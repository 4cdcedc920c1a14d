package com.torsavio.syncml.sdk.utils;

import java.util.NoSuchElementException;

/**
 * Splits a string at each delimiter, keeping empty tokens: "a||b" gives "a", "" and "b", "a|"
 * gives "a" and "", and "" gives no token. With an escape character, the character after it is
 * taken literally and the escape character dropped, so "a\|b" is the one token "a|b".
 */
public class StringTokenizerStrict
{
    private static final int NO_ESCAPE = -1;

    private final String text;
    private final char delimiter;
    private final int escape;
    private int position;

    public StringTokenizerStrict(String text, char delimiter)
    {
        this.text = text;
        this.delimiter = delimiter;
        this.escape = NO_ESCAPE;
    }

    public StringTokenizerStrict(String text, char delimiter, char escape)
    {
        this.text = text;
        this.delimiter = delimiter;
        this.escape = escape;
    }

    public boolean hasMoreTokens()
    {
        return position <= text.length() && text.length() > 0;
    }

    public String nextToken()
    {
        if (!hasMoreTokens())
        {
            throw new NoSuchElementException();
        }
        StringBuffer token = new StringBuffer();
        while (position < text.length())
        {
            char c = text.charAt(position++);
            if (c == delimiter)
            {
                return token.toString();
            }
            if (c == escape && position < text.length())
            {
                c = text.charAt(position++);
            }
            token.append(c);
        }
        position++; // past the end: no token follows
        return token.toString();
    }
}
