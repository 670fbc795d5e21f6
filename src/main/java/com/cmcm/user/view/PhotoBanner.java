/*
 * Shows a list of image URLs as an endlessly swipeable banner with one indicator dot per image and
 * a timer that advances it. setData stores the list and rebuilds the dots when the count changes.
 * It also preloads the first image to size the pager to the screen width. ImagePagerAdapter
 * reports a huge page count and maps each page to an image by taking the page index modulo the
 * list size, so pages, dots and clicks all share that mapping. PageChangeListener keeps the dot
 * selection in step and pauses the timer while the user drags. Touch handling turns off an
 * enclosing MySwipeRefreshLayout during horizontal swipes.
 */
package com.cmcm.user.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.ShowImageActivity;
import com.cmcm.user.account.MySwipeRefreshLayout;
import com.cmcm.util.LogUtils;
import com.cmcm.view.CustomViewPager;
import com.cmcm.view.LowMemImageView;
import com.torrovex.tasksystem.banner.BannerItemData;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PhotoBanner extends FrameLayout {
    public View headerContainer;
    CustomViewPager viewPager;
    public ImagePagerAdapter adapter;
    MySwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    private Activity activity;
    private View rootView;
    /**
     * List currently shown; pages, dots and click targets index into it modulo its size.
     */
    private ArrayList<String> images;
    /**
     * List that the last setData call replaced; its size decides whether updateDots rebuilds, and
     * its first URL decides whether the top image is preloaded again.
     */
    private ArrayList<String> previousImages;
    private LinearLayout dotGroup;
    private float downX;
    private float downY;
    /**
     * Index of the dot that is currently enabled; onPageSelected disables this one before enabling
     * the new one.
     */
    private int currentPosition = 0;
    /**
     * Milliseconds between automatic page advances.
     */
    private long autoScrollDelay = 3000;
    private int defaultImageResId = R.drawable.chat_pic_bg;
    private String currentImageUrl;
    BannerCallBack bannerCallBack;
    /**
     * Advances one page and schedules itself again; with fewer than two images it does neither, so
     * automatic scrolling stays stopped until restartAutoScroll is called.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (images != null && images.size() > 1) {
                int currentItem = viewPager.getCurrentItem();
                int nextItem = currentItem + 1;
                viewPager.setCurrentItem(nextItem);
                restartAutoScroll();
            }
        }
    };
    /**
     * 0 means no height has been measured yet, which makes setData preload the first image even
     * when its URL has not changed.
     */
    int imageHeight = 0;
    private boolean scrollEnabled = true;

    public PhotoBanner(Context context) {
        super(context);
        this.initView(context);
    }

    public PhotoBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    public PhotoBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // The cast needs an Activity context, otherwise it throws ClassCastException; the Activity
        // is later passed to ShowImageActivity.start when an image is clicked.
        activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.anchor_header_banner, null);
        rootView.setBackgroundColor(0x00000000);
        headerContainer = rootView.findViewById(R.id.container);
        this.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initViewPager();
    }

    /**
     * Cancels any queued run before posting a new one, so repeated calls push the next advance
     * back by a full autoScrollDelay instead of queueing several advances.
     */
    public final void restartAutoScroll() {
        MainThreadHandler.removeCallbacks(autoScrollTask);
        MainThreadHandler.postDelayed(autoScrollTask, autoScrollDelay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The timer runs only while attached; onDetachedFromWindow cancels it so it stops driving
        // a view that is off screen.
        restartAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        MainThreadHandler.removeCallbacks(autoScrollTask);
        super.onDetachedFromWindow();
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        dotGroup = (LinearLayout) rootView.findViewById(R.id.ll_dot_group);

        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // Looks up a private ViewPager field by reflection and swaps in FixedDurationScroller; if
        // the field is missing or cannot be set, the exception is ignored and the pager keeps its
        // own scroll timing.
        try {
            // replace the pager's scroller so page changes use a fixed duration
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("d");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the dots only when the image count differs from the previous list's, so a
     * same-sized replacement keeps the existing dots and their selection. Expects images to be
     * non-empty, since count is used as a modulus.
     */
    private void updateDots() {
        final int previousCount = previousImages != null ? previousImages.size() : 0;
        int count = images.size();
        if (previousCount != count) {
            dotGroup.removeAllViews();
            // Maps the pager's virtual index to a real one, e.g. item 7 with 5 images selects dot
            // 2.
            currentPosition = viewPager.getCurrentItem() % count;
            for (int i = 0; i < count; i++) {
                View view = new View(context);
                view.setBackgroundResource(R.drawable.dot_bg_selector);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        DimenUtils.dpToPx(6.0F),
                        DimenUtils.dpToPx(6.0F));
                params.rightMargin = DimenUtils.dpToPx(4.0F);
                if (i == currentPosition) {
                    view.setEnabled(true);
                } else {
                    view.setEnabled(false);
                }
                view.setLayoutParams(params);
                dotGroup.addView(view);
            }
        }
    }

    public void setBannerCallBack(BannerCallBack callBack) {
        this.bannerCallBack = callBack;
    }

    /**
     * Disables an enclosing swipe-to-refresh while a gesture is mostly horizontal, so swiping the
     * banner does not start a refresh, then passes every event on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        new StringBuilder("Banner :: dispatchTouchEvent() params: ev = [").append(ev.getAction()).append("]");
        final float curX = ev.getX();
        final float curY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                final float offsetX = Math.abs(downX - curX);
                final float offsetY = Math.abs(downY - curY);
                // Compares movement since the previous event, e.g. 30px across and 10px down
                // disables refresh, while 5px across and 20px down re-enables it.
                if (offsetX > offsetY) {
                    setRefreshEnable(false);
                } else {
                    setRefreshEnable(true);
                }

                // Storing the current point makes the next MOVE measure from here rather than from
                // the initial DOWN.
                downX = curX;
                downY = curY;
                break;
            }
            case MotionEvent.ACTION_DOWN:
                // Refresh is off from the start of every touch and is switched back on only by a
                // vertical move, UP or CANCEL.
                setRefreshEnable(false);
                downX = curX;
                downY = curY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setRefreshEnable(true);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Finds the nearest MySwipeRefreshLayout ancestor on first use and caches it. Both its refresh
     * flag and its enabled state are set.
     */
    private void setRefreshEnable(boolean enabled) {
        if (swipeRefreshLayout == null) {
            ViewParent parent = PhotoBanner.this;
            boolean find = false;
            do{
                // If no ancestor is a MySwipeRefreshLayout, the walk reaches null and returns
                // without caching, so the next call walks the tree again.
                if (parent == null) {
                    return;
                }
                parent = parent.getParent();
                if(parent instanceof MySwipeRefreshLayout){
                    find = true;
                }
            }while(!find);
            swipeRefreshLayout = (MySwipeRefreshLayout) parent;
            swipeRefreshLayout.setRefreshEnable(enabled);
            swipeRefreshLayout.setEnabled(enabled);
        }else {
            swipeRefreshLayout.setRefreshEnable(enabled);
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    public void setData(ArrayList<String> images) {
        // A null or empty list is ignored and the current images, dots and timer stay as they are.
        if (images != null && images.size() > 0) {
            this.previousImages = this.images;
            this.images = images;
            new StringBuilder("size = ").append(this.images.size());
            LogUtils.log();
            String preUrl = "";
            String urlTop = "";
            if (previousImages != null && previousImages.size() > 0) {
                preUrl = previousImages.get(0);
            }
            if(this.images != null && this.images.size() > 0){
                urlTop = this.images.get(0);
            }
            // Preloads the first image only if no height is known yet or the first URL changed,
            // e.g. a refresh with the same top URL and a measured height skips the load.
            if (!TextUtils.isEmpty(urlTop) && (imageHeight == 0 || !TextUtils.equals(preUrl, urlTop))) {
                Commons.preloadImage(urlTop, true, new Commons.preloadImageCallback() {
                    @Override
                    public void onLoaded(String url, View view, Bitmap bitmap) {
                        if (bitmap != null) {
                            int width = DimenUtils.getScreenWidth();
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            // Scales the bitmap to screen width keeping its aspect ratio, e.g.
                            // screen 1080 and bitmap 720x360 gives 1080 / 720 * 360 = 540.
                            imageHeight = (int) ((float) width / (float) bitmapWidth * (float) bitmapHeight);
                            // The pager's layout params are changed through
                            // MainThreadHandler.post. The banner is made visible only after the
                            // first image has loaded and the height is set.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                                    if (params.height != imageHeight) {
                                        params.height = imageHeight;
                                        viewPager.setLayoutParams(params);
                                    }
                                    setVisibility(View.VISIBLE);
                                    if (bannerCallBack != null) {
                                        BannerCallBack callBack = bannerCallBack;
                                        int height = imageHeight;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(String s, View view, FailReason failReason) {
                    }
                });
            }
            // currentImageUrl tracks the URL of the selected page: the first image here, then
            // updated in onPageSelected.
            currentImageUrl = this.images.get(0);
            updateDots();
            // With a single image, paging is turned off and the dots are hidden; autoScrollTask
            // also will not advance.
            if (this.images.size() <= 1) {
                if (viewPager != null) {
                    viewPager.setPagingEnabled(false);
                }
                if (dotGroup != null) {
                    dotGroup.setVisibility(GONE);
                }
            } else {
                if (viewPager != null) {
                    viewPager.setPagingEnabled(true);
                }
                if (dotGroup != null) {
                    dotGroup.setVisibility(VISIBLE);
                }
            }
            if (adapter != null) {
                // Pages whose getItemPosition answer is POSITION_NONE are rebuilt against the new
                // list.
                adapter.notifyDataSetChanged();
            }
            restartAutoScroll();
        }
    }

    public interface BannerCallBack {
    }

    /**
     * Keeps the selected dot and currentImageUrl in step with the pager and pauses the timer
     * during drags.
     */
    final class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {/* ignore */}

        @Override
        public void onPageSelected(int position) {
            // Any selection, by the user or the timer, resets the countdown to the next automatic
            // advance.
            restartAutoScroll();
            if (images != null && images.size() > 0) {
                // Reduces the virtual index to a list index, e.g. page 7 with 3 images is image 1.
                int realPosition = position % images.size();
                currentImageUrl = images.get(realPosition);
                if (dotGroup != null) {
                    View curView = dotGroup.getChildAt(currentPosition);
                    if (curView != null) {
                        curView.setEnabled(false);
                    }
                    View newView = dotGroup.getChildAt(realPosition);
                    if (newView != null) {
                        newView.setEnabled(true);
                    }
                }
                currentPosition = realPosition;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Dragging cancels the pending advance so the timer cannot move the page under the
            // user's finger; returning to idle starts a new countdown.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    restartAutoScroll();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    MainThreadHandler.removeCallbacks(autoScrollTask);
                    break;
            }
        }
    }

    /**
     * Ignores the duration the pager requests and always animates a page change over
     * scrollDuration, 1000 ms.
     */
    class FixedDurationScroller extends Scroller {

        private int scrollDuration = 1000;

        public FixedDurationScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    /**
     * Pages views over the images list. Destroyed views are kept as weak references so
     * instantiateItem can reuse one that has not been collected yet.
     */
    final class ImagePagerAdapter extends PagerAdapter {
        private List<WeakReference<View>> recycledViews = new ArrayList<>();

        @Override
        public int getCount() {
            // Integer.MAX_VALUE pages make the banner appear endless, with instantiateItem
            // wrapping each index back into the list; an empty list gives no pages.
            if (images == null || images.size() <= 0) {
                return 0;
            }
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogUtils.log();
            container.removeView((View) object);
            if (object != null && object instanceof View) {
                final View view = (View) object;
                if (!recycledViews.contains(view)) {
                    recycledViews.add(new WeakReference<View>(view));
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Returns POSITION_UNCHANGED only for an AdaptiveImageView whose tag parses to an index
         * other than -1 that lies within the list and whose data equals the entry there. Anything
         * else gets POSITION_NONE, so the pager destroys and recreates it on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object != null && object instanceof AdaptiveImageView) {
                final AdaptiveImageView view = (AdaptiveImageView) object;
                final BannerItemData itemData = view.getData();
                final int position = NotificationCommon.parseIntSafe(view.getTag());
                final int count = images.size();
                if (position != -1 && itemData != null && position < count &&
                        itemData.equals(images.get(position))) {
                    LogUtils.log();
                    return POSITION_UNCHANGED;
                }
            }
            LogUtils.log();
            return POSITION_NONE;
        }

        /**
         * Reuses a recycled page view when one is still alive, otherwise inflates a new one. It
         * then loads the image at the wrapped index and attaches a click handler that opens the
         * full list at that index. Returns null when no list has been set.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (images != null) {

                View view = null;
                WeakReference<View> weakView = null;

                // Takes the first reference whose view has not been collected; cleared references
                // are skipped and stay in the list.
                for (final WeakReference<View> rv : recycledViews) {
                    if (rv == null) {
                        continue;
                    }
                    View v = rv.get();
                    if (v != null) {
                        weakView = rv;
                        view = v;
                        break;
                    }
                }
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.anchor_header_image_item, container, false);
                } else {
                    recycledViews.remove(weakView);
                }
                LowMemImageView imageView = (LowMemImageView) view.findViewById(R.id.iv_image_item);
                // E.g. page 11 with 4 images loads image 3, the same image as pages 3 and 7.
                final int realPosition = position % images.size();
                final String url = images.get(realPosition);
                imageView.loadImageWithCallback(url, defaultImageResId, null);
                // The tag holds the real list index, which getItemPosition reads back to decide
                // whether the page still matches the list.
                imageView.setTag(realPosition);
                LogUtils.log();
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the size again at click time, because setData may have replaced
                        // the list with a shorter one after this page was built.
                        if (images != null && images.size() > realPosition) {
                            ShowImageActivity.start(activity, images, realPosition);
                        }
                        new StringBuilder("  click img = ").append(url);
                        LogUtils.log();
                    }
                });
                container.addView(view);
                return view;
            }
            return null;
        }
    }
}
