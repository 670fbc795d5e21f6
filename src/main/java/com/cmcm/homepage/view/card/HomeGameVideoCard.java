/*
 * Shows one home-page card as a RecyclerView row for a single game video. createViewHolder
 * inflates the row and keeps its child views in a holder. bindViewHolder finds the card in
 * HomePageDataMgr by data key and position, then fills the thumbnail, the live or replay badge,
 * the viewer count, the anchor name and the title. A row click passes the video, the thumbnail's
 * captured bitmap and a position from HomePageDataMgr to videoCardListener. The data key, context
 * and card data of the last bind are stored in this card's own fields.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;

import java.util.ArrayList;

public class HomeGameVideoCard extends BaseCard {
    /**
     * Receives row clicks; while it is null, a click does nothing after the bitmap and position
     * are read.
     */
    public OnVideoCardListener videoCardListener;
    private String dataKey;
    private Context context;
    public VideoListDownloadWrapper downloadWrapper;

    /**
     * Returns no view, because rows for this card are built only through createViewHolder and
     * bindViewHolder.
     */
    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        return null;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.card_home_game_video, parent, false);
        // Stores the card on the row under R.id.card_id, so the card can be found again from the
        // view alone.
        convertView.setTag(R.id.card_id, this);
        return new HomeGameVideoCardHolder(convertView);
    }

    public static class HomeGameVideoCardHolder extends RecyclerView.ViewHolder {
        private final View liveTag;
        private final View replayTag;
        private final TextView viewCount;
        private final TextView anchorName;
        private final TextView videoTitle;
        private final ListAnimImageView thumbnail;

        public HomeGameVideoCardHolder(View itemView) {
            super(itemView);
            thumbnail = (ListAnimImageView) itemView.findViewById(R.id.tag_img);
            liveTag = itemView.findViewById(R.id.tag_img_live);
            replayTag = itemView.findViewById(R.id.tag_img_replay);
            viewCount = (TextView) itemView.findViewById(R.id.tag_video_see_num);
            anchorName = (TextView) itemView.findViewById(R.id.tv_video_anchor_name);
            videoTitle = (TextView) itemView.findViewById(R.id.tv_video_title);
            // bindViewHolder reads this tag back and casts it to this holder, so every row bound
            // here must be built by this constructor.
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
        // 0 to 4 are bound; the list is fetched again below with the same key.
        int cardSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size();
        if (position < 0 || position > cardSize - 1) {
            return;
        }

        this.dataKey = dataKey;
        final CardDataBO cardBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        View itemView = viewHolder.itemView;

        this.cardData = cardBO;
        this.context = context;
        HomeGameVideoCardHolder holder = (HomeGameVideoCardHolder) itemView.getTag();
        ArrayList<VideoDataInfo> infoList = cardBO.videos;
        // Only the first video of the card is shown, so the list must hold at least one entry or
        // get(0) throws.
        final VideoDataInfo info = infoList.get(0);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        // The thumbnail height is a third of the screen width minus 30dp, e.g. a 1080px screen at
        // 3x density gives (1080 - 90) / 3 = 330px.
        params.height = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(30.0F)) / 3;
        holder.thumbnail.setLayoutParams(params);

        //加载封面
        String captureUrl = info.captureUrl;
        if (!TextUtils.isEmpty(captureUrl) && holder.thumbnail != null) {
            ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
            urlData.url = captureUrl;
            // kind is the 1-based row position, and expireTime is the bind time in milliseconds.
            urlData.kind = position + 1;
            urlData.expireTime = System.currentTimeMillis();
            holder.thumbnail.bindUrlData(urlData, new AsyncActionCallback() {

                @Override
                public void onResult(int actionId, Object result) {
                    // nothing to do
                }
            });
        }

        //直播/回放标记
        holder.liveTag.setVisibility(info.isStatusDefault() ? View.VISIBLE : View.GONE);
        // Exactly one badge is visible: the live badge when the status is the default, the replay
        // badge otherwise.
        holder.replayTag.setVisibility(info.isStatusDefault() ? View.GONE : View.VISIBLE);

        //人数
        holder.viewCount.setText(info.watchLivePerson + "");

        //主播名
        holder.anchorName.setText(info.uname);

        //如果没有标题,使用默认标题
        if (!TextUtils.isEmpty(info.title)) {
            holder.videoTitle.setText(info.title);
        } else {
            holder.videoTitle.setText(context.getString(R.string.live_game_video_playing_new));
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListAnimImageView thumbnailView = (ListAnimImageView) v.findViewById(R.id.tag_img);
                // The thumbnail is looked up again in the clicked row, and its captured bitmap is
                // passed on with the video.
                Bitmap ketu = thumbnailView.getCapture();
                // The position given to the listener comes from HomePageDataMgr's video lookup,
                // not from this row's adapter position.
                int position = HomePageDataMgr.getInstance().findVideoPosition(HomePageDataMgr.DataType.HOME_PAGE, "23", info);
                if (videoCardListener != null) {
                    videoCardListener.onVideoSelected(info, ketu, position);
                }
            }
        });
    }
}
