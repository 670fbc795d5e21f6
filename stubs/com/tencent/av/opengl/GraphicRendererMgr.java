// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the native video renderer registry (renders
// nothing here).
package com.tencent.av.opengl;

public class GraphicRendererMgr {
    private static final GraphicRendererMgr INSTANCE = new GraphicRendererMgr();

    public static GraphicRendererMgr getInstance() {
        return INSTANCE;
    }

    private String selfId;

    /** The id whose frames are the local camera's. */
    public void setSelfId(String selfId) {
        this.selfId = selfId;
    }
}
