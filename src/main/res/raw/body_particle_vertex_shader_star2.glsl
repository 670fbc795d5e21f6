uniform float u_Time;

attribute vec3 a_Position;
attribute vec3 a_Color;
attribute vec3 a_DirectionVector;
attribute float a_ParticleStartTime;
attribute float a_PointSize;
attribute float a_Alpha;

varying vec3 v_Color;
varying float v_ElapsedTime;
varying float v_Alpha;

void main()
{
    v_Color = a_Color;
    v_Alpha = a_Alpha;
    v_ElapsedTime = u_Time - a_ParticleStartTime;
    vec3 currentPosition = a_Position + (a_DirectionVector * v_ElapsedTime);
    gl_Position = vec4(currentPosition, 1.0);
    gl_PointSize = a_PointSize;
}
