package com.torsavio.syncml.sdk.utils;

import java.util.Date;

/**
 * A date that knows whether it was given in UTC or in local time.
 */
public class VersitDate extends Date
{
    private static final long serialVersionUID = 1L;

    private final boolean utc;

    public VersitDate(Date date, boolean utc)
    {
        this(date.getTime(), utc);
    }

    public VersitDate(long time, boolean utc)
    {
        super(time);
        this.utc = utc;
    }

    public boolean isUTC()
    {
        return utc;
    }
}
