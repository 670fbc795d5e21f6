/*
 * Base for managers, keeping the context they were built with so they can reach sibling managers
 * by name.
 */
package com.torrovex.cmvideo.chat.manager;

public abstract class ILiveManager {

    public ILiveContext context;

    public ILiveManager(ILiveContext context) {
        this.context = context;
    }
}
