/*
 * Renders the horizontal follow-recommendation card, using a FollowRecommendView in list mode
 * (getView) and in RecyclerView mode (holders). Both modes read the CardDataBO for a position from
 * HomePageDataMgr and size the view from its isExpanded flag. They then call bindRecommendView,
 * which binds the data and installs click and expand callbacks. Those callbacks open
 * FindFriendsActivity, reset LiveRecommendManager and report tracer events. On expand, the
 * callback also updates a stored show count and show date when the last show date and the count
 * allow it.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.live.recommend.LiveRecommendManager;
import com.cmcm.user.recommend.view.activity.FindFriendsActivity;
import com.cmcm.user.recommend.view.view.FollowRecommendView;

public class FollowRecHorizontalCard extends BaseCard {
    /**
     * Holds the view passed to the most recent bindRecommendView call on this card instance.
     */
    private FollowRecommendView recommendView;

    FollowRecHorizontalCard() {
    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        // Reuse the existing view if we can.
        View v = convertView;
        // The data is read before the reuse check, because its isExpanded flag decides the layout
        // height in both branches.
        CardDataBO data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        if (v == null) {
            v = new FollowRecommendView(context);
            // A new view gets height 1 when isExpanded is true and height 0 otherwise, always at
            // full screen width.
            if (data.isExpanded) {
                // 卡片隐藏时，高度设为1
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 1));
            } else {
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 0));
            }
            // 记录当前dataKey，确保View被复用时不错乱
            v.setTag(R.layout.follow_recommend_video_online, dataKey);
        } else {
            // 判断当前View与dataKey是否一致
            Object tag = v.getTag(R.layout.follow_recommend_video_online);
            // The view is reused only when its stored dataKey string equals the requested one;
            // otherwise a new view replaces it, so a view never carries over from another data
            // set.
            if (tag != null && tag instanceof String && TextUtils.equals(dataKey, (String) tag)) {
                // 相等 do nothing
            } else {
                // dataKey变化，创建新实例
                v = new FollowRecommendView(context);
                // 更新当前dataKey
                v.setTag(R.layout.follow_recommend_video_online, dataKey);
            }
            // On reuse, the layout params are replaced only when isExpanded is true; otherwise the
            // view keeps its previous params.
            if (data.isExpanded) {
                // 卡片隐藏时，高度设为1
                v.setLayoutParams(new AbsListView.LayoutParams(DimenUtils.getScreenWidth(), 1));
            }
        }
        bindRecommendView(v, data, context);
        return v;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        FollowRecommendView recommendView = new FollowRecommendView(context);
        recommendView.setTag(R.id.card_id, this);
        return new FollowRecHorizontalCardHolder(recommendView);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataKey) {
        if (holder == null || holder.itemView == null) return;
        if (context == null) return;

        int maxSize;
        maxSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size() - 1;

        if (pos < 0 || (pos > maxSize)) {
            return;
        }
        CardDataBO cardDataBO;

        cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(pos);
        // In RecyclerView mode an expanded card gets height 0; a collapsed one keeps the holder
        // view's existing params.
        if (cardDataBO.isExpanded) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(DimenUtils.getScreenWidth(), 0));
        }
        bindRecommendView(holder.itemView, cardDataBO, context);
    }

    private void bindRecommendView(View view, CardDataBO cardDataBO, final Context context) {
        this.recommendView = (FollowRecommendView) view;
        // bindData is called only for expanded cards, so a collapsed card keeps whatever content
        // the view already had.
        if (cardDataBO.isExpanded) {
            recommendView.bindData(cardDataBO);
        }
        this.cardData = cardDataBO;
        // Each bind installs a new listener, which replaces the one from any earlier bind of the
        // same view.
        recommendView.setOnRecommendCardListener(new FollowRecommendView.OnRecommendCardListener() {
            @Override
            public void onTitleClick() {
                // Only the title click opens FindFriendsActivity, with source 1; the icon and card
                // clicks just reset and report under different "kid" values.
                FindFriendsActivity.start(context, (byte) 1);
                LiveRecommendManager.getInstance().reset();
                new BaseTracerImpl("shorts_recommend_cl").put("kid", "1").put("source", "1").report();
            }

            @Override
            public void onIconClick() {
                LiveRecommendManager.getInstance().reset();
                new BaseTracerImpl("shorts_recommend_cl").put("kid", "2").put("source", "1").report();
            }

            @Override
            public void onCardClick() {
                LiveRecommendManager.getInstance().reset();
                new BaseTracerImpl("shorts_recommend_cl").put("kid", "3").put("source", "1").report();
            }

            @Override
            public void onCardExpand() {
                LiveRecommendManager.getInstance();
                String lastDate = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                        .getStringPref("authorize_bind_or_recommend_show_date", "");
                boolean isShowingTime = false;
                // Because && binds tighter than ||, an empty lastDate always qualifies; otherwise
                // at least one day must have passed and fewer than 3 shows must be recorded. For
                // example, 2 days and count 2 qualifies, while 2 days and count 3 does not.
                if (TextUtils.isEmpty(lastDate)
                        || LiveRecommendManager.getDaysSince(lastDate) > 0
                        && LiveRecommendManager.getShowCount() < 3) {
                    isShowingTime = true;
                }

                StringBuilder sb = new StringBuilder("LiveRecommendManager :: needRecordGuideCount() lastDate: ");
                sb.append(lastDate);
                sb.append(" guideShowCount = ");
                sb.append(LiveRecommendManager.getShowCount());
                sb.append(" getIntervalTime() = ");
                sb.append(LiveRecommendManager.getDaysSince(lastDate));
                sb.append(" result = ");
                sb.append(isShowingTime);

                // A qualifying expand raises the stored count by one and saves the current date
                // key, so a later expand on the same day fails the days-since check.
                if (isShowingTime) {
                    LiveRecommendManager.getInstance();
                    int showCount = LiveRecommendManager.getShowCount();
                    LiveRecommendManager.getInstance();
                    String dateKey = LiveRecommendManager.getDateKey();
                    LiveRecommendManager.getInstance();
                    LiveRecommendManager.setShowCount(showCount + 1);
                    LiveRecommendManager.getInstance();
                    LiveRecommendManager.setShowDate(dateKey);
                }

                // The show event is reported on every expand, whether or not the count was
                // updated.
                new BaseTracerImpl("shorts_recommend_sh").put("source", "1").report();
            }
        });
    }

    public static class FollowRecHorizontalCardHolder extends RecyclerView.ViewHolder {
        public FollowRecHorizontalCardHolder(View itemView) {
            super(itemView);
        }
    }
}
