/*
 * Binds one home-page card to a single video tile that shows the capture image and uploader name.
 * It works either through a RecyclerView holder or through a reused adapter view. Both paths fetch
 * the card at the given position from the HomePageDataMgr singleton and pass it to bindItem.
 * bindItem sizes the image, decides whether it starts, tags the view with the card's first video
 * and makes this card the click handler. onClick reads that tag back, looks up the video's index
 * in the category "10" list and passes both to listener6.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.view.widget.ScrollImageView;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class VideoFollowCard extends BaseCard implements View.OnClickListener {

    public static class VideoFollowCardHolder extends RecyclerView.ViewHolder {

        public VideoFollowCardHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnVideoCardListener {
        void onVideoClick(VideoDataInfo videoInfo, int position);
    }

    /**
     * Receives tile clicks; while it is null, onClick still computes the index but reports
     * nothing.
     */
    public OnVideoCardListener listener6;

    VideoFollowCard() {}

    /**
     * 创建视图holder
     */
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,String category) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_follow_adapter, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoFollowCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context, String category) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // With an empty card list, size - 1 is -1, so every position fails the range check and
        // nothing is bound.
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,category).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,category).get(position);
        bindItem(viewHolder.itemView, cardData, position);
    }


    /**
     * 关注
     */
    @Override
    public final View getView(int position, View convertView, String category, Context context) {
        View vFollow = null;
        if (convertView != null) {
            Object object = convertView.getTag();
            // bindItem tags every view it binds with its VideoDataInfo, so this tag marks a view
            // this card has bound before, and that view is reused instead of inflating a new one.
            if (object != null && object instanceof VideoDataInfo) {
                vFollow = convertView;
            }
        }
        if (vFollow == null) {
            vFollow = View.inflate(context,R.layout.video_follow_adapter,null);
        }
        // Unlike bindViewHolder, this path makes no range check, so position must be valid for the
        // category's card list.
        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,category).get(position);
        bindItem(vFollow, cardData, position);
        return vFollow;
    }

    private void bindItem(View v,CardDataBO cardData,int position) {
        // Needs at least one video in the card; only the first is shown, whatever the list size.
        VideoDataInfo videoDataInfo = cardData.videos.get(0);
        ScrollImageView imageView = (ScrollImageView) v.findViewById(R.id.img_video_shot);
        TextView userName = (TextView) v.findViewById(R.id.txt_video_username);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = DimenUtils.getScreenWidth() / 3;
        int countTypeOneCards = HomePageDataMgr.getInstance().countTypeOneCards();
        // The type-one card count modulo 3 picks the case. With 7 cards mod is 1, so a selected
        // position gets a 153dp image and starts. With 8 mod is 2, so it keeps a third of the
        // screen width but still starts. With 9 nothing starts.
        int mod = countTypeOneCards % 3;
        if (mod == 1 && HomePageDataMgr.getInstance().isSelectedAt(position)) {
            lp.height = DimenUtils.dpToPx(153);
        }
        imageView.setLayoutParams(lp);
        if (mod != 0 && HomePageDataMgr.getInstance().isSelectedAt(position)) {
            imageView.setStart(true);
        } else {
            imageView.setStart(false);
        }
        imageView.loadNetworkImage(videoDataInfo.captureUrl, R.drawable.default_bg_new);
        userName.setText(videoDataInfo.uname);
        // onClick casts this tag back, and getView checks it before reusing the view.
        v.setTag(videoDataInfo);
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        VideoDataInfo videoDataInfo = (VideoDataInfo) v.getTag();

        // The index always comes from the fixed category "10" list, not from the category passed
        // to bind.
        int index = HomePageDataMgr.getInstance().indexOfVideo(HomePageDataMgr.DataType.HOME_PAGE,"10",videoDataInfo);

        if (listener6 != null)
        {
            listener6.onVideoClick(videoDataInfo,index);
        }
    }
}
