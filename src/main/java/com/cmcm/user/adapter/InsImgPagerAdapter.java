/*
 * Splits a list of images into pager pages of six and builds every page view up front in setImages
 * instead of on demand. setImages sizes each slot as a square and loads the image for each filled
 * slot. It also hides unused trailing slots on the last page and wires each slot to report its
 * absolute item index to the listener given at construction. The pager callbacks only attach,
 * detach and look up those prebuilt views. Showing a different list means calling setImages again,
 * which discards all earlier pages.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;
import com.cmcm.user.BO.InsImageBO;
import com.cmcm.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

public class InsImgPagerAdapter extends PagerAdapter {
    private Context context = null;
    private List<InsImageBO> items = null;
    /**
     * Prebuilt page views in page order. getCount, instantiateItem and getItemPosition all read
     * from this list.
     */
    private List<View> pageViews = new ArrayList<>();
    /**
     * Number of pages, which is the item count rounded up to whole groups of six.
     */
    private int rowCount;
    /**
     * Receives the absolute item index of a tapped slot. It is set once at construction and used
     * by every slot listener.
     */
    OnInsImageClickListener listener = null;
    /**
     * Item count on the last page when that page isn't full. A value of 0 means the last page is
     * full.
     */
    private int remainder;
    /**
     * Side length applied to both the width and height of every slot.
     */
    private int itemSize;

    public interface OnInsImageClickListener {
        void onImageClick(int i);
    }

    public InsImgPagerAdapter(Context context, OnInsImageClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Rebuilds every page for a new list, and a null or empty list leaves no pages, so getCount
     * becomes 0. For example, 14 items give remainder 2 and rowCount 3: pages 0 and 1 show items 0
     * to 11, and page 2 shows items 12 and 13.
     */
    public final void setImages(List<InsImageBO> items, int itemSize) {
        this.items = items;
        this.itemSize = itemSize;
        // Clearing first drops the old pages. getItemPosition then reports them as POSITION_NONE,
        // so the pager removes them after the notify at the end.
        this.pageViews.clear();
        if (!(this.items == null || this.items.size() == 0)) {
            this.remainder = this.items.size() % 6;
            this.rowCount = this.items.size() / 6;
            if (this.remainder != 0) {
                this.rowCount++;
            }
            for (int i = 0; i < this.rowCount; i++) {
                // Copied into a final local so each click listener below keeps its own page
                // number.
                final int page = i;
                // Gets the system LayoutInflater by its service name and inflates a separate grid
                // of six slots for each page.
                View view = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.layout_ins_image, null);
                this.pageViews.add(view);
                RoundRectImageView insImage00 = (RoundRectImageView) view.findViewById(R.id.img_ins_00);
                RoundRectImageView insImage01 = (RoundRectImageView) view.findViewById(R.id.img_ins_01);
                RoundRectImageView insImage02 = (RoundRectImageView) view.findViewById(R.id.img_ins_02);
                RoundRectImageView insImage03 = (RoundRectImageView) view.findViewById(R.id.img_ins_03);
                RoundRectImageView insImage04 = (RoundRectImageView) view.findViewById(R.id.img_ins_04);
                RoundRectImageView insImage05 = (RoundRectImageView) view.findViewById(R.id.img_ins_05);
                // Every slot is made square, with itemSize for both width and height.
                ViewGroup.LayoutParams layoutParams00 = insImage00.getLayoutParams();
                layoutParams00.width = this.itemSize;
                layoutParams00.height = this.itemSize;
                insImage00.setLayoutParams(layoutParams00);
                ViewGroup.LayoutParams layoutParams01 = insImage01.getLayoutParams();
                layoutParams01.width = this.itemSize;
                layoutParams01.height = this.itemSize;
                insImage01.setLayoutParams(layoutParams01);
                ViewGroup.LayoutParams layoutParams02 = insImage02.getLayoutParams();
                layoutParams02.width = this.itemSize;
                layoutParams02.height = this.itemSize;
                insImage02.setLayoutParams(layoutParams02);
                ViewGroup.LayoutParams layoutParams03 = insImage03.getLayoutParams();
                layoutParams03.width = this.itemSize;
                layoutParams03.height = this.itemSize;
                insImage03.setLayoutParams(layoutParams03);
                ViewGroup.LayoutParams layoutParams04 = insImage04.getLayoutParams();
                layoutParams04.width = this.itemSize;
                layoutParams04.height = this.itemSize;
                insImage04.setLayoutParams(layoutParams04);
                ViewGroup.LayoutParams layoutParams05 = insImage05.getLayoutParams();
                layoutParams05.width = this.itemSize;
                layoutParams05.height = this.itemSize;
                insImage05.setLayoutParams(layoutParams05);
                // Only the last page can be partial. Remainder 0 means it is full, so all six
                // slots load as on any other page; for example, 12 items put items 6 to 11 on page
                // 1.
                if (i == this.rowCount - 1) {
                    switch (this.remainder) {
                        case 0:
                            insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                            insImage01.loadImage(this.items.get((i * 6) + 1).imageUrl, R.drawable.bg_round_rect_img);
                            insImage02.loadImage(this.items.get((i * 6) + 2).imageUrl, R.drawable.bg_round_rect_img);
                            insImage03.loadImage(this.items.get((i * 6) + 3).imageUrl, R.drawable.bg_round_rect_img);
                            insImage04.loadImage(this.items.get((i * 6) + 4).imageUrl, R.drawable.bg_round_rect_img);
                            insImage05.loadImage(this.items.get((i * 6) + 5).imageUrl, R.drawable.bg_round_rect_img);
                            break;
                        // For remainders 1 to 5, the first remainder slots load and the rest
                        // become INVISIBLE, which keeps their space so the grid doesn't shift. For
                        // example, remainder 3 on page 2 loads items 12, 13 and 14.
                        case 1:
                            insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                            insImage01.setVisibility(View.INVISIBLE);
                            insImage02.setVisibility(View.INVISIBLE);
                            insImage03.setVisibility(View.INVISIBLE);
                            insImage04.setVisibility(View.INVISIBLE);
                            insImage05.setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                            insImage01.loadImage(this.items.get((i * 6) + 1).imageUrl, R.drawable.bg_round_rect_img);
                            insImage02.setVisibility(View.INVISIBLE);
                            insImage03.setVisibility(View.INVISIBLE);
                            insImage04.setVisibility(View.INVISIBLE);
                            insImage05.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                            insImage01.loadImage(this.items.get((i * 6) + 1).imageUrl, R.drawable.bg_round_rect_img);
                            insImage02.loadImage(this.items.get((i * 6) + 2).imageUrl, R.drawable.bg_round_rect_img);
                            insImage03.setVisibility(View.INVISIBLE);
                            insImage04.setVisibility(View.INVISIBLE);
                            insImage05.setVisibility(View.INVISIBLE);
                            break;
                        case 4:
                            insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                            insImage01.loadImage(this.items.get((i * 6) + 1).imageUrl, R.drawable.bg_round_rect_img);
                            insImage02.loadImage(this.items.get((i * 6) + 2).imageUrl, R.drawable.bg_round_rect_img);
                            insImage03.loadImage(this.items.get((i * 6) + 3).imageUrl, R.drawable.bg_round_rect_img);
                            insImage04.setVisibility(View.INVISIBLE);
                            insImage05.setVisibility(View.INVISIBLE);
                            break;
                        case 5:
                            insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                            insImage01.loadImage(this.items.get((i * 6) + 1).imageUrl, R.drawable.bg_round_rect_img);
                            insImage02.loadImage(this.items.get((i * 6) + 2).imageUrl, R.drawable.bg_round_rect_img);
                            insImage03.loadImage(this.items.get((i * 6) + 3).imageUrl, R.drawable.bg_round_rect_img);
                            insImage04.loadImage(this.items.get((i * 6) + 4).imageUrl, R.drawable.bg_round_rect_img);
                            insImage05.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Every page before the last is full, so slot k of page i shows item i*6+k.
                    insImage00.loadImage(this.items.get(i * 6).imageUrl, R.drawable.bg_round_rect_img);
                    insImage01.loadImage(this.items.get((i * 6) + 1).imageUrl, R.drawable.bg_round_rect_img);
                    insImage02.loadImage(this.items.get((i * 6) + 2).imageUrl, R.drawable.bg_round_rect_img);
                    insImage03.loadImage(this.items.get((i * 6) + 3).imageUrl, R.drawable.bg_round_rect_img);
                    insImage04.loadImage(this.items.get((i * 6) + 4).imageUrl, R.drawable.bg_round_rect_img);
                    insImage05.loadImage(this.items.get((i * 6) + 5).imageUrl, R.drawable.bg_round_rect_img);
                }
                // Each slot reports page*6 plus its slot number, the same index it loaded from
                // items. For example, slot 2 on page 1 reports 8.
                insImage00.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        InsImgPagerAdapter.this.listener.onImageClick(page * 6);
                    }
                });
                insImage01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        InsImgPagerAdapter.this.listener.onImageClick((page * 6) + 1);
                    }
                });
                insImage02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        InsImgPagerAdapter.this.listener.onImageClick((page * 6) + 2);
                    }
                });
                insImage03.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        InsImgPagerAdapter.this.listener.onImageClick((page * 6) + 3);
                    }
                });
                insImage04.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        InsImgPagerAdapter.this.listener.onImageClick((page * 6) + 4);
                    }
                });
                insImage05.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        InsImgPagerAdapter.this.listener.onImageClick((page * 6) + 5);
                    }
                });
            }
        }
        // Fires even when no pages were built, so the pager empties as well.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.pageViews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A view still in pageViews keeps its index as its position. Any other object, such as a
        // page dropped by setImages, gets POSITION_NONE, so the pager destroys it.
        int index = this.pageViews.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page already exists, so this only attaches it to the container; no inflation happens
        // here.
        container.addView(this.pageViews.get(position));
        return this.pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page. The view stays in pageViews and is attached again on the next
        // instantiateItem for that position.
        container.removeView((View) object);
    }
}
