/*
 * Makes ClickableSpans inside a TextView respond to touches. A touch point is mapped to a
 * character offset through the widget's Layout. A press highlights the span under the finger and a
 * release fires its onClick. Touches that miss every span clear the selection and are left
 * unconsumed.
 */
package com.torrovex.cmvideo.chat.translate;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends BaseMovementMethod {
    private static ClickableMovementMethod instance;

    /**
     * Gets the single instance of this class.  If there isn't yet one,
     * creates it.
     */
    public static ClickableMovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates: the padding offset is subtracted and
            // the scroll offset added, so touches stay accurate when the text is padded or
            // scrolled.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds spans covering the single offset; when spans overlap, only the first returned
            // one is highlighted or clicked.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                                           buffer.getSpanStart(link[0]),
                                           buffer.getSpanEnd(link[0]));
                }
                // Consuming both the press and the release keeps the click paired with the
                // highlight from the earlier press.
                return true;
            }
            else {
                // Returning false after clearing the selection lets the TextView handle touches
                // outside links, and every action other than down or up, in its normal way.
                Selection.removeSelection(buffer);
            }
        }

        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        // Clears any selection left on the text when the method is attached, so no link starts
        // highlighted.
        Selection.removeSelection(text);
    }
}
