/*
 * Provides a home-page card that shows a live recommendation view, through either the RecyclerView
 * path (createViewHolder, then bindViewHolder) or the ListView-style getView path. Both paths look
 * up the card's data object by position in the home-page card list that HomePageDataMgr holds for
 * the current user. Both then hand off to bindCard, which passes in the videoListWrapper held at
 * that moment and a "more" click listener before setting the data. The recommendView field is
 * shared by every bind and keeps only the view bound last.
 */
package com.cmcm.homepage.view.card;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.global.view.GlobalSelectionActivity;
import com.cmcm.user.live.recommend.LiveRecommendView;

public class LiveRecCard extends BaseCard {
    /**
     * Read on each bindCard call and handed to the view being bound, so its value at bind time is
     * what each view receives.
     */
    public VideoListDownloadWrapper videoListWrapper;
    /**
     * Overwritten by every bindCard call, so it refers only to the most recently bound view.
     */
    private LiveRecommendView recommendView;

    /**
     * Package-private, so instances can only be created from inside this package.
     */
    LiveRecCard() {
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String currentUid) {
        View view = new LiveRecommendView(context);
        view.setTag(R.id.card_id,this);
        return new LiveRecCardHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String currentUid) {
        // A null holder, item view or context ends binding silently and leaves the view untouched.
        if (holder == null || holder.itemView == null) return;
        if (context == null) return;
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).size();
        // Only indexes inside the current card list pass; with 5 cards, positions 0 to 4 bind and
        // anything else returns early.
        if (position < 0 || position > size - 1) return;
        CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);
        // Expanded cards get full screen width and zero height. Other cards keep whatever layout
        // params the view already has.
        if (bo.isExpanded) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(DimenUtils.getScreenWidth(), 0);
            holder.itemView.setLayoutParams(params);
        }
        bindCard(holder.itemView, bo, context);
    }

    @Override
    public View getView(int position, View convertView, String currentUid, Context context) {
        // Unlike bindViewHolder, there is no range check here, so an out-of-range position throws
        // from List.get.
        CardDataBO bo = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, currentUid).get(position);
        View view;
        if (convertView == null) {
            view = new LiveRecommendView(context);
            // A new view is always full screen width, with height 1 px when expanded and 0 px
            // otherwise.
            if (bo.isExpanded) {
                view.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 1));
            } else {
                view.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 0));
            }
            // The uid stored under this key is checked when the view comes back as convertView, to
            // tell whether it was built for the same user.
            view.setTag(R.layout.live_recommend_video_online, currentUid);
        } else {
            Object tagObject = convertView.getTag(R.layout.live_recommend_video_online);
            boolean isNewView = false;
            // A missing or non-String tag, or a different uid, forces a fresh view; for example,
            // tag "a" with currentUid "b" yields a new view.
            if (tagObject == null || !(tagObject instanceof String)) {
                isNewView = true;
            } else {
                String tag = (String) tagObject;
                if (!TextUtils.equals(currentUid, tag)) {
                    isNewView = true;
                }
            }
            if (!isNewView) {
                view = convertView;
            } else {
                view = new LiveRecommendView(context);
                view.setTag(R.layout.live_recommend_video_online, currentUid);
            }
            // On this path, only expanded cards get layout params set here, to height 1 px, so a
            // view created in this branch for a non-expanded card gets none.
            if (bo.isExpanded) {
                view.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 1));
            }
        }
        bindCard(view, bo, context);
        return view;
    }

    /**
     * The cast requires every view passed in to be a LiveRecommendView. The wrapper and listener
     * are set before setData, and the data goes last.
     */
    private void bindCard(View view, final CardDataBO bo, final Context context) {
        recommendView = (LiveRecommendView) view;
        recommendView.setVideoListWrapper(videoListWrapper);
        recommendView.setOnCardListener(new LiveRecommendView.OnCardListener() {
            @Override
            public void onMoreClick() {
                // The selection screen opens only when the bound context is an Activity; clicks
                // made with any other context do nothing.
                if (context != null && context instanceof Activity) {
                    GlobalSelectionActivity.start(context);
                }
            }
        });
        recommendView.setData(bo);
    }

    /**
     * Adds nothing to the base holder; the card works with itemView directly.
     */
    public static class LiveRecCardHolder extends RecyclerView.ViewHolder {
        public LiveRecCardHolder(View itemView) {
            super(itemView);
        }
    }
}
