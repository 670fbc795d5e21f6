package com.cmcm.shortvideo.compile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralviria.recordlib.service.model.base.MediaSection;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar over the compile preview: one segment per section, as long as its share of the total
 * duration, with a small gap between segments; the selected section is drawn in its own colour.
 */
public class ShortCompileTopProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> durations = new ArrayList<>();
    private long total;
    private int selected = -1;
    private final int gap;

    public ShortCompileTopProgressBar(Context context) {
        this(context, null);
    }

    public ShortCompileTopProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortCompileTopProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gap = (int) (2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Takes the sections' lengths and their total (both in nanoseconds); redraw asks for an
     * immediate redraw.
     */
    public void updateSections(ArrayList<MediaSection> sections, boolean redraw, Long totalDuration) {
        durations.clear();
        if (sections != null) {
            for (MediaSection section : sections) {
                durations.add(section.getVideoMaxTime());
            }
        }
        total = totalDuration == null ? 0 : totalDuration;
        if (selected >= durations.size()) {
            selected = durations.size() - 1;
        }
        if (redraw) {
            invalidate();
        }
    }

    public void setSelectedSection(int index) {
        selected = index;
        invalidate();
    }

    /** The sections were reordered (already in their new order); the moved one is selected. */
    public void moveSection(ArrayList<MediaSection> sections, int fromPosition, int toPosition) {
        updateSections(sections, false, total);
        setSelectedSection(toPosition);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (total <= 0 || durations.isEmpty()) {
            return;
        }
        int width = getWidth() - gap * (durations.size() - 1);
        float left = 0;
        for (int i = 0; i < durations.size(); i++) {
            float w = width * (float) durations.get(i) / total;
            paint.setColor(i == selected ? Color.parseColor("#FFFFD500") : Color.parseColor("#B3FFFFFF"));
            canvas.drawRect(left, 0, left + w, getHeight(), paint);
            left += w + gap;
        }
    }
}
