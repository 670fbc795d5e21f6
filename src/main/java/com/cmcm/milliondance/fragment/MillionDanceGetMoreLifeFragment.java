/*
 * Shows a player's extra lives for one game and lets them buy one more with gold or share an
 * invite code. On start and on each pull-to-refresh, onRefresh turns the spinner on and asks
 * GetMoreLifePresenter for life info. Results come back through the PresenterCallback methods this
 * class implements, which clear the spinner and fill life, gold and pass. A tap on the gold row
 * sends a BuyLifeMessage and locks the row in a buying state until onBuyLifeResult or
 * onBuyLifeFailed unlocks it. Callbacks check that the fragment and its host are still live and
 * move view work onto the UI thread.
 */
package com.cmcm.milliondance.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.milliondance.activity.MillionDanceHallActivity;
import com.cmcm.milliondance.bean.MillionLifeInfoResult;
import com.cmcm.milliondance.msg.BuyLifeMessage;
import com.cmcm.milliondance.presenter.BuyLifeCallback;
import com.cmcm.milliondance.presenter.GetMoreLifePresenter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.ClipboardUtils;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.ToastUtils;

public class MillionDanceGetMoreLifeFragment extends BaseFra implements SwipeRefreshLayout
        .OnRefreshListener, View.OnClickListener, GetMoreLifePresenter.PresenterCallback {
    private LinearLayout byGoldLayout;
    private TextView lifeText;
    private TextView goldByText;
    private ImageView iconView;
    private ImageView forwardView;
    /**
     * Keeps the one-time measure in onActivityCreated from repeating when that method runs again
     * on the same instance.
     */
    private boolean measured;

    private GetMoreLifePresenter presenter;
    SwipeRefreshLayout swipeRefresh;
    private String gameId;
    /**
     * Lives and gold as last loaded; life is also raised by one locally after a successful buy,
     * without reloading.
     */
    private int life;
    private int gold;
    /**
     * Invite code from the last load; while it is null or empty the invite row does nothing.
     */
    private String pass;
    /**
     * Created on the first invite tap and reused on later taps.
     */
    private ShareDialogFragment shareDialog;

    /**
     * Stores gameId in the arguments under "gameId", the key onCreate reads back; a null id is
     * stored as is and later sent with the life info request.
     */
    public static MillionDanceGetMoreLifeFragment newInstance(String gameId) {
        Bundle args = new Bundle();
        args.putString("gameId", gameId);

        MillionDanceGetMoreLifeFragment freg = new MillionDanceGetMoreLifeFragment();
        freg.setArguments(args);
        return freg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            gameId = args.getString("gameId");
        }

        // Created before any view exists because onRefresh and the click handlers use it; it is
        // given this fragment as its callback.
        presenter = new GetMoreLifePresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_million_dance_get_more_life,
                container, false);

        lifeText = (TextView) view.findViewById(R.id.tv_life);
        goldByText = (TextView) view.findViewById(R.id.tv_gold_by);
        ImageView backView = (ImageView) view.findViewById(R.id.iv_back);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        forwardView = (ImageView) view.findViewById(R.id.iv_forward);
        LinearLayout invite = (LinearLayout) view.findViewById(R.id.ll_invite);
        byGoldLayout = (LinearLayout) view.findViewById(R.id.ll_by_gold);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // A pull must travel 100 dp before onRefresh fires.
        swipeRefresh.setDistanceToTriggerSync(DimenUtils.dpToPx(100.0F));

        backView.setOnClickListener(this);
        invite.setOnClickListener(this);
        byGoldLayout.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Measures once so the layout has a size before onRefresh turns the refresh indicator on.
        if (!measured) {
            swipeRefresh.measure(0, 0);
            measured = true;
        }

        // Starts the first load, so the life and gold texts keep their layout values until
        // onLifeInfoLoaded runs.
        onRefresh();
    }

    @Override
    public final void onRefresh() {
        swipeRefresh.setRefreshing(true);
        presenter.requestLifeInfo(gameId);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.iv_back:
                showHall();
                break;
            case R.id.ll_by_gold: {
                // only switch to the buying state once the request was actually sent
                boolean isSending = false;
                // Without a network the presenter's callback gets onNoNetwork, isSending stays
                // false and the row stays clickable.
                if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getContext())) {
                    if (presenter.callback != null) {
                        presenter.callback.onNoNetwork();
                    }
                } else {
                    // The server's answer is handled by a BuyLifeCallback built on the presenter,
                    // not by this fragment directly.
                    BuyLifeMessage message = new BuyLifeMessage(new BuyLifeCallback(presenter));
                    HttpManager.getInstance().add(message);
                    isSending = true;
                }
                if (isSending) {
                    // Locking the row here blocks a second purchase request until onBuyLifeResult
                    // or onBuyLifeFailed calls setBuyingState(false).
                    setBuyingState(true);
                }
                break;
            }
            case R.id.ll_invite:
                // The code must be loaded and copied to the clipboard before the share dialog
                // opens; if either step fails, the tap ends with no message.
                if (TextUtils.isEmpty(pass)) {
                    return;
                }
                boolean isSuccess = ClipboardUtils.copyToClipboard(pass);
                if (!isSuccess) {
                    return;
                }
                VideoDataInfo info = new VideoDataInfo();
                info.title = pass;
                // The dialog opens only when it is not already attached, so taps while it shows do
                // nothing; the toast and report below follow the same condition.
                if (shareDialog == null || !shareDialog.isAdded()) {
                    if (shareDialog == null) {
                        shareDialog = ShareDialogFragment.newInstance(534);
                    } else {
                        if (getChildFragmentManager() != null) {
                            getChildFragmentManager().beginTransaction().remove(shareDialog);
                        }
                    }
                    // Share settings are assigned on every open so the reused dialog carries the
                    // current code as its title.
                    shareDialog.shareType = 534;
                    shareDialog.shareFrom = 0;
                    shareDialog.videoInfo = info;

                    shareDialog.show(getChildFragmentManager(), "ShareSubDialog");

                    ToastUtils.showToast(act.getResources().getString(R.string.million_copy_to_clipboard));

                    reportAction(1);
                }
                break;
        }
    }

    /**
     * Buying state shows the busy label, hides both icons and disables the row; the normal state
     * rebuilds the label from the current gold field, so gold 50 gives the get_more_by_gold text
     * filled with 50.
     */
    private void setBuyingState(boolean isBuying) {
        if (isBuying) {
            goldByText.setText(act.getResources().getString(R.string.IsBuying));
            iconView.setVisibility(View.INVISIBLE);
            forwardView.setVisibility(View.INVISIBLE);
            byGoldLayout.setClickable(false);
        } else {
            goldByText.setText(act.getResources().getString(R.string.get_more_by_gold, Integer.toString(gold)));
            iconView.setVisibility(View.VISIBLE);
            forwardView.setVisibility(View.VISIBLE);
            byGoldLayout.setClickable(true);
        }
    }

    /**
     * Does nothing unless the host is a MillionDanceHallActivity, which is then asked to remove
     * this screen.
     */
    public final void showHall() {
       if (act != null && act instanceof MillionDanceHallActivity) {
           MillionDanceHallActivity danceRoomActivity = (MillionDanceHallActivity) act;
           danceRoomActivity.removeGetMoreLife(true);
       }
    }

    @Override
    public final void onLifeInfoFailed() {
        if (isDetached()
                || isHidden()
                || isRemoving()
                || act == null
                || act.isDestroyed()
                || act.isFinishing()) {
            return;
        }

        stopRefreshing();
    }

    @Override
    public final void onLifeInfoLoaded(final MillionLifeInfoResult result) {
        // Clears the spinner before the liveness check, since stopRefreshing runs its own,
        // narrower check.
        stopRefreshing();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the fragment can be removed or the activity
                // can finish between posting and running.
                if (isDetached()
                        || isHidden()
                        || isRemoving()
                        || act == null
                        || act.isDestroyed()
                        || act.isFinishing()) {
                    return;
                }

                life = result.data.moneylife;
                lifeText.setText(Integer.toString(life));
                gold = result.data.gold;
                // The label depends on gold, so setBuyingState(false) later redraws it the same
                // way.
                goldByText.setText(act.getResources().getString(R.string.get_more_by_gold, Integer.toString(gold)));
                pass = result.data.pass;
            }
        });
    }

    @Override
    public final void onBuyLifeFailed() {
        if (isDetached()
                || isHidden()
                || isRemoving()
                || act == null
                || act.isDestroyed()
                || act.isFinishing()) {
            return;
        }

        // Toast, row unlock and action 4 all happen only when the guard above passes.
        ToastUtils.showToastOnUiThread(act, act.getResources().getString(R.string.buy_failed));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBuyingState(false);
            }
        });

        reportAction(4);
    }

    @Override
    public final void onBuyLifeResult(final BuyLifeMessage.BuyLifeResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDetached()
                        || isHidden()
                        || isRemoving()
                        || act == null
                        || act.isDestroyed()
                        || act.isFinishing()) {
                    return;
                }
                // The row is unlocked for every status before the message is chosen.
                setBuyingState(false);
                // Status 200 adds one life locally, so 3 becomes 4, and reports action 2; 1009
                // shows the not-enough-money message and reports 3; any other status shows the
                // network error and reports 4.
                if (result.status == 200) {
                    life += 1;
                    lifeText.setText(Integer.toString(life));
                    ToastUtils.showToastOnUiThread(act, act.getResources()
                            .getString(R.string.buy_success));
                    reportAction(2);
                } else if (result.status == 1009) {
                    ToastUtils.showToastOnUiThread(act, act.getResources()
                            .getString(R.string.money_not_enough));
                    reportAction(3);
                } else {
                    ToastUtils.showToastOnUiThread(act, act.getResources()
                            .getString(R.string.body_dance_network_error));
                    reportAction(4);
                }
            }
        });
    }

    @Override
    public final void onNoNetwork() {
        if (isDetached()
                || isHidden()
                || isRemoving()
                || act == null
                || act.isDestroyed()
                || act.isFinishing()) {
            return;
        }

        ToastUtils.showToastOnUiThread(act, act.getResources()
                .getString(R.string.body_dance_network_error));
    }

    private void stopRefreshing() {
        // Leaves the spinner alone when the host activity is gone or the fragment is detached;
        // unlike the callback guards, a hidden or removing fragment still gets its spinner
        // stopped.
        if (act == null || act.isFinishing() || act.isDestroyed() || isDetached()) {
            return;
        }

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Every report carries this screen's gameId; the codes used here are 1 when the share dialog
     * opens, 2 on status 200, 3 on status 1009 and 4 on any other buy failure.
     */
    private void reportAction(int action) {
        GetMoreLifePresenter.traceAction(action, gameId);
    }
}
