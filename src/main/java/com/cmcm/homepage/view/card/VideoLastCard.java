/*
 * Draws the footer row at the end of the home-page list: an end-of-list message, a connection
 * error or a loading indicator, chosen by the public state field. Callers set state to
 * stateLoading, stateEnd or stateError and then rebind. bindViewHolder renders it for a
 * RecyclerView and hides the row for any other value. getView renders it for an adapter view and,
 * for category "10", shrinks the footer once the list has ended.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class VideoLastCard extends BaseCard{
    public static class VideoLastCardHolder extends RecyclerView.ViewHolder {
        public VideoLastCardHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * state is compared against these three values; they are plain statics, so code elsewhere can
     * reassign them.
     */
    public static int stateEnd = 1;
    public static int stateError = 2;
    public static int stateLoading = 0;

    public int state = stateEnd;

    VideoLastCard() {}

    /**
     * 创建视图holder
     */
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,String category) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_info_lat_loadmore, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoLastCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context, String category) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        //底部卡片占满整行
        if(viewHolder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            // setFullSpan makes the footer stretch across every column of a staggered grid; other
            // layout managers skip this step.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            params.setFullSpan(true);
        }
        View v = viewHolder.itemView;
        TextView loadingState = (TextView) v.findViewById(R.id.txt_loading_state);
        LinearLayout loadingLayout = (LinearLayout) v.findViewById(R.id.img_load_more);

        // End shows the no-more text, error shows the connection message, and loading shows only
        // the spinner layout with empty text.
        if (state == stateEnd) {
            v.setVisibility(View.VISIBLE);
            loadingState.setText(R.string.video_list_end_no_more);
            loadingLayout.setVisibility(View.GONE);
        } else if (state == stateError) {
            v.setVisibility(View.VISIBLE);
            loadingState.setText(R.string.tips_connection_error);
            loadingLayout.setVisibility(View.GONE);
            v.setVisibility(View.VISIBLE);
        } else if (state == stateLoading) {
            v.setVisibility(View.VISIBLE);
            loadingState.setText("");
            loadingLayout.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
        } else {
            // Any value outside the three states hides the whole row.
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public final View getView(int position, View convertView, String category, Context context) {
        View vLastItem = null;
        if (convertView != null) {
            Object object = convertView.getTag(R.layout.item_video_info_lat_loadmore);
            if (object != null && object instanceof String) {  //如果convertView有值的话，此处做一下判断，如果不属于同一category的直播间，那么就不可以复用；
                String cat = (String) object;
                if (TextUtils.equals(category, cat)) {
                    vLastItem = convertView;
                }
            }
        }
        if (vLastItem == null) {
            vLastItem = View.inflate(context, R.layout.item_video_info_lat_loadmore, null);
            // The category is stored only when the view is inflated, so it identifies the view for
            // later reuse.
            vLastItem.setTag(R.layout.item_video_info_lat_loadmore, category);
        }
        // Read back from the tag, cat equals category both for a reused view and for a fresh one.
        String cat = (String) vLastItem.getTag(R.layout.item_video_info_lat_loadmore);
        TextView loadingState = (TextView) vLastItem.findViewById(R.id.txt_loading_state);
        LinearLayout loadingLayout = (LinearLayout) vLastItem.findViewById(R.id.img_load_more);
        // For category "10", any state other than end restores full width and wrap-content height.
        // This undoes the 0-by-1 shrink applied below when the view was last bound in the end
        // state.
        if (TextUtils.equals(cat, "10") && state != stateEnd) {
            loadingState.setVisibility(View.VISIBLE);
            vLastItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        if (state == stateEnd) {
            loadingState.setText(R.string.video_list_end_no_more);
            if(TextUtils.equals(cat, "10")) {  //关注页面显示没有更多时，隐藏该项
                loadingState.setVisibility(View.INVISIBLE);
                // Params 0 wide and 1 pixel high keep the row in the list while it takes almost no
                // space.
                vLastItem.setLayoutParams(new AbsListView.LayoutParams(0, 1));
                vLastItem.setVisibility(View.INVISIBLE);
            }
            loadingLayout.setVisibility(View.INVISIBLE);
        } else if (state == stateError) {
            loadingState.setText(R.string.tips_connection_error);
            loadingLayout.setVisibility(View.INVISIBLE);
            vLastItem.setVisibility(View.VISIBLE);
        } else {
            loadingState.setText(R.string.video_list_end_loading);
            loadingLayout.setVisibility(View.VISIBLE);
            vLastItem.setVisibility(View.VISIBLE);
        }
        return vLastItem;
    }
}
