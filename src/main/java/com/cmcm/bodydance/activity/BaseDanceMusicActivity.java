/*
 * Base screen for dance-music pages. It reads a tag, a battle title and an activity bean from the
 * launching intent, creates the music-play and dance-music presenters, and subscribes to EventBus
 * so a finish event can close it. Views, the background cross-fade and the cover animators exist
 * only once initViews, startAlphaAnimation and initAnimators have been called, so the pause,
 * resume and teardown paths null-check each animator. Lifecycle callbacks drive playback: resume
 * restarts music when the presenter has autoPlay set, pause and back pause it, and destroy
 * detaches the presenter and cancels the animators. Of the list-display callbacks, only the error
 * ones do any work.
 */
package com.cmcm.bodydance.activity;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bean.WrapListBean;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.bodydance.presernter.DanceMusicPresenter;
import com.cmcm.bodydance.presernter.MusicPlayPresenter;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.view.presenter.NoNetViewPresenter;

import de.greenrobot.event.EventBus;

public class BaseDanceMusicActivity extends BaseActivity implements View.OnClickListener,
        IListDisplay {

    public String shortVideoTag;
    public String battleTitle;

    public AddActRes activityBean;

    /**
     * Set only by showMusicInfo; the back-button report is skipped while this is null.
     */
    protected DanceMusicBean music;

    /**
     * The two stacked backgrounds whose alphas always sum to 1 while the cross-fade runs.
     */
    private View bgView1;
    private View bgView2;

    protected View coverLayout;

    protected TextView musicNameView;

    protected MusicPlayPresenter musicPlayPresenter;

    protected DanceMusicPresenter danceMusicPresenter;

    private ObjectAnimator scaleAnimator;

    private ObjectAnimator rotationAnimator;

    private ObjectAnimator alphaAnimator;

    /**
     * One-shot flag: when true, the next onResume clears it and skips auto-resuming playback.
     */
    public boolean skipResume;
    private NoNetViewPresenter noNetPresenter;
    // 无网络界面
    private View noNetView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicPlayPresenter = new MusicPlayPresenter(this);
        danceMusicPresenter = new DanceMusicPresenter(this);
        parseIntent();
        // Must stay paired with the unregister in onDestroy, or the bus keeps a reference to a
        // finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            shortVideoTag = intent.getStringExtra("shortVideoTag");
            battleTitle = intent.getStringExtra("battleTitle");
            activityBean = intent.getParcelableExtra("activity_bean");
        }
        // Extras are read before the base class parses, and the base class's result is returned
        // unchanged.
        return super.parseIntent();
    }

    /**
     * Needs a layout containing all these ids, because each lookup is dereferenced or cast without
     * a null check.
     */
    protected void initViews() {
        bgView1 = findViewById(R.id.iv_bg1);
        bgView2 = findViewById(R.id.iv_bg2);
        musicNameView = findViewById(R.id.tv_music_name);
        coverLayout = findViewById(R.id.rl_cover_layout);
        ((TextView) findViewById(R.id.tv_title)).setTextColor(
                Color.parseColor("#FF333333"));
        ((TextView) findViewById(2131300901)).setTextColor(
                Color.parseColor("#FFFFFF"));

        noNetView = findViewById(R.id.ll_no_network);
        // The no-network view starts hidden; showErrorLayout reveals it through the presenter.
        noNetView.setVisibility(View.GONE);
        noNetPresenter = new NoNetViewPresenter(noNetView);
        noNetPresenter.init();
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重试
                onRetryNetwork();

            }
        });
    }

    protected void onRetryNetwork() {

    }

    protected final void setBackClickListener() {
        // The click lands in onClick, whose iv_back case handles going back and reporting.
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    protected final void startAlphaAnimation() {
        // Animates bgView1 from 1 to 0 over 1500 ms, then reverses forever, so one full fade out
        // and in takes 3000 ms.
        alphaAnimator = ObjectAnimator.ofFloat(bgView1, "alpha", 1f, 0f)
                .setDuration(1500);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.start();

        // 两张背景图交替淡入淡出
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                bgView1.setAlpha(alpha);
                // bgView2 gets the complement: at an animated value of 0.3, bgView1 is 0.3 and
                // bgView2 is 0.7.
                bgView2.setAlpha(1 - alpha);
            }
        });
    }

    /**
     * 初始化封面的旋转和缩放动画
     */
    protected final void initAnimators() {
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", 0, 360f);
        // Without a cover layout, no animator is built and the fields stay null, which every later
        // caller tolerates.
        if (coverLayout != null) {
            rotationAnimator = ObjectAnimator.ofPropertyValuesHolder(coverLayout,
                    rotation).setDuration(3000);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        }

        // Keyframe fractions are fractions of the 3000 ms cycle: 0.125 is 375 ms (scale 1.02),
        // 0.1875 is 562.5 ms (1.08), then 0.19 is 570 ms (back to 1). This gives a quick pulse
        // that swells and snaps back.
        Keyframe kf0 = Keyframe.ofFloat(0, 1);
        Keyframe kf1 = Keyframe.ofFloat(0.125f, 1.02f);
        Keyframe kf2 = Keyframe.ofFloat(0.1875f, 1.08f);
        Keyframe kf3 = Keyframe.ofFloat(0.19f, 1f);

        // The same pulse repeats half a cycle later, at 1875, 2062.5 and 2070 ms, so the cover
        // beats twice per full rotation.
        Keyframe kf4 = Keyframe.ofFloat(0.5f, 1f);
        Keyframe kf5 = Keyframe.ofFloat(0.625f, 1.02f);
        Keyframe kf6 = Keyframe.ofFloat(0.6875f, 1.08f);
        Keyframe kf7 = Keyframe.ofFloat(0.69f, 1f);

        Keyframe kf8 = Keyframe.ofFloat(1, 1f);

        // The X and Y scales share the same keyframes, so the cover scales uniformly.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX",
                kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7, kf8);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY",
                kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7, kf8);

        if (coverLayout != null) {
            scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(coverLayout,
                    scaleX, scaleY).setDuration(3000);
            scaleAnimator.setInterpolator(new LinearInterpolator());
            scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
    }

    public final void pauseAnimations() {
        if (scaleAnimator != null) {
            scaleAnimator.pause();
        }
        if (rotationAnimator != null) {
            rotationAnimator.pause();
        }
    }

    /**
     * Calls start on each animator that initAnimators created. Before initAnimators both fields
     * are null and nothing happens.
     */
    public final void resumeAnimations() {
        if (scaleAnimator != null) {
            scaleAnimator.start();
        }
        if (rotationAnimator != null) {
            rotationAnimator.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A subclass sets skipResume to suppress a single resume, and the flag is cleared here so
        // the following resumes behave normally.
        if (skipResume) {
            skipResume = false;
            return;
        }
        if (musicPlayPresenter != null) {
            // Playback resumes only when the presenter's autoPlay flag is set.
            if (musicPlayPresenter.autoPlay) {
                musicPlayPresenter.resumePlayback();
            }
        }
    }

    public void onPlayStateChanged(boolean shouldDisplayAsActive) {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (musicPlayPresenter != null) {
            musicPlayPresenter.pausePlayback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (musicPlayPresenter != null) {
            // Clears the presenter's video holder callback and its activity reference so the
            // presenter no longer calls back into or holds this destroyed activity.
            MusicPlayPresenter presenter = musicPlayPresenter;
            presenter.videoHolder.setCallback(null);
            presenter.activity = null;
        }

        // Infinite animators are cancelled here, since otherwise they would keep running on views
        // that are gone.
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
        }
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }

        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        EventBus.getDefault().unregister(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back: {
                // onBackPressed runs first, stopping playback and releasing the data manager; the
                // report is sent afterwards only if a music item was shown.
                onBackPressed();
                if (music == null) {
                    return;
                }
                // isnew is reported as 2 when config_show_bodydance_guide is true and as 1
                // otherwise, with the default false giving 1.
                new BaseTracerImpl("shorts_bodydance_bgm")
                        .put("bgm", music.getIndex())
                        .put("action", 4)
                        .put("isnew", ConfigManager.getInstance()
                                .getBoolean("config_show_bodydance_guide", false) ? 2 : 1
                        )
                        .report();
                break;
            }
            default:
                break;
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method name; the activity finishes
     * and the shared data manager is released.
     */
    public void onEventMainThread(ShortVidFra.FinishSelfEvent event) {
        if (event != null) {
            finish();
            BodyDanceDataManager.getInstance().release();
        }
    }

    public void onMusicLoaded(boolean isView, DanceMusicBean music) {

    }

    /**
     * Nothing is stored if either the music or the name view is null, so a call before initViews
     * leaves music unset.
     */
    public void showMusicInfo(DanceMusicBean music) {
        if (music == null) {
            return;
        }
        if (musicNameView == null) {
            return;
        }

        this.music = music;
        musicNameView.setSingleLine();
        musicNameView.setText(music.getName());
        // Selecting the single-line view is what allows a marquee, if the layout sets ellipsize to
        // marquee, to scroll a long name.
        musicNameView.setSelected(true);
    }

    @Override
    public void onBackPressed() {
        stopPlayback();
        super.onBackPressed();
    }

    /**
     * Releases the shared BodyDanceDataManager before pausing the presenter; both onBackPressed
     * and onClick reach this through the back path.
     */
    public final void stopPlayback() {
        BodyDanceDataManager.getInstance().release();
        if (musicPlayPresenter != null) {
            musicPlayPresenter.pausePlayback();
        }
    }

    public void pauseAnimationsSafely() {
        // Skips the work while the activity is finishing or destroyed, when the animators may
        // already be cancelled in onDestroy.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        pauseAnimations();
    }

    @Override
    public void showContentLayout(WrapListBean data, boolean isFromCache) {

    }

    @Override
    public void showLoadingLayout(boolean headerLoading) {

    }

    @Override
    public void hideLoadingLayout() {

    }

    @Override
    public void showErrorLayout(int type, boolean needCenter) {
        // needCenter chooses the full-screen no-network view; otherwise only a network-error toast
        // appears.
        if (needCenter) {
            // Before initViews there is no presenter, so a centered error shows nothing at all.
            if (noNetPresenter == null) {
                return;
            }
            String tipsStr;
            String btnStr;
            switch (type) {
                // Only type 2 sets the tips and the retry button text; any other type shows the
                // view with whatever tips the presenter already holds.
                case 2:
                    tipsStr = getResources()
                            .getString(R.string.notwork_error);
                    btnStr = getResources().getString(
                            R.string.vcall_host_hint_dialog_button_try);
                    noNetPresenter.setTips(tipsStr, btnStr);
                    break;
                default:
                    break;
            }
            noNetPresenter.show();
        } else {
            showToast(getString(R.string.notwork_error));
        }
    }

    @Override
    public void hideErrorLayout() {
        // Safe to call before initViews; it is a no-op until the presenter exists.
        if (noNetPresenter != null) {
            noNetPresenter.hide();
        }
    }

    @Override
    public void showNoDataLayout() {

    }

    @Override
    public void hideNoDataLayout() {

    }

    @Override
    public void hideContentLayout() {

    }

    /**
     * Empty hook like the other list-display callbacks; subclasses override it when they keep list
     * state.
     */
    public void onDataReset() {

    }
}
