/*
 * Builds an OpenGL video layout inside a caller-supplied ViewGroup: a GLRootView whose content
 * pane is this group of four GLVideoView slots, with slot 0 filling the area and slots 1 and 2
 * drawn as small windows from a configurable rectangle. A separate 1×1 SurfaceView window carries
 * the camera preview surface; once created, it is handed to the AVContext together with the shared
 * GraphicRendererMgr. showVideo binds an account to a free slot and may swap it into slot 0,
 * switchVideo exchanges render state between two slots, and closeVideoView packs the small windows
 * before hiding one. release tears everything down and nulls context, after which the methods that
 * check context return early.
 */
package com.cmcm.vcall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cmcm.shorts.utils.DimenUtils;
import com.tencent.av.opengl.GraphicRendererMgr;
import com.tencent.av.opengl.ui.GLRootView;
import com.tencent.av.opengl.ui.GLView;
import com.tencent.av.opengl.ui.GLViewGroup;
import com.tencent.av.opengl.utils.Utils;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.av.utils.QLog;

import java.util.HashMap;

/**
 * Serves as the GL content pane and also listens both to the preview surface and to the first
 * frames of its own slots.
 */
public class VCallUIController extends GLViewGroup implements SurfaceHolder.Callback,GLVideoView.FirstFrameListener
{
    /**
     * 上下文
     */
    Context context;
    /**
     * GraphicRendererMgr ,mgr管理器
     */
    GraphicRendererMgr rendererMgr;
    /**
     * 视频UI容器
     */
    GLVideoView videoViews[] = null;
    /**
     * 视频View索引与账号的对应关系
     */
    HashMap<Integer, String> indexToAccount = new HashMap<Integer, String>();
    /**
     * 控制UI间隔默认为0
     */
    int topOffset = 0;
    GLRootView rootView;
    int pendingIndex = 0;
    int rotationOffset = 0;
    int focusIndex = -1;
    int spareIndex = -1;
    /**
     * Slot last filled by showVideo, set to -1 after a close; switchVideo exchanges it with
     * spareIndex.
     */
    private int activeIndex = -1;
    private String activeAccount = "";
    /**
     * 腾讯AVContext
     */
    private AVContext avContext;
    /**
     * 预览时传进来的Rect小窗口来呈现UI，默认Rect参数
     */
    private IVCallUIControllerHelper helper;
    /**
     * 容器父布局
     */
    private ViewGroup parentView;
    /**
     * 相机预览的SurfaceView
     */
    private SurfaceView previewSurface;
    /**
     * 视频初始加载左边距全局  UI判断的基准线，
     */
    private int videoLeft;
    /**
     * 视频初始加载顶边距全局UI判断的基准线，
     */
    private int videoTop;
    /**
     * 视频初始加载宽  UI判断
     */
    private int videoWidth;
    /**
     * 视频初始加载高  UI判断
     */
    private int videoHeight;
    private int portraitHeight;
    private int portraitWidth;
    private int portraitTop;
    private int landscapeWidth;
    /**
     * 视频边距系数  UI判断
     */
    private int margin;
    /**
     * 视频间距系数  UI判断
     */
    private int gap;
    /**
     * 视频多人/单人模式
     */
    private boolean multiVideo = true;
    boolean hidden = false;
    int rotation = 0;
    int displayRotation = 0;
    int subViewCount = 2;
    boolean rendering = false;
    /**
     * 预览Surface是否已创建
     */
    private boolean surfaceReady;
    boolean cameraReady;
    String selfAccount;
    String peerAccount;
    private IVCallUIControllerCallback callback;
    /**
     * An enableFlag of 0 is treated as the front camera, whose self view is mirrored; the self
     * view is found only while it is visible with source type 1.
     */
    private AVVideoCtrl.CameraPreviewChangeCallback cameraPreviewListener = new AVVideoCtrl
            .CameraPreviewChangeCallback()
    {
        @Override
        public void onCameraPreviewChangeCallback(int enableFlag)
        {
            VCallUIController controller = VCallUIController.this;
            boolean frontCamera = enableFlag == 0;

            int selfIndex = controller.findVideoIndex(controller.selfAccount);
            if (selfIndex >= 0) {
                controller.videoViews[selfIndex].setMirror(frontCamera);
            }
        }
    };

    /**
     * helper must be non-null, since getContext is read from it first; parent is also required,
     * because initVideoViews adds the root view to it right away.
     */
    public VCallUIController(final AVContext avContext, ViewGroup parent, String receiver, String
            identifier, IVCallUIControllerHelper helper, IVCallUIControllerCallback callback)
    {

        this.helper = helper;
        this.context = helper.getContext();
        this.avContext = avContext;

        parentView = parent;
        this.callback = callback;

        rendererMgr = GraphicRendererMgr.getInstance();

        selfAccount = identifier;
        peerAccount = receiver;


        // The defaults are converted from dp, except gap, which stays 12 raw pixels; a non-null
        // rect from the helper replaces only the left, top, width and height.
        videoLeft = DimenUtils.dp2px(context, 10.0F);
        videoTop = DimenUtils.dp2px(context, 60.0F);
        videoWidth = DimenUtils.dp2px(context, 123.0F);
        videoHeight = DimenUtils.dp2px(context, 164.0F);
        portraitWidth = DimenUtils.dp2px(context, 130.0F);
        portraitHeight = DimenUtils.dp2px(context, 110.0F);
        portraitTop = DimenUtils.dp2px(context, 90.0F);
        landscapeWidth = DimenUtils.dp2px(context, 120.0F);
        margin = DimenUtils.dp2px(context, 10.0F);
        gap = 12;

        if (this.helper != null) {
            Rect videoRect = this.helper.getRect();

            if (videoRect != null) {
                videoLeft = videoRect.left;
                videoTop = videoRect.top;
                videoWidth = videoRect.width();
                videoHeight = videoRect.height();
            }
        }

        initVideoViews();

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The preview SurfaceView gets its own 1×1, non-focusable, translucent window at the
        // top-left, so the surface exists for the camera without taking space in the layout.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = 1;
        params.height = 1;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams
                .FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        try {
            previewSurface = new SurfaceView(context);
            SurfaceHolder holder = previewSurface.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            previewSurface.setZOrderMediaOverlay(true);

            windowManager.addView(previewSurface, params);

        } catch (IllegalStateException e) {
            String msg = "initCameraPreview error:" + e;
            windowManager.updateViewLayout(previewSurface, params);
        } catch (Exception e) {
            String msg = "initCameraPreview error:" + e;
        }

        indexToAccount.clear();

        // Uses the shared VCallContext AVContext, which is null until that context is ready, so a
        // controller built earlier leaves the mirror listener unregistered.
        AVContext context = VCallContext.getInstance().getAVContext();
        if (context != null) {
            AVVideoCtrl videoCtrl = context.getVideoCtrl();
            if (videoCtrl != null) {
                videoCtrl.setCameraPreviewChangeCallback(cameraPreviewListener);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        surfaceReady = true;
        // The SDK needs both the renderer manager and the holder to draw the camera preview into
        // this surface.
        avContext.setRenderMgrAndHolder(rendererMgr, surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        final Surface surface = holder.getSurface();
        // A missing surface is not resized; otherwise the holder is fixed to the reported size.
        if (surface == null) {
            if (callback != null) {
                Exception error = new Exception("surface no longer exists.");
            }
        }
        else {
            holder.setFixedSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
    }

    /**
     * 初始化视频View容器
     */
    private void initVideoViews()
    {
        // Slot 0 is added first, then slots 3, 2 and 1, so the children are ordered 0, 3, 2, 1;
        // each slot starts invisible and reports its first frame to this controller.
        rootView = new GLRootView(context);

        ViewGroup.LayoutParams glRootViewLP = new ViewGroup.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        parentView.addView(rootView, glRootViewLP);
        videoViews = new GLVideoView[4];

        videoViews[0] = new GLVideoView(context.getApplicationContext(), rendererMgr);
        videoViews[0].setVisibility(GLView.INVISIBLE);
        videoViews[0].firstFrameListener = this;
        addView(videoViews[0]);

        for (int i = videoViews.length - 1; i > 0; i--) {
            videoViews[i] = new GLVideoView(context.getApplicationContext(), rendererMgr);
            videoViews[i].setVisibility(GLView.INVISIBLE);
            videoViews[i].firstFrameListener = this;
            addView(videoViews[i]);
        }
        rootView.setContentPane(this);
    }

    @Override
    public void onLayout(boolean change, int left, int top, int right, int bottom)
    {
        if (QLog.isColorLevel()) {
            QLog.d("VCallUIController", 0, "onLayout|left: " + left + ", top: " + top + ", right: " +
                    right + ", bottom: " +
                    bottom);
        }

        // Each layout pass recomputes the slot positions from the current size.
        layoutVideoViews();
    }

    public final void release()
    {
        // Teardown runs in this order: unregister the mirror listener, remove the preview window,
        // null context so guarded methods stop, release and clear each slot, then detach the root
        // view from the parent. A failed window removal is caught, and the remaining steps still
        // run.
        AVContext sharedContext = VCallContext.getInstance().getAVContext();
        if (sharedContext != null && sharedContext.getVideoCtrl() != null) {
            sharedContext.getVideoCtrl().setCameraPreviewChangeCallback(null);
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            windowManager.removeView(previewSurface);
            if (previewSurface != null) {
                previewSurface.getHolder().removeCallback(this);
            }
            previewSurface = null;
        } catch (Exception e) {
            if (QLog.isColorLevel()) {
                QLog.e("VCallUIController", 0, "remove camera view fail.", e);
            }
        }

        this.context = null;
        removeAllView();
        for (int i = 0; i < videoViews.length; i++) {
            videoViews[i].release();
            videoViews[i].clearRender();

            videoViews[i] = null;
        }

        rootView.setOnTouchListener(null);
        rootView.setContentPane(null);
        rendererMgr = null;
        videoViews = null;
        if (rootView != null && parentView != null) {
            parentView.removeView(rootView);
        }
        rootView = null;
        parentView = null;
    }

    /**
     * 打开或关闭指定账号的视频View
     */
    public final void showVideo(final String identifier, boolean open, boolean isBig)
    {
        // Does nothing after release, or on devices whose GL version is 1.
        if (this.context == null)
            return;

        if (Utils.getGLVersion(context) == 1)
            return;

        // If the caller does not ask for big but slot 0 already shows a video, isBig is forced
        // true. Example: the peer is visible in slot 0; showVideo(self, true, false) finds slot 1
        // free (identifier null), renders self there, then switchVideo(0, 1) moves self to the
        // main view and the peer to slot 1. If slot 0 is empty, findFreeView(0) returns 0 and no
        // swap happens.
        if (!isBig) {
            isBig = !isMainViewEmpty();
        }

        if (open) {
            int index = findVideoIndex(identifier);
            GLVideoView currentView = null;
            // When every slot is busy, findFreeView gives -1 and nothing is shown.
            if (index < 0) {
                index = findFreeView(0);
                if (index >= 0) {
                    currentView = videoViews[index];
                    // Source type 1 is the type findVideoIndex matches, so later calls can find
                    // this account again.
                    currentView.setRender(identifier, 1);
                    activeIndex = index;

                    activeAccount = identifier;
                }
            }
            else {
                currentView = videoViews[index];
            }

            if (currentView != null) {
                currentView.setMuted(false);
                currentView.setMirror(false);
                currentView.setLoading(true);
                currentView.setVisibility(GLView.VISIBLE);
            }

            if (isBig && index > 0) {
                switchVideo(0, index);
            }
        }
        else {
            // Looks the account up among visible slots only; an unknown account changes nothing.
            int index = findVideoIndex(identifier);
            if (index >= 0) {
                closeVideoView(index);

                activeIndex = -1;
            }
        }
    }

    @Override
    public void setRotation(int rotation)
    {
        if (this.context == null)
            return;

        if (rotation % 90 != this.rotation % 90) {
            rotationOffset = 0;
        }
        this.rotation = rotation;
        this.displayRotation = rotation;
        // The SDK receives any rotation value, but the children follow only 0, 90, 180 and 270;
        // any other value updates the fields and leaves the views as they were.
        if (avContext != null) {
            avContext.getVideoCtrl().setRotation(rotation);
        }

        int size = this.getChildCount();
        switch (rotation) {
            case 0:
                for (int i = 0; i < size; i++) {
                    GLView view = this.getChild(i);
                    if (view != null) {
                        view.setRotation(0);
                    }
                }
                break;
            case 90:
                for (int i = 0; i < size; i++) {
                    GLView view = this.getChild(i);
                    if (view != null) {
                        view.setRotation(90);
                    }
                }
                break;
            case 180:
                for (int i = 0; i < size; i++) {
                    GLView view = this.getChild(i);
                    if (view != null) {
                        view.setRotation(180);
                    }
                }
                break;
            case 270:
                for (int i = 0; i < size; i++) {
                    GLView view = this.getChild(i);
                    if (view != null) {
                        view.setRotation(270);
                    }
                }
                break;
        }
    }

    /**
     * Empty means hidden or without an account; either state lets the next video land in slot 0.
     */
    private boolean isMainViewEmpty()
    {
        GLVideoView view = videoViews[0];
        return view.getVisibility() != GLView.VISIBLE || TextUtils.isEmpty(view.identifier);
    }

    /**
     * Counts slots that are visible and bound to an account, slot 0 included; pickCloseIndex uses
     * the count to decide how far to shift.
     */
    private int countActiveViews()
    {
        int count = 0;
        for (int i = 0; i < videoViews.length; i++) {
            GLVideoView view = videoViews[i];
            if (view.getVisibility() == GLView.VISIBLE && view.identifier != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * 视频View容器寻址的方法
     */
    public final int findFreeView(int beginIndex)
    {
        for (int i = beginIndex; i < videoViews.length; i++) {
            GLVideoView view = videoViews[i];
            if (view.identifier == null) {
                return i;
            }
            else if (view.getVisibility() == GLView.INVISIBLE) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 获取视频UI容器的来去Index
     */
    final int findVideoIndex(String identifier)
    {
        if (identifier == null) {
            return -1;
        }
        if (videoViews == null) {
            return -1;
        }

        for (int i = 0; i < videoViews.length; i++) {
            GLVideoView view = videoViews[i];
            if (identifier.equals(view.identifier) && view.videoSrcType == 1 && view
                    .getVisibility() == GLView.VISIBLE) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 排版视频View.
     */
    private void layoutVideoViews()
    {
        boolean virtical = false;

        if (QLog.isColorLevel()) {
            QLog.d("VCallUIController", 0, "layoutVideoView virtical: " + virtical);
        }

        if (this.context == null) {
            return;
        }

        final int previouWidth = this.getWidth();
        final int previewHeight = this.getHeight();

        new StringBuilder("width: ").append(getWidth()).append("height: ").append(getHeight());
        int width = previouWidth;
        int height = previewHeight;

        // Slot 0 covers the whole controller, with a black background, or with the helper bitmap
        // when one is provided.
        videoViews[0].layout(0, 0, width, height);
        {
            videoViews[0].setBackgroundColor(Color.BLACK);
            Bitmap bmp = null;
            if (this.helper != null) {
                bmp = this.helper.getBitmap();
            }
            if (bmp != null) {
                videoViews[0].setBackground(bmp);
            }
        }

        int gapValue = gap;

        if (multiVideo) {
            if (QLog.isColorLevel()) {
                QLog.d("VCallUIController", 0, "SupportMultiVideo");
            }

            // Slot 1 sits at the configured rectangle and slot 2 directly above it, one gap
            // higher. Example: with videoTop 200, videoHeight 150 and gap 12, slot 1 spans 200 to
            // 350 and slot 2 spans 38 to 188.
            int leftPrev = videoLeft;
            int topPrev = videoTop;
            int leftPreview = videoLeft + videoWidth;
            int topPreview = videoTop + videoHeight;

            videoViews[1].layout(leftPrev, topPrev, leftPreview, topPreview);
            int top = topPrev - gapValue - videoHeight;
            int bottom = topPreview - gapValue - videoHeight;
            videoViews[2].layout(leftPrev, top, leftPreview, bottom);

            videoViews[1].setBackgroundColor(Color.WHITE);

            videoViews[2].setBackgroundColor(Color.WHITE);
        }
        else {
            int w = videoWidth;
            int h = videoHeight;
            int left = videoLeft;
            // Single-video mode places only slot 1, shifted down by topOffset.
            int top = videoTop + topOffset;

            videoViews[1].layout(left, top, left + w, top + h);

            videoViews[1].setBackgroundColor(Color.WHITE);
        }

        invalidate();
    }

    private void closeVideoView(int index)
    {
        if (QLog.isColorLevel()) {
            QLog.d("VCallUIController", 0, "closeVideoView index: " + index);
        }

        // The closing index may be moved so that the visible small windows stay packed toward slot
        // 1; the slot actually hidden is the one returned.
        index = pickCloseIndex(index);

        GLVideoView view = videoViews[index];
        view.setVisibility(GLView.INVISIBLE);
        view.reset();
        view.setLoading(false);
        view.setMuted(false);
        view.clearRender();

        layoutVideoViews();
    }

    /**
     * Example with four active views and index 1: swapping 1↔2 and then 2↔3 moves the old slot 2
     * and slot 3 videos to 1 and 2, carries the closing video to 3, and returns 3. With three
     * active views and index 1, a single 1↔2 swap returns 2. In any other case the given index is
     * returned unchanged.
     */
    private int pickCloseIndex(int index)
    {
        if (index == 1 && countActiveViews() == 4) {
            switchVideo(1, 2);
            switchVideo(2, 3);
            index = 3;
        }
        else if (index == 2 && countActiveViews() == 4) {
            switchVideo(2, 3);
            index = 3;
        }
        else if (index == 1 && countActiveViews() == 3) {
            switchVideo(1, 2);
            index = 2;
        }

        return index;
    }

    /**
     * Does nothing unless both indices are distinct, within the array and visible. It exchanges
     * the account, source type, mute, mirror and loading flags, then swaps activeIndex with
     * spareIndex and swaps the indexToAccount entries.
     */
    final void switchVideo(int index1, int index2)
    {
        if (QLog.isColorLevel()) {
            QLog.d("VCallUIController", 0, "switchVideo index1: " + index1 + ", index2: " + index2);
        }

        if (index1 == index2 || index1 < 0 || index1 >= videoViews.length || index2 < 0 || index2 >= videoViews
                .length) {
            return;
        }
        if (GLView.INVISIBLE == videoViews[index1].getVisibility() || GLView.INVISIBLE == videoViews[index2]
                .getVisibility()) {
            return;
        }

        String id1 = videoViews[index1].identifier;
        int type1 = videoViews[index1].videoSrcType;
        boolean mute1 = videoViews[index1].muted;
        boolean overlay1 = videoViews[index1].mirror;
        boolean loading1 = videoViews[index1].loading;

        String id2 = videoViews[index2].identifier;
        int type2 = videoViews[index2].videoSrcType;
        boolean mute2 = videoViews[index2].muted;
        boolean overlay2 = videoViews[index2].mirror;
        boolean loading2 = videoViews[index2].loading;

        if (selfAccount.equals(id2)) {
        }

        videoViews[index1].setRender(id2, type2);
        videoViews[index1].setMuted(mute2);
        videoViews[index1].setMirror(overlay2);
        videoViews[index1].setLoading(loading2);

        if (selfAccount.equals(id1)) {
        }

        videoViews[index2].setRender(id1, type1);
        videoViews[index2].setMuted(mute1);
        videoViews[index2].setMirror(overlay1);
        videoViews[index2].setLoading(loading1);

        int tmp = spareIndex;
        spareIndex = activeIndex;
        activeIndex = tmp;

        swapAccountIndexes(index1, index2);
    }

    /**
     * HashMap.get returns null for a missing index, so swapping such an index stores null under
     * the other one.
     */
    private void swapAccountIndexes(int index1, int index2)
    {
        String id1 = indexToAccount.get(index1);
        String id2 = indexToAccount.get(index2);

        indexToAccount.put(index1, id2);
        indexToAccount.put(index2, id1);
    }

    /**
     * Returns the time of the first slot bound to the account, whether visible or not; an empty
     * identifier or no match gives 0.
     */
    public final long getViewTime(String identifier)
    {
        long time = 0;
        if (!TextUtils.isEmpty(identifier)) {
            for (GLVideoView view : videoViews) {
                if (view != null && identifier.equals(view.identifier)) {
                    return view.getTime();
                }
            }
        }
        return time;
    }

    @Override
    public final void onFirstFrame(String identifier)
    {
        // First-frame reports that carry no account are ignored.
        if (TextUtils.isEmpty(identifier)) {
            return;
        }

        if (identifier.equals(this.selfAccount)) {
            if (callback != null) {

            }
        }
        else if (identifier.equals(this.peerAccount)) {

        }
    }

    /**
     * getRect may return null to keep the dp defaults; getBitmap is read on every layout pass, and
     * a null bitmap keeps the black main background.
     */
    public interface IVCallUIControllerHelper
    {
        Context getContext();

        Rect getRect();

        Bitmap getBitmap();
    }

    public interface IVCallUIControllerCallback
    {

    }
}
