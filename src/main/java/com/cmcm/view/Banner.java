/*
 * A banner carousel that pages through BannerItemData images in a ViewPager with dot indicators
 * and a background thread that can auto-advance pages. setData swaps in a new item list, preloads
 * the first image to size the pager height and show the banner, rebuilds the dots when the count
 * changes, and refreshes the adapter. The adapter exposes an effectively endless page count, maps
 * positions to items by modulo and reuses released image views. Horizontal drags disable the
 * enclosing MySwipeRefreshLayout so swipes go to the pager.
 */
package com.cmcm.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.adapter.BannerGotoAdapter;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.GotoUtil;
import com.cmcm.user.account.MySwipeRefreshLayout;
import com.cmcm.user.view.AdaptiveImageView;
import com.cmcm.util.LogUtils;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.torrovex.tasksystem.banner.BannerData;
import com.torrovex.tasksystem.banner.BannerItemData;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    CustomViewPager viewPager;
    public BannerPagerAdapter adapter;

    private LinearLayout dotGroup;
    private Context context;
    /**
     * Item index, not pager position, of the enabled dot; kept in 0 to size-1 by the modulo in
     * updateDots and onPageSelected.
     */
    private int currentPosition = 0;
    private ArrayList<BannerItemData> items;
    /**
     * The list replaced by the latest setData; updateDots compares its size to decide whether the
     * dots must be rebuilt.
     */
    private ArrayList<BannerItemData> previousItems;
    /**
     * Item of the page currently shown; tapping the close area passes it to onBannerClick, and
     * page-view tracking reads it.
     */
    BannerItemData currentItem;
    /**
     * Setting stopped ends the auto-scroll loop after its current sleep; autoScrolling starts
     * false and must be set true for pages to advance.
     */
    public boolean stopped = false;
    public boolean autoScrolling = false;
    /**
     * Pause between automatic page advances: 3 seconds.
     */
    private long intervalMillis = 3 * 1000;
    private Thread autoScrollThread = null;
    // 	   设:
    //	    宽度:W1
    //      高度:H1
//      W1 / H1 = W2/H
//      所以:H = H1*W2/W1
    // W2:表示手机中图片的宽度
    // H:表示W2缩放到原图以后,原图的高度
    int imageHeight  = 0;

    Activity activity;
    private boolean initialized = true;
    MySwipeRefreshLayout swipeRefreshLayout;
    BannerCallBack callBack;
    /**
     * Selects tracking: 1 reports the shorts_180003 and shorts_180004 events, 2 reports the search
     * banner click event; the constructor sets it to 1.
     */
    int type;
    private View rootView;
    public View container;
    public Banner(Context context) {
        super(context);
        // Stays hidden until the first image has loaded and the pager height is known.
        setVisibility(View.GONE);
        this.context = context;
        // The context must be an Activity or this cast throws; the activity is used for
        // runOnUiThread, new image views and page navigation.
        this.activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.video_list_banner, null);
        rootView.setBackgroundColor(0x00000000);
        container = rootView.findViewById(R.id.container);
        // Inflated without a parent, so the layout params are given explicitly here.
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        dotGroup = (LinearLayout) rootView.findViewById(R.id.ll_dot_group);

        adapter = new BannerPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // Replace the ViewPager's scroller so that page switches take a fixed duration
        try {
            Field mScroller;
            // If the field is missing or cannot be written, the exception is ignored and the pager
            // keeps its default scroller.
            mScroller = ViewPager.class.getDeclaredField("d");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        }
        catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }

        // The loop sleeps intervalMillis, then, if autoScrolling is on and there are at least two
        // items, posts a one-page advance to the UI thread, where ViewPager must be changed. An
        // interrupt from onPageSelected aborts the sleep and continue starts a full new wait, so
        // the next advance comes intervalMillis after the latest page change.
        autoScrollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!stopped) {
                    try {
                        Thread.sleep(intervalMillis);
                    } catch (InterruptedException e) {
                        continue;
                    }
                    if (autoScrolling) {
                        if (items != null && items.size() > 1) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    int current = viewPager.getCurrentItem();
                                    // Moving one position forward wraps from the last item to the
                                    // first, because the adapter maps positions to items by
                                    // modulo.
                                    viewPager.setCurrentItem(current + 1);
                                }
                            });

                        }

                    }
                }
            }
        });
        autoScrollThread.start();

		type = 1;
    }
	
	public void setType(int type) {
        this.type = type;
    }

    /**
     * Rebuilds one 6dp dot per item, spaced 4dp, only when the item count differs from the
     * previous list's; with equal counts the existing dots and their enabled state stay. Requires
     * items to be non-empty. Example: 3 previous items, 5 new items and pager position 7 give
     * currentPosition 7 % 5 = 2.
     */
    private void updateDots() {
        int listSize = previousItems == null ? 0 : previousItems.size();
        int s = items.size();
        if(listSize == s){
            return;
        }
        dotGroup.removeAllViews();
        currentPosition = viewPager.getCurrentItem() % s;
        for (int i = 0; i < s; i++) {
            //添加一个dot
            View dot = new View(context);
            dot.setBackgroundResource(R.drawable.dot_bg_selector);
            //设置dot的大小
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DimenUtils.dpToPx(6.0f), DimenUtils.dpToPx(6.0f));
            //设置右边距
			params.rightMargin = DimenUtils.dpToPx(4.0f);
            // Only the dot of the page currently shown starts enabled; onPageSelected moves it.
            dot.setEnabled(i == currentPosition);
            dot.setLayoutParams(params);
            dotGroup.addView(dot);
        }
    }

    /**
     * Returns null when there is no inflated root view.
     */
    public View getCloseView() {
        if (rootView != null) {
            return rootView.findViewById(R.id.ads_close);
        }
        return null;
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Waking the auto-scroll thread restarts its wait, so a manual swipe is not followed
            // by an immediate automatic one.
            if (autoScrollThread != null && autoScrollThread.isAlive()) {
                autoScrollThread.interrupt();
            }

            if (items != null && items.size() > 0) {
                // Pager positions are unbounded, so they map to items by modulo; position 10 with
                // 4 items is item 2.
                int p = position % items.size();
                currentItem = items.get(p);

                if (dotGroup != null) {
                    // getChildAt returns null for indices out of range, so a stale currentPosition
                    // is simply skipped.
                    View vold = dotGroup.getChildAt(currentPosition);
                    if (vold != null) {
                        vold.setEnabled(false);
                    }
                    View vnew = dotGroup.getChildAt(p);
                    if (vnew != null) {
                        vnew.setEnabled(true);
                    }
                }
                currentPosition = p;
            }

            //埋点 - 当滑动到下一个Banner时发送埋点
            if (currentItem != null && type == 1) {
                // Only items with a non-empty id are tracked, the id being sent as an integer tag.
                if (!TextUtils.isEmpty(currentItem.id)) {
                    new BaseTracerCacheImpl("shorts_180003")
                            .put("tag", Integer.valueOf(currentItem.id).intValue())
                            .report();
                }
            }
        }

    }

    final class BannerPagerAdapter extends PagerAdapter {
        /**
         * Views released by destroyItem, held weakly so views that are garbage-collected drop out;
         * instantiateItem reuses the first one still alive.
         */
        private List<WeakReference<AdaptiveImageView>> recycledViews = new ArrayList<WeakReference<AdaptiveImageView>>();

        public BannerPagerAdapter() {
        }

        @Override
        public int getCount() {
            // A count of Integer.MAX_VALUE allows practically endless forward paging; no items
            // gives no pages.
            return ((items == null || items.size() <= 0) ? 0 : Integer.MAX_VALUE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AdaptiveImageView imageView = null;
            if (items != null) {
                Object toRecycle = null;
                // Scans for a live recycled view, skipping null and cleared references.
                for (WeakReference<AdaptiveImageView> weakReference : recycledViews) {
                    if (weakReference==null)
                        continue;
                    AdaptiveImageView view = weakReference.get();
                    if (view != null) {
                        imageView = view;
                        toRecycle = weakReference;
                        break;
                    }
                }

                if (imageView == null) {
                    imageView = new AdaptiveImageView(activity);
                } else {
                    // Removing the reused reference keeps the same view from being handed to a
                    // second page.
                    recycledViews.remove(toRecycle);
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int p = position % items.size();
                final BannerItemData item = items.get(p);
                imageView.setData(item);
                // The tag holds the item index, which getItemPosition reads back to decide whether
                // this view still shows the right item.
                imageView.setTag(Integer.valueOf(p));
                new StringBuilder("img = ").append(item.img).append(" url = ")
                        .append(item.url).append(" title = ").append(item.title);
                LogUtils.log();
                // After the image loads, the close area's click handler is set and its visibility
                // follows the cloud-config switch showMainListBanner, where 1 shows it. Its
                // handler reports currentItem, the shown page's item, rather than this page's
                // item.
                imageView.loadUrl(item.img, new
                        AdaptiveImageView
                        .AdaptiveImageViewCallBack() {
                            @Override
                            public void onLoadComplete() {
                                // 显示关闭按钮
                                View vClose = rootView.findViewById(R.id
                                        .ads_close_ll);
                                vClose.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (callBack != null) {
                                            callBack.onBannerClick(currentItem);
                                        }
                                    }
                                });
                                if (CloudConfigExtra.getIntValue(2, "control", "showMainListBanner", 0) == 1) {
                                    vClose.setVisibility(View.VISIBLE);
                                } else {
                                    vClose.setVisibility(View.GONE);
                                }
                            }
                        });
                // Click path: type-specific tracking, stamping the item with the banner type, then
                // opening the target page through GotoUtil with a BannerGotoAdapter.
                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
						if (Banner.this.type == 1) {
                            new BaseTracerImpl("shorts_180004").put("kid", 1).put("tag", item.id).report();
                            new StringBuilder("  click img = ").append(item.img).append(" url = ").append(item.url)
                                    .append(" title = ").append(item.title);
                            LogUtils.log();
                        }
						
						// Set before openPage, so the item handed to navigation carries the banner
						// type.
						item.bannertype = Banner.this.type;
                        if (Banner.this.type == 2) {
                            new BaseTracerImpl("shorts_search_banner_click").put("click", 1)/*默认传递1*/
                                    .put("keyword", item.title)/*海报标题*/.put("type1", item.id)/*海报平台ID*/.report();
                        }

                        // 处理跳转
                        GotoUtil.getInstance().openPage(activity,
                                new BannerGotoAdapter(item), item);

                    }
                });
                container.addView(imageView);
            }

            // With null items no view is added and null is returned.
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its image view itself.
            return (arg0 == arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogUtils.log();
            container.removeView((View) object);
            if (object != null && object instanceof AdaptiveImageView) {
                AdaptiveImageView adView = (AdaptiveImageView) object;
                if(!recycledViews.contains(adView)) {
                    // The removed view is wrapped in a weak reference and queued for reuse by
                    // instantiateItem.
                    recycledViews.add(new WeakReference<>(adView));
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Runs for each live page on notifyDataSetChanged: a view is kept only when its tagged
         * index is not -1, lies inside the new list and its data equals the item now at that
         * index. Otherwise POSITION_NONE makes the pager destroy and recreate it. Example: tag 2
         * with a new list of 2 items gives POSITION_NONE.
         */
        @Override
        public int getItemPosition(Object object) {
            if(object != null && object instanceof AdaptiveImageView){
                AdaptiveImageView inView = (AdaptiveImageView) object;
                BannerItemData data = inView.getData();
                int position = NotificationCommon.parseIntSafe(inView.getTag());
                int size = items.size();
                if(position != -1 && data!=null && position < size &&  data.equals(items.get(position))){
                    LogUtils.log();
                    return POSITION_UNCHANGED;
                }
            }
            LogUtils.log();
            return POSITION_NONE;
        }
    }

    public void setData(BannerData data) {
        // Null or empty data is ignored, so the current banner stays as it is.
        if (data == null || data.data == null
                || data.data.size() <= 0) {
            return;
        }
        // The old list is kept so updateDots can compare counts.
        previousItems = items;
        items = data.data;
        new StringBuilder("size = ").append(items.size());
        LogUtils.log();
        String oldImg = "";
        String newImg = "";
        if (previousItems != null && previousItems.size() > 0) {
            BannerItemData old = previousItems.get(0);
            oldImg = old.img;
        }
        if(items != null && items.size() >0){
            BannerItemData  current = items.get(0);
            newImg = current.img;
        }
        // Preloading happens only when the height is still unknown or the first image URL changed;
        // this preload is what sizes the pager and makes the banner visible.
        if(!TextUtils.isEmpty(newImg) && (imageHeight == 0 || !TextUtils.equals(oldImg,newImg))){
            Commons.preloadImage(newImg, true, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imgUrl, View missCacheView, Bitmap loadedBitmap) {
                    if(loadedBitmap !=null){
                        int screenWidth = DimenUtils.getScreenWidth(); // W2
                        int originalImgWidth = loadedBitmap.getWidth(); // W1
                        int originalImgHeight = loadedBitmap.getHeight();  // H1
                        // Scales the image height to the screen width. Example: screen 1080 wide,
                        // image 750x300, gives 1080 / 750 * 300 = 432 px.
                        imageHeight = (int) (screenWidth / (float)originalImgWidth * originalImgHeight); // H
                        // Layout and visibility changes are posted to the main thread;
                        // onBannerReady fires only after the banner is visible.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                                if (layoutParams.height != imageHeight) {
                                    layoutParams.height = imageHeight;
                                    viewPager.setLayoutParams(layoutParams);
                                }
                                setVisibility(View.VISIBLE);
                                if (callBack != null) {
                                    callBack.onBannerReady();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(String imgUrl, View view, FailReason failReason) {

                }
            });
        }

        // Until a page is selected, clicks report the item of the page currently shown.
        currentItem = items.get(viewPager.getCurrentItem() % items.size());
        updateDots();
        // With one item paging is turned off and the dots hidden; the auto-scroll thread also
        // skips lists of one item.
        if (items.size() <= 1) {
            if (viewPager != null) {
                viewPager.setPagingEnabled(false);
            }
            if (dotGroup != null) {
                dotGroup.setVisibility(View.GONE);
            }
        } else {
            if (viewPager != null) {
                viewPager.setPagingEnabled(true);
            }
            if (dotGroup != null) {
                dotGroup.setVisibility(View.VISIBLE);
            }

        }
        if (adapter != null) {
            // This makes the pager call getItemPosition on each live page, so views showing stale
            // items are rebuilt.
            adapter.notifyDataSetChanged();
        }
    }

    public void setBannerCallBack(BannerCallBack callBack) {
        this.callBack = callBack;
    }

    private float lastX;
    private float lastY;
    /**
     * On each move it compares the two directions: mostly horizontal movement disables the parent
     * swipe-refresh so the pager keeps the drag, mostly vertical movement re-enables it. Down
     * disables it in advance, and up or cancel restore it. Example: dx 30, dy 5 disables refresh.
     * The event is then dispatched normally, so the banner itself consumes nothing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        new StringBuilder("Banner :: dispatchTouchEvent() params: ev = [").append(ev.getAction()).append("]");
        float x, y;
        x = ev.getX();
        y = ev.getY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setRefreshEnable(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = lastX - x;
                float dy = lastY - y;
                if(Math.abs(dx) > Math.abs(dy)){
                        setRefreshEnable(false);
                }else {
                    setRefreshEnable(true);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_DOWN:
                setRefreshEnable(false);
                lastX = x;
                lastY = y;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Ignores any requested duration, so every scroll it starts lasts 1000 ms.
     */
    public static class FixedSpeedScroller extends Scroller {
        private int duration = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

    }

	/**
	 * Finds the nearest MySwipeRefreshLayout ancestor on first use and caches it; if none is found
	 * the call does nothing and the search repeats next time. Both the refresh flag and the
	 * enabled state are set.
	 */
	private void setRefreshEnable(boolean enabled) {
		if(swipeRefreshLayout == null) {
			ViewParent parent = this;
			while (parent != null && !(parent instanceof MySwipeRefreshLayout)){
				parent = parent.getParent();
			}
			swipeRefreshLayout = (MySwipeRefreshLayout) parent;
			if(swipeRefreshLayout!=null) {
				swipeRefreshLayout.setRefreshEnable(enabled);
				swipeRefreshLayout.setEnabled(enabled);
			}
		}else {
			swipeRefreshLayout.setRefreshEnable(enabled);
			swipeRefreshLayout.setEnabled(enabled);
		}
	}
	
    /**
     * onBannerReady fires once the first-image preload has sized and shown the banner;
     * onBannerClick receives the shown page's item when the close area is tapped.
     */
    public interface BannerCallBack {
        void onBannerReady();

        void onBannerClick(BannerItemData item);
    }
}
