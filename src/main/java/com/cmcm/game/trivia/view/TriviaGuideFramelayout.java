/*
 * A FrameLayout that inflates a guide layout holding a CustomViewPager, fills its pages from a
 * GuideTriviaBean list through the inner adapter, and advances one page every autoScrollDelay
 * milliseconds, wrapping at the end. Scroll-state changes drive the timer: any drag or settle
 * stops it, and returning to idle restarts it. Pages appear only after setData, and detaching from
 * the window stops the timer.
 */
package com.cmcm.game.trivia.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.game.trivia.data.GuideTriviaBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.view.CustomViewPager;
import com.cmcm.view.LowMemImageView;

import java.util.List;

public class TriviaGuideFramelayout extends FrameLayout {
    private Context context;
    private View guideView;
    private CustomViewPager viewPager;

    private List<GuideTriviaBean> data = null;
    private GuideAdapter adapter = null;

    /**
     * Auto-scroll delay in milliseconds between page advances.
     */
    private long autoScrollDelay = 4000;    //自动滚动默认延时
    private boolean autoScrolling = false;
    /**
     * This handler comes from Commons.getHandler, and start and stop clear every pending message
     * on it, not only this view's runnable.
     */
    private Handler handler;

    private Runnable autoScrollRunnable = new Runnable() {    //自动滚动
        @Override
        public void run() {
            // With no data, a single page, or after stopAutoScroll, the runnable does nothing and
            // does not re-post, which ends the loop.
            if (data != null && data.size() > 1 && autoScrolling) {
                int curr = viewPager.getCurrentItem() + 1;
                // Wraps after the last page: with 3 pages, current item 2 gives 3, which is 3 or
                // more, so it goes back to 0.
                if (curr >= data.size()) {
                    curr = 0;
                }
                viewPager.setCurrentItem(curr);
                // The runnable re-posts itself to keep the cycle going; the programmatic page
                // change also passes through the scroll states below, and each start clears
                // earlier posts so only one is pending.
                startAutoScroll();
            }
        }
    };

    public TriviaGuideFramelayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TriviaGuideFramelayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TriviaGuideFramelayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.handler = Commons.getHandler(this.context);
        LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and then added with explicit match-parent width
        // and wrap-content height.
        guideView = infalter.inflate(R.layout.trivia_guide_layout, null);
        guideView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setupViewPager();
    }

    private void setupViewPager() {
        viewPager = (CustomViewPager) guideView.findViewById(R.id.viewpager);
        adapter = new GuideAdapter();
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                new StringBuilder()
                        .append("onPageScrolled:position=").append(position)
                        .append("   positionOffset=").append(positionOffset)
                        .append("   positionOffsetPixels=").append(positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // A user drag or settle stops the timer, so pages don't jump while being touched;
                // reaching idle schedules the next advance a full delay later.
                if (state == ViewPager.SCROLL_STATE_IDLE) { //stop
                    startAutoScroll();
                } else {
                    stopAutoScroll();
                }
            }
        });

        // Keeps up to 3 pages on each side alive, so small guide lists are never destroyed and
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
    }

    public void setData(List<GuideTriviaBean> data) {
        // Null input keeps the previous list and does not restart the timer.
        if (data == null) return;
        this.data = data;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // This starts the timer even for a single item, in which case the first run finds one page
        // and stops.
        startAutoScroll();
    }

    public class GuideAdapter extends PagerAdapter {

        public GuideAdapter() {
        }

        @Override
        public int getCount() {
            // Until setData is called, the pager shows no pages.
            if (data == null) {
                return 0;
            }
            return data.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh and added to the container, and the view itself is
            // returned as the key, which isViewFromObject matches by identity.
            View view = LayoutInflater.from(context).inflate(R.layout.guide_trivia_item, null);
            LowMemImageView guideIcon = (LowMemImageView) view.findViewById(R.id.guide_ico);
            TextView guideTittle = (TextView) view.findViewById(R.id.guide_tittle);
            TextView guideContent = (TextView) view.findViewById(R.id.guide_content);
            container.addView(view);
            // The bounds check leaves the page blank instead of failing if the list is shorter
            // than the pager expects.
            if (data != null && data.size() > position) {
                GuideTriviaBean bean = data.get(position);
                guideIcon.loadImageWithCallback(bean.imgurl, R.drawable.transparent_drawable, null);
                // Null title or content is shown as empty text.
                guideTittle.setText(bean.tittle == null ? "" : bean.tittle);
                guideContent.setText(bean.content == null ? "" : bean.content);
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    public final void startAutoScroll() {
        autoScrolling = true;
        // Clearing first means repeated starts reset the delay rather than stacking several
        // advances.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(autoScrollRunnable, autoScrollDelay);
    }

    public final void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }
}
