/*
 * Shows four treasure chests, each with a progress bar, an image and a label, all inflated from
 * one layout in the constructor. The caller sets pickUpBeans and callBack and then drives the
 * view. setProgress spreads one overall progress value across the four chest thresholds, and it
 * turns each reached chest from status "0" to "1" and starts its shake. Tapping a status "1" chest
 * calls GetPick.onPick, while tapping a status "0" or "2" chest shows a reward popup and reports a
 * tracking event. openTreasure sets a chest to "2", swaps in its opened image and stops its shake,
 * so the status strings in the beans are the state these methods share.
 */
package com.cmcm.pullnew.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.pullnew.bean.PickUpBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

import java.util.List;

/**
 * 宝箱区域
 *
 */
public class PickUpTreasureLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Chest images and labels in display order; applyItemBackground compares image identity
     * against these fields to choose which of the four chest drawables to use.
     */
    public ImageView img1, img2, img3, img4;
    public TextView txt1, txt2, txt3, txt4;
    /**
     * Must be assigned before clicks or setProgress; index i belongs to chest i+1. setProgress
     * treats the thresholds as cumulative, so chest i covers the range from the previous threshold
     * up to its own.
     */
    public List<PickUpBean> pickUpBeans;
    public GetPick callBack;
    private ViewGroup container = null;
    private Context context;
    private ProgressBar progress1, progress2, progress3, progress4;
    /**
     * The reward popup now showing, if any; it is kept so the next tap can dismiss it before
     * anything else happens.
     */
    private PopupWindow popupWindow;

    public PickUpTreasureLayout(@NonNull Context context) {
        this(context, null);
    }

    public PickUpTreasureLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickUpTreasureLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (img1 != null) {
            Animation animation = img1.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            img1.clearAnimation();
        }
        if (img2 != null) {
            Animation animation = img2.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            img2.clearAnimation();
        }
        if (img3 != null) {
            Animation animation = img3.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            img3.clearAnimation();
        }
        if (img4 != null) {
            Animation animation = img4.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            img4.clearAnimation();
        }

        this.context = context;

        // Inflated with attachToRoot false and then added explicitly, so container is the root of
        // the chest layout and every child lookup below goes through it.
        container = (ViewGroup) LayoutInflater.from(this.context).
                inflate(R.layout.pickup_treasure_layout, this, false);
        addView(container);

        progress1 = (ProgressBar) container.findViewById(R.id.pickup_progress1);
        img1 = (ImageView) container.findViewById(R.id.pickup_img1);
        // All four images share this view as their click listener, and onClick tells them apart by
        // view id.
        img1.setOnClickListener(this);
        txt1 = (TextView) container.findViewById(R.id.pickup_txt1);

        progress2 = (ProgressBar) container.findViewById(R.id.pickup_progress2);
        img2 = (ImageView) container.findViewById(R.id.pickup_img2);
        img2.setOnClickListener(this);
        txt2 = (TextView) container.findViewById(R.id.pickup_txt2);

        progress3 = (ProgressBar) container.findViewById(R.id.pickup_progress3);
        img3 = (ImageView) container.findViewById(R.id.pickup_img3);
        img3.setOnClickListener(this);
        txt3 = (TextView) container.findViewById(R.id.pickup_txt3);

        progress4 = (ProgressBar) container.findViewById(R.id.pickup_progress4);
        img4 = (ImageView) container.findViewById(R.id.pickup_img4);
        img4.setOnClickListener(this);
        txt4 = (TextView) container.findViewById(R.id.pickup_txt4);
    }

    /**
     * 宝箱点击事件
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Dismissing any open popup first keeps at most one reward popup on screen; tapping
        // another chest replaces it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Each image id maps to the chest index 0 to 3 that is used in pickUpBeans.
        switch (v.getId()) {
            case R.id.pickup_img1:
                handleItemClick(0, v);
                break;
            case R.id.pickup_img2:
                handleItemClick(1, v);
                break;
            case R.id.pickup_img3:
                handleItemClick(2, v);
                break;
            case R.id.pickup_img4:
                handleItemClick(3, v);
                break;
            default:
                break;
        }
    }

    /**
     * Status "1" means the chest can be claimed, so the claim goes to callBack with the bean's id
     * and money unit. Status "0" (not yet reached) and "2" (already opened) only show the reward
     * popup and report a chest event with action 1. Any other status does nothing.
     */
    private void handleItemClick(final int index, View v) {
        if (pickUpBeans.get(index).status.equals("1")) {
            callBack.onPick(pickUpBeans.get(index).id, pickUpBeans.get(index).money_unit);
        } else if (pickUpBeans.get(index).status.equals("0") || pickUpBeans.get(index).status.equals("2")) {
            showPopup(index, v);
            new BaseTracerImpl("shorts_biground_chest")
                    .put("action", 1)
                    .put("chest", pickUpBeans.get(index).id)
                    .report();
        }
    }

    public final void showPopup(int index, View v) {
        // Builds the popup from the bean's money_unit: "2" shows the COS icon and amount, and "3"
        // shows the ETH icon and amount. Any other unit leaves the inflated layout as it is.
        View view = LayoutInflater.from(context).inflate(R.layout.pick_up_pop_window_layout, null);
        ImageView icon = (ImageView) view.findViewById(R.id.cos_icon);
        TextView money = (TextView) view.findViewById(R.id.cos_count);
        if (pickUpBeans.get(index).money_unit.equals("2")) {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(R.drawable.danceoff_cos_icn);
            money.setText("COS " + pickUpBeans.get(index).money);
        } else if (pickUpBeans.get(index).money_unit.equals("3")) {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(R.drawable.eth_img);
            money.setText("ETH " + pickUpBeans.get(index).money);
        }
        popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Gives the popup a background so that touches outside it, enabled on the next line, can
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        // The popup starts one chest height above the chest's top-left corner in window
        // coordinates and half a chest width to the left. For example, a 100x80 px chest at (300,
        // 500) gives (250, 420) before the offsets for each index.
        int[] location = new int[2];
        v.getLocationInWindow(location);
        int x = location[0];
        int y = location[1] - v.getMeasuredHeight();
        x = x - v.getMeasuredWidth() / 2;

        // Per-chest offsets in dp move the popup step by step right and down, from (0, 6) dp for
        // the first chest to (18, 22) dp for the fourth.
        if (index == 0) {
            y = y + DimenUtils.dpToPx(6.0F);
        } else if (index == 1) {
            x = x + DimenUtils.dpToPx(4.0F);
            y = y + DimenUtils.dpToPx(10.0F);
        } else if (index == 2) {
            x = x + DimenUtils.dpToPx(10.0F);
            y = y + DimenUtils.dpToPx(16.0F);
        } else if (index == 3) {
            x = x + DimenUtils.dpToPx(18.0F);
            y = y + DimenUtils.dpToPx(22.0F);
        }
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * 设置进度
     */
    public void setProgress(String progress) {
        if (pickUpBeans == null) {
            return;
        }
        // Returns without change unless exactly four beans are set, because each case below reads
        // fixed indexes 0 to 3.
        if (pickUpBeans.size() != 4) {
            return;
        }

        for (int i = 0; i < pickUpBeans.size(); i++) {
            boolean is = false;
            // progress and every threshold are parsed on each pass, and a value that is not a
            // number throws NumberFormatException.
            int pro = Integer.parseInt(progress);
            switch (i) {
                case 0:
                    int sub1 = Integer.parseInt(pickUpBeans.get(0).threshold);
                    is = updateProgress(sub1, pro, progress1, 0, img1);
                    break;
                case 1:
                    // Example with thresholds 10, 30, 60 and 100 and progress 40. Chest 0 gets 40
                    // of 10 and fills, and chest 1 gets 30 of 20 and fills. Chest 2 gets 10 of 30
                    // and shows 33%, and the loop stops there, leaving chest 3 as it was.
                    int sub2 = Integer.parseInt(pickUpBeans.get(1).threshold) -
                            Integer.parseInt(pickUpBeans.get(0).threshold);
                    int pro2 = pro - Integer.parseInt(pickUpBeans.get(0).threshold);
                    is = updateProgress(sub2, pro2, progress2, 1, img2);
                    break;
                case 2:
                    int sub3 = Integer.parseInt(pickUpBeans.get(2).threshold) -
                            Integer.parseInt(pickUpBeans.get(1).threshold);
                    int pro3 = pro - Integer.parseInt(pickUpBeans.get(1).threshold);
                    is = updateProgress(sub3, pro3, progress3, 2, img3);
                    break;
                case 3:
                    int sub4 = Integer.parseInt(pickUpBeans.get(3).threshold) -
                            Integer.parseInt(pickUpBeans.get(2).threshold);
                    int pro4 = pro - Integer.parseInt(pickUpBeans.get(2).threshold);
                    is = updateProgress(sub4, pro4, progress4, 3, img4);
                    break;
                default:
                    break;
            }
            // Stops at the first chest whose range contains the progress, so later bars keep
            // whatever progress they already showed.
            if (is) {
                return;
            }
        }
    }

    /**
     * Sets the bar to pro out of sub as a percentage. It returns true when the progress ends
     * inside this chest (pro at or below sub), which tells setProgress to stop. Reaching or
     * passing sub fills the bar and turns a status "0" chest into "1" with a shake. A chest that
     * is already "1" or "2" keeps its status, so it is not shaken again.
     */
    private boolean updateProgress(int sub, int pro, ProgressBar progress, int index, ImageView img) {
        if (pro < sub) {
            // Float division happens before scaling so that fractions count, and the result is
            // then truncated; for example, 7 of 20 gives 35.
            progress.setProgress((int) ((float) (pro) / (sub) * 100));
            return true;
        } else if (pro == sub) {
            progress.setProgress(100);
            if (pickUpBeans.get(index).status.equals("0")) {
                pickUpBeans.get(index).status = "1";
                startShakeAnimation(img);
            }
            return true;
        } else {
            progress.setProgress(100);
            if (pickUpBeans.get(index).status.equals("0")) {
                pickUpBeans.get(index).status = "1";
                startShakeAnimation(img);
            }
            return false;
        }
    }

    /**
     * Sets one chest's label and image from a status string. The status is parsed as an integer,
     * so it must be numeric, and only status 1 starts the shake.
     */
    public final void bindItem(String time, TextView txt, String status, ImageView img) {
        txt.setText(time);
        applyItemBackground(img, status);
        if (Integer.parseInt(status) != 1) {
            return;
        }
        startShakeAnimation(img);
    }

    /**
     * Redraws the chest at index from its bean's status.
     */
    public final void updateBoxImage(int index, ImageView img) {
        applyItemBackground(img, pickUpBeans.get(index).status);
    }

    /**
     * Chooses the drawable by which chest image is passed: statuses "0" and "1" use the closed
     * artwork and "2" uses the opened artwork. Any image other than img1 to img3 gets the fourth
     * chest's drawable, and any other status leaves the background unchanged.
     */
    private void applyItemBackground(ImageView img, String status) {
        switch (status) {
            case "1":
            case "0":
                img.setBackgroundResource(img == img1 ? R.drawable.case_img_one_default : (img == img2 ? R.drawable.case_img_two_default : (img == img3 ? R.drawable.case_img_three_default : R.drawable.case_img_four_default)));
                break;
            case "2":
                img.setBackgroundResource(img == img1 ? R.drawable.case_img_one_open_task : (img == img2 ? R.drawable.case_img_two_open_task : (img == img3 ? R.drawable.case_img_three_open_task : R.drawable.case_img_four_open_task)));
                break;
            default:
                break;
        }
    }

    /**
     * Marks every bean whose id matches as opened, then shows that chest's opened artwork and
     * stops its shake. An id with no match changes nothing, and a match at an index above 3
     * updates only the bean.
     */
    public final void openTreasure(String id) {
        for (int i = 0; i < pickUpBeans.size(); i++) {
            if (pickUpBeans.get(i).id.equals(id)) {
                pickUpBeans.get(i).status = "2";
                switch (i) {
                    case 0:
                        applyItemBackground(img1, "2");
                        clearItemAnimation(img1);
                        break;
                    case 1:
                        applyItemBackground(img2, "2");
                        clearItemAnimation(img2);
                        break;
                    case 2:
                        applyItemBackground(img3, "2");
                        clearItemAnimation(img3);
                        break;
                    case 3:
                        applyItemBackground(img4, "2");
                        clearItemAnimation(img4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 宝箱左右晃动效果
     */
    private static void startShakeAnimation(ImageView view) {
        view.clearAnimation();
        // Rotates between -7 and 7 degrees around the image centre, 200 ms per swing, and reverses
        // without end until the animation is cleared.
        Animation animation = new RotateAnimation(-7,
                7, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * 清除开宝箱左右晃动效果
     */
    private static void clearItemAnimation(ImageView view) {
        // Cancelling the running animation as well as clearing it ends the endless repeat, and the
        // image is drawn unrotated again.
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        view.clearAnimation();
    }

    public void setCallBack(GetPick callBack) {
        this.callBack = callBack;
    }

    /**
     * Turns taps on or off for all four chests together; a chest that is not clickable does not
     * reach onClick.
     */
    public void setPicImgClickAble(boolean clickAble) {
        img1.setClickable(clickAble);
        img2.setClickable(clickAble);
        img3.setClickable(clickAble);
        img4.setClickable(clickAble);
    }

    /**
     * Claim callback for a chest in status "1"; it receives the bean's id and money_unit.
     */
    public interface GetPick {
        void onPick(String receiveId, String moneyUnit);
    }
}
