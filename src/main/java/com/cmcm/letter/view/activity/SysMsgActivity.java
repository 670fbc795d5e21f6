/*
 * Shows the messages held in the presenter's systemData in a RecyclerView, and switches between
 * the list layout and an empty-state layout that is inflated from a ViewStub only when first
 * needed. MsgPresenter is a shared singleton. onCreate registers this screen as its
 * unFolRefreshListener and as a LetterDispatcher receiver, and onDestroy clears both. The
 * presenter's onRefresh, onItemRemoved and onLoadMore callbacks then rebind the adapter, and a
 * data observer keeps the empty state in step with the list. The scroll listener requests each
 * further page and onLoadMore ends it. A chat opened from a row for request code 4097 hands its
 * last message back to the presenter on return.
 */
package com.cmcm.letter.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.Presenter.util.BeanUtil;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.letter.view.adapter.MsgAdapter;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.letter.view.ui.DividerItemDecoration;
import com.cmcm.letter.view.ui.OnLoadMoreListener;
import com.cmcm.letter.view.ui.WrapContentLinearLayoutManager;
import com.cmcm.notification.NotificationManagerAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;

public class SysMsgActivity extends BaseActivity implements LetterDispatcher.LetterReceiver, MsgAdapter.OnMessageClickListener, MsgPresenter.OnUnFolRefreshListener {
    private static final String TAG = UnFolMsgActivity.class.getCanonicalName();
    private ActCustomTitleLayout titleLayout = null;
    private RecyclerView recyclerView = null;
    ViewGroup loadingView = null;
    /**
     * True from the moment the scroll listener sends a page request until the presenter calls
     * onLoadMore. While it is set, further scroll events send no request.
     */
    boolean loadingMore;
    private ViewGroup noMessageLayout = null;
    ViewGroup messageLayout = null;
    private ViewStub stubNoMessage = null;
    /**
     * The title-bar menu dialog, kept in a field so that onDestroy can dismiss it if it is still
     * showing.
     */
    Dialog dialog = null;
    private LinearLayoutManager layoutManager = null;
    private MsgAdapter adapter = null;
    /**
     * A ViewStub can be inflated only once, because inflating replaces it in its parent. This flag
     * is set after the first inflate, and every inflate path checks it before calling inflate
     * again.
     */
    private volatile boolean stubInflated = false;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy. While registered,
     * notifyDataSetChanged and notifyItemRemoved on the adapter reach showEmptyState through this
     * observer.
     */
    private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        public final void onChanged() {
            super.onChanged();
            showEmptyState();
        }

        public final void onItemRangeChanged(int positionStart, int itemCount) {
            new StringBuilder("onItemRangeChanged, positionStart : ").append(positionStart).append(", itemCount : ").append(itemCount);
            super.onItemRangeChanged(positionStart, itemCount);
        }

        public final void onItemRangeInserted(int positionStart, int itemCount) {
            new StringBuilder("onItemRangeInserted, positionStart : ").append(positionStart).append(", itemCount : ").append(itemCount);
            super.onItemRangeInserted(positionStart, itemCount);
        }

        // Removals and notifyDataSetChanged recheck the empty state here. Inserts and range
        // changes leave the visibility of both layouts as it was.
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            new StringBuilder("onItemRangeRemoved, positionStart : ").append(positionStart).append(", itemCount : ").append(itemCount);
            super.onItemRangeRemoved(positionStart, itemCount);
            showEmptyState();
        }

        // When systemData is empty, this inflates the stub on first need, shows the no-message
        // layout and hides the list; otherwise it does the reverse. If inflate throws, the
        // exception is only printed, and the later lookup may return null, which the null checks
        // on noMessageLayout allow for. A null systemData leaves both layouts unchanged.
        private void showEmptyState() {
            if (MsgPresenter.getInstance().systemData != null) {
                if (MsgPresenter.getInstance().systemData.size() == 0) {
                    if (!(stubNoMessage == null || stubInflated)) {
                        try {
                            stubNoMessage.inflate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        noMessageLayout = (ViewGroup) findViewById(R.id.layout_no_message);
                        stubInflated = true;
                    }
                    if (noMessageLayout != null) {
                        noMessageLayout.setVisibility(View.VISIBLE);
                    }
                    messageLayout.setVisibility(View.GONE);
                    return;
                }
                if (noMessageLayout != null) {
                    noMessageLayout.setVisibility(View.GONE);
                }
                messageLayout.setVisibility(View.VISIBLE);
            }
        }

        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            new StringBuilder("onItemRangeMoved, fromPosition : ").append(fromPosition).append(", toPosition : ").append(toPosition).append(", itemCount : ").append(itemCount);
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }
    };

    /**
     * Views are wired first, then the adapter over the shared systemData. The presenter listener
     * is registered and the first page requested after that. The data observer is registered last,
     * so the empty state is set up once by hand here rather than through the observer.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sys_msg);
        this.messageLayout = (ViewGroup) findViewById(R.id.layout_msg);
        this.stubNoMessage = (ViewStub) findViewById(R.id.stub_no_message);
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFFFF"));
        ForegroundColorSpan translucentSpan = new ForegroundColorSpan(Color.parseColor("#99FFFFFF"));
        String tooManyMsg = getString(R.string.tired_too_many_msg);
        String stopAlert = getString(R.string.stop_msg_alert);
        SpannableString msg = new SpannableString(tooManyMsg + stopAlert);
        msg.setSpan(translucentSpan, 0, tooManyMsg.length(), 17);
        msg.setSpan(whiteSpan, tooManyMsg.length(), (tooManyMsg + stopAlert).length(), 17);
        msg.setSpan(new ClickableSpan() {
            public final void onClick(View view) {
                NotificationManagerAct.startActivity(SysMsgActivity.this.getApplicationContext());
                if (SysMsgActivity.this.noMessageLayout != null) {
                    SysMsgActivity.this.noMessageLayout.setVisibility(View.GONE);
                }
            }

            public final void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, tooManyMsg.length(), (tooManyMsg + stopAlert).length(), 17);
        this.titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        this.titleLayout.enableTitleBack().enableMenu().enableTitleText().setTitleText(getString(R.string.live_me_official));
        // Id 2 finishes with RESULT_OK, and id 3 builds and shows the message menu dialog. Any
        // other id is ignored.
        this.titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public final void onComponentClick(byte id) {
                switch (id) {
                    case (byte) 2:
                        SysMsgActivity.this.finishWithResult();
                        return;
                    case (byte) 3:
                        SysMsgActivity.this.dialog = DialogUtils.createMessageMenuDialog(SysMsgActivity.this, new AsyncActionCallback() {
                            // A result code of 1 from the menu asks the presenter to reload the
                            // system messages. Every other code does nothing.
                            public final void onResult(int errCode, Object data) {
                                if (errCode == 1) {
                                    MsgPresenter.getInstance();
                                    MsgPresenter.loadSysMessages();
                                }
                            }
                        });
                        // The dialog is shown only if one was created and the activity is not
                        // finishing, because showing a dialog over a finishing activity can fail
                        // when its window token is gone.
                        if (SysMsgActivity.this.dialog != null && !SysMsgActivity.this.isFinishing()) {
                            SysMsgActivity.this.dialog.show();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        });
        this.layoutManager = new WrapContentLinearLayoutManager(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.list_msg);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this));
        this.loadingView = (ViewGroup) findViewById(R.id.layout_loading);
        this.loadingView.setVisibility(View.GONE);
        // This is the initial empty state, set before the observer exists. On this first run
        // stubInflated is still false, so noMessageLayout is null and the non-empty branch hides
        // nothing.
        if (MsgPresenter.getInstance().systemData.size() != 0) {
            if (this.noMessageLayout != null) {
                this.noMessageLayout.setVisibility(View.GONE);
            }
        } else {
            if (!(this.stubNoMessage == null || this.stubInflated)) {
                try {
                    this.stubNoMessage.inflate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.noMessageLayout = (ViewGroup) findViewById(R.id.layout_no_message);
                this.stubInflated = true;
            }
            if (this.noMessageLayout != null) {
                this.noMessageLayout.setVisibility(View.VISIBLE);
            }
        }
        // The adapter is built over the presenter's own systemData object, so the rows follow
        // whatever the presenter puts in it, and each change becomes visible after a notify call
        // on the adapter.
        this.adapter = new MsgAdapter(this, MsgPresenter.getInstance().systemData, MsgAdapter.PAGE_TYPE.SYS, this);
        this.recyclerView.setAdapter(this.adapter);
        // A page request is skipped once the presenter's unFolLoaded is true, or while loadingMore
        // shows a request already pending. Otherwise the message layout is scrolled down by 40 dp
        // in pixels so the loading view comes into sight, and the next page is requested from
        // offset unFolAddedCount.
        this.recyclerView.addOnScrollListener(new OnLoadMoreListener() {
            public final void onLoadMore() {
                if (!MsgPresenter.getInstance().unFolLoaded && !SysMsgActivity.this.loadingMore) {
                    SysMsgActivity.this.loadingMore = true;
                    SysMsgActivity.this.messageLayout.scrollTo(0, DimenUtils.dpToPx(40.0f));
                    SysMsgActivity.this.loadingView.setVisibility(View.VISIBLE);
                    MsgPresenter.getInstance().loadUnFolPage(MsgPresenter.getInstance().unFolAddedCount);
                }
            }
        });
        // The first page starts at offset 0; later pages start at unFolAddedCount. The presenter
        // tells this screen when a load or a removal is done.
        MsgPresenter.getInstance().unFolRefreshListener = this;
        MsgPresenter.getInstance().loadUnFolPage(0);
        // This pairs with removeReceiver in onDestroy, so the dispatcher hands this screen letters
        // only between the two calls.
        LetterDispatcher.getInstance().addReceiver(this);
        this.adapter.registerAdapterDataObserver(this.observer);
    }

    public void onRestart() {
        super.onRestart();
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
        // On every resume, including the return from a chat screen, the presenter is asked to
        // refresh its stranger data.
        MsgPresenter.getInstance().refreshStrangerData();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * This undoes each registration made in onCreate. A showing menu dialog is dismissed so its
     * window is not left attached, the presenter's listener is cleared, the data observer is
     * unregistered, and the dispatcher receiver is removed.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        MsgPresenter.getInstance().unFolRefreshListener = null;
        this.adapter.unregisterAdapterDataObserver(this.observer);
        LetterDispatcher.getInstance().removeReceiver(this);
    }

    /**
     * This handles the return from a chat started in onJumpClick. Only RESULT_OK (-1) with
     * non-null data counts. The chat's last message from the extra "letter_chat_last_msg" goes to
     * the presenter, and notifyDataSetChanged then reaches the observer's onChanged, which
     * rechecks the empty state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1 && data != null) {
            switch (requestCode) {
                case 4097:
                    LetterChatInfo chatInfo = (LetterChatInfo) data.getParcelableExtra("letter_chat_last_msg");
                    MsgPresenter.getInstance().updateLetterMsg(chatInfo);
                    this.adapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    }

    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * RESULT_OK (-1) is set before finish, so the screen that started this one receives it in
     * onActivityResult.
     */
    final void finishWithResult() {
        setResult(-1);
        finish();
    }

    @Override
    public final void onDeleteClick(View view, int position) {
        // The tapped view is made unclickable at once, so repeated taps on it send no further
        // removal requests for the same row.
        view.setClickable(false);
        MsgPresenter.getInstance().removeStrangerMsg(position);
    }

    @Override
    public final void onJumpClick(MsgAdapter.JUMP_TO type, int position) {
        // Only TO_SYS jumps open a chat. The row's MsgBO is converted through BeanUtil, and the
        // chat is started for request code 4097, which onActivityResult matches. A null item at
        // that position does nothing.
        if (type == MsgAdapter.JUMP_TO.TO_SYS) {
            MsgBO bo = MsgPresenter.getInstance().systemData.getMsgAt(position);
            if (bo != null) {
                LetterChatAct.startChat(this, 4097, BeanUtil.fromMsgBO(bo), 1);
            }
        }
    }

    /**
     * This is a presenter callback. The full rebind also reaches the observer's onChanged, which
     * updates the empty state.
     */
    @Override
    public final void onRefresh() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onItemRemoved(int position) {
        // The observer's onItemRangeRemoved reacts to this, so removing the last row shows the
        // empty layout and hides the list.
        this.adapter.notifyItemRemoved(position);
    }

    /**
     * This presenter callback ends a page load. Clearing loadingMore lets the scroll listener
     * request again. Scrolling back to 0 hides the loading strip, and the rebind shows the new
     * rows.
     */
    @Override
    public final void onLoadMore() {
        this.loadingMore = false;
        this.messageLayout.scrollTo(0, 0);
        this.loadingView.setVisibility(View.GONE);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onEmpty() {
    }

    /**
     * The adapter is rebound through MainThreadHandler 500 ms after a system message arrives, and
     * the rebind is skipped if the adapter is still null. This and the other three receive methods
     * all return 2.
     */
    public int onReceive(LetterSysMsgContent content) {
        MainThreadHandler.postDelayed(new Runnable() {
            public final void run() {
                if (SysMsgActivity.this.adapter != null) {
                    SysMsgActivity.this.adapter.notifyDataSetChanged();
                }
            }
        }, 500L);
        return 2;
    }

    public int onReceive(LetterMsg msg) {
        return 2;
    }

    public void onReceiveGreetResp(UserInfo targetInfo, SendLetterMessage greetResp) {
    }

    public int onReceive(BaseNotificationMsgContent notificationMsgContent) {
        return 2;
    }

    public int onReceive(GroupMsg msg) {
        return 2;
    }
}
