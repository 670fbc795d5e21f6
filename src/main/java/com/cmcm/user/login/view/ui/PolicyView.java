/*
 * A TextView that, once inflated, rewrites the link spans in its text so links show bold, colored
 * and without underline, then handles link taps through a movement method that absorbs exceptions.
 * replaceUrlSpans copies the text into a SpannableString, swaps each URLSpan for a
 * URLSpanNoUnderline over the same range, adds color and bold spans, and sets the result back.
 * Clicking a link runs the normal URLSpan click and then repeats the replacement on the clicked
 * view.
 */
package com.cmcm.user.login.view.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class PolicyView extends TextView {
    public PolicyView(Context context) {
        super(context);
    }

    public PolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PolicyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after inflation, so the text from the layout XML is already set.
        replaceUrlSpans(this);

        setMovementMethod(new SafeLinkMovementMethod());    // 防止异常
    }

    /**
     * 禁用url下划线
     */
    private void replaceUrlSpans(TextView content) {
        if (content == null) {
            return;
        }

        SpannableString s = new SpannableString(content.getText());

        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Start and end are read before removal, because a removed span no longer has a
            // position in the text.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
            // 0xFF000000 is opaque black in ARGB form.
            s.setSpan(new ForegroundColorSpan(0xFF000000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        content.setText(s);
    }


    final class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);

            if (widget instanceof TextView) {
                replaceUrlSpans((TextView) widget);
            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            // Drops the underline the base span draws and sets the link color from the
            // registe_policy_url_color resource.
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.registe_policy_url_color));
        }
    }


    final class SafeLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView textView, Spannable buffer, MotionEvent event) {
            try {
                // Any exception from touch handling, including one from a link's onClick, is
                // caught and the event is reported as handled.
                return super.onTouchEvent(textView, buffer, event);
            } catch (Exception e) {
                return true;
            }
        }
    }
}
