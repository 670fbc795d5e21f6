/*
 * Lays out a single row of StickersItemView cells for a horizontal scroller. setStickersList
 * rebuilds the cells from a list of StickersItem and starts each in idle or download state,
 * onMeasure offers every cell a square as tall as the row, and onLayout places them left to right
 * with a fixed gap. setSelected and getSelected map between a sticker id and the cell in SELECTED
 * state; clicks go to one listener, cleared on detach.
 */
package com.cmcm.sticker.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

import java.util.List;

/**
 * StickersView grid layout container
 */
public class StickersLayout extends ViewGroup {
    private static final String TAG = StickersLayout.class.getCanonicalName();

    private Context context = null;
    private OnClickStickerItemListener clickListener = null;

    /**
     * Left inset before the first cell, used in onLayout and added to the measured width in
     * onMeasure.
     */
    private int paddingStart;                          // Layout paddings
    /**
     * Package-visible, like screenWidth, so StickersScrollView can work out cell positions for its
     * slide-in animation.
     */
    int itemSpacing;                        // item space
    int screenWidth;

    public StickersLayout(Context context) {
        super(context, null, 0);
        this.context = context;
        if (this.context != null) {
            Resources res = getResources();
            itemSpacing = (int) res.getDimension(R.dimen.spacing_8);
            paddingStart = (int) res.getDimension(R.dimen.padding_10);
            screenWidth = DimenUtils.getScreenWidth();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int desireW = Math.max(getSuggestedMinimumWidth(), width);
        int desireH = Math.max(getSuggestedMinimumHeight(), height);

        float realWidth = 0;

        for(int i = 0; i < getChildCount(); i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                // Both sides come from desireH, so each cell is offered a square the height of the
                // row.
                int viewWidth  = desireH;
                int viewHeight = desireH;
                int viewWidthSpec  = MeasureSpec.makeMeasureSpec(viewWidth, widthMode);
                int viewHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, heightMode);
                measureChild(childView, viewWidthSpec, viewHeightSpec);
                // One cell plus one gap per visible child, e.g. 5 cells of 60 with gaps of 8 give
                // 340.
                realWidth += desireH + itemSpacing;
            }
        }

        // The row is never narrower than the screen width read at construction, and paddingStart
        // is added once on top.
        int realWidth2 = (int)Math.max(Math.max(desireW, realWidth), screenWidth);
        int selfWidth = width;
        int selfHeight = height;
        if(MeasureSpec.EXACTLY != widthMode) {
            selfWidth = realWidth2 + paddingStart;
        }

        if(MeasureSpec.EXACTLY != heightMode) {
            selfHeight = desireH;
        }

        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout child view
        for(int i = 0; i < getChildCount(); i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                int itemW = childView.getMeasuredWidth();
                int itemH = childView.getMeasuredHeight();
                int space = itemSpacing + itemW;
                // The x position comes from the index i, so a GONE child still keeps its slot;
                // with cells of 60 and a gap of 8, child 2 starts at paddingStart + 136.
                int spaceL = paddingStart + space * i;
                int spaceT = 0;
                childView.layout(spaceL, spaceT, spaceL + itemW, spaceT + itemH);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clickListener = null;
        super.onDetachedFromWindow();
    }

    public void setStickersList(List<StickersItem> allStickers){
        // Old cells are removed first, so a null or empty list leaves the row empty.
        removeAllViews();

        if(null == allStickers){
            return;
        }
        if(allStickers.isEmpty()){
            return;
        }

        for (final StickersItem item : allStickers) {
            StickersItemView view = new StickersItemView(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);
            view.setupView(item);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is read at click time, so a listener set after the list still gets
                    // clicks, and none is called once detach has cleared it.
                    if(null != clickListener){
                        clickListener.onStickerClick(view);
                    }
                }
            });

            // Downloaded stickers and the empty item start idle, others show the download icon
            boolean isIdle = StickerManager.getInstance().isStickerDownloaded(item.bean) || "0".equals(item.stickerId);
            view.setStatus(isIdle ? StickersItemView.StickersStatus.IDLE : StickersItemView.StickersStatus.DOWNLOAD);
            addView(view);
        }
    }

    public void setGridChildViewVisibility(int visibility){
        int count = getChildCount();
        if(count <= 0){
            return;
        }
        for(int i = 0; i < count; i++){
            View view = getChildAt(i);
            if(null == view){
                continue;
            }
            view.setVisibility(visibility);
        }
    }

    public void setOnClickItemListener(OnClickStickerItemListener listener){
        clickListener = listener;
    }

    /**
     * Selects each cell whose id equals localId and returns any other SELECTED cell to IDLE; cells
     * in download states stay as they are.
     */
    public void setSelected(String localId){
        final int count = getChildCount();
        for(int i = 0; i < count; i++){
            View view = getChildAt(i);
            if(null == view){
                continue;
            }
            if(!(view instanceof StickersItemView)){
                continue;
            }
            StickersItemView pView = (StickersItemView)view;
            StickersItem item = pView.getData();
            if(item.stickerId.equals(localId)){
                pView.setStatus(StickersItemView.StickersStatus.SELECTED);
            }else {
                if(StickersItemView.StickersStatus.SELECTED == pView.getStatus()){
                    pView.setStatus(StickersItemView.StickersStatus.IDLE);
                }
            }
        }
    }

    /**
     * Get selected id
     * @return id
     */
    public String getSelected(){
        // "0" is the clear item's id, so no selection reads the same as the clear item being
        // chosen.
        String localId = "0";

        final int count = getChildCount();
        for(int i = 0; i < count; i++){
            View view = getChildAt(i);
            if(null == view){
                continue;
            }
            if(!(view instanceof StickersItemView)){
                continue;
            }
            StickersItemView pView = (StickersItemView)view;
            StickersItem item = pView.getData();
            // The first SELECTED cell in child order wins.
            if(pView.getStatus() == StickersItemView.StickersStatus.SELECTED){
                return item.stickerId;
            }
        }

        return localId;
    }

    public interface OnClickStickerItemListener{
        void onStickerClick(View view);
    }
}
