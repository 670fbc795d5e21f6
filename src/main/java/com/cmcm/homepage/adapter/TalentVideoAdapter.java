/*
 * Shows one home page tab's cards in a RecyclerView, reading them on every call from the
 * HomePageDataMgr list stored under dataKey instead of keeping its own copy. Placeholder cards
 * become a load-more footer whose text follows loadState. Every other card becomes a video tile
 * sized from the screen width and filled from its first video. Taps on a tile go to the optional
 * listener along with the tile's captured bitmap. When attached to a GridLayoutManager, the
 * adapter sets span sizes from each card's spanKind, and onDataChanged and clearData redraw the
 * whole list.
 */
package com.cmcm.homepage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * 精选Adapter
 */

public class TalentVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HomePageDataMgr.DataChanged{

    private LayoutInflater inflater;
    private Context context;
    /**
     * The tab key as a string; every HomePageDataMgr lookup and removeConfig uses it, so it must
     * match the key the cards were stored under.
     */
    private String dataKey;

    public TalentVideoAdapter(Context context, int key) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        dataKey = String.valueOf(key);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 2 for non-placeholder cards; any other type, which is 1 for
        // placeholders, gets the load-more footer.
        if(viewType == 2)
        {
            // The view is inflated with a null parent, so the XML root's layout params are not
            // applied and getLayoutParams can return null, which the next check covers.
            View view = inflater.inflate(R.layout.item_video_talent , null);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if(params == null)
            {
                params  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The tile width is half the screen after 15dp of gaps, and the height is 1.33 times
            // that; on a 1080px screen where 15dp is 45px, the width is about 518 and the height
            // is 688.
            float width = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(15.0F))/2 + 0.5F;
            params.height = (int) (width * 1.33f);
            view.setLayoutParams(params);
            return new VideoCardViewHolder(view);
        }
        else
        {
            View view = inflater.inflate(R.layout.item_video_info_lat_loadmore , null);
            return new LoadMoreViewHolder(view);
        }
    }

    /**
     * Footer state, read only when the footer is bound: 1 shows the end-of-list text, 2 shows the
     * connection error text, and any other value shows the loading text with the load-more layout
     * visible; a change shows only after the footer is rebound.
     */
    public int loadState = 0;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof LoadMoreViewHolder)
        {
            LoadMoreViewHolder  viewHolder = (LoadMoreViewHolder) holder;
            if(loadState == 1)
            {
                //加载完毕
                viewHolder.statusText.setText(R.string.video_list_end_no_more);
                // INVISIBLE keeps the layout's space, so the footer keeps its height when it
                // switches between states.
                viewHolder.loadMoreLayout.setVisibility(View.INVISIBLE);
            }
            else if(loadState == 2)
            {
                viewHolder.statusText.setText(R.string.tips_connection_error);
                viewHolder.loadMoreLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewHolder.statusText.setText(R.string.video_list_end_loading);
                viewHolder.loadMoreLayout.setVisibility(View.VISIBLE);
            }
            // Footers have no card data to bind, so binding stops here.
            return;
        }
        if(holder instanceof  VideoCardViewHolder)
        {
            final VideoCardViewHolder cardHolder = (VideoCardViewHolder) holder;
            // Re-reads the shared card list by position; a non-placeholder card must hold at least
            // one video, since get(0) on an empty list throws.
            final VideoDataInfo video = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE  , dataKey)
                                    .get(position).videos.get(0);
            ListAnimImageView.UrlData data = new ListAnimImageView.UrlData();
            data.url = video.captureUrl;
            data.kind = position + 1;
            data.expireTime = System.currentTimeMillis();
            cardHolder.shotImage.bindUrlData(data, new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object result) {
                }
            });

            // A new listener is set on every bind, so a click uses the video bound last and not
            // one from an earlier use of this recycled holder.
            cardHolder.shotImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set on shotImage, so v is the ListAnimImageView and its
                    // capture can travel with the click.
                    Bitmap bitmap = ((ListAnimImageView) v).getCapture();
                    HomePageDataMgr.getInstance().indexOfVideo(HomePageDataMgr.DataType.HOME_PAGE ,
                            ""+dataKey , video);
                    if(TalentVideoAdapter.this.listener != null) {
                        listener.onCardClick(video, bitmap);
                    }
                }
            });

            // Concatenating with an empty string passes text; a bare int would be read by setText
            // as a string resource id.
            cardHolder.reviewCountText.setText(video.watchLivePerson + "");
            cardHolder.userNameText.setText(video.uname);
            // Each branch here sets visibility both ways, because recycled holders would otherwise
            // keep the previous card's state.
            if(TextUtils.isEmpty(video.title))
            {
                cardHolder.descText.setVisibility(View.GONE);
            }
            else
            {
                cardHolder.descText.setVisibility(View.VISIBLE);
                cardHolder.descText.setText(video.title);
            }

            int verifyId = AccountInfo.getVerifiedIcon(video.user_verify_type);
            if(verifyId != AccountInfo.VERIFIED_IMG_NONE)
            {
                cardHolder.verifyIcon.setVisibility(View.VISIBLE);
                cardHolder.verifyIcon.setImageResource(verifyId);
            }
            else
            {
                cardHolder.verifyIcon.setVisibility(View.GONE);
            }

            // No icon URL means no hot label, so the image is hidden and no load starts.
            if(TextUtils.isEmpty(video.hotLabelIcon))
            {
                //没有热点标签图片
                cardHolder.hotLabelImage.setVisibility(View.GONE);
            }
            else
            {
                cardHolder.hotLabelImage.setVisibility(View.VISIBLE);
                // The tag records which icon URL this holder is waiting for; callbacks compare
                // against it, so a late result for a card that was rebound in the meantime is
                // ignored.
                cardHolder.hotLabelImage.setTag(video.hotLabelIcon);
                Commons.preloadImage(video.hotLabelIcon ,true,  new Commons.preloadImageCallback(){

                    @Override
                    public void onLoaded(String s, View view, Bitmap bitmap) {
                        if(TextUtils.equals((String)cardHolder.hotLabelImage.getTag() , s))
                        {
                            // A load that finishes without a bitmap hides the label, the same as a
                            // failed load.
                            if(bitmap != null) {
                                final Bitmap tmp = bitmap;
                                // View changes are posted to the main thread because the load
                                // callback may arrive on another thread.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardHolder.hotLabelImage.setImageBitmap(tmp);
                                    }
                                });
                            }
                            else
                            {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardHolder.hotLabelImage.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                    @Override
                    public void onFailed(String s, View view, FailReason failReason) {
                        if(TextUtils.equals((String)cardHolder.hotLabelImage.getTag() , s)) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cardHolder.hotLabelImage.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                });
            }

        }
    }

    @Override
    public int getItemCount() {
        // Count, view type and span size all index this same shared list, so the list must change
        // only together with a notify call such as onDataChanged.
        return HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE , dataKey).size();
    }

    @Override
    public int getItemViewType(int position) {
        // Placeholder cards map to type 1, which becomes the footer; all others map to type 2, the
        // video tile.
        if(HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE , dataKey).get(position).isPlaceholder)
            return 1;
        else
            return 2;
    }

    final class VideoCardViewHolder extends RecyclerView.ViewHolder {
        ListAnimImageView shotImage;
        TextView reviewCountText;
        ImageView verifyIcon;
        TextView userNameText;
        TextView descText;
        ImageView hotLabelImage;

        public VideoCardViewHolder(View view) {
            super(view);
            shotImage = (ListAnimImageView) view.findViewById(R.id.img_video_shot);
            reviewCountText = (TextView) view.findViewById(R.id.video_review_num_tv);
            verifyIcon = (ImageView) view.findViewById(R.id.verify_img);
            userNameText = (TextView) view.findViewById(R.id.user_name_tv);
            descText = (TextView) view.findViewById(R.id.video_desc_tv);
            hotLabelImage = (ImageView)view.findViewById(R.id.hot_label_img);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Span sizes are set only for a GridLayoutManager; with any other manager, no span rules
        // are applied.
        if(manager instanceof GridLayoutManager) {
            GridLayoutManager m = (GridLayoutManager) manager;
            m.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    // spanKind 1 takes one span; any other value, including the default 0, takes
                    // two, so a card with spanKind 0 takes two spans.
                    if(HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey)
                            .get(position).spanKind == 1){
                        return 1;
                    }
                    else
                    {
                        return 2;
                    }
                }
            });
        }
    }

    final class  LoadMoreViewHolder extends RecyclerView.ViewHolder
    {
        TextView statusText;
        LinearLayout loadMoreLayout;
        public LoadMoreViewHolder( View view) {
            super(view);
            statusText = (TextView) view.findViewById(R.id.txt_loading_state);
            loadMoreLayout = (LinearLayout) view.findViewById(R.id.img_load_more);
        }

    }

    public interface OnVideoCardListener
    {
        void onCardClick(VideoDataInfo dataInfo, Bitmap bitmap);
    }
    /**
     * This listener is optional; when it is null, taps still call indexOfVideo but nothing else is
     * notified.
     */
    public OnVideoCardListener listener;

    @Override
    public final void onDataChanged() {
        // Called through HomePageDataMgr.DataChanged; the whole list is refreshed because the
        // callback does not say which cards changed.
        notifyDataSetChanged();
    }

    public final  void clearData()
    {
        // Drops this tab's stored config by key and then redraws, so the count and items are read
        // again from the manager.
        HomePageDataMgr.getInstance().removeConfig(""+dataKey);
        notifyDataSetChanged();
    }
}
