package org.peltanex;

/**
 * Its traceMode is a copy taken once, when this class loads.
 */
public class License {
	// Trace level, set by Config.setTraceMode
	static int traceMode = PeltaNex.traceMode;
}
