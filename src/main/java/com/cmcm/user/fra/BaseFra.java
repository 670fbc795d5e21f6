/*
 * Base fragment that gives subclasses the host activity cast to BaseActivity, main-thread posting
 * through one handler, and a loading dialog that is built on first use. act is captured in
 * onAttach, so it is null before attachment. isActivityAlive checks it together with isAdded and
 * the activity's finishing and destroyed state. showLoading creates the dialog manager from
 * getActivity the first time it is called and does not show it again while it is already showing.
 * hideLoading does nothing until a manager exists.
 */
package com.cmcm.user.fra;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.view.utils.ViewUtil;

/**
 * 提供handler和activity
 */
public class BaseFra extends Fragment {
    /**
     * Static and bound to the main looper, so runnables posted from any thread run on the UI
     * thread, and one queue is shared by every instance.
     */
    public static Handler sHandler = new Handler(Looper.getMainLooper());
    public BaseActivity act;
    LoadingDlgManager mLoadingManager;
    public View mRootView;

    public void runOnUiThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    public void runOnUiThreadDelay(Runnable runnable, long delay) {
        sHandler.postDelayed(runnable, delay);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Applies the visibility hint to the children of the root view. mRootView must be a
        // ViewGroup for the cast to hold.
        ViewUtil.setGroupVisibility((ViewGroup) mRootView, isVisibleToUser ? View.VISIBLE : View
                .INVISIBLE);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        act = (BaseActivity) activity;
    }

    public boolean isActivityAlive() {
        return (act != null && isAdded() && !act.isFinishing() && !act.isDestroyed());
    }

    public boolean isViewTokenValid(View view) {
        return view != null && view.getWindowToken() != null;
    }

    public final void showLoading() {
        if (mLoadingManager == null) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                mLoadingManager = new LoadingDlgManager(activity);
        }
        if (mLoadingManager != null && !mLoadingManager.isShowing)
            mLoadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
    }

    public final void showLoading(int textRes) {
        if (mLoadingManager == null) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                mLoadingManager = new LoadingDlgManager(activity);
        }
        if (mLoadingManager != null && !mLoadingManager.isShowing)
            mLoadingManager.showWithTextRes(textRes);
    }

    public final void hideLoading() {
        if (mLoadingManager != null) {
            mLoadingManager.hideLoading();
        }
    }
}
