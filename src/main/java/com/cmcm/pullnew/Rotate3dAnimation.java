/*
 * Turns a view through a full 0 to 360 degree rotation about the Y or X axis, chosen at
 * construction, pivoting on the given horizontal position at the top edge. Each frame builds the
 * 3D rotation with a Camera and writes it into the transformation's matrix, shifted so the pivot
 * point stays still.
 */
package com.cmcm.pullnew;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private float fromDegrees = 0;
    private float toDegrees = 360;
    private float pivotX;
    private float pivotY;
    private float depthZ;
    private boolean reverse;
    private Camera camera;
    public enum DIRECTION {
        X, Y
    }

    DIRECTION direction = DIRECTION.Y;


    public Rotate3dAnimation(float centerX, DIRECTION direction) {

        // Pivot is (centerX, 0); depthZ is zero, so the camera translations below don't move the
        // view.
        pivotX = centerX;
        pivotY = 0;
        depthZ = 0;
        reverse = true;
        this.direction = direction;

    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {

        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera exists only once the framework has called initialize, which comes before
        // applyTransformation.
        camera = new Camera();

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        super.applyTransformation(interpolatedTime, t);

        // current angle, interpolated from fromDegrees to toDegrees
        final float degree = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);

        final Matrix matrix = t.getMatrix();

        // Saving and restoring keeps each frame's rotation from adding onto the next.
        camera.save();

        if (reverse) {

            camera.translate(0, 0, depthZ * interpolatedTime);

        } else {

            camera.translate(0, 0, depthZ * (1 - interpolatedTime));

        }

        // rotate when direction = DIRECTION.Y
        if (direction == DIRECTION.Y) {

            // At interpolatedTime 0.25 this rotates by 90 degrees.
            camera.rotateY(degree);

        } else {

            camera.rotateX(degree);

        }

        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back after it turns the view
        // about (pivotX, pivotY) rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);

    }

}
