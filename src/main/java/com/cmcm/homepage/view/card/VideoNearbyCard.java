/*
 * Renders a home-page card of up to two nearby-user video tiles, left and right, from the
 * CardDataBO list that HomePageDataMgr keeps under the key formed from cardKey. Two binding paths
 * are supported: the RecyclerView path (createViewHolder, then bindViewHolder) and the adapter
 * path (getView). Both end in bindCard, which takes the VideoNearbyCardHolder stored as the root's
 * plain tag and fills each tile through bindVideoShot. Each tile then carries its VideoDataInfo as
 * its own tag, so onClick can look up the video's index and pass it, with the captured bitmap, to
 * videoListener. cardData is overwritten on every bind, so it always refers to the card bound
 * last.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Bitmap;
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

/**
 *
 * 附近人的card
 */
public class VideoNearbyCard extends BaseCard implements View.OnClickListener {

    /**
     * Turned into a string ("" + cardKey), this selects the card list read by bindViewHolder,
     * getView and onClick; the topicName those methods receive plays no part in the lookup.
     */
    public int cardKey;

    VideoNearbyCard() {
    }

    public interface OnVideoCardListener {
        /**
         * 点击视频时触发
         */
        public void onVideoClick(VideoDataInfo info, Bitmap bitmap, int pos);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String topicName) {
        View view = LayoutInflater.from(context).inflate(R.layout.nearby_item_video_info, parent, false);
        // Stores the card under the card_id key, separate from the plain tag, which the holder
        // constructor sets to itself.
        view.setTag(R.id.card_id, this);
        return new VideoNearbyCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context,
            String topicName) {
        // 验证数据是否符合
        if (null == holder || null == holder.itemView || null == context) {
            return;
        }
        // The size is read first so that an out-of-range position returns without binding. For
        // example, a size of 3 accepts positions 0 to 2, while an empty list gives size - 1 = -1
        // and rejects every position.
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "" + cardKey).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "" + cardKey).get(position);
        bindCard(holder.itemView, card, context);
    }

    @Override
    public final View getView(int position, View convertView, String topicName, Context context) {
        // A recycled view is reused only when its tag under the layout id is a String equal to
        // topicName. Any other case, including a missing tag or a non-String tag, inflates a fresh
        // view and records topicName on it.
        if (null != convertView) {
            Object tag = convertView.getTag(R.layout.nearby_item_video_info);
            if (tag != null && tag instanceof String) {
                String tagOfString = (String) tag;
                if (!TextUtils.equals(topicName, tagOfString)) {
                    convertView = View.inflate(context, R.layout.nearby_item_video_info, null);
                    convertView.setTag(R.layout.nearby_item_video_info, topicName);
                }
            } else {
                convertView = View.inflate(context, R.layout.nearby_item_video_info, null);
                convertView.setTag(R.layout.nearby_item_video_info, topicName);
            }
        } else {
            convertView = View.inflate(context, R.layout.nearby_item_video_info, null);
            convertView.setTag(R.layout.nearby_item_video_info, topicName);
        }
        // A freshly inflated view has no holder yet. The constructor stores itself as the view's
        // tag, so the new object does not need to be kept.
        if (!(convertView.getTag() instanceof VideoNearbyCardHolder)) {
            new VideoNearbyCardHolder(convertView);
        }
        // Unlike bindViewHolder, this path has no range check, so the caller must pass a valid
        // position.
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "" + cardKey).get(position);
        bindCard(convertView, card, context);
        return convertView;
    }

    private void bindCard(View view, CardDataBO card, Context context) {
        // cardData is set even when the tag check below returns early without binding anything.
        cardData = card;
        Object tag = view.getTag();
        if (tag != null) {
            if (! (tag instanceof VideoNearbyCardHolder))
                return;
            VideoNearbyCardHolder holder = (VideoNearbyCardHolder) tag;
            // INVISIBLE keeps the empty tile's space in the row. With one video, only the left
            // tile shows; with none, both tiles are hidden; videos after the second are not shown.
            if ( card.videos.size() > 0 ) {
                holder.itemLeft.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemLeft, card, 0, context);
            } else {
                holder.itemLeft.setVisibility(View.INVISIBLE);
            }

            if ( card.videos.size() > 1) {
                holder.itemRight.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemRight, card, 1, context);
            } else {
                holder.itemRight.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void bindVideoShot(View view, CardDataBO card, int index, Context context) {
        final VideoDataInfo info = card.videos.get(index);
        ListAnimImageView videoShot = (ListAnimImageView) view.findViewById(R.id.img_video_shot);

        // Index 0 gives kind 1 and index 1 gives kind 2. The image load result is ignored, because
        // the callback does nothing.
        videoShot.setType(1);
        videoShot.setRetryAfterFailed(true);
        ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
        urlData.url = info.captureUrl;
        urlData.kind = index + 1;
        urlData.expireTime = System.currentTimeMillis();
        videoShot.bindUrlData(urlData, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object result) {

            }
        });

        View levelLayout = view.findViewById(R.id.nearby_item_level);
        ImageView levelBgImageView = (ImageView) levelLayout.findViewById(R.id.user_level_bg);
        TextView levelNumTextView = (TextView) levelLayout.findViewById(R.id.user_level_number);

        levelNumTextView.setText(String.valueOf(info.mUserLevel));
        // AccountInfo.getCommonsCode maps the level to the background drawable shown behind the
        // number.
        levelBgImageView.setImageResource(AccountInfo.getCommonsCode(info.mUserLevel));

        TextView locationTextView = (TextView) view.findViewById(R.id.nearby_item_location_tv);
        TextView nameTextView = (TextView) view.findViewById(R.id.nearby_item_name);
        LowMemImageView joinImageView = (LowMemImageView) view.findViewById(R.id.img_join_voice);

        String location = info.distance;
        // A null or empty distance shows the unknown-location text. Any other value is formatted
        // into nearby_location_str.
        if (TextUtils.isEmpty(location)) {
            locationTextView.setText(context.getResources().getString(R.string.nearby_header_location_unknown));
        } else {
            locationTextView.setText(context.getResources().getString(R.string.nearby_location_str, location));
        }
        nameTextView.setText(info.uname);
        //判断是否显示在麦上icon
        if (info.isRankGame()) {
            joinImageView.setVisibility(View.VISIBLE);
        } else {
            joinImageView.setVisibility(View.GONE);
        }

        // The tile's tag is replaced with its VideoDataInfo, which onClick casts back. The root
        // view keeps the holder as its own tag.
        view.setTag(info);
        view.setOnClickListener(this);
    }


    public OnVideoCardListener videoListener;
    @Override
    public void onClick(View v) {
        // Reads the tapped tile's info and current capture bitmap, then finds the video's index in
        // the cardKey list. Without a videoListener the tap has no further effect.
        VideoDataInfo info = (VideoDataInfo) v.getTag();
        ListAnimImageView videoShot = (ListAnimImageView) v.findViewById(R.id.img_video_shot);
        Bitmap bitmap =videoShot.getCapture();

        int pos = HomePageDataMgr.getInstance().indexOfVideo(HomePageDataMgr.DataType.HOME_PAGE, "" + cardKey, info);
        if ( null != videoListener) {
            videoListener.onVideoClick(info, bitmap, pos);
        }
    }

    // ==========================static holder

    public static class VideoNearbyCardHolder extends RecyclerView.ViewHolder {

        /**
         * Tile containers, looked up once so that rebinding does not have to search the layout
         * again.
         */
        private final View itemLeft, itemRight;

        public VideoNearbyCardHolder(View itemView) {
            super(itemView);

            //adjustment height of item
            itemLeft = itemView.findViewById(R.id.item_left);
            adjustItemHeight(itemLeft);
            itemRight = itemView.findViewById(R.id.item_right);
            adjustItemHeight(itemRight);

            itemView.setTag(this);
        }

         private static void adjustItemHeight(View itemView) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // A view without layout params gets new ones (match-parent width) so that the height
            // can still be set.
            if (null == params) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Each tile is half the screen width, less a 15 dp gap, and about 1.33 times as tall
            // as it is wide. For example, a width of 1080 px with 15 dp equal to 45 px gives (1035
            // / 2 + 0.5) * 1.33, which truncates to 688 px.
            params.height = (int) (((DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15.0f)) / 2 + 0.5f) * 1.33f);
            itemView.setLayoutParams(params);
        }
    }

}
