/*
 * Shows a horizontally scrolling recommendation card. initView inflates the layout, wires a
 * horizontal RecyclerView to a RecommendViewAdapter, and registers this view as the title's click
 * listener and as the adapter's listener. bindData hands the card's list to the adapter and shows
 * the card. When the card's needRefresh flag is set, it also grows the card's height with an
 * animation and clears the flag, so the same card object does not animate again. Title taps,
 * adapter taps and the start of expansion all go to one optional OnRecommendCardListener.
 */
package com.cmcm.user.recommend.view.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.recommend.view.adapter.RecommendViewAdapter;

import java.util.List;

public class FollowRecommendView extends FrameLayout implements View.OnClickListener
        , RecommendViewAdapter.OnComponentClickListener {
    private Context context;
    private RecyclerView recyclerView;
    private RecommendViewAdapter adapter;
    private FrameLayout container;
    private View titleView;
    private ValueAnimator expandAnimator;
    private OnRecommendCardListener cardListener;

    public FollowRecommendView(Context context) {
        super(context);
        initView(context);
    }

    public FollowRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FollowRecommendView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_recommend_content, this);

        container = (FrameLayout) findViewById(R.id.recommend_container);
        // A null listener still marks the container clickable, so taps on empty parts of the card
        // are consumed here and do not reach views underneath.
        container.setOnClickListener(null);

        titleView = findViewById(R.id.recommend_title);
        titleView.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recommend_recycler);
        // Keeps the horizontal list out of nested scrolling, so it does not drive a vertically
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecommendViewAdapter(this.context);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
    }

    // 卡片展开
    private void playExpandAnimation() {
        // A running expansion is left alone; otherwise a fresh animator replaces the old one on
        // every call.
        if (expandAnimator != null && expandAnimator.isRunning()) {
            return;
        }

        // Height runs from 0 to 238dp in pixels over 1000ms, easing in and out.
        expandAnimator = ValueAnimator.ofInt(0, DimenUtils.dpToPx(238));
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentSize = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = getLayoutParams();
                // Every frame sets the width to the screen width, but the height is written and
                // applied only for non-zero values, so the first frame does not collapse the card.
                // getLayoutParams must be non-null, so the view needs params from a parent before
                // this runs.
                params.width = DimenUtils.getScreenWidth();
                if (currentSize != 0) {
                    params.height = currentSize;
                    setLayoutParams(params);
                }
            }
        });
        expandAnimator.setDuration(1000);
        expandAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        expandAnimator.start();

        // The listener hears about the expansion as soon as it starts, not when it finishes.
        if (cardListener != null) {
            cardListener.onCardExpand();
        }
    }

    /**
     * Ignores a null card or a null payload and casts the payload to a raw List. With fewer than
     * three items nothing changes: visibility stays as it was and needRefresh is kept, so a later
     * bind can still animate. Example: needRefresh true with five friends replaces the items,
     * shows the card, expands it and clears the flag; binding the same object again shows the card
     * without animating.
     */
    public final void bindData(CardDataBO data) {
        if (data == null) {
            return ;
        }

        if (data.data == null) {
            return ;
        }

        List friends = (List) data.data;
        boolean isVisible = data.needRefresh;
        if (adapter != null && friends.size() >= 3) {
            adapter.replaceItems(friends);
            setCardVisible(isVisible);
            data.needRefresh = false;
        }
    }

    /**
     * 设置卡片可显示,如果需要动画播放动画
     *
     * @param animate 是否播放动画
     */
    private void setCardVisible(boolean animate) {
        setVisibility(VISIBLE);

        if (animate) {
            playExpandAnimation();
        }
    }

    /**
     * Follow taps from the adapter reach the card listener as onCardClick.
     */
    @Override
    public final void onFollowClick() {
        if (cardListener != null) {
            cardListener.onCardClick();
        }
    }

    /**
     * Item taps from the adapter reach the card listener as onIconClick.
     */
    @Override
    public final void onItemClick() {
        if (cardListener != null) {
            cardListener.onIconClick();
        }
    }

    public void setOnRecommendCardListener(OnRecommendCardListener listener) {
        cardListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recommend_title:
                if (cardListener != null) {
                    cardListener.onTitleClick();
                }
                break;
        }
    }

    /**
     * 推荐卡片点击
     */
    public interface OnRecommendCardListener {
        void onTitleClick();

        void onIconClick();

        void onCardClick();

        // 卡片展开动画开始
        void onCardExpand();
    }
}
