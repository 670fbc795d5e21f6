// Stand-in for the ijkplayer sample app widgets (tv.danmaku.ijk.media.example, never published):
// measures a render view to the video's size,
// sample aspect ratio, rotation and aspect mode.
package tv.danmaku.ijk.media.example.widget.media;

import android.view.View;

final class MeasureHelper {
    private int videoWidth;
    private int videoHeight;
    private int sarNum;
    private int sarDen;
    private int rotation;
    private int aspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;
    private int measuredWidth;
    private int measuredHeight;

    void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    void setVideoSampleAspectRatio(int num, int den) {
        sarNum = num;
        sarDen = den;
    }

    void setVideoRotation(int degree) {
        rotation = degree;
    }

    void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Reads only each spec's size, not its mode, and treats any aspect mode but fill as fit;
     * ijkplayer's sample helper also honours spec modes and offers more aspect modes.
     */
    void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int vw = videoWidth;
        int vh = videoHeight;
        if (rotation == 90 || rotation == 270) {
            vw = videoHeight;
            vh = videoWidth;
        }
        if (vw > 0 && vh > 0 && width > 0 && height > 0) {
            float videoRatio = (float) vw / vh;
            if (sarNum > 0 && sarDen > 0) {
                videoRatio = videoRatio * sarNum / sarDen;
            }
            float viewRatio = (float) width / height;
            boolean widerVideo = videoRatio > viewRatio;
            if (aspectRatio == IRenderView.AR_ASPECT_FILL_PARENT ? !widerVideo : widerVideo) {
                height = (int) (width / videoRatio);
            } else {
                width = (int) (height * videoRatio);
            }
        }
        measuredWidth = width;
        measuredHeight = height;
    }

    int getMeasuredWidth() {
        return measuredWidth;
    }

    int getMeasuredHeight() {
        return measuredHeight;
    }
}
