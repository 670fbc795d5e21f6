/*
 * Shows a shop entry card on both the ListView path (getView) and the RecyclerView path
 * (createViewHolder plus bindViewHolder). Each bind stores the item at position from
 * HomePageDataMgr's HOME_PAGE list for dataKey into cardData and registers the card itself as the
 * click listener. A click forwards action code 10 with no payload to the listener given to
 * setListener. cardData and listener2 belong to the card instance, so every row this card binds
 * shares them and the last bind wins.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;

public class PersonalShopItemCard extends BaseCard implements View.OnClickListener {

    /**
     * Receives card actions from onClick; until setListener runs, clicks do nothing.
     */
    private OnCardListener listener2;

    @Override
    public final View getView(final int position, View convertView, final String dataKey, final Context context) {
        final ShopHolder holder;
        if (convertView != null && convertView.getTag() instanceof ShopHolder) {
            holder = (ShopHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_anchor_shop, null);
            holder = new ShopHolder(convertView);
            convertView.setTag(holder);
        }
        // anchorView is the whole item view (see ShopHolder), so a tap anywhere on the row reaches
        // onClick.
        holder.anchorView.setOnClickListener(this);
        // cardData is overwritten on every bind, so it holds the item bound most recently, not
        // necessarily the row that gets clicked.
        cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if(listener2 != null){
            // Action code 10 carries no data, so the receiver cannot tell which row was tapped.
            listener2.onCardAction((byte) 10, (Object) null);
        }
    }

    @Override
    public final void setListener(OnCardListener listener) {
        this.listener2 = listener;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(final ViewGroup parent, final Context context, final String key) {
        View content = LayoutInflater.from(context).inflate(R.layout.item_anchor_shop, parent, false);
        // The keyed tag lets code holding only the view find the card that created it, and it
        // leaves the plain tag free.
        content.setTag(R.id.card_id, this);
        return new ShopHolder(content);
    }

    @Override
    public final void bindViewHolder(final RecyclerView.ViewHolder holder, final int position, final Context context, final String dataKey) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size();
        // Only in-range positions update cardData: with 3 cards, positions 0 to 2 bind, and
        // position 3 or -1 leaves the previous cardData in place while the click listener is still
        // attached.
        if (position >= 0 && position <= size - 1) {
            cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        }
        holder.itemView.setOnClickListener(this);
    }

    static final class ShopHolder extends RecyclerView.ViewHolder {
        View anchorView;

        public ShopHolder(View itemView) {
            super(itemView);
            // The holder keeps the root view itself as the click target rather than a child view.
            this.anchorView = itemView;
        }
    }
}
