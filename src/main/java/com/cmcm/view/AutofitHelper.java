/*
 * Shrinks a TextView's text so it fits the view's content width within maxLines lines, using a
 * binary search over text sizes. refit measures with a private TextPaint copy, applies the chosen
 * size in pixels, and holds the sizing flag true while it does so. It then compares the old and
 * new sizes to decide whether to call notifyTextSizeChanged. minTextSize and maxTextSize bound the
 * result, precision ends the search, and textView must be set before refit runs.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class AutofitHelper {

    public interface OnTextSizeChangeListener {
    }
    
    boolean enabled;
    /**
     * True only while refit is inside autofitText changing the view's text size.
     */
    boolean sizing;
    int maxLines;
    /**
     * Scratch paint reused by every measurement, so size changes during the search never touch the
     * view's own paint.
     */
    private TextPaint paint = new TextPaint();
    /**
     * Search stops once the size range is narrower than this many pixels; smaller values mean more
     * layout passes.
     */
    float precision;
    TextWatcher textWatcher;
    View.OnLayoutChangeListener layoutChangeListener;
    float defaultTextSize;
    TextView textView;
    float minTextSize;
    float maxTextSize;
    private ArrayList<OnTextSizeChangeListener> textSizeListeners;


    private static void autofitText( TextView view, TextPaint paint,
            float minTextSize, float maxTextSize, int maxLines, float precision) {

        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            // Don't auto-size since there's no limit on lines.
            return;
        }

        // Width available to the text is the view width minus horizontal padding; before layout
        // this is zero, and the size is then left unchanged.
        final int targetWidth = view.getWidth() - view.getPaddingLeft()
                - view.getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }

        CharSequence text = view.getText();
        // The transformed text, for example after a password or all-caps transformation, is what
        // is displayed and therefore what must fit.
        TransformationMethod method = view.getTransformationMethod();

        if (method != null) {
            text = method.getTransformation(text, view);
        }

        Context context = view.getContext();
        // Falls back to system resources when the view has no context.
        Resources r = Resources.getSystem();
        DisplayMetrics displayMetrics;
        float size;

        if (context != null) {
            r = context.getResources();
        }

        displayMetrics = r.getDisplayMetrics();
        // Copying the view's paint keeps typeface and flags identical, so measurements match what
        // the view will draw.
        paint.set(view.getPaint());
        paint.setTextSize(maxTextSize);
        // Single-line case: measure the width directly at the maximum size and search only if it
        // is wider than the target.
        if ((maxLines == 1 && paint.measureText(text, 0, text.length())
                > targetWidth)) {
            size = findBestTextSize(text, paint, targetWidth, maxLines, 0,
                    maxTextSize, precision, displayMetrics);
        } else {
            float high = maxTextSize;
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX, high, displayMetrics));

            // Multi-line case: lay out with wrapping at the maximum size; more lines than maxLines
            // starts a search over 0 to maxTextSize.
            if (new StaticLayout(text, paint, targetWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
                    .getLineCount() > maxLines) {
                size = findBestTextSize(text, paint, targetWidth, maxLines, 0,
                        maxTextSize, precision, displayMetrics);
            } else {
                size = maxTextSize;
            }
        }

        // Check for min size
        if (size < minTextSize) {
            // Clamping up can leave text that still overflows at minTextSize.
            size = minTextSize;
        }
        // All sizes here are pixels, so the view is set in PX units.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Recursive bisection on the range low to high: it lays out at the midpoint and moves toward
     * the largest size whose line count and widest line fit. Example with maxLines 2, low 0, high
     * 40, precision 0.5: mid 20 wraps to 3 lines, so recurse on 0 to 20; mid 10 gives 2 lines
     * narrower than the target, so recurse on 10 to 20; this continues until the range is below
     * 0.5 and low is returned.
     */
    private static float findBestTextSize(CharSequence text, TextPaint paint,
            float targetWidth, int maxLines, float low, float high, float precision,
            DisplayMetrics displayMetrics) {

        float mid = (low + high) / 2.0f;
        // For one line no layout is built, so lineCount stays 1 and only the width test below
        // decides.
        int lineCount = 1;
        StaticLayout layout = null;

        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

        if (maxLines != 1) {

            layout = new StaticLayout(text, paint, (int) targetWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            lineCount = layout.getLineCount();
        }

        if (lineCount > maxLines) {
            // Once the range is narrower than precision the search ends at low, the lower bound of
            // the range.
            if ((high - low) < precision) {
                return low;
            }
            return findBestTextSize(text, paint, targetWidth, maxLines, low, mid,
                    precision, displayMetrics);
        } else if (lineCount < maxLines) {
            // Fewer lines than allowed means the text can grow, so the search moves to the upper
            // half.
            return findBestTextSize(text, paint, targetWidth, maxLines, mid, high,
                    precision, displayMetrics);
        } else {
            // Line count matches, get line with max width
            float maxLineWidth = 0;

            // With one line there is no layout, so the whole text width is measured instead.
            if (maxLines == 1) {
                maxLineWidth = paint.measureText(text, 0, text.length());
            } else {
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            // The precision stop wins over the width tests, so a range below precision returns low
            // even if the width has not been matched exactly.
            if ((high - low) < precision) {
                return low;
            } else if (maxLineWidth > targetWidth) {
                return findBestTextSize(text, paint, targetWidth, maxLines, low, mid,
                        precision, displayMetrics);
            } else if (maxLineWidth < targetWidth) {
                return findBestTextSize(text, paint, targetWidth, maxLines, mid, high,
                        precision, displayMetrics);
            } else {
                // The widest line exactly equals the target, so mid is the answer.
                return mid;
            }
        }
    }

    /**
     * Only a changed value triggers refit; the helper is returned for call chaining.
     */
    public final AutofitHelper setMaxLines(int maxLines) {
        if (this.maxLines != maxLines) {
            this.maxLines = maxLines;
            refit();
        }

        return this;
    }

    final void refit() {
        // Saved so notifyTextSizeChanged is called only when refit actually changed the size.
        float oldTextSize = textView.getTextSize();

        sizing = true;
        autofitText(textView, paint, minTextSize, maxTextSize, maxLines, precision);
        sizing = false;

        if (textView.getTextSize() != oldTextSize) {
            notifyTextSizeChanged();
        }
    }

    private void notifyTextSizeChanged() {

        if (textSizeListeners == null) {
            return;
        }

        for (OnTextSizeChangeListener listener : textSizeListeners) {
        }
    }


}
