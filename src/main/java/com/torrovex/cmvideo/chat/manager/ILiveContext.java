/*
 * Declares a registry that returns a live room's manager by its name.
 */
package com.torrovex.cmvideo.chat.manager;

public interface ILiveContext {

    ILiveManager getManager(String name);

    interface OnLiveStateListener {

    }
}
