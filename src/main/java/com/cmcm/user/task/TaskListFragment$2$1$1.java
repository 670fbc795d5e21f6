/*
 * Click handler for the task list that builds a new popup from task_pop_layout each time and shows
 * it relative to the clicked view. The popup is stored on the fragment so that onPause can dismiss
 * it.
 */
package com.cmcm.user.task;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

final class TaskListFragment$2$1$1 implements View.OnClickListener {
    final TaskListFragment$2$1 runnable;

    TaskListFragment$2$1$1(TaskListFragment$2$1 listRunnable) {
        this.runnable = listRunnable;
    }

    @Override
    public final void onClick(View v) {
        TaskListFragment taskListFragment = this.runnable.outer.fragment;
        View popupView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.task_pop_layout, null);
        // The width is fixed at 282 dp and the height wraps the content.
        taskListFragment.popupWindow = new PopupWindow(popupView, DimenUtils.dpToPx(282.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        taskListFragment.popupWindow.setTouchable(true);
        taskListFragment.popupWindow.setFocusable(true);
        taskListFragment.popupWindow.setOutsideTouchable(true);
        // The background drawable is set together with outside touch so that touches outside the
        // popup can close it.
        taskListFragment.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (popupView != null) {
            popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measuring with unspecified specs (0) gives the content's natural height, which the
            // vertical offset needs.
            popupView.measure(0, 0);
            // With a measured height of 100 px the y offset is -(70 dp in px + 100), so the
            // popup's bottom sits 70 dp above the clicked view's bottom edge, and the popup is
            // shifted 130 dp to the left.
            int height = popupView.getMeasuredHeight();
            // Show the popup above and to the left of the clicked view.
            taskListFragment.popupWindow.showAsDropDown(v, -DimenUtils.dpToPx(130.0f), -(DimenUtils.dpToPx(70.0f) + height));
        }
    }
}
