/*
 * Forwards ViewPager page-change callbacks to the default EventBus as event objects. Scroll events
 * also carry a direction, found by comparing positionOffsetPixels with the value from the last
 * posted scroll. Selecting a page resets that baseline to 0.
 */
package com.torrovex.cmvideo.chat.emoji.pageindicator;

import android.support.v4.view.ViewPager;

import com.torrovex.cmvideo.chat.emoji.pageindicator.event.ViewPagerScrollStateChangedEvent;
import com.torrovex.cmvideo.chat.emoji.pageindicator.event.ViewPagerScrolledEvent;
import com.torrovex.cmvideo.chat.emoji.pageindicator.event.ViewPagerSelectedEvent;

import de.greenrobot.event.EventBus;

public class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Holds the positionOffsetPixels of the last posted scroll, not a page index. For example,
     * offsets 10 then 40 post TO_RIGHT twice, and a following 25 posts TO_LEFT.
     */
    private int lastPosition;

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        EventBus bus;
        ViewPagerScrolledEvent viewPagerScrolledEvent;
        // A larger positionOffsetPixels gives TO_RIGHT and a smaller one TO_LEFT. An equal value
        // posts nothing and leaves lastPosition unchanged.
        if (positionOffsetPixels > this.lastPosition) {
            bus = EventBus.getDefault();
            viewPagerScrolledEvent = new ViewPagerScrolledEvent(position, positionOffset, positionOffsetPixels, ViewPagerScrolledEvent.ScrollDirection.TO_RIGHT);
        } else if (positionOffsetPixels >= this.lastPosition) {
            return;
        } else {
            bus = EventBus.getDefault();
            viewPagerScrolledEvent = new ViewPagerScrolledEvent(position, positionOffset, positionOffsetPixels, ViewPagerScrolledEvent.ScrollDirection.TO_LEFT);
        }
        bus.post(viewPagerScrolledEvent);
        this.lastPosition = positionOffsetPixels;
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageSelected(int position) {
        // The reset makes the first scroll on the new page compare against 0, so any positive
        // offset then counts as TO_RIGHT.
        this.lastPosition = 0;
        EventBus.getDefault().post(new ViewPagerSelectedEvent(position));
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) {
        // The state value is passed on unchanged.
        EventBus.getDefault().post(new ViewPagerScrollStateChangedEvent(state));
    }
}
