package com.torsavio.dsp.framework;

/**
 * Added to and removed from a bundle context. The framework defines no service event for it.
 */
public interface ServiceListener {
}
