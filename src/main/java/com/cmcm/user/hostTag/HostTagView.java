/*
 * Builds tag chips as TextViews with rounded GradientDrawable backgrounds, colored from each tag's
 * hex color. The static fillTagGroup lays out small, non-clickable chips that fit within a given
 * width. addTagView makes larger clickable chips in a filled or outlined style and records each
 * one's position. onClick looks up the clicked view's recorded position and passes it to the
 * listener. Callers that redraw must clear the group and reset viewCount first, so positions
 * restart at zero.
 */
package com.cmcm.user.hostTag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.hostTag.model.TagModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostTagView implements View.OnClickListener {
    /**
     * Must be set before any chip is clicked, because onClick calls it without a null check.
     */
    HostTagAllListCallBack listener; // 标签层中 点击监听事件
    /**
     * The next position to hand out, which grows by one only for chips actually added.
     */
    int viewCount = 0;
    /**
     * Maps each chip view to the position it was given when added.
     */
    private Map<View, Integer> viewPositions = new HashMap<>();

    /**
     * width is the room available in pixels; a zero width, a null group or an empty or null list
     * adds nothing.
     */
    public static void fillTagGroup(ArrayList<TagModel> arrayList, ViewGroup viewGroup, Context context, int width) {
        if (arrayList != null && arrayList.size() > 0 && viewGroup != null && width != 0) {
            int allTagViewWidth = 0;
            for (int i = 0; i < arrayList.size(); i++) {
                TagModel tagModel = arrayList.get(i);
                // A null tag, an empty color or an empty tag id ends the whole loop, so the tags
                // after it are not added either.
                if (tagModel == null || tagModel.getHexColor().isEmpty()) {
                    return;
                }
                if (tagModel.tagId.isEmpty()) {
                    return;
                }
                // An unparsable color skips only this tag and moves on to the next.
                try {
                    Color.parseColor(tagModel.getHexColor());
                } catch (Exception e) {
                    continue;
                }
                GradientDrawable gradientDrawable = new GradientDrawable();
                TextView textView = new TextView(context);
                gradientDrawable.setCornerRadius(37.0f);
                textView.setTextColor(Color.WHITE);
                gradientDrawable.setColor(Color.parseColor(tagModel.getHexColor()));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DimenUtils.dpToPx(5.0f), 0, DimenUtils.dpToPx(5.0f), 0);
                textView.setPadding(DimenUtils.dpToPx(8.0f), DimenUtils.dpToPx(5.0f), DimenUtils.dpToPx(8.0f), DimenUtils.dpToPx(5.0f));
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine(true);
                textView.setText(tagModel.tagName);
                textView.setTextSize(12.0f);
                textView.setBackground(gradientDrawable);
                textView.setLayoutParams(layoutParams);
                textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The running width plus this chip plus 13dp must stay under width. A chip that
                // does not fit is left out, but later, narrower chips may still be added. With
                // width 300 and 13dp as 39px, chips measuring 100, 150 and 80 give 139 (added),
                // 328 (left out) and 258 (added).
                int tagViewWidth = textView.getMeasuredWidth() + allTagViewWidth + DimenUtils.dpToPx(13.0f);
                if (tagViewWidth < width) {
                    allTagViewWidth = tagViewWidth;
                    viewGroup.addView(textView);
                }
            }
        }
    }

    // viewGroup 里两种情况：选中状态 和 未选中状态
    public final void addTagView(TagModel tagModel, int type, ViewGroup viewGroup, Context context) {
        if (tagModel != null) {
            // An empty color adds no view and does not advance viewCount.
            if (tagModel.getHexColor().isEmpty()) { //标签颜色 为 "" ，即不存在

            } else {
                try {
                    Color.parseColor(tagModel.getHexColor());  //从#FF0000等格式字符串转成颜色整数赋给Color
                } catch (Exception ex) {
                    return;
                }
                GradientDrawable backGround = new GradientDrawable();
                TextView textView = new TextView(context);
                // Any type other than 1 or 2 keeps the drawable's default look and the view's
                // default text color.
                switch (type) {
                    case 1: {  // 选中状态
                        backGround.setColor(Color.parseColor(tagModel.getHexColor())); //背景色
                        backGround.setCornerRadius(46.0f); //圆角
                        textView.setTextColor(Color.WHITE); //字体颜色 白色
                        break;
                    }
                    case 2: {  // 非选中状态
                        backGround.setColor(Color.WHITE);
                        backGround.setCornerRadius(46.0f);
                        backGround.setStroke(5, Color.parseColor(tagModel.getHexColor()));
                        textView.setTextColor(Color.parseColor(tagModel.getHexColor()));
                        break;
                    }
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DimenUtils.dpToPx(5.0f), 0, DimenUtils.dpToPx(5.0f), 0);
                textView.setPadding(DimenUtils.dpToPx(20.0f), DimenUtils.dpToPx(7.0f), DimenUtils.dpToPx(20.0f), DimenUtils.dpToPx(7.0f));
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine(true);
                textView.setText(tagModel.tagName);
                textView.setTextSize(16.0f);
                textView.setBackground(backGround);

                textView.setLayoutParams(layoutParams);
                // 记录该标签视图的位置
                this.viewPositions.put(textView, this.viewCount);
                textView.setOnClickListener(this);
                viewGroup.addView(textView);
                this.viewCount++;
            }
        }
    }

    public void onClick(View v) {
        this.listener.onTagClicked(this.viewPositions.get(v).intValue());
    }

    public interface HostTagAllListCallBack {
        void onTagClicked(int i);
    }
}
