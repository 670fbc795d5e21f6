/*
 * Renders a home-page card that invites the user to bind contacts, for both list-style getView and
 * RecyclerView holders. Both paths look up the card's CardDataBO from HomePageDataMgr by dataKey
 * and position, then share bindRecBindView, which attaches the click handling to a RecBindView. A
 * click either opens FindFriendsActivity directly or first shows a ContactDialog, depending on a
 * stored authorization preference. The click then notifies the inherited listener and reports a
 * tracer event.
 */
package com.cmcm.homepage.view.card;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.recommend.view.activity.FindFriendsActivity;
import com.cmcm.user.recommend.view.dialog.ContactDialog;
import com.cmcm.user.recommend.view.view.RecBindView;

public class FollowRecBindCard extends BaseCard {
    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        // Reuse the existing view if we can.
        View v = convertView;
        // A recycled view is kept only if its plain tag is a CardTag; any other view is replaced
        // by a fresh RecBindView.
        if (v == null || !(v.getTag() instanceof CardTag)) {
            CardTag tag = new CardTag();
            RecBindView recBindView = new RecBindView(context);
            // The tag keeps the small_card_container child so a reused view does not need to look
            // it up again.
            tag.view = recBindView.findViewById(R.id.small_card_container);
            recBindView.setTag(tag);
            v = recBindView;
        } else {
            final CardTag tag = (CardTag) v.getTag();
        }
        bindRecBindView(v, HomePageDataMgr.getInstance()
                .getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position), context);
        return v;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataKey) {
        RecBindView recBindView = new RecBindView(context);
        // The holder view spans the full screen width with a fixed height of 58dp.
        recBindView.setLayoutParams(new RecyclerView.LayoutParams(DimenUtils.getScreenWidth(), DimenUtils.dpToPx(58.0f)));
        // Tags the item view under R.id.card_id with this card, so the view can be mapped back to
        // the card that created it.
        recBindView.setTag(R.id.card_id, this);
        return new FollowRecBindCardHolder(recBindView);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataKey) {
        if (holder == null || holder.itemView == null) return;
        if (context == null) return;

        int maxSize;
        // Valid positions are 0 to size - 1; with an empty card list maxSize is -1, so every pos
        // returns early.
        maxSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size() - 1;

        if (pos < 0 || (pos > maxSize)) {
            return;
        }
        CardDataBO cardDataBO;

        cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(pos);
        bindRecBindView(holder.itemView, cardDataBO, context);
    }

    private void bindRecBindView(View view, CardDataBO cardDataBO, final Context context) {
        // The click handler reads cardData when the click happens, so it reports whatever card
        // this instance bound most recently.
        this.cardData = cardDataBO;
        RecBindView recBindView = (RecBindView) view;
        recBindView.setOnBindClickListener(new RecBindView.OnBindClickListener() {
            @Override
            public void onBindClick() {
                // Without the "recommend_authorize_allow" preference, a ContactDialog is shown
                // first, and only when the context is an Activity; in that case
                // FindFriendsActivity and the action-22 callback run only from the dialog's
                // component click.
                if (!GuideDataManager.getInstance().configManager.getBooleanPref("recommend_authorize_allow", false)) {
                    if (context instanceof Activity) {
                        ContactDialog dlg = new ContactDialog(context);
                        dlg.listener = new ContactDialog.OnComponentClickListener() {
                            @Override
                            public void onComponentClick() {
                                FindFriendsActivity.start(context, (byte) 2);
                                if (listener != null) {
                                    listener.onCardAction((byte) 22, (Object) cardData);
                                }
                            }
                        };
                        dlg.show();
                    }
                } else {
                    FindFriendsActivity.start(context, (byte) 2);
                    if (listener != null) {
                        listener.onCardAction((byte) 22, (Object) cardData);
                    }
                }
                // The tracer event is reported on every bind click, including when only the dialog
                // is shown or when nothing is shown.
                new BaseTracerImpl("shorts_contacts_guide_cl").put("kid", "1").put("source", "2").put("type1", "2").report();
            }
        });
    }

    public static class FollowRecBindCardHolder extends RecyclerView.ViewHolder {
        public FollowRecBindCardHolder(View itemView) {
            super(itemView);
        }
    }

    final static class CardTag {
        View view;
    }
}
