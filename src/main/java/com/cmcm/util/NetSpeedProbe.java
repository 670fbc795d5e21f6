/*
 * Declares only an empty callback interface and carries no behavior.
 */
package com.cmcm.util;

public class NetSpeedProbe {
	
	public interface INetSpeedCallback {
	}
}
