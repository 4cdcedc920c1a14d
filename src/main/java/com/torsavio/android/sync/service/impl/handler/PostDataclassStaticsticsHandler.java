/*
 * Updates per-dataclass item counts from an event whose property keys carry the dataclass name
 * after a prefix. For each key pendingItems_X it reads pendingItems_X and totalItems_X and passes
 * both to the statistics sync, with -1 in the four status and time slots.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.util.Enumeration;

public class PostDataclassStaticsticsHandler extends AbstractHandler {

	public PostDataclassStaticsticsHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

		if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getTopic())) {
			Context context = (Context) fContext.getService(Context.class.getName());
			ContentResolver contentResolver = context.getContentResolver();

			boolean isUpdated = false;

			for (Enumeration enu = event.getProperties().keys(); enu.hasMoreElements();) {
				String key = enu.nextElement().toString();

				// Example: key pendingItems_contacts gives dataclassName contacts, so
				// totalItems_contacts must also be present, or unboxing the null cast throws.
				if (key.startsWith("pendingItems_")) {
					String dataclassName = key.substring("pendingItems_".length());
					isUpdated = true;
					int pendingItemsCount = (Integer) event.getPropertyByName("pendingItems_" + dataclassName);
					int totalItemCount = (Integer) event.getPropertyByName("totalItems_" + dataclassName);
					// A missing accountName is passed on as the empty string.
					String accountName = (String) (event.getPropertyByName("accountName") == null ? "" : event.getPropertyByName("accountName"));
					ContentProviderUtils.synchronizeDataclass(contentResolver, dataclassName, accountName, -1, -1, -1, -1, totalItemCount, pendingItemsCount);
				}
			}
			// The change notification is sent from here only when no pendingItems_ key was found
			// in the event.
			if (isUpdated == false) {
				contentResolver.notifyChange(Dataclasses.DataclassStatistics.CONTENT_URI, null);
			}
		}
	}

}
