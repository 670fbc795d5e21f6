/*
 * Shows a home-page card as a short-video grid cell, and the first two characters of the data key
 * choose between two kinds of data. Keys starting with 44, 43, 46 or 45 carry a BattleVideoBean:
 * the cell shows a cover and a like count, and a click opens the short-video player and reports
 * the video through battleReportListener. All other keys carry a FeedBO. A video feed shows a
 * cover sized from its dimensions, the publisher name and tags, and opens the player on click. An
 * image feed shows a banner whose click opens a screen chosen by its ad subtype. styleType,
 * together with the data key and context stored by the last bind, drives the aspect ratio, the
 * visible tags, the tracing and the page type given to the player.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.message.bean.BattleVideoBean;
import com.cmcm.cmlive.activity.ActivityDetailActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.ClickUtil;
import com.cmcm.game.trivia.view.PersonlTriviaActivity;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.milliondance.activity.MillionDanceHallActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.pullnew.activity.DayTaskActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFunctionActivity;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.NicknameVerifiedTextView;
import com.cmcm.util.UserUtils;
import com.cmcm.view.AsImageView;

public class HomeVideoShortCard extends BaseCard {

    String dataKey;
    Context context;
    public static final int cardSpacing = DimenUtils.dpToPx(4.0F);
    public static final int cardPadding = DimenUtils.dpToPx(4.0F);

    /**
     * Read both at bind time and inside click handlers, so changing it after a bind changes what
     * an existing cell does when clicked.
     */
    public int styleType = 0;
    public VideoListDownloadWrapper downloadWrapper;
    /**
     * Passed unchanged to the player on every video click.
     */
    public String reportSource;
    /**
     * Must be set before battle cells are clicked, because their click handler calls it directly.
     */
    public ReportBattleVideoListener battleReportListener;

    public interface ReportBattleVideoListener {
        void onBattleVideoReport(boolean bttleList, String videoId);
    }

    /**
     * Told about every card whose data is a FeedBO as it is bound, whether the feed is a video or
     * an image.
     */
    public OnItemVisibleListener itemVisibleListener;

    public interface OnItemVisibleListener {
        void onItemVisible(final FeedBO feed);
    }

    /**
     * Returns no view, because cells are built only through createViewHolder and bindViewHolder.
     */
    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        return null;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_home_short_video, parent, false);
        // Stores the card on the cell under R.id.card_id, so the card can be found again from the
        // view.
        convertView.setTag(R.id.card_id, this);
        return new HomeVideoShortCardHolder(convertView);
    }

    public static class HomeVideoShortCardHolder extends RecyclerView.ViewHolder {
        final NicknameVerifiedTextView publisherName;
        final AsImageView coverImage;
        private final View coverTouchArea;
        final View likeLayout;
        private final TextView hostTag;
        private final View sampleTag;
        private final ImageView publisherAvatar;
        private final TextView likeCount;

        public HomeVideoShortCardHolder(View itemView) {
            super(itemView);
            coverImage = (AsImageView) itemView.findViewById(R.id.short_video_cover_img);
            publisherAvatar = (ImageView) itemView.findViewById(R.id.short_video_publisher_img);
            likeCount = (TextView) itemView.findViewById(R.id.like_count_tv);
            publisherName = (NicknameVerifiedTextView) itemView.findViewById(R.id.short_video_publisher_name);
            likeLayout = itemView.findViewById(R.id.like_layout);
            sampleTag = itemView.findViewById(R.id.tv_sample);
            coverImage.setReverseFrames(3);
            coverTouchArea = itemView.findViewById(R.id.short_video_cover_img_touch);
            hostTag = (TextView) itemView.findViewById(R.id.tv_host);
            // bindViewHolder casts this tag back to the holder, so every cell bound here must be
            // built by this constructor.
            itemView.setTag(this);
        }
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context, String dataKey) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }

        if (context == null) {
            return;
        }

        // Positions outside the card list return without binding, e.g. with 5 cards only positions
        // 0 to 4 are bound.
        int cardSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size();
        if (position < 0 || position > cardSize - 1) {
            return;
        }

        this.dataKey = dataKey;
        final CardDataBO cardBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        View itemView = viewHolder.itemView;

        if (this.itemVisibleListener != null && cardBO.data instanceof FeedBO) {
            // Fires before the prefix check, only when the data is a FeedBO.
            this.itemVisibleListener.onItemVisible((FeedBO) cardBO.data);
        }

        this.cardData = cardBO;
        this.context = context;
        // dataKey must have at least two characters, or substring throws. Its prefix picks the
        // branch and must match the type of cardBO.data, because that data is cast without a
        // check.
        String firstTwo = this.dataKey.substring(0, 2);

        if (firstTwo.equals("44") || firstTwo.equals("43") || firstTwo.equals("46") || firstTwo.equals("45")) {
            final BattleVideoBean battle = (BattleVideoBean) cardBO.data;
            HomeVideoShortCardHolder holder = (HomeVideoShortCardHolder) itemView.getTag();

            holder.likeLayout.setVisibility(View.VISIBLE);
            holder.coverImage.setVisibility(View.VISIBLE);
            // The drawing cache is turned on so the click can pass the drawn cover bitmap to the
            // player.
            holder.coverImage.setDrawingCacheEnabled(true);

            // Battle covers always use the fixed ratio 0.75, whatever the video's size.
            holder.coverImage.setAspectRatio(0.75f);
            Uri uri = Uri.parse(battle.webp);
            holder.coverImage.setImageURI(uri);

            holder.likeCount.setText(String.valueOf(battle.likeNum));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoDataInfo info = new VideoDataInfo();
                    info.videoId = battle.feedId;
                    info.userId = battle.uid;
                    info.activity_id = battle.activityId;
                    info.activity_name = battle.activityName;
                    info.activity_option_id = battle.optionId;
                    info.activity_option_name = battle.optionName;
                    info.activity_option_select = battle.optionSelect;

                    // The prefix is read again from the card's field at click time, so it follows
                    // the key of the most recent bind, not the key captured when this listener was
                    // set.
                    String firstTwo = HomeVideoShortCard.this.dataKey.substring(0, 2);
                    Intent intent = new Intent();
                    intent.putExtra("extra_dynamic_comment_like", 0);

                    // Prefix 44 opens the player with page type 44; prefixes 43, 45 and 46 all use
                    // 43.
                    int fromPageType = 43;
                    if (firstTwo.equals("44")) {
                        fromPageType = 44;
                    }

                    CMVideoPlayerFragment.startShortVideoFrom(HomeVideoShortCard.this.context, intent, info,
                            downloadWrapper, holder.coverImage.getDrawingCache(), fromPageType,
                            HomePageDataMgr.getShortVideoDataKey(HomeVideoShortCard.this.dataKey), reportSource);

                    // battleList is true for prefixes 44 and 43 and false for 45 and 46.
                    boolean battleList = false;
                    if (firstTwo.equals("44") || firstTwo.equals("43")) {
                        battleList = true;
                    }

                    battleReportListener.onBattleVideoReport(battleList, info.videoId);

                }
            });

        } else {

            // Every non-battle key must carry a FeedBO, and feedStyle must not be null, because
            // switching on a null String throws. A style other than video or image binds nothing,
            // so a recycled cell keeps what its previous bind set.
            final FeedBO feed = (FeedBO) cardBO.data;

            switch (feed.feedStyle) {
                case "video": {
                    HomeVideoShortCardHolder holder = (HomeVideoShortCardHolder) itemView.getTag();
                    holder.likeLayout.setVisibility(View.VISIBLE);
                    holder.coverImage.setVisibility(View.VISIBLE);

                    // 计算宽高比
                    int width = feed.width;
                    int height = feed.height;
                    float wOverH = 1.3f;
                    if (width != 0 && height != 0) {
                        // This value holds height over width, e.g. 720x960 gives 1.333. If either
                        // dimension is zero, the default 1.3 is kept.
                        wOverH = height  * 1.0f / width;
                    }

                    // Any ratio of about 1.32 or more is clamped to 1.33, so a tall 720x1280 video
                    // (1.778) gets a 3:4 cell while wider videos keep their own ratio. The default
                    // 1.3 is not clamped, because 1.33 - 1.3 = 0.03.
                    if (1.33f - wOverH <= 0.01) {
                        wOverH = 1.33f;
                    }

                    // Styles 11 and 12 ignore the feed's size and use 0.75. Other styles pass
                    // width over height, e.g. 1 / 1.33 ≈ 0.752, or 1 / 0.5625 ≈ 1.778 for a
                    // 1280x720 video.
                    if(this.styleType == 11 || this.styleType == 12) {
                        holder.coverImage.setAspectRatio(0.75f);
                    } else {
                        holder.coverImage.setAspectRatio(1.0f / wOverH);
                    }

                    // The animated URL is preferred, and the static cover URL is used when it is
                    // empty.
                    String loadUrl = feed.shortVideoAnimaUrl;
                    if (TextUtils.isEmpty(loadUrl)) {
                        loadUrl = feed.feedCoverUrl;
                    }

                    // 如果loadUrl为空或为mp4,获取作者头像作为视频封面
                    if (TextUtils.isEmpty(loadUrl) || loadUrl.endsWith(".mp4")) {
                        loadUrl = feed.userAvatarUrl;
                    }

                    String name = feed.userName;
                    holder.coverImage.setDrawingCacheEnabled(true);
                    Uri uri = Uri.parse(loadUrl);
                    holder.coverImage.setImageURI(uri);

                    holder.likeCount.setText(UserUtils.formatDouble(feed.likeCount));

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // shorts_discover_videolist 埋点，action 2：点击进入视频播放页
                            if (styleType == 12) {
                                // This click trace is sent before the fast double-click check, so
                                // a rejected second tap is still reported.
                                new BaseTracerImpl("shorts_discover_videolist")
                                        .put("videoid", feed.feedId)
                                        .put("source", 4)
                                        .put("action", 2)
                                        .put("activityid", feed.reportActId)
                                        .report();
                            }

                            // A fast second tap returns here, before the card listener and the
                            // player are reached.
                            if (ClickUtil.isFastDoubleClick()) {
                                return;
                            }

                            if (listener != null) {
                                listener.onCardAction((byte) 25, feed);
                            }
                            // Dropping the cache makes the getDrawingCache call below rebuild it
                            // from the cover as it looks now, not from a bitmap cached earlier.
                            holder.coverImage.destroyDrawingCache();
                            VideoDataInfo info = feed.toVideoDataInfo();
                            Intent intent = new Intent();
                            intent.putExtra("extra_dynamic_comment_like", 0);

                            // The whole cell is the view given to the player by default; styles 4
                            // and 1 give the cover's touch area instead.
                            View showpowview = v;

                            // The starting value 37 is always replaced below: style 4 maps to 22,
                            // 1 to 10, 6 to 34, 8 to 37, 11 to 60, 12 to 62, and any other style
                            // to 0.
                            int fromPageType = 37;
                            if (styleType == 4) {
                                fromPageType = 22;
                                showpowview = v.findViewById(R.id.short_video_cover_img_touch);
                            } else if (styleType == 1) {
                                fromPageType = 10;
                                showpowview = v.findViewById(R.id.short_video_cover_img_touch);
                            } else if(styleType == 6) {
                                fromPageType = 34;
                            } else if(styleType == 8) {
                                fromPageType = 37;
                            } else if(styleType == 11) {
                                fromPageType = 60;
                            } else if(styleType == 12) {
                                fromPageType = 62;
                            } else {
                                fromPageType = 0;
                            }

                            CMVideoPlayerFragment.startShortVideoWithView(HomeVideoShortCard.this.context, intent, info,
                                    downloadWrapper, holder.coverImage.getDrawingCache(), fromPageType,
                                    HomePageDataMgr.getShortVideoDataKey(HomeVideoShortCard.this.dataKey), reportSource, showpowview);
                        }
                    });

                    // Styles 11 and 12 leave the publisher name as it is. For other styles the
                    // name is shown when it is not empty and hidden otherwise.
                    if(styleType != 11 && styleType != 12) {
                        if (!TextUtils.isEmpty(name)) {
                            // Posting delays the width calculation until the like layout has been
                            // laid out, because getWidth returns 0 before layout. For example, a
                            // 1080px screen at 3x density with a 150px like layout gives 540 - 18
                            // - 150 = 372px.
                            holder.likeLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.publisherName.setVisibility(View.VISIBLE);
                                    holder.publisherName.setSpace(DimenUtils.dpToPx(2.2f));
                                    holder.publisherName.setMaxWidth(DimenUtils.getScreenWidth() / 2 - DimenUtils.dpToPx(6.0F) - holder.likeLayout.getWidth());
                                    holder.publisherName.setNickname(feed.userName);
                                    holder.publisherName.setVerified(feed.userVerifyInfo);
                                }
                            });
                        } else {
                            holder.publisherName.setVisibility(View.GONE);
                        }
                    }

                    // The sample tag shows for a sample feed under style 8, or under style 12 when
                    // the community level is "20". coumunityLevel is only read under style 12, and
                    // there it must not be null.
                    boolean isSample = feed.isSample;
                    if ((isSample && this.styleType == 8)
                        || (this.styleType == 12 && feed.coumunityLevel.equals("20"))) {
                        holder.sampleTag.setVisibility(View.VISIBLE);
                    } else {
                        holder.sampleTag.setVisibility(View.GONE);
                    }

                    // Under style 12, a community level of "30" shows the initiator label.
                    if (this.styleType == 12 && feed.coumunityLevel.equals("30")) {
                        holder.hostTag.setVisibility(View.VISIBLE);
                        holder.hostTag.setText(context.getResources().getString(R.string.activity_Initiator));
                    } else {
                        holder.hostTag.setVisibility(View.GONE);
                    }

                    // shorts_discover_videolist 埋点，action 1：视频列表展示
                    if (this.styleType == 12) {
                        // A list-display trace is sent on every bind under style 12, so rebinding
                        // a recycled cell reports it again.
                        new BaseTracerImpl("shorts_discover_videolist")
                                .put("videoid", feed.feedId)
                                .put("source", 4)
                                .put("action", 1)
                                .put("activityid", feed.reportActId)
                                .report();
                    }

                }
                break;
                case "image":
                    HomeVideoShortCardHolder holder = (HomeVideoShortCardHolder) itemView.getTag();
                    // Image cells hide the like count and use the fixed ratio 0.75.
                    holder.likeLayout.setVisibility(View.GONE);
                    holder.coverImage.setVisibility(View.VISIBLE);

                    holder.coverImage.setAspectRatio(0.75f);

                    // operateSource is preferred, and operateAnimation is used when it is empty.
                    String loadUrl = feed.operateSource;
                    if (TextUtils.isEmpty(loadUrl)) {
                        loadUrl = feed.operateAnimation;
                    }
                    Uri uri = Uri.parse(loadUrl);
                    holder.coverImage.setImageURI(uri);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The card listener is told of each tap before mAdSubType picks the
                            // screen to open.
                            if (listener != null) {
                                listener.onCardAction((byte) 25, feed);
                            }

                            // Subtype 4 opens nothing. Subtypes 5, 7 and 3 send a logged-out user
                            // to the login screen instead. Subtype 13 opens its screen only when
                            // requireLogin returns true. Any subtype not listed opens
                            // VideoFunctionActivity with the community id.
                            if (feed.mAdSubType == 2) {
                                GatherMusicActivity.launchWithBean(HomeVideoShortCard.this.context, null, feed.mAdCommunityId);
                            } else if (feed.mAdSubType == 4) {
                                // 不做处理
                            } else if (feed.mAdSubType == 5) {
                                if (AccountManager.getInstance().isLoggedIn()) {
                                    DanceMusicActivity.launch(HomeVideoShortCard.this.context);
                                } else {
                                    LoginMainActivity.startWithParam(HomeVideoShortCard.this.context, 0, 1);
                                }
                            } else if (feed.mAdSubType == 7) {
                                if (AccountManager.getInstance().isLoggedIn()) {
                                    MillionDanceHallActivity.start(HomeVideoShortCard.this.context, 5);
                                } else {
                                    LoginMainActivity.startWithParam(HomeVideoShortCard.this.context, 0, 1);
                                }
                            } else if (feed.mAdSubType == 6) {
                                ActivityDetailActivity.start(HomeVideoShortCard.this.context, feed.mAdCommunityId);
                            } else if (feed.mAdSubType == 3) {
                                if (AccountManager.getInstance().isLoggedIn()) {
                                    // When the community id equals the logged-in uid, AnchorAct is
                                    // opened through launch with that uid. Any other id is opened
                                    // through startWithSource.
                                    if (!TextUtils.isEmpty(AccountManager.getInstance().getUid()) && feed.mAdCommunityId.equals(AccountManager.getInstance().getUid())) {
                                        AnchorAct.launch(HomeVideoShortCard.this.context, AccountManager.getInstance().getUid(), -1);
                                    } else {
                                        AnchorAct.startWithSource(HomeVideoShortCard.this.context, feed.mAdCommunityId, 0);
                                    }
                                } else {
                                    LoginMainActivity.startWithParam(HomeVideoShortCard.this.context, 0, 1);
                                }
                            } else if (feed.mAdSubType == 9) {
                                ActivityAct.openPage(context, feed.operateUrl, false);
                            } else if (feed.mAdSubType == 1) {
                                VideoTagActivity.launch(HomeVideoShortCard.this.context, feed.mTitle);
                            } else if (feed.mAdSubType == 10) {
                                PersonlTriviaActivity.launch(HomeVideoShortCard.this.context, 1);
                            } else if (feed.mAdSubType == 13) {
                                if(AccountManager.getInstance().requireLogin(HomeVideoShortCard.this.context, 10)) {
                                    DayTaskActivity.Companion.start(HomeVideoShortCard.this.context, DayTaskActivity.Companion.getSOURCE_FEED());
                                }
                            } else {
                                VideoFunctionActivity.start(HomeVideoShortCard.this.context, feed.mAdCommunityId);
                            }
                        }
                    });

                    // Image cells hide the avatar, the name and both tags, which an earlier video
                    // bind of this recycled cell may have shown.
                    holder.publisherAvatar.setVisibility(View.GONE);
                    holder.publisherName.setVisibility(View.GONE);
                    holder.sampleTag.setVisibility(View.GONE);
                    holder.hostTag.setVisibility(View.GONE);

                    break;
            }
        }
    }
}
