package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

/**
 * Carries out the approved application update: opens the update URL that the last updates check
 * stored in the session. Without a pending update the operation fails with error 1.
 */
public class UpdateServiceHandler extends AbstractHandler {

	public UpdateServiceHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		if ("sp/action/updateOperation".equals(event.getTopic())) {
			String updateUrl = fPreferences.getString("updateUrl", null);
			if (updateUrl == null) {
				throw new SyncplatformServiceException(1, "No application update is pending");
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Context) fContext.getService(Context.class.getName())).startActivity(intent);
		}
	}
}
