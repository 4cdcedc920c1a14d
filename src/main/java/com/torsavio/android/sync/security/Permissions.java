package com.torsavio.android.sync.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

/**
 * Permission checks of the content providers. A call from this application's own process always
 * passes; a call from another application is checked against the given permission.
 */
public class Permissions
{
	/**
	 * Throws a SecurityException if another application calls without holding the permission.
	 */
	public static void checkPermission(Context context, String permission)
	{
		if (!isSelfCall())
		{
			context.enforceCallingPermission(permission, "Permission denied, requires " + permission);
		}
	}

	/**
	 * Returns true for a call from this application's own process, or from an application that
	 * holds the permission and is signed with the same certificate as this one.
	 */
	public static boolean checkSignedAndSelfCall(Context context, String permission)
	{
		if (isSelfCall())
		{
			return true;
		}
		return context.checkCallingPermission(permission) == PackageManager.PERMISSION_GRANTED
				&& context.getPackageManager().checkSignatures(Binder.getCallingUid(), Process.myUid()) == PackageManager.SIGNATURE_MATCH;
	}

	private static boolean isSelfCall()
	{
		return Binder.getCallingPid() == Process.myPid();
	}
}
