/*
 * Shows gift notices loaded page by page from NoticePresenter and lets the user send a thank-you
 * message for one of them. The adapter calls onThankGift, which stores the row's ids in package
 * fields and opens the input area with the keyboard. The send button or the IME send action then
 * checks the text with WordChecker and fetches the sender's account info with a
 * GiftThanksCallback, which snapshots those ids. Load results reach a Handler as message 51, which
 * appends rows and advances page. traceAction reports code 1 on first view, 2 on a thank tap and 3
 * on a send-button click.
 */
package com.cmcm.dynamic.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.dynamic.presenter.NoticePresenter;
import com.cmcm.dynamic.presenter.bo.NoticeGiftBo;
import com.cmcm.dynamic.view.adapter.DynamicGiftAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;

import java.util.List;

public class NoticeGiftFra extends BaseFra implements DynamicGiftAdapter.Callback {

    /**
     * 上次请求的页面
     */
    private int page = 1;

    /**
     * Package-visible so GiftThanksCallback can mark rows as thanked or thankable.
     */
    DynamicGiftAdapter giftAdapter;
    private PullToRefreshListView listView;
    private FrameLayout emptyLayout;

    private RelativeLayout inputArea;
    private RelativeLayout sendLayout;
    /**
     * Package-visible so GiftThanksCallback can clear it after a successful send.
     */
    TextView contentEdit;

    /**
     * viewCreated and visible together gate loadIfVisible. setUserVisibleHint can run before the
     * view exists, and the viewCreated check defers that load until onViewCreated.
     */
    private boolean viewCreated;
    private boolean visible;
    /**
     * 是否已经发起了请求
     */
    private boolean loadRequested;

    private NoticePresenter presenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated once; the adapter and listeners are built only on the first call and reused
        // when the view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_notice_gift, container, false);
            emptyLayout = (FrameLayout) mRootView.findViewById(R.id.notice_no_layout);
            listView = (PullToRefreshListView) mRootView.findViewById(R.id.gift_list);
            inputArea = (RelativeLayout) mRootView.findViewById(R.id.input_area);
            sendLayout = (RelativeLayout) mRootView.findViewById(R.id.rl_send);
            contentEdit = (TextView) mRootView.findViewById(R.id.et_content);

            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadGifts();
                }
            });
            // The fragment is the adapter's Callback and receives onThankGift and onVideoOpened.
            giftAdapter = new DynamicGiftAdapter(act, this);
            listView.setAdapter(giftAdapter);
            sendLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input falls back to the hint string, so a send always has text. That
                    // text, typed or fallback, must pass WordChecker; otherwise only a toast is
                    // shown and nothing is sent.
                    String content = contentEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        content = act.getResources().getString(R.string.short_video_gift_thanks_hint);
                    }
                    if (WordChecker.getInstance().isMatch(content, "", true)) {
                        Toast.makeText(act, act.getString(R.string.contain_bad_words), Toast.LENGTH_LONG).show();
                    } else {
                        // The lookup uses the stored senderUid. The callback copies the selected
                        // ids now, so a later onThankGift cannot change this send.
                        AccountActionUtil.getAccountInfo(senderUid, 0, new GiftThanksCallback(NoticeGiftFra.this, content));
                    }
                    // The input area and keyboard are closed whether or not the send started;
                    // action 3 is reported for the button path only.
                    onVideoOpened();
                    traceAction(3);
                }
            });
            contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    // The keyboard's send action follows the same flow as the send button, without
                    // traceAction. Returning true consumes it; any other action returns false and
                    // gets default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        String content = contentEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(content)) {
                            content = act.getResources().getString(R.string.short_video_gift_thanks_hint);
                        }
                        if (WordChecker.getInstance().isMatch(content, "", true)) {
                            Toast.makeText(act, act.getString(R.string.contain_bad_words), Toast.LENGTH_LONG).show();
                        } else {
                            AccountActionUtil.getAccountInfo(senderUid, 0, new GiftThanksCallback(NoticeGiftFra.this, content));
                        }
                        onVideoOpened();
                        result = true;
                    }
                    return result;
                }
            });
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        viewCreated = true;
        presenter = NoticePresenter.getInstance();
        // When arguments exist, they must hold a numeric string under unread_gift_count, because
        // Long.parseLong throws NumberFormatException on null or non-numeric text. Without
        // arguments the count stays 0.
        if (NoticeGiftFra.this.getArguments() != null) {
            unreadGiftCount = Long.parseLong(NoticeGiftFra.this.getArguments().getString("unread_gift_count"));
        }
        // When visible at creation, the load starts and action 1 is reported here, because
        // setUserVisibleHint may already have fired while viewCreated was still false.
        if (getUserVisibleHint()) {
            visible = true;
            loadIfVisible();
            traceAction(1);
        }

    }

    final void loadGifts() {
        // Forwards each result to the handler as message 51, with the status in arg1 and the
        // payload in obj, so list updates run on the handler's thread.
        presenter.loadNotices("short_video_gift", page, new AsyncActionCallback() {
            @Override
            public void onResult(int i, Object message) {
                Message msg = Message.obtain();
                msg.obj = message;
                msg.what = 51;
                msg.arg1 = i;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // May be called before onViewCreated, in which case loadIfVisible waits. It also ignores
        // calls after the first load has started.
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        loadIfVisible();
    }

    private void loadIfVisible() {
        if (viewCreated && visible && !loadRequested) {
            showLoading();
            loadGifts();
            loadRequested = true;
        }
    }

    /**
     * Ids of the gift chosen in onThankGift, null until the first call. They are read by
     * GiftThanksCallback's constructor, traceAction and resetSelection.
     */
    String senderUid;
    String videoId;
    String shortId;
    String chatUserId;

    /**
     * handler处理主线程消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the activity is gone, finishing or destroyed, or after the
            // fragment is detached, are dropped.
            if (msg == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case 51: {
                    listView.onRefreshComplete();
                    hideLoading();
                    // Success needs arg1 equal to 1 and a NoticeResult payload; anything else
                    // takes the failure branch.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof NoticePresenter.NoticeResult) {
                        NoticePresenter.NoticeResult result = (NoticePresenter.NoticeResult) msg.obj;
                        // Page 1 clears the rows and picks between list and empty view; later
                        // pages only append.
                        if (page == 1) {
                            giftAdapter.gifts.clear();
                            //无数据时，显示空图
                            boolean isEmpty = result.giftNotices.size() == 0;
                            if (isEmpty) {
                                listView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                            }

                        }
                        List<NoticeGiftBo> giftNotices = result.giftNotices;
                        if (giftNotices != null) {
                            giftAdapter.gifts.addAll(giftNotices);
                        }
                        giftAdapter.notifyDataSetChanged();
                        // page advances only on a non-empty reply. Example: the first load returns
                        // 10 notices, so page becomes 2. A pull-up that returns none leaves it at
                        // 2, and the next pull asks for page 2 again.
                        if (result.giftNotices.size() > 0) {
                            page++;
                        }
                    } else {
                        // A failed first page shows the empty view; a failed later page keeps the
                        // current rows.
                        if (page == 1) {
                            listView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public final void onThankGift( String shortId, String chatUserId, String senderUid, String videoId) {
        this.chatUserId = chatUserId;
        this.shortId = shortId;
        this.senderUid = senderUid;
        this.videoId = videoId;
        inputArea.setVisibility(View.VISIBLE);
        View view = contentEdit;
        if (act != null) {
            if (view == null) {
                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    view.requestFocus();
                    imm.showSoftInput(view,0);
                }
            }
        }
        traceAction(2);
    }

    @Override
    public final void onVideoOpened() {
        if (inputArea == null) {
            return;
        }
        if (act == null) {
            return;
        }
        inputArea.setVisibility(View.GONE);
        View view = act.getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the selected gift to thankable when both ids are set. The ids are kept, so repeated
     * calls target the same gift.
     */
    public final void resetSelection() {
        if (giftAdapter != null && (!TextUtils.isEmpty(chatUserId) && !TextUtils.isEmpty(senderUid))) {
            giftAdapter.markThankable(chatUserId, senderUid);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onVideoOpened();
        resetSelection();
    }

    final void traceAction(int action) {
        // Empty or null ids are reported as "0"; shownum carries unreadGiftCount and secvuid the
        // current account's uid.
        String uid = TextUtils.isEmpty(senderUid) ? "0" : senderUid;
        String vid = TextUtils.isEmpty(videoId) ? "0" : videoId;
        new BaseTracerCacheImpl("shorts_video_notify")
                .put("action",action)
                .putLong("shownum",unreadGiftCount)
                .put("senduid", uid)
                .put("secvuid", AccountManager.getInstance().getUid())
                .put("videoid",vid).report();
    }

    /**
     * Zero until onViewCreated parses the argument; it is sent with every trace.
     */
    private long unreadGiftCount = 0;

    /**
     * Returns true when it handled back by restoring the selection and closing an open input area;
     * returns false when the input area is not visible, leaving back to the caller.
     */
    public boolean onBack() {
        if ( inputArea != null && inputArea.getVisibility() == View.VISIBLE) {
            resetSelection();
            onVideoOpened();
            return true;
        }
        return false;
    }
}
