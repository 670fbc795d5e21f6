/*
 * Renders a home-page card of up to two new-video tiles from the HomePageDataMgr list keyed by
 * topicName. Each tile shows the capture image, level badge, rank icon, user name and title. As in
 * the other cards, createViewHolder/bindViewHolder and getView both lead to bindCard, which reads
 * the VideoNewCardHolder from the root's plain tag and fills each tile through bindVideoShot. Each
 * tile keeps its VideoDataInfo as its own tag, and onClick reads it back and looks up the video's
 * position in the list keyed "9".
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;
import com.cmcm.view.LowMemImageView;

public class VideoNewCard2 extends BaseCard implements View.OnClickListener {


    VideoNewCard2() {
    }

    public interface OnVideoCardListener {
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String topicName) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_new_item_video_info, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoNewCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context,
            String topicName) {
        // 验证数据是否符合
        if (null == holder || null == holder.itemView || null == context) {
            return;
        }
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).get(position);
        bindCard(holder.itemView, card);
    }

    @Override
    public final View getView(int position, View convertView, String topicName, Context context) {
        // Here the holder is built right after each inflation, so a reused view keeps the holder
        // it already has.
        if (null != convertView) {
            Object tag = convertView.getTag(R.layout.video_new_item_video_info);
            if (tag != null && tag instanceof String) {
                String tagOfString = (String) tag;
                if (!TextUtils.equals(topicName, tagOfString)) {
                    convertView = View.inflate(context, R.layout.video_new_item_video_info, null);
                    convertView.setTag(R.layout.video_new_item_video_info, topicName);
                    new VideoNewCardHolder(convertView);
                }
            } else {
                convertView = View.inflate(context, R.layout.video_new_item_video_info, null);
                convertView.setTag(R.layout.video_new_item_video_info, topicName);
                new VideoNewCardHolder(convertView);
            }
        } else {
            convertView = View.inflate(context, R.layout.video_new_item_video_info, null);
            convertView.setTag(R.layout.video_new_item_video_info, topicName);
            new VideoNewCardHolder(convertView);
        }
        // No range check is done on this path, so the position must already be valid.
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).get(position);
        bindCard(convertView, card);
        return convertView;
    }

    private void bindCard(View view, CardDataBO card) {
        // cardData is updated even when the tag is missing or is not a holder.
        cardData = card;
        Object tag = view.getTag();
        if (tag != null) {
            if (! (tag instanceof VideoNewCardHolder))
                return;

            VideoNewCardHolder holder = (VideoNewCardHolder) tag;
            // With one video, only the left tile shows and the right one stays INVISIBLE, keeping
            // its space. Videos after the second are ignored.
            if ( card.videos.size() > 0 ) {
                holder.itemLeft.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemLeft, card, 0);
            } else {
                holder.itemLeft.setVisibility(View.INVISIBLE);
            }

            if ( card.videos.size() > 1) {
                holder.itemRight.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemRight, card, 1);
            } else {
                holder.itemRight.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void bindVideoShot(View view, CardDataBO card, int index) {
        final VideoDataInfo info = card.videos.get(index);
        ListAnimImageView videoShot = (ListAnimImageView) view.findViewById(R.id.img_video_shot);

        videoShot.setType(2);
        videoShot.setRetryAfterFailed(true);
        ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
        // Unlike VideoNewCard, the image comes from captureUrl with no fallback.
        urlData.url = info.captureUrl;
        urlData.kind = index + 1;
        urlData.expireTime = System.currentTimeMillis();
        videoShot.bindUrlData(urlData, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object result) {

            }
        });

        View levelLayout = view.findViewById(R.id.new_item_level);
        ImageView levelBgImageView = (ImageView) levelLayout.findViewById(R.id.user_level_bg);
        TextView levelNumTextView = (TextView) levelLayout.findViewById(R.id.user_level_number);

        levelNumTextView.setText(String.valueOf(info.mUserLevel));
        levelBgImageView.setImageResource(AccountInfo.getCommonsCode(info.mUserLevel));

        LowMemImageView joinImageView = (LowMemImageView) view.findViewById(R.id.img_join_voice);
        //判断是否显示在麦上icon
        if (info.isRankGame()) {
            joinImageView.setVisibility(View.VISIBLE);
        } else {
            joinImageView.setVisibility(View.GONE);
        }

        // Name and title are shown as given; a null value leaves the TextView empty.
        TextView nameTextView = (TextView) view.findViewById(R.id.new_item_name);
        nameTextView.setText(info.uname);
        TextView titleTextView = (TextView) view.findViewById(R.id.new_item_title);
        titleTextView.setText(info.title);

        // The tag is replaced with the tile's VideoDataInfo for onClick to cast back.
        view.setTag(info);
        view.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The cast relies on bindVideoShot having set the tile's tag.
        VideoDataInfo info = (VideoDataInfo) v.getTag();
        ListAnimImageView videoShot = (ListAnimImageView) v.findViewById(R.id.img_video_shot);
        videoShot.getCapture();

        HomePageDataMgr.getInstance().findVideoPosition(HomePageDataMgr.DataType.HOME_PAGE, "9", info);
    }

    // ==========================static holder

    public static class VideoNewCardHolder extends RecyclerView.ViewHolder {

        private final View itemLeft, itemRight;

        public VideoNewCardHolder(View itemView) {
            super(itemView);

            itemLeft = itemView.findViewById(R.id.item_left);
            // Both tiles get the same computed height, so the row stays even.
            adjustItemHeight(itemLeft);
            itemRight = itemView.findViewById(R.id.item_right);
            adjustItemHeight(itemRight);

            itemView.setTag(this);
        }

        private static void adjustItemHeight(View itemView) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (null == params) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // For example, a width of 1080 px with 15 dp equal to 45 px gives (1035 / 2 + 0.5) *
            // 1.33, which truncates to 688 px.
            params.height = (int) (((DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15.0f)) / 2 + 0.5f) * 1.33f);
            itemView.setLayoutParams(params);
        }
    }
}
