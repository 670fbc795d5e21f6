/*
 * Fragment that loads a user's task list and tracks the ad status. onViewCreated reads the uid and
 * source from the arguments, sets up the recycler view and, when task ads are enabled, starts the
 * ad presenter with this fragment as listener. Each onResume with no request in flight shows the
 * spinner, starts a new empty task list and sends a TaskListMessage. The message's callback fills
 * the list and sets the adapter on the main thread. Start-ad results set a status that is also
 * copied to TaskAdapter's static field.
 */
package com.cmcm.user.task;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;
import com.cmcm.user.task.message.TaskListMessage;
import com.cmcm.util.CloudConfigDefine;
import com.torrovex.cmvideo.chat.activity.CMRecyclerView;

import java.util.ArrayList;

public class TaskListFragment extends BaseFragment implements AdDialogPresenter.ADStats {
    Activity activity;
    TaskAdapter adapter;
    ArrayList<TaskInfoNew> tasks;
    /**
     * True while a TaskListMessage is in flight; onResume sets it and the request callback clears
     * it, so repeated resumes send only one request at a time.
     */
    boolean requesting;
    private String userId;
    private View rootView;
    ProgressBar progressBar;
    CMRecyclerView recyclerView;
    PopupWindow popupWindow;
    private boolean viewCreated = false;
    /**
     * Index of the first task whose taskId is 4, or -1 when there is none; the list-building
     * runnable sets it.
     */
    int specialTaskIndex;
    TaskInfoNew removedTask;
    private AD_STATUS adStatus = AD_STATUS.NOT_HAVE_AD;
    private int adCounter = 0;
    /**
     * Read from the arguments; newInstance always puts 1, which adds an extra leading task and
     * moves the star row to position 1.
     */
    int source;

    public enum AD_STATUS {
        OK, NOT_HAVE_AD, NOT_HAVE_COUNT
    }

    public static TaskListFragment newInstance(String uid) {
        TaskListFragment taskListFragment = new TaskListFragment();
        Bundle b = new Bundle();
        b.putString("user_id", uid);
        b.putInt("source", 1);
        taskListFragment.setArguments(b);
        return taskListFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated only once and is reused if the view is created again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fra_task_list, container, false);
            // Consume clicks so they do not reach the views below the list.
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                }
            });
        }
        return this.rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        this.userId = args.getString("user_id");
        this.source = args.getInt("source");
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress_wait);
        this.recyclerView = (CMRecyclerView) this.rootView.findViewById(R.id.rlistview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        layoutManager.setAutoMeasureEnabled(false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.viewCreated = true;
        // The presenter starts only when the cloud config enables task ads. It is given 2 inside a
        // live CMVideoPlayerActivity and 3 otherwise, including when activity is null or
        // finishing.
        if (CloudConfigDefine.isTaskAdShow()) {
            if (this.activity != null && !this.activity.isFinishing() && this.activity instanceof CMVideoPlayerActivity) {
                AdDialogPresenter.getInstance().start(this, 2, this.activity);
            } else {
                AdDialogPresenter.getInstance().start(this, 3, this.activity);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.requesting) {
            this.requesting = true;
            this.progressBar.setVisibility(View.VISIBLE);
            // The list is replaced before the request is sent, so the callback appends to a fresh
            // list instead of adding to the old tasks.
            this.tasks = new ArrayList<>();
            TaskListMessage message = new TaskListMessage(this.userId, new TaskListFragment$2(this));
            HttpManager.getInstance().add(message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the popup so that it does not stay open while the fragment is paused.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
    }

    @Override
    public final void onStartAdResult(boolean success, StartAdBO bo) {
        // Success with count 3 gives OK, success with count 0 gives NOT_HAVE_COUNT, and failure
        // gives NOT_HAVE_AD; bo is only read on success.
        this.adStatus = success ? bo.count > 0 ? AD_STATUS.OK : AD_STATUS.NOT_HAVE_COUNT : AD_STATUS.NOT_HAVE_AD;
        // Copied into TaskAdapter's static field, which every adapter instance shares.
        TaskAdapter.adStatus = this.adStatus;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared ad presenter once the fragment is destroyed.
        AdDialogPresenter.getInstance().reset();
    }

    @Override
    public final void onAdReady() {
    }

    @Override
    public final void onEndAdResult(boolean success, EndAdBO bo) {
    }
}
