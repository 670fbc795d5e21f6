/*
 * Runs the short-video recording screen. It reads the launch extras and adds a recording fragment
 * into layout_root: BodyDanceStandard when paramType is 3, ShortVidFra otherwise. When a music
 * bean comes with the intent, it downloads or reuses that track, fills musicInfo, and stores
 * pendingAction so the track is applied to the fragment later. Fragments drive the screen through
 * RecordHandler message codes that add, show and remove the end fragment, restart recording or
 * return the video info. Song select, local music and search overlays sit above the recorder, and
 * back presses close them one level at a time before the cancel dialog appears.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.run.MainThreadHandler;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.RecordBattleManager;
import com.cmcm.bodydance.fragment.BodyDanceFinishFra;
import com.cmcm.bodydance.fragment.BodyDanceStandard;
import com.cmcm.bodydance.fragment.BodyDanceVidFra;
import com.cmcm.cmlive.activity.fragment.BaseVidUIFra;
import com.cmcm.cmlive.activity.fragment.EditBaseFra;
import com.cmcm.cmlive.activity.fragment.ShortVidEndFra;
import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.cmlive.activity.fragment.SongLocalMusicFra;
import com.cmcm.cmlive.activity.fragment.SongSearchFra;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shortvideo.presenter.BgmPresenter;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.shortvideo.presenter.bo.BgmBO;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.PermissionUtil;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.torrovex.cmvideo.chat.activity.IMStateMachine;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class ShortVideoRecorderActivity extends BaseActivity {
    public static final String canonicalName = ShortVideoRecorderActivity.class
            .getCanonicalName();
    /**
     * Overlay fragments stacked as song select, then local music, then search. hideTopFragment
     * null-checks each one and treats the first visible one as the top layer.
     */
    public SongSelectFra songSelectFra;
    public SongLocalMusicFra localMusicFra;
    public SongSearchFra searchFra;
    String shortVideoTag;
    /**
     * Set when message 7 shows the delete prompt. Cleared again by its cancel button or its
     * dismiss listener.
     */
    MyAlertDialog deleteDialog = null;

    /**
     * The recording fragment that every music and pause call goes to. Message 6 removes it from
     * the layout without nulling it, and message 7 replaces it.
     */
    public BaseVidUIFra currentFragment = null;

    /**
     * Created and added hidden by message 1, shown by message 6 and removed by message 5.
     */
    ShortVidEndFra endFragment = null;
    /**
     * Built during construction, so it uses the main looper. Fragments post their numbered
     * messages to it.
     */
    public RecordHandler handler = new RecordHandler(this);
    /**
     * Defaults to 1, which launchWithMusic also sets; launchRecorder sends 2, and only 3 selects
     * the body-dance fragment in onCreate.
     */
    public int paramType = 1;
    String battleTitle;
    // 1 while recording, 2 once the end fragment has been added
    int stage = 1;
    GatherMusicBean gatherMusic;
    AddActRes activityBean;
    /**
     * Stays 0 unless the launch intent carries it; both effect and particle launches send 3.
     */
    public int from = 0;
    private String particleResId;
    private MyAlertDialog cancelDialog;
    /**
     * Replaced as a whole by applyMusic and filled in place by setInfo when a downloaded track is
     * ready.
     */
    public SongSelectFra.MusicInfo musicInfo = new SongSelectFra.MusicInfo();
    /**
     * Set once a downloaded track is prepared. Message 5 runs it, but only for music launches, and
     * then clears it so it runs at most once.
     */
    Runnable pendingAction;
    /**
     * Given to BodyDanceStandard only. onCreate generates a random UUID when it is empty.
     */
    private String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. Moving this after the layout
        // call makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_shortvideo_recoder);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before the fragment choice below, because paramType, from, the tag, the title
        // and both beans all come from the intent.
        parseIntent();
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = UUID.randomUUID().toString();
        }
        // Worked case: launchWithParticle sends 3, so the body-dance fragment is used; types 1, 2
        // and any other value fall to ShortVidFra.
        if (paramType == 3) {
            currentFragment = BodyDanceStandard.newInstance(paramType, from,
                    shortVideoTag, battleTitle, activityBean, particleResId,
                    sessionId);
        } else {
            currentFragment = ShortVidFra.newInstance(paramType, from,
                    shortVideoTag, battleTitle, gatherMusic, activityBean);
        }
        // Skips the commit when the activity is already finishing, so no fragment is added to a
        // closing screen.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_root, currentFragment)
                    .commit();
        }
        // Only launchWithMusic puts gather_music in the intent. The loading indicator stays up
        // until either printToast or prepared runs hideLoading.
        if (gatherMusic != null) {
            showLoading();
            final BgmPresenter bgmPresenter = new BgmPresenter(this,
                    new MediaEditHelper(BloodEyeApplication.getInstance()));
            final BgmBO bgm = gatherMusic.toBgmBO();
            bgmPresenter.download(bgm, new BgmPresenter.OnBgmDownloadListener() {
                // Shared failure path for download errors, selection errors and missing or empty
                // files. It is posted through MainThreadHandler so the toast and hideLoading run
                // on the main thread.
                Runnable printToast = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                ShortVideoRecorderActivity.this,
                                ShortVideoRecorderActivity.this.getResources()
                                        .getString(
                                                R.string.short_video_tailor_fail),
                                Toast.LENGTH_SHORT).show();

                        hideLoading();
                    }
                };
                // Success path. It queues the track for the fragment, pushes musicInfo into the
                // current fragment right away, and drops the presenter's helper reference once it
                // is no longer needed.
                Runnable prepared = new Runnable() {
                    @Override
                    public void run() {
                        // the bgm is applied later, when the ending fragment gets hidden
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                currentFragment.applyBgm(true, bgm);
                            }
                        };
                        // musicInfo was filled by setInfo just before this runnable was posted, so
                        // the fragment gets the downloaded track's thumbnail, album and name.
                        applyMusic(musicInfo);
                        bgmPresenter.mediaEditHelper = null;
                        hideLoading();
                    }
                };

                @Override
                public void onStart() {
                    // The track is marked 2 while downloading and 1 once its file is in place.
                    bgm.downloadState = 2;
                }

                @Override
                public void onFailed(String errorMsg) {
                    MainThreadHandler.post(printToast);
                }

                @Override
                public void onFinish() {
                    bgm.downloadState = 1;
                    // A finished download still has to go through selectBgm. Only onBgmReady with
                    // a usable file leads to the success path.
                    bgmPresenter.selectBgm(bgm,
                            new BgmPresenter.OnSelectBgmListener() {

                                @Override
                                public void onBgmReady() {

                                    File bgmFile = new File(bgm.filePath);
                                    // A file that is missing or has length 0 counts as a failure.
                                    // For example, a 0-byte download posts printToast instead of
                                    // prepared.
                                    if (bgmFile.exists() && bgmFile.length() > 0) {
                                        musicInfo.setInfo(bgm.thumbnailUrl,
                                                gatherMusic.getUseType(),
                                                bgm.album,
                                                bgm.name, bgm.sortOrder,
                                                true);

                                        MainThreadHandler.post(prepared);
                                    } else {
                                        MainThreadHandler
                                                .post(printToast);
                                    }
                                }

                                @Override
                                public void onBgmError() {
                                    MainThreadHandler
                                            .post(printToast);
                                }
                            });
                }

                @Override
                public void onAlreadyDownloaded() {
                    bgm.downloadState = 1;
                    bgmPresenter.selectBgm(bgm, new BgmPresenter.OnSelectBgmListener() {
                        @Override
                        public void onBgmReady() {

                            File bgmFile = new File(bgm.filePath);
                            if (bgmFile.exists() && bgmFile.length() > 0) {
                                musicInfo.setInfo(bgm.thumbnailUrl,
                                        gatherMusic.getUseType(),
                                        bgm.album,
                                        bgm.name, bgm.sortOrder,
                                        true);
                                MainThreadHandler.post(prepared);
                            } else {
                                MainThreadHandler.post(printToast);
                            }
                        }

                        @Override
                        public void onBgmError() {
                            MainThreadHandler.post(printToast);
                        }
                    });
                }
            });
        }

        StickerManager.getInstance().init(this, ServerAddressUtils.STICKER_SERVER);
        // Registration is what makes the two onEventMainThread handlers below receive events.
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
        // Logs the named tracking event every time the screen is created.
        AppsFlyerLib.getInstance().trackEvent(this,
                "danceoff",
                null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the fragment chosen there came from the intent. These restored
        // values only matter for later steps such as the restart in message 7.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            paramType = savedInstanceState.getInt("param_type");
            from = savedInstanceState.getInt("from");
            shortVideoTag = savedInstanceState.getString("shortVideoTag");
            battleTitle = savedInstanceState.getString("battleTitle");
            activityBean = savedInstanceState.getParcelable("activity_bean");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 while a body-dance fragment is current: the fragment is flagged to finish
        // on stop, and the activity returns result 2 and closes.
        if (requestCode == 1 && currentFragment != null
                && currentFragment instanceof BodyDanceVidFra) {
            ((BodyDanceVidFra) currentFragment).shouldFinishOnStop = true;
            this.setResult(2);
            this.finish();
        }

        // Result 3 is passed on to this screen's caller. If request 1 and result 3 arrive
        // together, setResult(2) runs first and then setResult(3), so the caller sees 3.
        if (resultCode == 3) {
            setResult(3);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop: while the recorder is visible, the chat audio switch is told to
        // close, and it is reopened when the screen stops.
        EventBus.getDefault().post(IMStateMachine.AudioSwitch.Close);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftInput();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("param_type", paramType);
            outState.putInt("from", from);
            outState.putString("shortVideoTag", shortVideoTag);
            outState.putString("battleTitle", battleTitle);
            outState.putParcelable("activity_bean", activityBean);

        }
        // Removes whatever super stored under the saved-fragment tag key, so that entry is not
        // carried into a recreated activity.
        final String tag = getSaveFragmentTagName();
        if (!TextUtils.isEmpty(tag) && null != outState) {
            outState.remove(tag);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().post(IMStateMachine.AudioSwitch.Open);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The body-dance screen closes at once. Otherwise one overlay is popped back to its
        // previous layer, and only when no overlay is visible does the cancel prompt appear.
        if (currentFragment instanceof BodyDanceVidFra) {
            finish();
        } else if (!hideTopFragment(true)) {
            showCancelDialog();
        }
    }

    /**
     * currentFragment must be non-null here. A selected track is applied, while an unselected one
     * resets the fragment's music state.
     */
    public final void applyMusic(SongSelectFra.MusicInfo bgm) {
        this.musicInfo = bgm;
        if (bgm.selectMusic) {
            currentFragment.applyMusicInfo(bgm);
        } else {
            currentFragment.resetMusicInfo(bgm);
        }
    }

    /**
     * 隐藏上层fragment，如果无上层fragment，则返回false
     */
    public final boolean hideTopFragment(boolean showPre) {

        // Checks run from the bottom overlay up and the first visible one wins. Example: with
        // search visible and showPre true, search is hidden and local music is shown; with showPre
        // false, the recorder is shown instead.
        EditBaseFra hide = null;
        BaseFra show = null;
        if (songSelectFra != null && songSelectFra.isVisible()) {
            hide = songSelectFra;
            show = currentFragment;
        } else if (localMusicFra != null && localMusicFra.isVisible()) {
            hide = localMusicFra;
            show = showPre ? songSelectFra : currentFragment;
        } else if (searchFra != null && searchFra.isVisible()) {
            hide = searchFra;
            show = showPre ? localMusicFra : currentFragment;
        } else {
            return false;
        }
        // onPrepare runs on the hidden overlay only when stepping back one level.
        if (showPre) {
            hide.onPrepare();
        }
        // Hide and show happen in a single commit, so there is never a frame with neither fragment
        // visible.
        getSupportFragmentManager().beginTransaction().hide(hide).show(show).commit();
        return true;
    }

    /**
     * Type 2 launch with no other extras, started for result code 205 once record permissions are
     * handled.
     */
    public static void launchRecorder(BaseActivity activity) {
        Intent in = new Intent(activity, ShortVideoRecorderActivity.class);
        in.putExtra("param_type", 2);
        PermissionUtil.startActivityForResultWithPermissions(
                activity,
                in, PermissionUtil.RECORD_PERMISSIONS,
                205);
    }

    /**
     * Type 1 launch carrying the music bean, which triggers the download in onCreate. It is
     * started without expecting a result.
     */
    public static void launchWithMusic(Activity activity, int from,
                                       String shortVideoTag, String battleTitle, GatherMusicBean bgm,
                                       AddActRes res) {
        Intent in = new Intent(activity, ShortVideoRecorderActivity.class);
        in.putExtra("param_type", 1);
        in.putExtra("from", from);
        in.putExtra("shortVideoTag", shortVideoTag);
        in.putExtra("battleTitle", battleTitle);
        in.putExtra("gather_music", bgm);
        in.putExtra("activity_bean", res);
        PermissionUtil.startActivityWithPermissions(activity, in, PermissionUtil.RECORD_PERMISSIONS);
    }

    /**
     * Body-dance launch started for result code 1, with the tag, title and activity bean alongside
     * the particle id.
     */
    public static void launchWithEffect(Activity activity, String shortVideoTag, String battleTitle, AddActRes res, String particleResId) {
        Intent in = new Intent(activity, ShortVideoRecorderActivity.class);
        in.putExtra("param_type", 3);
        in.putExtra("from", 3);
        in.putExtra("from", 3);
        in.putExtra("particle_resId", particleResId);
        in.putExtra("shortVideoTag", shortVideoTag);
        in.putExtra("battleTitle", battleTitle);
        in.putExtra("activity_bean", res);
        PermissionUtil.startActivityForResultWithPermissions(activity, in, PermissionUtil.RECORD_PERMISSIONS, 1);
    }

    /**
     * Minimal body-dance launch: only the type, the from value and the particle id are sent, so
     * the tag, title and bean arrive as null.
     */
    public static void launchWithParticle(Activity act, String resId) {
        Intent in = new Intent(act, ShortVideoRecorderActivity.class);
        in.putExtra("param_type", 3);
        in.putExtra("from", 3);
        in.putExtra("particle_resId", resId);
        PermissionUtil.startActivityWithPermissions(act, in, PermissionUtil.RECORD_PERMISSIONS);
    }

    @Override
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The defaults 1 and 0 match the field initializers. String and bean extras that are
            // absent leave their fields null.
            paramType = intent.getIntExtra("param_type", 1);
            particleResId = intent.getStringExtra("particle_resId");
            from = intent.getIntExtra("from", 0);
            shortVideoTag = intent.getStringExtra("shortVideoTag");
            battleTitle = intent.getStringExtra("battleTitle");
            gatherMusic = (GatherMusicBean) intent
                    .getSerializableExtra("gather_music");
            activityBean = (AddActRes) intent
                    .getParcelableExtra("activity_bean");

        }
        return super.parseIntent();
    }

    @Override
    public void dealHomeKey() {
        super.dealHomeKey();
        // Recording is paused only while still in stage 1. Once the end fragment exists, there is
        // nothing to pause.
        if (stage == 1) {
            if (currentFragment != null) {
                currentFragment.pauseRecording();
            }
        }
        // The body-dance screen reports stay time only while still recording, and it closes
        // whatever the stage.
        if (currentFragment instanceof BodyDanceVidFra) {
            if (stage == 1) {
                ((BodyDanceVidFra) currentFragment).reportStayTime();
            }
            finish();
        }
    }

    @Override
    public void dealScreenOff() {
        // Same handling as the home key: pause in stage 1, and for body dance report the time and
        // close.
        super.dealScreenOff();
        if (stage == 1) {
            if (currentFragment != null) {
                currentFragment.pauseRecording();
            }
        }
        if (currentFragment instanceof BodyDanceVidFra) {
            if (stage == 1) {
                ((BodyDanceVidFra) currentFragment).reportStayTime();
            }
            finish();
        }
    }

    /**
     * EventBus calls this on the main thread. Any finish-recorder event closes the screen without
     * an animation.
     */
    public void onEventMainThread(BodyDanceFinishFra.FinishRecorder finish) {
        finish();
    }

    public void onEventMainThread(ShortVidFra.FinishSelfEvent finish) {
        // A non-null finish event closes the screen with the exit animation.
        if (finish != null) {
            this.finishActWithAnim();
        }
    }

    public class RecordHandler extends Handler {

        private WeakReference<ShortVideoRecorderActivity> activityRef = null;

        public RecordHandler(ShortVideoRecorderActivity activity) {
            activityRef = new WeakReference<ShortVideoRecorderActivity>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // If the activity has already been collected, the message is dropped.
            final ShortVideoRecorderActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1: {
                        // recording done: add the end fragment, hidden for now
                        activity.stage = 2;
                        activity.endFragment = ShortVidEndFra
                                .newInstance(activity.paramType);
                        if (!activity.isFinishing()) {
                            FragmentManager fm = activity.getSupportFragmentManager();
                            // Adding and hiding are two separate commits, so the end fragment is
                            // attached but stays invisible until message 6 shows it.
                            fm.beginTransaction().add(R.id.layout_root, activity.endFragment)
                                    .commit();
                            fm.beginTransaction().hide(activity.endFragment).commit();
                        }
                    }
                    break;
                    // Code 2 is accepted and ignored.
                    case 2:
                        break;
                    case 3:
                        activity.showCancelDialog();
                        break;
                    case 4:
                        VidInfo info = (VidInfo) msg.obj;
                        // The result reuses the activity's own launch intent, so the caller gets
                        // its original extras back plus param_vid_info.
                        Intent data = activity.getIntent();
                        data.putExtra("param_vid_info", info);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finishActWithAnim();
                        break;
                    case 5:
                        // The end fragment is removed 300 ms later, and the check is repeated at
                        // that moment in case the screen has started finishing.
                        MainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.endFragment != null
                                        && !activity.isFinishing()) {
                                    activity.getSupportFragmentManager().beginTransaction()
                                            .remove(activity.endFragment).commit();
                                }
                            }
                        }, 300L);
                        // Runs immediately, not after the delay. The track reaches the current
                        // fragment only for music launches whose download succeeded.
                        if (activity.pendingAction != null && activity.gatherMusic != null) {
                            activity.pendingAction.run();
                            activity.pendingAction = null;
                        }
                        break;
                    case 6:
                        // The end fragment appears at once, and the recorder underneath is removed
                        // 300 ms later. currentFragment still points to the removed fragment.
                        if (activity.endFragment != null && !activity.isFinishing()) {
                            activity.getSupportFragmentManager().beginTransaction()
                                    .show(activity.endFragment).commit();

                        }
                        MainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.currentFragment != null
                                        && !activity.isFinishing()) {
                                    activity.getSupportFragmentManager().beginTransaction()
                                            .remove(activity.currentFragment).commit();
                                }
                            }
                        }, 300L);
                        break;
                    case 7:
                        // Delete prompt: confirming throws away the take and starts a new
                        // recording.
                        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(
                                activity);
                        builder.setMessage(R.string.del_vid);
                        builder.setPositiveButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        activity.hideSoftInput();
                                        // Going back to stage 1 turns pausing on home or
                                        // screen-off back on. The new fragment is always a
                                        // ShortVidFra, whatever paramType is.
                                        activity.stage = 1;
                                        activity.currentFragment = ShortVidFra
                                                .newInstance(activity.paramType,
                                                        activity.from,
                                                        activity.shortVideoTag,
                                                        activity.battleTitle,
                                                        activity.gatherMusic, activity.activityBean);
                                        if (!activity.isFinishing()) {
                                            activity.getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .add(R.id.layout_root,
                                                            activity.currentFragment)
                                                    .commit();
                                        }
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both this button and the dismiss listener clear the
                                        // field, so it is null however the prompt closes.
                                        activity.deleteDialog = null;
                                    }
                                });
                        activity.deleteDialog = builder.create();
                        activity.deleteDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        activity.deleteDialog = null;
                                    }
                                });
                        activity.deleteDialog.show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showCancelDialog() {
        // Skips the call when a cancel prompt is already on screen, so repeated back presses never
        // stack dialogs.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            return;
        }
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.cancel_recording));
        builder.setPositiveButton(getString(R.string.recoder_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reportRecordAction(2) and clearing RecordBattleManager happen before the
                        // activity finishes.
                        if (currentFragment != null) {
                            currentFragment.reportRecordAction(2);
                        }
                        RecordBattleManager.getInstance().clear();
                        ShortVideoRecorderActivity.this.finishActWithAnim();
                    }
                });
        builder.setNegativeButton(getString(R.string.recoder_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismiss listener below also nulls the field, so later calls build a
                        // fresh dialog either way.
                        cancelDialog.dismiss();
                        cancelDialog = null;
                    }
                });
        cancelDialog = builder.create();
        cancelDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelDialog = null;
                    }
                });
        // Shown only after the dismiss listener is attached, so any dismissal clears cancelDialog.
        cancelDialog.show();
    }
}
