// Stand-in for the Meishe video SDK (com.meicam.sdk, native, not served by any registry; it is licensed, and no
// licence is granted here): a custom video effect and its renderer
// callbacks; with no engine no effect is ever rendered.
package com.meicam.sdk;

public class NvsCustomVideoFx {
    public interface Renderer {
        void onInit();

        void onCleanup();

        void onPreloadResources();

        void onRender(RenderContext renderContext);
    }

    public static class RenderContext {
    }
}
