/*
 * Process-wide holder of the push enable flag and a PushConfigData. Both getters return null until
 * config is assigned, and they expose its appName and appFlag.
 */
package com.torrovex.push.push;

import com.torrovex.push.push.pushapi.PushConfigData;

public class DependsData {
	
	public boolean enable;
	private static DependsData instance;
	
	private DependsData() {
		// Reporting stays disabled until some caller sets enable to true.
		this.enable = false;
		config = null;
	}

	public static synchronized DependsData getInstance() {
		if (instance == null) {
			instance = new DependsData();
		}
		
		return instance;
	}
	
	
	public final String getAppId() {
		if (config == null) {
			return null;
		}
		return config.appName;
	}
	
	public final String getAppFlag() {
		if (config == null) {
			return null;
		}
		return config.appFlag;
	}
	
	public PushConfigData config;
	
}
