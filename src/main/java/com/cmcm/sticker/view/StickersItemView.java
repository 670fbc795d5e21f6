/*
 * Draws one sticker cell by hand from five children, created once in the constructor and stacked
 * in this order: selection background, normal background, icon, download progress bar and status
 * icon. onMeasure sizes each child from dimension resources, onLayout centres the first four
 * within the selection background and pins the status icon to the cell's bottom-right corner, and
 * setStatus switches which children are shown and how opaque they are. setupView binds the
 * StickersItem that StickersLayout later reads back through getData.
 */
package com.cmcm.sticker.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cmcm.shorts.R;

/**
 * Cover custom widget for sticker data item
 */
public class StickersItemView extends ViewGroup {
    private static final String TAG = StickersItemView.class.getCanonicalName();
    private Context context = null;

    private View selectedView = null;               // Selected status background image view
    private View normalView = null;                 // Normal status background image view
    private ImageView iconView = null;               // Item icon image view
    private ImageView statusIcon = null;            // Status icon image view
    private StickersDownloadProgressBar progressBar = null;     // Sticker download progress progress bar

    private StickersItem item = null;               // Sticker data item
    /**
     * Holds the last value passed to setStatus, so StickersLayout and StickersScrollView can query
     * selection and download state.
     */
    private byte status = StickersStatus.IDLE;

    private float selectedSize;                     // Selected image size
    private float frameSize;                        // Selected frame size
    private float iconSize;                         // Sticker icon size
    private float statusIconSize;                   // Status icon size
    private float progressWidth;                    // Progress bar width size;
    private float progressHeight;                   // Progress bar height size;

    public StickersItemView(Context context) {
        super(context, null, 0);
        this.context = context;
        if (this.context != null) {
            Resources res = getResources();
            selectedSize = res.getDimension(R.dimen.size_60);
            frameSize = res.getDimension(R.dimen.size_56);
            iconSize = res.getDimension(R.dimen.size_50);
            statusIconSize = res.getDimension(R.dimen.size_15);
            progressWidth = res.getDimension(R.dimen.size_40);
            progressHeight = res.getDimension(R.dimen.size_3);

            selectedView = new View(this.context);
            selectedView.setBackgroundResource(R.drawable.bg_sticker_item_selected);
            selectedView.setVisibility(INVISIBLE);
            // Added first so it is drawn beneath the others; child order sets drawing order.
            addView(selectedView);

            normalView = new View(this.context);
            normalView.setBackgroundResource(R.drawable.bg_sticker_item_normal);
            addView(normalView);

            iconView = new ImageView(this.context);
            addView(iconView);

            progressBar = new StickersDownloadProgressBar(this.context);
            // Explicit size_40 by size_3 params, matching progressWidth and progressHeight used in
            // onMeasure.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)getResources().getDimension(R.dimen.size_40), (int)getResources().getDimension(R.dimen.size_3));
            addView(progressBar, lp);

            statusIcon = new ImageView(this.context);
            addView(statusIcon);

            // Puts the children into the idle look: status icon and progress bar GONE, selection
            // background INVISIBLE.
            setStatus(StickersStatus.IDLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Used for both width and height when the parent gives no exact size, so the cell is
        // square on its height; e.g. AT_MOST 120 with a smaller minimum gives 120 x 120.
        int desire = Math.max(getSuggestedMinimumHeight(), height);
        int selectWidth = (int)selectedSize;
        int selectHeight = (int) selectedSize;
        // measureChild combines these specs with each child's layout params, so the resource sizes
        // act as the bounds each child is measured within, while heights keep the parent's mode.
        int selectWidthSpec = MeasureSpec.makeMeasureSpec(selectWidth, MeasureSpec.EXACTLY);
        int selectHeightSpec = MeasureSpec.makeMeasureSpec(selectHeight, heightMode);
        measureChild(selectedView, selectWidthSpec, selectHeightSpec);

        int iconSpecSize = (int)iconSize;
        int iconWidthSpec = MeasureSpec.makeMeasureSpec(iconSpecSize, MeasureSpec.EXACTLY);
        int iconHeightSpec = MeasureSpec.makeMeasureSpec(iconSpecSize, heightMode);
        measureChild(normalView, iconWidthSpec, iconHeightSpec);
        measureChild(iconView, iconWidthSpec, iconHeightSpec);

        int progressSpecW = MeasureSpec.makeMeasureSpec((int)progressWidth, MeasureSpec.EXACTLY);
        int progressSpecH = MeasureSpec.makeMeasureSpec((int)progressHeight, MeasureSpec.EXACTLY);
        measureChild(progressBar, progressSpecW, progressSpecH);

        int statusIconSpec = (int)statusIconSize;
        int statusW = MeasureSpec.makeMeasureSpec(statusIconSpec, MeasureSpec.EXACTLY);
        int statusH = MeasureSpec.makeMeasureSpec(statusIconSpec, heightMode);
        measureChild(statusIcon, statusW, statusH);

        int selfWidth = width;
        int selfHeight = height;
        // Only an exact parent size is taken as given; any other mode makes that side desire.
        if(MeasureSpec.EXACTLY != widthMode) {
            selfWidth = desire;
        }
        if(MeasureSpec.EXACTLY != heightMode) {
            selfHeight = desire;
        }

        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int selfWidth = getMeasuredWidth();
        final int selfHeight = getMeasuredHeight();

        int spaceL, spaceT, itemW, itemH;

        // The selection background sits at the top-left corner, and its measured size is the box
        // the next three children are centred in.
        int selectedW = selectedView.getMeasuredWidth();
        int selectedH = selectedView.getMeasuredHeight();
        spaceL = 0;
        spaceT = 0;
        itemW = selectedW;
        itemH = selectedH;
        selectedView.layout(spaceL, spaceT, spaceL + itemW, spaceT + itemH);

        // Children are centred inside the selected background
        int normalW = normalView.getMeasuredWidth();
        int normalH = normalView.getMeasuredHeight();
        // E.g. a 60 px box and a 50 px child give an offset of (60 - 50) / 2 = 5 on each side;
        // integer division drops a half pixel.
        spaceL = (selectedW - normalW) / 2;
        spaceT = (selectedH - normalH) / 2;
        itemW = normalW;
        itemH = normalH;
        normalView.layout(spaceL, spaceT, spaceL + itemW, spaceT + itemH);

        int iconW = iconView.getMeasuredWidth();
        int iconH = iconView.getMeasuredHeight();
        spaceL = (selectedW - iconW) / 2;
        spaceT = (selectedH - iconH) / 2;
        itemW = iconW;
        itemH = iconH;
        iconView.layout(spaceL, spaceT, spaceL + itemW, spaceT + itemH);

        // Skipped while GONE; setStatus makes the bar visible only in DOWNLOADING.
        if(progressBar.getVisibility() != GONE){
            int proW = progressBar.getMeasuredWidth();
            int proH = progressBar.getMeasuredHeight();
            spaceL = (selectedW - proW) / 2;
            spaceT = (selectedH - proH) / 2;
            itemW = proW;
            itemH = proH;
            progressBar.layout(spaceL, spaceT, spaceL + itemW, spaceT + itemH);
        }

        if(statusIcon.getVisibility() != GONE){
            int statusW = statusIcon.getMeasuredWidth();
            int statusH = statusIcon.getMeasuredHeight();
            // Anchored to the cell's own measured size, not the selection box, so the icon touches
            // the bottom-right corner of the whole cell.
            spaceL = selfWidth - statusW;
            spaceT = selfHeight - statusH;
            itemW = statusW;
            itemH = statusH;
            statusIcon.layout(spaceL, spaceT, spaceL + itemW, spaceT + itemH);
        }
    }

    /**
     * A null item is ignored and the previous binding kept. A non-zero iconRes wins over the
     * cached cover, so the clear item never reaches loadBitmap.
     */
    public void setupView(StickersItem stickersItem){
        if(null == stickersItem){
            return;
        }

        item = stickersItem;

        if (stickersItem.iconRes != 0) {
            iconView.setImageResource(stickersItem.iconRes);
            return;
        }
        iconView.setImageBitmap(item.loadBitmap());
    }

    public StickersItem getData(){
        return item;
    }

    public byte getStatus(){
        return status;
    }

    /**
     * The value is stored even if it matches no case below, and then the children keep their
     * previous look.
     */
    public void setStatus(byte status_){
        status = status_;

        switch (status) {
            case StickersStatus.IDLE:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                selectedView.setVisibility(INVISIBLE);

                normalView.setAlpha(1f);
                iconView.setAlpha(1f);
                break;

            // Not downloaded: the download badge shows over a fully opaque background and icon.
            case StickersStatus.DOWNLOAD:
                statusIcon.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                selectedView.setVisibility(INVISIBLE);

                statusIcon.setImageResource(R.mipmap.ic_sticker_download);

                normalView.setAlpha(1f);
                iconView.setAlpha(1f);
                break;

            case StickersStatus.FAILED:
                statusIcon.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                selectedView.setVisibility(INVISIBLE);

                statusIcon.setImageResource(R.mipmap.ic_sticker_download_failed);

                normalView.setAlpha(1f);
                iconView.setAlpha(1f);
                break;

            // Background and icon drop to 40 percent alpha so the progress bar stands out over
            // them.
            case StickersStatus.DOWNLOADING:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                selectedView.setVisibility(INVISIBLE);

                normalView.setAlpha(0.4f);
                iconView.setAlpha(0.4f);
                break;

            case StickersStatus.SELECTED:
                statusIcon.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                selectedView.setVisibility(VISIBLE);

                normalView.setAlpha(1f);
                iconView.setAlpha(1f);
                break;
        }
    }

    /**
     * Forwarded to the bar whatever the status; the bar is visible only in DOWNLOADING.
     */
    public void setDownloadProgress(float percent){
        progressBar.setProgress(percent);
    }

    /**
     * Codes held in the status field; StickersLayout and StickersScrollView compare against these
     * constants.
     */
    public class StickersStatus{
        public static final byte SELECTED      = 0x5;          // Selected status
        public static final byte FAILED        = 0x3;          // Failed status
        public static final byte DOWNLOADING   = 0x4;          // Downloading status
        public static final byte DOWNLOAD      = 0x2;          // Non downloaded status
        public static final byte IDLE          = 0x1;          // The default status
    }
}
