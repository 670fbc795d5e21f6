/*
 * Shows the current user's own feed posts as a three-column grid and loads more pages on pull-up.
 * loadMoments asks VideoListDownloadWrapper for a page, and the reply arrives on messageHandler.
 * The handler then makes MomentAdapter re-read the card list that HomePageDataMgr keeps under a
 * key built from the user id and this activity's hashCode(). The adapter, the EventBus handler and
 * onActivityResult all build that same key, so they share one list. When a reply has no next page,
 * pull-up is switched off and a footer with an InstagramBindPresenter button may be shown. FeedBO
 * events posted on EventBus update counts, comments and likes in the cached cards in place.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.view.AsImageView;
import com.cmcm.view.LowMemImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyMomentActivity extends BaseActivity {
    private static final String className = MyMomentActivity.class.getCanonicalName();
    private ActCustomTitleLayout titleLayout;
    private PullToRefreshListView momentList;
    LinearLayout footerLayout;
    private MomentAdapter adapter;
    /**
     * True from the moment loadMoments queues a request until messageHandler gets a what == 1
     * reply; onPullUpToRefresh checks it so pulls made while a request is pending do not queue
     * another one.
     */
    boolean isLoading;
    /**
     * Mirrors hasNext from the last successful reply, and is false when that reply's data is null
     * or before any reply; onActivityResult only reloads while it is true.
     */
    private boolean hasMore = false;
    /**
     * The same instance is handed to MomentAdapter, which passes it to the player started from a
     * video cell.
     */
    private VideoListDownloadWrapper downloader = new VideoListDownloadWrapper();
    private int pageIndex = 1;
    /**
     * Receives replies from downloader.queryFeedPageByType; only what == 1 is handled, and any
     * other message is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    isLoading = false;
                    // The pull-up spinner is ended before the result is examined, so it stops even
                    // when obj is null or the request failed.
                    momentList.onRefreshComplete();
                    final VideoListDownloadWrapper.MsgResultInfo resultInfo = (VideoListDownloadWrapper.MsgResultInfo) message.obj;
                    if (resultInfo != null) {
                        final FeedMessage.Result data = (FeedMessage.Result) resultInfo.data;
                        // resultCode 1 is the success path; any other code only shows a network
                        // error toast and leaves the list, hasMore and the footer as they were.
                        if (resultInfo.resultCode == 1) {
                            if (resultInfo.hasData) {
                                pageIndex++;
                                // The adapter re-reads the whole cached card list instead of
                                // appending the reply, so the grid shows whatever HomePageDataMgr
                                // now holds for this activity's key.
                                adapter.refresh();
                                adapter.notifyDataSetChanged();
                            }
                            hasMore = data != null && data.hasNext;
                            // Last page reached, so the footer depends on insExpire: 1 inflates
                            // item_personal_ins_token_error, 3001 inflates
                            // layout_my_attribute_footer, and any other value leaves v null, so
                            // the footer is only cleared.
                            if (data != null && !data.hasNext) {
                                View v = null;
                                if (data.insExpire == 1) {
                                    v = LayoutInflater.from(MyMomentActivity.this).inflate(R
                                            .layout.item_personal_ins_token_error, null);
                                    v.findViewById(R.id.personal_refresh_ins).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            showLoading();
                                            new InstagramBindPresenter(MyMomentActivity.this, new AsyncActionCallback() {
                                                @Override
                                                public final void onResult(final int result, Object object) {
                                                    // The callback result is posted to the main thread
                                                    // before any view is touched; result 1 clears the
                                                    // footer and queries again, and result 2 shows a
                                                    // failure toast.
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            if (result == 2) {
                                                                hideLoading();
                                                                showToast(R.string.connect_failure);
                                                            } else if (result == 1) {
                                                                hideLoading();
                                                                footerLayout.removeAllViews();
                                                                loadMoments();
                                                            }
                                                        }
                                                    });
                                                }
                                            }).start4();
                                        }
                                    });
                                } else if (data.insExpire == 3001) {
                                    v = LayoutInflater.from(MyMomentActivity.this).inflate(R
                                            .layout.layout_my_attribute_footer, null);
                                    v.findViewById(R.id.personal_connect_ins).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            showLoading();
                                            new InstagramBindPresenter(MyMomentActivity.this, new AsyncActionCallback() {
                                                @Override
                                                public final void onResult(final int result, Object object) {
                                                    // Same handling as the token error button: result 1
                                                    // clears the footer and reloads, and result 2 shows
                                                    // a failure toast.
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            if (result == 2) {
                                                                hideLoading();
                                                                showToast(R.string.connect_failure);
                                                            } else if (result == 1) {
                                                                hideLoading();
                                                                footerLayout.removeAllViews();
                                                                loadMoments();
                                                            }
                                                        }
                                                    });
                                                }
                                            }).start4();
                                        }
                                    });
                                }

                                // Cleared before adding, so repeated last-page replies do not
                                // stack several footers.
                                footerLayout.removeAllViews();
                                if (v != null) {
                                    TextView space = new TextView(MyMomentActivity.this);
                                    space.setBackgroundColor(Color.parseColor("#F2F2F2"));
                                    footerLayout.addView(space);
                                    // Layout params are read only after addView, because a view
                                    // built in code has no params until LinearLayout assigns its
                                    // defaults; the spacer is then made full width and 8dp tall.
                                    ViewGroup.LayoutParams params = space.getLayoutParams();
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    params.height = DimenUtils.dpToPx(8f);
                                    space.setLayoutParams(params);

                                    footerLayout.addView(v);
                                }
                                // Turning the mode off stops any further pull-up loads once the
                                // server has said there is no next page.
                                momentList.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        } else {
                            Toast.makeText(MyMomentActivity.this, R.string
                                    .tips_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_moment);
        // Registration lets onEventMainThread receive FeedBO events; it is undone in onDestroy.
        EventBus.getDefault().register(this);

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.moment));
        // Only actionType 2 is handled, and it behaves like the back key.
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public final void onComponentClick(byte actionType) {
                switch (actionType) {
                    case 2:
                        MyMomentActivity.this.onBackPressed();
                        break;
                }
            }
        });

        momentList = (PullToRefreshListView) findViewById(R.id.layout_moments);
        // Only a pull from the end of the list triggers loading, which is why onPullDownToRefresh
        // is empty.
        momentList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        momentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public final void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
            }

            @Override
            public final void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                if (!isLoading) loadMoments();
            }
        });
        // The footer container stays in the list for the activity's life; messageHandler swaps its
        // children in and out.
        footerLayout = new LinearLayout(this);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setBackgroundColor(Color.TRANSPARENT);
        // The footer is added before setAdapter, which ListView on older Android versions
        // requires.
        momentList.getRefreshableView().addFooterView(footerLayout);
        // The activity itself is the context, so context.hashCode() inside the adapter equals this
        // activity's hashCode() and both build the same data key.
        adapter = new MomentAdapter(this, downloader);
        momentList.setAdapter(adapter);

        loadMoments();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The card list is re-read on return, so changes made while the activity was stopped show
        // up in the grid.
        if (adapter != null) {
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        // The caller always receives RESULT_OK, however the screen is closed.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * EventBus calls this on the main thread for each posted FeedBO. It finds the first cached
     * card with the same feedId and copies the new comment count, like count, newest comment and
     * like state into it. It redraws once and returns, so any later card with the same id is left
     * as it was.
     */
    public void onEventMainThread(FeedBO feed) {
        if (isFinishing() || isDestroyed() || feed == null) {
            return;
        }
        ArrayList<CardDataBO> cardDataBOs = HomePageDataMgr.getInstance().getCards(HomePageDataMgr
                .DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(AccountManager
                .getInstance().getUid(), hashCode()));
        // Returns when no cards are cached for this key, for example before the first reply.
        if (cardDataBOs == null || cardDataBOs.isEmpty()) {
            return;
        }
        for (int i = 0; i < cardDataBOs.size(); i++) {
            CardDataBO cardDataBO = cardDataBOs.get(i);
            if (cardDataBO == null || cardDataBO.data == null || !(cardDataBO.data instanceof FeedBO))
                continue;

            FeedBO dataBO = (FeedBO) cardDataBO.data;
            if (!TextUtils.equals(dataBO.feedId, feed.feedId)) {
                continue;
            }

            dataBO.commentCount = feed.commentCount;
            dataBO.likeCount = feed.likeCount;
            dataBO.isLiked = feed.isLiked;
            // commentList is the same list object as dataBO.topCommentBOs, so the size check below
            // already sees the added comment.
            List commentList = dataBO.topCommentBOs;
            if (feed.topCommentBOs != null && feed.topCommentBOs.size() > 0) {
                // Worked example: [a, b] plus a new c becomes [c, a, b], and the loop then removes
                // index 2, leaving [c, a]; trimming only happens when a comment was added.
                dataBO.topCommentBOs.add(0, feed.topCommentBOs.get(0));
                if (commentList.size() > 2) {
                    for (int j = commentList.size() - 1; j >= 2; j--) {
                        commentList.remove(j);
                    }
                }
            }
            List<LikeBO> likeList = dataBO.topLikeBOs;
            // When liked, a LikeBO for the current account is put first unless an entry with the
            // same uid, compared without case, already exists. When not liked, every entry with
            // that uid is removed.
            if (feed.isLiked) {
                LikeBO likeBO;
                // 已经包括该赞用户的不在更新
                boolean hasLiked = false;
                for (int j = 0; j < likeList.size(); j++) {
                    LikeBO item = likeList.get(j);
                    if (item.userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                        hasLiked = true;
                        break;
                    }
                }
                // When there is no current account, no entry is added, even though isLiked is
                // true.
                AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
                if (!hasLiked && accountInfo != null) {
                    likeBO = new LikeBO();
                    // 我的赞
                    likeBO.userId = accountInfo.uid;
                    likeBO.verifyInfo = accountInfo.is_verified;
                    likeBO.userAvatarUrl = accountInfo.headImgUrl;
                    likeList.add(0, likeBO);
                }
            } else {
                // Walking from the end keeps removals from shifting the indices that are still to
                // be visited.
                for (int j = likeList.size() - 1; j >= 0; j--) {
                    LikeBO item = likeList.get(j);
                    if (item.userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                        likeList.remove(j);
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Groups the flat card list into rows of three cells, so row r shows cards 3r, 3r+1 and 3r+2.
     * It reads the list straight from HomePageDataMgr and keeps no copy of its own.
     */
    static final class MomentAdapter extends BaseAdapter {
        private VideoListDownloadWrapper downloader;
        private List<CardDataBO> items;
        private Context context;

        public MomentAdapter(Context context, VideoListDownloadWrapper downloader) {
            this.context = context;
            this.downloader = downloader;
            // The key is built from context.hashCode(), so it matches the owning activity only
            // when that activity is the context passed in.
            this.items = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType
                    .HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance()
                    .getUid(), context.hashCode()));
        }

        /**
         * Only the list reference is replaced; callers follow this with notifyDataSetChanged for
         * the grid to redraw.
         */
        public final void refresh() {
            items = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                    HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(),
                            context.hashCode()));
        }

        @Override
        public final int getCount() {
            // Row count is size / 3 rounded up; 7 cards give 7 % 3 = 1, so 7 / 3 + 1 = 3 rows,
            // while 6 cards give exactly 2.
            return items.size() % 3 == 0 ? items.size() / 3 : items.size() / 3 + 1;
        }

        @Override
        public final Object getItem(int i) {
            // getItem and getItemId return placeholders; cells bind from items by index instead.
            return null;
        }

        @Override
        public final long getItemId(int i) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            MomentViewHolder holder;
            // Child views are looked up once per inflated row and kept in the tag, so recycled
            // rows reuse them.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_moment, null);
                holder = new MomentViewHolder();

                holder.layout0 = (FrameLayout) convertView.findViewById(R.id.layout_item0);
                holder.cover0 = (AsImageView) convertView.findViewById(R.id.img_cover0);
                holder.watermark0 = (LowMemImageView) convertView.findViewById(R.id
                        .img_ins_watermark0);
                holder.insVideo0 = (LowMemImageView) convertView.findViewById(R.id.img_ins_video0);
                holder.likeIcon0 = (ImageView) convertView.findViewById(R.id.img_like0);
                holder.likeCount0 = (TextView) convertView.findViewById(R.id.like_num0);
                holder.cover0.setReverseFrames(3);

                holder.layout1 = (FrameLayout) convertView.findViewById(R.id.layout_item1);
                holder.cover1 = (AsImageView) convertView.findViewById(R.id.img_cover1);
                holder.watermark1 = (LowMemImageView) convertView.findViewById(R.id
                        .img_ins_watermark1);
                holder.insVideo1 = (LowMemImageView) convertView.findViewById(R.id.img_ins_video1);
                holder.likeIcon1 = (ImageView) convertView.findViewById(R.id.img_like1);
                holder.likeCount1 = (TextView) convertView.findViewById(R.id.like_num1);
                holder.cover1.setReverseFrames(3);

                holder.layout2 = (FrameLayout) convertView.findViewById(R.id.layout_item2);
                holder.cover2 = (AsImageView) convertView.findViewById(R.id.img_cover2);
                holder.watermark2 = (LowMemImageView) convertView.findViewById(R.id
                        .img_ins_watermark2);
                holder.insVideo2 = (LowMemImageView) convertView.findViewById(R.id.img_ins_video2);
                holder.likeIcon2 = (ImageView) convertView.findViewById(R.id.img_like2);
                holder.likeCount2 = (TextView) convertView.findViewById(R.id.like_num2);
                holder.cover2.setReverseFrames(3);

                convertView.setTag(holder);
            } else {
                holder = (MomentViewHolder) convertView.getTag();
            }

            // The cover ratio of 4 / 4.8, about 0.833, is set on every bind, including recycled
            // rows.
            holder.cover0.setAspectRatio(4f / 4.8f);
            holder.cover1.setAspectRatio(4f / 4.8f);
            holder.cover2.setAspectRatio(4f / 4.8f);

            int index = position * 3;
            // Slots past the end of the list get null, which bindItem turns into a hidden cell;
            // with 7 cards the third row binds index 6 and hides the other two slots.
            CardDataBO cardData0 = index < items.size() ? items.get(index) : null;
            CardDataBO cardData1 = index + 1 < items.size() ? items.get(index + 1) : null;
            CardDataBO cardData2 = index + 2 < items.size() ? items.get(index + 2) : null;

            bindItem(cardData0, holder.layout0, holder.cover0, holder.likeCount0, holder
                    .watermark0, holder.insVideo0);
            bindItem(cardData1, holder.layout1, holder.cover1, holder.likeCount1, holder
                    .watermark1, holder.insVideo1);
            bindItem(cardData2, holder.layout2, holder.cover2, holder.likeCount2, holder
                    .watermark2, holder.insVideo2);

            return convertView;
        }

        /**
         * Fills one cell from a card, or hides the cell when the card holds no FeedBO. For a feed
         * it reports an exposure, picks a cover URL and sets the like count. It also sets the
         * click target and the badges, all of which must be reset because cells are recycled.
         */
        private void bindItem(final CardDataBO cardDataBO, final FrameLayout layout, final AsImageView cover, final TextView likeCount, final LowMemImageView watermark, final LowMemImageView insVideo) {
            if (cardDataBO == null || cardDataBO.data == null || !(cardDataBO.data instanceof FeedBO)) {
                layout.setVisibility(View.GONE);
                return;
            }
            final FeedBO feed = (FeedBO) cardDataBO.data;
            if (feed != null) {
                String videoId = "";
                int kid = 0;
                if (feed.type == FeedBO.FeedType.INS_IMAGE) {
                    videoId = feed.feedId;
                    kid = 2;
                } else if (feed.type == FeedBO.FeedType.INS_VIDEO) {
                    videoId = feed.feedId;
                    kid = 3;
                } else if (feed.type == FeedBO.FeedType.SHORT_VIDEO) {
                    videoId = feed.resourceId;
                    kid = 1;
                }
                // Reports action 1 each time the cell is bound, so scrolling back over a row
                // reports it again; kid is 1 for SHORT_VIDEO, 2 for INS_IMAGE, 3 for INS_VIDEO,
                // and 0 with an empty id for other types.
                trackShortsClick(videoId, 1, kid);
            }
            String url = "";
            // The video types prefer shortVideoAnimaUrl and fall back to the cover when it is null
            // or empty; INS_IMAGE and REPLAY use the cover, and any other type keeps the empty
            // string.
            switch (feed.type) {
                case INS_IMAGE: {
                    url = feed.feedCoverUrl;
                    break;
                }
                case INS_VIDEO: {
                    url = feed.shortVideoAnimaUrl;
                    if (url == null || url.isEmpty()) {
                        url = feed.feedCoverUrl;
                    }
                    break;
                }
                case SHORT_VIDEO: {
                    url = feed.shortVideoAnimaUrl;
                    if (url == null || url.isEmpty()) {
                        url = feed.feedCoverUrl;
                    }
                    break;
                }
                case REPLAY: {
                    url = feed.feedCoverUrl;
                    break;
                }
            }
            layout.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(url);
            // The drawing cache is enabled so the click handler can read the rendered cover back
            // as a Bitmap and hand it to the player.
            cover.setDrawingCacheEnabled(true);
            cover.setImageURI(uri);
            // The count is turned into text by string concatenation so that setText does not read
            // the int as a resource id.
            likeCount.setText(feed.likeCount + "");
            // The listener is replaced on every bind, so a recycled cell opens the feed it shows
            // now.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Bitmap bitmap = cover.getDrawingCache();
                    String videoId = "";
                    int kid = 0;
                    if (feed.type == FeedBO.FeedType.INS_IMAGE) {
                        videoId = feed.feedId;
                        kid = 2;
                        // Image posts open DynamicDetailActivity with this page's data key, so the
                        // detail screen works on the same cached list.
                        DynamicDetailActivity.startFromHome(context, feed, HomePageDataMgr
                                .getAnchorPageDataKey(AccountManager.getInstance().getUid(),
                                        context.hashCode()));
                    } else if (feed.type == FeedBO.FeedType.INS_VIDEO) {
                        videoId = feed.feedId;
                        kid = 3;
                        // Both video types start CMVideoPlayerFragment.startShortVideo with a
                        // short-video key derived from this page's key; only INS_VIDEO sets
                        // isInsVideo.
                        VideoDataInfo dataInfo = feed.toVideoDataInfo();
                        dataInfo.isInsVideo = true;
                        Intent intent = new Intent();
                        intent.putExtra("extra_dynamic_comment_like", 0);
                        String shortVideoKey = HomePageDataMgr.getShortVideoDataKey(HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), context.hashCode()));
                        CMVideoPlayerFragment.startShortVideo(context, intent, dataInfo, downloader, bitmap, 29, shortVideoKey);
                    } else if (feed.type == FeedBO.FeedType.SHORT_VIDEO) {
                        videoId = feed.resourceId;
                        kid = 1;
                        VideoDataInfo dataInfo = feed.toVideoDataInfo();
                        Intent intent = new Intent();
                        intent.putExtra("extra_dynamic_comment_like", 0);
                        String shortVideoKey = HomePageDataMgr.getShortVideoDataKey(HomePageDataMgr.getAnchorPageDataKey(AccountManager.getInstance().getUid(), context.hashCode()));
                        CMVideoPlayerFragment.startShortVideo(context, intent, dataInfo, downloader, bitmap, 29, shortVideoKey);
                    }
                    // Other types, such as REPLAY, open nothing but still report action 2 with kid
                    // 0 and an empty id.
                    trackShortsClick(videoId, 2, kid);
                }
            });
            setBadgeVisibility(feed, watermark, insVideo);
        }

        /**
         * Both badges are set for every type, since a recycled cell would otherwise keep the
         * badges of a previous feed: INS_VIDEO shows both, INS_IMAGE shows only the watermark, and
         * all other types show neither.
         */
        private static void setBadgeVisibility(FeedBO feed, LowMemImageView watermark, LowMemImageView insVideo) {
            if (feed.type == FeedBO.FeedType.INS_VIDEO) {
                watermark.setVisibility(View.VISIBLE);
                insVideo.setVisibility(View.VISIBLE);
            } else if (feed.type == FeedBO.FeedType.INS_IMAGE) {
                watermark.setVisibility(View.VISIBLE);
                insVideo.setVisibility(View.GONE);
            } else {
                watermark.setVisibility(View.GONE);
                insVideo.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the views for the three slots of one row, with suffixes 0, 1 and 2 matching the
         * card offsets within the row.
         */
        public static final class MomentViewHolder {
            private FrameLayout layout0;
            private AsImageView cover0;
            private LowMemImageView watermark0;
            private LowMemImageView insVideo0;
            private ImageView likeIcon0;
            private TextView likeCount0;

            private FrameLayout layout1;
            private AsImageView cover1;
            private LowMemImageView watermark1;
            private LowMemImageView insVideo1;
            private ImageView likeIcon1;
            private TextView likeCount1;

            private FrameLayout layout2;
            private AsImageView cover2;
            private LowMemImageView watermark2;
            private LowMemImageView insVideo2;
            private ImageView likeIcon2;
            private TextView likeCount2;
        }

    }

    /**
     * Sends one shorts_profilevideo_list tracer event with a fixed source of 1; id, action and kid
     * come from bindItem.
     */
    private static void trackShortsClick(String id, int action, int kid) {
        new BaseTracerImpl("shorts_profilevideo_list")
                                .addField("vid", id) // 视频id
                                .addField("action", action) // 1 曝光，2 点击
                                .addField("source", 1)
                                .addField("kid", kid)
                                .report();
    }

    /**
     * Reloads from page 1 only when all of these hold: the result is RESULT_OK, hasMore is true,
     * the cache for this page's key is empty, the request code is 101, 102 or 103, and the
     * returned intent carries delect_last_data as true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (hasMore) {
            ArrayList<CardDataBO> ins = HomePageDataMgr.getInstance().getCards(HomePageDataMgr
                    .DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(AccountManager
                    .getInstance().getUid(), hashCode()));
            boolean isLoading = ins == null || ins.isEmpty() || ins.size() <= 0;
            if (isLoading) {
                boolean isDel = false;
                if (requestCode == 101 ||
                        requestCode == 102 ||
                        requestCode == 103) {
                    isDel = data.getBooleanExtra("delect_last_data", false);
                }
                if (isDel) {
                    pageIndex = 1;
                    loadMoments();
                }
            }
        }
    }

    /**
     * Reads the page index stored in HomePageDataMgr for this activity's key, overwriting the
     * field, and asks the downloader for that page. The reply comes back as message 1 on
     * messageHandler. The final hashCode() argument is the same value used to build the page key;
     * isLoading is set once the request is queued.
     */
    final void loadMoments() {
        pageIndex = HomePageDataMgr.getInstance().getPageIndex(HomePageDataMgr
                .getAnchorPageDataKey(AccountManager.getInstance().getUid(), hashCode()));
        downloader.queryFeedPageByType(messageHandler, pageIndex, AccountManager.getInstance().getUid(), 1, 5, hashCode());
        isLoading = true;
    }
}
