/*
 * At start, reads from its configuration the set of network types allowed while roaming, kept as
 * one bit mask; event handling itself only logs that the roaming check is off. The type constants
 * are single-bit flags, so several types combine by OR into one mask.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class NetworkTypeChecker extends AbstractHandler {
	public static final String SUPPORTED_ROAMING_NETWORK_TYPES = "sup.roam.net.types";
	public static final String NETWORK_TYPE_CHECKER_PID = NetworkTypeChecker.class.getName() + "/pid";

	/**
	 * Each type has its own bit; UMTS takes 0x08 and CDMA 0x10, so the values do not follow
	 * declaration order, and 0x800 and 0x1000 are not used.
	 */
	public static final int NETWORK_TYPE_UNKNOWN = 0x01;
	public static final int NETWORK_TYPE_GPRS = 0x02;
	public static final int NETWORK_TYPE_EDGE = 0x04;
	public static final int NETWORK_TYPE_CDMA = 0x10;
	public static final int NETWORK_TYPE_UMTS = 0x08;
	public static final int NETWORK_TYPE_EVDO_0 = 0x20;
	public static final int NETWORK_TYPE_EVDO_A = 0x40;
	public static final int NETWORK_TYPE_1xRTT = 0x80;
	public static final int NETWORK_TYPE_HSDPA = 0x100;
	public static final int NETWORK_TYPE_HSUPA = 0x200;
	public static final int NETWORK_TYPE_HSPA = 0x400;
	public static final int NETWORK_TYPE_LTE = 0x2000;
	public static final int NETWORK_TYPE_EHRPD = 0x4000;

	/**
	 * Roaming mask, 0x7FF unless configuration supplies another value in start.
	 */
	private int fSupRoamNetTypes;
	private Context fAndroidContext;

	public NetworkTypeChecker() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		System.out.println("roaming check disabled");
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);

		fAndroidContext = (Context) fContext.getService(Context.class.getName());
		fSupRoamNetTypes = 2048 - 1; // 0x7FF: mask of the network type bits up to HSPA
		// The configured value, found by this class's PID, replaces the default only when both the
		// reference and its property exist; the property must be an Integer or the cast throws.
		ServiceReference serviceRef = fContext.getServiceReferenceByPid(NETWORK_TYPE_CHECKER_PID);
		if (serviceRef != null) {
			Integer val = (Integer) serviceRef.getProperty(SUPPORTED_ROAMING_NETWORK_TYPES);
			if (val != null) {
				fSupRoamNetTypes = val.intValue();
			}
		}

	}

}
