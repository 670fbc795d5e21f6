/*
 * Binds a home-page header row that has a select-all control. The first bind of each card instance
 * reports a shorts_filter_show event with click 1, guarded by the tracked flag. Each bind stores
 * the CardDataBO in cardData and attaches this card as the select-all click listener. A tap on
 * select-all reports the same event with click 2 and passes action code 23 with cardData.data to
 * the listener given through setListener.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.HomePageDataMgr.DataType;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

public class VideoFeatureSelectCard extends BaseCard implements View.OnClickListener {
    public static class VideoFeatureSelectCardHolder extends RecyclerView.ViewHolder {
        private final View headerSelectedView;
        private final View selectAllView;

        public VideoFeatureSelectCardHolder(View itemView) {
            super(itemView);
            headerSelectedView = itemView.findViewById(R.id.feature_header_selected);
            selectAllView = itemView.findViewById(R.id.feature_header_selected_all);
            itemView.setTag(this);
        }
    }

    private OnCardListener cardListener;

    /**
     * Set after the first show report so later binds of the same card instance do not report
     * again.
     */
    private boolean tracked = false;

    @Override
    public void setListener(OnCardListener listener) {
        this.cardListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String index) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_feature_select, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoFeatureSelectCardHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String index) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // The show event is reported before the position check, so it is sent even when the bind
        // then returns for an out-of-range position.
        if (!tracked) {
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_filter_show");
            tracer.putString("userid2", AccountManager.getInstance().getUid())
                    .putInt("kid", 1)
                    .putInt("click", 1).report();
            tracked = true;
        }
        int size = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).get(position);
        // cardData is assigned before the select-all listener is attached on the next line, so any
        // click finds it set. The cast there assumes the holder came from createViewHolder, which
        // stores itself as the root's plain tag.
        cardData = cardDataBO;
        ((VideoFeatureSelectCardHolder)holder.itemView.getTag()).selectAllView.setOnClickListener(this);
    }

    @Override
    public View getView(int position, View convertView, String index, Context context ) {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Only the select-all id is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.feature_header_selected_all:
                BaseTracerImpl tracer = new BaseTracerImpl("shorts_filter_show");
                tracer.putString("userid2", AccountManager.getInstance().getUid())
                        .putInt("kid", 1)
                        .putInt("click", 2).report();
                if (cardListener != null) {
                    // Without a listener, the click is still reported but no action is passed on.
                    cardListener.onCardAction((byte) 23, cardData.data);
                }
                break;
        }
    }
}
