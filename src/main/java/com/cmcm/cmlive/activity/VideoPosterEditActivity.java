/*
 * Lets the user pick a poster template from a horizontally scrolling list and lay its background
 * image and two titles over a looping video preview, where the titles can be dragged, edited or
 * reset, and on confirm stores the result in the shared VideoPosterDataManager singleton.
 * VideoPosterProcessor loads the list and parses the chosen poster. onPosterParsed then calls
 * applyPoster, which styles two layout TextViews and posts delayed messages. The handler snapshots
 * those views into bitmaps, positions them against previewRect and registers each element in
 * currentElements, previewView, editHandler and originalTexts. The background message (160 ms)
 * must run before the title messages (200 ms) so previewRect exists, and loadedIndex is set last
 * (250 ms). Playback runs through Mp4InputProcessor and GLRenderer, which are built and torn down
 * with the SurfaceView's surface.
 */
package com.cmcm.cmlive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.VideoPosterEditBean;
import com.cmcm.cmlive.activity.adapter.VideoPosterEditAdapter;
import com.cmcm.cmlive.activity.fragment.TextPosterFragment;
import com.cmcm.cmlive.activity.popwindow.PosterTextGuidePopWindow;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.model.VideoPosterConfig;
import com.cmcm.shortvideo.model.VideoPosterParserRunnable;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.view.TextChartletPreView;
import com.cmcm.view.VideoEditHandler;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.model.base.WrapText;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as its own listener for surface lifecycle, clicks, poster-processor results, list item
 * taps and text-editor updates. The processor callbacks shown hop onto the UI thread with
 * runOnUiThread before they touch views or the element maps.
 */
public class VideoPosterEditActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener,
        VideoPosterProcessor.ProcessorCallback, VideoPosterProcessor.UpdateListener, VideoPosterEditAdapter.OnItemClickCallback, TextPosterFragment.OnTextUpdateListener {
    private static final String TAG = "VideoPosterEditActivity";
    /**
     * Read from the launch intent in parseIntent; onCreate reads its path and size straight away,
     * so launch must supply it.
     */
    public BaseMediaHelper.EditVideoInfo editVideoInfo;
    /**
     * Passed by the caller of launch and defaulting to 0 when missing; only portrait videos use
     * it, to give the poster container this surface's aspect ratio.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Pixel size of the poster container, set in onCreate; posterWidth is 763.8/1080 of the screen
     * width, and title bitmaps rendered at screen-relative sizes are shrunk by
     * posterWidth/screenWidth to fit it.
     */
    private int posterWidth;
    private int posterHeight;

    /**
     * Screen size read once in onCreate; screenWidth scales text sizes and caps line width in
     * measureText.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Handler message codes posted by applyPoster: the two titles are rebuilt after 200 ms, the
     * background after 160 ms and the poster index is recorded after 250 ms.
     */
    private static final int MELS_UPDATE_MAIN_TITLE = 0X10;
    private static final int MELS_UPDATE_SUB_TITLE = 0X11;
    private static final int MELS_UPDATE_BITMAP = 0x12;
    private static final int MELS_CLICK_POSTER_ITEM = 0x13;

    /**
     * Index of the poster whose delayed layout has finished, written by the handler from msg.arg2.
     * Confirm only commits to VideoPosterDataManager when this matches selectedIndex. clearPoster
     * resets both to -1, so a confirm after clearing still commits.
     */
    private int loadedIndex = -1;

    /**
     * Created in surfaceCreated and stopped in surfaceDestroyed, so it is null until the first
     * surface exists; most callers check for null first.
     */
    public Mp4InputProcessor player;
    private GLRenderer renderer;

    /**
     * Static so that the static trackAction can report it. It starts from
     * VideoPosterDataManager.posterPath, changes on cover taps and is cleared by clearPoster.
     */
    public static String posterId;

    private View okButton;
    private ImageView playButton;
    private SurfaceView surfaceView;
    /**
     * Non-null once the text editor has been opened. onCoverClick, onBackPressed, dealHomeKey,
     * onPause and the frame callback all change behaviour while it is set.
     */
    public TextPosterFragment textFragment;
    /**
     * These views only render text: applyPoster sets size, colour, style and wrapped text on them,
     * and the handler copies their drawing cache into the title bitmaps.
     */
    private TextView mainTitleView;
    private TextView subTitleView;
    private FrameLayout surfaceContainer;

    RecyclerView recyclerView;
    private VideoPosterEditAdapter posterAdapter;

    ImageView backOutButton;
    private ImageView deleteButton;

    /**
     * Set by dealHomeKey when playback is already paused. The next frame with a positive timestamp
     * clears it and pauses the player again, so returning from home does not leave the video
     * running.
     */
    AtomicBoolean homeKeyPressed = new AtomicBoolean(false);
    /**
     * Whether playback was running when the text editor opened, recorded in openTextEditor.
     */
    public boolean wasPlaying;
    private View backButton;

    /**
     * On-screen bounds of the background image after its scale, computed when the background
     * message is handled. New titles are placed as fractions of this rect, and the title branches
     * return without adding anything while it is still null.
     */
    private Rect previewRect;

    /**
     * Runs on the main looper, so all element-map and view updates from the delayed messages
     * happen on the UI thread in post order.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoPosterEditActivity activity;
            switch (msg.what) {
                case MELS_CLICK_POSTER_ITEM:
                    // arg2 carries the poster index that applyPoster was called with.
                    loadedIndex = msg.arg2;
                    return;
                case MELS_UPDATE_MAIN_TITLE:
                    // A config lacking mainCopy or mainTitle falls through to the removal code
                    // below, so a poster without a main title clears any main title left from the
                    // previous one.
                    if (msg.obj != null && ((VideoPosterConfig) msg.obj).mainCopy != null
                            && ((VideoPosterConfig) msg.obj).mainTitle != null) {
                        final VideoPosterConfig posterConfig = ((VideoPosterConfig) msg.obj);
                        // arg1 is 1 when applyPoster came from a newly parsed poster. The old
                        // title is then dropped so that current below is null and the title is
                        // re-placed from the template, not kept where the user had moved it.
                        if (msg.arg1 == 1 && currentElements != null && currentElements.containsKey
                                ("main_title")) {
                            if (editHandler != null) {
                                editHandler.removeBitmapByName("main_title", false, true);
                            }
                            if (previewView != null) {
                                previewView.onBitmapRemoved(currentElements.get("main_title"));
                            }
                            currentElements.remove("main_title");
                        }
                        VideoPosterConfig.MainTitle title = posterConfig.mainCopy;
                        // Turning on the drawing cache and copying it gives a bitmap of the styled
                        // TextView that stays valid after the cache is destroyed on the next
                        // lines.
                        mainTitleView.setDrawingCacheEnabled
                                (true);
                        Bitmap bitmap = Bitmap.createBitmap(mainTitleView.getDrawingCache());
                        mainTitleView.destroyDrawingCache();
                        mainTitleView.setDrawingCacheEnabled(false);
                        Matrix matrix = new Matrix();

                        float s, r;
                        String text;
                        int left, right, top, bottom;
                        // Shrinks a bitmap drawn at full-screen text size to poster scale; with a
                        // 1080 px screen, posterWidth is 763, giving 763/1080 ≈ 0.706.
                        s = (float) posterWidth / screenWidth;
                        r = title.angel;
                        text = posterConfig.mainTitle.text;
                        WrapText current = currentElements.containsKey
                                ("main_title") ? (WrapText) currentElements.get("main_title") : null;
                        // No title on screen: scale the snapshot and place it from the template's
                        // fractional position.
                        if (current == null) {
                            if (s != 1f) {
                                matrix.reset();
                                matrix.postScale(s, s);
                                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                                        .getWidth(), bitmap
                                        .getHeight(), matrix, true);
                                // createBitmap can hand back the source itself, so the source is
                                // recycled only when a separate scaled copy was made.
                                if (newBitmap != bitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newBitmap;
                            }
                            if (previewRect == null) return;
                            // The horizontal centre is centerX times previewRect's width and the
                            // top is previewRect.top plus leftY times its height. Example: a 600
                            // px-wide rect, centerX 0.5 and a 200 px bitmap give left 200 and
                            // right 400; top 50, height 400 and leftY 0.1 give top 90 and bottom
                            // 90 plus the bitmap height.
                            left = (int) ((title.centerX * previewRect.width()) - bitmap
                                    .getWidth()
                                    / 2.0f);
                            right = (int) ((title.centerX * previewRect.width()) + bitmap.getWidth()
                                    / 2.0f);
                            top = (int) ((previewRect.top + previewRect.height() * title.leftY));
                            bottom = top + bitmap.getHeight();
                        } else {
                            s = current.getLastScale();
                            if (s != 1f) {
                                matrix.reset();
                                matrix.postScale(s, s);
                                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                                        .getWidth(), bitmap
                                        .getHeight(), matrix, true);
                                if (newBitmap != bitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newBitmap;
                            }
                            r = current.getRotate();
                            float cx = current.getLoc().centerX();
                            float cy = current.getLoc().centerY();
                            // Takes the edited text from mainCopy here, whereas a fresh placement
                            // takes the template text from mainTitle.
                            text = posterConfig.mainCopy.text;
                            editHandler.removeBitmapByName("main_title", true, true);
                            // Keeps the old centre: centre (400, 300) with a 200×60 bitmap gives
                            // the rect (300, 270, 500, 330).
                            left = (int) (cx - bitmap.getWidth() / 2.0f);
                            right = (int) (cx + bitmap.getWidth() / 2.0f);
                            top = (int) (cy - bitmap
                                    .getHeight()
                                    / 2.0f);
                            bottom = (int) (cy + bitmap.getHeight
                                    () / 2.0f);
                        }
                        // Text the user stored for this poster index wins over config text; an
                        // empty stored value is ignored.
                        if (textOverrides.containsKey
                                (posterConfig.index)) {
                            PosterTextBean bean = textOverrides.get(posterConfig.index);
                            if (bean != null && !TextUtils.isEmpty(bean.mainText)) {
                                text = bean.mainText;
                            }
                        }
                        // The bitmap already carries its pixel scale, so scale is 1 and lastScale
                        // keeps the factor that the next rebuild reuses.
                        WrapText elem = new WrapText(bitmap);
                        elem.setName("main_title");
                        elem.setText(text);
                        elem.setLoc(new Rect(left, top, right, bottom));
                        elem.setRotate(r);
                        elem.setLastRotate(r);
                        elem.setScale(1f);
                        elem.setLastScale(s);
                        elem.setName("main_title");
                        elem.setFromText(true);
                        // currentElements is what confirm saves and clearPoster removes,
                        // previewView draws the element, and editHandler handles taps and drags on
                        // it.
                        if (currentElements != null) currentElements.put("main_title", elem);
                        if (previewView != null) previewView.onBitmapAdded(elem);
                        if (editHandler != null) editHandler.addBitmap(elem);
                        // The reset target is stored as a copy the first time. Later rebuilds only
                        // refresh its text and bitmap, so revertTexts restores the first position
                        // and rotation with the latest text.
                        if (originalTexts != null) {
                            if (!originalTexts.containsKey("main_title"))
                                originalTexts.put("main_title", elem.copy());
                            else {
                                originalTexts.get("main_title").setText(elem.getText());
                                originalTexts.get("main_title").setBitmap(elem.getBitmap());
                            }
                        }
                        // The first-use guide points at the title centre, converted to screen
                        // coordinates by adding the SurfaceView's on-screen offset.
                        int x = elem.getLoc().centerX();
                        int y = elem.getLoc().centerY();
                        if (!ServiceConfigManager.getInstance(VideoPosterEditActivity
                                .this).getBooleanPref
                                ("video_poster_first_click", false)) {
                            int offset[] = new int[2];
                            surfaceView.getLocationOnScreen
                                    (offset);
                            x += offset[0];
                            y += offset[1];
                            if (clickGuide == null) clickGuide = new PosterTextGuidePopWindow
                                    (VideoPosterEditActivity.this);
                            // The guide keeps appearing until it is dismissed once, by the user or
                            // by the timeout, which sets the pref.
                            clickGuide.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public final void onDismiss() {
                                    if (!ServiceConfigManager.getInstance
                                            (VideoPosterEditActivity.this)
                                            .getBooleanPref
                                                    ("video_poster_first_click", false)) {
                                        ServiceConfigManager.getInstance
                                                (VideoPosterEditActivity
                                                        .this).setBooleanPref
                                                ("video_poster_first_click", true);
                                    }
                                }
                            });
                            clickGuide.setDescription(R.string.Click_title_to_edit);
                            clickGuide.show(surfaceView, x, y, 1);
                            // Closes the guide after 3000 ms; the showing check covers a guide the
                            // user has already closed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (clickGuide != null && clickGuide.isShowing()) {
                                        clickGuide.dismiss();
                                    }
                                }
                            }, 3000);
                        }
                        return;
                    }
                    activity = VideoPosterEditActivity.this;
                    if (activity.currentElements != null && activity.currentElements.containsKey
                                ("main_title")) {
                        if (activity.editHandler != null) {
                            activity.editHandler.removeBitmapByName
                                    ("main_title", false, true);
                        }
                        if (activity.previewView != null) {
                            activity.previewView
                                    .onBitmapRemoved(activity.currentElements.get("main_title"));
                        }
                        activity.currentElements.remove("main_title");
                        return;
                    }
                    return;
                case MELS_UPDATE_SUB_TITLE:
                    // Same flow as the main title under the sub_title key, using subCopy's
                    // geometry and style; only subCopy is required, and no first-use guide is
                    // shown.
                    if (msg.obj != null && ((VideoPosterConfig) msg.obj).subCopy != null) {
                        VideoPosterConfig posterConfig = ((VideoPosterConfig) msg.obj);
                        if (msg.arg1 == 1 && currentElements != null && currentElements.containsKey
                                ("sub_title")) {
                            if (editHandler != null) {
                                editHandler.removeBitmapByName("sub_title", false, true);
                            }
                            if (previewView != null) {
                                previewView.onBitmapRemoved(currentElements.get("sub_title"));
                            }
                            currentElements.remove("sub_title");
                        }
                        subTitleView.setDrawingCacheEnabled
                                (true);
                        Bitmap bitmap = Bitmap.createBitmap(subTitleView.getDrawingCache());
                        subTitleView.destroyDrawingCache();
                        subTitleView.setDrawingCacheEnabled(false);
                        Matrix matrix = new Matrix();

                        float s, r;
                        String text;
                        int left, right, top, bottom;
                        // Same screen-to-poster shrink factor as for the main title.
                        s = (float) posterWidth / screenWidth;
                        r = posterConfig.subCopy.angel;
                        text = posterConfig.subTitle.text;
                        WrapText current = currentElements.containsKey
                                ("sub_title") ? (WrapText) currentElements.get("sub_title") : null;
                        // Fresh placement from subCopy's centerX and leftY against previewRect, as
                        // for the main title.
                        if (current == null) {
                            if (s != 1f) {
                                matrix.reset();
                                matrix.postScale(s, s);
                                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                                        .getWidth(), bitmap
                                        .getHeight(), matrix, true);
                                if (newBitmap != bitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newBitmap;
                            }
                            if (previewRect == null) return;
                            left = (int) ((posterConfig.subCopy.centerX * previewRect.width()) - bitmap
                                    .getWidth()
                                    / 2.0f);
                            right = (int) ((posterConfig.subCopy.centerX * previewRect.width()) + bitmap.getWidth()
                                    / 2.0f);
                            top = (int) ((previewRect.top + previewRect.height() * posterConfig.subCopy.leftY));
                            bottom = top + bitmap.getHeight();
                        } else {
                            s = current.getLastScale();
                            if (s != 1f) {
                                matrix.reset();
                                matrix.postScale(s, s);
                                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                                        .getWidth(), bitmap
                                        .getHeight(), matrix, true);
                                if (newBitmap != bitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newBitmap;
                            }
                            r = current.getRotate();
                            float cx = current.getLoc().centerX();
                            float cy = current.getLoc().centerY();
                            text = posterConfig.subCopy.text;
                            editHandler.removeBitmapByName("sub_title", true, true);
                            left = (int) (cx - bitmap.getWidth() / 2.0f);
                            right = (int) (cx + bitmap.getWidth() / 2.0f);
                            top = (int) (cy - bitmap
                                    .getHeight()
                                    / 2.0f);
                            bottom = (int) (cy + bitmap.getHeight
                                    () / 2.0f);
                        }
                        // Stored user sub text for this poster index overrides the config text
                        // when non-empty.
                        if (textOverrides.containsKey
                                (posterConfig.index)) {
                            PosterTextBean bean = textOverrides.get(posterConfig.index);
                            if (bean != null && !TextUtils.isEmpty(bean.subText)) {
                                text = bean.subText;
                            }
                        }
                        WrapText elem = new WrapText(bitmap);
                        elem.setName("sub_title");
                        elem.setText(text);
                        elem.setLoc(new Rect(left, top, right, bottom));
                        elem.setRotate(r);
                        elem.setLastRotate(r);
                        elem.setScale(1f);
                        elem.setLastScale(s);
                        elem.setName("sub_title");
                        elem.setFromText(true);
                        // Registered in the same four places as the main title; the reset copy
                        // again keeps its first position.
                        if (currentElements != null) currentElements.put("sub_title", elem);
                        if (previewView != null) previewView.onBitmapAdded(elem);
                        if (editHandler != null) editHandler.addBitmap(elem);
                        if (originalTexts != null) {
                            if (!originalTexts.containsKey("sub_title"))
                                originalTexts.put("sub_title", elem.copy());
                            else {
                                originalTexts.get("sub_title").setText(elem.getText());
                                originalTexts.get("sub_title").setBitmap(elem.getBitmap());
                            }
                        }
                        return;
                    }
                    // With no subCopy, any sub title left from an earlier poster is removed.
                    activity = VideoPosterEditActivity.this;
                    if (activity.currentElements != null && activity.currentElements.containsKey
                                ("sub_title")) {
                        if (activity.editHandler != null) {
                            activity.editHandler.removeBitmapByName("sub_title", false,
                                    true);
                        }
                        if (activity.previewView != null) {
                            activity.previewView
                                    .onBitmapRemoved(activity.currentElements.get("sub_title"));
                        }
                        activity.currentElements.remove("sub_title");
                        return;
                    }
                    return;
                case MELS_UPDATE_BITMAP:
                    // The previous background is always removed first, so a poster without an
                    // image leaves no stale background and previewRect keeps its last value.
                    if (currentElements != null && currentElements.containsKey("background_bitmap")) {
                        if (editHandler != null) {
                            editHandler.removeBitmapByName("background_bitmap", false, true);
                        }
                        if (previewView != null) {
                            previewView.onBitmapRemoved(currentElements.get("background_bitmap"));
                        }
                        currentElements.remove("background_bitmap");
                    }
                    // msg.obj is null when applyPoster built no image (no images config, or a
                    // missing or recycled bitmap).
                    if (msg.obj == null) return;
                    WrapBitmap image = (WrapBitmap) msg.obj;
                    Rect oldLoc = image.getLoc();
                    // Scales the image's unscaled location about its centre by lastScale. Example:
                    // loc (0, 0, 1000, 800) with scale 0.5 gives (250, 200, 750, 600).
                    float s = image.getLastScale();
                    previewRect = new Rect((int) (oldLoc.centerX() - oldLoc.width() * s / 2.0f),
                            (int) (oldLoc.centerY() - oldLoc.height() * s / 2.0f),
                            (int) (oldLoc.centerX() + oldLoc.width() * s / 2.0f),
                            (int) (oldLoc.centerY() + oldLoc.height() * s / 2.0f));
                    image.setName("background_bitmap");
                    currentElements.put("background_bitmap", image);
                    // The background goes only to previewView and currentElements; unlike the
                    // titles it is not handed to editHandler.
                    previewView.onBitmapAdded(image);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Owns the list of on-screen elements (saved in onSaveInstanceState) and reports taps and
     * drags through the listeners set in onCreate.
     */
    VideoEditHandler editHandler;

    /**
     * Registered with the renderer as a frame listener and given the real surface in
     * surfaceChanged.
     */
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();

    /**
     * Fallback size used when the parser finds no video track; otherwise replaced in onCreate by
     * the parsed size and rotation.
     */
    private int videoWidth = 360;
    private int videoHeight = 640;
    private int videoRotation = 0;
    public long duration;

    /**
     * Volatile because it is read and cleared in the renderer's frame callback; it is never set
     * back to true, so saved-poster restore runs once per activity instance.
     */
    volatile boolean firstFrame = true;

    TextChartletPreView previewView;

    /**
     * Starts the editor for a result with request code 0x10; onClick sets result code 1 when an
     * edited poster is confirmed.
     */
    public static void launch(final Activity activity, final BaseMediaHelper
            .EditVideoInfo info, int
                                      surfaceWidth, int surfaceHeight) {
        Intent intent = new Intent(activity, VideoPosterEditActivity.class);
        intent.putExtra("param_edit_video_info", info);
        intent.putExtra("surfaceWidth", surfaceWidth);
        intent.putExtra("surfaceHeight", surfaceHeight);
        activity.startActivityForResult(intent, 0x10);
    }

    private ArrayList<WrapBitmap> restoredPosters;

    /**
     * Saves editHandler's element list as a Serializable under the key poster.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editHandler != null) {
            outState.putSerializable("poster", editHandler.bitmaps);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoredPosters = (ArrayList<WrapBitmap>) savedInstanceState.getSerializable("poster");
        }
    }

    /**
     * parseIntent must run before editVideoInfo is used. The parsed video size replaces the
     * intent's size, and the poster size is fixed before VideoPosterProcessor is built because the
     * processor takes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoredPosters = (ArrayList<WrapBitmap>) savedInstanceState.getSerializable("poster");
        }
        setContentView(R.layout.act_video_poster_edit);
        parseIntent();

        backButton = findViewById(R.id.iv_back);
        okButton = findViewById(R.id.iv_ok);
        playButton = (ImageView) findViewById(R.id.iv_play);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceContainer = (FrameLayout) findViewById(R.id.surfaceContainer);
        previewView = (TextChartletPreView) findViewById(R.id.rendererView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        backOutButton = (ImageView) findViewById(R.id.iv_backOut);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        mainTitleView = (TextView) findViewById(R.id.tv_main_title);
        subTitleView = (TextView) findViewById(R.id.tv_sub_title);

        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backOutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        surfaceView.getHolder().addCallback(this);
        // Asks the processor for the next page whenever the list is scrolled near its horizontal
        // end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (LoaderMoreHelper.isNearHorizontalEndWide(VideoPosterEditActivity.this
                        .recyclerView)) {
                    if (posterProcessor != null) {
                        posterProcessor.loadMore();
                    }
                }
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        screenWidth = DimenUtils.getScreenWidth();
        screenHeight = DimenUtils.getScreenHeight();

        // editHelper carries the edit state (paths, playback controller) shared with the player
        // and editHandler.
        editHelper = new MediaEditHelper(BloodEyeApplication.getInstance());
        editHelper.setEditVideoInfo(editVideoInfo);
        videoWidth = editVideoInfo.width;
        videoHeight = editVideoInfo.height;

        MediaInfoParser parser = new MediaInfoParser();
        // A parse failure is only logged; hasVideo then decides whether the intent's size is kept.
        try {
            parser.initDataSource(editVideoInfo.mVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (parser.hasVideo()) {

            int[] size = parser.getVideoSize(parser.getVideoFormat());
            videoWidth = size[0];
            videoHeight = size[1];
            videoRotation = parser.getVideoRotation();
            duration = parser.getDurations();
        }

        // Landscape keeps the video's aspect: a 1080 px screen gives width 763, and 1920×1080
        // video gives height 1080/1920×763 = 429. Portrait uses the surface aspect instead: a
        // 1080×1920 surface gives 763×1920/1080 ≈ 1356.
        posterWidth = (int) (screenWidth * 763.8 / 1080.0);
        if (videoWidth >= videoHeight) {
            posterHeight = (int) ((float) videoHeight / videoWidth * posterWidth);
            ViewGroup.LayoutParams params = surfaceContainer.getLayoutParams();
            params.height = posterHeight;
            params.width = posterWidth;
            surfaceContainer.setLayoutParams(params);
        } else {
            posterHeight = (int) (surfaceHeight * posterWidth * 1.0f / surfaceWidth);
            ViewGroup.LayoutParams params = surfaceContainer.getLayoutParams();
            params.height = posterHeight;
            params.width = posterWidth;
            surfaceContainer.setLayoutParams(params);
        }

        posterProcessor = new VideoPosterProcessor(posterWidth, posterHeight);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        posterAdapter = new VideoPosterEditAdapter(this);
        recyclerView.setAdapter(posterAdapter);
        // The poster stored in VideoPosterDataManager starts as both the highlighted and the
        // editing item in the list.
        VideoPosterDataManager videoPosterDataManager = VideoPosterDataManager.getInstance();
        posterId = videoPosterDataManager.posterPath;
        posterAdapter.selectedId = posterId;
        posterAdapter.editingIndex = posterId;
        posterAdapter.itemClickCallback = this;
        posterProcessor.loadMore();
        posterProcessor.updateListener = this;
        posterProcessor.processorCallback = this;
        // Placeholder items stand in for the list until onPostersUpdated delivers real posters.
        if (posterAdapter != null) {
            posterAdapter.showPlaceholders("downloading");
        }

        // Taps on text elements open the editor for that title; taps on any other element do
        // nothing.
        if (editHandler == null) {
            editHandler = new VideoEditHandler(previewView, previewView);
            editHandler.clickListener = new VideoEditHandler.OnBitmapClickListener() {
                @Override
                public final void onClick(final WrapBitmap bitmap) {
                    if (bitmap == null) return;
                    if (bitmap instanceof WrapText) {
                        openTextEditor((WrapText) bitmap);
                    }
                }
            };
        }
        // Any drag counts as an edit; finishing a move or transform shows the first-use guide for
        // the reset button.
        editHandler.moveListener = new VideoEditHandler.OnBitmapMoveListener() {
            @Override
            public void onMoveStart() {
                edited = true;
            }

            @Override
            public final void onMove(MotionEvent event) {
            }

            @Override
            public void onMoveEnd(WrapBitmap bitmap, MotionEvent event) {
                int[] reset = new int[2];
                backOutButton.getLocationOnScreen(reset);
                showResetGuide();
            }

            @Override
            public void onTransformEnd() {
                int[] reset = new int[2];
                backOutButton.getLocationOnScreen(reset);
                showResetGuide();
            }
        };
        editHandler.setEditHelper(editHelper);
    }

    private MediaEditHelper editHelper;

    /**
     * Missing size extras default to 0; the base class then does its own parsing.
     */
    @Override
    protected boolean parseIntent() {
        final Intent intent = getIntent();
        if (intent != null) {
            editVideoInfo = intent.getParcelableExtra("param_edit_video_info");
            surfaceWidth = intent.getIntExtra("surfaceWidth", 0);
            surfaceHeight = intent.getIntExtra("surfaceHeight", 0);
        }
        return super.parseIntent();
    }

    /**
     * Set by drags, parsed posters, resets and clears. It decides whether confirm saves, whether
     * back asks first, and whether onDestroy sets the first-play pref.
     */
    boolean edited;

    /**
     * A new player and renderer are built each time the surface is created. Playback speed,
     * reverse and effect ranges are copied from editHelper's controller, which surfaceDestroyed
     * writes back so the settings survive recreation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player = new Mp4InputProcessor();
        player.setMediaEditHelper(editHelper);
        player.setDataSource(editHelper.getVideoPath(), editHelper.getAudioPath());  //  设置输入文件路径
        player.setPlayMode(2);
        player.setLoop(true);
        player.mPlayerController.setVideoPlaMode(editHelper.getMediaPlayerController()
                .mVideoPlayMode);   //  将加速、正放等控制信息带入
        player.mPlayerController.setReversePlayTime(editHelper.getMediaPlayerController()
                .getReversePlayStartTime(), editHelper.getMediaPlayerController()
                .getReversePlayEndTime());
        player.mPlayerController.setEffectPlayTime(editHelper.getMediaPlayerController()
                .getEffectPlayStartTime(), editHelper.getMediaPlayerController()
                .getEffectPlayEndTime());


        renderer = new GLRenderer(videoWidth, videoHeight, videoRotation);
        renderer.addFrameListener(surfaceWrapper);

        // Posted from the UI thread, so it runs after this method returns and player.start has
        // been called; updatePlayIcon(false) then resumes playback.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                updatePlayIcon(false);
            }
        });

        renderer.setFrameTimestampCallback(new GLRenderer.FrameTimestampCallback() {
            @Override
            public final void onFrameDispatch(long timestamp, long duration) {
                // Consumes the home-key flag on the first real frame and pauses again.
                if (homeKeyPressed.get() && timestamp > 0) {
                    if (player != null) {
                        homeKeyPressed.set(false);
                        player.pause();
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                updatePlayIcon(true);
                            }
                        });
                    }
                }
                // Only the first frame with a positive timestamp restores the poster saved in
                // VideoPosterDataManager, so the restored elements are drawn over a frame already
                // on screen.
                if (timestamp > 0) {
                    if (firstFrame) {
                        firstFrame = false;
                        // Restores the poster saved earlier once the first frame is shown
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // Works on copy() results of the stored config and elements, and
                                // confirm writes the working elements back to the manager.
                                if (VideoPosterDataManager.getInstance().posterConfig == null)
                                    return;
                                currentConfig = VideoPosterDataManager.getInstance().posterConfig
                                        .copy();
                                WrapBitmap bg = VideoPosterDataManager.getInstance().bitmap;
                                WrapText main = VideoPosterDataManager.getInstance().topText;
                                WrapText sub = VideoPosterDataManager.getInstance().bottomText;
                                // The background is added to editHandler and the reset map only
                                // when it is a WrapText; previewRect is not set on this path.
                                if (bg != null) {
                                    WrapBitmap elem = bg.copy();
                                    if (currentElements != null && elem != null) currentElements.put
                                            ("background_bitmap", elem);
                                    if (previewView != null && elem != null) previewView.onBitmapAdded(elem);
                                    if (editHandler != null && elem instanceof WrapText) editHandler.addBitmap(elem);
                                    if (originalTexts != null && elem instanceof WrapText) {
                                        if (!originalTexts.containsKey("background_bitmap"))
                                            originalTexts.put("background_bitmap", ((WrapText) elem)
                                                    .copy());
                                        else {
                                            originalTexts.get("background_bitmap").setText(((WrapText) elem).getText());
                                            originalTexts.get("background_bitmap").setBitmap(elem
                                                    .getBitmap());
                                        }
                                    }
                                }
                                // The restored main title goes back at its saved location and
                                // becomes the reset target.
                                if (main != null) {
                                    WrapText elem = main.copy();
                                    if (currentElements != null && elem != null) currentElements.put("main_title",
                                            elem);
                                    if (previewView != null && elem != null) previewView.onBitmapAdded(elem);
                                    if (editHandler != null && elem != null) editHandler.addBitmap(elem);
                                    if (originalTexts != null && elem != null) {
                                        if (!originalTexts.containsKey("main_title"))
                                            originalTexts.put("main_title", elem.copy());
                                        else {
                                            originalTexts.get("main_title").setText(elem.getText
                                                    ());
                                            originalTexts.get("main_title").setBitmap(elem
                                                    .getBitmap());
                                        }
                                    }
                                }
                                if (sub != null) {
                                    WrapText elem = sub.copy();
                                    if (currentElements != null && elem != null) currentElements.put("sub_title",
                                            elem);
                                    if (previewView != null && elem != null) previewView.onBitmapAdded(elem);
                                    if (editHandler != null && elem != null) editHandler.addBitmap(elem);
                                    if (originalTexts != null && elem != null) {
                                        if (!originalTexts.containsKey("sub_title"))
                                            originalTexts.put("sub_title", elem.copy());
                                        else {
                                            originalTexts.get("sub_title").setText(elem.getText());
                                            originalTexts.get("sub_title").setBitmap(elem
                                                    .getBitmap());
                                        }
                                    }
                                }
                                // Records the restored texts as this poster's overrides, so
                                // choosing the same poster again shows them; empty strings are not
                                // stored.
                                storeTextOverride(currentConfig.index, main == null ? "" : main
                                        .getText(), sub == null ? "" : sub.getText());
                            }
                        });
                    }
                }
                // While the text editor has been opened, each dispatched frame pauses playback and
                // shows the play icon.
                if (textFragment != null) {
                    if (player != null) {
                        homeKeyPressed.set(false);
                        player.pause();
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                updatePlayIcon(true);
                            }
                        });
                    }
                }
            }
        });
        renderer.start();
        player.setSurfaceProcessor(renderer);
        player.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWrapper.surfaceReady(holder.getSurface(), width, height);
    }

    /**
     * Saves the controller state before stopping, then stops the player before the renderer it
     * feeds and releases the surface last.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        editHelper.setMediaPlayerController(player.mPlayerController);
        player.stop();
        renderer.stop();
        surfaceWrapper.surfaceDestroyed(holder.getSurface());
    }

    /**
     * The tracking event is sent only when a player exists; the second null check always passes.
     */
    final void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            updatePlayIcon(true);
        } else {
            if (player != null) {
                player.goOnPlay(true);
                updatePlayIcon(false);
            }
        }
        trackAction(7);
    }

    /**
     * The fragment is created once and reused; focusTarget names the title to edit. Arguments are
     * set right after commit, before the queued transaction runs, and any exception from this is
     * only logged. Opening the editor pauses playback.
     */
    private void openTextEditor(WrapText text) {
        if (textFragment == null) {
            textFragment = TextPosterFragment.newInstance();
            textFragment.textUpdateListener = this;
        }
        textFragment.focusTarget = text.getName();
        if (!isFinishing()) {
            try {
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_edit_container, textFragment).commit();
                Bundle bundle = new Bundle();
                bundle.putParcelable("config", currentConfig);
                textFragment.setArguments(bundle);
                wasPlaying = player != null && player.isPlaying();
                if (player != null && player.isPlaying()) {
                    updatePlayIcon(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        trackAction(4);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                return;
            case R.id.iv_back:
                onBack();
                trackAction(3);
                return;
            // Unedited: finish without a result. Edited: result 1 is always set, but the data
            // manager is reset and refilled only when the selected poster's layout has finished.
            // After clearPoster both indexes are -1, so reset runs with nothing refilled and the
            // stored poster is dropped.
            case R.id.iv_ok:
                if (!edited) {
                    finish();
                    return;
                }
                if (loadedIndex == selectedIndex) {
                    VideoPosterDataManager.getInstance().posterWidth = posterWidth;
                    VideoPosterDataManager.getInstance().posterHeight = posterHeight;
                    VideoPosterDataManager.getInstance().reset();
                    if (currentConfig != null && !currentElements.isEmpty()) {
                        VideoPosterDataManager.getInstance().posterConfig = currentConfig;
                        if (currentElements.containsKey("main_title")) {
                            VideoPosterDataManager.getInstance().topText = (WrapText)
                                    currentElements.get("main_title");
                        }
                        if (currentElements.containsKey("sub_title")) {
                            VideoPosterDataManager.getInstance().bottomText = (WrapText)
                                    currentElements.get("sub_title");
                        }
                        if (currentElements.containsKey("background_bitmap")) {
                            VideoPosterDataManager.getInstance().bitmap =
                                    currentElements.get("background_bitmap");
                        }
                        VideoPosterDataManager.getInstance().posterPath = posterId;
                    }
                }
                Intent data = new Intent();
                setResult(1, data);
                finish();
                trackAction(2);
                return;
            case R.id.iv_play:
                togglePlay();
                return;
            case R.id.iv_backOut:
                revertTexts();
                return;
            case R.id.iv_delete:
                clearPoster();
                return;
        }
    }

    /**
     * Replaces each title now on screen with a fresh copy of its reset target; the background is
     * not reverted, and the reset copies stay untouched for later resets.
     */
    private void revertTexts() {
        if (originalTexts == null || originalTexts.isEmpty()) return;
        if (editHandler == null) return;
        edited = true;
        for (String key : originalTexts.keySet()) {
            if ("main_title".equals(key) && currentElements.containsKey("main_title")) {
                WrapText old = (WrapText) currentElements.get("main_title");
                editHandler.removeBitmapByName("main_title", false, true);
                previewView.onBitmapRemoved(old);
                WrapText copy = originalTexts.get(key).copy();
                editHandler.addBitmap(copy);
                previewView.onBitmapAdded(copy);
                currentElements.put("main_title", copy);
                previewView.invalidate();
                continue;
            }
            if ("sub_title".equals(key) && currentElements.containsKey("sub_title")) {
                WrapText old = (WrapText) currentElements.get("sub_title");
                editHandler.removeBitmapByName("sub_title", false, true);
                previewView.onBitmapRemoved(old);
                WrapText copy = originalTexts.get(key).copy();
                editHandler.addBitmap(copy);
                previewView.onBitmapAdded(copy);
                currentElements.put("sub_title", copy);
                previewView.invalidate();
            }
        }
    }

    /**
     * Removes every element from the preview and editHandler, then clears the config, the
     * selection and the reset copies, so a later revertTexts does nothing; the list is redrawn
     * with nothing selected.
     */
    final void clearPoster() {
        if (currentElements.isEmpty()) return;
        if (editHandler == null) return;
        edited = true;
        for (WrapBitmap bitmap : currentElements.values()) {
            if (previewView != null) {
                previewView.onBitmapRemoved(bitmap);
            }
            if (editHandler != null) {
                editHandler.removeBitmapByName(bitmap.getName(), false, true);
            }
        }
        currentConfig = null;
        currentElements.clear();
        originalTexts.clear();
        selectedIndex = -1;
        loadedIndex = -1;
        posterId = "";
        if (posterAdapter != null) {
            posterAdapter.selectedId = posterId;
            posterAdapter.notifyDataSetChanged();
        }
        trackAction(6);
    }

    /**
     * Drives the player as well as the icon: false resumes playback, true pauses it. Callers must
     * make sure player is non-null.
     */
    public final void updatePlayIcon(boolean showPlayIcon) {
        if (!showPlayIcon) {
            player.goOnPlay(true);
            playButton.setBackgroundResource(R.drawable.cheez_effects_suspend_icn);
        } else {
            player.pause();
            playButton.setBackgroundResource(R.drawable.cheez_effects_play_icn);
        }
    }

    /**
     * Only flags a home press when the video is already paused and the editor was never opened;
     * the frame callback then keeps it paused.
     */
    @Override
    public void dealHomeKey() {
        super.dealHomeKey();
        if (player != null && !player.isPlaying() && textFragment == null) homeKeyPressed.set
                (true);
    }

    /**
     * Starts true so the first onResume does not resume playback. onPause sets it true when the
     * video is paused, and onResume resumes only when it was playing at pause, then clears the
     * flag.
     */
    private boolean pausedWhileIdle = true;

    @Override
    public void onPause() {
        super.onPause();
        if (player != null && !player.isPlaying() && textFragment == null) {
            pausedWhileIdle = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null && !pausedWhileIdle) {
            updatePlayIcon(false);
        }
        pausedWhileIdle = false;
    }

    /**
     * onStop always pauses; onResume restarts playback only if it was playing before.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Dropping pending messages stops delayed title and background layouts from running after
     * destroy, and the processor listeners are detached so late results are not delivered here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (clickGuide != null && clickGuide.isShowing()) {
            clickGuide.dismiss();
        }
        if (resetGuide != null && resetGuide.isShowing()) {
            resetGuide.dismiss();
        }
        if (posterProcessor != null) {
            posterProcessor.updateListener = null;
            posterProcessor.processorCallback = null;
        }
        if (edited && !ServiceConfigManager.getInstance(this).getBooleanPref
                ("video_poster_first_play", false)) {
            ServiceConfigManager.getInstance(this).setBooleanPref("video_poster_first_play", true);
        }
    }

    /**
     * When edited, asks before leaving; yes clears the poster and finishes. Clearing backDialog on
     * dismiss makes the next back press build a fresh dialog, and the guard at the top prevents
     * stacking dialogs.
     */
    public void onBack() {
        if (edited) {
            if ((backDialog != null && backDialog.isShowing()) || isFinishing() || isDestroyed()) {
                return;
            }

            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
            builder.setMessage(R.string.give_up_video_poster);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    clearPoster();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.poster_cancel, new DialogInterface.OnClickListener
                    () {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (backDialog != null && backDialog.isShowing()) {
                        backDialog.dismiss();
                        backDialog = null;
                    }
                }
            });
            if (backDialog == null) {
                backDialog = builder.create();
                backDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        backDialog = null;
                    }
                });
            }

            backDialog.show();
        } else {
            finish();
        }
    }

    /**
     * While the editor has been opened, back goes to the fragment instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (textFragment != null) {
            textFragment.goBack();
            return;
        }
        onBack();
    }

    protected Dialog backDialog;
    VideoPosterProcessor posterProcessor;
    private int selectedIndex = -1;

    /**
     * A valid index means a single item changed: placeholders are removed once the list contains
     * all of them and only that row is redrawn. Otherwise the whole list is refreshed, showing
     * error placeholders when the list is empty or null.
     */
    @Override
    public final void onPostersUpdated(final List<VideoPosterEditBean> beans, final int
            index) {
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (posterAdapter != null) {
                    VideoPosterEditAdapter adapter = posterAdapter;
                    adapter.posters = beans;
                    if (index >= 0 && beans != null && beans.size() > 0 && index < adapter.getItemCount()) {
                        if (adapter.posters.containsAll(adapter.placeholders)) {
                            adapter.posters.removeAll(adapter.placeholders);
                        }
                        adapter.notifyItemChanged(index);
                        return;
                    }
                    if (beans == null || beans.size() == 0) {
                        adapter.showPlaceholders("download_error");
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ignored while the editor has been opened. A different index with a different id selects that
     * poster and starts parsing it, which ends in onPosterParsed; tapping the current poster only
     * redraws its item.
     */
    @Override
    public final void onCoverClick(int index, String posterId, RelativeLayout coverView) {
        if (posterProcessor == null || index < 0) return;
        if (textFragment != null) return;
        coverView.setBackgroundResource(R.drawable.shape_poster_item);
        if (this.selectedIndex != index && !posterId.equals(VideoPosterEditActivity.posterId)) {
            VideoPosterEditActivity.posterId = posterId;
            this.selectedIndex = index;
            posterAdapter.selectedId = VideoPosterEditActivity.posterId;
            posterAdapter.notifyDataSetChanged();
            posterProcessor.selectPoster(index);
            trackAction(1);
        } else {
            posterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * When no load is running, it restarts paging if the processor reported no more posters,
     * otherwise it reparses the poster at index; the item always shows the downloading state.
     */
    @Override
    public final void onReloadClick(int index) {
        if (posterProcessor != null && posterAdapter != null) {
            if (!posterProcessor.loading) {
                if (posterProcessor.noMorePosters) {
                    posterProcessor.resetPaging();
                    posterProcessor.requestPosterList();
                } else {
                    posterProcessor.selectPoster(index);
                }
            }
            posterAdapter.updateState("downloading");
        }
    }

    /**
     * Opens the editor for the first text element in editHandler's order, and only when posterId
     * is the currently selected poster.
     */
    @Override
    public final void onEditTitleClick(String posterId) {
        if (!posterId.equals(VideoPosterEditActivity.posterId)) return;
        if (editHandler != null && editHandler.bitmaps != null && editHandler.bitmaps.size() > 0) {
            for (WrapBitmap bitmap : editHandler.bitmaps) {
                if (bitmap instanceof WrapText) {
                    openTextEditor(((WrapText) bitmap));
                    return;
                }
            }
        }
    }

    /**
     * currentConfig is the selected poster's config. originalTexts holds the reset copies per
     * title key. currentElements holds the live elements under the keys background_bitmap,
     * main_title and sub_title.
     */
    VideoPosterConfig currentConfig;
    Map<String, WrapText> originalTexts = new HashMap<>();
    Map<String, WrapBitmap> currentElements = new HashMap<>();

    public static class PosterTextBean {
        String mainText;
        String subText;
    }

    /**
     * User-edited texts keyed by config.index; they outlive poster switches, so returning to a
     * poster restores the user's texts.
     */
    private Map<String, PosterTextBean> textOverrides = new HashMap<>();

    /**
     * edited is set even for a stale result; the UI work drops results whose index is no longer
     * selected. The reset copies are cleared so the new layout becomes the reset state, and the
     * video rewinds and plays.
     */
    @Override
    public final void onPosterParsed(final VideoPosterConfig config, final VideoPosterParserRunnable.PosterBitmap posterBitmap, final int
            index) {
        edited = true;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (index != selectedIndex) return;
                if (isFinishing() || isDestroyed()) return;
                currentConfig = config;
                originalTexts.clear();
                applyPoster(config, posterBitmap == null ? null : posterBitmap.bitmap, true, true, index);
                if (player != null) {
                    player.seek(0, Integer.MAX_VALUE, true);
                    updatePlayIcon(false);
                }
            }
        });
    }

    @Override
    public final void onNoMorePosters() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (posterAdapter != null) {
                    posterAdapter.updateState("download_error");
                }
            }
        });
    }

    /**
     * reset chooses template text (mainTitle/subTitle) over current text (mainCopy/subCopy).
     * isTemp marks a newly parsed poster: the background is reposted and titles are re-placed from
     * the template. A text edit passes false and keeps positions.
     */
    private void applyPoster(VideoPosterConfig config, Bitmap bitmap, boolean reset, boolean
            isTemp, int index) {
        PosterTextBean override = textOverrides.get(config.index);
        WrapBitmap image = null;
        if (config.images != null && bitmap != null && !bitmap.isRecycled()) {
            // The image is sized to imgWidth of posterWidth. Example: posterWidth 763 and imgWidth
            // 0.5 give 381.5; a 1000 px bitmap gets scale 0.3815. loc keeps the bitmap's own size
            // centred at (cx, cy); the handler applies the scale later.
            float cx = config.images.centerX * posterWidth;
            float cy = config.images.centerY * posterHeight;
            float scaledWidth = config.images.imgWidth * posterWidth;
            // A zero width returns before any message is posted, so nothing on screen changes.
            if (scaledWidth == 0) return;
            float heightDegree = bitmap.getWidth() / scaledWidth;
            float scaledHeight = (float) bitmap.getHeight() / heightDegree;
            if (scaledHeight <= 0) return;
            float scale = scaledWidth / (float) bitmap.getWidth();
            image = new WrapBitmap(bitmap);

            int left = (int) (cx - bitmap.getWidth() / 2);
            int right = (int) (cx + bitmap.getWidth() / 2);
            int top = (int) (cy - bitmap.getHeight() / 2);
            int bottom = (int) (cy + bitmap.getHeight() / 2);
            image.setLoc(new Rect(left, top, right, bottom));
            image.setScale(scale);
            image.setLastScale(scale);
        }
        if (config.mainCopy != null) {
            String main = (reset ? config.mainTitle : config.mainCopy).text;
            if (override != null && !TextUtils.isEmpty(override.mainText)) {
                // Writing the override into mainCopy means the handler's edit path and the text
                // editor both see the user's text.
                config.mainCopy.text = override.mainText;
                main = config.mainCopy.text;
            }
            // Sizes are for a 1080 px-wide screen at three times the config value: textSize 20
            // gives 60 px on 1080 px and 40 px on 720 px.
            float size = config.mainCopy.textSize * 3.0f * (screenWidth / 1080.0f);
            mainTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            mainTitleView.setTextColor(Color.parseColor(('#' + config.mainCopy.textColor)));
            // Unknown styles fall back to italic for the main title and to normal for the sub
            // title.
            int style = config.mainCopy.textStyle.equals("normal") ? R.style.normalText :
                    config.mainCopy.textStyle.equals("bold") ? R.style.boldText : R.style
                            .italicText;
            mainTitleView.setTextAppearance(this, style);
            int maxLine = config.mainCopy.lineCount;
            mainTitleView.setMaxLines(maxLine);
            int line = config.mainCopy.singleLineLimit;
            // Text within singleLineLimit is set as-is; longer text is broken into lines by
            // splitText and the shared buffer is cleared afterwards.
            if (main.length() <= line) {
                mainTitleView.setText(main);
            } else {
                splitText(main, line, mainTitleView.getTextSize());
                mainTitleView.setText(textBuffer.toString());
                resetTextBuffer();
            }
        }
        if (config.subCopy != null) {
            String sub = (reset ? config.subTitle : config.subCopy).text;
            if (override != null && !TextUtils.isEmpty(override.subText)) {
                config.subCopy.text = override.subText;
                sub = config.subCopy.text;
            }
            float size = config.subCopy.textSize * 3.0f * (screenWidth / 1080.0f);
            subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            subTitleView.setTextColor(Color.parseColor(('#' + config.subCopy.textColor)));
            int style = config.subCopy.textStyle.equals("italic") ? R.style.italicText :
                    config.subCopy.textStyle.equals("bold") ? R.style.boldText : R.style
                            .normalText;
            subTitleView.setTextAppearance(this, style);
            int maxLine = config.subCopy.lineCount;
            subTitleView.setMaxLines(maxLine);
            int line = config.subCopy.singleLineLimit;
            if (sub.length() <= line) {
                subTitleView.setText(sub);
            } else {
                splitText(sub, line, subTitleView.getTextSize());
                subTitleView.setText(textBuffer.toString());
                resetTextBuffer();
            }
        }
        // Only a new poster reposts the background, and at 160 ms it runs before the 200 ms title
        // messages that need previewRect; the 250 ms index message marks the layout as done.
        if (isTemp) {
            Message msg = handler.obtainMessage();
            msg.obj = image;
            msg.what = MELS_UPDATE_BITMAP;
            handler.sendMessageDelayed(msg, 160);
        }
        Message message = handler.obtainMessage();
        message.what = MELS_UPDATE_MAIN_TITLE;
        message.obj = config;
        message.arg1 = isTemp ? 1 : 0;
        handler.sendMessageDelayed(message, 200);
        message = handler.obtainMessage();
        message.what = MELS_UPDATE_SUB_TITLE;
        message.obj = config;
        message.arg1 = isTemp ? 1 : 0;
        handler.sendMessageDelayed(message, 200);
        Message msg = handler.obtainMessage();
        msg.what = MELS_CLICK_POSTER_ITEM;
        msg.arg2 = index;
        handler.sendMessageDelayed(msg, 250);
    }

    /**
     * Clears the split state so the next splitText starts from a new text.
     */
    private void resetTextBuffer() {
        pendingText = null;
        textBegin = 0;
        textBuffer = null;
    }

    /**
     * Split state kept across the recursive calls: the full text, how many of its characters have
     * been emitted, and the output built so far.
     */
    private String pendingText;
    private int textBegin = 0;
    private StringBuffer textBuffer;

    // Breaks the text into lines of at most maxChars characters that also fit the screen width
    private void splitText(String text, int maxChars, float textSize) {
        // Example with maxChars 3 and every chunk fitting: abcdefgh appends abc plus a newline
        // (textBegin 3), recurses on defgh, appends def plus a newline (6), then gh fits and is
        // appended, giving three lines.
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }
        if (pendingText == null) {
            pendingText = text;
        }
        if (text.length() <= maxChars) {
            int charCount = text.length();
            int realCount = measureText(String.copyValueOf(text.toCharArray()), textSize);
            if (charCount <= realCount) {
                textBuffer.append(text);
                return;
            } else {
                // Short but too wide: emit the part that fits and continue from textBegin in
                // pendingText.
                textAppend(text.substring(0, realCount));
                splitText(pendingText.substring(textBegin, pendingText.length()), maxChars,
                        textSize);
                return;
            }
        } else {
            // Too long: try the first maxChars characters, trimming further when they are too
            // wide.
            String limited = text.substring(0, maxChars);
            int charCount = limited.length();
            int realCount = measureText(String.copyValueOf(limited.toCharArray()), textSize);
            if (charCount <= realCount) {
                textAppend(limited);
                splitText(pendingText.substring(textBegin, pendingText.length()), maxChars,
                        textSize);
                return;
            } else {
                textAppend(text.substring(0, realCount));
                splitText(pendingText.substring(textBegin, pendingText.length()), maxChars,
                        textSize);
                return;
            }
        }
    }

    private Paint mPaint = new Paint();

    /**
     * Drops one trailing character per call until the width fits the screen width less 2 dp, and
     * stops at one character. For non-empty text the result is at least 1, so splitText always
     * moves forward.
     */
    private int measureText(String text, float textSize) {
        mPaint.reset();
        mPaint.setTextSize(textSize);
        if (mPaint.measureText(text) > screenWidth - DimenUtils.dpToPx(2.0f) && text
                .length() > 1) {
            text = text.substring(0, text.length() - 1);
            return measureText(text, textSize);
        }
        return text.length();
    }

    /**
     * Advances textBegin by the chunk length before the newline is added, so the newline never
     * counts toward the offset into pendingText.
     */
    private void textAppend(String text) {
        textBegin += text.length();
        text += '\n';
        textBuffer.append(text);
    }

    /**
     * Tracked even when nothing changed. A change is stored as an override and the poster is
     * reapplied as a non-new layout for the loaded index, so titles keep their positions.
     */
    @Override
    public final void onTextUpdated(VideoPosterConfig config, boolean changed) {
        trackAction(5);
        if (!changed) return;
        storeTextOverride(config.index, config.mainCopy == null ? "" : config.mainCopy.text,
                config.subCopy == null ? "" : config.subCopy.text);
        applyPoster(config, null, false, false, loadedIndex);
        showResetGuide();
    }

    PosterTextGuidePopWindow clickGuide;
    private PosterTextGuidePopWindow resetGuide;

    /**
     * Shown until dismissed once, which sets the pref. It points at the horizontal centre of the
     * reset button's top edge and closes itself after 3000 ms.
     */
    final void showResetGuide() {
        if (ServiceConfigManager.getInstance(this).getBooleanPref
                ("video_poster_first_rest", false)) {
            return;
        }

        int[] point = new int[2];
        backOutButton.getLocationOnScreen(point);
        int x = (int) (point[0] + backOutButton.getWidth() / 2.0f);
        int y = point[1];

        if (resetGuide == null) resetGuide = new PosterTextGuidePopWindow(this);
        resetGuide.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                if (!ServiceConfigManager.getInstance(VideoPosterEditActivity.this)
                        .getBooleanPref
                                ("video_poster_first_rest", false)) {
                    ServiceConfigManager.getInstance(VideoPosterEditActivity.this)
                            .setBooleanPref("video_poster_first_rest", true);
                }
            }
        });
        resetGuide.resetBackground();
        resetGuide.setDescription(R.string.Click_here_to_reset);
        resetGuide.show(surfaceView, x, y, 2);
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (resetGuide != null && resetGuide.isShowing()) {
                    resetGuide.dismiss();
                }
            }
        }, 3000);
    }

    /**
     * Empty strings never overwrite a stored text, so an override can change a title's text but
     * cannot clear it.
     */
    private void storeTextOverride(String index, String main, String sub) {
        if (!textOverrides.containsKey(index)) {
            textOverrides.put(index, new PosterTextBean());
        }
        PosterTextBean bean = textOverrides.get(index);
        if (!TextUtils.isEmpty(main)) {
            bean.mainText = main;
        }
        if (!TextUtils.isEmpty(sub)) {
            bean.subText = sub;
        }
    }


    /**
     * Static, so it reads the static posterId. The codes at the call sites are 1 select, 2
     * confirm, 3 back, 4 open editor, 5 text update, 6 clear, 7 play toggle.
     */
    private static void trackAction(int action) {
        new BaseTracerImpl("shorts_poster_action").putString("posterid", posterId)
                .putInt("action", action).report();
    }
}
