/*
 * Shows filter entries as a list of cover images with names and a colour mask, and turns a
 * press-and-hold on a cover into play and stop requests for that filter. On ACTION_DOWN,
 * updateScaleState enlarges the cover, tints its mask with the entry's colour and records the
 * pressed position; after 200 ms the callback's playFilter runs if that item is still pressed. On
 * release or cancel, the cover shrinks back, the pending play is dropped and stopFilter is called.
 * m_selectPosition is the state shared by the touch listener, the delayed runnable and the
 * animation listener; it holds the one pressed item, or -1 when none is pressed.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class FilterRecyclerViewAdapter extends RecyclerView.Adapter<FilterRecyclerViewAdapter.ViewHolder> {
    private List<FilterEffectConfig.FilterEffectConfigInfo> m_data_list;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout mCoverLayout;
        ImageView mImageView;
        TextView mTextView;
        View mMaskView;
        public ViewHolder(View view ) {
            super(view);
            mCoverLayout = (FrameLayout) view.findViewById(R.id.fl_cover);
            mImageView = (ImageView) view.findViewById(R.id.image_view);
            mTextView = (TextView) view.findViewById(R.id.text_view);
            mMaskView = view.findViewById(R.id.maskView);
        }
    }

    /**
     * Replaces the adapter's contents with a copy of the given list's elements, so later adds or
     * removes on the caller's list do not reach the adapter; null leaves the adapter empty, and
     * notifyDataSetChanged rebinds every visible row.
     */
    public void setData(List<FilterEffectConfig.FilterEffectConfigInfo> infoList)
    {
        m_data_list.clear();
        if(infoList != null)
        {
            m_data_list.addAll(infoList);
        }
        notifyDataSetChanged();
    }

    /**
     * Only one item can be held at a time: ACTION_DOWN starts a press only while this is -1, so a
     * second touch on another cover is ignored until the first is released.
     */
    private int m_selectPosition = -1;
    private Context m_context;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter; it runs
     * the delayed playFilter, and removeCallbacksAndMessages(null) on release drops that pending
     * runnable.
     */
    private Handler mHandler = new Handler();

    public interface Callback {
        void playFilter(FilterEffectConfig.FilterEffectConfigInfo filter,int position);
        void stopFilter(FilterEffectConfig.FilterEffectConfigInfo filter,int position);
    }


    private Callback mCallback;

    public FilterRecyclerViewAdapter(Context context) {
        m_context = context;
        m_data_list = new ArrayList<FilterEffectConfig.FilterEffectConfigInfo>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nv_filter_fx_list_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Guards against binding a position past the end of the list, which would otherwise throw
        // on get.
        if(position >= m_data_list.size())
            return;

        holder.mTextView.setText(m_data_list.get(position).name);
        holder.mImageView.setImageResource(m_data_list.get(position).coverResId);
        holder.mImageView.setDrawingCacheEnabled(true);
        ((GradientDrawable)holder.mMaskView.getBackground()).setColor(ContextCompat.getColor(m_context, R.color.nv_colorTranslucent));

        // Each bind first resets the mask to the translucent colour, so a recycled holder does not
        // keep the tint from an earlier press.
        holder.mCoverLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on ACTION_DOWN claims the gesture so the UP or CANCEL for
                        // it comes back to this listener; when a press is already active the event
                        // falls through to return false.
                        if (m_selectPosition == -1) {
                            updateScaleState(holder, true);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecks that this holder is still the pressed item when the
                                    // 200 ms delay ends, so a release that raced the delay or a
                                    // change in adapter position does not start the filter.
                                    if (holder.getAdapterPosition() == m_selectPosition && mCallback != null) {
                                        mCallback.playFilter(m_data_list.get(holder.getAdapterPosition()),holder.getAdapterPosition());
                                    }
                                }
                            }, 200);
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only the pressed item reacts to UP or CANCEL. stopFilter is called even
                        // when the release came before the 200 ms play ran.
                        if (holder.getAdapterPosition() == m_selectPosition) {
                            updateScaleState(holder, false);
                            mHandler.removeCallbacksAndMessages(null);
                            if (mCallback != null) {
                                mCallback.stopFilter(m_data_list.get(holder.getAdapterPosition()),holder.getAdapterPosition());
                            }
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * With inScale true, records the holder as selected, grows the cover from 1.0 to 1.2 over 300
     * ms and tints the mask with the entry's colour. With false, clears the selection and shrinks
     * it back over 250 ms. setFillAfter keeps the end scale once each animation finishes.
     */
    private void updateScaleState(final ViewHolder holder, boolean inScale)
    {
        if (inScale) {
            m_selectPosition = holder.getAdapterPosition();
            // The pivot values are the cover's own pivot in pixels, by default its centre, so the
            // cover grows in place rather than from a corner.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                    holder.mCoverLayout.getPivotX(), holder.mCoverLayout.getPivotY());
            scaleAnimation.setDuration(300);
            scaleAnimation.setFillAfter(true);
            // Stops any shrink still running on this cover so the grow starts from a known state.
            holder.mCoverLayout.clearAnimation();
            holder.mCoverLayout.startAnimation(scaleAnimation);
            ((GradientDrawable)holder.mMaskView.getBackground().mutate()).setColor(m_data_list.get(holder.getAdapterPosition()).color);
        }
        else
        {
            m_selectPosition = -1;
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
                    holder.mCoverLayout.getPivotX(), holder.mCoverLayout.getPivotY());
            scaleAnimation.setDuration(250);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                // Captures the position when the shrink starts. If the same item is pressed again
                // within the 250 ms, m_selectPosition equals it again when the animation ends, and
                // the new tint is kept instead of being reset.
                int position = holder.getAdapterPosition();
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (position != m_selectPosition) {
                        ((GradientDrawable) holder.mMaskView.getBackground()).setColor(ContextCompat.getColor(m_context, R.color.nv_colorTranslucent));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            holder.mCoverLayout.clearAnimation();
            holder.mCoverLayout.startAnimation(scaleAnimation);


        }

    }

    @Override
    public int getItemCount() {
        return m_data_list.size();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
