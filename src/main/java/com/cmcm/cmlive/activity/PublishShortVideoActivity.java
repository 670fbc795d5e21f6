/*
 * Hosts the short-video publish page. launch packs the video, draft and source extras, parseIntent
 * copies them into fields, and onCreate repackages them as arguments for one
 * PublishShortVideoFragment shown in fl_container. showEditFragment and bindAccount rebuild those
 * arguments and redisplay the same fragment. The activity also serves the fragment: the edit
 * helper of the generate task tagged by videoId, the music description, the drafts guide popup and
 * back handling. onDestroy deletes the generated output file unless an upload was requested or the
 * fragment's deletePublishFile flag is set.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.cm.common.io.FileUtils;
import com.cmcm.cmlive.activity.fragment.EditBaseFra;
import com.cmcm.cmlive.activity.fragment.PublishShortVideoFragment;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.cmlive.activity.popwindow.PosterGuidePopWindow;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.PermissionUtil;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.meicam.nvcheez.draft.model.BaseModel;
import com.meicam.nvcheez.music.MusicInfo;
import com.meicam.nvcheez.utils.TimelineData;

public class PublishShortVideoActivity extends BaseActivity implements IMusicInfo {

    private boolean isSdk;
    private int fromType; //跳转来源
    private String paramSource;
    private String shortVideoTag;
    public String videoId;
    /** The publish page's generate-task tag ("<millis>_<task hash>"). */
    public String publishId;
    private String publishDraftLogPath;
    private String draftId;
    /**
     * Built lazily by getMusicInfo and refreshed on every call.
     */
    private SongSelectFra.MusicInfo musicInfo;
    public AddActRes activityBean=null;
    /**
     * The fragment last shown; onBackPressed branches on its type.
     */
    private EditBaseFra currentFragment;
    private boolean fromLibrary = false;
    private PublishShortVideoFragment fragment;
    private int sourceFromCode;
    private BaseModel.DuetInfo duetInfo;
    public int counter = 0;
    /**
     * parseIntent replaces the -1 with the extra, or with 0 when the extra is absent.
     */
    public int publishPermission = -1;
    private boolean readDraft;

    /**
     * Always starts a read-draft launch with from = 0, isSdk false and no activity bean, music or
     * duet data. The start goes through PermissionUtil with its REQUIRED_PERMISSIONS list rather
     * than startActivity.
     */
    public static void launch(String source, Activity activity, String shortVideoTag, String videoId, String publishDraftLogPath, String draftID, int fromCode) {
        Intent intent = new Intent(activity, PublishShortVideoActivity.class);
        intent.putExtra("param_source", source);
        intent.putExtra("from", 0);
        intent.putExtra("shortVideoTag", shortVideoTag);
        intent.putExtra("activity_bean", (Parcelable) null);
        intent.putExtra("ID", videoId);
        intent.putExtra("param_music_info", (Parcelable) null);
        intent.putExtra("key_from_library", false);
        intent.putExtra("isSdk", false);
        intent.putExtra("publish_draft_log_path", publishDraftLogPath);
        intent.putExtra("draft_id", draftID);
        intent.putExtra("param_duet_user_info" , (Parcelable) null);
        intent.putExtra("param_read_draft", true);
        intent.putExtra("source_from", fromCode);
        PermissionUtil.startActivityWithPermissions(activity, intent, PermissionUtil.REQUIRED_PERMISSIONS);
    }

    @Override
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            paramSource = intent.getStringExtra("param_source");
            // Defaults to true only when the extra is absent; launch always sends false.
            isSdk = intent.getBooleanExtra("isSdk", true);
            fromType = intent.getIntExtra("from", -1);
            sourceFromCode = intent.getIntExtra("source_from", 0);
            publishPermission = intent.getIntExtra("key_publish_permission", 0);
            draftId = intent.getStringExtra("draft_id");
            duetInfo = intent.getParcelableExtra("param_duet_user_info");
            shortVideoTag = intent.getStringExtra("shortVideoTag");
            videoId = intent.getStringExtra("ID");
            publishDraftLogPath = intent.getStringExtra("publish_draft_log_path");
            fromLibrary = intent.getBooleanExtra("key_from_library", false);
            readDraft = intent.getBooleanExtra("param_read_draft", false);
            activityBean = intent.getParcelableExtra("activity_bean");
            musicInfo = intent.getParcelableExtra("param_music_info");
        }
        return super.parseIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_publish_short_video);
        // The fields must be filled before the bundle below copies them.
        parseIntent();
        if(fragment == null) {
            fragment = PublishShortVideoFragment.newInstance();
        }
        if(fragment != null){
            Bundle bundle =new Bundle();
            bundle.putString("ID",videoId);
            bundle.putString("param_source", paramSource);
            bundle.putString("publish_draft_log_path", publishDraftLogPath);
            bundle.putString("draft_id", draftId);
            bundle.putParcelable("param_duet_user_info", duetInfo);
            bundle.putInt("source_from", sourceFromCode);
            bundle.putInt("from", fromType);
            bundle.putInt("key_publish_permission", publishPermission);
            bundle.putBoolean("key_from_library", fromLibrary);
            bundle.putBoolean("isSdk", isSdk);
            bundle.putBoolean("param_read_draft", readDraft);
            // The tag and activity bean are added only when present, so the fragment sees absent
            // keys rather than empty or null values.
            if (!TextUtils.isEmpty(shortVideoTag)) {
                bundle.putString("shortVideoTag", shortVideoTag);
            }
            if (activityBean != null) {
                bundle.putParcelable("activity_bean", activityBean);
            }
            fragment.setArguments(bundle);
        }

        showFragment(fragment);

        // A VmPolicy built with no detect calls detects nothing, so this replaces any process-wide
        // VM policy set earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public final void showFragment(EditBaseFra editBaseFra) {
        if (isFinishing()) {
            return;
        }

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace drops whatever fragment is in fl_container. currentFragment only moves once
            // commit returns without throwing; any exception, such as a commit after state was
            // saved, is printed and ignored.
            transaction.replace(R.id.fl_container, editBaseFra);
            transaction.commit();
            currentFragment = editBaseFra;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final MediaEditHelper getMediaEditHelper() {
        ShortVideoGenerateManager generateManager = ShortVideoGenerateManager.getInstance();
        // The generate task is looked up with videoId as its tag; no task gives a null helper.
        ShortVideoGenerateManager.GenerateTask task = generateManager.findTaskByTag(videoId);
        return task == null ? null : task.getEditHelper();
    }

    /**
     * Shows the publish fragment again and records whether a cover was chosen. Its arguments are
     * rebuilt from the fields with the same keys as onCreate, except the duet info and the
     * read-draft flag.
     */
    public final void showEditFragment(boolean coverSelected) {
        currentFragment = fragment;
        fragment.coverSelected = coverSelected;
        if(fragment != null){
            Bundle bundle =new Bundle();
            bundle.putString("ID",videoId);
            bundle.putString("param_source", this.paramSource);
            bundle.putString("publish_draft_log_path", publishDraftLogPath);
            bundle.putString("draft_id", draftId);
            bundle.putInt("source_from", sourceFromCode);
            bundle.putInt("from", fromType);
            bundle.putInt("key_publish_permission", publishPermission);
            bundle.putBoolean("key_from_library", fromLibrary);
            bundle.putBoolean("isSdk", isSdk);

            if (!TextUtils.isEmpty(shortVideoTag)) {
                bundle.putString("shortVideoTag", shortVideoTag);
            }
            if (activityBean != null) {
                bundle.putParcelable("activity_bean", activityBean);
            }
            fragment.setArguments(bundle);

            showFragment(currentFragment);
        }

    }

    public final void bindAccount(AccountInfo account) {
        // Hands the account to the publish fragment as pendingAccount and redisplays it with
        // rebuilt arguments, as showEditFragment does.
        currentFragment = fragment;
        // The keyboard is kept hidden on entry and the window resizes when it appears; this is set
        // before showKeyboardDelayed is called.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        fragment.pendingAccount = account;
        fragment.showKeyboardDelayed();
        if(fragment != null){
            Bundle bundle =new Bundle();
            bundle.putString("ID",videoId);
            bundle.putString("param_source", paramSource);
            bundle.putString("publish_draft_log_path", publishDraftLogPath);
            bundle.putString("draft_id", draftId);
            bundle.putInt("source_from", sourceFromCode);
            bundle.putInt("from", fromType);
            bundle.putInt("key_publish_permission", publishPermission);
            bundle.putBoolean("key_from_library", fromLibrary);
            bundle.putBoolean("isSdk", isSdk);

            if (!TextUtils.isEmpty(shortVideoTag)) {
                bundle.putString("shortVideoTag", shortVideoTag);
            }
            if (activityBean != null) {
                bundle.putParcelable("activity_bean", activityBean);
            }
            fragment.setArguments(bundle);

            showFragment(currentFragment);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletion needs all of these: the task has an edit helper with a non-empty output path,
        // its state is at or past STATE_FILE_GENERATED, deletePublishFile is false and no upload
        // was requested.
        if (fragment != null) {
            // remove the generated output file when it was not published
            if (fragment.generateTask != null && fragment.generateTask.getEditHelper() != null
                    && !TextUtils.isEmpty(fragment.generateTask.getEditHelper().getOutputPath())
                    && fragment.generateTask.getState() >= ShortVideoGenerateManager.GenerateTask.STATE_FILE_GENERATED && !fragment.deletePublishFile && !fragment.generateTask.isUploadRequested()) {
                FileUtils.deleteFile(fragment.generateTask.getEditHelper().getOutputPath());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open secondary editor (any EditBaseFra other than the publish fragment) with dirty
        // set gets onPrepare and the activity stays; a clean one finishes. Otherwise, including
        // while finishing, the publish fragment gets onPrepare and then the activity finishes.
        if(!isFinishing() && currentFragment != null && !(currentFragment instanceof PublishShortVideoFragment)) {
            if(currentFragment.dirty){
                currentFragment.onPrepare();
            }else{
                finish();
            }
        } else {
            if (fragment != null) {
                fragment.onPrepare();
            }
            finish();
        }
    }

    @Override
    public final SongSelectFra.MusicInfo getMusicInfo() {
        if (musicInfo ==null){
            musicInfo = new SongSelectFra.MusicInfo();
        }
        // Source codes 4100 and -4100 take the music from the duet info, cover included. Any other
        // code reads the global TimelineData music without a cover. The name joins title and
        // artist, e.g. "Rain" by "Nova" gives "Rain-Nova". The same object is reused, so when the
        // source is null the values from an earlier call or from the intent stay.
        if (sourceFromCode == 4100 || sourceFromCode == -4100){
            if (duetInfo != null) {
                musicInfo.setMusicId(duetInfo.getMusicId());
                musicInfo.setName(duetInfo.getMusicTitle() + "-" + duetInfo.getMusicArtist());
                musicInfo.setMusicType(duetInfo.getMusicType());
                musicInfo.setCover(duetInfo.getMusicCover());
            }
        }else {
            MusicInfo musicInfo1 =TimelineData.instance().getMusicInfo();
            if (musicInfo1!=null){
                musicInfo.setMusicId(musicInfo1.getMusicId());
                musicInfo.setName(musicInfo1.getTitle() + "-" + musicInfo1.getArtist());
                musicInfo.setMusicType(musicInfo1.getMusicType());
            }
        }
        return musicInfo;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus gain the guide needs the show_drafts_toast flag (default true), a live host
        // activity and an attached fragment. The flag is saved as false right after showing, so
        // later focus gains skip it.
        if (hasFocus && fragment != null){
            // show the drafts guide once
            if (ConfigManager.getInstance().getBoolean("show_drafts_toast", true)
                    && fragment.act != null
                    && !fragment.act.isFinishing() && !fragment.act.isDestroyed()) {
                if (fragment.isDetached()) {
                    return;
                }
                if (fragment.posterGuidePopWindow == null && !fragment.isDetached()) {
                    // Created lazily and reused. It drops below draftView shifted 10 px left, and
                    // message 1004343 is posted to posterHandler 2 seconds later.
                    fragment.posterGuidePopWindow = new PosterGuidePopWindow(fragment.act, R.layout.pop_guide_no_img_down1, false);
                }
                fragment.posterGuidePopWindow.setDescription(fragment.act.getResources().getString(R.string.drafts_popwindow_toast));
                fragment.posterGuidePopWindow.showAsDropDown(fragment.draftView, -10, 0);
                ConfigManager.getInstance().saveBoolean("show_drafts_toast", false);
                fragment.posterHandler.sendEmptyMessageDelayed(1004343, 2000L);
                return;
            }
        }else if (!hasFocus && fragment != null){
            // Losing focus, e.g. to a dialog or another window, dismisses the guide.
            fragment.dismissPosterGuide();
        }
    }
    public final void increment() {
        this.counter++;
    }
}
