/*
 * A two-tab indicator whose layout is inflated straight into this LinearLayout. A tap on either
 * tab calls setSelected with 1 or 2, and setSelected shows the underline only under that tab. The
 * selected index is kept in a byte field.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.util.UIUtil;

public class LoginEntryIndicator extends LinearLayout implements View.OnClickListener {
    private static final String TAG = LoginEntryIndicator.class.getCanonicalName();

    public static final class LoginType {
    }

    private byte selectedIndex;

    /**
     * Tab ids come from the inflated layout. Any other clicked id leaves the selection as it is.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_indicator_first:
                setSelected((byte) 1);
                if (this.indicatorListener != null) {}
                break;
            case R.id.layout_indicator_second:
                setSelected((byte) 2);
                break;
            default:
                break;
        }
    }

    private RelativeLayout firstLayout = null;
    private RelativeLayout secondLayout = null;
    private TextView firstText = null;
    private TextView secondText = null;
    private View firstLine = null;
    private View secondLine = null;

    public LoginEntryIndicator(Context context) {
        this(context, null);
    }

    public LoginEntryIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginEntryIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // When a root is passed, inflate attaches the children to it and returns that root, so
        // view is this layout.
        View view = mInflater.inflate(R.layout.layout_login_entry_indicator, this);
        if (view == null) {
            return;
        }

        firstLayout = view.findViewById(R.id.layout_indicator_first);
        firstText = view.findViewById(R.id.txt_indicator_first);
        firstLine = view.findViewById(R.id.view_indicator_line_first);

        secondLayout = view.findViewById(R.id.layout_indicator_second);
        secondText = view.findViewById(R.id.txt_indicator_second);
        secondLine = view.findViewById(R.id.view_indicator_line_second);

        firstLayout.setOnClickListener(this);
        secondLayout.setOnClickListener(this);
    }

    /**
     * This takes a byte, so it overloads View.setSelected(boolean) and does not override it. A
     * boolean call still goes to View. Any index other than 1 or 2 hides both lines. Both texts
     * stay black whichever tab is chosen.
     */
    public void setSelected(byte index) {
        selectedIndex = index;

        firstText.setTextColor(Color.BLACK);
        // INVISIBLE keeps the line's space, so the tabs do not shift when the selection changes.
        UIUtil.setViewVisibility(firstLine, 1 == selectedIndex ? VISIBLE : INVISIBLE);

        secondText.setTextColor(Color.BLACK);
        UIUtil.setViewVisibility(secondLine,
                2 == selectedIndex ? VISIBLE : INVISIBLE);
    }

    private OnClickIndicatorListener indicatorListener = null;

    public void setOnClickIndicatorListener(OnClickIndicatorListener clickLingener) {
        this.indicatorListener = clickLingener;
    }

    public interface OnClickIndicatorListener {
    }
}
