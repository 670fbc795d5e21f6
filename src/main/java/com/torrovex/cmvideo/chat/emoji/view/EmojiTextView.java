/*
 * TextView that repaints the PrerogativeBean held in its tag with a color animated across three
 * resource colors. It also puts a level badge in front and swaps a placeholder word for an image
 * fetched from a URL. The animator is built only when attributes are given, so with the
 * Context-only constructor startColorAnimation and stopColorAnimation do nothing. Once started,
 * every frame rebuilds the whole text from the tag. Detaching from the window cancels the
 * animation.
 */
package com.torrovex.cmvideo.chat.emoji.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CenteredImageSpan;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class EmojiTextView extends TextView {

    /**
     * Display data read from the view's tag on each frame. headText is the leading part of text,
     * shown in highlightColor. iconRes is the badge, imageUrl is the image for the placeholder,
     * and isGift picks which placeholder word is searched for.
     */
    public static class PrerogativeBean {
        String text;
        String headText;
        String imageUrl;
        int iconRes;
        boolean isGift;
        int highlightColor;

        public PrerogativeBean(String text, String headText, int iconRes, String giftUrl, boolean isGift) {
            this.text = text;
            this.headText = headText;
            this.iconRes = iconRes;
            this.imageUrl = giftUrl;
            this.isGift = isGift;
            highlightColor = 0xffd7b6ff;
        }
    }

    private int imageWidth;
    private int imageHeight;

    private ValueAnimator colorAnimator;

    public EmojiTextView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Returning here leaves colorAnimator null.
        if (null == attrs || null == context) {
            return;
        }
        // The styled attributes are obtained and recycled at once; no value is read from them.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EmojiTextView, 0, 0);
        if (typedArray != null) {
            typedArray.recycle();
        }

        Integer firstColor = getResources().getColor(R.color.prerogative_first);
        Integer secondColor = getResources().getColor(R.color.prerogative_second);
        Integer thirdColor = getResources().getColor(R.color.prerogative_third);

        // ArgbEvaluator blends the packed colors channel by channel. The colors are boxed because
        // ofObject takes objects.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), firstColor, secondColor, thirdColor);

        colorAnimator.setInterpolator(new LinearInterpolator());
        // One pass from the first to the third color takes 2000 ms. RESTART then jumps back to the
        // first color, and the cycle repeats forever.
        colorAnimator.setDuration(2000);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int argbColor = (Integer) animation.getAnimatedValue();
                final EmojiTextView textView = EmojiTextView.this;
                // The tag is cast, so it must be a PrerogativeBean or null. A null tag or empty
                // text leaves the view unchanged for this frame.
                PrerogativeBean o = (PrerogativeBean) textView.getTag();
                if (o == null || TextUtils.isEmpty(o.text)) {
                    return;
                }
                SpannableString spannableString = new SpannableString(o.text);
                String headStr = o.headText;
                if (!TextUtils.isEmpty(headStr)) {
                    // Example: headText "Tom: " and text "Tom: hi" give 0..5 in the fixed
                    // highlight color and 5..7 in the current animated color.
                    spannableString.setSpan(new ForegroundColorSpan(o.highlightColor), 0, headStr.length(), Spannable
                            .SPAN_INCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(argbColor), headStr.length(), o.text.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    spannableString.setSpan(new ForegroundColorSpan(argbColor), 0, o.text.length(), Spannable
                            .SPAN_INCLUSIVE_INCLUSIVE);
                }
                textView.setText(spannableString);

                // 加载message徽章
                int iconRes = o.iconRes;

                // The text is read back after the first setText, so the badge step builds on the
                // colored spans just applied.
                CharSequence oldText = textView.getText();
                if (oldText == null) {
                    oldText = "";
                }

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // The badge covers only the first of the two non-breaking spaces (span 0..1),
                // which leaves the second as a gap before the text.
                ssb.append("\u00A0\u00A0"); // 点位
                ssb.append(oldText);

                Bitmap badgeBitmap = Commons.createLevelBadge(iconRes);
                ImageSpan imageSpan = new ImageSpan(BloodEyeApplication.getInstance().getApplicationContext(), badgeBitmap, ImageSpan.ALIGN_BASELINE);
                ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(ssb);

                // 异步加载 礼物图标
                final String url = o.imageUrl;
                boolean isGift = o.isGift;
                if (!TextUtils.isEmpty(url)) {
                    // The search runs on text that already has the two-space prefix, so indexOf
                    // gives the shifted offset directly. A missing word gives -1, and then no
                    // image is loaded.
                    final SpannableString ss = new SpannableString(textView.getText());
                    final int start;
                    final int end;
                    if (isGift) {
                        final String GIFT_ICON = "gift_image";
                        start = ss.toString().indexOf(GIFT_ICON);
                        end = start + GIFT_ICON.length();
                    } else {
                        final String GIFT_NAME = "gift_name";
                        start = ss.toString().indexOf(GIFT_NAME);
                        end = start + GIFT_NAME.length();
                    }

                    int textSize = (int) textView.getTextSize();
                    if (start >= 0) {
                        // The bitmap is requested square at the current text size. This runs
                        // inside the animator update, so a load is started on every frame in which
                        // the placeholder is found.
                        Commons.loadScaledBitmap(url, new ImageSize(textSize, textSize), false, new Commons
                                .preloadImageCallback
                                () {
                            @Override
                            public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                                CenteredImageSpan imageSpanR =
                                        new CenteredImageSpan(BloodEyeApplication.getInstance(), loadedImage);

                                //为了将礼物图标的大小和前面的文字大小一致
                                ss.setSpan(imageSpanR, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                // The image goes into ss, the snapshot taken when the load was
                                // requested, so that frame's colors show until the next tick
                                // replaces the text.
                                textView.setText(ss);
                            }

                            @Override
                            public void onFailed(String imageUri, View view, FailReason failReason) {

                            }
                        });
                    }
                }
            }
        });
        colorAnimator.setRepeatMode(ValueAnimator.RESTART);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public final void stopColorAnimation() {
        if (colorAnimator != null && colorAnimator.isRunning()) {
            colorAnimator.cancel();
        }
    }

    public final void startColorAnimation() {
        if (colorAnimator != null && !colorAnimator.isRunning()) {
            colorAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopColorAnimation();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
