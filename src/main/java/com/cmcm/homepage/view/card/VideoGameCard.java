/*
 * Binds a home-page card as a row of up to two game video tiles. Each tile has an animated capture
 * image, live tag, viewer count, anchor name and title. bindViewHolder and getView both record the
 * category, fetch the card at the position from HomePageDataMgr and call bindCard. bindCard finds
 * the VideoGameCardHolder stored as the row's tag and fills the left and right items from videos 0
 * and 1. Each tile is tagged with its VideoDataInfo, so onClick can recover it, take the image's
 * current capture bitmap and report the video's index within the last bound category to listener7.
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
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;

public class VideoGameCard extends BaseCard implements View.OnClickListener {

    /**
     * Set by getView and bindViewHolder and read by onClick to find the clicked video's index.
     */
    private String category;

    /**
     * Finds both tile views once and stores itself as the row's plain tag, which bindCard requires
     * before binding anything.
     */
    public static class VideoGameCardHolder extends RecyclerView.ViewHolder {
        private final View leftItem;
        private final View rightItem;

        public VideoGameCardHolder(View itemView) {
            super(itemView);
            leftItem = itemView.findViewById(R.id.item_left);
            rightItem = itemView.findViewById(R.id.item_right);
            itemView.setTag(this);
        }
    }

    public interface OnVideoCardListener {
        void onVideoClick(VideoDataInfo videoInfo,Bitmap bitmap,int position);
    }

    public OnVideoCardListener listener7;

    VideoGameCard() {}

    /**
     * 创建视图holder
     */
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,String category) {
        View view = LayoutInflater.from(context).inflate(R.layout.game_item_video_info, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoGameCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context, String category) {
        // Stored before the null and range checks, so even a bind that returns early changes the
        // category onClick will search.
        this.category = category;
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
        bindCard(viewHolder.itemView, cardData,context);
    }


    @Override
    public final View getView(int position, View convertView, String category, Context context) {
        this.category = category;
        View vLiveItem = null;
        if (convertView != null) {
            // The layout id serves as a tag key holding the category the view was inflated for.
            Object object = convertView.getTag(R.layout.game_item_video_info);
            if (object != null && object instanceof String) {  //如果convertView有值的话，此处做一下判断，如果不属于同一category的直播间，那么就不可以复用；
                String cat = (String) object;
                if (TextUtils.equals(category, cat)) {
                    vLiveItem = convertView;
                }
            }
        }
        if (vLiveItem == null) {
            vLiveItem = View.inflate(context, R.layout.game_item_video_info, null);
            // The holder is created only for its side effect of tagging vLiveItem with itself;
            // bindCard finds it again through that tag.
            new VideoGameCardHolder(vLiveItem);
            vLiveItem.setTag(R.layout.game_item_video_info, category);
        }
        // No range check is made here, unlike in bindViewHolder, so position must be valid for the
        // category's list.
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,String.valueOf(category)).get(position);
        bindCard(vLiveItem, cardData,context);
        return vLiveItem;
    }

    private void bindCard(View v,CardDataBO cardData,Context context) {
        // Stores the card in the cardData field inherited from BaseCard.
        this.cardData = cardData;
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        if (!(tag instanceof VideoGameCardHolder)) {  // 此处判断view和holder是否匹配
            return;
        }
        VideoGameCardHolder views = (VideoGameCardHolder) tag;
        // A missing video leaves its tile INVISIBLE rather than GONE, so the tile still holds its
        // place in the row; videos past the second are never shown.
        if (cardData.videos.size() > 0) {
            views.leftItem.setVisibility(View.VISIBLE);
            bindItem(views.leftItem, cardData, 0,context);
        } else {
            views.leftItem.setVisibility(View.INVISIBLE);
        }
        if (cardData.videos.size() > 1) {
            views.rightItem.setVisibility(View.VISIBLE);
            bindItem(views.rightItem, cardData, 1,context);
        } else {
            views.rightItem.setVisibility(View.INVISIBLE);
        }
    }

    private void bindItem(View item, CardDataBO cardData,int position,Context context) {

        VideoDataInfo videoDataInfo = cardData.videos.get(position);
        bindVideoInfo(item, videoDataInfo, position, context);
        // The tag goes on the tile, not the row, whose tag stays the holder; onClick casts it
        // back.
        item.setTag(videoDataInfo);
        item.setOnClickListener(this);
    }

    private void bindVideoInfo(View v, VideoDataInfo videoDataInfo, int position, Context context){
        if (v==null||videoDataInfo==null) {
            return;
        }
        ListAnimImageView captureUrlView = (ListAnimImageView) v.findViewById(R.id.tag_img);
        RelativeLayout.LayoutParams captureUrlViewLayoutParams = (RelativeLayout.LayoutParams) captureUrlView.getLayoutParams();
        // Every tile image gets the same height from getImageHeight, whatever the image size.
        captureUrlViewLayoutParams.height = getImageHeight();
        captureUrlView.setLayoutParams(captureUrlViewLayoutParams);

        View videoStatus = v.findViewById(R.id.live_tag);

        TextView watchLivePerson = (TextView)v.findViewById(R.id.tag_video_see_num);

        captureUrlView.setTag(videoDataInfo);
        loadImage(captureUrlView, videoDataInfo.captureUrl, position);

        // The live tag is shown only when isStatusDefault() is true.
        videoStatus.setVisibility(videoDataInfo.isStatusDefault() ? View.VISIBLE : View.GONE);

        watchLivePerson.setText(videoDataInfo.watchLivePerson+"");

        TextView videoName= (TextView) v.findViewById(R.id.tv_video_anchor_name);
        videoName.setText(videoDataInfo.uname);
        TextView videoTitle = (TextView) v.findViewById(R.id.tv_video_title);
        // A null or empty title falls back to a localized placeholder string.
        String title = TextUtils.isEmpty(videoDataInfo.title) ? context.getString(R.string.live_game_video_playing_new) : videoDataInfo.title;
        videoTitle.setText(title);
    }

    private static int getImageHeight() {
        // Half of the width left after a 15dp margin, plus 0.5, then divided by 1.78. For example,
        // 1040 remaining pixels give 520.5 / 1.78 = 292.4, which is truncated to 292.
        float realw = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15)) / 2 + 0.5f;
        float h = realw / 1.78f;
        return (int) h;
    }

    /**
     * 加载动态封面url时，需要提供一个kind
     *
     * @param vLiveItem view
     * @param url       url
     * @param kind      kind
     */
    private void loadImage(ListAnimImageView vLiveItem, String url, int kind) {
        if (TextUtils.isEmpty(url) || vLiveItem == null) {
            return;
        }
        ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
        urlData.url = url;
        // kind is the tile index plus one, so the left tile loads with kind 1 and the right with
        // kind 2; an empty url or a null view skips loading entirely.
        urlData.kind = kind + 1;
        urlData.expireTime = System.currentTimeMillis();
        // The result of the load is ignored.
        vLiveItem.bindUrlData(urlData, new AsyncActionCallback(){
            @Override
            public final void onResult(int status, Object result) {}
        });
    }

    @Override
    public void onClick(View v) {

        VideoDataInfo videoDataInfo = (VideoDataInfo) v.getTag();

        ListAnimImageView mImageView = (ListAnimImageView) v.findViewById(R.id.tag_img);
        Bitmap mIconBitmap = null;
        if (mImageView!=null){
            // If the tile has no image view, the listener receives a null bitmap.
            mIconBitmap = mImageView.getCapture();
        }
        // Concatenating with "" turns a null category into the text "null" before the lookup.
        int index = HomePageDataMgr.getInstance().indexOfVideo(HomePageDataMgr.DataType.HOME_PAGE,category+ "",videoDataInfo);
        if (listener7 != null)
        {
            listener7.onVideoClick(videoDataInfo,mIconBitmap,index);
        }
    }
}
