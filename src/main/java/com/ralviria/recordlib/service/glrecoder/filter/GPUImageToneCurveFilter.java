/*
 * Remaps colours through four tone curves. setFromCurveFileInputStream reads control points and
 * marks the curves changed. The next draw, on the GL thread, turns them into 256 values per
 * channel and uploads them as a 256x1 lookup texture. The shader replaces each channel value with
 * its entry in that texture. onInitialized must create the texture before any draw, while curves
 * may be set at any time.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Maps the colours through tone curves (an RGB curve and one per channel) read from a Photoshop
 * .acv curves file; without a file the curves leave the picture as it is.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    public static final String TONE_CURVE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D toneCurveTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float redCurveValue = texture2D(toneCurveTexture, vec2(textureColor.r, 0.0)).r;\n" +
            "    lowp float greenCurveValue = texture2D(toneCurveTexture, vec2(textureColor.g, 0.0)).g;\n" +
            "    lowp float blueCurveValue = texture2D(toneCurveTexture, vec2(textureColor.b, 0.0)).b;\n" +
            "    gl_FragColor = vec4(redCurveValue, greenCurveValue, blueCurveValue, textureColor.a);\n" +
            "}";

    /**
     * Three points on a straight line give every second derivative 0, so the curve maps each value
     * i to i.
     */
    private static final PointF[] IDENTITY = {new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f)};

    /**
     * -1 marks that no texture exists yet, which destroy checks before deleting.
     */
    private int[] mToneCurveTexture = {-1};
    private int mToneCurveTextureUniformLocation;
    private PointF[] mRgbCompositeControlPoints = IDENTITY;
    private PointF[] mRedControlPoints = IDENTITY;
    private PointF[] mGreenControlPoints = IDENTITY;
    private PointF[] mBlueControlPoints = IDENTITY;
    /**
     * Starts true so that the first draw uploads a texture, even the identity one.
     */
    private boolean mCurvesChanged = true;

    public GPUImageToneCurveFilter() {
        super(NO_FILTER_VERTEX_SHADER, TONE_CURVE_FRAGMENT_SHADER);
    }

    @Override
    protected void onInitialized() {
        mToneCurveTextureUniformLocation = GLES20.glGetUniformLocation(mGLProgId, "toneCurveTexture");
        GLES20.glGenTextures(1, mToneCurveTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTexture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A newly made texture has no content, so the curves must be uploaded again after each
        // initialization.
        mCurvesChanged = true;
    }

    @Override
    public void destroy() {
        if (mToneCurveTexture[0] != -1) {
            GLES20.glDeleteTextures(1, mToneCurveTexture, 0);
            mToneCurveTexture[0] = -1;
        }
        super.destroy();
    }

    @Override
    protected void onDrawArraysPre() {
        if (mCurvesChanged) {
            uploadCurves();
            mCurvesChanged = false;
        }
        // The lookup texture goes on unit 3, away from unit 0, and unit 0 is made active again for
        // the other texture bindings.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTexture[0]);
        GLES20.glUniform1i(mToneCurveTextureUniformLocation, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Reads the curves of an .acv file: RGB, red, green, blue; a null stream keeps the curves.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        if (input == null) {
            return;
        }
        try {
            // .acv values are big-endian 16-bit numbers; the first one, the version, is skipped.
            readShort(input); // version
            int totalCurves = readShort(input);
            ArrayList<PointF[]> curves = new ArrayList<>(totalCurves);
            for (int i = 0; i < totalCurves; i++) {
                int pointCount = readShort(input);
                PointF[] points = new PointF[pointCount];
                for (int j = 0; j < pointCount; j++) {
                    // Each point is stored output first, then input, as 0..255. The bytes 00 80 00
                    // 40 give y 128 and x 64, so the point is (0.251, 0.502).
                    int y = readShort(input);
                    int x = readShort(input);
                    points[j] = new PointF(x / 255f, y / 255f);
                }
                curves.add(points);
            }
            // Curves beyond the fourth are read but not used; curves the file lacks keep their
            // current points.
            if (curves.size() > 0) mRgbCompositeControlPoints = curves.get(0);
            if (curves.size() > 1) mRedControlPoints = curves.get(1);
            if (curves.size() > 2) mGreenControlPoints = curves.get(2);
            if (curves.size() > 3) mBlueControlPoints = curves.get(3);
            mCurvesChanged = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, so the caller must not use it afterwards.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static int readShort(InputStream input) throws IOException {
        int hi = input.read();
        int lo = input.read();
        if (hi < 0 || lo < 0) {
            throw new IOException("truncated curve file");
        }
        // For example, hi 0x01 and lo 0x02 make 258.
        return (hi << 8) | lo;
    }

    private void uploadCurves() {
        float[] rgb = curve(mRgbCompositeControlPoints);
        float[] red = curve(mRedControlPoints);
        float[] green = curve(mGreenControlPoints);
        float[] blue = curve(mBlueControlPoints);
        // There are four bytes (R, G, B, A) for each of the 256 inputs. Values 128..255 become
        // negative Java bytes, but GL reads them back unsigned: (byte) 200 is -56 in Java and 200
        // in the texture.
        byte[] texels = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            // The channel curve first, then the RGB curve on its result.
            texels[i * 4] = (byte) (int) clamp(rgb[(int) clamp(red[i])]);
            texels[i * 4 + 1] = (byte) (int) clamp(rgb[(int) clamp(green[i])]);
            texels[i * 4 + 2] = (byte) (int) clamp(rgb[(int) clamp(blue[i])]);
            texels[i * 4 + 3] = (byte) 255;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTexture[0]);
        // The texture is 256 x 1, so the shader's coordinate, a colour from 0 to 1, picks an
        // entry, and linear filtering blends between neighbouring entries.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(texels));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(255f, v));
    }

    /**
     * The 256 output values (0..255) of a curve through the control points (0..1), a natural
     * cubic spline between them, flat beyond the first and last point.
     */
    static float[] curve(PointF[] controlPoints) {
        // Sorting works on a clone so the caller's array keeps its order. The spline needs the x
        // values to increase.
        PointF[] pts = controlPoints.clone();
        Arrays.sort(pts, (a, b) -> Float.compare(a.x, b.x));
        int n = pts.length;
        float[] out = new float[256];
        if (n == 0) {
            for (int i = 0; i < 256; i++) out[i] = i;
            return out;
        }
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = pts[i].x * 255.0;
            y[i] = pts[i].y * 255.0;
        }
        double[] sd = secondDerivative(x, y);
        for (int i = 0; i < 256; i++) {
            double v;
            // Outside the control points the curve stays flat: if the first point is x 0.2, or 51,
            // then every i up to 51 gets y[0].
            if (i <= x[0]) {
                v = y[0];
            } else if (i >= x[n - 1]) {
                v = y[n - 1];
            } else {
                // The loop finds the segment k with x[k] < i <= x[k + 1].
                int k = 0;
                while (k < n - 2 && i > x[k + 1]) k++;
                double h = x[k + 1] - x[k];
                // t runs from 0 at x[k] to 1 at x[k + 1].
                double t = (i - x[k]) / h;
                double a = 1 - t;
                // The straight line between the two points plus the spline's correction from the
                // second derivatives. At t = 0 or t = 1 the correction is 0, so the curve passes
                // exactly through each point.
                v = a * y[k] + t * y[k + 1]
                        + h * h / 6.0 * ((a * a * a - a) * sd[k] + (t * t * t - t) * sd[k + 1]);
            }
            out[i] = (float) Math.max(0, Math.min(255, v));
        }
        return out;
    }

    /**
     * Solves for each point's second derivative in a natural spline. Rows 0 and n - 1 are 1 with a
     * right side of 0, so both ends get 0. With fewer than three points everything is 0, which
     * gives straight lines between the points.
     */
    private static double[] secondDerivative(double[] x, double[] y) {
        int n = x.length;
        double[] result = new double[n];
        if (n < 3) {
            return result;
        }
        double[][] matrix = new double[n][3];
        double[] rhs = new double[n];
        matrix[0][1] = 1;
        matrix[n - 1][1] = 1;
        for (int i = 1; i < n - 1; i++) {
            matrix[i][0] = (x[i] - x[i - 1]) / 6;
            matrix[i][1] = (x[i + 1] - x[i - 1]) / 3;
            matrix[i][2] = (x[i + 1] - x[i]) / 6;
            // Each inner right side is the change in slope at that point.
            rhs[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
        }
        // Forward elimination of the tridiagonal system, then back substitution.
        for (int i = 1; i < n; i++) {
            // Forward elimination removes each row's sub-diagonal entry using the row above.
            double k = matrix[i][0] / matrix[i - 1][1];
            matrix[i][1] -= k * matrix[i - 1][2];
            matrix[i][0] = 0;
            rhs[i] -= k * rhs[i - 1];
        }
        for (int i = n - 2; i >= 0; i--) {
            double k = matrix[i][2] / matrix[i + 1][1];
            matrix[i][1] -= k * matrix[i + 1][0];
            matrix[i][2] = 0;
            rhs[i] -= k * rhs[i + 1];
        }
        for (int i = 0; i < n; i++) {
            result[i] = rhs[i] / matrix[i][1];
        }
        return result;
    }
}
