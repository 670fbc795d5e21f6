/*
 * Binds a home-page card as a row of up to two global video tiles, whose height is fixed from the
 * screen width when the holder is created. bindViewHolder and getView fetch the card at the
 * position from HomePageDataMgr and call bindCard. bindCard notifies listener8 through
 * onCardBound, then fills the left and right items from videos 0 and 1. Each tile gets an animated
 * capture image that retries after failure, the anchor name, an optional title, a live tag and a
 * viewer count, and is tagged with its VideoDataInfo. onClick reads that tag and the capture
 * bitmap and reports the video's position in the category "16" list.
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

public class VideoGlobalCard extends BaseCard implements View.OnClickListener {
    public static class VideoGlobalCardHolder extends RecyclerView.ViewHolder {
        private final View leftItem;
        private final View rightItem;

        public VideoGlobalCardHolder(View itemView) {
            super(itemView);
            leftItem = itemView.findViewById(R.id.item_left);
            // Both tiles get the same height from setItemHeight before the holder tags the row
            // with itself.
            setItemHeight(leftItem);
            rightItem = itemView.findViewById(R.id.item_right);
            setItemHeight(rightItem);
            itemView.setTag(this);
        }

        private static void setItemHeight(View v) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // A view without layout params gets match-parent, wrap-content params, whose height is
            // then overwritten.
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Half of the width left after a 15dp margin, plus 0.5, times 1.33. For example, 1040
            // remaining pixels give 520.5 × 1.33 = 692.3, which is truncated to 692.
            params.height = (int) (((DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15)) / 2 + 0.5f) * 1.33f);
            v.setLayoutParams(params);
        }
    }

    public interface OnVideoCardListener {
        void onVideoClick(VideoDataInfo videoInfo,Bitmap bitmap,int position);
        /**
         * Called from bindCard once the row's holder tag is confirmed, before either tile is
         * filled.
         */
        void onCardBound(CardDataBO cardData);
    }

    public OnVideoCardListener listener8;

    VideoGlobalCard() {}

    /**
     * 创建视图holder
     */
    @Override

    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,String category) {
        View view = LayoutInflater.from(context).inflate(R.layout.global_item_video_info, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoGlobalCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context, String category) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // With an empty card list, size - 1 is -1, so every position is rejected.
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,category).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,category).get(position);
        bindCard(viewHolder.itemView, cardData);
    }

    @Override
    public final View getView(int position, View convertView, String category, Context context) {
        View vLiveItem = null;
        if (convertView != null) {
            // The layout id serves as a tag key holding the category the view was inflated for; a
            // view from another category is not reused.
            Object object = convertView.getTag(R.layout.global_item_video_info);
            if (object != null && object instanceof String) {  //如果convertView有值的话，此处做一下判断，如果不属于同一category的直播间，那么就不可以复用；
                String cat = (String) object;
                if (TextUtils.equals(category, cat)) {
                    vLiveItem = convertView;
                }
            }
        }
        if (vLiveItem == null) {
            vLiveItem = View.inflate(context, R.layout.global_item_video_info, null);
            // Created only so that it tags vLiveItem with itself; bindCard looks it up through
            // that tag.
            new VideoGlobalCardHolder(vLiveItem);
            vLiveItem.setTag(R.layout.global_item_video_info, category);
        }
        // No range check on this path, so position must be valid for the category's list.
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,category).get(position);
        bindCard(vLiveItem, cardData);
        return vLiveItem;
    }

    private void bindCard(View v,CardDataBO cardData) {
        this.cardData = cardData;
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        if (!(tag instanceof VideoGlobalCardHolder)) {  // 此处判断view和holder是否匹配
            return;
        }
        if(listener8 != null) {
            // Fires even for a card with no videos, because the size checks come after it.
            listener8.onCardBound(cardData);
        }
        VideoGlobalCardHolder views = (VideoGlobalCardHolder) tag;
        // A missing video leaves its tile INVISIBLE, so it keeps its space in the row.
        if (cardData.videos.size() > 0) {
            views.leftItem.setVisibility(View.VISIBLE);
            bindItem(views.leftItem, cardData, 0);
        } else {
            views.leftItem.setVisibility(View.INVISIBLE);
        }
        if (cardData.videos.size() > 1) {
            views.rightItem.setVisibility(View.VISIBLE);
            bindItem(views.rightItem, cardData, 1);
        } else {
            views.rightItem.setVisibility(View.INVISIBLE);
        }
    }

    private void bindItem(View item, CardDataBO cardData,int position) {
        VideoDataInfo dataInfo = cardData.videos.get(position);
        ListAnimImageView imageView = (ListAnimImageView) item.findViewById(R.id.img_video_shot);
        imageView.setType(2);
        imageView.setRetryAfterFailed(true);
        ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
        urlData.url = dataInfo.captureUrl;
        // kind is the tile index plus one: 1 for the left tile, 2 for the right.
        urlData.kind = position + 1;
        urlData.expireTime = System.currentTimeMillis();
        imageView.bindUrlData(urlData, new AsyncActionCallback(){
            @Override
            public final void onResult(int status, Object result) {}
        });

        View ll = item.findViewById(R.id.new_item_level);
        ImageView level_img = (ImageView) ll.findViewById(R.id.user_level_bg);
        TextView level_txt = (TextView) ll.findViewById(R.id.user_level_number);
        level_txt.setText(String.valueOf(dataInfo.mUserLevel));
        level_img.setImageResource(AccountInfo.getCommonsCode(dataInfo.mUserLevel));
        // The level badge is filled in but then set to GONE, so it does not show.
        ll.setVisibility(View.GONE);
        TextView anchor_name= (TextView) item.findViewById(R.id.new_item_name);
        anchor_name.setText(dataInfo.uname);
        TextView ad= (TextView) item.findViewById(R.id.new_item_title);
        // An empty title collapses the title view so it takes no space.
        if (!TextUtils.isEmpty(dataInfo.title)){
            ad.setText(dataInfo.title);
            ad.setVisibility(View.VISIBLE);
        }else {
            ad.setVisibility(View.GONE);
        }
        View videoStatus = item.findViewById(R.id.live_tag);
        TextView watchLivePerson = (TextView)item.findViewById(R.id.video_review_num_tv);
        videoStatus.setVisibility(dataInfo.isStatusDefault() ? View.VISIBLE : View.GONE);
        watchLivePerson.setText(dataInfo.watchLivePerson+"");
        // onClick casts this tag back to find the clicked video.
        item.setTag(dataInfo);
        item.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        VideoDataInfo videoDataInfo = (VideoDataInfo) v.getTag();
        ListAnimImageView mImageView = (ListAnimImageView) v.findViewById(R.id.img_video_shot);
        Bitmap mIconBitmap = mImageView.getCapture();
        // The lookup uses findVideoPosition with the fixed category "16", not the category the
        // card was bound for.
        int index = HomePageDataMgr.getInstance().findVideoPosition(HomePageDataMgr.DataType.HOME_PAGE,"16",videoDataInfo);
        if (listener8 != null)
        {
            listener8.onVideoClick(videoDataInfo,mIconBitmap,index);
        }
    }
}
