package com.torrovex.cmvideo.chat.emoji.pageindicator;

import android.support.v4.view.ViewPager;

import com.torrovex.cmvideo.chat.emoji.pageindicator.event.ViewPagerScrollStateChangedEvent;
import com.torrovex.cmvideo.chat.emoji.pageindicator.event.ViewPagerScrolledEvent;
import com.torrovex.cmvideo.chat.emoji.pageindicator.event.ViewPagerSelectedEvent;

import de.greenrobot.event.EventBus;

/**
 * Hands ViewPager callbacks to EventBus.getDefault() via c. A scroll event goes out only when the
 * pixel offset changes.
 */
public class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
    private int lastPosition;

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageScrolled(int i, float f, int i2) {
        EventBus bus;
        ViewPagerScrolledEvent viewPagerScrolledEvent;
        // i2 is the offset in pixels. A larger value gives TO_RIGHT and a smaller one TO_LEFT. An
        // equal value posts nothing and leaves lastPosition unchanged.
        if (i2 > this.lastPosition) {
            bus = EventBus.getDefault();
            viewPagerScrolledEvent = new ViewPagerScrolledEvent(i, f, i2, ViewPagerScrolledEvent.ScrollDirection.TO_RIGHT);
        } else if (i2 >= this.lastPosition) {
            return;
        } else {
            bus = EventBus.getDefault();
            viewPagerScrolledEvent = new ViewPagerScrolledEvent(i, f, i2, ViewPagerScrolledEvent.ScrollDirection.TO_LEFT);
        }
        bus.post(viewPagerScrolledEvent);
        this.lastPosition = i2;
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageSelected(int i) {
        // Reset so that the first scroll on the new page is compared against 0.
        this.lastPosition = 0;
        EventBus.getDefault().post(new ViewPagerSelectedEvent(i));
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int i) {
        EventBus.getDefault().post(new ViewPagerScrollStateChangedEvent(i));
    }
}
