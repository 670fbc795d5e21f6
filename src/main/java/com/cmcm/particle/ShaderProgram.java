package com.cmcm.particle;

import android.content.Context;

import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;

/**
 * A GL program built from a vertex and a fragment shader kept as raw resources.
 */
public class ShaderProgram {
    protected final int program;

    protected ShaderProgram(Context context, int vertexShaderResourceId,
                            int fragmentShaderResourceId) {
        program = GlUtil.createProgram(
                TRReader.readTFfromRes(context, vertexShaderResourceId),
                TRReader.readTFfromRes(context, fragmentShaderResourceId));
    }
}
