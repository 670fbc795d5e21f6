/*
 * Shows country cards, each with an icon, a name, a "more" link and up to three video thumbnails,
 * followed by a single footer row that reports the loading state. The constructor leaves items
 * null, so the caller assigns it. loadState is read when the footer is bound, so a state change
 * appears only after the adapter is notified. Tapping "more" opens that country's video list, and
 * tapping a thumbnail opens the player for that video.
 */
package com.cmcm.user.global.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.record.game.GameRoundedView;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.global.presenter.bo.CountryBo;
import com.cmcm.user.global.presenter.bo.GlobalCountry3BO;
import com.cmcm.user.global.view.GlobalVideoListActivity;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;

public class GlobalThreeAdapter extends RecyclerView.Adapter {
    private final int fixedSpan = 1;
    public static int STATE_END = 1;
    public static int STATE_ERROR = 2;
    public static int DEFAULT_STATE = 0;
    /**
     * Footer states: STATE_END shows the no-more text, STATE_ERROR shows the connection-error
     * text, and any other value, such as DEFAULT_STATE, shows the spinner. The field starts at
     * STATE_END.
     */
    public int loadState = STATE_END;
    private Context context;
    /**
     * 卡片数据源
     */
    public ArrayList<GlobalCountry3BO> items;
    /**
     * 当前使用的postion值
     */
    private int currentPosition = -1;

    public GlobalThreeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the row one past the last card. For example, with 4 items, positions 0 to
        // 3 are cards (type 1) and position 4 is the footer (type 2).
        return position == items.size() ? 2 : 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            // Passing the parent with attach=false lets the RecyclerView's layout params apply
            // without adding the view twice.
            View convertView = LayoutInflater.from(context).inflate(R.layout.item_video_info_lat_loadmore, parent, false);
            return new LoadMoreHolder(convertView);
        }
        View convertView = LayoutInflater.from(context).inflate(R.layout.global_contry_item, parent, false);
        return new CountryHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both holder kinds created in onCreateViewHolder extend GlobalThreeHolder, so this cast
        // holds for every row.
        GlobalThreeHolder threeHolder = (GlobalThreeHolder) holder;
        // The footer carries no card data, so it is bound with null and position 0.
        if (threeHolder instanceof LoadMoreHolder) {
            ((LoadMoreHolder) threeHolder).bind(null, 0);
            return;
        }
        threeHolder.bind(items.get(position), position);
    }


    @Override
    public int getItemCount() {
        // The extra slot is the footer, and it is added only when at least one card exists. A null
        // or empty list shows no rows at all, not even the footer.
        return items != null && items.size() > 0 ? items.size() + 1 : 0;
    }

    /**
     * A shared base lets onBindViewHolder dispatch through bind without caring which row kind it
     * has.
     */
    abstract class GlobalThreeHolder extends RecyclerView.ViewHolder {
        public GlobalThreeHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(GlobalCountry3BO data, int position);
    }

    final class LoadMoreHolder extends GlobalThreeHolder {
        public LoadMoreHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void bind(GlobalCountry3BO data, int position) {
            currentPosition = position;
            // In a staggered grid the footer is stretched across all columns; under other layout
            // managers it is left as it is.
            if (itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams()).setFullSpan(true);
            }
            View loadmoreView = itemView;
            TextView loadTxtview = (TextView) loadmoreView
                    .findViewById(R.id.txt_loading_state);
            LinearLayout imgLoadMoreLayout = (LinearLayout) loadmoreView.findViewById(R.id.img_load_more);
            // Both the end and error states hide the spinner layout; only the text differs.
            if (loadState == STATE_END) {
                loadTxtview.setText(R.string.video_list_end_no_more);
                imgLoadMoreLayout.setVisibility(View.INVISIBLE);
            } else if (loadState == STATE_ERROR) {
                loadTxtview.setText(R.string.tips_connection_error);
                imgLoadMoreLayout.setVisibility(View.INVISIBLE);
                loadmoreView.setVisibility(View.VISIBLE);
            } else {
                loadTxtview.setText("");
                imgLoadMoreLayout.setVisibility(View.VISIBLE);
                loadmoreView.setVisibility(View.VISIBLE);
            }
        }
    }

    final class CountryHolder extends GlobalThreeHolder {
        LowMemImageView icon;
        TextView titleView;
        View moreView;
        View leftItem, middleItem, rightItem;

        public CountryHolder(View itemView) {
            super(itemView);
            icon = (LowMemImageView) itemView.findViewById(R.id.iv_country_icon);
            titleView = (TextView) itemView.findViewById(R.id.tv_country_name);
            moreView = itemView.findViewById(R.id.ll_more);
            leftItem = itemView.findViewById(R.id.item_left);
            middleItem = itemView.findViewById(R.id.item_middle);
            rightItem = itemView.findViewById(R.id.item_right);
        }

        @Override
        public final void bind(GlobalCountry3BO data, int position) {
            // Assumes every card has a country, since its fields are read without a null check.
            final CountryBo country = data.country;
            icon.loadImageWithCallback(country.countryImgUrl, 0, null);
            titleView.setText(country.countryName);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GlobalVideoListActivity.start(context, country);
                }
            });
            ArrayList<VideoDataInfo> videos = data.videos;
            // When the video list is null or empty, the method returns before touching the three
            // slots, so a recycled holder keeps whatever those slots showed before.
            if (videos == null) {
                return;
            }
            if (videos.size() == 0) {
                return;
            }
            //如果只有一个数据的时候只展示一个
            if (videos.size() == 1) {
                bindVideoItem(leftItem, videos.get(0));
                middleItem.setVisibility(View.INVISIBLE);
                rightItem.setVisibility(View.INVISIBLE);
                return;
            }
            //如果只有两个数据，展示俩个
            if (videos.size() == 2) {
                bindVideoItem(leftItem, videos.get(0));
                bindVideoItem(middleItem, videos.get(1));
                rightItem.setVisibility(View.INVISIBLE);
                return;
            }
            //按照正常逻辑展示
            if (videos.size() >= 3) {
                bindVideoItem(leftItem, videos.get(0));
                bindVideoItem(middleItem, videos.get(1));
                bindVideoItem(rightItem, videos.get(2));
            }
        }

        /**
         * 绑定小的item
         */
        private void bindVideoItem(View item, final VideoDataInfo video) {
            // A null slot view or video leaves that slot untouched. Otherwise it is made VISIBLE,
            // which undoes any INVISIBLE set by an earlier bind of the same holder.
            if (item == null || video == null) {
                return;
            }
            item.setVisibility(View.VISIBLE);
            TextView nameTv = (TextView) item.findViewById(R.id.tv_name);
            nameTv.setText(video.uname);
            GameRoundedView imgVideoShot = (GameRoundedView) item.findViewById(R.id.img_video_shot);
            imgVideoShot.loadImage(video.captureUrl, 0);
            imgVideoShot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (video != null) {
                        // Launches the player for the video captured when this slot was bound,
                        // with a new download wrapper.
                        CMVideoPlayerFragment.launchDefault(context, video, new VideoListDownloadWrapper(), null, 31);
                    }
                }
            });
        }
    }

}
