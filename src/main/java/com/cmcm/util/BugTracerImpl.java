/*
 * Singleton bug tracer that reports each trace call as one "shorts_bug_probe" event with its main
 * code and sub code. The description is passed through String.valueOf, so a null one is sent as
 * "null".
 */
package com.cmcm.util;

import com.cm.common.runtime.ApplicationDelegate;
import com.cm.kinfoc.BaseTracerImpl;

public class BugTracerImpl implements ApplicationDelegate.BugTracer {

	private static BugTracerImpl instance;

	public static synchronized BugTracerImpl getInstance() {
		if (instance == null) {
			instance = new BugTracerImpl();
		}
		return instance;
	}

	@Override
	public final void trace(int mainCode, int subcode, String descr) {
		new BaseTracerImpl("shorts_bug_probe").put("maincode", mainCode).put("subcode", subcode).put("descr", String.valueOf(descr)).report();
	}
}
