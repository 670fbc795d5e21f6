/*
 * Callback receiving a new Location together with an integer value.
 */
package com.cmcm.dmc.sdk.base;

import android.location.Location;

public abstract interface LocationCallback
{
  public abstract void onLocationChanged(Location localLocation, int paramInt);
}
