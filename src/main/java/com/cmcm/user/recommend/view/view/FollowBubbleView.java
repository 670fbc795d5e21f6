/*
 * Inflates a follow-bubble layout into itself and keeps references to its user area, title, count
 * and two back views. It also holds lists of views and account users and groups of AnimatorSet
 * objects. The computation shown is getMyWidth, which sizes the bubble from the measured title
 * width and the number of users held.
 */
package com.cmcm.user.recommend.view.view;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;

import java.util.ArrayList;
import java.util.List;

public class FollowBubbleView extends FrameLayout {
    private Context context;

    /**
     * Both lists start empty; getMyWidth reads the size of users.
     */
    private List<View> views = new ArrayList<>();
    private List<AccountInfo> users = new ArrayList<>();

    private FrameLayout bubbleUserLayout;
    private TextView titleText;
    private TextView countText;
    private View backTopView;
    private ImageView backBottomView;

    private int position = 0;
    private AnimatorSet showAnimator = new AnimatorSet();
    private AnimatorSet hideAnimator = new AnimatorSet();
    /**
     * Three arrays of four AnimatorSet each are created eagerly along with the view.
     */
    private AnimatorSet[] firstAnimators = new AnimatorSet[]{
            new AnimatorSet(), new AnimatorSet(), new AnimatorSet(), new AnimatorSet()
    };
    private AnimatorSet[] secondAnimators = new AnimatorSet[]{
            new AnimatorSet(), new AnimatorSet(), new AnimatorSet(), new AnimatorSet()
    };
    private AnimatorSet[] thirdAnimators = new AnimatorSet[] {
            new AnimatorSet(), new AnimatorSet(), new AnimatorSet(), new AnimatorSet()
    };

    /**
     * Holds four values, the same count as each animator array.
     */
    private int[] delays = new int[] {0, 100, 200, 200};

    public FollowBubbleView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FollowBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_follow_bubble, this);

        bubbleUserLayout = (FrameLayout) findViewById(R.id.follow_bubble_user_layout);
        titleText = (TextView) findViewById(R.id.follow_bubble_txt);
        countText = (TextView) findViewById(R.id.follow_bubble_count);
        backTopView = findViewById(R.id.follow_bubble_backtop);
        backBottomView = (ImageView) findViewById(R.id.follow_bubble_backbottom);

        position = 0;
    }

    /**
     * Returns 19dp plus the title's measured width, plus 32, 60 or 88dp for one, two or three
     * users; zero users or more than three add nothing. The title must have been measured first,
     * or its width reads as 0. Example at density 2 with a 100px title and two users: 38 + 100 +
     * 120 = 258px.
     */
    private int getMyWidth() {
        int titleWidth = titleText.getMeasuredWidth();
        int count = users.size();

        int width = DimenUtils.dpToPx(19) + titleWidth;
        switch (count) {
            case 1: width += DimenUtils.dpToPx(32); break;
            case 2: width += DimenUtils.dpToPx(60); break;
            case 3: width += DimenUtils.dpToPx(88); break;
        }
        return width;
    }
}
