/*
 * Lets the user review recorded video sections, reorder them by dragging, delete or mute one, trim
 * one, append a clip picked elsewhere, and finally mux the list and hand it back through a static
 * callback. onCreate reads the edit info from the intent, probes the main video for its size and
 * rotation to size the preview, wires the views, and starts a thread whose thumbnail paths come
 * back as handler messages. The player is built only in surfaceChanged. It runs either in
 * PLAY_MANY_SECTIONS mode over the whole list or in PLAY_ONE_SECTION mode for trimming.
 * mediaSections, the adapter's paths and selectedIndex are kept in step, and refreshTotals
 * recomputes the nanosecond totals after each change.
 */
package com.cmcm.shortvideo.compile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.ShortVideoCutActivity;
import com.cmcm.shortvideo.compile.BasePlayerFunctionInterface.PlayerType;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.view.LowMemImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.base.SectionConfig;
import com.ralviria.recordlib.service.model.processor.AVSplicer;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortVideoCompileActivity extends BaseActivity implements
        SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Static, so one callback is shared by every instance. It must be set before launch, and it
     * receives the section list only when compiling in many-section mode succeeds.
     */
    static MediaSectionsInfoCallBack sectionsCallback;
    String logTag = "ShortVideoCompileActivity";
    /**
     * onCreate replaces this with the list object held by the edit info, so every reorder, delete
     * or append below changes that same list.
     */
    ArrayList<MediaSection> mediaSections = new ArrayList<>();
    /**
     * The width, height and rotation defaults stay in effect only when the probe in onCreate finds
     * no video track.
     */
    int videoWidth = 360;
    int videoHeight = 640;
    int videoRotation = 0;
    /**
     * Sum of getVideoMaxTime over all sections, in nanoseconds. It is rebuilt from zero by
     * refreshTotals.
     */
    Long totalDuration = 0L;
    BestPlayerInUniverse player;
    BaseMediaHelper.EditVideoInfo editVideoInfo;
    MediaEditHelper mediaEditHelper;
    CompileSectionListAdapter sectionAdapter;
    VideoEditAdapter videoEditAdapter;
    ShortCompileTopProgressBar topProgressBar;
    Toast toast;
    RangeSeekBar rangeSeekBar;
    /**
     * The trim range of the selected section, in milliseconds. It is converted to microseconds for
     * cutting and to nanoseconds for the length check.
     */
    long leftProgress, rightProgress;
    /**
     * The last accepted seek bar positions on the bar's 0 to 10000 scale. A drag that breaks the
     * length limit snaps the thumbs back to these.
     */
    long leftMaxProgress, rightMaxProgress;
    /**
     * The millisecond values paired with the positions above. They are restored together when a
     * drag is rejected.
     */
    long initLeftProgress, initRightProgress;
    private RecyclerView sectionList;
    private RecyclerView picList;
    private LinearLayout cutSeekBarLayout;
    private TextView deleteAllView;
    private boolean voiceDisabled = false;
    private String sourceTag;
    private SurfaceView surfaceView;
    private RelativeLayout surfaceContainer;
    private LowMemImageView pauseView;
    private LinearLayout localButton;
    private LinearLayout deleteButton;
    private LinearLayout voiceButton;
    private LinearLayout compileButton;
    private LinearLayout seekBarLayout;
    private ImageView sectionVideoImage;
    private ExtractFrameWorkThread frameThread;
    /**
     * Extraction threads replaced in onActivityResult are kept here so that onDestroy can still
     * flag their extractors as stopped.
     */
    private final ArrayList<ExtractFrameWorkThread> earlierFrameThreads = new ArrayList<>();
    /**
     * Fixed preview size used only for portrait video. Landscape video uses full width instead.
     */
    private int previewWidth = DimenUtils.dpToPx(248);
    private int previewHeight = DimenUtils.dpToPx(441);
    /**
     * (15 + 2) seconds, which is 17,000,000,000 ns. It caps the trim check, sets the budget passed
     * to the clip picker and decides whether the add-clip button is enabled.
     */
    private final long maxDurationNanos = (15 + 2) * (long) 1e9;
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();
    /**
     * Index into mediaSections. It can reach -1 after the last section is deleted, which is why
     * the handlers range-check it before use.
     */
    int selectedIndex = 0;
    /**
     * Set by any change to the list. It makes back in many-section mode ask for confirmation
     * instead of leaving at once.
     */
    boolean edited = false;
    /**
     * Set in onPause. surfaceChanged passes it to restartPlayback and shows the paused controls
     * when it is true.
     */
    private boolean paused = false;
    /**
     * True until the first surfaceChanged finishes, so the first player created is treated like a
     * paused one.
     */
    private boolean resumeOnSurface = true;
    /**
     * Means different things at different times. refreshTotals sets it to the budget left under
     * the cap, but entering trim mode sets it to the total of every other section, for the length
     * check.
     */
    long remainingDuration = 0;
    Dialog deleteDialog = null;
    private MyAlertDialog backDialog = null;
    /**
     * Runs on the main looper. Message 0 carries a thumbnail path from an extraction thread,
     * appended in arrival order to the section adapter. Delayed runnables posted below share this
     * handler, and onDestroy clears them all.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (sectionAdapter != null) {
                        CompileSectionListAdapter adapter = sectionAdapter;
                        String item = (String) msg.obj;
                        if (adapter.paths != null) {
                            adapter.paths.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Flipped to true by the player's first progress callback and reset when the surface is
     * destroyed. onBackRequested ignores back until it is true.
     */
    AtomicBoolean progressReceived = new AtomicBoolean(false);

    /**
     * Replaces any earlier callback. Passing null disables the notification made on compile.
     */
    public static void setSectionsCallback(MediaSectionsInfoCallBack callBack) {
        sectionsCallback = callBack;
    }

    /**
     * Packs the edit info, the voice flag and the source tag under the keys that parseIntent reads
     * back.
     */
    public static void launch(String source, BaseActivity activity,
                              BaseMediaHelper.EditVideoInfo editVideoInfo, boolean voiceDisabled) {
        Intent intent = new Intent(activity, ShortVideoCompileActivity.class);
        intent.putExtra("key_info", editVideoInfo);
        intent.putExtra("key_bgm", voiceDisabled);
        intent.putExtra("param_source", source);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_video_compile);
        // Must run before the next line, which dereferences the edit info that parseIntent fills
        // in.
        parseIntent();

        mediaSections = editVideoInfo.mMediaSections;
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);

        MediaInfoParser mediaInfoParser = new MediaInfoParser();
        // A failure here is only printed. hasVideo then decides whether the size defaults are
        // replaced.
        try {
            mediaInfoParser.initDataSource(editVideoInfo.mVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaInfoParser.hasVideo()) {
            int[] videoFormat = mediaInfoParser
                    .getVideoSize(mediaInfoParser.getVideoFormat());
            videoWidth = videoFormat[0];
            videoHeight = videoFormat[1];
            videoRotation = mediaInfoParser.getVideoRotation();
        }

        RelativeLayout.LayoutParams params;
        // Portrait video gets the fixed preview box. Landscape video fills the screen width at its
        // own aspect ratio: 1280x720 on a 1080 px wide screen gives a height of 720/1280 × 1080 =
        // 607 px.
        if (videoWidth < videoHeight) {
            params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
        } else {
            int height = (int) (((float) videoHeight / videoWidth) * DimenUtils.getScreenWidth());
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        }

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
        // Registers this activity for surface events, so the player gets created later in
        // surfaceChanged, not here.
        surfaceView.getHolder().addCallback(this);
        sectionList = (RecyclerView) findViewById(R.id.recy_video_list);
        surfaceContainer = (RelativeLayout) findViewById(R.id.view_sur_lay);
        pauseView = (LowMemImageView) findViewById(R.id.palyer_pause);
        topProgressBar = (ShortCompileTopProgressBar) findViewById(R.id.top_progressbar);
        deleteButton = (LinearLayout) findViewById(R.id.video_delete);
        voiceButton = (LinearLayout) findViewById(R.id.video_voice);
        compileButton = (LinearLayout) findViewById(R.id.video_compile);
        picList = (RecyclerView) findViewById(R.id.recy_video_comp_pic);
        seekBarLayout = (LinearLayout) findViewById(R.id.id_seekBarLayout);
        cutSeekBarLayout = (LinearLayout) findViewById(R.id.seekbar_cut);
        sectionVideoImage = (ImageView) findViewById(R.id.section_video_image);
        localButton = (LinearLayout) findViewById(R.id.bt_local);
        // With voice disabled the button is greyed out and shows the mute icon, whatever each
        // section's own mute flag says.
        if (voiceDisabled) {
            voiceButton.setEnabled(false);
            voiceButton.setAlpha(0.5f);
            sectionVideoImage
                    .setImageResource(R.drawable.cheez_compile_clipmate_mute_icn);
        } else {
            voiceButton.setEnabled(true);
            voiceButton.setAlpha(1.0f);
            sectionVideoImage
                    .setImageResource(R.drawable.cheez_compile_clipmate_voice_icn);
        }
        findViewById(R.id.btn_bar_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        onBackRequested();
                    }
                });
        // The compile button does two different things. In many-section mode it muxes the whole
        // list and closes. In one-section mode it cuts the chosen range of the selected section
        // into new files and returns to the list.
        findViewById(R.id.compile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = true;
                if (player.playerType == PlayerType.PLAY_MANY_SECTIONS) {
                    new StringBuilder("compile VideoTotalTime: ").append(totalDuration);
                    // The minimum is 3,500,000,000 ns, which is 3.5 s. A list totalling
                    // 3,000,000,000 ns, or an empty list, only shows a toast and stays open.
                    if (mediaSections.size() <= 0 || totalDuration < 3500L * 1000 * 1000) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.toast_short_video_compile, null);
                        TextView textView = (TextView) layout.findViewById(R.id.toast_text);
                        textView.setText(getString(R.string.short_compile_finish));
                        toast = new Toast(ShortVideoCompileActivity.this);
                        toast.setView(layout);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    reportClipAction(1);
                    showLoading();
                    player.stop();
                    player = null;
                    // The muxing player is built without the surface wrapper and given the current
                    // list. The callback then receives the same list and the activity finishes.
                    player = new BestPlayerInUniverse(editVideoInfo, videoWidth, videoHeight, videoRotation);
                    player.setPlayerList(mediaSections);
                    player.muxSectionsToFile();
                    if (sectionsCallback != null) {
                        sectionsCallback.onSectionsChanged(mediaSections);
                    }
                    finish();
                } else {  // PLAY_ONE_SECTION

                    // Trim path: playback is stopped before the selected section's seek times are
                    // set from the millisecond range.
                    showLoading();
                    player.pausePlayback();
                    player.stop();
                    new StringBuilder("leftProgress:").append(leftProgress).append("    -----     rightProgress::").append(rightProgress);
                    mediaSections.get(selectedIndex).setVideoSeekStartTime(leftProgress);
                    mediaSections.get(selectedIndex).setVideoSeekEndTime(rightProgress);
                    // Picks the first free video name, starting from dst_<selectedIndex>. If dst_2
                    // exists and dst_3 does not, selection 2 writes to dst_3.
                    int videoIndex = selectedIndex;
                    String videoPath = mediaEditHelper.getCompilePath("dst_" + selectedIndex, true);
                    while (new File(videoPath).exists()) {
                        videoIndex++;
                        videoPath = mediaEditHelper.getCompilePath("dst_" + videoIndex, true);
                    }

                    // The audio name is searched separately from the video name, so the two
                    // counters can end on different suffixes.
                    int audioIndex = selectedIndex;
                    String audioPath = mediaEditHelper.getCompilePath("dst_" + selectedIndex, false);
                    while (new File(audioPath).exists()) {
                        audioIndex++;
                        audioPath = mediaEditHelper.getCompilePath("dst_" + audioIndex, false);
                    }

                    new StringBuilder("checkFileIsHave   real :videoPath  ").append(videoPath).append("      audioPath::").append(audioPath);
                    // Start and length are passed in microseconds. A range of 1200 to 4200 ms
                    // becomes a start of 1,200,000 and a length of 3,000,000.
                    final int cutVideoResult = AVSplicer.cutMp4File(
                            mediaSections.get(selectedIndex).getOriginalMp4Path(),
                            videoPath,
                            leftProgress * 1000,
                            (rightProgress - leftProgress) * 1000);
                    final int cutAudioResult = AVSplicer.cutWavFile(
                            mediaSections.get(selectedIndex)
                                    .getOriginalAudioWavPath(),
                            audioPath,
                            leftProgress * 1000,
                            (rightProgress - leftProgress) * 1000);

                    new StringBuilder("checkFileIsHave   cutVideoResult   ").append(cutVideoResult).append("      cutAudioResult::").append(cutAudioResult);
                    // The section switches to its edited files only when both cuts return 0.
                    // Otherwise it keeps its previous paths.
                    if (cutVideoResult == 0 && cutAudioResult == 0) {
                        mediaSections.get(selectedIndex).videoIsSeek = true;
                        mediaSections.get(selectedIndex).setEditMp4Path(videoPath);
                        mediaSections.get(selectedIndex).setEditWavPath(audioPath);

                        // The reported length is in whole seconds, truncated: 3000 ms gives 3, and
                        // 2999 ms gives 2.
                        reportCutAction(1, (int) ((rightProgress - leftProgress) / 1000));

                        // Returns the player to many-section mode on the same index. Totals and
                        // the top bar are then rebuilt from the trimmed durations.
                        player.setPlayerList(mediaSections);
                        player.configurePlayerType(PlayerType.PLAY_MANY_SECTIONS, selectedIndex);
                        refreshTotals();
                        topProgressBar.updateSections(mediaSections, true, totalDuration);
                        topProgressBar.setSelectedSection(selectedIndex);
                        setPlaybackControls(false);
                        edited = true;

                        // Loading is hidden, and list mode restored, 500 ms later on the handler,
                        // which onDestroy clears.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                setEditMode(true);
                            }
                        }, 500);

                    } else {
                        // On a cut failure the trim view stays open with the earlier range, and
                        // only the loading view is hidden.
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.toast_short_video_compile, null);
                        TextView textView = (TextView) layout.findViewById(R.id.toast_text);
                        textView.setText(getString(R.string.cut_video_clip_err));
                        toast = new Toast(ShortVideoCompileActivity.this);
                        toast.setView(layout);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                        hideLoading();
                    }
                }
            }
        });

        deleteAllView = (TextView) findViewById(R.id.tv_del_all);
        surfaceView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        compileButton.setOnClickListener(this);
        localButton.setOnClickListener(this);
        // Both lists scroll horizontally. Each thumbnail cell is the screen width minus 60 dp,
        // divided by 7, so that seven frames fill the row.
        sectionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        sectionAdapter = new CompileSectionListAdapter(this);

        sectionList.setAdapter(sectionAdapter);
        picList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        videoEditAdapter = new VideoEditAdapter(this, (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(30 * 2)) / 7);
        picList.setAdapter(videoEditAdapter);

        // 此处取消默认 item动画
        ((SimpleItemAnimator) picList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Must run after the adapters and the top bar exist, because it attaches to the section
        // list and selects on the top bar.
        setDragListener();
        refreshVoiceIcon();
        reportClipAction(8);
    }


    /**
     * Sets up left/right drag reordering without swipe, the click handlers for sections, and the
     * trim seek bar with its listener. It then computes totals, creates the media helper and
     * starts thumbnail extraction for every section.
     */
    private void setDragListener() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourcePosition, RecyclerView.ViewHolder targetPosition) {
                int fromPosition = sourcePosition.getAdapterPosition();
                int toPosition = targetPosition.getAdapterPosition();
                // Moves the item with adjacent swaps so that mediaSections and the adapter paths
                // stay in the same order. Moving 0 to 2 swaps (0,1) and then (1,2), turning A,B,C
                // into B,C,A.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mediaSections, i, i + 1);
                        Collections.swap(sectionAdapter.paths, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mediaSections, i, i - 1);
                        Collections.swap(sectionAdapter.paths, i, i - 1);
                    }
                }
                ArrayList<String> paths = new ArrayList<>();
                new StringBuilder("fromPosition:::::").append(fromPosition).append("           toPosition:: ").append(toPosition);

                for (int i = 0; i < mediaSections.size(); i++) {
                    new StringBuilder("mMediaSections:::::").append(mediaSections.get(i).getOriginalMp4Path());
                }
                // Tells the adapter about the move only after both lists have changed, so that
                // bound views read the new order.
                sectionAdapter.notifyItemMoved(fromPosition, toPosition);
                topProgressBar.moveSection(mediaSections, fromPosition, toPosition);
                // The selection follows the dragged item to its new index.
                player.configurePlayerType(PlayerType.PLAY_MANY_SECTIONS, toPosition);
                selectedIndex = toPosition;
                edited = true;
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (player != null) {
                    player.configurePlayerType(PlayerType.PLAY_MANY_SECTIONS, selectedIndex);
                    player.restartPlayback(false);
                    setPlaybackControls(true);
                }
            }
        });
        // Attach the drag helper to the section list, detaching it from any previous list first.
        RecyclerView targetList = sectionList;
        itemTouchHelper.attachToRecyclerView(targetList);
        sectionAdapter.itemClickListener = new CompileSectionListAdapter.ItemClickListener() {

            @Override
            public void onItemClick(int position) {
                if (position >= mediaSections.size() || position < 0) {
                    return;
                }
                selectedIndex = position;
                topProgressBar.setSelectedSection(position);
                player.playSection(selectedIndex, false);
                setPlaybackControls(true);
                refreshVoiceIcon();
            }

            @Override
            public void onItemLongClick(int position) {
                selectedIndex = position;
                topProgressBar.setSelectedSection(position);
                refreshVoiceIcon();
                if (player != null) {
                    player.stop();
                    setPlaybackControls(false);
                }
            }
        };

        topProgressBar.setSelectedSection(selectedIndex);
        // The bar reports thumb positions on a 0 to 10000 scale. The listener turns them into
        // milliseconds of the selected section.
        rangeSeekBar = new RangeSeekBar(this);
        rangeSeekBar.setMin_cut_time(300L);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar
                .setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public final void onRangeSeekBarValuesChanged(long minValue, long maxValue, int action,
                                                                  RangeSeekBar.Thumb pressedThumb) {

                        // Action 0 pauses playback. Action 1 checks the new range and applies it.
                        // Action 2 maps the thumb positions to milliseconds while a thumb moves.
                        switch (action) {
                            case 0:
                                player.pausePlayback();
                                setPlaybackControls(false);
                                break;

                            case 1:
                                reportCutAction(pressedThumb == RangeSeekBar.Thumb.MAX ? 6 : 5, 0);

                                new StringBuilder("cut info: cutSurplusTime:").append(remainingDuration).append("  (rightProgress - leftProgress) :").append(rightProgress - leftProgress).append(" Thumb:").append(pressedThumb);
                                new StringBuilder("cut info: cutSurplusTime + (XXXX):").append(remainingDuration + (rightProgress - leftProgress) * 1000 * 1000);

                                // Rejects the range when it would push the total over 17 s. With
                                // other sections totalling 14e9 ns, a 4000 ms span adds 4e9 ns and
                                // gives 18e9 ns, so the thumbs and the millisecond range revert to
                                // the last accepted values.
                                if ((remainingDuration + (rightProgress - leftProgress) * 1000 * 1000) > maxDurationNanos) {
                                    if (toast != null) {
                                        toast.cancel();
                                        toast = null;
                                    }
                                    LayoutInflater inflater = getLayoutInflater();
                                    View layout = inflater.inflate(R.layout.toast_short_video_compile, null);
                                    TextView textView = (TextView) layout.findViewById(R.id.toast_text);
                                    textView.setText(getString(R.string.short_compile_time_range));
                                    toast = new Toast(ShortVideoCompileActivity.this);
                                    toast.setView(layout);
                                    toast.setDuration(Toast.LENGTH_LONG);
                                    toast.show();
                                    new StringBuilder("cut info: rightMaxPro:").append(rightMaxProgress).append("  leftMaxPro :").append(leftMaxProgress);
                                    new StringBuilder("cut info: initRight:").append(initRightProgress).append("  initLeft :").append(initLeftProgress);

                                    rangeSeekBar.setSelectedMaxValue(rightMaxProgress);
                                    rangeSeekBar.normalizedMaxValue = rightMaxProgress / 10000.0;
                                    rightProgress = initRightProgress;

                                    rangeSeekBar.setSelectedMinValue(leftMaxProgress);
                                    rangeSeekBar.normalizedMinValue = leftMaxProgress / 10000.0;
                                    leftProgress = initLeftProgress;
                                    player.applyPlayMode();
                                    player.seek(leftProgress, rightProgress);
                                    return;
                                }
                                // Keeps the range at least 800 ms wide, pulling the left edge back
                                // first. Right 3000 with left 2700 gives left 2200. Right 500
                                // gives left -300, which is clamped to 0 below and then forces
                                // right to 800.
                                if (rightProgress - leftProgress < 800L) {
                                    leftProgress = rightProgress - 800L;
                                }

                                if (leftProgress < 0) {
                                    leftProgress = 0;
                                }
                                if (rightProgress - leftProgress < 800L) {
                                    rightProgress = 800L;
                                }
                                new StringBuilder("ACTION_UP: leftProgress: ").append(leftProgress).append("  rightProgress: ").append(rightProgress);
                                player.applyPlayMode();
                                player.seek(leftProgress, rightProgress);
                                setPlaybackControls(true);
                                // Stores the accepted range, both in milliseconds and as bar
                                // positions, as the values a later rejected drag returns to.
                                initRightProgress = rightProgress;
                                initLeftProgress = leftProgress;
                                rightMaxProgress = maxValue;
                                leftMaxProgress = minValue;
                                break;
                            case 2:
                                // Each thumb's fraction of 10000 is multiplied by the section
                                // length in milliseconds. For a 1e10 ns section (10000 ms),
                                // positions 2500 and 7500 give 2500 ms and 7500 ms.
                                if (mediaSections.get(selectedIndex).getVideoNanoSec() / 1000 / 1000 * (maxValue / 10000f) == rightProgress) {
                                    mediaSections.get(selectedIndex).getVideoNanoSec();
                                    leftProgress = (long) (((float) minValue / 10000) * (mediaSections.get(selectedIndex).getVideoNanoSec() / 1000 / 1000));
                                    rightProgress = (long) ((mediaSections.get(selectedIndex).getVideoNanoSec() / 1000 / 1000) * (maxValue / 10000f));
                                } else {
                                    mediaSections.get(selectedIndex).getVideoNanoSec();
                                    leftProgress = (long) (((float) minValue / 10000) * (mediaSections.get(selectedIndex).getVideoNanoSec() / 1000 / 1000));
                                    rightProgress = (long) ((mediaSections.get(selectedIndex).getVideoNanoSec() / 1000 / 1000) * (maxValue / 10000f));
                                }

                                new StringBuilder("info: lxz leftProgress:").append(leftProgress).append("  rightProgress :").append(rightProgress);

                                break;

                            default:

                                break;
                        }

                    }
                });

        // refreshTotals touches views that are looked up in onCreate, so it runs only once they
        // exist.
        seekBarLayout.addView(rangeSeekBar);
        refreshTotals();
        mediaEditHelper = new MediaEditHelper(BloodEyeApplication.getInstance());
        mediaEditHelper.setEditVideoInfo(editVideoInfo);
        mediaEditHelper.setOriginalVolume(1);
        topProgressBar.updateSections(mediaSections, false, totalDuration);
        // Extracts thumbnails of all current sections into the compile_img folder. Each path comes
        // back to the handler as message 0.
        frameThread = new ExtractFrameWorkThread(handler, mediaSections, mediaEditHelper.genScreenShotsDir("compile_img"));
        frameThread.start();
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            editVideoInfo = intent.getParcelableExtra("key_info");
            voiceDisabled = intent.getBooleanExtra("key_bgm", false);
            sourceTag = intent.getStringExtra("param_source");
        }
        return super.parseIntent();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Removes the frames extracted into compile_img, stops the player and flags running
        // extractors to stop.
        super.onDestroy();
        mediaEditHelper.deleteFilesInDir(mediaEditHelper
                .genScreenShotsDir("compile_img"));
        if (player != null) {
            player.stop();
        }
        if (frameThread != null) {
            ExtractFrameWorkThread thread = frameThread;
            if (thread.extractor != null) {
                thread.extractor.stopped = true;
            }
        }
        for (ExtractFrameWorkThread earlier : earlierFrameThreads) {
            if (earlier.extractor != null) {
                earlier.extractor.stopped = true;
            }
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (backDialog != null) {
            backDialog.dismiss();
            backDialog = null;
        }
        // Drops pending thumbnail messages and delayed runnables so that none of them touches
        // views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        surfaceWrapper.surfaceReady(holder.getSurface(), width, height);
        if (mediaSections.size() > 0) {
            PlayerType playerType = PlayerType.PLAY_MANY_SECTIONS;
            if (player != null) {
                playerType = player.playerType;
            }
            player = new BestPlayerInUniverse(surfaceWrapper, editVideoInfo,
                    videoWidth, videoHeight, videoRotation);
            player.setPlayerList(mediaSections);
            // Playback does not loop, and only the progress callback is used, to enable back
            // handling.
            player.loop = false;
            player.configurePlayerType(playerType, selectedIndex);
            player.setInfoListener(new Processor.InfoListener() {
                @Override
                public final void onProcessorReady() {
                }

                @Override
                public final void onProcessorError(int extra, String message) {
                }

                @Override
                public final void onProcessorDestroyed() {
                }

                @Override
                public final void onProgress(long progress, long duration) {
                    // Only the first progress event changes the flag. Later calls find it already
                    // true and do nothing.
                    progressReceived.compareAndSet(false, true);
                }

                @Override
                public final void onProcessorQosStats(Processor.QosStats stats) {
                }
            });
            // Passes true after a pause or on the first setup, and shows the pause overlay in
            // those cases.
            player.restartPlayback(paused || resumeOnSurface);
            if (paused || resumeOnSurface) {
                setPlaybackControls(false);
            }
        } else {
            selectedIndex = 0;
            refreshTotals();
        }
        resumeOnSurface = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the flag so that back is ignored until the player made for the next surface
        // reports progress.
        progressReceived.compareAndSet(true, false);
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null && player.isCurrentSlotPlaying()) {
            setPlaybackControls(false);
            player.pausePlayback();
            selectedIndex = player.playNum;
            topProgressBar.setSelectedSection(selectedIndex);
            sectionAdapter.setSelectedPosition(selectedIndex);
            scrollToSection(selectedIndex);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.surface_player:
                new StringBuilder("bestPlayerInUniverse.isPlaying():::").append(player.isCurrentSlotPlaying())
                        .append("--------bestPlayerInUniverse.isWorking():::::").append(player.isWorking());
                if (player != null && player.isCurrentSlotPlaying()) {
                    player.pausePlayback();
                    selectedIndex = player.playNum;
                    setPlaybackControls(false);
                    refreshVoiceIcon();
                    topProgressBar.setSelectedSection(selectedIndex);
                    sectionAdapter.setSelectedPosition(selectedIndex);
                    scrollToSection(selectedIndex);
                } else if (player != null && !player.isCurrentSlotPlaying()
                        && player.isWorking()) {
                    if (player.playerType == PlayerType.PLAY_ONE_SECTION) {
                        reportCutAction(3, 0);
                    } else {
                        reportClipAction(7);
                    }
                    // Clears the pending-start flag before the current slot's processor resumes.
                    player.startPending.compareAndSet(true, false);
                    BestPlayerInUniverse.PlaybackSlot sectionPlayer = player.currentSlot;
                    if (sectionPlayer.processor != null) {
                        sectionPlayer.processor.goOnPlay(true);
                    }
                    setPlaybackControls(true);
                } else if (player != null && !player.isWorking()) {
                    reportClipAction(7);
                    player.start();
                    setPlaybackControls(true);
                }
                break;

            case R.id.video_delete:
                // A second tap while the dialog is open is ignored, so only one confirmation
                // exists at a time.
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    break;
                }
                deleteDialog = DialogUtils.createDeleteConfirmDialog(this,
                        new AsyncActionCallback() {
                            @Override
                            public final void onResult(int errCode,
                                                       Object extObj) {
                                // Confirmation is a no-op when the selection is out of range or
                                // the list is empty.
                                if (selectedIndex < 0
                                        || selectedIndex >= mediaSections
                                        .size() || mediaSections.size() <= 0) {
                                    return;
                                }
                                reportClipAction(5);
                                edited = true;
                                CompileSectionListAdapter adapter = sectionAdapter;
                                // Removes the same index from the adapter paths and from
                                // mediaSections to keep them parallel. The selection then moves
                                // back one: deleting index 0 of 3 gives -1 and then 0, while
                                // deleting the only section leaves -1, and nothing is replayed.
                                adapter.selectedPosition = 0;
                                adapter.paths.remove(selectedIndex);
                                adapter.notifyDataSetChanged();
                                mediaSections.remove(selectedIndex);
                                selectedIndex = selectedIndex - 1;
                                if (selectedIndex < 0 && mediaSections.size() > 0) {
                                    selectedIndex = 0;
                                }
                                refreshTotals();
                                if (selectedIndex >= 0) {
                                    topProgressBar.updateSections(mediaSections, true,
                                            totalDuration);
                                    topProgressBar.setSelectedSection(selectedIndex);
                                    sectionAdapter.setSelectedPosition(selectedIndex);
                                    player.playSection(selectedIndex, false);
                                    setPlaybackControls(true);
                                }
                            }
                        });
                deleteDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(
                                    DialogInterface dialogInterface) {
                                // Clears the reference on any dismiss so that the next delete tap
                                // builds a fresh dialog.
                                deleteDialog = null;
                            }
                        });
                deleteDialog.show();
                break;
            case R.id.bt_local:
                reportClipAction(6);
                // The picker gets the remaining budget in nanoseconds. A total of 10e9 ns passes
                // 7e9 ns.
                ShortVideoCutActivity
                        .startFromEdit(
                                sourceTag,
                                this,
                                maxDurationNanos - totalDuration,
                                videoWidth, videoHeight);
                break;
            case R.id.video_voice:
                // Flips the selected section's mute flag and sets the icon to match the new state.
                // For example, a muted section shows the voice icon and becomes unmuted. It then
                // replays the section.
                if (selectedIndex >= 0
                        && selectedIndex < mediaSections.size()) {
                    reportClipAction(3);
                    edited = true;
                    setPlaybackControls(false);
                    final boolean currentlyMuted = mediaSections.get(
                            selectedIndex).isMuteVideo();
                    if (currentlyMuted) {
                        sectionVideoImage
                                .setImageResource(R.drawable.cheez_compile_clipmate_voice_icn);
                    } else {
                        sectionVideoImage
                                .setImageResource(R.drawable.cheez_compile_clipmate_mute_icn);
                    }
                    mediaSections.get(selectedIndex).setMuteVideo(
                            !currentlyMuted);
                    player.playSection(selectedIndex, false);
                    setPlaybackControls(true);
                }
                break;
            case R.id.video_compile:
                // Enters trim mode for the selected section. Frames are generated from its
                // original file, with the last argument set to its duration divided by 6, while
                // the loading view covers the screen.
                if (selectedIndex < 0
                        || selectedIndex >= mediaSections.size()) {
                    break;
                }
                reportClipAction(4);
                reportCutAction(7, 0);
                player.playSection(selectedIndex, true);
                MediaSection section = mediaSections
                        .get(selectedIndex);
                final ArrayList<String> picsPath = new ArrayList<>();
                GenerateScreenShots screenShots = new GenerateScreenShots(new MediaEditHelper(ShortVideoCompileActivity.this));
                screenShots.generateScreenShotsPicture(
                        ShortVideoCompileActivity.this,
                        -1,
                        0,
                        section.getOriginalMp4Path(),
                        80,
                        80,
                        picsPath,
                        new GenerateScreenShots.GenerateScreenShotsProgressCallback() {
                            @Override
                            public void generateShortCutOver(final boolean success) {
                                // The progress callback may arrive off the main thread, so its
                                // result is applied on the main thread.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            // Sums every other section's maximum time. The length
                                            // check in the seek bar listener adds the new span to
                                            // this sum.
                                            long mTotal = 0;
                                            for (int i = 0; i < mediaSections
                                                    .size(); i++) {
                                                if (i != selectedIndex) {
                                                    mTotal += mediaSections
                                                            .get(i)
                                                            .getVideoMaxTime();
                                                }
                                            }
                                            remainingDuration = mTotal;
                                            new StringBuilder("cut info: cutSurplusTime:").append(remainingDuration).append("  mTotal:").append(mTotal);
                                            setEditMode(false);
                                            // Show exactly 7 frames, padding with the last one when fewer were generated.
                                            List<String> demoList = new ArrayList<String>();
                                            // demoList refers to the same list as picsPath, so the
                                            // padding below also grows picsPath.
                                            demoList = picsPath;

                                            if (demoList.size() > 7) {
                                                demoList = demoList.subList(0, 7);
                                            }
                                            // An empty result stays empty, because padding needs
                                            // at least one frame to copy.
                                            while (demoList.size() < 7 && demoList.size() > 0) {
                                                demoList.add(demoList.get(demoList.size() - 1));
                                            }

                                            long videoDur = mediaSections.get(selectedIndex).getVideoNanoSec();
                                            long leftStart = 0;
                                            // A seek start equal to the section's start pts counts
                                            // as an untrimmed start at 0. Fractions above 1 also
                                            // fall back to 0.
                                            if (mediaSections.get(selectedIndex).getVideoSeekStartTime() == mediaSections.get(selectedIndex).getVideoStartPts().get()) {
                                                leftStart = 0;
                                            } else {
                                                leftStart = mediaSections.get(selectedIndex).getVideoSeekStartTime();
                                            }

                                            float leftPro = (float) leftStart / videoDur;
                                            rangeSeekBar.setSelectedMinValue(leftPro > 1 ? 0 : (long) (leftPro * 10000));
                                            leftMaxProgress = (long) ((leftPro > 1 ? 0 : leftPro * 10000));
                                            rangeSeekBar.normalizedMinValue = leftMaxProgress / 10000.0;
                                            leftProgress = (long) (leftPro * (mediaSections.get(selectedIndex).getVideoNanoSec()));

                                            // A seek end equal to the end pts means the full
                                            // length, fraction 1. For a 1e10 ns section with a
                                            // seek end of 6e9, the fraction is 0.6, the bar is set
                                            // to 6000, and the range ends at 6000 ms.
                                            float rightPro = (float) (mediaSections.get(selectedIndex).getVideoSeekEndTime() == mediaSections.get(selectedIndex).getVideoEndPts().get() ? videoDur : mediaSections.get(selectedIndex).getVideoSeekEndTime()) / videoDur;
                                            rangeSeekBar.setSelectedMaxValue(rightPro > 1 ? 10000 : (long) (10000 * rightPro));
                                            rightMaxProgress = (long) (rightPro > 1 ? 10000 : rightPro * 10000);
                                            rangeSeekBar.normalizedMaxValue = rightMaxProgress / 10000.0;

                                            VideoEditAdapter adapter = videoEditAdapter;
                                            // The old frame list is cleared before the adapter is
                                            // given the new seven-frame list.
                                            adapter.pictures.clear();
                                            adapter.pictures = null;
                                            adapter.pictures = demoList;
                                            adapter.notifyDataSetChanged();
                                            rightProgress = (long) (rightPro * (mediaSections.get(selectedIndex).getVideoNanoSec()));
                                            // Both edges are computed in nanoseconds above and
                                            // converted to milliseconds here. The converted values
                                            // become the first accepted range.
                                            rightProgress = rightProgress / 1000 / 1000;
                                            leftProgress = leftProgress / 1000 / 1000;
                                            initLeftProgress = leftProgress;
                                            initRightProgress = rightProgress;

                                            new StringBuilder("info:leftMaxPro:").append(leftMaxProgress).append(" rightMaxPro:").append(rightMaxProgress).append("  initLeft:").append(initLeftProgress).append(" initRight:").append(initRightProgress);
                                            hideLoading();
                                        } else {
                                            // On failure the activity returns to many-section mode
                                            // with playback paused, and the list view stays in
                                            // place.
                                            player.pausePlayback();
                                            player.configurePlayerType(PlayerType.PLAY_MANY_SECTIONS, selectedIndex);
                                            setPlaybackControls(false);
                                            hideLoading();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onOneShortCutGen(String path) {

                            }
                        }, 12, mediaSections.get(selectedIndex).getDurationNanoSec() / 6L);
                // The loading view shown here is hidden by the callback above.
                setPlaybackControls(true);
                showLoading();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        BaseMediaHelper.EditVideoInfo editVideoInfo = data.getParcelableExtra("extra");
        if (editVideoInfo == null) {
            return;
        }
        edited = true;
        player.stop();

        SectionConfig sectionConfig = new SectionConfig();
        // The duration in milliseconds becomes end timestamps in nanoseconds: 5000 ms gives
        // 5,000,000,000.
        MediaSection mediaSection = new MediaSection.Builder()
                .setVideoEndPtss(editVideoInfo.durationMs * 1000L * 1000L)
                .setEndTs(editVideoInfo.durationMs * 1000L * 1000L)
                .setAudioEndPts(editVideoInfo.durationMs * 1000L * 1000L)
                .setVideoEndTs(editVideoInfo.durationMs * 1000L * 1000L)
                .setRecConfig(sectionConfig).build();
        mediaSection.setRecConfig(sectionConfig);
        mediaSection.setOriginalMp4Path(editVideoInfo.mVideoPath);
        mediaSection.setOriginalAudioWavPath(editVideoInfo.mAudioPath);
        mediaSection.setVideoIsExternal(true);
        // The clip is appended last and marked external, which reportClipAction counts.
        mediaSections.add(mediaSection);
        // The previous thread is kept so that onDestroy can stop it. The new thread extracts
        // thumbnails for the added clip only, and its path is appended after the existing ones.
        if (frameThread != null) {
            earlierFrameThreads.add(frameThread);
        }
        frameThread = new ExtractFrameWorkThread(handler, mediaSection, mediaEditHelper.genScreenShotsDir("compile_img"));
        frameThread.start();
        refreshTotals();
        selectedIndex = mediaSections.size() - 1;
        topProgressBar.updateSections(mediaSections, true, totalDuration);
        topProgressBar.setSelectedSection(selectedIndex);
        sectionAdapter.setSelectedPosition(mediaSections.size() - 1);
        player.configurePlayerType(PlayerType.PLAY_MANY_SECTIONS, selectedIndex);
        refreshVoiceIcon();
        // The scroll to the new last item waits 200 ms, giving the list time to lay it out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToSection(mediaSections.size() - 1);
            }
        }, 200);

    }


    /**
     * An out-of-range selection or disabled voice shows the mute icon and disables the button.
     * Otherwise the icon follows the section's mute flag, and the enabled state is left as it was.
     */
    final void refreshVoiceIcon() {
        if (selectedIndex >= mediaSections.size() || voiceDisabled
                || selectedIndex < 0) {
            sectionVideoImage
                    .setImageResource(R.drawable.cheez_compile_clipmate_mute_icn);
            voiceButton.setEnabled(false);
        } else {
            new StringBuilder(" mMediaSections.size(): ").append(mediaSections.size())
                    .append("   mSelectNum:").append(selectedIndex);
            if (mediaSections.get(selectedIndex).isMuteVideo()) {
                sectionVideoImage
                        .setImageResource(R.drawable.cheez_compile_clipmate_mute_icn);
            } else {
                sectionVideoImage
                        .setImageResource(R.drawable.cheez_compile_clipmate_voice_icn);
            }
        }
    }

    /**
     * The requested state is forced to disabled when the list is empty. With voice disabled, the
     * voice button stays disabled and muted whatever is requested.
     */
    private void updateButtons(boolean enabled) {
        enabled = enabled && mediaSections.size() > 0;
        if (!voiceDisabled) {
            voiceButton.setEnabled(enabled);
            voiceButton.setAlpha(enabled ? 1.0f : 0.50f);
        } else {
            voiceButton.setEnabled(false);
            voiceButton.setAlpha(0.50f);
            sectionVideoImage
                    .setImageResource(R.drawable.cheez_compile_clipmate_mute_icn);
        }
        compileButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        compileButton.setAlpha(enabled ? 1.0f : 0.50f);
        deleteButton.setAlpha(enabled ? 1.0f : 0.50f);
    }

    /**
     * True shows the section list and its editing buttons. False hides them and shows the frame
     * strip and trim bar.
     */
    private void setEditMode(boolean enabled) {
        if (enabled) {
            sectionList.setVisibility(View.VISIBLE);
            picList.setVisibility(View.GONE);
            cutSeekBarLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.VISIBLE);
            compileButton.setVisibility(View.VISIBLE);
            topProgressBar.setVisibility(View.VISIBLE);
            localButton.setVisibility(View.VISIBLE);
        } else {
            sectionList.setVisibility(View.GONE);
            picList.setVisibility(View.VISIBLE);
            cutSeekBarLayout.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            compileButton.setVisibility(View.GONE);
            topProgressBar.setVisibility(View.GONE);
            localButton.setVisibility(View.GONE);
        }
    }

    /**
     * True hides the pause overlay and disables the edit buttons during playback. False shows the
     * overlay and enables them.
     */
    final void setPlaybackControls(boolean enableEditMode) {
        if (enableEditMode) {
            pauseView.setVisibility(View.GONE);
            updateButtons(false);
        } else {
            pauseView.setVisibility(View.VISIBLE);
            updateButtons(true);
        }
    }

    /**
     * Rebuilds the totals from every section. For sections of 5e9 and 6e9 ns, the total is 11e9
     * and 6e9 remains. The add-clip button is disabled once the total plus 0.5 s reaches the cap,
     * that is, from 16.5e9 ns. With no sections, the player area is hidden and the empty message
     * shown.
     */
    final void refreshTotals() {
        totalDuration = 0L;
        for (int i = 0; i < mediaSections.size(); i++) {
            totalDuration += mediaSections.get(i).getVideoMaxTime();
        }
        remainingDuration = maxDurationNanos - totalDuration;
        if ((totalDuration + 500 * 1000 * 1000) >= maxDurationNanos) {
            localButton.setEnabled(false);
            localButton.setAlpha(0.50f);
        } else {
            localButton.setEnabled(true);
            localButton.setAlpha(1.0f);
        }
        if (mediaSections.size() <= 0) {
            surfaceContainer.setVisibility(View.GONE);
            deleteAllView.setVisibility(View.VISIBLE);
            topProgressBar.updateSections(mediaSections, true, totalDuration);
            updateButtons(false);
        } else {
            surfaceContainer.setVisibility(View.VISIBLE);
            deleteAllView.setVisibility(View.GONE);
            updateButtons(true);

        }
    }

    /**
     * Only one confirmation is shown at a time. Yes stops playback and leaves. No dismisses the
     * dialog, and the dismiss listener clears the reference.
     */
    private void showBackConfirm() {
        if (backDialog != null && backDialog.isShowing()) {
            return;
        }
        final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.short_compile_back));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                exitEditor();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                backDialog.dismiss();
                backDialog = null;
            }
        });
        backDialog = builder.create();
        backDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        backDialog = null;
                    }

                });
        backDialog.show();
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    /**
     * Back is ignored until the player has reported progress. In many-section mode it leaves at
     * once, or asks first if anything was edited. In trim mode it drops the unsaved range and
     * returns to the list, paused.
     */
    final void onBackRequested() {
        if (!progressReceived.get()) {
            return;
        }
        if (player.playerType == PlayerType.PLAY_MANY_SECTIONS) {
            // all sections
            if (edited) {
                showBackConfirm();
            } else {
                exitEditor();
            }
        } else {
            // one section player
            reportCutAction(2, 0);
            player.pausePlayback();
            player.configurePlayerType(PlayerType.PLAY_MANY_SECTIONS, selectedIndex);
            setPlaybackControls(false);
            setEditMode(true);

        }
    }

    /**
     * Stops any player before reporting and finishing. The section list is not passed to the
     * callback on this path.
     */
    private void exitEditor() {
        if (player != null) {
            player.stop();
        }
        reportClipAction(2);
        finish();
    }

    /**
     * Jumps straight to an index that is off screen or at the first visible slot. Otherwise it
     * scrolls by the item's left offset to bring it to the left edge. With first visible 2 and
     * index 4, child 2 is the one measured.
     */
    private void scrollToSection(int index) {
        int firstPosition = ((LinearLayoutManager) sectionList
                .getLayoutManager()).findFirstVisibleItemPosition();
        int lastPosition = ((LinearLayoutManager) sectionList.getLayoutManager()).findLastVisibleItemPosition();
        if (index <= firstPosition || index > lastPosition) {
            sectionList.scrollToPosition(index);
        } else {
            View sectionView = sectionList.getChildAt(index - firstPosition);
            final int sectionViewLeft = sectionView.getLeft();
            sectionList.scrollBy(sectionViewLeft, 0);
        }
    }

    /**
     * Receives the final list when many-section compile succeeds.
     */
    public interface MediaSectionsInfoCallBack {
        void onSectionsChanged(ArrayList<MediaSection> mediaSectionList);
    }

    /**
     * Counts sections added through the picker, that is, marked external, and reports that count
     * with the action, selection and video size.
     */
    private void reportClipAction(int action) {
        int videoCount = 0;
        if (mediaSections != null && mediaSections.size() > 0) {
            final int length = mediaSections.size();
            for (int pos = 0; pos < length; pos++) {
                MediaSection s = mediaSections.get(pos);
                if (s.isVideoIsExternal()) {
                    ++videoCount;
                }
            }
        }

        new BaseTracerImpl("shorts_clip_action")
                .putInt("action", action)
                .putInt("issdk", 2)
                .putInt("section", selectedIndex)
                .putString("display2", videoWidth + "," + videoHeight)
                .putInt("clipnum", videoCount).report();
    }

    /**
     * Static, so it can report from listeners without a reference to the activity. The length is
     * whole seconds where given, and 0 otherwise.
     */
    static void reportCutAction(int action, int length) {
        new BaseTracerImpl("shorts_cut_action")
                .putInt("action", action)
                .putInt("issdk", 2)
                .putInt("length", length)
                .report();
    }

}
