/*
 * Wraps a horizontal recording progress bar and a time-hint label, inflated from a layout, inside
 * a percent-based frame. Progress reads and writes go straight to the inner ProgressBar. The
 * public separator lists and the indicator are never filled by this class. It only counts the
 * separator views and detaches the indicator.
 */
package com.cmcm.shortvideo.view.ui;

import android.content.Context;
import android.support.percent.PercentFrameLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.shorts.R;

import java.util.ArrayList;

public class RecProgressBar extends PercentFrameLayout {
    public RecProgressBar(Context context) {
        super(context);
        init(context);
    }

    public RecProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Context context;
    public ArrayList<ImageView> separatorViews = new ArrayList<ImageView>();
    public ArrayList<Integer> separatorPositions = new ArrayList<Integer>();
    public ProgressBar progressBar;
    public ImageView indicator;
    private ViewGroup rootView;
    private TextView timeHintText;
    private int threshold;

    private void init(Context context) {
        this.context = context;
        // Inflating with this view as the root attaches the layout and returns this view, so
        // rootView is the bar itself.
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_rec_progress, this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.horizontal_progressbar);
        // Replaces the layout's progress drawable with the rec_progress drawable.
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.rec_progress));
        timeHintText = (TextView) rootView.findViewById(R.id.txt_time_hint);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Does nothing when no indicator is set. Clearing the field makes a repeated call skip
     * removeView.
     */
    public final void removeIndicator() {
        if (indicator != null) {
            removeView(indicator);
            indicator = null;
        }
    }

    public int getSeparatorViewNum() {
        return separatorViews.size();
    }

    /**
     * ProgressBar clamps values to the range 0 to getMaxProgress.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public int getMaxProgress() {
        return progressBar.getMax();
    }
}
