/*
 * Shows the users who liked a feed item, backed by a LikePresenter whose config.likeBOs list is
 * shared with the LikeAdapter. onCreate reads the feed and a source value from the arguments,
 * onCreateView builds the list with a clickable load-more header, and onViewCreated attaches the
 * adapter and starts the first loadLikes. Each successful load updates the empty-state prompt,
 * pushes the total count to the detail activity's float tabs and to a CommentLikeFragment parent's
 * tabs, and decides whether the load-more header stays visible. refreshLikeList edits the same
 * shared list in place for the current account, and touch handling hands scrolling back to an
 * enclosing scroll view once the list is at its top.
 */
package com.cmcm.dynamic.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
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
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.presenter.bo.LikeConfig;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.dynamic.view.adapter.LikeAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;

import java.util.List;

/**
 * 点赞列表的fragment。
 */
public class LikeFragment extends BaseFra {
    /**
     * Header row of the list; tapping it loads another batch. Its inner container starts GONE and
     * is shown only by the first successful load reporting more than 10 likes.
     */
    private View loadMoreView = null;
    private View loadMoreContainer = null;
    private TextView loadMoreText = null;
    private TextView loadMoreDivider = null;
    private TextView firstLikeText = null;
    private ViewGroup firstLikeLayout = null;
    ListView likeList = null;
    private FeedBO feed = null;
    /**
     * Package-visible and dereferenced in loadLikes and refreshLikeList, so it has to be assigned
     * before onViewCreated runs.
     */
    LikePresenter presenter = null;
    private LikeAdapter adapter = null;
    /**
     * Colour scheme selector: 2 gives white text, 1 gives dark grey text, and any other value
     * keeps the layout defaults; onCreate falls back to 1 when the argument is absent.
     */
    private int source;
    private boolean liked;
    /**
     * Maintained by the scroll listener: true only when item 0 is first visible and its top edge
     * is flush with the list's top.
     */
    boolean listAtTop = true;
    /**
     * Makes the load-more reveal and the pager re-layouts in loadLikes happen on the first
     * successful load only.
     */
    private boolean firstLoad = true;
    /**
     * Mirrors setUserVisibleHint; the touch listener only releases the outer scroll view while
     * this page is visible.
     */
    boolean userVisible = true;

    /**
     * Packs the feed and source under the same keys onCreate reads back.
     */
    public static LikeFragment newInstance(FeedBO feed, int from) {
        LikeFragment fragment = new LikeFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_feed", feed);
        args.putInt("param_source", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = getArguments().getInt("param_source", 1);
            feed = getArguments().getParcelable("param_feed");
            // If arguments exist they must carry param_feed, since feed is dereferenced here
            // without a null check.
            liked = feed.isLiked;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_like, container, false);
        firstLikeLayout = (ViewGroup) view.findViewById(R.id.layout_be_first_like);
        firstLikeText = (TextView) view.findViewById(R.id.txt_be_first_like);
        likeList = (ListView) view.findViewById(R.id.list_likes);
        likeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible item 0 whose child top is -12 px (partly scrolled out)
                // gives false; only a top of exactly 0 counts as at top.
                if (firstVisibleItem == 0) {
                    View firstChild = likeList.getChildAt(0);
                    if (firstChild != null && firstChild.getTop() == 0) {
                        listAtTop = true;
                    } else {
                        listAtTop = false;
                    }
                } else {
                    listAtTop = false;
                }
            }
        });
        likeList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Either the tracked flag or the platform check that the list cannot scroll
                // further up is enough; then the outer scroll view in DynamicDetailActivity may
                // scroll and intercept touches again.
                if (listAtTop || !likeList.canScrollVertically(-1)) {
                    if (act instanceof DynamicDetailActivity && userVisible) {
                        ((DynamicDetailActivity) act).scrollView.setIsCanScroll(true);
                        ((DynamicDetailActivity) act).scrollView.requestDisallowInterceptTouchEvent(false);
                    }
                }
                // In the video player activity the pager's scrolling is switched off whenever the
                // list is touched and the pager currently allows it.
                if (act instanceof CMVideoPlayerActivity) {
                    if (isActivityAlive() && ((CMVideoPlayerActivity) getActivity()).mPager.canScroll) {
                        ((CMVideoPlayerActivity) getActivity()).mPager.setIsCanScroll(false);
                    }
                }
                // Returning false leaves every event to the list's own scrolling.
                return false;
            }
        });
        // Inflated with the application context and no parent, so its layout params come from
        // addHeaderView.
        loadMoreView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_load_more, null);
        loadMoreContainer = loadMoreView.findViewById(R.id.layout_load_more_container);
        loadMoreText = (TextView) loadMoreView.findViewById(R.id.txt_load_more);
        loadMoreDivider = (TextView) loadMoreView.findViewById(R.id.txt_load_more_divider);
        loadMoreText.setText(R.string.load_more_like);
        if (source == 2) {
            loadMoreText.setTextColor(Color.WHITE);
            loadMoreDivider.setBackgroundColor(Color.parseColor("#4DFFFFFF"));
        } else if (source == 1) {
            loadMoreText.setTextColor(Color.parseColor("#99333333"));
            loadMoreDivider.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
        }
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLikes();
            }
        });
        // Only the inner container is hidden; the header itself stays in the list as an empty row.
        loadMoreContainer.setVisibility(View.GONE);
        // Added before onViewCreated calls setAdapter, the order that older ListView versions
        // require for header views.
        likeList.addHeaderView(loadMoreView);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (source == 2) {
            firstLikeText.setTextColor(Color.WHITE);
        } else if (source == 1) {
            firstLikeText.setTextColor(Color.parseColor("#99333333"));
        }
        // The adapter is built on the same presenter whose list refreshLikeList and loadLikes
        // change.
        adapter = new LikeAdapter(act, presenter, source);
        likeList.setAdapter(adapter);
        loadLikes();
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
        userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Applies the current account's like (true) or unlike (false) to presenter.config.likeBOs
     * without a request, posted to the main thread so the list and views are changed there.
     */
    public final void refreshLikeList(final boolean likeOrUnlike) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                List<LikeBO> likeBOs = presenter.config.likeBOs;
                // A copy of the current account supplies the uid, avatar, name, level and
                // verification used below.
                final AccountInfo info = AccountManager.getInstance().getCurrentAccount().copy();
                if (likeOrUnlike) {
                    LikeBO bo = new LikeBO();
                    bo.userId = info.uid;
                    bo.userAvatarUrl = info.bigHeadImgUrl;
                    bo.userName = info.nickName;
                    bo.userId = info.uid;
                    bo.level = (int) info.mUserLevel;
                    bo.verifyInfo = info.is_verified;
                    // A like is appended at the end of the list.
                    likeBOs.add(bo);
                } else {
                    if (likeBOs.size() != 0){
                        // Removes every entry with the account's uid; i-- re-checks the index the
                        // next element shifted into, e.g. [A, me, me, B]: removing index 1 moves i
                        // back to 1, so the second entry is removed too.
                        for (int i = 0; i < likeBOs.size(); i++) {
                            if (TextUtils.equals(likeBOs.get(i).userId, info.uid)) {
                                likeBOs.remove(i);
                                i--;
                            }
                        }
                    }

                }
                // An empty list shows the first-like prompt and hides load-more.
                if (likeBOs.size() == 0) {
                    firstLikeLayout.setVisibility(View.VISIBLE);
                    if (loadMoreContainer != null) {
                        loadMoreContainer.setVisibility(View.GONE);
                    }
                } else {
                    firstLikeLayout.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests the next batch; action 1 with a LikeConfig updates counts and views, 2 shows a
     * connection-failure toast, and 4 hides load-more and shows the first-like prompt.
     */
    final void loadLikes() {
        presenter.loadLikes(new AsyncActionCallback() {
            @Override
            public void onResult(int action, Object result) {
                if (action == 1) {
                    if (result != null && result instanceof LikeConfig) {
                        LikeConfig config = (LikeConfig) result;
                        // A total count of 0 shows the first-like prompt, any other count hides
                        // it.
                        if (config.count != 0) {
                            firstLikeLayout.setVisibility(View.GONE);
                        } else {
                            firstLikeLayout.setVisibility(View.VISIBLE);
                        }
                        final Fragment fragment = getParentFragment();
                        if (act instanceof DynamicDetailActivity) {
                            ((DynamicDetailActivity) act).floatTabs.setLikeNum(config.count);
                        }
                        if (fragment != null && fragment instanceof CommentLikeFragment) {
                            ((CommentLikeFragment) fragment).tabsView.setLikeNum(config.count);
                        }
                        if (firstLoad) {
                            firstLoad = false;
                            // Example: count 11 reveals the load-more header, count 10 keeps it
                            // hidden.
                            if (config.count > 10L) {
                                if (loadMoreContainer != null) {
                                    loadMoreContainer.setVisibility(View.VISIBLE);
                                }
                            }
                            if (fragment != null && fragment instanceof CommentLikeFragment) {
                                // For a tab type 2 parent inside the detail activity, the pager
                                // is laid out again 160 ms later (older versions rebuild its
                                // pages). The pager is a plain ViewPager (its height is set by
                                // CommentLikeFragment), so a re-layout is what follows the like
                                // list's new height; one is also posted for every tab type 2
                                // parent.
                                if (((CommentLikeFragment) fragment).tabType == 2) {
                                    if (((CommentLikeFragment) fragment).act instanceof DynamicDetailActivity) {
                                        ((CommentLikeFragment) fragment).viewPager.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                                    ((CommentLikeFragment) fragment).viewPager.requestLayout();
                                                } else {
                                                    ((CommentLikeFragment) fragment).viewPager.getAdapter().notifyDataSetChanged();
                                                }
                                            }
                                        }, 160);
                                    }
                                    ((CommentLikeFragment) fragment).viewPager.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((CommentLikeFragment) fragment).viewPager.requestLayout();
                                        }
                                    });
                                }
                            }
                        }
                        if (fragment != null && fragment instanceof CommentLikeFragment) {
                            // Once loaded entries reach the parent feed's likeCount, e.g. 25
                            // loaded of 25, load-more is hidden, and no later load shows it again
                            // because only the first load sets it visible.
                            if (presenter.config.likeBOs.size() >= ((CommentLikeFragment) fragment).feed.likeCount) {
                                if (loadMoreContainer != null) {
                                    loadMoreContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Runs for every action 1, even when the result is not a LikeConfig.
                    adapter.notifyDataSetChanged();
                } else if (action == 2) {
                    Toast.makeText(act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                } else if (action == 4) {
                    // The container is only touched while the host activity is alive; the prompt
                    // below is shown in either case.
                    if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        if (loadMoreContainer != null) {
                            loadMoreContainer.setVisibility(View.GONE);
                        }
                    }
                    firstLikeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
