/*
 * Guide screen that loads the first page of tracks in onCreate, selects the first track, and shows
 * its cover with an action button. Pressing the button selects the current music again through
 * musicPlayPresenter and reports a "shorts_bodydance_bgm" event. The skip view, shown only when
 * cloud config allows it, stops playback and opens DanceMusicActivity with the same tag, battle
 * title and activity bean. Loading and content callbacks switch the root layout's visibility, and
 * a result code of 3 from a started activity replaces this screen with the music list.
 */
package com.cmcm.bodydance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bean.WrapListBean;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.PermissionUtil;

public class DanceMusicGuideActivity extends BaseDanceMusicActivity {

    private RoundImageView coverImage;
    private TextView actionButton;
    private RelativeLayout rootLayout;
    private View skipView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance_guide_music);
        initViews();
        setBackClickListener();
        startAlphaAnimation();
        initAnimators();
        // The first page is requested once per creation, directly and without the autoRefresh gate
        // that DanceMusicActivity uses.
        onRetryNetwork();

    }

    @Override
    protected final void onRetryNetwork() {
        if (danceMusicPresenter != null) {
            danceMusicPresenter.requestData(true);
        }
    }

    /**
     * Uses launch type 3.
     */
    public  static  void launch(Context context){
        PermissionUtil.startActivityWithPermissions(context, buildIntent(context,3),
                PermissionUtil.cameraMicrophonePermissions);
    }
    public  static  void launchWithTag(Context context,String tag){
        Intent intent = getBaseIntent(context, DanceMusicGuideActivity.class,(byte) 1);
        intent.putExtra("shortVideoTag",tag);
        PermissionUtil.startActivityWithPermissions(context, intent,
                PermissionUtil.cameraMicrophonePermissions);
    }

    public static void launchWithBattle(Context context, String tag, String title,AddActRes bean) {
        Intent intent = new Intent(context, DanceMusicGuideActivity.class);
        intent.putExtra("shortVideoTag", tag);
        intent.putExtra("battleTitle", title);
        intent.putExtra("activity_bean",bean);
        PermissionUtil.startActivityWithPermissions(context, intent,
                PermissionUtil.cameraMicrophonePermissions);
    }

    public static Intent buildIntent(Context context, int type) {
        return getBaseIntent(context, DanceMusicGuideActivity.class, (byte) type);
    }


    @Override
    protected final void initViews() {
        super.initViews();
        rootLayout = (RelativeLayout) findViewById(R.id.body_dance_guide_root);
        coverImage = (RoundImageView) findViewById(R.id.riv_music_cover);
        // The default cover is shown until showMusicInfo loads the track image.
        coverImage.loadImage("",R.drawable.live_shootvideo_recording_music_cover_default);
        coverImage.setBorder(DimenUtils.dpToPx(1.0f), Color.parseColor("#000000"));
        actionButton = (TextView) findViewById(R.id.tv_top_music_btn);
        actionButton.setOnClickListener(this);
        skipView = findViewById(R.id.iv_skip);
        // The skip view is visible and clickable only when CloudConfigDefine.isDanceSkip() is
        // true.
        if (CloudConfigDefine.isDanceSkip()) {
            skipView.setVisibility(View.VISIBLE);
            skipView.setOnClickListener(this);
        } else {
            skipView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, so an id it also knows runs both handlers.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_top_music_btn:
                // Without network the user gets a toast and no track is selected.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.body_dance_network_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (musicPlayPresenter != null && music != null) {
                    musicPlayPresenter.selectMusic(music);
                    // isnew is 2 once "config_show_bodydance_guide" has been saved true, which the
                    // skip path does, and 1 otherwise.
                    new BaseTracerImpl("shorts_bodydance_bgm").put("bgm", music.getIndex()).put("action", 2).put("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1).report();
                }
                break;
            case R.id.iv_skip:
                // Playback is stopped and this screen finished before the list opens, and the
                // guide is then marked as seen.
                stopPlayback();
                finish();
                DanceMusicActivity.launchWithBattle(DanceMusicGuideActivity.this,shortVideoTag,battleTitle,activityBean);
                ConfigManager.getInstance().saveBoolean("config_show_bodydance_guide", true);
                break;
        }
    }

    @Override
    public final void showMusicInfo(DanceMusicBean music) {
        super.showMusicInfo(music);
        if(music != null && coverImage != null) {
            if(musicNameView == null) {
                return;
            }
            coverImage.loadImage(music.getImage(),R.drawable.live_shootvideo_recording_music_cover_default);
        }
    }

    @Override
    public void showContentLayout(WrapListBean wrapListBean,boolean clearList) {
        if (rootLayout != null && rootLayout.getVisibility() != View.VISIBLE) {
            rootLayout.setVisibility(View.VISIBLE);
        }
        if (wrapListBean != null && wrapListBean.getList() != null && wrapListBean.getList().size() > 0) {
            DanceMusicBean danceMusicBean = (DanceMusicBean) wrapListBean.getList().get(0);
            if (musicPlayPresenter != null) {
                musicPlayPresenter.selectMusic(danceMusicBean);
            }
        }
    }

    @Override
    public void hideContentLayout() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoadingLayout(boolean firstLoad) {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
        showLoading();
    }

    @Override
    public void hideLoadingLayout() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        }
        hideLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code returning result 3 swaps this screen for the music list.
        if(resultCode == 3){
            finish();
            DanceMusicActivity.launch(this);
        }
    }

    @Override
    public final void onMusicLoaded(boolean show, DanceMusicBean music) {
        if (show && actionButton != null && music != null && music.equals(DanceMusicGuideActivity.this.music)) {
            actionButton.setText(getString(R.string.body_dance_guide_reload));
        } else {
            actionButton.setText(getString(R.string.dance_music_check));
        }
    }
}
