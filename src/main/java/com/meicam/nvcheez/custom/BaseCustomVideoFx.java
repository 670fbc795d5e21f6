/*
 * Abstract base for custom render effects with init, cleanup and preload hooks.
 */
package com.meicam.nvcheez.custom;

public abstract class BaseCustomVideoFx implements CustomVideoRender {

    public abstract void onInit();

    public abstract void onCleanup();

    public abstract void onPreloadResources();
}
