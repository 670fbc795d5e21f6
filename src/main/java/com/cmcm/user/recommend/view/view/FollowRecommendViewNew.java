/*
 * Shows a horizontal recommended-friends card whose layout is built in the constructor. It feeds
 * bound lists to RecommendViewAdapterNew and reports binds and clicks through BaseTracerImpl,
 * choosing the title, tracer name and target screen by card type and position. The icon and more
 * views open one of two activities. It also settles touch conflicts with an enclosing
 * MySwipeRefreshLayout: dispatchTouchEvent turns pull-to-refresh off during mostly horizontal
 * gestures, and setRefreshEnable finds that layout by walking up the parents. EventBus
 * registration follows attach and detach.
 */
package com.cmcm.user.recommend.view.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.MySwipeRefreshLayout;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.guide.NewGuideFollowActivity;
import com.cmcm.user.recommend.view.activity.FindNewFriendsActivity;
import com.cmcm.user.recommend.view.adapter.RecommendViewAdapterNew;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FollowRecommendViewNew extends LinearLayout implements View.OnClickListener {
    private Context context;
    private LinearLayout container;
    private RecyclerView recyclerView;
    private RecommendViewAdapterNew adapter;
    private View moreView;    // 跳转更多页面
    private ImageView iconView;
    private TextView titleView;

    private int cardType;
    private int cardPosition;

    public FollowRecommendViewNew(Context context) {
        super(context);
        this.context = context;

        // Match-parent width and wrap-content height are set before inflating; a parent that adds
        // this view with its own params replaces them.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        setLayoutParams(params);

        LayoutInflater.from(context).inflate(R.layout.card_follow_rec_new_item, this);

        container = (LinearLayout) findViewById(R.id.recommend_container);
        container.setOnClickListener(null);

        recyclerView = (RecyclerView) findViewById(R.id.recommend_recycler);
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecommendViewAdapterNew(context);
        // cardListener is a field initializer, and Java runs those before the constructor body, so
        // the adapter gets a non-null listener even though the field is declared further down.
        adapter.onCardListener = cardListener;
        recyclerView.setAdapter(adapter);

        moreView = findViewById(R.id.recommend_more);
        moreView.setOnClickListener(this);

        iconView = (ImageView) findViewById(R.id.recommend_icon);
        iconView.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.recommend_title);
    }

    /**
     * Returns early on a null card or payload. The adapter's list is replaced only while
     * needRefresh is set, but the card is made visible on every bind and the flag is then cleared,
     * so rebinding the same object keeps the adapter's current list. Tracking is reported on every
     * bind that passes the null checks.
     */
    public final void bindData(CardDataBO data, int position) {
        if (data == null) {
            return ;
        }

        if (data.data == null) {
            return ;
        }

        List friends = (List) data.data;
        cardType = data.cardType;
        boolean isVisible = data.needRefresh;
        if (adapter != null) {
            if (isVisible) {
                adapter.setFriends(friends);
            }
            setVisibility(VISIBLE);
            data.needRefresh = false;
        }

        cardPosition = position;

        // Card type 1019 gets the guide title and a report with card 1 for position 0 and 2
        // otherwise; every other type gets the friends title and the friend-activity report.
        if (cardType == 1019) {
            titleView.setText(R.string.guide_follow_title);
            new BaseTracerImpl("shorts_followsuggest")
                    .put("datatype", 1).put("card", position == 0 ? 1 : 2)
                    .put("section", 0).report();
        } else {
            titleView.setText(R.string.friend_on_liveme);

            new BaseTracerImpl("shorts_followsuggest_friendactivity")
                    .put("datatype", 1).put("section", 0).report();
        }

        adapter.pageType = cardType;
        adapter.cardPosition = position;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recommend_icon:
            case R.id.recommend_more:
                // This split is on 1028 instead, so a type that is neither 1019 nor 1028 shows the
                // friends title but takes the else branch here. Both branches cast context to
                // Activity, so the view must be built with an Activity context. The guide screen
                // receives 4 for the first card and 5 otherwise.
                if (cardType == 1028) {
                    new BaseTracerImpl("shorts_followsuggest_friendactivity")
                            .put("datatype", 2).put("section", 1).report();
                    FindNewFriendsActivity.start((Activity) context);
                } else {
                    new BaseTracerImpl("shorts_followsuggest")
                            .put("datatype", 2).put("card", cardPosition == 0 ? 1 : 2)
                            .put("section", 1).report();
                    NewGuideFollowActivity.start(
                            (Activity) this.context,
                            cardPosition == 0 ? 4 : 5
                    );
                }

                break;
            case R.id.recommend_title:
                break;
        }
    }

    /**
     * 滑动到列表顶端
     */
    public final void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The isRegistered check keeps a second attach from registering again, which EventBus
        // rejects with an exception; detach mirrors this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers FollowAdapter.ItemValue events to this method on the main thread, chosen
     * by the onEventMainThread name.
     */
    public void onEventMainThread(FollowAdapter.ItemValue value) {
        if (value == null) {
            return ;
        }
    }

    /**
     * swipeRefresh is found lazily and cached by setRefreshEnable. lastX and lastY hold the
     * previous event's position, so each move compares only the latest step.
     */
    MySwipeRefreshLayout swipeRefresh;
    private float lastX;
    private float lastY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float eventX = ev.getX();
        float eventY = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setRefreshEnable(false);
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setRefreshEnable(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // 处理Recyclerview里的横向滑动事件与菜单上的下拉刷新事件的冲突
                if (Math.abs(lastX-eventX) > Math.abs(lastY - eventY)) {
                    setRefreshEnable(false);
                } else {
                    setRefreshEnable(true);
                }

                lastX = eventX;
                lastY = eventY;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Walks up from this view until it reaches a MySwipeRefreshLayout, caches it, and sets both
     * its refresh flag and its enabled state. If no ancestor is one, the walk hits null and
     * returns without changing or caching anything, so the search repeats on the next call.
     */
    private void setRefreshEnable(boolean enable) {
        if (swipeRefresh == null) {
            ViewParent parentV = this;
            do {
                if (parentV == null) {
                    return;
                }
                parentV = parentV.getParent();
            } while (!(parentV instanceof MySwipeRefreshLayout));
            swipeRefresh = (MySwipeRefreshLayout)parentV;
            swipeRefresh.setRefreshEnable(enable);
            swipeRefresh.setEnabled(enable);
        } else {
            swipeRefresh.setRefreshEnable(enable);
            swipeRefresh.setEnabled(enable);
        }
    }

    /**
     * Reports adapter clicks to the shorts_tuijian_cl tracer, with kid 1 for an anchor click and
     * kid 3 for a more click.
     */
    RecommendViewAdapterNew.OnCardListener cardListener = new RecommendViewAdapterNew.OnCardListener() {
        @Override
        public void onAnchorClick() {
            new BaseTracerImpl("shorts_tuijian_cl").put("kid", 1).report();
        }

        @Override
        public void onMoreClick() {
            new BaseTracerImpl("shorts_tuijian_cl").put("kid", 3).report();
        }
    };
}
