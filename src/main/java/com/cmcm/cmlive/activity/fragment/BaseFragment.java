package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * Base of the app's support fragments: a main-thread handler, the host activity, and the check
 * that the host is still alive before a late callback touches the views.
 */
public class BaseFragment extends Fragment {

    public Handler mHandler = new Handler(Looper.getMainLooper());
    public Activity act;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        act = activity;
    }

    public void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    public boolean isActivityAlive() {
        Activity activity = getActivity();
        return activity != null && isAdded() && !activity.isFinishing() && !activity.isDestroyed();
    }
}
