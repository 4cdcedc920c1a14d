package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One DataStore of the device information: its source, content types, supported fields per
 * content type and capabilities.
 */
public class SyncMLDevInfoDatastore {
	private final String sourceRef;
	private final Vector contentTypes;
	private final Hashtable supportedFields;
	private final boolean fieldLevel;
	private final boolean hierarchy;
	private final boolean photostate;

	public SyncMLDevInfoDatastore(String sourceRef, Vector contentTypes, Hashtable supportedFields,
			boolean fieldLevel, boolean hierarchy, boolean photostate) {
		this.sourceRef = sourceRef;
		this.contentTypes = contentTypes;
		this.supportedFields = supportedFields;
		this.fieldLevel = fieldLevel;
		this.hierarchy = hierarchy;
		this.photostate = photostate;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	/** ContentType elements; the first is the preferred one. */
	public Vector getContentTypes() {
		return contentTypes;
	}

	/** ContentType to a Vector of SupportedField. */
	public Hashtable getSupportedFields() {
		return supportedFields;
	}

	public boolean supportsFieldLevel() {
		return fieldLevel;
	}

	public boolean supportsHierachy() {
		return hierarchy;
	}

	public boolean isPhotostate() {
		return photostate;
	}
}
