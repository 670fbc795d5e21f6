precision mediump float;

uniform sampler2D u_TextureUnit;

varying vec3 v_Color;
varying float v_ElapsedTime;
varying float v_Alpha;

void main()
{
    // Fades out over the first second of a particle's life.
    float fade = clamp(1.0 - v_ElapsedTime, 0.0, 1.0);
    gl_FragColor = vec4(v_Color, v_Alpha * fade) * texture2D(u_TextureUnit, gl_PointCoord);
}
