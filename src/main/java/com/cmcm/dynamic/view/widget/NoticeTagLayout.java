/*
 * Fills a horizontal row with small rounded label chips built from a feed notice's tag. setData
 * chooses the text and background color from the tag's type. Types 1 to 3 each give one pink chip
 * with a fixed string. Any other type gives two orange chips: one with the age placed into a
 * string, one with the country. Every branch clears the existing chips first, so repeated calls
 * replace the row rather than append to it, while a null notice or tag leaves the current chips as
 * they are. addTag builds each chip in code with small white text on a rounded background.
 */
package com.cmcm.dynamic.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedNoticeBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.RoundRectShape;

public class NoticeTagLayout extends LinearLayout {
    private Context context;

    private static final int PINK_COLOR = Color.parseColor("#E6FE5C8C");
    private static final int ORANGE_COLOR = Color.parseColor("#E6FFA42B");

    public NoticeTagLayout(Context context) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    public NoticeTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    public NoticeTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    public void setData(FeedNoticeBo data) {
        if (data == null) {
            return;
        }
        FeedNoticeBo.NoticeTagBo tagBo = data.tag;
        if (tagBo == null) {
            return;
        }
        // These are defaults for the switch below; color stays orange only on the default path,
        // and each numbered case overwrites both values.
        String txt = "";
        int color = ORANGE_COLOR;
        switch (tagBo.type) {
            case 1:
                removeAllViews();
                txt = BloodEyeApplication.getInstance().getString(R.string.notice_tag_type_1);
                color = PINK_COLOR;
                break;
            case 2:
                removeAllViews();
                txt = BloodEyeApplication.getInstance().getString(R.string.notice_tag_type_2);
                color = PINK_COLOR;
                break;
            case 3:
                removeAllViews();
                txt = BloodEyeApplication.getInstance().getString(R.string.notice_tag_type_3);
                color = PINK_COLOR;
                break;
            // The default path adds two chips. The age chip is added here, then txt is reused for
            // the country, which the shared addTag below appends. For example, type 0 with age 20
            // yields the age chip followed by the country chip.
            default:
                removeAllViews();
                if (tagBo != null) {
                    txt = BloodEyeApplication.getInstance().getString(R.string.notice_tag_type_0_age, String.valueOf(tagBo.age));
                    addTag(txt, color);
                    txt = "" + tagBo.country;
                }
                else {
                    return;
                }
                break;
        }
        // For types 1 to 3 this is the only chip added; on the default path it is the second one.
        addTag(txt, color);
    }

    /**
     * Appends one chip to the end of the row. Padding and the 2 dp right margin are converted from
     * dp, so chip size and the gap between chips scale with screen density.
     */
    private void addTag(String text, int color) {
        TextView txt = new TextView(context);
        txt.setPadding(DimenUtils.dpToPx(6), 0, DimenUtils.dpToPx(6), 0);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = DimenUtils.dpToPx(2);
        txt.setLayoutParams(params);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(9);
        txt.setTextColor(Color.parseColor("#FFFFFFFF"));

        // The background uses the app's own RoundRectShape, passed transparent, the chip color and
        // a 6 dp radius.
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(Color.TRANSPARENT, color, DimenUtils.dpToPx(6)));
        txt.setBackgroundDrawable(shape);

        txt.setText(text);
        addView(txt);
    }

}
