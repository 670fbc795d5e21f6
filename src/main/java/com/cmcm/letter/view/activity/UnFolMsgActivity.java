/*
 * Lists the presenter's stranger conversations in a RecyclerView, and keeps a not-disturb banner
 * and an empty-state layout in step with that data. The shared MsgPresenter singleton owns
 * strangerData. This screen registers as its unFolRefreshListener in onCreate and clears itself in
 * onDestroy. In between, the presenter's onRefresh, onItemRemoved, onLoadMore and onEmpty
 * callbacks drive the list, the loading strip, the empty state and the banner. Paging starts at
 * offset 0 and continues from the scroll listener. Opening a row starts a chat for request code
 * 4097, and the chat's last message is handed back to the presenter on return.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.Presenter.util.BeanUtil;
import com.cmcm.letter.data.DataController;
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
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;

import java.util.ArrayList;

public class UnFolMsgActivity extends BaseActivity implements MsgPresenter.OnUnFolRefreshListener, MsgAdapter.OnMessageClickListener {
    private static final String TAG = UnFolMsgActivity.class.getCanonicalName();
    private ActCustomTitleLayout titleLayout = null;
    private RecyclerView recyclerView = null;
    ViewGroup loadingView = null;
    /**
     * Set when the scroll listener sends a page request. resetScrollState clears it when the
     * presenter answers, and while it is set no second request is sent.
     */
    boolean loadingMore;
    private ViewGroup noMessageLayout = null;
    ViewGroup messageLayout = null;
    /**
     * The banner is shown in onCreate when the stored greet not-disturb status for the current uid
     * is 1, and it is shown again by onEmpty. Tapping it or its close icon stores status 2, so the
     * next onCreate keeps it hidden.
     */
    ViewGroup notDisturbLayout = null;
    private ViewStub stubNoMessage = null;
    private ImageView closeHintView = null;
    private TextView noDisturbHintText = null;
    Dialog dialog = null;
    private LinearLayoutManager layoutManager = null;
    private MsgAdapter adapter = null;
    /**
     * A ViewStub can be inflated only once, so every inflate path checks this flag and sets it
     * after the first inflate.
     */
    private volatile boolean stubInflated = false;
    /**
     * Only removals recheck the empty state here, and onChanged does not. For that reason
     * onRefresh calls refreshEmptyState itself after notifyDataSetChanged.
     */
    private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        public final void onChanged() {
            super.onChanged();
        }

        public final void onItemRangeChanged(int positionStart, int itemCount) {
            new StringBuilder("onItemRangeChanged, positionStart : ").append(positionStart).append(", itemCount : ").append(itemCount);
            super.onItemRangeChanged(positionStart, itemCount);
        }

        public final void onItemRangeInserted(int positionStart, int itemCount) {
            new StringBuilder("onItemRangeInserted, positionStart : ").append(positionStart).append(", itemCount : ").append(itemCount);
            super.onItemRangeInserted(positionStart, itemCount);
        }

        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            new StringBuilder("onItemRangeRemoved, positionStart : ").append(positionStart).append(", itemCount : ").append(itemCount);
            super.onItemRangeRemoved(positionStart, itemCount);
            UnFolMsgActivity.this.refreshEmptyState();
        }

        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            new StringBuilder("onItemRangeMoved, fromPosition : ").append(fromPosition).append(", toPosition : ").append(toPosition).append(", itemCount : ").append(itemCount);
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }
    };

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_minor_msg);
        // Reports one shorts_pmessage_slist event each time the screen is created.
        BaseTracerImpl letterReport = new BaseTracerImpl("shorts_pmessage_slist");
        letterReport.report();
        this.messageLayout = (ViewGroup) findViewById(R.id.layout_msg);
        this.stubNoMessage = (ViewStub) findViewById(R.id.stub_no_message);
        this.notDisturbLayout = (ViewGroup) findViewById(R.id.layout_not_disturb);
        // The banner tap opens the notification settings screen and hides the banner. It also
        // stores status 2 for the current uid, which is the value that keeps onCreate from showing
        // the banner again.
        this.notDisturbLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(UnFolMsgActivity.this, NotificationManagerAct.class);
                UnFolMsgActivity.this.startActivity(intent);
                UnFolMsgActivity.this.notDisturbLayout.setVisibility(View.GONE);
                ServiceConfigManager instance = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
                instance.setGreetMsgNotDisturbStatus(AccountManager.getInstance().getUid(), 2);
            }
        });
        this.noDisturbHintText = (TextView) findViewById(R.id.txt_no_disturb_hint);
        // This builds the hint text from two strings. The first is white at alpha 0x99, about 60%
        // opacity. The second is full white, clickable and drawn without an underline. Flag 17 is
        // Spanned.SPAN_INCLUSIVE_EXCLUSIVE. For example, with strings of 10 and 6 characters, the
        // translucent span covers 0–10, and the white and clickable spans cover 10–16.
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFFFF"));
        ForegroundColorSpan translucentSpan = new ForegroundColorSpan(Color.parseColor("#99FFFFFF"));
        String tooManyMsg = getString(R.string.tired_too_many_msg);
        String stopAlert = getString(R.string.stop_msg_alert);
        SpannableString msg = new SpannableString(tooManyMsg + stopAlert);
        msg.setSpan(translucentSpan, 0, tooManyMsg.length(), 17);
        msg.setSpan(whiteSpan, tooManyMsg.length(), (tooManyMsg + stopAlert).length(), 17);
        msg.setSpan(new ClickableSpan() {
            // Tapping the second part opens notification settings. It also hides the empty-state
            // layout, but only if that layout has already been inflated.
            public final void onClick(View view) {
                NotificationManagerAct.startActivity(UnFolMsgActivity.this.getApplicationContext());
                if (UnFolMsgActivity.this.noMessageLayout != null) {
                    UnFolMsgActivity.this.noMessageLayout.setVisibility(View.GONE);
                }
            }

            public final void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, tooManyMsg.length(), (tooManyMsg + stopAlert).length(), 17);
        this.noDisturbHintText.setText(msg);
        this.closeHintView = (ImageView) findViewById(R.id.img_close_hint);
        // The close icon does what the banner tap does, except that it does not open the settings
        // screen.
        this.closeHintView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                UnFolMsgActivity.this.notDisturbLayout.setVisibility(View.GONE);
                ServiceConfigManager instance = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
                instance.setGreetMsgNotDisturbStatus(AccountManager.getInstance().getUid(), 2);
            }
        });
        this.titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        this.titleLayout.enableTitleBack().enableMenu().enableTitleText().setTitleText(getString(R.string.users_you_have_not_follow));
        this.titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public final void onComponentClick(byte id) {
                // Id 2 finishes with RESULT_OK, and id 3 builds and shows the message menu dialog.
                // Any other id is ignored.
                switch (id) {
                    case (byte) 2:
                        UnFolMsgActivity.this.finishWithResult();
                        return;
                    case (byte) 3:
                        UnFolMsgActivity.this.dialog = DialogUtils.createMessageMenuDialog(UnFolMsgActivity.this, new AsyncActionCallback() {
                            // A result of 1 marks all stranger conversations as read. Each MsgBO
                            // in strangerData gets unreadCount 0, and all their user ids go to
                            // DataController.updateConversationType with type 1 in a single call.
                            // The presenter's current listener is then told to refresh. When
                            // strangerData is empty, only the event report is sent.
                            public final void onResult(int oprType, Object result) {
                                if (oprType == 1) {
                                    new BaseTracerImpl("shorts_mes_ignoreunread").put("kid", 2).report();
                                    MsgPresenter presenter = MsgPresenter.getInstance();
                                    if (presenter.strangerData.size() != 0) {
                                        // Mark every stranger conversation as read
                                        ArrayList<String> userIds = new ArrayList<>();
                                        for (int i = 0; i < presenter.strangerData.size(); i++) {
                                            MsgBO bo = presenter.strangerData.getMsgAt(i);
                                            bo.unreadCount = 0;
                                            userIds.add(bo.userInfo.userId);
                                        }
                                        DataController.getInstance().updateConversationType(1, userIds, (Integer) null);
                                        if (presenter.unFolRefreshListener != null) {
                                            presenter.unFolRefreshListener.onRefresh();
                                        }
                                    }
                                }
                            }
                        });
                        // The dialog is shown only if one was created and the activity is not
                        // finishing, because showing a dialog over a finishing activity can fail
                        // when its window token is gone.
                        if (UnFolMsgActivity.this.dialog != null && !UnFolMsgActivity.this.isFinishing()) {
                            UnFolMsgActivity.this.dialog.show();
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
        ServiceConfigManager instance = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        // Only status 1 shows the banner at start. Status 2, stored by the banner and close
        // handlers, and any other value hide it.
        if (instance.getGreetMsgNotDisturbStatus(AccountManager.getInstance().getUid()) == 1) {
            this.notDisturbLayout.setVisibility(View.VISIBLE);
        } else {
            this.notDisturbLayout.setVisibility(View.GONE);
        }
        // This is the initial empty state, decided before the observer is registered. On this
        // first run stubInflated is still false, so noMessageLayout is null and the non-empty
        // branch hides nothing.
        if (MsgPresenter.getInstance().strangerData.size() != 0) {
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
        this.adapter = new MsgAdapter(this, MsgPresenter.getInstance().strangerData, MsgAdapter.PAGE_TYPE.UN_FOL, this);
        this.recyclerView.setAdapter(this.adapter);
        // A page request is skipped once the presenter's unFolLoaded is true, or while a request
        // is pending. Otherwise the layout is scrolled down by 40 dp in pixels to reveal the
        // loading view, and the next page is requested from offset unFolAddedCount.
        this.recyclerView.addOnScrollListener(new OnLoadMoreListener() {
            public final void onLoadMore() {
                if (!MsgPresenter.getInstance().unFolLoaded && !UnFolMsgActivity.this.loadingMore) {
                    UnFolMsgActivity.this.loadingMore = true;
                    UnFolMsgActivity.this.messageLayout.scrollTo(0, DimenUtils.dpToPx(40.0f));
                    UnFolMsgActivity.this.loadingView.setVisibility(View.VISIBLE);
                    MsgPresenter.getInstance().loadUnFolPage(MsgPresenter.getInstance().unFolAddedCount);
                }
            }
        });
        // The listener must be set before the first page is requested, so that the presenter's
        // answer to that request can reach this screen.
        MsgPresenter.getInstance().unFolRefreshListener = this;
        MsgPresenter.getInstance().loadUnFolPage(0);
        this.adapter.registerAdapterDataObserver(this.observer);
    }

    public void onResume() {
        super.onResume();
        // On every resume, including the return from a chat, the presenter is asked to refresh
        // strangerData.
        MsgPresenter.getInstance().refreshStrangerData();
    }

    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means later presenter callbacks through this field no longer reach
        // this screen. The observer registered at the end of onCreate is then detached.
        MsgPresenter.getInstance().unFolRefreshListener = null;
        this.adapter.unregisterAdapterDataObserver(this.observer);
    }

    /**
     * Only RESULT_OK (-1) with non-null data from the 4097 chat counts. Its last message from the
     * extra "letter_chat_last_msg" goes to the presenter, and no adapter notify call is made here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1 && data != null) {
            switch (requestCode) {
                case 4097:
                    MsgPresenter.getInstance().updateChatInfoStranger((LetterChatInfo) data.getParcelableExtra("letter_chat_last_msg"));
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
     * RESULT_OK (-1) is set first, and the screen then closes through BaseActivity's
     * finishActWithAnim.
     */
    final void finishWithResult() {
        setResult(-1);
        finishActWithAnim();
    }

    /**
     * When strangerData is empty, this inflates the stub on first need, shows the no-message
     * layout and hides the list; otherwise it does the reverse. If inflate throws, the exception
     * is only printed, and a null lookup result is allowed for by the null checks. A null
     * strangerData changes nothing.
     */
    private void refreshEmptyState() {
        if (MsgPresenter.getInstance().strangerData != null) {
            if (MsgPresenter.getInstance().strangerData.size() == 0) {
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
                this.messageLayout.setVisibility(View.GONE);
                return;
            }
            if (this.noMessageLayout != null) {
                this.noMessageLayout.setVisibility(View.GONE);
            }
            this.messageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This acts only while a page load is pending. A callback that no scroll request started
     * therefore leaves the scroll offset and the loading view as they are.
     */
    private void resetScrollState() {
        if (this.loadingMore) {
            this.loadingMore = false;
            this.messageLayout.scrollTo(0, 0);
            this.loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDeleteClick(View view, int position) {
        // The tapped view is made unclickable at once, so repeated taps on it send no further
        // removal requests for the same position.
        view.setClickable(false);
        MsgPresenter.getInstance().removeStrangerMsg(position);
    }

    @Override
    public final void onJumpClick(MsgAdapter.JUMP_TO type, int position) {
        // The position must lie within 0 to size - 1. For example, with 3 items only 0, 1 and 2
        // pass, and RecyclerView.NO_POSITION (-1) is rejected. A passing row opens a chat for
        // request code 4097 with account info built by BeanUtil.
        if (type == MsgAdapter.JUMP_TO.TO_NOT_FOLLOW && position >= 0 && position <= MsgPresenter.getInstance().strangerData.size() - 1) {
            MsgBO bo = MsgPresenter.getInstance().strangerData.getMsgAt(position);
            if (bo != null) {
                LetterChatAct.startChatWithAccount(this, 4097, BeanUtil.toAccountInfo(bo), 1);
            }
        }
    }

    @Override
    public final void onRefresh() {
        // This ends any pending load first, then rebinds, and then sets the empty state by hand,
        // because this observer's onChanged does not.
        resetScrollState();
        this.adapter.notifyDataSetChanged();
        refreshEmptyState();
    }

    @Override
    public final void onItemRemoved(int position) {
        // notifyItemRemoved already reaches refreshEmptyState through the observer's
        // onItemRangeRemoved. The direct call that follows sets the same visibilities again.
        this.adapter.notifyItemRemoved(position);
        refreshEmptyState();
    }

    @Override
    public final void onLoadMore() {
        // This ends a page load and rechecks the empty state. Unlike onRefresh, it makes no notify
        // call on the adapter.
        resetScrollState();
        refreshEmptyState();
    }

    @Override
    public final void onEmpty() {
        // The banner is shown whatever not-disturb status is stored.
        this.notDisturbLayout.setVisibility(View.VISIBLE);
    }
}
