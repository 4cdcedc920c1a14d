/*
 * Carries an operation's outcome across Binder: a result code, one data value and an optional map
 * of extras. writeToParcel and readFromParcel must use the same order: code, data, extras count,
 * then each key and value. CREATOR rebuilds instances through readFromParcel.
 */
package com.torsavio.android.sync.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class OperationResult implements Parcelable {
    
    /**
     * Result codes stored in fCode; nothing in this class restricts fCode to these four values.
     */
    public static final int RESULT_SUCCEEDED = 0;
    public static final int RESULT_NOT_COMPLETED = 1;    
    public static final int RESULT_CANCELLED = 2;
    public static final int RESULT_FAILED = 3;
    
    public static final String FAILURE_RETRY = "failure.retry";
    public static String RETRY_AFTER_TIME = "RETRY_AFTER_TIME";
    
	private int fCode;
	private Object fData;
	private Map<String, Object> fExtras;
	
	@Override
	public int describeContents() {
		return 0;
	}

    public void writeToParcel(Parcel out, int flags) {

    	try {
    		out.writeInt(fCode);
    		// writeValue accepts only the value types Parcel supports; any other type throws, and
    		// that is rethrown here as a RuntimeException.
    		out.writeValue(fData);
            if (fExtras != null) {
        		out.writeInt(fExtras.size());
                for (String key: fExtras.keySet()) {
                	out.writeString(key);
                	out.writeValue(fExtras.get(key));
                }
            }
            else {
            	// Null extras are written as a count of zero, so an empty map and null both read
            	// back as null.
            	out.writeInt(0);
            }
    	}
    	catch (Throwable t) {
    		System.out.println("Exception in writeToParcel:" + t.getMessage()); 
    		throw new RuntimeException("Exception in writeToParcel", t);
    	}
    }

    public void readFromParcel(Parcel in) {

    	try {
        	fCode = in.readInt();
        	fData = in.readValue(null);
            fExtras = null;
        	int extraSize = in.readInt();
        	if (extraSize > 0) {
        		fExtras = new HashMap<String, Object>();
        		for (int i = 0; i < extraSize; i++) {
        			// Entries are read back into a new HashMap, so the sender's map type and
        			// iteration order are not kept.
        			fExtras.put(in.readString(), in.readValue(null));
        		}
        	}
    	}
    	catch (Throwable t) {
    		System.out.println("Exception in readFromParcel:" + t.getMessage()); 
    		throw new RuntimeException("Exception in readFromParcel", t);
    	}
    }

    public static final Parcelable.Creator<OperationResult> CREATOR = new Parcelable.Creator<OperationResult>() {
        public OperationResult createFromParcel(Parcel in) {
        	OperationResult r = new OperationResult();
        	r.readFromParcel(in);
            return r;
        }

        public OperationResult[] newArray(int size) {
            return new OperationResult[size];
        }
    };	

    public void setCode(int code) {
    	fCode = code;
    }
    
    public int getCode() {
    	return fCode;
    }
    
    public void setData(Object data) {
    	fData = data;
    }
    
    public Object getData() {
    	return fData;
    }
    
    /**
     * The map is stored by reference, not copied, so later changes by the caller show through
     * getExtras.
     */
    public void setExtras(Map<String, Object> extras) {
    	fExtras = extras;
    }
    
    public Map<String, Object> getExtras() {
    	return fExtras;
    }
}
