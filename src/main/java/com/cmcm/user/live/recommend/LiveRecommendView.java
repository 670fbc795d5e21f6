/*
 * Vertical layout that inflates its title, "more" button and list into itself and feeds a
 * horizontal RecyclerView through a LiveRecommendAdapter. setData hands the adapter the card's
 * child cards, setVideoListWrapper gives the adapter its download wrapper, and the "more" button
 * reports to an OnCardListener. The listener is read at click time, so it can be set after
 * construction.
 */
package com.cmcm.user.live.recommend;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.List;

/**
 * The "recommended lives" card of the home feed: a title with a "more" button over a horizontal
 * row of live cards.
 */
public class LiveRecommendView extends LinearLayout {

    public interface OnCardListener {
        void onMoreClick();
    }

    private final LiveRecommendAdapter adapter;
    private OnCardListener cardListener;

    public LiveRecommendView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.live_recommend_view, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.live_recommend_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new LiveRecommendAdapter(context);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.live_recommend_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap on "more" does nothing.
                if (cardListener != null) {
                    cardListener.onMoreClick();
                }
            }
        });
    }

    public final void setVideoListWrapper(VideoListDownloadWrapper wrapper) {
        // Written straight into the adapter's field; the view keeps no copy.
        adapter.downloadWrapper = wrapper;
    }

    public final void setOnCardListener(OnCardListener listener) {
        this.cardListener = listener;
    }

    /** Shows the live cards the card holds. */
    @SuppressWarnings("unchecked")
    public final void setData(CardDataBO bo) {
        // A null card, or one whose data is not a List, leaves the current cards shown; the cast
        // to CardDataBO elements is unchecked.
        if (bo != null && bo.data instanceof List) {
            adapter.updateCards((List<CardDataBO>) bo.data);
        }
    }
}
