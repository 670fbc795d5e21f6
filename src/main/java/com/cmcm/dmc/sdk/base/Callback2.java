/*
 * Single-method callback that signals completion without passing any result.
 */
package com.cmcm.dmc.sdk.base;

public abstract interface Callback2
{
    public abstract void onComplete();
}
