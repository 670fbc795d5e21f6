/*
 * A View that turns finger gestures into drag, rotate, scale and delete callbacks on an
 * OnTouchListener. Each event first goes to a rotate detector and a scale detector, and then a
 * switch sets m_editMode: one finger drags, a second finger switches to scale-and-rotate, and
 * lifting the last finger ends editing. During a drag, moving into deleteRectF, or near the edges
 * when not full screen, sets canDel, and lifting the finger then calls onDel. prePointF keeps the
 * last drag point for the next onDrag.
 */
package com.meicam.nvcheez.utils;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.meicam.nvcheez.utils.multitouch.RotateGestureDetector;

public class DrawRect extends View {

    public static final int EDIT_MODE_NONE = 0;
    public static final int EDIT_MODE_DRAG = 1;
    public static final int EDIT_MODE_SCALEANDROTATE = 2;

    public interface OnTouchListener {
        void onTouchDown(PointF curPoint);

        void onTouchUp();

        void onDrag(PointF preDragPoint, PointF curDragPoint);

        void onRotate(float curDegreesDelta);

        void onScale(float curScaleFactor);

        void onSetEditMode(int editMode);

        void onCanDel(boolean bcanDel);

        void onDel();
    }

    /**
     * prePointF is changed in place after each drag step. setTouchPoint shares the caller's
     * object, so later moves write into that object.
     */
    private PointF prePointF = new PointF(0, 0);

    public void setTouchPoint(PointF point) {
        this.prePointF = point;
    }

    private static final float MIN_MOVE_DISTANCE = 15;

    private OnTouchListener mListener;

    private int m_editMode = EDIT_MODE_NONE;

    private RotateGestureDetector.SimpleOnRotateGestureListener mSimpleOnRotateGestureListener = new RotateGestureDetector.SimpleOnRotateGestureListener() {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // Rotation is forwarded only in scale-and-rotate mode, so the detector's output is
            // ignored while dragging.
            if (m_editMode == EDIT_MODE_SCALEANDROTATE) {
                mListener.onRotate(detector.getRotationDegreesDelta());
            }
            return true;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (m_editMode == EDIT_MODE_SCALEANDROTATE) {
                // The scale factor is relative to the previous scale event, so fingers spreading
                // from 100 to 110 px apart give 1.1.
                float curScaleFactor = scaleGestureDetector.getScaleFactor();
                mListener.onScale(curScaleFactor);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        }
    };

    /**
     * Field initializers run after the View constructor, so getContext() already has the context
     * here.
     */
    private RotateGestureDetector mRotateGestureDetector = new RotateGestureDetector(getContext(), mSimpleOnRotateGestureListener);
    private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);

    private boolean canDel = false;
    private boolean fullScreen = true;

    private RectF deleteRectF = new RectF();

    public DrawRect(Context context) {
        super(context);
    }

    public DrawRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetDeleteRect(RectF rect) {
        this.deleteRectF = rect;
    }

    public void SetFullScreen(boolean bFullScreen) {
        this.fullScreen = bFullScreen;
    }

    public void SetOnTouchListener(OnTouchListener listener) {
        this.mListener = listener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, events go to the default View handling and no gesture state changes.
        if (mListener == null) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        float curDragX = event.getX();
        float curDragY = event.getY();

        // Both detectors see every event before the switch, so their callbacks can fire while the
        // mode is still the one set by earlier events.
        mRotateGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mListener.onTouchDown(new PointF(curDragX, curDragY));
                m_editMode = EDIT_MODE_DRAG;
                mListener.onSetEditMode(m_editMode);
                break;
            case MotionEvent.ACTION_UP:
                // Deletion happens only when a one-finger drag ends with canDel set. Lifting after
                // scale-and-rotate never deletes, and canDel is reset for the next gesture.
                if (m_editMode == EDIT_MODE_DRAG) {
                    if (canDel) {
                        mListener.onDel();

                    }
                    m_editMode = EDIT_MODE_NONE;
                    mListener.onSetEditMode(m_editMode);
                } else if (m_editMode == EDIT_MODE_SCALEANDROTATE) {
                    m_editMode = EDIT_MODE_NONE;
                    mListener.onSetEditMode(m_editMode);
                }
                canDel = false;
                mListener.onTouchUp();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches modes, so later moves stop producing drags until a
                // pointer lifts.
                m_editMode = EDIT_MODE_SCALEANDROTATE;
                mListener.onSetEditMode(m_editMode);
                break;
            case MotionEvent.ACTION_POINTER_UP: {

                // In scale-and-rotate mode the mode stays, so the finger left down does not drag
                // before the final up. Otherwise dragging resumes from the position of pointer
                // index 1.
                if (m_editMode == EDIT_MODE_SCALEANDROTATE) {
                } else {
                    m_editMode = EDIT_MODE_DRAG;
                    mListener.onSetEditMode(m_editMode);
                    prePointF.x = event.getX(1);
                    prePointF.y = event.getY(1);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (m_editMode == EDIT_MODE_DRAG) {
                    // Not full screen: within 10 px of either side, below the bottom, or at or
                    // above the top counts as delete. With a width of 1080, x = 1075 is at least
                    // 1070, so canDel becomes true.
                    if (!fullScreen) {
                        if (curDragX <= 10 || (curDragX >= getWidth() - 10) || (curDragY >= getHeight()) || curDragY <= 0) {
                            canDel = true;
                        } else {
                            canDel = deleteRectF.contains(curDragX, curDragY);
                        }

                        mListener.onCanDel(canDel);
                        mListener.onDrag(prePointF, new PointF(curDragX, curDragY));
                        prePointF.x = curDragX;
                        prePointF.y = curDragY;
                    } else {
                        // Full screen: moves within 100 px of a side or 10 px of the top or bottom
                        // are ignored. There is no drag, no canDel change and no prePointF update,
                        // so the next accepted move is measured from the last accepted point.
                        if (curDragX <= 100 || (curDragX >= getWidth() - 100) || (curDragY >= getHeight() - 10) || curDragY <= 10) {
                        } else {
                            canDel = deleteRectF.contains(curDragX, curDragY);
                            mListener.onCanDel(canDel);
                            mListener.onDrag(prePointF, new PointF(curDragX, curDragY));
                            prePointF.x = curDragX;
                            prePointF.y = curDragY;
                        }

                    }
                }

                break;
        }
        return super.onTouchEvent(event);
    }

}
