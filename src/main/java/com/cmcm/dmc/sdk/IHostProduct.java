package com.cmcm.dmc.sdk;

/**
 * The app that hosts the SDK, as SdkConfig keeps it.
 */
public interface IHostProduct {
}
