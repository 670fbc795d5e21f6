/*
 * A two-tab strip for comments and likes, with a cursor image under the selected tab. init
 * inflates the layout and routes clicks on either tab area to selectTab. selectTab sizes and
 * places the cursor, picks its drawable and the text colors for the current color scheme, stores
 * the index and notifies Callback. The cursor math uses measured label widths, so it only lands
 * correctly after layout. setColorScheme should come before selectTab, because colors and padding
 * are read at selection time. Counts are shown as a localized label followed by the number.
 */
package com.cmcm.dynamic.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class PinnedView extends FrameLayout {
    private long commentNum;
    private long likeNum;
    private ViewGroup commentLayout = null;
    private ViewGroup likeLayout = null;
    public TextView commentsText = null;
    public TextView likesText = null;
    private ImageView cursorView = null;
    private int currentIndex = 0;
    private int colorScheme = 0;//色调，0是默认，1是回放
    private Callback callback = null;
    private Context context = null;
    public String commentLabel = null;
    public String likeLabel = null;
    /** True once the owner has put its own titles on the two tabs. */
    public boolean hasTitles = false;
    /**
     * When true, the cursor is 12 dp wider, shifted 6 dp left so it stays centered, and raised by
     * a 4 dp bottom margin.
     */
    public boolean hasExtraSpacing = false;

    public interface Callback {
        void onTabSelected(int index);
    }

    public PinnedView(Context context) {
        super(context);
        init(context);
    }

    public PinnedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinnedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_comments_likes, this);
        // A single listener serves both tabs and dispatches on the clicked view's id.
        OnClickListener listener = new OnClickListener() {
            public final void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_comment:
                        selectTab(0);
                        break;
                    case R.id.layout_like:
                        selectTab(1);
                        break;
                    default:break;
                }
            }
        };
        commentLayout = (ViewGroup) findViewById(R.id.layout_comment);
        commentLayout.setOnClickListener(listener);
        commentsText = (TextView) findViewById(R.id.txt_comments);

        likeLayout = (ViewGroup) findViewById(R.id.layout_like);
        likeLayout.setOnClickListener(listener);
        likesText = (TextView) findViewById(R.id.txt_likes);

        cursorView = (ImageView) findViewById(R.id.img_cursor);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCommentNum(long cnum) {
        this.commentNum = cnum;
        commentsText.setText(context.getString(R.string.comments) + " " + commentNum);
    }

    public void setLikeNum(long lnum) {
        this.likeNum = lnum;
        likesText.setText(context.getString(R.string.likes) + " " + likeNum);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Indices 0 and 1 are the two tabs. Any other index is still stored, but it fires no callback
     * and changes no text color.
     */
    public final void selectTab(int index) {
        setCursorWidth(index);
        setCursorAnimation(index);
        // For schemes other than 0 or 1, the previous cursor drawable and text colors stay as they
        // are.
        if (this.colorScheme == 0) {
            cursorView.setImageResource(R.drawable.cursor_dynamic_detail);
        }
        else if (this.colorScheme == 1) {
            cursorView.setImageResource(R.drawable.cursor_replay);
        }
        // The index is stored before the callback, so getCurrentIndex already matches inside
        // onTabSelected.
        currentIndex = index;
        switch (currentIndex) {
            case 0:
                if (callback != null) {
                    callback.onTabSelected(0);
                }
                if (this.colorScheme == 0) {
                    commentsText.setTextColor(Color.parseColor("#FF2F2F36"));
                    likesText.setTextColor(Color.parseColor("#99333333"));
                }
                else if (this.colorScheme == 1) {
                    commentsText.setTextColor(Color.parseColor("#FF00FEFF"));
                    likesText.setTextColor(Color.parseColor("#FFFFFFFF"));
                }
                break;
            case 1:
                if (callback != null) {
                    callback.onTabSelected(1);
                }
                if (this.colorScheme == 0) {
                    commentsText.setTextColor(Color.parseColor("#99333333"));
                    likesText.setTextColor(Color.parseColor("#FF2F2F36"));
                }
                else if (this.colorScheme == 1) {
                    commentsText.setTextColor(Color.parseColor("#FFFFFFFF"));
                    likesText.setTextColor(Color.parseColor("#FF00FEFF"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The cursor matches the selected label's measured width, which is 0 until that label has been
     * measured.
     */
    private void setCursorWidth(int index) {
        ViewGroup.LayoutParams lp = cursorView.getLayoutParams();
        switch(index) {
            case 0:
                lp.width = commentsText.getMeasuredWidth();
                break;
            case 1:
                lp.width = likesText.getMeasuredWidth();
                break;
            default:
                break;
        }
        if (hasExtraSpacing) {
            lp.width = lp.width + DimenUtils.dpToPx(12);
        }
        cursorView.setLayoutParams(lp);
    }

    private void setCursorAnimation(int index) {
        FrameLayout.LayoutParams lp = (LayoutParams)cursorView.getLayoutParams();
        switch(index) {
            case 0: {
                // Tab 0 sits in the left half of the screen. The margin is (half the screen width
                // + left padding - text width) / 2; for example, a 1080 px screen, 0 padding and
                // 200 px text give (540 + 0 - 200) / 2 = 170.
                long endx = ((BloodEyeApplication.screenWidth / 2) + commentLayout.getPaddingLeft() - commentsText.getMeasuredWidth()) / 2;
                lp.setMarginStart((int) endx);
                break;
            }
            case 1: {
                // Tab 1 sits in the right half. For example, a 1080 px screen, 0 right padding and
                // 200 px text give 540 + (540 - 0 - 200) / 2 = 710.
                long endx = BloodEyeApplication.screenWidth / 2;
                endx += (BloodEyeApplication.screenWidth / 2 - likeLayout.getPaddingRight() - likesText.getMeasuredWidth()) / 2;
                lp.setMarginStart((int) endx);
                break;
            }
            default:
                break;
        }
        if (hasExtraSpacing) {
            // Six dp is half of the 12 dp added in setCursorWidth, so the widened cursor stays
            // centered on its label.
            lp.setMarginStart(lp.getMarginStart() - DimenUtils.dpToPx(6));
            lp.bottomMargin = DimenUtils.dpToPx(4);
        }
        cursorView.setLayoutParams(lp);
    }

    public void setColorScheme(int scheme) {
        this.colorScheme = scheme;
        if (colorScheme == 0) {
            setBackgroundColor(Color.WHITE);
        }
        else if (colorScheme == 1) {
            setBackgroundColor(Color.TRANSPARENT);
            // Scheme 1 insets the labels by 40 dp on the left of comments and 50 dp on the right
            // of likes; setCursorAnimation reads these paddings. Switching back to scheme 0 does
            // not reset them.
            commentLayout.setPadding(DimenUtils.dpToPx(40), 0, 0, 0);
            likeLayout.setPadding(0, 0, DimenUtils.dpToPx(50), 0);
        }
    }
}
