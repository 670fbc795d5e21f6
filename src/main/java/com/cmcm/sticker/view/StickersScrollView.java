/*
 * Wraps a StickersLayout row in a HorizontalScrollView without scroll bars and gives the row a
 * fixed height from resources. Most public methods forward to the inner layout; fadeOut and
 * scrollAndStagger animate the panel and its cells. getStickerScrollX and scrollAndStagger
 * together let the scroll position be saved and restored, and isBusy scans the cells for a
 * download in progress or a failed one.
 */
package com.cmcm.sticker.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;

import java.util.List;

public class StickersScrollView extends ViewGroup {
    private static final String TAG = StickersScrollView.class.getCanonicalName();
    private Context context = null;

    private HorizontalScrollView scrollView = null;
    private StickersLayout layout = null;

    private int layoutPadding;
    private int verticalPadding;
    private int itemWidth;
    private int itemHeight;                         // Height of child view
    private int backgroundColor;                    // Background color

    public StickersScrollView(Context context) {
        this(context, null);
    }

    public StickersScrollView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public StickersScrollView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);

        this.context = context;
        // With a null context no children are made, so the forwarding methods below need a
        // non-null context.
        if(this.context != null) {
            Resources res = getResources();
            layoutPadding = (int)res.getDimension(R.dimen.padding_10);
            verticalPadding = (int)res.getDimension(R.dimen.padding_14);
            itemWidth = (int)res.getDimension(R.dimen.size_88);
            itemHeight = (int)res.getDimension(R.dimen.size_60);
            backgroundColor = res.getColor(R.color.bg_stickers_scroll);

            // add scroll view
            if(null != context) {
                scrollView = new HorizontalScrollView(context);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setBackgroundColor(backgroundColor);
                // Vertical padding goes on the scroller, so the cells sit between two bands of the
                // background colour.
                scrollView.setPadding(0, verticalPadding, 0, verticalPadding);
                scrollView.setAlpha(1.0f);
                LayoutParams scrollViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(scrollView, scrollViewLayoutParams);

                layout = new StickersLayout(context);
                // This view padding is separate from StickersLayout's own paddingStart field,
                // which its onLayout uses for cell positions.
                layout.setPadding(layoutPadding, 0, 0, 0);
                LayoutParams layoutLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                scrollView.addView(layout, layoutLayoutParams);
            }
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
        int childW = desireW;
        // Children are measured with the resource row height, not the height offered to this view.
        int childH = itemHeight;

        // measure layout
        int specW = MeasureSpec.makeMeasureSpec(desireW, widthMode);
        int specH = MeasureSpec.makeMeasureSpec(childH, heightMode);
        measureChild(scrollView, specW, specH);

        // The row's width is left UNSPECIFIED so it can grow past this view and be scrolled.
        specW = MeasureSpec.makeMeasureSpec(childW, MeasureSpec.UNSPECIFIED);
        specH = MeasureSpec.makeMeasureSpec(childH, heightMode);
        measureChild(layout, specW, specH);

        // Own measured size
        int selfW = width;
        int selfH = height;
        if(MeasureSpec.EXACTLY != widthMode) {
            selfW = desireW;
        }
        if(MeasureSpec.EXACTLY != heightMode) {
            selfH = desireH;
        }
        setMeasuredDimension(selfW, selfH);

        new StringBuilder("childWidth : ").append(desireW).append(", childHeight : ").append(childH);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int selfW = getMeasuredWidth();
        int selfH = getMeasuredHeight();

        int spaceL = 0;
        int spaceT = 0;
        int childW = selfW;
        int childH = selfH;
        // Only the scroller is placed here, filling this view; the scroller places the row inside
        // it.
        scrollView.layout(spaceL, spaceT, spaceL + childW, spaceT + childH);
    }

    public void setStickersList(List<StickersItem> list){
        layout.setStickersList(list);
    }

    public void setGridChildViewVisibility(int visibility){
        layout.setGridChildViewVisibility(visibility);
    }

    public void setOnClickStickersItemListener(StickersLayout.OnClickStickerItemListener listener){
        layout.setOnClickItemListener(listener);
    }

    /**
     * Fades the whole panel over 150 ms and calls the listener at the end; fillAfter is left
     * unset, so the panel draws opaque again afterwards unless hidden from the listener.
     */
    public final void fadeOut(final OnAnimationOutListener listener) {
        final AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(150L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(null != listener){
                    listener.onAnimationOut();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    public final void scrollAndStagger(final float scrollX){
        // Deferred through MainThreadHandler.post, so child widths are read when the work runs
        // rather than at the call.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo((int)scrollX, 0);

                setGridChildViewVisibility(VISIBLE);

                // Slide the items in view in from the right, one after another
                final int count = layout.getChildCount();
                if(count > 0){
                    // Cell pitch is taken from the first cell, e.g. 60 px cells with an 8 px gap
                    // give 68.
                    float itemSpace = layout.getChildAt(0).getMeasuredWidth() + layout.itemSpacing;
                    int first = 0;
                    // With scrollX 340 and pitch 68, first = floor(5) = 5; a 1080 px screen gives
                    // last = ceil(1420 / 68) = 21, capped at count, so cells 5 to 20 animate.
                    int firstVisible = (int)Math.floor(scrollX / itemSpace);
                    if(firstVisible >= 0){
                        first = firstVisible;
                    }
                    int last = Math.min(count, (int)Math.ceil((scrollX + layout.screenWidth) / itemSpace));
                    for(int i = first; i < last; i++){
                        View child = layout.getChildAt(i);
                        if(GONE != child.getVisibility()){
                            // Each cell starts screenWidth pixels right of its place and slides
                            // back to it with no vertical move.
                            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, layout.screenWidth,
                                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f);
                            animation.setDuration(200L);
                            // Starts are staggered 40 ms apart, so the fifth animated cell begins
                            // 160 ms after the first.
                            animation.setStartOffset((long)((i - first) * 40f));
                            child.startAnimation(animation);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when the scroller was never created; pass the value to scrollAndStagger to restore
     * the position.
     */
    public float getStickerScrollX(){
        if(null != scrollView){
            return scrollView.getScrollX();
        }
        return 0;
    }

    public void setSelectedView(String localId){
        layout.setSelected(localId);
    }

    public String getSelectedId(){
        if (null != layout){
            return layout.getSelected();
        }
        // "0" matches StickersLayout.getSelected's value for no selection.
        return "0";
    }

    /**
     * Checks whether a sticker is downloading or failed to download
     * @return true if busy otherwise false
     */
    public final boolean isBusy(){
        if(null != layout){
            final int count = layout.getChildCount();
            for(int i = 0; i < count; i++){
                View view = layout.getChildAt(i);
                if(null == view){
                    continue;
                }
                // Only StickersItemView cells carry a status; any other child is skipped, and the
                // scan stops at the first busy cell.
                if(!(view instanceof StickersItemView)){
                    continue;
                }
                StickersItemView pView = (StickersItemView)view;
                if(pView.getStatus() == StickersItemView.StickersStatus.DOWNLOADING) {
                    return true;
                }
                if(pView.getStatus() == StickersItemView.StickersStatus.FAILED) {
                    return true;
                }
            }

        }
        return false;
    }

    public interface OnAnimationOutListener{
        void onAnimationOut();
    }
}
