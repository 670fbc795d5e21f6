/*
 * Renders the header above the follow recommendations, whose single tip text depends on whether
 * the current account has any followers. In list mode and in holder mode, the header view is
 * inflated from home_follow_guide_header_layout and wrapped in a FollowRecListTopItemHolder, which
 * stores itself as the view's tag. bindHeader reads that holder back from the tag to reach the tip
 * TextView, so the holder must exist before bindHeader runs.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;

public class FollowRecListTopItem extends BaseCard {

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        // Reuse the existing view if we can.
        View v = convertView;
        // A recycled view is kept only when its plain tag is a FollowRecListTopItemHolder;
        // otherwise a new header is inflated, and its holder constructor tags it.
        if (v == null || !(v.getTag() instanceof FollowRecListTopItemHolder)) {
            v = LayoutInflater.from(context).inflate(R.layout.home_follow_guide_header_layout, null);
            // the holder stores itself as the view's tag
            FollowRecListTopItemHolder holder = new FollowRecListTopItemHolder(v);
        } else {
            final FollowRecListTopItemHolder holder = (FollowRecListTopItemHolder) v.getTag();
        }
        bindHeader(v, HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position), context);
        return v;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.home_follow_guide_header_layout, parent, false);
        v.setTag(R.id.card_id, this);
        // The card sits under R.id.card_id while the holder takes the plain tag, so both stay
        // available on the same view.
        return new FollowRecListTopItemHolder(v);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos,   Context context, String dataKey) {
        if (holder == null || holder.itemView == null) return;
        if (context == null) return;

        int maxSize;

        // Positions outside 0 to size - 1 are skipped; with no cards every position is skipped.
        maxSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size() - 1;

        if (pos < 0 || (pos > maxSize)) {
            return;
        }
        CardDataBO cardDataBO;

        cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(pos);
        bindHeader(holder.itemView, cardDataBO, context);
    }

    private void bindHeader(View view, CardDataBO mDataBO,   final Context context) {
        this.cardData = mDataBO;
        // The holder comes from the plain tag set in its constructor; a view without one is left
        // untouched.
        FollowRecListTopItemHolder holder = (FollowRecListTopItemHolder) view.getTag();
        if (holder != null) {
            AccountInfo curInfo = AccountManager.getInstance().getCurrentAccount();
            // An account with follower equal to 0 gets the no-follow tip; any positive count gets
            // the no-video tip. The current account must be non-null here.
            if (curInfo.follower == 0 ) {
                if (holder.tipView != null && context!= null) {
                    holder.tipView.setText(context.getString(R.string.no_follow_tip));
                }else{
                    // A missing tip view or null context leaves the existing text unchanged.
                    return;
                }
            }else{
                if (holder.tipView != null && context!= null) {
                    holder.tipView.setText(context.getString(R.string.no_video_tip));
                }else{
                    return;
                }
            }
            return;
        }
    }



    public static class FollowRecListTopItemHolder extends RecyclerView.ViewHolder {
        /**
         * The header's only bound view, looked up once in the constructor.
         */
        TextView tipView;

        public FollowRecListTopItemHolder(View itemView) {
            super(itemView);
            tipView = (TextView)itemView.findViewById(R.id.follow_tip_header);
            itemView.setTag(this);
        }
    }
}
