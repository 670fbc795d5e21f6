/*
 * Runs a two-step short video flow: a choosing fragment is shown first, and a cutting fragment is
 * added over it when the RecordHandler gets a message of what 2 carrying an Info. onCreate reads
 * the launch extras through parseIntent, and the "from" value sets the static recording limits on
 * ShortCutVideoManager before the chooser is shown. The state field tracks the visible step. From
 * the cut step, a back press or a message of what 1 removes the cut fragment and shows the chooser
 * again. Type, tag and from are kept across recreation in the saved instance bundle.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.cmcm.cmlive.activity.fragment.ChooseVidFra;
import com.cmcm.cmlive.activity.fragment.CutVidFra;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortCutVideoManager;

import java.io.Serializable;
import java.util.ArrayList;

public class ShortVideoCutActivity extends BaseActivity {
    public static final String CLASS_NAME = ShortVideoCutActivity.class.getCanonicalName();

    private CutVidFra cutFragment = null;
    private ChooseVidFra chooseFragment = null;
    private FragmentTransaction transaction;
    public RecordHandler recordHandler = new RecordHandler();
    public String videoTag;
    public String battleTitle;
    // 1 while the choose fragment is shown, 2 while the cut fragment is shown
    private int state = 0;
    public String from = "from_main";
    public String source;
    public int type = 1;
    public boolean localVideo;
    /**
     * Read from the "param_maxtime" extra and only used for the recording limit when not launched
     * from main.
     */
    private long maxTime = 0l;
    public int videoWidth = 0;
    public int videoHigh = 0;
    public GatherMusicBean gatherMusic;
    public AddActRes activityBean;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortvideo_cut);

        parseIntent();

        if (!from.equalsIgnoreCase("from_main")) {
            // Integer division by one million truncates, so a maxTime of 15,000,000 yields 15, and
            // any value under 1,000,000, including the default 0, yields 0.
            ShortCutVideoManager.recordLimitMs = (maxTime / 1000 / 1000);
            ShortCutVideoManager.minDurationMs = 1000;
        } else {
            // The main flow ignores maxTime and uses fixed limits of 17000 and 4000.
            ShortCutVideoManager.recordLimitMs = 17 * 1000;
            ShortCutVideoManager.minDurationMs = 4000;
        }

        // Passing false skips the removal branch, since no cut fragment exists yet.
        switchFragment(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so these values replace the ones parseIntent read but
        // do not change the limits onCreate already set.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("param_type");
            videoTag = savedInstanceState.getString("shortVideoTag");
            from = savedInstanceState.getString("param_from");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putInt("param_type", type);
            savedInstanceState.putString("param_from", from);
            // The tag is only stored when present; getString then returns null for the missing
            // key, so a null tag round-trips.
            if (videoTag != null) {
                savedInstanceState.putString("shortVideoTag", videoTag);
            }
        }
    }

    @Override
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Type defaults to 1 and maxTime to 0 when the extras are absent.
            type = intent.getIntExtra("param_type", 1);
            localVideo = intent.getBooleanExtra("param_local_video", false);
            videoTag = intent.getStringExtra("shortVideoTag");
            battleTitle = intent.getStringExtra("battleTitle");
            source = intent.getStringExtra("param_source");
            from = intent.getStringExtra("param_from");
            maxTime = intent.getLongExtra("param_maxtime", 0l);
            videoWidth = intent.getIntExtra("param_videowidth", 0);
            videoHigh = intent.getIntExtra("param_videohigh", 0);
            gatherMusic = (GatherMusicBean) intent.getSerializableExtra("gather_music");
            activityBean = intent.getParcelableExtra("activity_bean");

        }
        return super.parseIntent();
    }

    /**
     * Always sends "from_main", so the fixed 17000 and 4000 limits apply, and marks the video as
     * local.
     */
    public static void startLocalVideo(String source, Context context, String videoTag, String battleTitle,GatherMusicBean gatherMusic,AddActRes addActRes) {
        Intent intent = new Intent(context, ShortVideoCutActivity.class);
        intent.putExtra("param_type", 1);
        intent.putExtra("param_local_video", true);
        if (videoTag != null) {
            intent.putExtra("shortVideoTag", videoTag);
        }
        if (battleTitle != null) {
            intent.putExtra("battleTitle", battleTitle);
        }
        if ( gatherMusic != null){
            intent.putExtra("gather_music",gatherMusic);
        }
        if ( addActRes != null){
            intent.putExtra("activity_bean" ,addActRes);

        }
        intent.putExtra("param_from", "from_main");
        intent.putExtra("param_source", source);

        context.startActivity(intent);
    }

    public static void startFromEdit(String source, Context context, long maxTime, int width, int high) {
        Intent intent = new Intent(context, ShortVideoCutActivity.class);
        intent.putExtra("param_source", source);
        intent.putExtra("param_from", "from_edit");
        intent.putExtra("param_maxtime", maxTime);
        intent.putExtra("param_videowidth", width);
        intent.putExtra("param_videohigh", high);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With true, the cut fragment is removed and dropped before the chooser is shown again; with
     * false only the chooser is shown.
     */
    private void switchFragment(boolean custompuzzle) {
        if (custompuzzle) {
            if (cutFragment != null) {
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                ft.remove(cutFragment);
                ft.commit();
                if (cutFragment != null) {
                    cutFragment.onDestroy();
                    cutFragment = null;
                }
            }
        }
        // Nothing is committed while finishing, and state then stays unchanged.
        if (!this.isFinishing()) {
            transaction = this.getSupportFragmentManager().beginTransaction();
            if (chooseFragment == null) {
                // Looking up by tag reuses a chooser the fragment manager restored after
                // recreation, instead of adding a second one.
                chooseFragment = (ChooseVidFra) this.getSupportFragmentManager().findFragmentByTag("choose_vid_fra");
            }
            if (chooseFragment == null) {
                chooseFragment = ChooseVidFra.newInstance();
                transaction.add(R.id.layout_root, chooseFragment, "choose_vid_fra");
            }
            // Every known fragment is hidden first, so only the chooser ends up visible.
            hideFragments(transaction);
            transaction.show(chooseFragment);
            transaction.commit();
            state = 1;
        }
    }

    private void hideFragments(
            FragmentTransaction transaction) {
        if (chooseFragment != null) {
            transaction.hide(chooseFragment);
        }
        if (cutFragment != null) {
            transaction.hide(cutFragment);
        }
    }

    public void onBackPressed() {
        switch (state) {
            case 1:
                finish();
                break;
            case 2:
                switchFragment(true);
                break;
            // State 0 occurs only if the first switchFragment ran while finishing; back is then
            // ignored.
            default:
                break;
        }
    }

    /**
     * Carries the chosen video data from the message to CutVidFra.newInstance.
     */
    public static class Info implements Serializable {
        public long time;
        public ArrayList<String> sor;
        public String path;

        public int width;
        public int high;
    }

    public class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    switchFragment(true);
                    break;
                }
                case 2: {
                    // msg.obj must be an Info, otherwise the cast throws.
                    Info info = (Info) msg.obj;
                    if (!ShortVideoCutActivity.this.isFinishing()) {
                        cutFragment = CutVidFra.newInstance(info);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // The cut fragment is added to the same container without a tag and
                        // without hiding the chooser, so it is held only in cutFragment.
                        ft.add(R.id.layout_root, cutFragment);
                        ft.commit();
                        state = 2;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
