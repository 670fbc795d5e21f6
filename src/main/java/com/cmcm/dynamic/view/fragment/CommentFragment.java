/*
 * Shows and manages the comment list of one feed inside a parent comment/like screen. The
 * presenter loads comments asynchronously; each result updates the list adapter, the "be the first
 * to comment" prompt, the load-more row and the comment counters in the hosting activity and
 * parent fragment. Clicks on rows open an operation dialog, and its callbacks lead to reply,
 * delete or resend. Delete and resend go back through the presenter and then through
 * updateParentComments, which keeps the parent's feed, tabs and any enclosing replay fragment in
 * step. The presenter and bottomLayout fields must be assigned before the view is created or
 * touched, since the adapter, loadComments and the touch handlers use them directly.
 */
package com.cmcm.dynamic.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.model.CommentMessage;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.CommentConfig;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.dynamic.view.adapter.CommentAdapter;
import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.dynamic.view.widget.OperationDialog;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.UserUtils;
import com.torrovex.cmvideo.chat.activity.ChatFraReplay;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends BaseFra implements CommentAdapter.Callback, OperationDialog.Callback {

    private View footerView = null;
    View loadMoreContainer = null;
    private TextView loadMoreText = null;
    private TextView loadMoreDivider = null;

    ListView commentList = null;
    private TextView firstCommentText = null;
    ViewGroup firstCommentLayout = null;
    DynamicBottomLayout bottomLayout = null;
    /**
     * True only while the list is scrolled to its very top; the touch listener reads it to hand
     * scrolling back to the outer container.
     */
    boolean topVisible = true;
    /**
     * Stays true until the first successful load finishes; it gates showing the load-more row and
     * opening the comment input, which happen only once.
     */
    private boolean firstLoad = true;
    /**
     * Mirrors setUserVisibleHint so that only the visible page re-enables the detail activity's
     * outer scroll view.
     */
    boolean userVisible = true;
    private boolean commentsLoaded = false;
    private int source;
    AccountInfo currentUser = null;
    FeedBO feed = null;
    private boolean isOwnFeed;

    CommentAdapter adapter = null;

    CommentPresenter presenter = null;

    /**
     * The argument keys must match the ones read in onCreate; a missing source there falls back to
     * 1.
     */
    public static CommentFragment newInstance(FeedBO feed, int source) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_feed", feed);
        args.putInt("param_source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Source 1 and 2 choose the text and divider colours below; any other value keeps the
            // layout's defaults.
            this.source = getArguments().getInt("param_source", 1);
            this.feed = getArguments().getParcelable("param_feed");
            isOwnFeed = TextUtils.equals(feed.userId, AccountManager.getInstance().getUid());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        firstCommentLayout = (ViewGroup) view.findViewById(R.id.layout_be_first_comment);
        firstCommentText = (TextView) view.findViewById(R.id.txt_be_first_comment);
        commentList = (ListView) view.findViewById(R.id.list_comments);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position 0 is the load-more row added as a header, so the list counts as at the
                // top only when that row is first and its top edge is exactly at 0.
                topVisible = firstVisibleItem == 0 && (commentList.getChildAt(0) != null && commentList.getChildAt(0).getTop() == 0);
            }
        });
        commentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // At the top of the list the outer scroll view of the detail activity is allowed
                // to scroll and intercept touches again, so a further drag moves the page instead
                // of the list.
                if (topVisible || !commentList.canScrollVertically(-1)) {
                    if (act instanceof DynamicDetailActivity) {
                        if (userVisible) {
                            ((DynamicDetailActivity)act).scrollView.setIsCanScroll(true);
                            ((DynamicDetailActivity)act).scrollView.requestDisallowInterceptTouchEvent(false);
                        }

                    }
                }

                // Inside the video player the pager is locked while the list is touched, so
                // horizontal swipes on comments do not change pages.
                if (act instanceof CMVideoPlayerActivity) {
                    //if is liveplayer, set viewpager can not scroll.
                    if (isActivityAlive() && ((CMVideoPlayerActivity) getActivity()).mPager.canScroll) {
                        ((CMVideoPlayerActivity) getActivity()).mPager.setIsCanScroll(false);
                    }
                }

                // Lifting the finger resets the bottom input layout to state 0, the same state
                // used when a comment row is clicked.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bottomLayout.setState(0);
                }
                // Returning false leaves the touch to the ListView so normal scrolling and item
                // clicks still work.
                return false;
            }
        });

        footerView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_load_more, null);
        loadMoreContainer = footerView.findViewById(R.id.layout_load_more_container);
        loadMoreText = (TextView) footerView.findViewById(R.id.txt_load_more);
        loadMoreDivider = (TextView) footerView.findViewById(R.id.txt_load_more_divider);
        loadMoreText.setText(R.string.load_more_moment);
        if(source == 2) {
            loadMoreText.setTextColor(Color.WHITE);
            loadMoreDivider.setBackgroundColor(Color.parseColor("#4DFFFFFF"));
        } else if(source == 1) {
            loadMoreText.setTextColor(Color.parseColor("#99333333"));
            loadMoreDivider.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
        }
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments();
            }
        });
        // Only the inner container is hidden, not the header row itself; loadComments shows it
        // when the first load reports more than 10 comments.
        loadMoreContainer.setVisibility(View.GONE);
        // Added as a header, the load-more row sits above the comments and is list position 0.
        commentList.addHeaderView(footerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        currentUser = AccountManager.getInstance().getCurrentAccount();

        if(source == 2) {
            firstCommentText.setTextColor(Color.WHITE);
        } else if (source == 1) {
            firstCommentText.setTextColor(Color.parseColor("#99333333"));
        }
        // The adapter needs the presenter, so the presenter has to be assigned before this point;
        // every view creation also starts a fresh load.
        adapter = new CommentAdapter(presenter, source, this);
        commentList.setAdapter(adapter);
        loadComments();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Stored before the superclass call so the touch listener sees the new visibility right
        // away.
        userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Asks the presenter for comments. Code 1 with a CommentConfig updates the UI, code 2 shows a
     * connection-failure toast, and any other code or result type is ignored silently.
     */
    final void loadComments() {
        presenter.loadComments(new AsyncActionCallback() {
            @Override
            public void onResult(int code, final Object reason) {
                if (code == 1) {
                    if(reason == null || !(reason instanceof CommentConfig)) {
                        return;
                    }
                    CommentConfig commentConfig = (CommentConfig) reason;
                    // A count of 0 shows the empty prompt; any other count hides it.
                    if(commentConfig.count == 0) {
                        firstCommentLayout.setVisibility(View.VISIBLE);
                    } else {
                        firstCommentLayout.setVisibility(View.GONE);
                    }

                    Fragment commentLikeFragment = getParentFragment();
                    if(act instanceof DynamicDetailActivity) {
                        ((DynamicDetailActivity)act).floatTabs.setCommentNum(commentConfig.count);
                    }
                    if(commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment) {
                        ((CommentLikeFragment)commentLikeFragment).tabsView.setCommentNum(commentConfig.count);
                    }
                    // On the first load, more than 10 comments shows the load-more row; for
                    // example a count of 25 shows it, while 8 leaves it hidden.
                    if (firstLoad) {
                        if (commentConfig.count > 10 && loadMoreContainer != null) {
                            loadMoreContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    if(commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment) {
                        // Once the presenter holds at least as many comments as the parent feed's
                        // commentCount, load-more is hidden again; for example 20 loaded of 20
                        // hides it, and 12 of 20 keeps it.
                        long loadedComments = presenter.config.commentBOs.size();
                        if (loadedComments >= ((CommentLikeFragment)commentLikeFragment).feed.commentCount
                                && loadMoreContainer != null) {
                            loadMoreContainer.setVisibility(View.GONE);
                        }
                        ((CommentLikeFragment)commentLikeFragment).onBottomStateChanged(commentConfig.mCommentStatus, firstLoad);
                    }

                    adapter.notifyDataSetChanged();
                    if (firstLoad) {
                        // Cleared only after a successful load, so failed attempts leave the
                        // first-load behaviour pending.
                        firstLoad = false;
                        if (commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment) {
                            ((CommentLikeFragment) commentLikeFragment).showCommentInput();
                        }
                    }
                } else if(code == 2) {
                    Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public final void scrollToBottom() {
        // Does nothing until onCreateView has assigned the list.
        if(commentList != null) {
            commentList.setSelection(commentList.getBottom());
        }
    }

    final void deleteComment(final CommentBO comment) {
        // The presenter deletes by id. Only code 1 removes the comment from the presenter's list.
        // Codes 2 and 4 clear isDeleting so the row leaves its deleting state.
        presenter.deleteComment(comment.commentId, new AsyncActionCallback() {
            @Override
            public void onResult(final int code, final Object reason) {
                if (code == 1) {
                    // Parent counters are updated before the comment is removed from the shared
                    // list.
                    updateParentComments(CommentFragment.this, comment, false);
                    presenter.config.commentBOs.remove(comment);
                } else if (code == 2) {
                    comment.isDeleting = false;
                    Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                } else if(code == 4) {
                    comment.isDeleting = false;
                    Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                }
                // Refreshes the list for every result code, including ones not handled above.
                adapter.notifyDataSetChanged();

                // The empty prompt appears only when nothing is loaded and load-more is hidden. If
                // the last loaded comment is deleted while older ones can still be loaded, the
                // prompt stays hidden.
                if (presenter.config.commentBOs.size() == 0 && loadMoreContainer.getVisibility() != View.VISIBLE) {
                    firstCommentLayout.setVisibility(View.VISIBLE);
                    return;
                }
                firstCommentLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public final void onUserClick(String uid) {
        // Other users' profiles open through start with source 9; the current user's own profile
        // goes through launch with -1.
        if (!TextUtils.equals(uid, AccountManager.getInstance().getUid())) {
            AnchorAct.start(act, uid, null, 9);
        } else {
            AnchorAct.launch((Context) act, AccountManager.getInstance().getUid(), -1);
        }
    }

    @Override
    public final void onCommentClick(CommentBO comment) {
        DynamicUtil.reportVideoClick(feed.feedId, 7);
        bottomLayout.setState(0);
        // Needs currentUser from onViewCreated. Own comment gives dialog mode 1. On your own feed,
        // short videos give mode 1 and other types mode 3. Someone else's comment on a
        // non-short-video feed gives mode 2, and on someone else's short video no dialog opens.
        if (TextUtils.equals(comment.userId, currentUser.uid)) {
            // own comment
            new OperationDialog(act, 1, comment, this);
        } else if (TextUtils.equals(feed.userId, currentUser.uid)) {
            // own feed
            if (feed.type == FeedBO.FeedType.SHORT_VIDEO) {
                new OperationDialog(act, 1, comment, this);
            } else {
                new OperationDialog(act, 3, comment, this);
            }
        } else if (feed.type != FeedBO.FeedType.SHORT_VIDEO) {
            new OperationDialog(act, 2, comment, this);
        }
    }

    @Override
    public final void onReply(CommentBO comment) {
        if(bottomLayout != null) {
            // Storing replyComment in the bottom layout lets a later send target this comment;
            // state 2 is the input state used for replying.
            bottomLayout.setInputTxtHint("@" + comment.userName);
            bottomLayout.setState(2);
            bottomLayout.replyComment = comment;
            final Fragment commentLikeFragment = getParentFragment();
            if (commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment) {
                // After 300 ms the parent pager switches to page 0, so the reply input is shown on
                // the first tab.
                bottomLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((CommentLikeFragment) commentLikeFragment).viewPager.setCurrentItem(0);
                    }
                }, 300);
            }
        }
    }

    @Override
    public final void onDelete(final CommentBO comment) {
        new BaseTracerImpl("shorts_delneirong")
                .putString("userid2 ", AccountManager.getInstance().getUid())
                .putInt("kid", 2)
                .putInt("source", 2)
                .report();
        // Marked before any request so the adapter can draw the row as deleting at once.
        comment.isDeleting = true;
        // a comment sent less than 5 seconds ago is deleted with a delay
        if (comment.localTime != 0 && System.currentTimeMillis() - comment.localTime < 5000L) {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteComment(comment);
                }
            }, 5000L);
        } else {
            deleteComment(comment);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onResend(final CommentBO commentBO) {
        // The publish call receives the feed's extra1 value as its id, or null when no feed is
        // set.
        String feedId = feed != null ? feed.extra1 : null;
        presenter.publishComment(feedId, commentBO.atCommentId, commentBO.content, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object reason) {
                // On success a CommentBean supplies the server id and the parent count goes up by
                // one. A success without a bean leaves the comment unchanged apart from
                // isResending.
                if (code == 1) {
                    if (reason != null && reason instanceof CommentMessage.CommentBean) {
                        CommentMessage.CommentBean bean = (CommentMessage.CommentBean) reason;
                        commentBO.commentId = bean.commentId;
                        commentBO.isSendSuccess = true;
                        updateParentComments(CommentFragment.this, commentBO, true);
                    }
                } else if (code == 2) {
                    commentBO.isSendSuccess = false;
                    Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                } else if(code == 4) {
                    commentBO.isSendSuccess = false;
                    Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                }
                // Cleared for every result so the row never stays stuck in the resending state.
                commentBO.isResending = false;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Updates the parent fragment's feed (top comment and comment count) after a comment was added or removed.
     */
    static void updateParentComments(CommentFragment fragment, CommentBO comment, boolean added) {
        // Does nothing unless the parent is a CommentLikeFragment.
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment != null && parentFragment instanceof CommentLikeFragment) {
            CommentLikeFragment commentLikeFragment = (CommentLikeFragment) parentFragment;
            List<CommentBO> topCommentBOs = commentLikeFragment.feed.topCommentBOs;
            // A new list is created when the feed has none; it is stored back on the feed further
            // down.
            if (topCommentBOs == null) {
                topCommentBOs = new ArrayList<>();
            }
            if (added) {
                // Both branches leave the given comment as the only top comment; they differ only
                // in isAddComment and in moving the count by ±1, for example 5 becoming 6 after an
                // add or 4 after a delete.
                topCommentBOs.clear();
                topCommentBOs.add(comment);
                commentLikeFragment.feed.isAddComment = true;
                commentLikeFragment.feed.commentCount = 1L + commentLikeFragment.feed.commentCount;
            } else {
                topCommentBOs.clear();
                topCommentBOs.add(comment);
                commentLikeFragment.feed.isAddComment = false;
                commentLikeFragment.feed.commentCount = commentLikeFragment.feed.commentCount - 1L;
            }
            if (fragment.act instanceof DynamicDetailActivity) {
                ((DynamicDetailActivity) fragment.act).floatTabs.setCommentNum(commentLikeFragment.feed.commentCount);
            }
            commentLikeFragment.tabsView.setCommentNum(commentLikeFragment.feed.commentCount);
            commentLikeFragment.feed.topCommentBOs = topCommentBOs;
            // Tab counters are updated first, then the parent is told that its feed changed.
            commentLikeFragment.postFeedUpdate();
            Fragment grandParentFragment = parentFragment.getParentFragment();
            // An enclosing replay fragment gets the same feed object and the count narrowed to
            // int.
            if (grandParentFragment != null && grandParentFragment instanceof ChatFraReplay) {
                ChatFraReplay replay = (ChatFraReplay) grandParentFragment;
                replay.feed = commentLikeFragment.feed;
                replay.setCommentCount((int) commentLikeFragment.feed.commentCount);
            }
        }
    }
}
