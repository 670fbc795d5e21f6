/*
 * Lets an object hand out its live context; MemoryDialog looks for it on its Android Context.
 */
package com.torrovex.cmvideo.chat.manager;

public interface ILiveContextWrapper {

    ILiveContext getLiveContext();
}
