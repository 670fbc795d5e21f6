/*
 * Shows one user's moments as a three-column grid whose cards live in HomePageDataMgr under a key
 * built from the user id and data code, bound through the host AnchorAct's
 * VideoListDownloadWrapper. onCreate reads the arguments and registers with EventBus, onCreateView
 * finds the views, and onActivityCreated wires the grid, paging, touch handling and card actions.
 * Scrolling near the end asks AnchorAct for more moments, and touches at the top hand scrolling
 * back to AnchorAct's scroll container. FeedBO events and confirmed deletions edit the shared card
 * list in place before the adapter's d.b() is called.
 */
package com.cmcm.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.view.dialog.DeleteDialog;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.AnchorRecycleAdapter;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.shop.ShopActivity;

import com.cmcm.user.personal.event.AnchorActDelectVideoEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AncMomentsFragment extends BaseFra {

    RecyclerView recyclerView = null;
    ProgressBar  progressBar  = null;
    /**
     * Whether the first grid row sits flush with the top; recomputed on every scroll and read by
     * the touch listener to decide when the outer container may take over.
     */
    boolean      atTop        = true;
    Dialog deleteDialog;
    /**
     * Mirrors setUserVisibleHint; while false, neither load-more requests nor top-reached notices
     * are sent to AnchorAct.
     */
    boolean userVisible = true;
    AnchorRecycleAdapter adapter      = null;
    String               uid          = "";
    private boolean                 resumed   = false;
    private VideoListDownloadWrapper videoListWrapper = null;

    /**
     * Page code from the arguments; together with uid it forms the HomePageDataMgr key, so the
     * bound adapter, deletions and FeedBO updates all address the same card list.
     */
    int    dataCode = 0;
    AccountInfo accountInfo = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AncMomentsFragment.
     */
    public static AncMomentsFragment newInstance(String uid, int pageCode) {
        // The keys "mUid" and "dataCode" must match the ones read back in onCreate.
        AncMomentsFragment fragment = new AncMomentsFragment();
        Bundle             args     = new Bundle();
        args.putString("mUid", uid);
        args.putInt("dataCode", pageCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getString("mUid");
            dataCode = getArguments().getInt("dataCode");
        }

        // Registered here and unregistered in onDestroy, so FeedBO posts reach onEventMainThread
        // for the fragment's whole lifetime, including times when the view or activity is going
        // away.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_anc_moments, container, false);
        recyclerView = (RecyclerView) convertView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) convertView.findViewById(R.id.moments_progress_wait);
        return convertView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (activity instanceof AnchorAct) {
            videoListWrapper = ((AnchorAct) activity).videoListDownloadWrapper;
        }
        if (activity instanceof AnchorAct) {
            videoListWrapper = ((AnchorAct) activity).videoListDownloadWrapper;
        }
        // The adapter is built before the checks below, so it exists even on the early-return
        // path, where it is never attached to the RecyclerView.
        adapter = new AnchorRecycleAdapter(getContext(), uid, dataCode, videoListWrapper);

        new StringBuilder("dataCode:").append(dataCode).append("  mUid:").append(uid);
        // Without a user id or a wrapper from AnchorAct there is no data to bind, so the grid is
        // left without adapter, layout manager or listeners; super still runs on both paths.
        if (TextUtils.isEmpty(uid) || videoListWrapper == null){
            super.onActivityCreated(savedInstanceState);
            return;
        }
        // Binds the adapter to the same data key that deletions and FeedBO updates look up below.
        videoListWrapper.bindAdapter(HomePageDataMgr.getAnchorPageDataKey(uid, dataCode), adapter);
        recyclerView.setItemAnimator(null);
        // Three columns; the overridden f() calls AnchorAct.checkScrollState and returns false.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3) {
            @Override
            public boolean f() {
                AnchorAct.checkScrollState();
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItem;
            private int     previousTotal    = 0;                        // The total number of items in the dataset after the last load
            private boolean loading          = true;                     // True if we are still waiting for the last set of data to load.

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // Horizontal movement counts as not at top; otherwise the first attached child
                // must have top 0, and an empty grid also counts as not at top.
                if (dx != 0) {
                    atTop = false;
                } else {
                    View cItem = recyclerView.getChildAt(0);
                    if (cItem != null) {
                        if (cItem.getTop() == 0) {
                            atTop = true;
                        } else {
                            atTop = false;
                        }
                    } else {
                        atTop = false;
                    }
                }

                visibleItemCount = rv.getChildCount();
                // The casts hold because the layout manager set above is a GridLayoutManager,
                // which extends LinearLayoutManager.
                totalItemCount = ((LinearLayoutManager) rv.getLayoutManager()).getItemCount();
                firstVisibleItem = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
                new StringBuilder("firstVisibleItem: ").append(firstVisibleItem);
                new StringBuilder("totalPageCount:").append(totalItemCount);
                new StringBuilder("visibleItemCount:").append(visibleItemCount);

                // After a load is triggered, the next growth of the item count ends the wait and
                // records the new total; until then no further load is requested.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Triggers when the items from the first visible one onward fit on screen.
                // Example: 30 items, 12 visible children and first visible position 18 give 30 -
                // 12 = 18 <= 18, so a load starts and waits until the count grows past 30.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem)) {
                    // End has been reached
                    loading = true;
                    // loading is already set, so when the host is not AnchorAct or the page is
                    // hidden, no request is made and none is retried until the item count grows.
                    if (activity instanceof AnchorAct && userVisible) {
                        ((AnchorAct) activity).loadMoreMoments();
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // atTop is only refreshed on scroll events, so canScrollVertically(-1) is also
                // checked; either one lets the outer scroll container intercept touches again.
                if (atTop || !recyclerView.canScrollVertically(-1)) {
                    if (activity instanceof AnchorAct && userVisible) {
                        AnchorAct.getScrollContainer().onChildReachedTop();
                        AnchorAct.getScrollContainer().requestDisallowInterceptTouchEvent(false);
                    }

                }
                // Returning false leaves the event to the RecyclerView's own touch handling.
                return false;
            }
        });
        adapter.cardListener = new OnCardListener() {
            @Override
            public void onCardEvent(byte event, Object item) {
                switch (event) {
                    case 10: // open the shop
                        ShopActivity.start(getContext(), uid, "", accountInfo.nickName, 5, 1);
                        break;
                    case 14: // refresh the list
                        adapter.d.b();
                        break;
                    case 16: { // delete one of the own feeds
                        // Deletion applies only on the logged-in user's own page; a null uid or
                        // another user's page ignores the event.
                        if (uid == null || !uid.equals(AccountManager.getInstance().getUid())) {
                            break;
                        }
                        final CardDataBO bo = (CardDataBO) item;
                        // resultCode 1 counts as success and any other code as failure; both
                        // branches post to the main thread before touching the list, the toast or
                        // the dialog.
                        deleteDialog = DeleteDialog.createDialog(getContext(), (FeedBO) bo.data, new AsyncActionCallback() {
                            @Override
                            public void onResult(int resultCode, Object result) {
                                if (resultCode == 1) {
                                    MainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            // Removes the card from the shared list under the
                                            // bound key, then posts the deleted feed id as
                                            // AnchorActDelectVideoEvent to other EventBus
                                            // subscribers.
                                            ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, dataCode));
                                            list.remove(bo);
                                            adapter.d.b();
                                            if (bo.data instanceof FeedBO) {
                                                FeedBO feedBO = (FeedBO) bo.data;
                                                AnchorActDelectVideoEvent anchorActDelectVideoEvent = new AnchorActDelectVideoEvent(feedBO.feedId);
                                                EventBus.getDefault().post(anchorActDelectVideoEvent);
                                            }
                                            deleteDialog.dismiss();
                                        }
                                    });
                                } else {
                                    MainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(BloodEyeApplication.getAppContext(), R.string.tips_connection_error, Toast.LENGTH_SHORT).show();
                                            deleteDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                        deleteDialog.show();
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onCardData(int index, CardDataBO cardData) {

            }
        };
        recyclerView.setAdapter(adapter);
        // AnchorAct is notified only after the adapter is attached; the early-return path never
        // notifies it.
        if (activity instanceof AnchorAct) {
            ((AnchorAct) activity).onMomentsAdapterReady();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the default EventBus would keep
        // referencing and calling this fragment after destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers FeedBO posts here on the main thread. The method finds the card with the
     * same feedId in the shared list and copies counts, like state, the newest top comment and the
     * current user's like into that card.
     */
    public void onEventMainThread(FeedBO feed) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
        if (feed == null) {
            return;
        }

        // Without a uid there is no data key to look up.
        if (!TextUtils.isEmpty(uid)) {
            ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, dataCode));
            if (list == null || list.isEmpty()) {
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                CardDataBO bo = list.get(i);
                // Cards that do not hold a FeedBO are skipped.
                if (bo == null || bo.data == null || !(bo.data instanceof FeedBO)) {
                    continue;
                }

                FeedBO old = (FeedBO) bo.data;
                if (TextUtils.equals(old.feedId, feed.feedId)) {
                    old.commentCount = feed.commentCount;
                    old.likeCount = feed.likeCount;
                    old.isLiked = feed.isLiked;
                    List oldComments = old.topCommentBOs;
                    List newComments = feed.topCommentBOs;
                    // Prepends only the first incoming comment and keeps at most two. Example: old
                    // [a, b] and new [c, ...] give [c, a, b], and the loop removes index 2,
                    // leaving [c, a].
                    if (newComments != null && newComments.size() > 0) {
                        Object newestCommentBO = newComments.get(0);
                        oldComments.add(0, newestCommentBO);
                        if (oldComments.size() > 2) {
                            for (int j = oldComments.size() - 1; j >= 2; j--) {
                                oldComments.remove(j);
                            }
                        }
                    }
                    List<LikeBO> oldLikeBOs = old.topLikeBOs;
                    // A like adds the current account as the first liker unless its uid is already
                    // listed, so repeated events do not duplicate it; with no current account
                    // nothing is added.
                    if (feed.isLiked) {
                        LikeBO bean = new LikeBO();
                        boolean exits = false;
                        for (int j = 0; j < oldLikeBOs.size(); j++) {
                            if (oldLikeBOs.get(j).userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                                exits = true;
                                break;
                            }
                        }
                        AccountInfo acc = AccountManager.getInstance().getCurrentAccount();
                        if (!exits && acc != null) {
                            bean.userId = acc.uid;
                            bean.verifyInfo = acc.is_verified;
                            bean.userAvatarUrl = acc.headImgUrl;
                            oldLikeBOs.add(0, bean);
                        }
                    } else {
                        // An unlike removes every entry for the current uid, walking backwards so
                        // that a removal does not shift entries not yet checked.
                        for (int j = oldLikeBOs.size() - 1; j >= 0; j--) {
                            if (oldLikeBOs.get(j).userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                                oldLikeBOs.remove(j);
                            }
                        }
                    }
                    // Returns after the first match only when an adapter exists; otherwise the
                    // scan continues through the rest of the list.
                    if (adapter != null) {
                        adapter.d.b();
                        return;
                    }
                }
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible) {
        userVisible = isUserVisible;
        super.setUserVisibleHint(isUserVisible);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
