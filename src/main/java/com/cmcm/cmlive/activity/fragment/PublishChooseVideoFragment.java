/*
 * Lets the user choose a cover frame for a generated short video and place a poster sticker over
 * it: a background image plus a main and a sub title. Once the video file exists, the code
 * extracts small thumbnails for a seek bar and full-size frames for a looping cover animation.
 * Dragging the seek bar moves a paused Mp4 preview player, and releasing it regenerates the cover
 * frames at that point. A chosen poster arrives through the watermark callback; its titles are
 * drawn into text views, then turned into bitmaps by delayed handler messages that swap named
 * entries in wrapBitmaps, the preview view and the edit handler. Confirming stores the preview
 * bitmaps and config in the StickerDownloadManager singleton, while backing out restores the saved
 * volumes, seek time and main text; both paths then tell the host activity.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.bitmap.BitmapUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.WaterMarkController;
import com.cmcm.cmlive.activity.adapter.WaterMarkAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.shortvideo.model.VideoPosterConfig;
import com.cmcm.shortvideo.view.ui.SoundEffectBar;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.util.StickerDownloadManager;
import com.cmcm.view.TextChartletPreView;
import com.cmcm.view.VideoEditHandler;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.model.base.WrapText;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.torrovex.cmvideo.chat.view.StrokeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the surface callback for the preview SurfaceView, as the click listener for the reset,
 * delete, confirm, back and reload buttons, and as the text listener for the title editor child
 * fragment.
 */
public class PublishChooseVideoFragment extends EditBaseFra implements SurfaceHolder.Callback,
                                                                       View.OnClickListener,
                                                                       TextPosterFragment.OnTextUpdateListener {
    private static final String TAG = "PublishChooseVideoFragment";
    /**
     * Fills waterMarkAdapter with sticker pages and reports to noNetWorkCallBack and
     * waterMarkCallBack; it is set to null in onDestroy, so every use below checks it first.
     */
    WaterMarkController   waterMarkController;
    /**
     * Registered as the frame listener of each new glRenderer, and given the surface and its size
     * in surfaceChanged.
     */
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();

    private MediaEditHelper mediaEditHelper;
    private View rootView;
    private ImageView resetButton, deleteButton;
    private ImageView coverImageView;
    private SurfaceView surfaceView;

    /**
     * Read from the "gen_file" argument; when true, onCreateView starts thumbnail generation even
     * if the generate manager has not reported success.
     */
    private boolean needGenFile;
    private WaterMarkAdapter waterMarkAdapter;

    RecyclerView waterMarkList;
    private LinearLayoutManager layoutManager;
    private SoundEffectBar soundEffectBar;
    private TextView tipsView;

    private VideoEditHandler editHandler;
    private TextChartletPreView rendererView;
    private RelativeLayout rendererParent;
    /**
     * Overlays now shown, keyed by "background_bitmap", "main_title" or "sub_title". Every entry
     * is also in rendererView, and the two titles are also in editHandler, so a removal has to
     * touch all three.
     */
    private Map<String, WrapBitmap> wrapBitmaps = new HashMap<String, WrapBitmap>();
    /**
     * Copies of the shown overlays under the same keys; emptied on confirm and on restore, and a
     * title's entry is dropped before that title is rebuilt with checkCache set.
     */
    private Map<String, WrapBitmap> cachedBitmaps = new HashMap<String, WrapBitmap>();
    /**
     * Main title text the user confirmed, keyed by poster index; refreshTitles reuses it when the
     * same poster loads again, and reset or delete drops it.
     */
    private Map<String, String> mainTextMap = new HashMap<String, String>();
    private Map<String, String> subTextMap = new HashMap<String, String>();

    private StrokeTextView mainTitleView, subTitleView;
    /**
     * Scratch buffer that splitLines fills; refreshTitles sets it back to null right after reading
     * it, so each split starts from an empty buffer.
     */
    private StringBuffer lineBuffer;
    TextPosterPublishFragment posterPublishFragment;
    /**
     * Poster being edited, or null after delete. refreshTitles writes edited text into its
     * mainCopy and subCopy in place, and discardAndExit puts the main text back from
     * originalMainText.
     */
    VideoPosterConfig posterConfig;
    private VideoPosterConfig initialPosterConfig;
    /**
     * Main text captured when the poster was loaded or restored, and used by discardAndExit to
     * undo text edits.
     */
    private String originalMainText;
    /**
     * Screen size in pixels; screenWidth is the divisor of the default title scale in the handler.
     */
    private int screenWidth, screenHeight;
    /**
     * Pixel size of the preview box set by updateSurfaceLayout; title centres stored as fractions
     * are multiplied by these, so both stay 0 until that method has run.
     */
    private int coverWidth, coverHeight;

    private RelativeLayout noNetworkLayout;
    private TextView reloadButton;
    private ProgressBar loadIcon;

    /**
     * Seek bar value at the last player seek; changes of 30 or less from it do not seek again.
     */
    private int lastProgress;
    /**
     * True while a freshly built player has not dispatched a frame with a positive timestamp; the
     * renderer's timestamp callback clears it and pauses the player.
     */
    AtomicBoolean seekPending = new AtomicBoolean(true);
    Mp4InputProcessor mp4Player;
    private GLRenderer glRenderer;
    /**
     * Decoded full-size cover frames that feed coverAnimation; releaseCoverBitmaps recycles and
     * empties it.
     */
    private List<Bitmap> screenShotBitmaps;
    /**
     * Looping frame animation shown in coverImageView; releaseCoverBitmaps replaces it with an
     * empty one, and onDestroy sets it to null.
     */
    private AnimationDrawable coverAnimation;
    private GenerateScreenShots screenShotGenerator;
    /**
     * Set in onPause and cleared at the end of onResume, so onResume can tell a return from pause
     * (only restart the animation) from a fresh show (build the frames).
     */
    private boolean paused;
    /**
     * These three hold what mediaEditHelper had in onCreate. Preview code mutes both volumes, and
     * confirm or discard writes the saved values back.
     */
    private float originalVolume;
    private float bgmVolume;
    private int seekTime;
    /**
     * Path of the generated video, used for thumbnails, cover frames and the preview player; set
     * by onFileGenerated or, when still empty, from mediaEditHelper in onCreateView.
     */
    private String outputPath;

    /**
     * Handles delayed overlay updates: what 16 rebuilds the main title, 17 the sub title and 18
     * the background sticker. refreshTitles and showBackgroundSticker post them 200 ms after
     * setting up the views, and onConfirm removes any still pending.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 16: {
                    // arg1 is the checkCache flag. When it is 1, the old title is taken out of
                    // editHandler, the preview and both maps first, so cachedText below is null
                    // and the new title is placed from the config.
                    if (msg.arg1 == 1) {
                        if (wrapBitmaps != null && wrapBitmaps.containsKey("main_title")) {
                            if (editHandler != null) {
                                editHandler.removeBitmapByName("main_title", false, true);
                            }
                            if (rendererView != null) {
                                rendererView.onBitmapRemoved(wrapBitmaps.get("main_title"));
                            }
                            wrapBitmaps.remove("main_title");
                        }
                        if (cachedBitmaps != null && cachedBitmaps.containsKey("main_title")) {
                            cachedBitmaps.remove("main_title");
                        }
                    }
                    // Local copy that hides the field; this is the config refreshTitles attached
                    // to the message.
                    VideoPosterConfig posterConfig = (VideoPosterConfig) msg.obj;
                    // render the styled title view into a bitmap
                    mainTitleView.setDrawingCacheEnabled(true);
                    // Copies the drawing cache so the bitmap stays valid after destroyDrawingCache
                    // on the next line.
                    Bitmap bitmap = Bitmap.createBitmap(mainTitleView.getDrawingCache());
                    mainTitleView.destroyDrawingCache();
                    mainTitleView.setDrawingCacheEnabled(false);

                    // centerX and centerY are fractions of the cover box; for example, centerX 0.5
                    // with coverWidth 600 puts the title centre at x = 300.
                    float x = posterConfig.mainCopy.centerX * coverWidth;
                    float y = posterConfig.mainCopy.centerY * coverHeight;
                    // Default scale maps the screen-sized title to the cover box; a 600 px cover
                    // on a 1080 px wide screen gives about 0.56.
                    float scale = 1.f * coverWidth / screenWidth;
                    float rotate = posterConfig.mainCopy.angel;
                    // A title placed fresh shows mainTitle text, while a title that replaces an
                    // existing one switches to mainCopy text, the field the editor changes.
                    String text = posterConfig.mainTitle.text;
                    WrapText cachedText = null;
                    if (wrapBitmaps.containsKey("main_title")) {
                        cachedText = (WrapText) wrapBitmaps.get("main_title");
                    }
                    // keep the position, rotation and scale of a title that is already shown
                    if (cachedText != null) {
                        // Keeps the last gesture scale and current rotation and centre of the
                        // shown title, so a text edit does not reset where the user put it.
                        scale = cachedText.getLastScale();
                        rotate = cachedText.getRotate();
                        x = cachedText.getLoc().centerX();
                        y = cachedText.getLoc().centerY();
                        text = posterConfig.mainCopy.text;
                        // Drops the old title from editHandler before the new one is added; the
                        // wrapBitmaps entry is replaced by the put below.
                        editHandler.removeBitmapByName("main_title", true, true);
                    }
                    // Bounds are centred on (x, y) at the bitmap's unscaled size; a 200 by 40
                    // bitmap at (300, 100) gives left 200, top 80, right 400, bottom 120.
                    int left = (int) (x - bitmap.getWidth() / 2);
                    int right = (int)(x + bitmap.getWidth() / 2);
                    int top = (int) (y - bitmap.getHeight() / 2);
                    int bottom = (int) (y + bitmap.getHeight() / 2);
                    WrapText wrapBitmap = new WrapText(bitmap);
                    wrapBitmap.setName("main_title");
                    wrapBitmap.setText(text);
                    wrapBitmap.setLoc(new Rect(left, top, right, bottom));
                    wrapBitmap.setRotate(rotate);
                    wrapBitmap.setLastRotate(rotate);
                    wrapBitmap.setScale(scale);
                    wrapBitmap.setLastScale(scale);
                    wrapBitmap.setFromText(true);
                    wrapBitmaps.put("main_title", wrapBitmap);
                    // The first build stores a copy. Later builds only renew the cached copy's
                    // name and bitmap, through an encode and decode round trip, so its placement
                    // fields keep their earlier values.
                    if (cachedBitmaps.get("main_title") == null) {
                        cachedBitmaps.put("main_title", wrapBitmap.copy());
                    } else {
                        cachedBitmaps.get("main_title").setName(wrapBitmap.getName());
                        cachedBitmaps.get("main_title").setBitmap(BitmapUtil.decode(BitmapUtil.encode(wrapBitmap.getBitmap())));
                    }
                    // Shown in the preview and registered with editHandler, which is what makes
                    // the title tappable and movable.
                    rendererView.onBitmapAdded(wrapBitmap);
                    editHandler.addBitmap(wrapBitmap);
                    break;
                }
                // Same steps as message 16, for the sub title, using subCopy, subTitle and
                // subTitleView.
                case 17: {
                    if (msg.arg1 == 1) {
                        if (wrapBitmaps != null && wrapBitmaps.containsKey("sub_title")) {
                            if (editHandler != null) {
                                editHandler.removeBitmapByName("sub_title", false, true);
                            }
                            if (rendererView != null) {
                                rendererView.onBitmapRemoved(wrapBitmaps.get("sub_title"));
                            }
                            wrapBitmaps.remove("sub_title");
                        }
                        if (cachedBitmaps != null && cachedBitmaps.containsKey("sub_title")) {
                            cachedBitmaps.remove("sub_title");
                        }
                    }
                    VideoPosterConfig posterConfig = (VideoPosterConfig) msg.obj;
                    subTitleView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(subTitleView.getDrawingCache());
                    subTitleView.destroyDrawingCache();
                    subTitleView.setDrawingCacheEnabled(false);

                    float x = posterConfig.subCopy.centerX * coverWidth;
                    float y = posterConfig.subCopy.centerY * coverHeight;
                    float scale = 1.f * coverWidth / screenWidth;
                    float rotate = posterConfig.subCopy.angel;
                    String text = posterConfig.subTitle.text;
                    WrapText cachedText = null;
                    if (wrapBitmaps.containsKey("sub_title")) {
                        cachedText = (WrapText) wrapBitmaps.get("sub_title");
                    }
                    if (cachedText != null) {
                        scale = cachedText.getLastScale();
                        rotate = cachedText.getRotate();
                        x = cachedText.getLoc().centerX();
                        y = cachedText.getLoc().centerY();
                        // As with the main title, an existing sub title takes its new text from
                        // subCopy, the field the editor changes.
                        text = posterConfig.subCopy.text;
                        editHandler.removeBitmapByName("sub_title", true, true);
                    }

                    int left = (int) (x - bitmap.getWidth() / 2);
                    int right = (int)(x + bitmap.getWidth() / 2);
                    int top = (int) (y - bitmap.getHeight() / 2);
                    int bottom = (int) (y + bitmap.getHeight() / 2);
                    WrapText wrapBitmap = new WrapText(bitmap);
                    wrapBitmap.setName("sub_title");
                    wrapBitmap.setText(text);
                    wrapBitmap.setLoc(new Rect(left, top, right, bottom));
                    wrapBitmap.setRotate(rotate);
                    wrapBitmap.setLastRotate(rotate);
                    wrapBitmap.setScale(scale);
                    wrapBitmap.setLastScale(scale);
                    wrapBitmap.setFromText(true);
                    wrapBitmaps.put("sub_title", wrapBitmap);
                    if (cachedBitmaps.get("sub_title") == null) {
                        cachedBitmaps.put("sub_title", wrapBitmap.copy());
                    } else {
                        cachedBitmaps.get("sub_title").setName(wrapBitmap.getName());
                        cachedBitmaps.get("sub_title").setBitmap(BitmapUtil.decode(BitmapUtil.encode(wrapBitmap.getBitmap())));
                    }
                    rendererView.onBitmapAdded(wrapBitmap);
                    editHandler.addBitmap(wrapBitmap);

                    break;
                }
                // Background swap: any old background is removed whatever arg1 holds, then the
                // WrapBitmap built by showBackgroundSticker is shown. It goes only to the preview
                // and wrapBitmaps, never to editHandler.
                case 18: {
                    if (wrapBitmaps != null && wrapBitmaps.containsKey("background_bitmap")) {
                        if (editHandler != null) {
                            editHandler.removeBitmapByName("background_bitmap", false, true);
                        }
                        if (rendererView != null) {
                            rendererView.onBitmapRemoved(wrapBitmaps.get("background_bitmap"));
                        }
                        wrapBitmaps.remove("background_bitmap");
                    }
                    if (cachedBitmaps != null && cachedBitmaps.containsKey("background_bitmap")) {
                        cachedBitmaps.remove("background_bitmap");
                    }
                    WrapBitmap wrapBitmap = (WrapBitmap) msg.obj;
                    wrapBitmaps.put("background_bitmap", wrapBitmap);
                    rendererView.onBitmapAdded(wrapBitmap);
                }
            }
        }
    };

    /**
     * Set by any sticker edit, seek, reset or clear; it decides whether back asks for confirmation
     * and whether confirm stores the preview bitmaps.
     */
    boolean hasChanges = false;
    /**
     * Receives poster events from waterMarkController.
     */
    private PublishChooseWaterMarkCallBack waterMarkCallBack = new PublishChooseWaterMarkCallBack() {
        @Override
        public void onPosterReady(String sticker, Bitmap sticker_bitmap, VideoPosterConfig config) {
            // The work is run through runOnUiThread because it changes views and posts to the
            // handler.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (config != null) {
                        // One config object becomes both posterConfig and initialPosterConfig, so
                        // later in-place text edits show through both.
                        posterConfig = config;
                        originalMainText = posterConfig.mainCopy == null ? "" : posterConfig.mainCopy.text;
                        initialPosterConfig = config;
                        showBackgroundSticker(config, sticker_bitmap, sticker);
                        // loading and checkCache are both true here: titles start from the
                        // config's title text, or from saved text for this index, and any old
                        // titles are removed first.
                        refreshTitles(config, true, true);
                    }
                }
            });
        }

        @Override
        public void onConfirm() {
            if (posterConfig != null && posterConfig.mainCopy != null) {
                mainTextMap.put(posterConfig.index, posterConfig.mainCopy.text);
            }
            if (posterConfig != null && posterConfig.subCopy != null) {
                subTextMap.put(posterConfig.index, posterConfig.subCopy.text);
            }

            handler.removeMessages(18);
            handler.removeMessages(17);
            handler.removeMessages(16);
            clearWrapBitmaps();
            clearCachedBitmaps();
            hasChanges = true;
        }

        @Override
        public void onMainTitleSelected() {
            for (WrapBitmap bitmap : editHandler.bitmaps) {
                if (bitmap.getName().equals("main_title")) {
                    final WrapText wrapText = (WrapText) bitmap;
                    if (posterPublishFragment == null) {
                        // The editor fragment is built once and reused until onPrepare removes it.
                        posterPublishFragment = TextPosterPublishFragment.newPublishInstance();
                        posterPublishFragment.textUpdateListener = PublishChooseVideoFragment.this;
                    }
                    posterPublishFragment.focusTarget = wrapText.getName();
                    if (getActivity() != null) {
                        try {
                            // commit only schedules the transaction, so setArguments still runs
                            // before the editor is attached; any exception from either call is
                            // caught and printed.
                            getChildFragmentManager().beginTransaction()
                                 .replace(R.id.publish_stick_title_editor, posterPublishFragment).commit();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("config", posterConfig);
                            bundle.putInt("from", 1);
                            posterPublishFragment.setArguments(bundle);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (waterMarkController != null) {
                            waterMarkController.trackCoverAction(4);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Registered with the generate manager in onCreate and removed in onDestroy. On success it
     * records the output path and starts thumbnail generation on the main thread.
     */
    ShortVideoGenerateManager.OnGenFileListener genFileListener = new ShortVideoGenerateManager
            .OnGenFileListener() {
        @Override
        public void onFileGenerated(ShortVideoGenerateManager.GenerateTask task) {
            outputPath = task.getEditHelper().getOutputPath();
            String.format("onGenFileListener onSuccess: ");
            String.format("taskid: %s", task.taskId);
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Mutes both tracks in the shared edit helper while covers and the preview are
                    // produced; the saved volumes are restored on confirm or discard.
                    mediaEditHelper.setOriginalVolume(0);
                    mediaEditHelper.setBgmVolume(0);
                    prepareScreenShots();
                }
            });
            // Places the preview surface above other surface views in the window while it stays
            // below the ordinary views.
            surfaceView.setZOrderMediaOverlay(true);
        }

        @Override
        public void onFileGenerateFailed(ShortVideoGenerateManager.GenerateTask task, int errorCode,
                                         String message) {
            String.format("onGenFileListener  onFailure: ");
            // A failed generation is handled like a back press: the editor closes, or the confirm
            // dialog or discard follows.
            onPrepare();
        }
    };
    /**
     * Empties the helper's thumbnail list in place, from the front, because the same list object
     * is handed to generateShortCuts as the place the new thumbnails go.
     */
    private void prepareScreenShots() {
        while (!mediaEditHelper.getSoundScreenShotList().isEmpty()) {
            mediaEditHelper.getSoundScreenShotList().remove(0);
        }
        String.format("generateScreenShot: videopath = %s", mediaEditHelper.getOutputPath());
        generateShortCuts();
    }

    /**
     * Requests 40 dp square thumbnails into the helper's sound screenshot list. On success it
     * chains to generateCoverAt(-1, false) for the cover frames; on failure it hides loading and
     * shows the tools.
     */
    private void generateShortCuts() {
        screenShotGenerator.generateScreenShotsPicture(getContext(), -1,
                2, outputPath,
                DimenUtils.dpToPx(40), DimenUtils.dpToPx(40),
                mediaEditHelper.getSoundScreenShotList(),
                new GenerateScreenShots.GenerateScreenShotsProgressCallback() {
                    @Override
                    public void onOneShortCutGen(String path) {
                    }

                    @Override
                    public void generateShortCutOver(final boolean success) {
                        String.format("generateShortCutOver1: success = %b", success);
                        // Results are posted to the main thread because both branches change
                        // views.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    generateCoverAt(-1, false);
                                } else {
                                    hideLoading();
                                    setToolsVisibility(View.VISIBLE);
                                    String.format("generateShortCutOver1: success = false");
                                }
                            }
                        });
                    }
                }, 12, 0);
    }
    /**
     * Sets the helper's cut time, drops old frames, then generates cover frames at the video's
     * full size into getCoverAnimationPaths, decoding each one into screenShotBitmaps as it
     * arrives. For progress 0.5 on a 10000 ms video the cut time is 10000 * 0.5 / 1000 = 5, and a
     * negative progress gives 0.3.
     */
    private void generateCoverAt(float progress, final boolean showAfter) {
        // a negative progress means the default cover time
        mediaEditHelper.setCutTime(progress < 0 ? (float) 0.3 :
                mediaEditHelper.getDurationMs() * progress / 1000);
        // Has to come before generation, so frames from the previous position are not mixed into
        // the new animation.
        releaseCoverBitmaps();
        screenShotGenerator.setCutCoverTime(progress);
        screenShotGenerator.generateScreenShotsPicture(getContext(), progress,
                3, outputPath,
                mediaEditHelper.getWidth(), mediaEditHelper.getHeight(),
                mediaEditHelper.getCoverAnimationPaths(),
                new GenerateScreenShots.GenerateScreenShotsProgressCallback() {
                    @Override
                    public void onOneShortCutGen(String path) {
                        String.format("onOneShortCutGen: path =%s", path);
                        // decodeFile returns null for a file it cannot read.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        screenShotBitmaps.add(bitmap);
                    }

                    @Override
                    public void generateShortCutOver(final boolean success) {
                        String.format("generateShortCutOver2: success = %b    size = %d",
                                success, mediaEditHelper.getCoverAnimationPaths().size());
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    hideLoading();
                                    // showAfter is true only when called from the seek bar's
                                    // onStopTrackingTouch; setupEffectBar below also calls
                                    // startCoverAnimation.
                                    if (showAfter) {
                                        startCoverAnimation();
                                    }
                                    setupEffectBar();
                                } else {
                                    hideLoading();
                                    setToolsVisibility(View.VISIBLE);
                                    String.format("generateShortCutOver2: success = false");
                                }
                            }
                        });
                    }
        }, 132, 0);
    }

    /**
     * Stops the animation and swaps in an empty AnimationDrawable so the old frames are dropped,
     * then recycles every decoded frame. When coverAnimation is already null, as in onDestroy, it
     * stays null and startCoverAnimation returns early.
     */
    private void releaseCoverBitmaps() {
        if (coverAnimation != null) {
            coverAnimation.stop();
            coverAnimation = null;
            coverAnimation = new AnimationDrawable();
        }
        // Each bitmap is removed from the list before it is recycled, so the list never holds a
        // recycled bitmap.
        while (!screenShotBitmaps.isEmpty()) {
            Bitmap bitmap = screenShotBitmaps.get(0);
            screenShotBitmaps.remove(0);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }


    /**
     * Shows the tools, sizes the preview box, starts the cover animation and fills the seek bar
     * with thumbnails at the saved seek position. It then marks the cover as made, so onResume
     * reuses the cover paths and onCreateView skips generation.
     */
    private void setupEffectBar() {
        setToolsVisibility(View.VISIBLE);
        // Sets coverWidth and coverHeight, which the handler's title placement depends on.
        updateSurfaceLayout();
        String.format("setEffectBar: ");
        startCoverAnimation();
        soundEffectBar.setScreenShots(mediaEditHelper.getSoundScreenShotList(), null);
        // The position is set before the listener is attached, so restoring it does not trigger a
        // seek or set hasChanges.
        soundEffectBar.getSeekBar().setProgress(mediaEditHelper.getSeekTime());
        soundEffectBar.getSeekBar().setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // only seek the player once the progress moved far enough
                if (Math.abs(lastProgress - progress) > 30) {
                    // Maps seek bar progress onto the player's duration; progress 500 of max 1000
                    // on a duration of 8000 gives a play time of 4000.
                    float fProgress = (float) seekBar.getProgress() / seekBar.getMax();
                    if (mp4Player != null) {
                        int currentPlayTime = (int) (fProgress * mp4Player.getMediaInfoParser()
                                .getDurations());
                        String.format("onProgressChanged: currentPlayTime = " + currentPlayTime);
                        mp4Player.dragSeek(currentPlayTime, Integer.MAX_VALUE, true);
                    }
                    lastProgress = progress;
                }
                if(coverImageView.getVisibility() == View.VISIBLE) {
                    coverImageView.setVisibility(View.INVISIBLE);
                }
                // Any progress change marks the screen as changed, even one that does not reach
                // the seek threshold.
                hasChanges = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String.format("onStopTrackingTouch: ");
                // Brings the cover view back, emptied, so it stays blank until the new frames
                // arrive.
                if(coverImageView.getVisibility() == View.INVISIBLE) {
                    coverImageView.setVisibility(View.VISIBLE);
                    coverImageView.setImageDrawable(null);
                }
                float progressValue = (float) seekBar.getProgress() / seekBar.getMax();
                // Regenerates the cover frames at the released position with showAfter true and
                // keeps loading shown until they are done. The seek bar value is saved to the
                // helper; confirm keeps it, and discard restores seekTime.
                generateCoverAt(progressValue, true);
                showLoading();
                mediaEditHelper.setSeekTime(seekBar.getProgress());
                if (waterMarkController != null) {
                    waterMarkController.trackCoverAction(7);
                }
            }
        });
        mediaEditHelper.setNeedCreateCover(false);
    }

    /**
     * Sets up state that does not depend on views: the generate listener, a screenshot generator
     * on the shared edit helper, and snapshots of the volumes and seek time for later restore.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        String.format("onCreate: ");
        super.onCreate(savedInstanceState);
        dirty = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            needGenFile = bundle.getBoolean("gen_file");
        }
        // Paired with removeOnGenFileListener in onDestroy.
        ShortVideoGenerateManager.getInstance().addOnGenFileListener(genFileListener);
        mediaEditHelper = getMediaEditHelper();
        screenShotGenerator = new GenerateScreenShots(mediaEditHelper);
        screenShotBitmaps = new ArrayList<Bitmap>();
        coverAnimation = new AnimationDrawable();
        if (mediaEditHelper != null) {
            originalVolume = mediaEditHelper.getOriginalVolume();
            bgmVolume = mediaEditHelper.getBgmVolume();
            seekTime = mediaEditHelper.getSeekTime();
        }

        // The layout manager and adapter are made before any view, so onCreateView can hand the
        // same adapter to the list and to waterMarkController.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        waterMarkAdapter = new WaterMarkAdapter(getContext());
        screenHeight = DimenUtils.getScreenHeight();
        screenWidth = DimenUtils.getScreenWidth();

    }

    /**
     * Finds the views, wires the sticker controller, edit handler and buttons, restores stored
     * stickers, and then starts or defers cover generation depending on whether the video file is
     * ready.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_publish_choose_cover, container,
                false);

        noNetworkLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_no_network);
        reloadButton = (TextView) rootView
                .findViewById(R.id.reload_button);
        loadIcon = (ProgressBar) rootView.findViewById(R.id.load_icon);

        soundEffectBar = (SoundEffectBar) rootView.findViewById(R.id.bar_sound_effect);
        soundEffectBar.setSeekBarType(2);

        waterMarkList = (RecyclerView) rootView.findViewById(R.id
                .publish_choose_wateramrk_list);
        waterMarkList.setLayoutManager(layoutManager);
        waterMarkList.setAdapter(waterMarkAdapter);

        resetButton = (ImageView) rootView.findViewById(R.id.publish_choose_reset_button);
        deleteButton = (ImageView) rootView.findViewById(R.id.publish_choose_delete_button);

        tipsView = (TextView) rootView.findViewById(R.id.tv_tips);
        coverImageView = (ImageView) rootView.findViewById(R.id.image_cover_view);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_cover_view);

        rendererView = (TextChartletPreView) rootView.findViewById(R.id.publish_rendererView);
        rendererParent = (RelativeLayout) rootView.findViewById(R.id.publish_rendererView_parent);
        mainTitleView = (StrokeTextView) rootView.findViewById(R.id.publish_sticker_main_title);
        // Both title views start at 12 sp; refreshTitles later sets 1.2 times each poster's
        // textSize.
        mainTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subTitleView = (StrokeTextView) rootView.findViewById(R.id.publish_sticker_sub_title);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // The controller fills the shared adapter; requestStickers loads the first page, and the
        // scroll listener below asks for more near the end.
        waterMarkController = new WaterMarkController(getContext(), waterMarkAdapter,
                noNetWorkCallBack);
        waterMarkController.requestStickers();
        waterMarkController.callback = waterMarkCallBack;

        // Built only on the first onCreateView, with rendererView as both constructor arguments;
        // it is given the current edit helper every time.
        if (editHandler == null) {
            editHandler = new VideoEditHandler(rendererView, rendererView);
            editHandler.clickListener = new VideoEditHandler.OnBitmapClickListener() {
                @Override
                public void onClick(WrapBitmap bitmap) {
                    // Taps on overlays that are not WrapText are ignored.
                    if (bitmap != null && bitmap instanceof WrapText) {
                        final WrapText wrapText = (WrapText) bitmap;
                        if (posterPublishFragment == null) {
                            posterPublishFragment = TextPosterPublishFragment.newPublishInstance();
                            posterPublishFragment.textUpdateListener = PublishChooseVideoFragment
                                    .this;
                        }
                        posterPublishFragment.focusTarget = wrapText.getName();
                        if (getActivity() != null) {
                            try {
                                getChildFragmentManager().beginTransaction().replace
                                        (R.id.publish_stick_title_editor,
                                                                          posterPublishFragment)
                                 .commit();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("config", posterConfig);
                                bundle.putInt("from", 1);
                                posterPublishFragment.setArguments(bundle);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (waterMarkController != null) {
                                waterMarkController.trackCoverAction(4);
                            }
                        }
                    }
                }
            };

            // Starting, moving or ending a drag marks the screen as changed; transform end does
            // nothing.
            editHandler.moveListener = new VideoEditHandler.OnBitmapMoveListener() {
                @Override
                public void onMoveStart() {
                    hasChanges = true;
                }

                @Override
                public void onMove(MotionEvent e) {
                    hasChanges = true;
                }

                @Override
                public void onMoveEnd(WrapBitmap bitmap, MotionEvent e) {
                    hasChanges = true;
                }

                @Override
                public void onTransformEnd() {

                }
            };

        }
        editHandler.setEditHelper(mediaEditHelper);
        // restore the stickers chosen the last time this screen was confirmed
        if (!StickerDownloadManager.getInstance().useOwnBitmaps &&
            StickerDownloadManager.getInstance().previewBitmaps != null) {
            // This config is the one stored on the last confirm that had changes, so its edited
            // texts come back with it.
            VideoPosterConfig config = StickerDownloadManager.getInstance().posterConfig;
            if (config != null) {
                posterConfig = config;
                originalMainText = posterConfig.mainCopy == null ? "" : posterConfig.mainCopy.text;
                initialPosterConfig = config;
            }
            // Empties both maps first, so overlays from an earlier poster are not left behind.
            clearWrapBitmaps();
            clearCachedBitmaps();
            for (WrapBitmap bitmap : StickerDownloadManager.getInstance().previewBitmaps) {
                if (bitmap == null) {
                    continue;
                }
                String stickerIndex = bitmap.getStickerIndex();
                // The last stored bitmap with a non-empty sticker index decides which list item is
                // shown as selected.
                if (stickerIndex != null && !stickerIndex.isEmpty()) {
                    waterMarkAdapter.selectedIndex = stickerIndex;
                    waterMarkAdapter.notifyDataSetChanged();
                }
                WrapBitmap wrapBitmap = bitmap.copy();
                rendererView.onBitmapAdded(wrapBitmap);
                // The background goes only to the preview, while the titles also go to editHandler
                // so they can be tapped and moved.
                if (bitmap.getName().equals("background_bitmap")) {
                    wrapBitmaps.put("background_bitmap", wrapBitmap);
                    cachedBitmaps.put("background_bitmap", wrapBitmap.copy());
                } else if (bitmap.getName().equals("main_title")) {
                    wrapBitmaps.put("main_title", wrapBitmap);
                    editHandler.addBitmap(wrapBitmap);
                    cachedBitmaps.put("main_title", wrapBitmap.copy());
                } else if (bitmap.getName().equals("sub_title")) {
                    wrapBitmaps.put("sub_title", wrapBitmap);
                    editHandler.addBitmap(wrapBitmap);
                    cachedBitmaps.put("sub_title", wrapBitmap.copy());
                }
            }
        }
        waterMarkList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Asks the controller for the next sticker page whenever the list scrolls near its
                // horizontal end.
                if (LoaderMoreHelper.isNearHorizontalEnd(waterMarkList)) {
                    if (waterMarkController != null) {
                        waterMarkController.requestStickers();
                    }
                }
            }
        });
        // Lets surfaceChanged build the preview player on this surface.
        surfaceView.getHolder().addCallback(this);

        resetButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        rootView.findViewById(R.id.iv_ok).setOnClickListener(this);
        rootView.findViewById(R.id.title_back_button).setOnClickListener(this);
        reloadButton.setOnClickListener(this);

        // Three start paths. If the file is ready or gen_file is set and covers are still needed,
        // thumbnails start now. If covers were already made, nothing happens here and onResume
        // rebuilds the animation. Otherwise loading stays up until onFileGenerated starts
        // generation.
        if (ShortVideoGenerateManager.getInstance().isGenerateSucceeded() ||
            needGenFile) {
            String.format("init: generateScreenshot");
            if (mediaEditHelper != null) {

                // Keeps a path already set by onFileGenerated and only falls back to the helper's
                // output path.
                if (outputPath == null || outputPath.isEmpty()) {
                    outputPath = mediaEditHelper.getOutputPath();
                }
                String.format("isNeedCreateCover: = %b", mediaEditHelper.isNeedCreateCover());
                if (mediaEditHelper.isNeedCreateCover()) {
                    mediaEditHelper.setOriginalVolume(0);
                    mediaEditHelper.setBgmVolume(0);
                    prepareScreenShots();
                    showLoading();
                    // The tools stay hidden until the covers are ready or generation fails.
                    setToolsVisibility(View.INVISIBLE);
                }
            }

        } else {
            showLoading();
            setToolsVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ok: {
                // Only an edited screen replaces the stored stickers; a confirm with no changes
                // keeps whatever was stored before.
                if (hasChanges) {
                    StickerDownloadManager.getInstance().useOwnBitmaps = false;
                    StickerDownloadManager.getInstance().previewBitmaps = rendererView.getBitmaps();
                    StickerDownloadManager.getInstance().posterConfig = posterConfig;

                    // Divides 320 by the pixel width of the portrait cover box (300 dp tall, 225
                    // dp wide), whatever the video's shape. At 3 px per dp that is 675 px, giving
                    // about 0.474; screens under 1000 px tall use the 0.8-scaled box, as
                    // updateSurfaceLayout does.
                    float ratio = 320.0F / (DimenUtils.dpToPx(300) * 3 / 4);
                    if (BloodEyeApplication.screenHeight < 1000) {
                        ratio = 320.0F / (DimenUtils.dpToPx(300) * 3 / 4 * 0.8F);
                    }
                    Bitmap bm = StickerDownloadManager.getInstance().renderChartlets(ratio);
                    StickerDownloadManager.getInstance().previewBitmap = bm;
                }
                if (waterMarkController != null) {
                    waterMarkController.trackCoverAction(2);
                }
                // Confirm calls deleteStartPic on the cover paths, while discardAndExit calls
                // deleteLastPic on the same list.
                screenShotGenerator.deleteStartPic(3,
                        mediaEditHelper.getCoverAnimationPaths());

                // Undoes the muting applied for preview; unlike discardAndExit, the seek time set
                // by the seek bar is kept.
                mediaEditHelper.setOriginalVolume(originalVolume);
                mediaEditHelper.setBgmVolume(bgmVolume);
                notifyHostActivity(true);
                String.format("onClick: ");
            }
            break;
            // Reloads the stored config and sticker image for the current index and drops the
            // saved texts, so the titles start again from the config's own text.
            case R.id.publish_choose_reset_button: {
                if (waterMarkController != null) {
                    waterMarkController.trackCoverAction(6);
                }
                hasChanges = true;
                if (posterConfig != null) {
                    String index = posterConfig.index;
                    VideoPosterConfig config = StickerDownloadManager.loadPosterConfig(index);
                    Bitmap bitmap = StickerDownloadManager.getInstance().loadStickerImage(index);
                    mainTextMap.remove(index);
                    subTextMap.remove(index);
                    showBackgroundSticker(config, bitmap, index);
                    refreshTitles(config, true, true);
                }
            }
            break;
            // clearWrapBitmaps removes every overlay and sets hasChanges; dropping posterConfig
            // makes reset do nothing until a new poster is picked.
            case R.id.publish_choose_delete_button: {
                if (posterConfig != null) {
                    mainTextMap.remove(posterConfig.index);
                    subTextMap.remove(posterConfig.index);
                }
                clearWrapBitmaps();
                posterConfig = null;
            }
            break;
            case R.id.title_back_button:
                // Back asks for confirmation only when something was edited.
                if (hasChanges) {
                    showBackConfirmDialog();
                } else {
                    discardAndExit();
                }
                break;
            case R.id.reload_button:
                // Shows the spinner in the no-network area while stickers are requested again;
                // onNetworkRestored hides that area.
                noNetworkLayout.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                loadIcon.setVisibility(View.VISIBLE);
                if (waterMarkController != null) {
                    waterMarkController.requestStickers();
                }
                break;
        }
    }

    /**
     * Allows only one dialog at a time. confirmDialog is set to null on dismiss, so the next back
     * press builds a fresh dialog.
     */
    private void showBackConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.public_choose_back_message));
        builder.setPositiveButton(getString(R.string.recoder_yes), new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                discardAndExit();
            }
        });
        builder.setNegativeButton(getString(R.string.recoder_cancel), new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });
        confirmDialog = builder.create();
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                confirmDialog = null;
            }
        });
        confirmDialog.show();
    }

    /**
     * Handles back. An open title editor is closed (keyboard hidden, fragment removed) and the
     * method returns whether or not that succeeds; otherwise it acts like the back button.
     */
    @Override
    public final void onPrepare() {
        super.onPrepare();
        // close the title editor first if it is open
        if (posterPublishFragment != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView
                    ().getWindowToken(), 0);
            try {
                getChildFragmentManager().beginTransaction().remove(posterPublishFragment).commit();
                posterPublishFragment = null;
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (hasChanges) {
            showBackConfirmDialog();
        } else {
            discardAndExit();
        }
    }

    /**
     * Reverts this screen's effect on shared state: calls deleteLastPic on the cover paths,
     * restores the volumes and seek time, puts back the main text, then returns to the host with
     * confirmed set to false.
     */
    private void discardAndExit() {
        if (waterMarkController != null){
            waterMarkController.trackCoverAction(3);
        }
        screenShotGenerator.deleteLastPic(3,
                mediaEditHelper.getCoverAnimationPaths());

        mediaEditHelper.setOriginalVolume(originalVolume);
        mediaEditHelper.setSeekTime(seekTime);
        mediaEditHelper.setBgmVolume(bgmVolume);

        // refreshTitles writes edited text into posterConfig.mainCopy.text, so the text captured
        // at load is put back here; sub title text is not restored.
        if (posterConfig != null && posterConfig.mainCopy != null) {
            posterConfig.mainCopy.text = originalMainText;
        }
        notifyHostActivity(false);
        hideLoading();
    }

    /**
     * act is the host activity. Each of the two known host types switches to its own next
     * fragment, and any other host gets no call.
     */
    private void notifyHostActivity(boolean confirmed) {
        if (act != null && act instanceof VideoEditActivity) {
            ((VideoEditActivity) act).showPublishFragment(confirmed);
        } else if (act != null && act instanceof PublishShortVideoActivity) {
            ((PublishShortVideoActivity) act).showEditFragment(confirmed);
        }
    }

    /**
     * Acts only when covers were already made and the file is ready. On a fresh show it decodes
     * the saved cover paths into frames, or regenerates them at the default time if there are
     * none; after a pause it only restarts the existing animation.
     */
    @Override
    public void onResume() {
        super.onResume();
        String.format("onResume: ");
        if (mediaEditHelper != null && !mediaEditHelper.isNeedCreateCover()) {
            if (ShortVideoGenerateManager.getInstance().isGenerateSucceeded()) {
                mediaEditHelper.setOriginalVolume(0);
                mediaEditHelper.setBgmVolume(0);
                if (!paused) {
                    if (mediaEditHelper.getCoverAnimationPaths().size() > 0) {
                        updateSurfaceLayout();
                        // Decodes every saved cover path in order, so the frame order follows the
                        // path list.
                        for (int i =0; i < mediaEditHelper.getCoverAnimationPaths().size(); i++) {
                            screenShotBitmaps.add(
                                    BitmapFactory.decodeFile(mediaEditHelper.getCoverAnimationPaths()
                                            .get(i)));
                        }
                        startCoverAnimation();
                        setupEffectBar();
                    } else {
                        generateCoverAt(-1, false);
                    }
                } else {
                    if (coverAnimation != null) {
                        coverAnimation.start();
                    }
                }
            }
        }
        // Cleared last, so the check above sees the value left by onPause.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells onResume that the frames already exist and only the animation needs restarting.
        paused = true;
        if (coverAnimation != null) {
            coverAnimation.stop();
        }
    }

    /**
     * coverAnimation is set to null before releaseCoverBitmaps, so the release only recycles
     * frames and does not build a new drawable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        waterMarkController = null;
        stopPlayers();
        String.format("onDestroy: ");
        if (screenShotGenerator != null) {
            screenShotGenerator.release();
        }
        coverAnimation = null;
        releaseCoverBitmaps();
        ShortVideoGenerateManager.getInstance().removeOnGenFileListener(genFileListener);
    }

    /**
     * Stops whichever of the player and the renderer exists; both are rebuilt on the next
     * surfaceChanged.
     */
    private void stopPlayers() {
        if (mp4Player != null) {
            String.format("stopPlayer: mplayer");
            mp4Player.stop();
        }
        if (glRenderer != null) {
            String.format("stopPlayer: renderer");
            glRenderer.stop();
        }
    }

    /**
     * Chooses the preview box from the video's aspect ratio: portrait 225 by 300 dp, square 265 by
     * 265 dp shifted down 60 dp, landscape 360 by 202 dp shifted down 100 dp. For example, a 1080
     * by 1920 video gives 1920 / 1080 ≈ 1.78, so it gets the portrait box.
     */
    private void updateSurfaceLayout() {
        String.format("setSurfaceViewPara: width = %d heigh = %d",
                mediaEditHelper.getWidth(), mediaEditHelper.getHeight());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rendererParent
                .getLayoutParams();
        int top = 0;
        // Float division keeps the ratio fractional; integer division would turn 1920 / 1080 into
        // 1 and pick the square box.
        if ((float) mediaEditHelper.getHeight() / mediaEditHelper.getWidth() > 1) {
            if (waterMarkController != null) {
                // Tells the controller the video is portrait; the flag is never reset to false
                // here.
                waterMarkController.verticalVideo = true;
            }
            String.format("surface > 1: " + mediaEditHelper.getWidth() / mediaEditHelper.getHeight());
            coverHeight = DimenUtils.dpToPx(300);
            coverWidth = coverHeight * 3 / 4;
            top = DimenUtils.dpToPx(0);
        } else if ((float) mediaEditHelper.getHeight() / mediaEditHelper.getWidth() == 1) {
            String.format("surface = 1: " + mediaEditHelper.getWidth() / mediaEditHelper.getHeight());
            coverWidth = DimenUtils.dpToPx(265);
            coverHeight = DimenUtils.dpToPx(265);
            top = DimenUtils.dpToPx(60);
        } else if ((float) mediaEditHelper.getHeight() / mediaEditHelper.getWidth() < 1) {
            String.format("surface < 1: " + mediaEditHelper.getWidth() / mediaEditHelper.getHeight());
            coverWidth = DimenUtils.dpToPx(360);
            coverHeight = DimenUtils.dpToPx(202);
            top = DimenUtils.dpToPx(100);
        }
        if (BloodEyeApplication.screenHeight < 1000) {
            // Compound assignment truncates back to int; for example, 675 px becomes 540.
            coverWidth *= 0.8;
            coverHeight *= 0.8;
            top *= 0.8;
        }
        params.height = coverHeight;
        params.width = coverWidth;
        params.setMargins(0, top, 0, 0);

        rendererParent.setLayoutParams(params);
    }

    public final void setToolsVisibility(int visibility) {
        tipsView.setVisibility(visibility);
        soundEffectBar.setVisibility(visibility);
    }
    /**
     * Appends every decoded frame at 120 ms each and loops, so five frames make a 600 ms cycle.
     * Frames are added to whatever the drawable already holds; releaseCoverBitmaps is what swaps
     * in an empty drawable.
     */
    public final void startCoverAnimation() {
        if (coverAnimation == null) {
            return;
        }
        for (int i = 0; i < screenShotBitmaps.size(); i++) {
            coverAnimation.addFrame(new BitmapDrawable(screenShotBitmaps.get(i)), 120);
        }
        coverAnimation.setOneShot(false);
        coverImageView.setImageDrawable(coverAnimation);
        coverAnimation.start();
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String.format("surfaceCreated: ");
    }

    /**
     * Each size change with a ready file replaces the old player and renderer with a new pair. The
     * Mp4 processor reads outputPath in loop mode into a GLRenderer sized to the video, which
     * hands frames to surfaceWrapper; a zero width skips building.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        String.format("surfaceChanged: width = " + width + " height = " + height);
        surfaceWrapper.surfaceReady(holder.getSurface(), width, height);
        if (ShortVideoGenerateManager.getInstance().isGenerateSucceeded() && width != 0) {
            stopPlayers();
            int surfaceWidth = mediaEditHelper.getWidth();
            int surfaceHeight = mediaEditHelper.getHeight();
            mediaEditHelper.setOriginalVolume(0);
            mediaEditHelper.setBgmVolume(0);
            // Armed before the player starts, so the first frame drawn pauses playback and leaves
            // a still preview for the seek bar to move.
            seekPending.set(true);
            String.format("createPlayer: ");
            mp4Player = new Mp4InputProcessor();
            mp4Player.setMediaEditHelper(mediaEditHelper);
            mp4Player.setDataSource(outputPath, "");
            mp4Player.setPlayMode(2);
            mp4Player.setLoop(true);
            glRenderer = new GLRenderer(surfaceWidth, surfaceHeight, 0);
            glRenderer.addFrameListener(surfaceWrapper);
            glRenderer.start();
            // The renderer is started and attached before mp4Player.start, so the first decoded
            // frame has a target.
            mp4Player.setSurfaceProcessor(glRenderer);

            mp4Player.setInfoListener(new Processor.InfoListener() {
                @Override
                public void onProcessorReady() {
                    String.format("onProcessorReady: ");
                }

                @Override
                public void onProcessorError(int i, String s) {
                    String.format("onProcessorError: ");
                }

                @Override
                public void onProgress(long progress, long max) {
                    new StringBuilder("onprogress = ").append(progress)
                                                      .append(" max = ").append(max);
                }

                @Override
                public void onProcessorDestroyed() {
                    String.format("onProcessorDestroyed: ");
                }

                @Override
                public void onProcessorQosStats(Processor.QosStats qosStats) {
                    String.format("onProcessorQosStats: " + qosStats);
                }
            });
            glRenderer.setFrameTimestampCallback(new GLRenderer.FrameTimestampCallback() {
                @Override
                public void onFrameDispatch(long timeStamp, long nFrameNumber) {
                    // pause once the first frame has been drawn
                    if (seekPending.get() && timeStamp > 0) {
                        seekPending.set(false);
                        mp4Player.pause();
                    }
                }
            });
            mp4Player.start();
        }
    }

    /**
     * Only detaches the surface; the player keeps running until stopPlayers runs on the next
     * surfaceChanged or in onDestroy.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        String.format("surfaceDestroyed: ");
        surfaceWrapper.surfaceDestroyed(holder.getSurface());
    }

    /**
     * Only clicked updates redraw. loading false makes refreshTitles use the edited mainCopy and
     * subCopy text, and checkCache false keeps the existing title's position, rotation and scale.
     */
    @Override
    public final void onTextUpdated(VideoPosterConfig config, boolean clicked) {
        if (!clicked) {
            return;
        }
        refreshTitles(config, false, false);
    }

    /**
     * Builds the background for the current cover size and posts message 18 after 200 ms; a config
     * with no images gets no new background and leaves the old one in place.
     */
    private void showBackgroundSticker(VideoPosterConfig config, Bitmap bitmap, String sticker) {
        if (config != null && config.images != null) {
            WrapBitmap wrapBitmap = StickerDownloadManager.getInstance()
                   .buildStickerBitmap(config, bitmap, sticker, coverWidth, coverHeight);
            cachedBitmaps.put("background_bitmap", wrapBitmap);
            Message msg = handler.obtainMessage();
            msg.obj = wrapBitmap;
            msg.what = 18;
            handler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Styles each title view from the config, sets its text and posts message 16 or 17 after 200
     * ms. loading picks the original title text, or saved text for this index, over the edited
     * copy text, and checkCache makes the handler drop the old title first. For example, textSize
     * 20 becomes 24 sp and textColor "FF0000" is parsed as "#FF0000".
     */
    private void refreshTitles(VideoPosterConfig config, boolean loading, boolean checkCache) {
        if (config != null && config.mainCopy != null) {
            mainTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.2F * config.mainCopy.textSize);
            mainTitleView.setTextColor(Color.parseColor("#" + config.mainCopy.textColor));
            // For the main title anything other than normal or bold falls back to italic; the sub
            // title below falls back to normal instead.
            int style = config.mainCopy.textStyle.equals("normal") ? R.style.normalText :
                    config.mainCopy.textStyle.equals("bold") ? R.style.boldText : R.style.italicText;
            // A failing setTextAppearance is ignored and the earlier style stays.
            try {
                mainTitleView.setTextAppearance(getContext(), style);
            } catch (Exception e) {
            }
            mainTitleView.setMaxLines(config.mainCopy.lineCount);
            String text = loading ? config.mainTitle.text : config.mainCopy.text;
            String cached = mainTextMap.get(config.index);
            // prefer the text the user entered earlier for this poster
            if (loading && cached != null && !cached.isEmpty()) {
                text = cached;
                // The saved text is also written into the config, so later rebuilds and the editor
                // see it.
                config.mainCopy.text = cached;
            }
            if (text.length() <= config.mainCopy.singleLineLimit) {
                mainTitleView.setText(text);
            } else {
                splitLines(text, config.mainCopy.singleLineLimit);
                mainTitleView.setText(lineBuffer.toString());
                // Cleared right away, so the sub title's split does not append to the main title's
                // lines.
                lineBuffer = null;
            }
            Message message = handler.obtainMessage();
            message.what = 16;
            message.obj = config;
            // arg1 carries checkCache to the handler.
            message.arg1 = checkCache ? 1 : 0;
            handler.sendMessageDelayed(message, 200);
        }
        if (config != null && config.subCopy != null) {
            subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.2F * config.subCopy.textSize);
            subTitleView.setTextColor(Color.parseColor("#"+ config.subCopy.textColor));
            int style = config.subCopy.textStyle.equals("italic") ? R.style.italicText :
                    config.subCopy.textStyle.equals("bold") ? R.style.boldText : R.style.normalText;
            try {
                subTitleView.setTextAppearance(getContext(), style);
            } catch (Exception e) {
            }
            subTitleView.setMaxLines(config.subCopy.lineCount);
            String text = loading ? config.subTitle.text : config.subCopy.text;
            String cached = subTextMap.get(config.index);
            if (loading && cached != null && !cached.isEmpty()) {
                text = cached;
                config.subCopy.text = cached;
            }
            if (text.length() <= config.subCopy.singleLineLimit) {
                subTitleView.setText(text);
            } else {
                splitLines(text, config.subCopy.singleLineLimit);
                subTitleView.setText(lineBuffer.toString());
                lineBuffer = null;
            }
            Message message = handler.obtainMessage();
            message.what = 17;
            message.obj = config;
            message.arg1 = checkCache ? 1 : 0;
            handler.sendMessageDelayed(message, 200);
        }
    }
    // breaks the text into lines of at most singleLineCount characters
    private void splitLines(String text, int singleLineCount) {
        // Appends to lineBuffer, creating it when null; "abcdefghij" with a limit of 4 gives
        // "abcd\nefgh\nij". How many of these lines show is capped by the view's maxLines from
        // lineCount.
        while (true) {
            if (lineBuffer == null) {
                lineBuffer = new StringBuffer();
            }
            if (text.length() <= singleLineCount) {
                lineBuffer.append(text);
                break;
            } else {
                lineBuffer.append(text.substring(0, singleLineCount) + "\n");
                text = text.substring(singleLineCount, text.length());
            }
        }
    }

    /**
     * Removes every overlay from editHandler and the preview, empties the map, clears the sticker
     * selection and marks a change; an empty map returns early without touching the selection or
     * hasChanges.
     */
    private void clearWrapBitmaps() {
        if (wrapBitmaps.isEmpty()) {
            return;
        }
        for (WrapBitmap wrapBitmap : wrapBitmaps.values()) {
            if (wrapBitmap != null && wrapBitmap.getName() != null) {
                editHandler.removeBitmapByName(wrapBitmap.getName(), false, true);
            }
            // Called for every entry, including ones skipped above for a null name.
            rendererView.onBitmapRemoved(wrapBitmap);
        }

        wrapBitmaps.clear();
        waterMarkAdapter.selectedIndex = "";
        waterMarkAdapter.notifyDataSetChanged();
        hasChanges = true;
    }

    private void clearCachedBitmaps() {
        cachedBitmaps.clear();
    }

    /**
     * Handed to waterMarkController; both callbacks post their view changes to the main thread.
     */
    private NoNetWorkCallBack noNetWorkCallBack = new NoNetWorkCallBack() {
        @Override
        public void onNoNetwork() {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    waterMarkList.setVisibility(View.INVISIBLE);
                    noNetworkLayout.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.VISIBLE);
                    loadIcon.setVisibility(View.GONE);
                    // The toast needs an attached fragment; the view changes above run either way.
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        Toast.makeText(getContext(), R.string.tips_network_error, Toast
                                .LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public void onNetworkRestored() {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    waterMarkList.setVisibility(View.VISIBLE);
                    noNetworkLayout.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Hides loading one second after the preview view reports that it has finished drawing.
     */
    TextChartletPreView.OnDrawFinishListener drawFinishListener = new TextChartletPreView.OnDrawFinishListener() {
        @Override
        public void onDrawFinished() {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            }, 1000);
        }
    };

    /**
     * Network state events, implemented here and passed to WaterMarkController.
     */
    public interface NoNetWorkCallBack {
        void onNoNetwork();

        void onNetworkRestored();
    }

    /**
     * Poster selection events; onPosterReady carries the sticker index, its image and its config.
     */
    public interface PublishChooseWaterMarkCallBack {
        void onConfirm();

        void onPosterReady(String sticker, Bitmap stickerBitmap, VideoPosterConfig config);

        void onMainTitleSelected();
    }
}
