package com.torsavio.android.dsp.service.prefs;

import android.content.Context;

import com.torsavio.commons.io.IOUtils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.StreamPreferencesService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidPreferencesService extends StreamPreferencesService implements BundleActivator {
    // member variables --------------------------------------------------
    private Context fAndroidContext;


    // implements BundleActivator interface-------------------------------
    public void start(BundleContext aContext) throws Exception {
        fAndroidContext = (Context) aContext.getService(Context.class.getName());
    }

    public void stop(BundleContext aContext) throws Exception {
    }

    /**
     * InputStream version of retrieve.  Used by retrieve to rebuild a preference
     * from storage.
     *
     * @param aName The name returned from each preferences via getName()
     * @throws IOException If there is a problem during reading
     */
    protected InputStream getInputStream(String aName) throws IOException {

        try {
            // A null context, as before start has run, is reported as FileNotFoundException so
            // callers only have to handle IOException.
            return fAndroidContext.openFileInput(aName);
        }
        catch (java.lang.NullPointerException e) {
            throw new FileNotFoundException("The file " + aName + " not exists.");
        }
    }

    /**
     * OutputStream version of store.  Used by store to actually write stuff
     * out.  If necessary, wrapping is already done for you.
     *
     * @param aName The name returned from each preferences via getName()
     * @throws IOException If there is a problem during writing
     */
    protected OutputStream getOutputStream(String aName) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE: the file is private to the app and is replaced, not
        // appended to.
        return fAndroidContext.openFileOutput(aName, 0);
    }

    public void removePreferences(String aUsername) throws IOException {
        fAndroidContext.deleteFile(aUsername);
    }

    public void renamePreferences(final String aOldUsername, final String aNewUsername) throws IOException {
        Preferences lOldPrefs = getPreferences(aOldUsername);
        Preferences lNewPrefs = getPreferences(aNewUsername);

        DataInputStream dis = null;
        InputStream lInput = null;

        // Storing the old prefs first makes the file read below match their in-memory state.
        lOldPrefs.store();

        try {
            lInput = getInputStream(lOldPrefs.getName());
        }
        catch (IOException e) {
            // nothing readable for the old name; bail out
            return;
        }

        try {
            dis = new DataInputStream(lInput);

            // load the old prefs into the new prefs..
            int propCount = dis.readInt();

            // The stored layout is an int count, then for each entry a UTF name followed by what
            // putValue reads.
            for (int i = 0; i < propCount; i++) {
                String name = dis.readUTF();
                putValue(dis, lNewPrefs, name);
            }

            // new name is saved.
            lNewPrefs.store();
        }
        catch (IOException e) {
            // A failed read empties the new prefs so no partial copy survives. The old file is
            // kept because the rethrow skips its removal.
            lNewPrefs.clear();
            throw e;
        }
        finally {
            IOUtils.safeClose(dis);
        }

        // now that the stream is closed, we kill the original
        removePreferences(aOldUsername);
    }

    //Utility to extract the value from the store
    // type: 0 = string, 1 = byte array, 2 = boolean, 3 = int, 4 = long
    public void putValue(DataInputStream aDis, Preferences aPrefs, String aName) throws IOException {
        byte[] bytes;
        int size;

        int type = aDis.readInt();
        switch (type) {
            case 0:
                aPrefs.putProperty(aName, aDis.readUTF(), type);
                break;

            case 1:
                // A byte array is stored as an int length followed by that many raw bytes.
                size = aDis.readInt();
                bytes = new byte[size];
                aDis.readFully(bytes);
                aPrefs.putProperty(aName, bytes, type);
                break;

            case 2:
                aPrefs.putProperty(aName, new Boolean(aDis.readBoolean()), type);
                break;

            case 3:
                aPrefs.putProperty(aName, new Integer(aDis.readInt()), type);
                break;

            case 4:
                aPrefs.putProperty(aName, new Long(aDis.readLong()), type);
                break;

            default:
                // An unknown type code aborts the read. Inside renamePreferences this clears the
                // target prefs.
                throw new IOException("Read of non-supported type: " + type);
        }
    }
    
    
    public void store(String aName, byte[] aData) throws IOException {
        // Wrap our output stream in a data output stream...
        DataOutputStream dos = null;
        try {
            // The bytes are written as given, with no count or type header, replacing any existing
            // file.
            dos = new DataOutputStream(getOutputStream(aName));
            dos.write(aData);
        }
        finally {
            IOUtils.safeClose(dos);
        }
    }
    
    public void resetPrefernces() throws IOException
	{
    	System.out.println("## fPrefsMap.clear() AndroidPrefernceService");  
    	// Only the inherited in-memory map is cleared. Files already written are left in place.
    	fPrefsMap.clear();
		
	}


}
