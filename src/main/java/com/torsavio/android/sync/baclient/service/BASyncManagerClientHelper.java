package com.torsavio.android.sync.baclient.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.vzbuaclient.R;

/**
 * Binds a screen to the local BASyncManagerService and hands back its BASyncManager.
 * The binding starts in the constructor; the connection arrives later on the UI thread.
 */
public class BASyncManagerClientHelper
{

	private final Context context;

	private BASyncManager baSyncManager;

	private boolean bound;

	private final ServiceConnection baSyncManagerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{

			synchronized (BASyncManagerClientHelper.this)
			{
				baSyncManager = ((BASyncManagerService.BASyncManagerLocalBinder) service).getService();
				BASyncManagerClientHelper.this.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{

			synchronized (BASyncManagerClientHelper.this)
			{
				baSyncManager = null;
			}
		}
	};

	public BASyncManagerClientHelper(Context context)
	{

		this.context = context;
		bindBASyncManager();
	}

	private synchronized void bindBASyncManager()
	{

		if (!bound)
		{
			bound = context.bindService(new Intent(context, BASyncManagerService.class), baSyncManagerConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Returns the bound manager without waiting; throws if the service is not connected yet.
	 */
	public BASyncManager getBASyncManager() throws BAException
	{

		return getBASyncManager(false);
	}

	/**
	 * With waitForBind set, waits up to MAX_WAIT_FOR_SERVICE for the connection. The connection is
	 * delivered on the UI thread, so only a background thread may wait.
	 */
	public synchronized BASyncManager getBASyncManager(boolean waitForBind) throws BAException
	{

		bindBASyncManager();
		long end = System.currentTimeMillis() + BAConstants.MAX_WAIT_FOR_SERVICE;
		long left;
		while (waitForBind && baSyncManager == null && (left = end - System.currentTimeMillis()) > 0)
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		if (baSyncManager == null)
		{
			throw new BAException(context.getString(R.string.EMSG_REMOTE_CONNECTION_FAILURE));
		}
		return baSyncManager;
	}

	public synchronized void unbindBASyncManager()
	{

		if (bound)
		{
			bound = false;
			baSyncManager = null;
			context.unbindService(baSyncManagerConnection);
		}
	}
}
