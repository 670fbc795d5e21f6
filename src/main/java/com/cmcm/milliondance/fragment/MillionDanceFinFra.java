/*
 * Shows the end-of-game screen for a dance round, winning or losing as the "win" argument says.
 * Most widgets come in pairs: index 0 sits on the visible result card and index 1 on the share
 * card. On a win, the "winner" assets are unpacked or reused and their audio is played. The
 * player's prepare or error callback starts the Lottie animation, and when it ends requestResult
 * polls the server until code 200 fills rank and reward. On a loss, one MillionBeforeEndCount
 * request fills the rank, and a failure closes the screen. Shown results and handled clicks are
 * logged through reportResult.
 */
package com.cmcm.milliondance.fragment;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.milliondance.activity.MillionDanceWinListActivity;
import com.cmcm.milliondance.msg.MillionBeforeEndCount;
import com.cmcm.milliondance.msg.bean.MillionDanceFinBean;
import com.cmcm.milliondance.msg.bean.MillionDanceFinMsg;
import com.cmcm.milliondance.util.MillionDanceResDownloadHelper;
import com.cmcm.milliondance.util.ResDownloadObserver;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.UserUtils;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.util.CaptureShare;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class MillionDanceFinFra extends BaseFra implements View.OnClickListener {

    /**
     * Game id taken from the "gid" argument, sent with both result requests and logged as
     * activityid.
     */
    String gameId;

    /**
     * Set from the "win" argument. It picks the styling in onCreateView and the result value 1 or
     * 2 in reportResult.
     */
    private boolean won;

    private View rootView;
    private View bottomContainer;

    TextView winnerText;
    private ImageView emojiTv;
    /**
     * Paired arrays: index 0 is on the visible result card and index 1 is on the share card.
     */
    private ImageView[] emojiIvs = new ImageView[2];
    private TextView[] resultTexts = new TextView[2];
    private View[] avatarContainers = new View[2];
    private AsyncCircleImageView[] avatars = new AsyncCircleImageView[2];
    private TextView[] nicknames = new TextView[2];
    private View[] rankDividers = new View[2];
    TextView[] ranks = new TextView[2];
    private TextView rankTitle;
    private View[] cheddarTitleContainers = new View[2];
    TextView[] cheddars = new TextView[2];
    private View cheddarTvContainer;
    private View shareBottomCard;

    /**
     * Hidden until a result arrives. Both result handlers make it visible and hide the animation
     * view.
     */
    View resultView;

    /**
     * Root of the share card. onClick draws it into the shared bitmap, and the losing path swaps
     * its background.
     */
    private View shareParentView;


    private static final int avatarSize = DimenUtils.dpToPx(105.0F);
    LottieAnimationView animationView;

    private KewlPlayerVideoHolder videoHolder;
    /**
     * Static, so one configuration object is shared by every instance of this fragment.
     */
    private static IKewlPlayerConfiguration playerConfig = new KewlPlayerConfiguration();

    /**
     * Taken from the latest successful result and sent by reportResult. coin stays 0 on the losing
     * path, which never sets it.
     */
    long onlineCount;
    long coin;

    /**
     * Arguments travel in a Bundle under "win" and "gid", which onCreate reads back.
     */
    public static MillionDanceFinFra newInstance(boolean win, String gid) {
        MillionDanceFinFra fra = new MillionDanceFinFra();
        Bundle bundle = new Bundle();
        bundle.putBoolean("win", win);
        bundle.putString("gid", gid);
        fra.setArguments(bundle);
        return fra;
    }

    /**
     * Without arguments, won stays false and gameId null, so the losing layout is shown.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            won = bundle.getBoolean("win");
            gameId = bundle.getString("gid");
        }
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent view, so the root's layout params are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.fra_million_dance_fin, null);
        bottomContainer = rootView.findViewById(R.id.million_dance_fin_bottom_container);
        winnerText = (TextView) rootView.findViewById(R.id.million_dance_fin_winner);
        winnerText.setOnClickListener(this);

        emojiIvs[0] = (ImageView) rootView.findViewById(R.id.million_dance_fin_emoji_iv);
        emojiTv = (ImageView) rootView.findViewById(R.id.million_dance_fin_emoji_tv);

        resultTexts[0] = (TextView) rootView.findViewById(R.id.million_dance_fin_result_tv1);
        resultTexts[1] = (TextView) rootView.findViewById(R.id.million_dance_fin_result_tv2);

        avatarContainers[0] = rootView.findViewById(R.id.million_dance_fin_avatar_container);
        avatarContainers[1] = rootView.findViewById(R.id.million_dance_share_avatar_container);

        avatars[0] = (AsyncCircleImageView) rootView.findViewById(R.id.million_dance_fin_avatar);
        avatars[1] = (AsyncCircleImageView) rootView.findViewById(R.id.million_dance_share_avatar);

        nicknames[0] = (TextView) rootView.findViewById(R.id.million_dance_fin_nickname);
        nicknames[1] = (TextView) rootView.findViewById(R.id.million_dance_share_nickname);

        rankDividers[0] = rootView.findViewById(R.id.million_dance_fin_rank_divide1);
        rankDividers[1] = rootView.findViewById(R.id.million_dance_fin_rank_divide2);

        rankTitle = (TextView) rootView.findViewById(R.id.million_dance_fin_rank_title);

        ranks[0] = (TextView) rootView.findViewById(R.id.million_dance_fin_rank);
        ranks[1] = (TextView) rootView.findViewById(R.id.million_dance_share_rank);

        cheddarTitleContainers[0] = rootView.findViewById(R.id.million_dance_fin_cheddar_title_container);
        cheddarTitleContainers[1] = rootView.findViewById(R.id.million_dance_share_cheddar_title_container);

        cheddars[0] = (TextView) rootView.findViewById(R.id.million_dance_fin_cheddar);
        cheddars[1] = (TextView) rootView.findViewById(R.id.million_dance_share_cheddar);

        shareBottomCard = rootView.findViewById(R.id.million_dance_fin_share_bottom_card);
        cheddarTvContainer = rootView.findViewById(R.id.million_dance_share_cheddar_tv_container);

        resultView = rootView.findViewById(R.id.million_dance_fin_result);

        rootView.findViewById(R.id.million_dance_fin_close).setOnClickListener(this);

        shareParentView = rootView.findViewById(R.id.million_dance_share_parent);
        rootView.findViewById(R.id.million_dance_fin_share).setOnClickListener(this);

        animationView = (LottieAnimationView) rootView.findViewById(R.id.million_dance_fin_animate);

        MillionDanceResDownloadHelper helper = MillionDanceResDownloadHelper.Instance;
        // Loads the "winner" Lottie JSON into the animation view. The stream is closed only after
        // the composition is delivered, because loading reads from it.
        MillionDanceResDownloadHelper.Callback callback = new MillionDanceResDownloadHelper.Callback() {
            @Override public void onComplete() {
                final InputStream stream = MillionDanceResDownloadHelper.openJsonStream("winner");
                LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
                    @Override public void onCompositionLoaded(LottieComposition composition) {
                        animationView.setComposition(composition);
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        // Unpack the "winner" resources unless they are ready or already being unpacked
        if ((helper.downLoadList == null || !helper.downLoadList.contains("winner")) && !TextUtils.isEmpty("winner")) {
            // Assets already unpacked: the animation is loaded at once and nothing is extracted.
            if (MillionDanceResDownloadHelper.hasCachedJson("winner")) {
                callback.onComplete();
            } else {
                String dir = Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                // The list is created lazily, and "winner" is added before extraction starts.
                // Another instance running the check above in the meantime then skips a second
                // extraction.
                if (helper.downLoadList == null) {
                    helper.downLoadList = new HashSet<>();
                }
                helper.downLoadList.add("winner");
                // The target is the Downloads storage directory with a trailing separator. The
                // observer is given the helper, the key and the load callback.
                MillionDanceResDownloadHelper.extractAssetZip("winner", dir,
                        new ResDownloadObserver(helper, "winner", callback));
                KewlLiveLogger.log("startDecompression  type:" + "winner");
            }
        }

        // Created only if absent. onPause and onDestroy use it without further checks.
        if (videoHolder == null) {
            videoHolder = new KewlPlayerVideoHolder(getActivity(), playerConfig, true);
        }
        videoHolder.setCallback(new IKewlPlayerCallback() {
            @Override public void onPlayerPlayingTick(long tickMsec, long tickSec) {

            }

            // Prepared and error both start the animation, so a missing or broken audio file still
            // reaches the result request when the animation ends.
            @Override public void onPlayerPrepared() {
                animationView.playAnimation();
            }

            @Override public void onPlayerInfo(int what, int extra) {

            }

            @Override public void onPlayerError(int what, int extra) {
                animationView.playAnimation();
            }

            @Override public void onPlayerEnd() {

            }
        });

        animationView.setProgress(0.5f);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {

            }

            // destroyed is set before onDestroy cancels the animation. An end callback arriving
            // after that returns here without starting the loading spinner or a request.
            @Override public void onAnimationEnd(Animator animation) {
                if (destroyed) {
                    return;
                }
                act.showLoading(R.string.million_dance_fin_loading);
                requestResult();
                animationView.setVisibility(View.GONE);
            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        });

        boolean win = won;

        // Both cards show the current account's avatar and "@"-prefixed nickname on either path.
        avatars[0].loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
        avatars[1].loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);

        nicknames[0].setText("@"+AccountManager.getInstance().getCurrentAccount().nickName);
        nicknames[1].setText("@"+AccountManager.getInstance().getCurrentAccount().nickName);

        // Only the winning path plays audio, and so only it reaches the animation and the polling
        // in requestResult.
        if (win) {
            videoHolder.setVideoPath(MillionDanceResDownloadHelper.getMp3Path("winner"));
            videoHolder.start();

            animationView.setVisibility(View.VISIBLE);
        } else {
            // Losing style: white backgrounds, dark text in 0xff2f2f36, and the reward and
            // winner-list views hidden.
            rootView.findViewById(R.id.million_dance_fin_share_container).setBackgroundResource(R.drawable.million_dance_fin_white_bg);
            bottomContainer.setBackgroundResource(R.drawable.million_dance_fin_white_bg);
            avatarContainers[0].setBackgroundResource(R.drawable.million_dance_fin_fail_avatar_bg);
            avatarContainers[1].setBackgroundResource(R.drawable.million_dance_fin_fail_avatar_bg);

            shareParentView.setBackgroundResource(R.drawable.milliondance_share_fail);

            winnerText.setVisibility(View.GONE);
            emojiTv.setImageResource(R.drawable.lose_message_img);
            emojiIvs[0].setImageResource(R.drawable.lose_img);
            resultTexts[0].setText(R.string.million_dance_fin_fail_tv1);
            resultTexts[1].setText(R.string.million_dance_fin_fail_tv2);

            nicknames[0].setTextColor(0xff2f2f36);
            nicknames[1].setTextColor(0xff2f2f36);

            rankDividers[0].setBackgroundColor(0xff2f2f36);
            rankDividers[1].setBackgroundColor(0xff2f2f36);

            rankTitle.setTextColor(0xff2f2f36);

            ranks[0].setTextColor(0xff2f2f36);
            ranks[1].setTextColor(0xff2f2f36);

            cheddarTitleContainers[0].setVisibility(View.GONE);
            cheddarTitleContainers[1].setVisibility(View.GONE);

            cheddars[0].setVisibility(View.GONE);
            cheddars[1].setVisibility(View.GONE);

            cheddarTvContainer.setVisibility(View.GONE);

            // The loading view is hidden first in the callback, whatever the outcome.
            act.showLoading();
            MillionBeforeEndCount msg = new MillionBeforeEndCount(gameId, new AsyncActionCallback() {
                @Override public void onResult(final int code, final Object data) {
                    // The response is handled on the main thread because it updates views.
                    MainThreadHandler.post(new Runnable() {
                        @Override public void run() {
                            act.hideLoading();
                            // Success here is code 1 with a non-null result and data. Every other
                            // outcome falls through to showNetError, which closes the screen.
                            if(code == 1) {
                                MillionBeforeEndCount.EndCountlResult result = (MillionBeforeEndCount.EndCountlResult)data;
                                if(result != null && result.data != null) {
                                    MillionBeforeEndCount.EndCountData data = result.data;

                                    ranks[0].setText(act.getResources().getString(R.string.million_dance_fin_rank_num, UserUtils.formatDouble(data.getOnline()), UserUtils.formatDouble(data.getAll())));
                                    ranks[1].setText(act.getResources().getString(R.string.million_dance_fin_rank_num, UserUtils.formatDouble(data.getOnline()), UserUtils.formatDouble(data.getAll())));

                                    animationView.setVisibility(View.GONE);
                                    resultView.setVisibility(View.VISIBLE);

                                    // Only the rank is stored for reportResult; coin keeps its
                                    // default 0.
                                    onlineCount = data.getOnline();

                                    reportResult(1);
                                    return;
                                }
                            }
                            showNetError();
                        }
                    });
                }
            });
            HttpManager.getInstance().add(msg);
        }

        return rootView;
    }

    /**
     * Leaves the screen first, then shows the network-error toast with act as the context.
     */
    void showNetError() {
        act.onBackPressed();
        Toast.makeText(act, R.string.live_end_desc_error_net_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the audio while the screen is not in front.
        videoHolder.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cancelAnimation so the animation-end listener, and any pending result
        // responses, see the fragment as gone.
        destroyed = true;
        if (videoHolder != null) {
            videoHolder.release(null);
        }
        animationView.cancelAnimation();
    }

    @Override public void onClick(View v) {
        // Action codes for reportResult: 2 share, 3 close, 4 winner list. Clicks on other ids
        // return without logging.
        int action = 0;
        switch (v.getId()) {
            case R.id.million_dance_fin_close:
                act.onBackPressed();
                action = 3;
                break;
            case R.id.million_dance_fin_share:
                ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance(518);
                shareDialogFragment.shareType = 522;
                shareDialogFragment.shareFrom = 1;
                String picPath = "";
                {
                    // The share card is rendered at its measured size into an ARGB_8888 bitmap.
                    // The saved file path becomes the captureUrl of the shared item.
                    Bitmap bitmap = Bitmap.createBitmap(shareParentView.getMeasuredWidth(), shareParentView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    shareParentView.draw(canvas);
                    picPath = CaptureShare.saveBitmap(bitmap);
                }

                VideoDataInfo videoDataInfo = new VideoDataInfo();
                videoDataInfo.captureUrl = picPath;
                videoDataInfo.shareUrl = "";
                shareDialogFragment.videoInfo = videoDataInfo;
                shareDialogFragment.dirty = 1;
                shareDialogFragment.show(getActivity().getSupportFragmentManager(), "ShareDialog");

                action = 2;
                break;
            case R.id.million_dance_fin_winner:
                MillionDanceWinListActivity.launch(act, 1);
                action = 4;
                break;
            default:
                return;
        }
        reportResult(action);
    }

    /**
     * Logs one shorts_danceonline_result event. ranking is onlineCount, coin the award, and result
     * is 1 for a win and 2 for a loss. action is 1 when a result is shown, otherwise the click
     * code from onClick.
     */
    void reportResult(int action) {
        new BaseTracerImpl("shorts_danceonline_result").putLong("ranking", onlineCount).putString("activityid", gameId).putLong("coin", coin)
                .putInt("result", won?1:2).putInt("action", action).report();
    }

    /**
     * Counts requests sent by requestResult and is never reset.
     */
    int retryCount;
    private boolean destroyed;
    /**
     * Polls the final result for the winning path. Each call sends one request, and each non-200
     * answer schedules another call 2000 ms later.
     */
    private void requestResult() {
        // Stops polling once the fragment or its activity is going away, including calls from a
        // pending retry.
        if (destroyed || act.isFinishing() || act.isDestroyed()) {
            return;
        }
        // Trace: calls 1 to 15 raise retryCount from 0 to 15 and each sends a request. If the 15th
        // also fails, call 16 finds 15 here and shows the error. That is at most 15 requests with
        // about 30 s of retry delay.
        if (retryCount >= 15) {
            act.hideLoading();
            showNetError();
            return;
        }
        retryCount++;
        MillionDanceFinMsg msg = new MillionDanceFinMsg(gameId, new AsyncActionCallback() {
            @Override public void onResult(final int code, final Object data) {
                MainThreadHandler.post(new Runnable() {
                    @Override public void run() {
                        // A response can arrive after onDestroy, so views are left untouched then.
                        if (destroyed) {
                            return;
                        }
                        // Only code 200 counts as a result. Any other code, including an error, is
                        // retried.
                        if (code == 200) {
                            act.hideLoading();

                            MillionDanceFinBean bean = (MillionDanceFinBean) data;

                            ranks[0].setText(act.getResources().getString(R.string.million_dance_fin_rank_num, UserUtils.formatDouble(bean.getOnline()), UserUtils.formatDouble(bean.getAll())));
                            ranks[1].setText(act.getResources().getString(R.string.million_dance_fin_rank_num, UserUtils.formatDouble(bean.getOnline()), UserUtils.formatDouble(bean.getAll())));

                            // The winner-list text uses the same online count as the rank.
                            winnerText.setText(act.getResources().getString(R.string.winner, UserUtils.formatDouble(bean.getOnline())));

                            cheddars[0].setText(UserUtils.formatLongNumber(bean.getAward()));
                            cheddars[1].setText(UserUtils.formatLongNumber(bean.getAward()));

                            animationView.setVisibility(View.GONE);
                            resultView.setVisibility(View.VISIBLE);

                            // Stored so the report and any later click reports carry the award and
                            // rank.
                            coin = bean.getAward();
                            onlineCount = bean.getOnline();

                            reportResult(1);
                        } else {
                            // Retried after 2000 ms on the main thread, with the loading view
                            // still shown.
                            MainThreadHandler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    requestResult();
                                }
                            }, 2000);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
    }
}
