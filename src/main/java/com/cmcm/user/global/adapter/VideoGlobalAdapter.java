/*
 * Builds ListView rows from the data manager's HOME_PAGE cards for channelId. Each row shows up to
 * two videos side by side, and placeholder cards become a load-more footer driven by loadState.
 * Every getter fetches the list from the singleton again, so the adapter keeps no copy and
 * onDataChanged just redraws. The adapter is itself the click listener for each video slot:
 * onClick reports a tracking event and passes the video and its captured bitmap to the inherited
 * listener. mode switches the row layout and, in selection mode, adds a watch count and a country
 * flag.
 */
package com.cmcm.user.global.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsVideoListAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;

public class VideoGlobalAdapter extends AbsVideoListAdapter implements HomePageDataMgr.DataChanged {
    private Context context;
    private HomePageDataMgr dataMgr;
    /**
     * Footer state: 1 hides the footer's text and spinner, 2 shows the connection-error text, and
     * any other value shows the loading text with the spinner.
     */
    public int loadState = 0;
    /**
     * Turned into a string key for every data-manager lookup, so it has to be set before the list
     * is drawn.
     */
    public int channelId;

    public VideoGlobalAdapter(Context context) {
        this.context = context;
        dataMgr = HomePageDataMgr.getInstance();
    }

    @Override
    public int getCount() {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, channelId+"");
        // A missing list for this channel counts as zero rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, channelId+"");
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, channelId+"");
        // The id is the card's hashCode, so id stability depends on how CardDataBO computes it.
        return list != null ? list.get(position).hashCode() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: 0 for a video row and 1 for the placeholder footer.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, channelId+"");
        // Placeholder cards become the footer; every other card is a normal video row.
        if (list != null && list.get(position).isPlaceholder) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * VIEW_TYPE_LOAD_MORE holds the same value, 1, that getItemViewType returns for placeholder
     * cards.
     */
    static public int VIEW_TYPE_LOAD_MORE = 1;
    static public int MODE_SELECTION = 2;

    /**
     * Set to MODE_SELECTION to use the selection layout with watch counts and flags; the default 0
     * uses the normal layout.
     */
    public int mode = 0;//选国模式

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, channelId+"");

        int viewType = getItemViewType(position);
        View view = convertView;

        if (view == null) {
            if (viewType == 1) {
                view = View.inflate(context, R.layout.item_video_info_lat_loadmore, null);
            } else {
                if (mode == MODE_SELECTION) {
                    view = View.inflate(context, R.layout.global_selection_video_item, null);
                } else {
                    view = View.inflate(context, R.layout.global_item_video_info, null);
                }
            }
            // The view type is stored under a tag key, using the layout id only as a key, so that
            // a recycled view of the wrong type is replaced instead of reused.
            view.setTag(R.layout.global_item_video_info, viewType);
        } else {
            int tag = (Integer) view.getTag(R.layout.global_item_video_info);
            // Mode is not part of this tag, so a recycled view keeps the layout it was first
            // inflated with for its type.
            if (viewType != tag) {
                if (viewType == 1) {
                    view = View.inflate(context, R.layout.item_video_info_lat_loadmore, null);
                } else {
                    if (mode == MODE_SELECTION) {
                        view = View.inflate(context, R.layout.global_selection_video_item, null);
                    } else {
                        view = View.inflate(context, R.layout.global_item_video_info, null);
                    }
                }
                view.setTag(R.layout.global_item_video_info, viewType);
            }
        }


        if (viewType == 1) {
            TextView imgLoadMoreLayout = (TextView) view.findViewById(R.id.txt_loading_state);
            View image = view.findViewById(R.id.img_load_more);
            // In state 1 the text is set but then hidden along with the spinner, which leaves the
            // footer blank.
            if (loadState == 1) {
                imgLoadMoreLayout.setText(R.string.video_list_end_no_more);
                imgLoadMoreLayout.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                return view;
            } else if (loadState == 2) {
                imgLoadMoreLayout.setVisibility(View.VISIBLE);
                imgLoadMoreLayout.setText(R.string.tips_connection_error);
                image.setVisibility(View.GONE);
            } else {
                imgLoadMoreLayout.setVisibility(View.VISIBLE);
                imgLoadMoreLayout.setText(R.string.video_list_end_loading);
                image.setVisibility(View.VISIBLE);
            }
            return view;
        }

        CardDataBO cardDataBO = list.get(position);

        View leftItem = view.findViewById(R.id.item_left);
        // A row fills left from video 0 and right from video 1. For example, a card with one video
        // shows the left slot and sets the right one INVISIBLE, so it keeps its space.
        if (cardDataBO.videos.size() > 0) {
            leftItem.setVisibility(View.VISIBLE);
            bindCard(leftItem, cardDataBO, 0);
        } else {
            leftItem.setVisibility(View.INVISIBLE);
        }
        View rightItem = view.findViewById(R.id.item_right);
        if (cardDataBO.videos.size() > 1) {
            rightItem.setVisibility(View.VISIBLE);
            bindCard(rightItem, cardDataBO, 1);
        } else {
            rightItem.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void bindCard(View item, CardDataBO cardDataBO, final int i) {


        final VideoDataInfo videoDataInfo = cardDataBO.videos.get(i);

        ListAnimImageView imgVideoShot = (ListAnimImageView) item.findViewById(R.id.img_video_shot);
        imgVideoShot.setType(1);
        imgVideoShot.setRetryAfterFailed(true);
        ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
        urlData.url = videoDataInfo.captureUrl;
        // kind is 1 for the left slot and 2 for the right one. The expire time is set to the
        // moment of binding.
        urlData.kind = 1 + i;
        urlData.expireTime = System.currentTimeMillis();
        // The load result is ignored.
        imgVideoShot.bindUrlData(urlData, new AsyncActionCallback() {
            @Override
            public final void onResult(int errorId, Object object) {

            }
        });

        ImageView ivVerify = (ImageView) item.findViewById(R.id.nearby_item_userver);
        TextView tvStatus = (TextView) item.findViewById(R.id.nearby_item_status);
        TextView tvName = (TextView) item.findViewById(R.id.nearby_item_username);
        // Shows the live label when the video's status is the default one, and the replay label
        // otherwise.
        tvStatus.setText(videoDataInfo.isStatusDefault() ? context.getString(R.string.video_live_flag) : context.getString(R.string.video_replay_flag));
        TextView tvTitle = (TextView) item.findViewById(R.id.nearby_item_title);

        //选国模式加载数据
        if (mode == MODE_SELECTION) {
            LinearLayout watch_count_layout = (LinearLayout) item.findViewById(R.id.live_watch_count_layout);
            watch_count_layout.setVisibility(View.VISIBLE);
            TextView count_tv = (TextView) item.findViewById(R.id.count_tv);
            count_tv.setText("" + videoDataInfo.watchLivePerson);
            tvStatus.setVisibility(View.GONE);
            ImageView country_tv = (ImageView) item.findViewById(R.id.country_tv);
            country_tv.setVisibility(View.VISIBLE);
            // The old flag is cleared and the view is tagged with this video's flag URL, so
            // loadFlag can drop an image that arrives after the row has been recycled for another
            // video.
            country_tv.setImageDrawable(null);
            country_tv.setTag(R.id.country_tv, videoDataInfo.flag);
            // Calls isEmpty directly, so flag must not be null.
            if (!videoDataInfo.flag.isEmpty()) {
                loadFlag(videoDataInfo.flag, country_tv);
            }
        }

        if (TextUtils.isEmpty(videoDataInfo.title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(videoDataInfo.title);
        }

        // onClick reads back both tags: the video, and its slot index (0 for left, 1 for right),
        // which is reported as the rank.
        item.setTag(videoDataInfo);
        item.setTag(R.id.global_video_position, i);
        item.setOnClickListener(this);
        tvName.setText(videoDataInfo.uname);
        if (AccountInfo.isVerified(videoDataInfo.user_verify_type)) {
            ivVerify.setVisibility(View.VISIBLE);
            ivVerify.setImageResource(AccountInfo.getVerifiedIcon(videoDataInfo.user_verify_type));
        } else {
            ivVerify.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        VideoDataInfo info = (VideoDataInfo) v.getTag();
        Bitmap bitmap = ((ListAnimImageView) v.findViewById(R.id.img_video_shot)).getCapture();
        // Runs on every click, before the listener check; its return value is not used.
        dataMgr.findVideoPosition(HomePageDataMgr.DataType.HOME_PAGE, channelId+"", info);
        if (listener != null) {
            new BaseTracerImpl("shorts_countrylive_click").put("countrycode",cachedKey).put("rank", ((Integer) v.getTag(R.id.global_video_position)).intValue()).report();
            listener.onVideoClick(info, bitmap);
        }
    }

    @Override
    public final void onDataChanged() {
        // Redraws every row from the data manager's current cards.
        notifyDataSetChanged();
    }

    /**
     * Sets the image only when a bitmap arrives and the row still shows this flag. A failed load
     * leaves the ImageView as it was.
     */
    private void loadFlag(final String headurl, final ImageView country_tv) {
        Commons.preloadImage(headurl, true,
                new Commons.preloadImageCallback() {
                    @Override
                    public final void onFailed(String url, android.view.View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoaded(String url, android.view.View view, Bitmap bitmap) {
                        if (bitmap != null && headurl.equals(country_tv.getTag(R.id.country_tv))) {
                            country_tv.setImageBitmap(bitmap);
                        }
                    }
                });
    }

    private String cachedKey;
}
