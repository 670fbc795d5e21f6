/*
 * Shows a scrolling list of dance tracks and a horizontal strip of props with a balance, using the
 * danceMusicPresenter and musicPlayPresenter fields inherited from BaseDanceMusicActivity. Each
 * resume sends a MillionDanceMusicListMsg, whose callback makes the first list request only while
 * autoRefresh is set, and a DancePropsMsg whose result fills propsList and shows or hides every
 * props view. Presenter callbacks such as showContentLayout, onPlayStateChanged and onMusicLoaded
 * write into the adapter's public fields and then refresh rows. A guide dialog may show first;
 * once it is gone and props have loaded, a props popup appears under the strip and a DanceHandler
 * message dismisses it three seconds later.
 */
package com.cmcm.bodydance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.bean.WrapListBean;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.adapter.DanceMusicAdapter;
import com.cmcm.bodydance.adapter.DancePropsViewAdapter;
import com.cmcm.bodydance.dialog.DancePropsDialog;
import com.cmcm.bodydance.fragment.BodyDanceFinishFra;
import com.cmcm.bodydance.msg.DanceMusicUnlockResultMsg;
import com.cmcm.bodydance.msg.DancePropsMsg;
import com.cmcm.bodydance.msg.bean.DanceMusicBean;
import com.cmcm.bodydance.msg.bean.DancePropsBean;
import com.cmcm.bodydance.msg.bean.DanceoffPropsBean;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.cmlive.activity.popwindow.PosterGuidePopWindow;
import com.cmcm.letter.view.ui.OnLoadMoreListener;
import com.cmcm.letter.view.ui.WrapContentLinearLayoutManager;
import com.cmcm.milliondance.msg.MillionDanceMusicListMsg;
import com.cmcm.ranking.activity.ListRankingActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.util.PermissionUtil;
import com.torrovex.cmvideo.chat.event.ShareCallBackEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DanceMusicActivity extends BaseDanceMusicActivity implements DancePropsDialog.Callback {
    ImageView danceOffRankButton;
    RecyclerView musicList;
    private DanceMusicAdapter musicAdapter;
    private float ratio = 1.0f;
    private TextView retryView;
    private LinearLayoutManager layoutManager;
    private WrapListBean listBean;
    private ShareDialogFragment shareDialog;
    private boolean autoRefresh = true;
    TextView dailyTasksText;
    RecyclerView propsRecycler;
    DancePropsViewAdapter propsAdapter;
    List<DancePropsBean> propsList = new ArrayList<>();
    boolean showPropsGuide = false;
    private DancePropsDialog propsDialog;
    private PosterGuidePopWindow guidePopWindow;
    private DanceHandler handler;
    /**
     * Holds the activity only through a WeakReference, so a delayed message does not keep a closed
     * screen reachable; a message that arrives after the activity is collected, destroyed or
     * finishing is dropped.
     */
    public static class DanceHandler extends Handler {
        private WeakReference<DanceMusicActivity> activityRef;
        public DanceHandler(DanceMusicActivity activity) {
            activityRef = new WeakReference<DanceMusicActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DanceMusicActivity activity = activityRef.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
            switch (msg.what) {
                case 1003: // dismiss the props guide popup
                    if (activity.guidePopWindow != null) {
                        activity.guidePopWindow.dismiss();
                    }
                    break;
            }

        }
    }

    /**
     * Uses launch type 1 and stores the tag under "shortVideoTag", the same key that
     * launchWithBattle uses.
     */
    public static Intent buildTagIntent(Context context, String tag) {
        Intent intent = getBaseIntent(context, DanceMusicActivity.class, (byte) 1);
        intent.putExtra("shortVideoTag", tag);
        return intent;
    }

    /**
     * The int is narrowed to a byte, so values outside -128..127 wrap; for example 300 becomes 44.
     */
    public static Intent buildIntent(Context context, int type) {
        return getBaseIntent(context, DanceMusicActivity.class, (byte) type);
    }

    public static void launch(Context context) {
        launchWithType(context, 0);
    }

    /**
     * The start goes through PermissionUtil with the camera and microphone permission set.
     */
    public static void launchWithType(Context context, int type) {
        PermissionUtil.startActivityWithPermissions(context, buildIntent(context, type),
                PermissionUtil.cameraMicrophonePermissions);
    }

    public static void launchWithTag(Context context, String tag) {
        PermissionUtil.startActivityWithPermissions(context, buildTagIntent(context, tag),
                PermissionUtil.cameraMicrophonePermissions);
    }

    /**
     * Unlike the other builders this does not use getBaseIntent; it carries the tag, the battle
     * title and the AddActRes bean as plain extras.
     */
    public static void launchWithBattle(Context context, String tag, String title,AddActRes bean) {
        Intent intent = new Intent(context, DanceMusicActivity.class);
        intent.putExtra("shortVideoTag", tag);
        intent.putExtra("battleTitle", title);
        intent.putExtra("activity_bean",bean);
        PermissionUtil.startActivityWithPermissions(context, intent,
                PermissionUtil.cameraMicrophonePermissions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this
        // order has to stay.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dance_music);
        // Clears the BodyDanceDataManager singleton and posts FinishRecorder on EventBus before
        // any view is bound.
        BodyDanceDataManager.getInstance().release();
        EventBus.getDefault().post(new BodyDanceFinishFra.FinishRecorder());
        danceOffRankButton = (ImageView) findViewById(R.id.dance_off_rank);
        danceOffRankButton.setOnClickListener(this);
        musicList = (RecyclerView) findViewById(R.id.recyclerView);
        retryView = (TextView) findViewById(R.id.retry_button);
        dailyTasksText = (TextView) findViewById(R.id.dance_dailyTasks);
        retryView.setOnClickListener(this);
        dailyTasksText.setOnClickListener(this);
        setBackClickListener();
        // musicAdapter is created only when newInstance returns a dialog; the null checks in
        // onMusicLoaded, onPlayStateChanged, onDataReset and onDestroy cover the case where it is
        // not.
        shareDialog = ShareDialogFragment.newInstance(529);
        if (shareDialog != null) {
            musicAdapter = new DanceMusicAdapter(this,musicPlayPresenter, shareDialog);
        }
        RecyclerView.ItemAnimator animator;
        // With change animations off, the frequent notifyItemChanged calls for play and loading
        // state redraw the row in place instead of cross-fading it.
        if ((animator = musicList.getItemAnimator()) instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        layoutManager = new WrapContentLinearLayoutManager(this);
        musicList.setLayoutManager(layoutManager);
        musicList.setAdapter(musicAdapter);
        // This listener only tells the user there is nothing more; the actual paging request is
        // sent by the second listener below.
        musicList.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (danceMusicPresenter != null && !danceMusicPresenter.isHasMore()) {
                    showToast(getString(R.string.dance_music_not_more));
                }
            }
        });
        musicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every onScrolled callback near the bottom calls requestData(false), while the
                // first page comes from requestData(true) in onRetryNetwork.
                if (LoaderMoreHelper.isNearBottom(musicList)) {
                    if (danceMusicPresenter != null) {
                        danceMusicPresenter.requestData(false);
                    }
                }
            }

        });
        initViews();
        propsRecycler = (RecyclerView) findViewById(R.id.item_recyclerView);
        // A horizontal manager with auto-measure lets the props strip size itself to its items.
        LinearLayoutManager propsManager = new LinearLayoutManager(this);
        propsManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        propsManager.setAutoMeasureEnabled(true);
        propsRecycler.setLayoutManager(propsManager);
        // onResume refills this same propsList in place rather than replacing it, then notifies
        // propsAdapter.
        propsAdapter = new DancePropsViewAdapter(this, propsList);
        propsRecycler.setAdapter(propsAdapter);
        startAlphaAnimation();
        initAnimators();
        // 引导气泡
        if (ConfigManager.getInstance().getBoolean("show_danceprops_guide", true)) {
            // The guide dialog shows while "show_danceprops_guide" is true (default true); as its
            // callback, this activity gets onDismissed, which clears propsDialog and then tries
            // the props popup.
            propsDialog = DancePropsDialog.showGuide(this);
            propsDialog.callback = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but the list is reloaded only if autoRefresh is still true, which
        // is the case at first start or after hideContentLayout.
        onRetryNetwork();
        DancePropsMsg propsMsg = new DancePropsMsg(new AsyncActionCallback() {
            @Override
            public void onResult(final int result, final Object obj) {
                // UI updates from the props response are posted through MainThreadHandler.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On result 1 the props views are shown, the list is replaced, the balance
                        // goes to both the text and the adapter, and showPropsGuide only arms the
                        // popup; showContentLayout or onDismissed decides when it appears.
                        if (result == 1) {
                            setPropsVisibility(View.VISIBLE);
                            DanceoffPropsBean bean = (DanceoffPropsBean) obj;
                            // Clearing before addAll means a second resume replaces the props
                            // instead of appending duplicates.
                            if (propsList != null && propsList.size() > 0) {
                                propsList.clear();
                            }
                            propsList.addAll(bean.getPropsBeanList());
                            setDailyTasksText(String.valueOf(bean.getBalance()));
                            propsAdapter.balance = bean.getBalance();
                            propsAdapter.notifyDataSetChanged();
                            showPropsGuide = true;
                        } else {
                            setPropsVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(propsMsg);
    }

    public final void setDailyTasksText(String text){
        dailyTasksText.setText(text);
    }

    /**
     * One visibility value is applied to the balance text, the props strip, the divider, the label
     * and the rank button together. Both drawables get explicit bounds because
     * setCompoundDrawables draws them with the bounds they already have.
     */
    private void setPropsVisibility(int visibility) {
        dailyTasksText.setVisibility(visibility);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.danceoff_cos_icn);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        Drawable drawable2 = ContextCompat.getDrawable(this, R.drawable.danceoff_getcos_icn);
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
        dailyTasksText.setCompoundDrawablePadding(DimenUtils.dpToPx(4.0f));
        dailyTasksText.setCompoundDrawables(drawable, null, drawable2, null);
        propsRecycler.setVisibility(visibility);
        findViewById(R.id.dance_music_line).setVisibility(visibility);
        findViewById(R.id.dance_music_yourprops).setVisibility(visibility);
        danceOffRankButton.setVisibility(visibility);
    }

    @Override
    public final void onMusicLoaded(boolean show, DanceMusicBean bean) {
        if (musicAdapter != null) {
            musicAdapter.loading = show;
            musicAdapter.notifyItemChanged(musicAdapter.targetPosition);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        super.onNewIntent(intent);
    }

    @Override
    public void showContentLayout(WrapListBean wrapListBean,boolean clearList) {
        listBean = wrapListBean;
        musicAdapter.shareUrl = listBean.getShareUrl();
        musicAdapter.shareText = listBean.getShareText();
        if(clearList) {
            if (musicAdapter.musicList != null) {
                musicAdapter.musicList.clear();
            }
            // Only a cleared, non-empty page selects a track, so loading later pages does not
            // change the current music.
            if (listBean != null && listBean.getList() != null && listBean.getList().size() > 0) {
                DanceMusicBean danceMusicBean = (DanceMusicBean) listBean.getList().get(0);
                if (musicPlayPresenter != null) {
                    musicPlayPresenter.selectMusic(danceMusicBean);
                }
            }
        }
        if(listBean!=null) {
            List list = listBean.getList();
            if (list != null) {
                // The adapter list is created lazily the first time items arrive.
                if (musicAdapter.musicList == null) {
                    musicAdapter.musicList = new ArrayList<>();
                }
                musicAdapter.musicList.addAll(list);
            }
        }
        // After the full refresh the props popup is attempted, since the list is now visible.
        musicAdapter.notifyDataSetChanged();
        showPropsGuide();
    }

    @Override
    public void hideNoDataLayout() {
    }

    @Override
    public void showNoDataLayout() {
    }

    @Override
    public final void onPlayStateChanged(boolean play) {
        if (musicAdapter != null) {
            musicAdapter.playing = play;
            musicAdapter.notifyItemChanged(musicAdapter.playingIndex);
        }
    }

    @Override
    public final void onDataReset() {
        if (musicAdapter != null) {
            // Clears the pause icon that pauseAnimationsSafely turns on.
            musicAdapter.setShowPauseIcon(false);
        }
    }

    @Override
    public void hideLoadingLayout() {
        hideLoading();
    }

    @Override
    public void hideContentLayout() {
        autoRefresh = true;
    }

    @Override
    public void showLoadingLayout(boolean firstLoad) {
        if (firstLoad) {
            hideContentLayout();
            showLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // Retry asks for the next page with requestData(false); ids not handled here fall through
        // to the base class onClick.
        switch (v.getId()) {
            case R.id.retry_button:
                if (danceMusicPresenter != null) {
                    danceMusicPresenter.requestData(false);
                }
                break;
            case R.id.dance_off_rank:
                ListRankingActivity.start(this, false);
                break;
            case R.id.dance_dailyTasks:
                propsAdapter.onDailyTasksClick();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareDialog != null) {
            // Only the low 16 bits are passed on, because the support library's FragmentActivity
            // puts the fragment index in the upper bits of request codes started from fragments.
            shareDialog.onActivityResult(requestCode & 0xffff, resultCode, data);
        }
        // For request 1 with result 2, skipResume is set and the track at targetPosition is
        // selected again through the adapter's presenter; an empty list skips the selection.
        if (requestCode == 1 && resultCode == 2) {
            skipResume = true;
            if (musicAdapter.musicList != null && !musicAdapter.musicList.isEmpty()) {
                musicAdapter.presenter.selectMusic(musicAdapter.musicList.get(musicAdapter.targetPosition));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the adapter and this activity from EventBus and dismisses the dialog and
        // popup so their windows do not outlive the activity.
        super.onDestroy();
        if (musicAdapter != null) {
            EventBus.getDefault().unregister(musicAdapter);
        }
        if (null != propsDialog) {
            propsDialog.dismiss();
        }
        if (null != guidePopWindow) {
            guidePopWindow.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void pauseAnimationsSafely() {
        // Also switches the adapter to show its pause icon.
        super.pauseAnimationsSafely();
        if (musicAdapter != null) {
            musicAdapter.setShowPauseIcon(true);
        }
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread; a share state of 0
     * sends an unlock request for the index of the music current at that moment.
     */
    public void onEventMainThread(ShareCallBackEvent event){
        if(event.state == 0){
            final String sharedIndex = music.getIndex();
            DanceMusicUnlockResultMsg msg = new DanceMusicUnlockResultMsg(sharedIndex, new AsyncActionCallback() {
                @Override
                public void onResult(int result, Object obj) {
                    // The lock is cleared only when the request result is 1, the returned Integer
                    // is 1, and the current music still has the shared index. A result of 1 with
                    // any other value does nothing, and any other result shows a network error
                    // toast.
                    if(result == 1){
                        if(((Integer)obj).intValue() == 1){
                            if(sharedIndex.equals(DanceMusicActivity.this.music.getIndex())){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        music.setLock(0);
                                    }
                                });
                            }
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DanceMusicActivity.this,DanceMusicActivity.this.getString(R.string.net_err),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            HttpManager.getInstance().add(msg);
        }
    }

    @Override
    public final void onDismissed() {
        propsDialog = null;
        showPropsGuide();
    }


    @Override
    protected final void onRetryNetwork() {
        // The result and payload of this message are ignored; its callback only gates the first
        // list request on autoRefresh, so the list loads after the message completes whether or
        // not it succeeded.
        MillionDanceMusicListMsg msg = new MillionDanceMusicListMsg(new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (autoRefresh) {
                            if (danceMusicPresenter != null) {
                                danceMusicPresenter.requestData(true);
                            }
                            autoRefresh = false;
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
    }

    private void showPropsGuide(){
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The popup waits while the guide dialog is open and is skipped once
        // "show_danceprops_popupwindow" is false (default true).
        if (propsDialog != null || !ConfigManager.getInstance().getBoolean("show_danceprops_popupwindow", true)) {
            return;
        }
        // Props must have loaded first; whichever of the props response, the first list page or
        // the dialog dismissal comes last sees both conditions and shows it.
        if (showPropsGuide) {
            if (null == guidePopWindow) {
                guidePopWindow = new PosterGuidePopWindow(this, R.layout.pop_guide_no_img_up3, false);
            }
            guidePopWindow.setDescription(getResources().getString(R.string.danceoprops_guide_txt));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // The x offset centers the popup horizontally; for a 1080 px screen and a 600 px popup
            // it is (1080 - 600) / 2 = 240.
            guidePopWindow.showAsDropDown(propsRecycler, (screenWidth - guidePopWindow.getWidth()) / 2, 0);
            // Clearing the flag and saving false means later calls and later launches skip the
            // popup while that setting stays false.
            showPropsGuide = false;
            ConfigManager.getInstance().saveBoolean("show_danceprops_popupwindow", false);
            // 手动控制消失时间
            handler = new DanceHandler(this);
            handler.sendEmptyMessageDelayed(1003, 3 * 1000);
        }
    }
}
