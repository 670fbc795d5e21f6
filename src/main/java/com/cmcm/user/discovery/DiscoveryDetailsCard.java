/*
 * Shows one discovery feed item as a RecyclerView row and opens the short-video player when the
 * row is tapped. createViewHolder inflates the row and tags it with this card, and the holder tags
 * the row with itself. bindViewHolder reads the item at the given position from HomePageDataMgr's
 * HOME_PAGE list for the given type, then fills the cover image and either a ranking badge or a
 * like count, depending on showRanking. It logs a display event and installs a click listener that
 * logs a click. The dataSource and context fields are overwritten on every bind, and the listener
 * reads these fields, so a click uses the values from the most recent bind.
 */
package com.cmcm.user.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.view.NicknameVerifiedTextView;
import com.cmcm.view.AsImageView;

/**
 * 发现详情页数据展示页所使用的卡片
 */

public class DiscoveryDetailsCard extends BaseCard {

    /**
     * Selects ranking mode (badge, no like count, report source 1) or list mode (like count,
     * report source 2); it is not assigned in this file.
     */
    boolean showRanking;
    VideoListDownloadWrapper downloadWrapper;
    String dataSource;
    Context context;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String type) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_discovery_details, parent, false);
        view.setTag(R.id.card_id, this);
        return new DetailsItemCardHolder(view);
    }

    /**
     * One row per top-three position, holding {text colour, label}; for example, position 1 reads
     * row 1 and shows "No. 2".
     */
    private static final String[][] rankingStyles = new String[][]{{"#E8C84F", "No. 1"}, {"#CDD1DA", "No. 2"}, {"#BB885E", "No. 3"}};

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, final int position, final Context context, String type) {
        if (viewHolder == null || viewHolder.itemView == null || context == null) {
            return;
        }

        // Bounds check against the current list size: with 5 cards, positions 0 to 4 are bound and
        // position 5 returns without touching the view.
        final int dataSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, type).size();
        if (position < 0 || position > dataSize - 1) {
            return;
        }
        this.dataSource = type;
        this.context = context;
        CardDataBO data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, type).get(position);
        final View view = viewHolder.itemView;
        // The holder comes from the tag the holder constructor sets on its own item view, not from
        // the viewHolder argument.
        final DetailsItemCardHolder cardHolder = (DetailsItemCardHolder) view.getTag();

        final FeedBO feed = (FeedBO) data.data;
        // Image choice: the animation URL, else the cover URL; if that is empty or ends in ".mp4",
        // the user avatar is used instead, because the image view is given a still-image URI.
        String anima = feed.shortVideoAnimaUrl;
        if(TextUtils.isEmpty(anima)){
            anima = feed.feedCoverUrl;
        }
        Uri imgUri = Uri.parse(TextUtils.isEmpty(anima) || anima.endsWith(".mp4") ? feed.userAvatarUrl : anima);
        cardHolder.likeLayout.setVisibility(View.VISIBLE);
        cardHolder.coverImage.setVisibility(View.VISIBLE);
        // The drawing cache is enabled so that the click handler can pass the rendered cover
        // bitmap to the player.
        cardHolder.coverImage.setDrawingCacheEnabled(true);
        cardHolder.coverImage.setAspectRatio(3.0f / 4.0f);
        cardHolder.coverImage.setDrawingCacheEnabled(true);
        cardHolder.coverImage.setImageURI(imgUri);

        if (showRanking) {
            if (position < 3) {
                cardHolder.rankingText.setTextColor(Color.parseColor(rankingStyles[position][0]));
                cardHolder.rankingText.setText(rankingStyles[position][1]);
                cardHolder.rankingText.setVisibility(View.VISIBLE);
            } else {
                cardHolder.rankingText.setVisibility(View.GONE);
            }
            // Ranking mode hides the like layout, even though it was made visible a few lines
            // above.
            cardHolder.likeLayout.setVisibility(View.GONE);
        } else {
            cardHolder.likeLayout.setVisibility(View.VISIBLE);
            cardHolder.rankingText.setVisibility(View.GONE);
            cardHolder.likeCountText.setText(String.valueOf(feed.likeCount));
        }

        final String videoId = feed.feedId;

        // Logs a display event each time the row is bound: source 1 for ranking lists and 2 for
        // others, action 1.
        if (showRanking) {
            DiscoveryReport.reportAction(videoId, 1, 1, 0);
        } else {
            DiscoveryReport.reportAction(videoId, 2, 1, 0);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDataInfo dataInfo = feed.toVideoDataInfo();
                // The first two characters of the type string are parsed as the player's data
                // position, so the type must start with two digits or parseInt throws.
                String pos = dataSource.substring(0,2);
                Intent intent = new Intent();
                intent.putExtra("extra_dynamic_comment_like", 0);
                int dataPos = Integer.parseInt(pos);
                // Uses the context field from the latest bind, plus the cached cover bitmap and
                // the data key for dataSource.
                CMVideoPlayerFragment.startShortVideoFrom(DiscoveryDetailsCard.this.context, intent, dataInfo, downloadWrapper,
                        cardHolder.coverImage.getDrawingCache(), dataPos, HomePageDataMgr.getShortVideoDataKey(dataSource),null);
                // Logs the click as action 2, using the same source code as the display event.
                if (showRanking) {
                    DiscoveryReport.reportAction(dataInfo.videoId, 1, 2, 0);
                } else {
                    DiscoveryReport.reportAction(dataInfo.videoId, 2, 2, 0);
                }
            }
        });


    }

    /**
     * Looks up every child view once at construction, so binding does no further view searches.
     */
    public static class DetailsItemCardHolder extends RecyclerView.ViewHolder {

        final AsImageView coverImage;
        private final ImageView publisherAvatar;
        private final TextView likeCountText, rankingText;
        private final NicknameVerifiedTextView publisherName;
        private final View likeLayout;
        private final View sampleView;

        public DetailsItemCardHolder(View itemView) {
            super(itemView);
            coverImage = (AsImageView) itemView.findViewById(R.id.short_video_cover_img);
            publisherAvatar = (ImageView) itemView.findViewById(R.id.short_video_publisher_img);
            likeCountText = (TextView) itemView.findViewById(R.id.like_count_tv);
            rankingText = (TextView) itemView.findViewById(R.id.ranking);
            publisherName = (NicknameVerifiedTextView) itemView.findViewById(R.id.short_video_publisher_name);
            likeLayout = itemView.findViewById(R.id.like_layout);
            sampleView = itemView.findViewById(R.id.tv_sample);
            coverImage.setReverseFrames(3);
            // Stores the holder on its item view; bindViewHolder reads it back through
            // view.getTag().
            itemView.setTag(this);
        }
    }


    /**
     * Builds no adapter view and always returns null; rows are produced only through
     * createViewHolder and bindViewHolder.
     */
    @Override
    public final View getView(int position, View convertView, String dataSource, Context context) {
        return null;
    }
}
