package com.torsavio.dsp.service.prefs;

import com.torsavio.commons.io.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * This is an abstract class to be extended by a platform specific preference service implementation. The class
 * implements loading and saving of the preferences values through data streams; extending classes provide the streams.
 */
public abstract class StreamPreferencesService extends PreferencesService {

	/**
	 * Opens the output stream containing the preferences data to save.
	 * 
	 * @param id The name of the preferences whose data will be saved.
	 * 
	 * @return An output stream.
	 * 
	 * @throws IOException if there is a problem opening the stream.
	 */
	protected abstract OutputStream getOutputStream(String id) throws IOException;

	/**
	 * Opens the input stream containing the preferences data to load.
	 * 
	 * @param id The name of the preferences whose data will be loaded.
	 * 
	 * @return An input stream.
	 * 
	 * @throws IOException if there is a problem opening the stream.
	 */	
	protected abstract InputStream getInputStream(String id) throws IOException;

	/**
	 * Loads preference data from a persistent storage.
	 * 
	 * @param prefs An object containing the data to load.
	 * 
	 * @throws IOException 
	 */
	public void restore(Preferences prefs) throws IOException {
		// The layout read here mirrors store: an int count, then for each entry a UTF key, an int
		// type tag and the value.
		InputStream input = null;
		try {
			// Failing to open the stream is taken to mean nothing has been saved yet. prefs is
			// left untouched and no error is reported.
			input = getInputStream(prefs.getName());
		} catch (IOException e) {
			// nothing has been saved yet
			return;
		}
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(input);
			// read the number of properties in the stream
			int numChildren = dis.readInt();
			// A zero or negative count reads no entries.
			for (int i = 0; i < numChildren; ++i) {
				// read the key of the property being read
				// and get the property type of the next value
				String key = dis.readUTF();
				// putValue reads both the type tag and the value, because store writes the tag
				// just before the value.
				putValue(dis, prefs, key);
			}
		} catch (IOException ex) {
			// if an error occurs, clear the prefs.
			prefs.clear();
			// rethrow the exception to notify clients the restore failed.
			throw ex;
		} finally {
			// Closing the DataInputStream also closes the underlying input stream.
			IOUtils.safeClose(dis);
		}
	}

	/**
	 * Loads preference data from a persistent storage.
	 * 
	 * @param dis A buffer containing the data to load.
	 * @param prefs An object containing the data to load.
	 * @param key A string representing the data's category.
	 * 
	 * @throws IOException 
	 */
	public void putValue(DataInputStream dis, Preferences prefs, String key) throws IOException {
		// Tags 0 string, 1 byte array, 2 boolean, 3 int, 4 long. They must match writeValue
		// exactly, because a mismatch shifts every later read.
		int type = dis.readInt();
		// add the property
		switch (type) {
			case 1: { // byte array
				// The array is preceded by its length as a 4-byte int.
				int size = dis.readInt();
				byte[] buffer = new byte[size];
				dis.readFully(buffer);
				prefs.putProperty(key, buffer, type);
				break;
			}
			// readUTF expects a 2-byte length followed by modified UTF-8, the counterpart of
			// writeUTF.
			case 0: // string
				prefs.putProperty(key, dis.readUTF(), type);
				break;
			case 2: // boolean
				prefs.putProperty(key, new Boolean(dis.readBoolean()), type);
				break;
			case 3: // int
				prefs.putProperty(key, new Integer(dis.readInt()), type);
				break;
			case 4: // long
				prefs.putProperty(key, new Long(dis.readLong()), type);
				break;
			default:
				// An unknown tag aborts the whole restore. The caller then clears prefs and
				// rethrows, so no partial set survives.
				throw new IOException("Read of non-supported type: " + type);
		}

	}

	/**
	 * Persist the Preferences instance
	 * 
	 * @param prefs A pointer to the data to save.
	 * 
	 * @throws IOException
	 */	
	public void store(Preferences prefs) throws IOException {
		DataOutputStream dos = null;
		try {
			// An exception from getOutputStream propagates before anything is written.
			dos = new DataOutputStream(getOutputStream(prefs.getName()));
			// restore loops exactly this many times. Every key enumerated below must therefore be
			// written, or the stream will not read back. Example: a single int entry under key "a"
			// takes 4 (count) + 3 (UTF "a") + 4 (tag) + 4 (value) = 15 bytes.
			dos.writeInt(prefs.size());
			for (Enumeration en = prefs.keys(); en.hasMoreElements();) {
				String key = (String)en.nextElement();
				// write the name of the property
				dos.writeUTF(key);
				// write the type of the property
				dos.writeInt(prefs.getPropertyType(key));
				// write the property's value
				writeValue(dos, prefs, key);
			}
		} finally {
			IOUtils.safeClose(dos);
		}
	}

	/**
	 * Writes the value of a preference to a persistent location.
	 * 
	 * @param dos A buffer containing the data to write.
	 * @param prefs A pointer to the data to save.
	 * @param key A string representing the data's category.
	 * 
	 * @throws IOException
	 */	
	protected void writeValue(DataOutputStream dos, Preferences prefs, String key) throws IOException {

		// The tag was already written by store, so only the payload is written here.
		int type = prefs.getPropertyType(key);
		switch (type) {
			case 1: // byte array
				byte[] buffer = (byte[])prefs.getPropertyValue(key);
				// Length first, then the bytes. Example: a 3-byte array takes 4 + 3 = 7 bytes.
				dos.writeInt(buffer.length);
				dos.write(buffer);
				break;
			case 0: // string
				// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535
				// bytes.
				dos.writeUTF((String)prefs.getPropertyValue(key));
				break;
			case 2: // boolean
				dos.writeBoolean(((Boolean)prefs.getPropertyValue(key)).booleanValue());
				break;
			case 3: // int
				dos.writeInt(((Integer)prefs.getPropertyValue(key)).intValue());
				break;
			case 4: // long
				dos.writeLong(((Long)prefs.getPropertyValue(key)).longValue());
				break;
			default:
				// The key and tag are already in the stream when this is thrown, so the output
				// ends mid-entry.
				throw new IOException("Write of non-supported type: " + prefs.getPropertyType(key));
		}
	}

	/**
	 * Check if the preference for the given key is exists
	 * 
	 * @param key the key to check
	 * 
	 * @return true if preference exists. false otherwise
	 */
	public boolean checkPreferenceExistence(String key) {
		// Existence is decided only by whether getInputStream succeeds for the key.
		try {
			IOUtils.safeClose(this.getInputStream(key));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
