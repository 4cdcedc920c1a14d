/*
 * Serializes a SyncMLMap for Storable as target, source, an item count, then each item's two
 * strings, in DataOutputStream's UTF and int encodings; readExternal reads them back in the same
 * order into a new map.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.settingsstorage.Storable;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Map not yet acknowledged by the server, kept for a resumed session.
 */
class StorableSyncMLMap implements Storable {
	private SyncMLMap value;

	public StorableSyncMLMap(SyncMLMap value) {
		this.value = value;
	}

	public SyncMLMap getValue() {
		return value;
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		out.writeUTF(value.getTarget());
		out.writeUTF(value.getSource());
		Vector items = value.getMapItems();
		out.writeInt(items.size());
		for (int i = 0; i < items.size(); i++) {
			String[] item = (String[]) items.elementAt(i);
			out.writeUTF(item[0]);
			out.writeUTF(item[1]);
		}
	}

	public void readExternal(DataInputStream in) throws IOException {
		value = new SyncMLMap(in.readUTF(), in.readUTF());
		// A count of zero or less adds no items.
		for (int n = in.readInt(); n > 0; n--) {
			value.addMapItem(in.readUTF(), in.readUTF());
		}
	}
}
