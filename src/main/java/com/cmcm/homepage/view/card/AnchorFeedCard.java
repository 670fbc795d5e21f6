/*
 * Shows one feed item as a cover image with a like or browse count, through either the
 * RecyclerView path (createViewHolder, bindViewHolder) or the adapter path (getView). Both paths
 * read the CardDataBO from HomePageDataMgr's HOME_PAGE list by dataKey and position and hand it to
 * bindFeed. bindFeed saves that card on the instance, resets and then sets badges, labels and
 * aspect ratio by feed type, sends tracking reports and registers this card as the click listener.
 * onClick then opens a detail or player screen for the last bound feed and tells listener.
 * context, dataKey, pageType and cardData are instance state that binding writes and clicks read,
 * so one instance bound to several rows acts on whichever row was bound last.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.UserUtils;
import com.cmcm.view.AsImageView;

import java.util.ArrayList;

public class AnchorFeedCard extends CommentBaseCard implements View.OnClickListener {
    public int displayMode;// 1: show the browse count instead of the like count

    /**
     * Written by createViewHolder, bindViewHolder and getView; onClick reads it to derive the
     * short video data key.
     */
    private String dataKey;

    /**
     * Passed as is to both short video player starts; in the pageType 1 replay branch it also
     * supplies a new request id when set.
     */
    public VideoListDownloadWrapper downloadWrapper;

    public static class AnchorFeedHolder extends RecyclerView.ViewHolder {
        ViewGroup followRoot;
        public AsImageView contentPicture;
        public ProgressBar progressBar;
        ImageView animationImage;
        ImageView likeImage;
        TextView likeNum;
        ImageView fromInsImage;
        ImageView insVideoImage;
        TextView actText;
        ImageView permissionImage;
        TextView sampleText;


        public AnchorFeedHolder(View itemView) {
            super(itemView);
            followRoot = (ViewGroup) itemView.findViewById(R.id.feed_follow_root);
            contentPicture = (AsImageView) itemView.findViewById(R.id.feed_content_picture);
            progressBar = (ProgressBar) itemView.findViewById(R.id.feed_progress_load);
            animationImage = (ImageView) itemView.findViewById(R.id.feed_img_animation);
            likeImage = (ImageView) itemView.findViewById(R.id.feed_like_img);
            likeNum = (TextView) itemView.findViewById(R.id.feed_like_num);
            fromInsImage = (ImageView) itemView.findViewById(R.id.feed_from_ins);
            insVideoImage = (ImageView) itemView.findViewById(R.id.img_ins_video);
            actText = (TextView) itemView.findViewById(R.id.act_tv);
            permissionImage = (ImageView) itemView.findViewById(R.id.permission_tome_icon);
            sampleText = (TextView) itemView.findViewById(R.id.tv_sample);
            contentPicture.setReverseFrames(3);
            // bindFeed and getView fetch the holder from this plain tag, which is separate from
            // the card_id keyed tag the card sets on the same view.
            itemView.setTag(this);
        }

    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent,Context context, String dataKey) {
        this.context = context;
        this.dataKey = dataKey;
        View  view  = LayoutInflater.from(context).inflate(R.layout.anchor_card_feed_layout,
                parent, false);
        // The keyed tag stores the card without replacing the holder stored in the plain tag.
        view.setTag(R.id.card_id,this);
        return new AnchorFeedHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String dataKey) {
        // A null holder, item view or context leaves the row unbound.
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }

        this.dataKey = dataKey;
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,dataKey);

        // For 5 cards maxCount is 4, so position 5 or -1 returns without binding.
        int maxCount = cards.size() - 1;
        if (position < 0 || position > maxCount) {
            return;
        }

        CardDataBO cardData = cards.get(position);

        bindFeed(holder.itemView,cardData);

    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        this.context = context;
        this.dataKey = dataKey;
        AnchorFeedHolder holder = null;

        // A convertView is reused only when its tag is an AnchorFeedHolder; otherwise a new view
        // is inflated with no parent.
        if (convertView == null || !(convertView.getTag() instanceof AnchorFeedHolder)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.anchor_card_feed_layout,
                    null);
            holder = new AnchorFeedHolder(convertView);
        } else {
            holder = (AnchorFeedHolder)convertView.getTag();
        }
        // Unlike bindViewHolder, this lookup does no range check, so position must be valid for
        // the list.
        CardDataBO cardData  = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,dataKey).get(position);

        bindFeed(convertView,cardData);


        return convertView;
    }
    private void bindFeed(View view, CardDataBO cardData){
        if (listener != null) {
            listener.onCardBind(pageType,cardData);
        }
        // onClick reads the feed from cardData, so taps act on the card most recently bound
        // through this instance.
        this.cardData = cardData;
        AnchorFeedHolder holder = (AnchorFeedHolder) view.getTag();
        FeedBO feed = (FeedBO) cardData.data;
        String coverUrl = "";
        if (feed == null) {
            return;
        }
        // Every field that a feed type may change is reset first, so a recycled view does not keep
        // a previous item's labels, permission icon or 0.75 ratio.
        holder.permissionImage.setVisibility(View.GONE);
        holder.actText.setVisibility(View.GONE);
        holder.sampleText.setVisibility(View.GONE);
        holder.contentPicture.setAspectRatio(0);
        switch (feed.type) {
            case INS_IMAGE:
                coverUrl = feed.feedCoverUrl;
                holder.fromInsImage.setVisibility(View.VISIBLE);
                holder.insVideoImage.setVisibility(View.GONE);

                // Reports action 1 while binding and action 2 when tapped; kid is 2 for INS_IMAGE,
                // 3 for INS_VIDEO and 1 for SHORT_VIDEO.
                reportProfileVideoAction(feed.feedId,feed.userId,1,2);
                break;
            case INS_VIDEO:
                // The animated URL is preferred; a null or empty one falls back to feedCoverUrl.
                coverUrl = feed.shortVideoAnimaUrl;
                if (coverUrl == null || coverUrl.isEmpty()) {
                    coverUrl = feed.feedCoverUrl;
                }
                holder.fromInsImage.setVisibility(View.VISIBLE);
                holder.insVideoImage.setVisibility(View.VISIBLE);
                reportProfileVideoAction(feed.feedId,feed.userId,1,3);
                break;
            // No break: REPLAY sets its cover and then runs COMMENT's code that hides both ins
            // badges.
            case REPLAY:
                coverUrl = feed.feedCoverUrl;
            case COMMENT:
                holder.fromInsImage.setVisibility(View.GONE);
                holder.insVideoImage.setVisibility(View.GONE);
                break;
            case SHORT_VIDEO:
                // Only short videos get the 0.75 ratio; every other type keeps the 0 set above.
                holder.contentPicture.setAspectRatio(0.75f);
                coverUrl = feed.shortVideoAnimaUrl;
                if (coverUrl == null || coverUrl.isEmpty()) {
                    coverUrl = feed.feedCoverUrl;
                }
                holder.fromInsImage.setVisibility(View.GONE);
                holder.insVideoImage.setVisibility(View.GONE);
                // The discover-list report is sent only when pageType is 12.
                if (pageType == 12) {
                    new BaseTracerImpl("shorts_discover_videolist").put("videoid",feed.feedId).put("source",4).put("action",1).put("activityid",feed.reportActId).report();
                }
                // When pageType is 12, coumunityLevel must be non-null. Each branch hides the
                // other label so a recycled view shows at most one.
                if(pageType == 12&&feed.coumunityLevel.equals("30")){
                    holder.actText.setVisibility(View.VISIBLE);
                    holder.sampleText.setVisibility(View.GONE);
                    holder.actText.setText(context.getResources().getString(R.string.activity_Initiator));
                }else if(pageType == 12&&feed.coumunityLevel.equals("20")){
                    holder.sampleText.setVisibility(View.VISIBLE);
                    holder.actText.setVisibility(View.GONE);
                    holder.sampleText.setText(context.getResources().getString(R.string.activity_simple));
                }else{
                    holder.actText.setVisibility(View.GONE);
                    holder.sampleText.setVisibility(View.GONE);
                }
                // The permission icon shows only when mPermissionType is 1.
                if (feed.mPermissionType == 1) {
                    holder.permissionImage.setVisibility(View.VISIBLE);
                } else {
                    holder.permissionImage.setVisibility(View.GONE);
                }
                reportProfileVideoAction(feed.feedId,feed.userId,1,1);
                break;
            default:
                break;
        }

        // onClick passes the tapped view's drawing cache to the player for INS_VIDEO and
        // SHORT_VIDEO, and this enables it on the cover.
        holder.contentPicture.setDrawingCacheEnabled(true);
        holder.contentPicture.setImageURI(Uri.parse(coverUrl));
        holder.contentPicture.setOnClickListener(this);
        holder.likeImage.setOnClickListener(this);
        // The like view keeps animationImage under the feed_img_animation key.
        holder.likeImage.setTag(R.id.feed_img_animation, holder.animationImage);
        // With displayMode 1 the icon changes to the watch icon and the count to browseCount; any
        // other value shows the like icon and likeCount.
        if (displayMode != 1) {
            holder.likeImage.setImageResource(R.drawable.feed_like_follow_icon);
            holder.likeNum.setText(UserUtils.formatDouble(feed.likeCount));
        } else {
            holder.likeImage.setImageResource(R.drawable.short_video_cover_watch);
            holder.likeNum.setText(UserUtils.formatDouble(feed.browseCount));
        }
        ArrayList<CardDataBO> cardDatas = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,dataKey);
        if (cardDatas != null) {
            if (cardDatas.size() <= 0) {
                return;
            }

            for (CardDataBO tmp : cardDatas) {
                if (tmp == cardData) {
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        // The feed comes from cardData, not from the tapped view.
        final FeedBO feed = (FeedBO) cardData.data;
        // Only the cover and like views, both registered in bindFeed, lead to navigation; other
        // ids do nothing.
        switch (v.getId()) {
            case R.id.feed_content_picture:
            case R.id.feed_like_img:
                // Player source: 2 for pageType 2, 30 for pageType 3, otherwise 0.
                int source = 0;
                if (pageType == 2) {
                    source = 2;
                } else if (pageType == 3) {
                    source = 30;
                }

                switch (feed.type) {
                    case INS_IMAGE:
                        reportProfileVideoAction(feed.feedId,feed.userId,2,2);
                        // INS images open the dynamic detail screen with the feed itself rather
                        // than a player.
                        DynamicDetailActivity.start(context, feed, 3);
                        break;
                    case INS_VIDEO:
                        reportProfileVideoAction(feed.feedId,feed.userId,2,3);
                        // The player data is built from the feed and marked as an ins video before
                        // the short video player starts.
                        VideoDataInfo videoDataInfo = feed.toVideoDataInfo();
                        videoDataInfo.isInsVideo = true;
                        Intent intent = new Intent();
                        intent.putExtra("extra_dynamic_comment_like", 0);
                        String dataKeyCurrent =  HomePageDataMgr.getShortVideoDataKey(dataKey);
                        CMVideoPlayerFragment.startShortVideo(context, intent, videoDataInfo, downloadWrapper,
                                v.getDrawingCache(),source,dataKeyCurrent);
                        break;
                    case REPLAY:
                        VideoDataInfo replayInfo = feed.toVideoDataInfo();
                        // The replay video id is replaced with the feed's resourceId, and that id
                        // is what the replay extras carry.
                        replayInfo.videoId = feed.resourceId;
                        Intent replayIntent = new Intent();
                        replayIntent.putExtra("extra_dynamic_comment_like", 0);
                        // Replays from pageType 1 pass source 10 and, when downloadWrapper is
                        // set, a fresh download request id; others pass the computed source.
                        if (pageType == 1) {
                            CMVideoPlayerFragment.attachReplayExtras(replayIntent, replayInfo.videoId, 10, false);
                            if (downloadWrapper != null) {
                                replayIntent.putExtra("extra_player_video_download", downloadWrapper.newRequestId());
                            }
                        } else {
                            CMVideoPlayerFragment.attachReplayExtras(replayIntent, replayInfo.videoId, source, false);
                        }
                        // Replays start CMVideoPlayerActivity directly through the intent, unlike
                        // the short video branches.
                        replayIntent.setClass(context, CMVideoPlayerActivity.class);
                        context.startActivity(replayIntent);
                        break;
                    case SHORT_VIDEO:
                        reportProfileVideoAction(feed.feedId,feed.userId,2,1);
                        if(pageType == 12){
                            new BaseTracerImpl("shorts_discover_videolist").put("videoid",feed.feedId)
                                    .put("source",4).put("action",2).put("activityid",feed.reportActId).report();
                        }
                        VideoDataInfo info = feed.toVideoDataInfo();
                        Intent tmp = new Intent();
                        tmp.putExtra("extra_dynamic_comment_like", 0);
                        String dataKeyCurrents =  HomePageDataMgr.getShortVideoDataKey(dataKey);
                        CMVideoPlayerFragment.startShortVideoFrom(context, tmp, info, downloadWrapper,v.getDrawingCache(),source,dataKeyCurrents,null);
                        break;
                    default:
                        break;
                }
                // Sent after the inner switch, so it fires for every feed type tapped, including
                // COMMENT and unmatched types.
                if(listener != null){
                    listener.onCardAction((byte) 11,feed);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends one shorts_profilevideo_list event; source is "1" when aid equals the current
     * account's uid and "2" otherwise, so aid must be non-null and a current account must exist.
     */
    private static void reportProfileVideoAction(String vid,String aid,int action,int kid){
        new BaseTracerImpl("shorts_profilevideo_list").put("vid",vid).put("action",action)
                .put("source", aid.equals(AccountManager.getInstance().getCurrentAccount().uid)?"1":"2")
                .put("kid",kid).report();
    }
}
