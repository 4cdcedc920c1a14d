/*
 * Static helpers pass each message to android.util.Log at the matching level, tagged with the
 * given class's simple name; finer logs at verbose level.
 */
package com.torsavio.android.sync.baclient.util;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log using the class's simple name as tag.
 */
public final class BALogger {
	public BALogger()
	{
		init();
	}

	private void init()
	{
	}

   public static void debug(Class claz, String s) {
        Log.d(claz.getSimpleName(), s);
    }

    public static void info(Class claz, String s) {
        Log.i(claz.getSimpleName(), s);
    }

    public static void finer(Class claz, String s) {
        Log.v(claz.getSimpleName(), s);
    }

    public static void error(Class claz, String s) {
        Log.e(claz.getSimpleName(), s);
    }

    public static void warn(Class claz, String s) {
        Log.w(claz.getSimpleName(), s);
    }


}
