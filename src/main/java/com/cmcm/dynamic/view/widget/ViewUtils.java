/*
 * Builds styled, clickable comment and reply text for TextViews, and measures the height of a
 * ListView's laid-out rows. styleComment joins user name, level and content, plus an @-mention for
 * AT_SOMEONE, into one SpannableString. It gives each segment its own Clickable span and listener
 * and draws the level digits as a badge image. styleReply does the same for a "Reply name: "
 * prefix and the content. Both set LinkMovementMethod so the spans receive taps, and Clickable
 * forwards each tap to an optional listener.
 */
package com.cmcm.dynamic.view.widget;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.shorts.utils.Commons;

public class ViewUtils {
    public static void styleComment(@NonNull TextView text, @NonNull CommentBO comment, int color, @Nullable View.OnClickListener listener,
                                    @Nullable View.OnClickListener userClickListener,
                                    @Nullable View.OnClickListener content) {
        // Returns quietly on null despite the annotations, leaving the TextView unchanged.
        if (text == null) {
            return;
        }
        if (comment == null) {
            return;
        }
        text.setTextDirection(View.TEXT_DIRECTION_LTR);

        StyleSpan userNameSpan = new StyleSpan(Typeface.BOLD);

        StyleSpan atUserNameSpan = new StyleSpan(Typeface.BOLD);

        ForegroundColorSpan white = new ForegroundColorSpan(Color.parseColor("#FFFFFFFF"));

        ForegroundColorSpan black = new ForegroundColorSpan(Color.parseColor("#FF333333"));

        ForegroundColorSpan atUserNameForegroundColor = new ForegroundColorSpan(Color.parseColor("#FF6BA4FF"));

        // The badge image is built from the user's level, and the ImageSpan draws it over the
        // level digits in the text.
        ImageSpan badge = new ImageSpan(BloodEyeApplication.getInstance().getApplicationContext(),
                Commons.createLevelBadge(comment.userLevel), ImageSpan.ALIGN_BASELINE);

        if (comment.type == CommentBO.CommentType.AT_CONTENT) {

            // Example: name "Ann", level 12, content "hi" gives "Ann 12  hi"; [0,6) taps go to
            // listener, [6,10) to content, [0,4) is bold, and the badge covers "12" at [4,6).
            String userNameString = comment.userName + " ";
            String userLevelString = comment.userLevel + "";
            String contentString = "  " + comment.content;

            String commentString = userNameString + userLevelString + contentString;

            SpannableString spannableString = new SpannableString(commentString);

            Clickable ca = new Clickable(listener);
            spannableString.setSpan(ca, 0, (userNameString + userLevelString).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            Clickable cb = new Clickable(content);
            spannableString.setSpan(cb, (userNameString + userLevelString).length(), commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // 2 selects dark grey and 1 white; any other value keeps the TextView's own text
            // color.
            if (color == 2) {
                spannableString.setSpan(black, 0, commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (color == 1) {
                spannableString.setSpan(white, 0, commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            spannableString.setSpan(userNameSpan, 0, userNameString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(badge, userNameString.length(),
                    (userNameString + userLevelString).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            text.setText(spannableString);

        } else if (comment.type == CommentBO.CommentType.AT_SOMEONE) {

            String userNameString = comment.userName + " ";
            String userLevelString = comment.userLevel + "";
            // With mention "Bob" the text is "Ann 12  @Bob  hi": [6,14) is bold blue and tapped to
            // userClickListener, and the content starts at 14.
            String atUserNameString = "  @" + comment.atUserName + "  ";
            String contentString = comment.content;

            String commentString = userNameString + userLevelString + atUserNameString + contentString;

            SpannableString spannableString = new SpannableString(commentString);

            Clickable ca = new Clickable(listener);
            spannableString.setSpan(ca, 0, (userNameString + userLevelString).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            Clickable atClickListener = new Clickable(userClickListener);
            spannableString.setSpan(atClickListener, (userNameString + userLevelString).length(), (userNameString + userLevelString + atUserNameString).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            Clickable cb = new Clickable(content);
            spannableString.setSpan(cb, (userNameString + userLevelString + atUserNameString).length(), commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            if (color == 2) {
                spannableString.setSpan(black, 0, commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (color == 1) {
                spannableString.setSpan(white, 0, commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            spannableString.setSpan(userNameSpan, 0, userNameString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(atUserNameSpan,
                    (userNameString + userLevelString).length(),
                    (userNameString + userLevelString + atUserNameString).length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(badge, userNameString.length(),
                    (userNameString + userLevelString).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(atUserNameForegroundColor,
                    (userNameString + userLevelString).length(),
                    (userNameString + userLevelString + atUserNameString).length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setText(spannableString);
        }

        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void styleReply(@NonNull TextView text, @NonNull CommentBO comment, @Nullable View.OnClickListener listener,
                                  View.OnClickListener content) {

        // Example: atUserName "Bob", content "ok" gives "Reply Bob: ok"; [0,11) is bold and tapped
        // to content, and [11,13) is tapped to listener.
        text.setTextDirection(View.TEXT_DIRECTION_LTR);

        ForegroundColorSpan white = new ForegroundColorSpan(Color.parseColor("#FFFFFFFF"));

        ForegroundColorSpan black = new ForegroundColorSpan(Color.parseColor("#FF333333"));

        String Reply = "Reply " + comment.atUserName + ": ";
        String commentString;
        if (!TextUtils.isEmpty(comment.atUserName)) {
            commentString = Reply + comment.content;
        } else {
            commentString = comment.content;
            // Without a mention the prefix becomes a single space, so its length 1 marks where the
            // listener span starts, and no bold is applied.
            Reply = " ";
        }


        SpannableString spannableString = new SpannableString(commentString);

        Clickable cb = new Clickable(listener);

        if (!commentString.isEmpty()) {
            spannableString.setSpan(cb, Reply.length(), commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        Clickable ca = new Clickable(content);

        if (!commentString.isEmpty()) {
            spannableString.setSpan(ca, 0, Reply.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        spannableString.setSpan(black, 0, commentString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if (!TextUtils.isEmpty(comment.atUserName)) {
            StyleSpan b = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(b, 0, Reply.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        text.setText(spannableString);

        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A null listener makes a tap do nothing. Overriding updateDrawState without calling super
     * only turns off the underline and skips the default link color, so the text keeps the colors
     * set by other spans.
     */
    public static class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener listener;

        public Clickable(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onClick(view);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }


    /**
     * Sums only the children currently laid out, not every adapter item; dividers are counted
     * between them. Three 100 px children with 2 px dividers give 304. With no children the result
     * is 0.
     */
    public static int measureListViewHeight(ListView listView) {
        // A null adapter returns 0 even if children exist.
        ListAdapter adapter = listView.getAdapter();

        int totalHeight = 0;

        if (adapter == null) {
            return totalHeight;
        }

        // Uses measured heights, so the children must already have been measured.
        for (int index = 0; index < listView.getChildCount(); index++) {
            View view = listView.getChildAt(index);
            totalHeight = totalHeight + view.getMeasuredHeight();
        }

        int divider = listView.getDividerHeight();

        return totalHeight + Math.max(0, listView.getChildCount()-1) * divider;
    }
}
