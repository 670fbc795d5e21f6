/*
 * Declares the renderer callbacks for a custom video effect, redeclaring each
 * NvsCustomVideoFx.Renderer method without adding any.
 */
package com.cmcm.particle.opengl;

import com.meicam.sdk.NvsCustomVideoFx;

public interface CustomRender extends NvsCustomVideoFx.Renderer {
    @Override
    void onInit();

    @Override
    void onPreloadResources();

    @Override
    void onRender(NvsCustomVideoFx.RenderContext renderContext);

    @Override
    void onCleanup();

}
