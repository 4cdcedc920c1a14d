/*
 * Carries the device information as values fixed at construction, with only the CmdID set
 * afterwards. The datastore Vector reference is kept as given, so later changes to that Vector by
 * its owner show through getDataStores.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * A Put of the device information.
 */
public class SyncMLDevInf {
	/**
	 * The only field that is not final; null until setCmdId is called, as the constructor does not
	 * take it.
	 */
	private String cmdId;
	private final String devId;
	private final String man;
	private final String mod;
	private final String swV;
	private final String hwV;
	private final String fwV;
	private final String devTyp;
	private final boolean utc;
	private final Vector dataStores;

	public SyncMLDevInf(String devId, String man, String mod, String swV, String hwV, String fwV,
			String devTyp, boolean utc, Vector dataStores) {
		this.devId = devId;
		this.man = man;
		this.mod = mod;
		this.swV = swV;
		this.hwV = hwV;
		this.fwV = fwV;
		this.devTyp = devTyp;
		this.utc = utc;
		this.dataStores = dataStores;
	}

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	public String getDevId() {
		return devId;
	}

	public String getMan() {
		return man;
	}

	public String getMod() {
		return mod;
	}

	public String getSwV() {
		return swV;
	}

	public String getHwV() {
		return hwV;
	}

	public String getFwV() {
		return fwV;
	}

	public String getDevTyp() {
		return devTyp;
	}

	public boolean isUTC() {
		return utc;
	}

	/** SyncMLDevInfoDatastore elements. */
	public Vector getDataStores() {
		return dataStores;
	}
}
