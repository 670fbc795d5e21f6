/*
 * Shows banner covers in a ViewPager that fills this layout, one ImageView per entry of items,
 * each loaded through Universal Image Loader over a default banner drawable. setCoverUrls replaces
 * the items and makes the adapter rebuild every page. The pager's page selections and scroll-state
 * changes, and taps on pages, go to whichever PagerListener and PageScrollListener are set when
 * the event happens. Both listeners are optional and may be set before or after the data.
 */
package com.cmcm.view.FlowBannner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.discovery.message.bean.DiscoveryBannerResult;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable row of banner pictures: one page per banner, its cover loaded from imageUrl over a placeholder. Tells
 * which page was tapped or shown and whether the pager is at rest.
 */
public class FlowBanner extends FrameLayout {

    private final ViewPager pager;
    /**
     * The banners shown, in page order. The adapter reads this list directly, so it must change
     * only through setCoverUrls, which notifies the pager; ViewPager throws if the count changes
     * without that.
     */
    private final List<DiscoveryBannerResult.DiscoveryBannerBean> items = new ArrayList<>();
    private PagerListener pagerListener;
    private PageScrollListener scrollListener;

    public FlowBanner(Context context) {
        this(context, null);
    }

    public FlowBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new CoverAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pagerListener != null) {
                    pagerListener.onPageShow(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (scrollListener != null) {
                    // Only SCROLL_STATE_IDLE counts as at rest; dragging and settling both report
                    // false.
                    scrollListener.onScrollStateChanged(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }
        });
    }

    public void setCoverUrls(List<DiscoveryBannerResult.DiscoveryBannerBean> banners) {
        items.clear();
        if (banners != null) {
            items.addAll(banners);
        }
        // Since getItemPosition answers POSITION_NONE, this notify drops and recreates every page
        // instead of keeping old covers at their old positions.
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setPageClickListener(PagerListener listener) {
        this.pagerListener = listener;
        // onPageSelected does not fire for the page already showing, so the new listener is told
        // about it here; with no items there is no page to report.
        if (listener != null && !items.isEmpty()) {
            listener.onPageShow(pager.getCurrentItem());
        }
    }

    /** The listener is told when the pager starts moving (false) and comes to rest (true). */
    public void setVerticalScrollEnable(PageScrollListener listener) {
        // Only stores the listener; how the banner scrolls is not changed.
        this.scrollListener = listener;
    }

    public interface PagerListener {
        void onPageClick(int index);

        /** A page came into view (the current one when the listener is set, then each one swiped to). */
        void onPageShow(int index);
    }

    public interface PageScrollListener {
        void onScrollStateChanged(boolean pageIdle);
    }

    private final class CoverAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // With an empty list there are no pages, so no tap or page-shown event can occur.
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as gone makes each data change rebuild all pages, which keeps the
            // position each click handler captured in step with items.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundResource(R.drawable.activity_default_banner);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pagerListener != null) {
                        pagerListener.onPageClick(position);
                    }
                }
            });
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The cover loads on its own; until it arrives, the default banner background shows
            // behind it.
            ImageLoader.getInstance().displayImage(items.get(position).imageUrl, image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are not reused: a removed page is dropped, and a fresh ImageView is made if it
            // comes back into range.
            container.removeView((View) object);
        }
    }
}
