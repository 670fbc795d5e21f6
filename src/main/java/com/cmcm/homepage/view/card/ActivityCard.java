/*
 * Shows one operations activity card: it inflates item_home_activity_card_start, then on bind
 * takes the FeedBO at the given position from HomePageDataMgr's HOME_PAGE list under dataKey and
 * loads its operateSource image. A tap opens ActivityDetailActivity for the feed's mAdCommunityId.
 * The context saved in createViewHolder is the one the tap uses, so createViewHolder must have run
 * on this instance before any click.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.ActivityDetailActivity;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.view.AsImageView;

/**
 *
 * 运营活动
 */

public class ActivityCard extends BaseCard{
    public static class ActivityViewHolder extends RecyclerView.ViewHolder{
        AsImageView imageView;

        public ActivityViewHolder(View  view) {
            super(view);

            imageView  = (AsImageView) view.findViewById(R.id.act_img);
        }
    }
    private Context context;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, Context context, String key) {
        View view  = LayoutInflater.from(context).inflate(R.layout.item_home_activity_card_start,viewGroup,false);

        // The view keeps a reference to this card under the card_id key.
        view.setTag(R.id.card_id,this);
        this.context  = context;
        return new ActivityViewHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context, String dataKey) {
        ActivityViewHolder holder = (ActivityViewHolder) viewHolder;

        // The list is fetched again on every bind; position must be inside it and its data must be
        // a FeedBO, or the get or cast throws.
        final FeedBO feed = (FeedBO) HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,dataKey).get(position).data;

        holder.imageView.setImageURI(Uri.parse(feed.operateSource));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Uses the context saved in createViewHolder, not the bind's context argument,
                // with the feed captured at bind time.
                ActivityDetailActivity.start(ActivityCard.this.context, feed.mAdCommunityId);
            }
        });

    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        return null;
    }
}
