/*
 * Mutable global settings: the environment name and the debug flag that gates debug logging.
 */
package com.cmcm.dmc.sdk.base;

public class SdkEnvironment
{
    public static String environment = "prod";
    
	public static boolean debugEnabled = false;
}
