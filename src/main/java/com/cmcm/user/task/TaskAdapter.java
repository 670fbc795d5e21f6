/*
 * RecyclerView adapter for the task list. getItemViewType sorts each TaskInfoNew into one of four
 * row types: a WatchLiveTaskInfo comes first, then taskId 1 is the check-in row, 99 the star row
 * and every other id a daily task row. onCreateViewHolder inflates the matching layout and
 * onBindViewHolder fills it. The check-in and daily holders keep the adapter for its context and
 * listeners. Check-ins and claims go out as asynchronous requests, and the check-in callback posts
 * its work to the main thread. starChangeListener is passed on to each nested watch list.
 */
package com.cmcm.user.task;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.checkin.presenter.CheckInPresenter;
import com.cmcm.user.checkin.presenter.CheckInPresenter$6;
import com.cmcm.user.checkin.presenter.bo.CheckInBO;
import com.cmcm.user.task.message.TaskDoneMessage;

import java.util.ArrayList;

/**
 * The task list: the daily check-in (task 1), the star count (task 99, its help icon opens
 * clickListener), the watch-live tasks (a WatchLiveTaskInfo) and the daily tasks, each with its
 * progress and a button to claim its stars when done.
 */
public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnStarChangeListener {
        void onStarChanged();
    }

    private static final int TYPE_CHECK_IN = 0;
    private static final int TYPE_STAR = 1;
    private static final int TYPE_WATCH = 2;
    private static final int TYPE_TASK = 3;

    /** Whether a rewarded ad can be watched now (set by TaskListFragment). */
    public static TaskListFragment.AD_STATUS adStatus = TaskListFragment.AD_STATUS.NOT_HAVE_AD;

    final Context context;
    private final ArrayList<TaskInfoNew> tasks;
    private final int source;
    /**
     * Read on each bind of the star row, so a listener set later takes effect only for rows bound
     * afterwards.
     */
    public View.OnClickListener clickListener;
    /**
     * Copied into every new WatchListAdapter and read by claim Runnables when they run, so
     * watch-list claims and daily claims notify the same listener.
     */
    public OnStarChangeListener starChangeListener;

    public TaskAdapter(Context context, ArrayList<TaskInfoNew> tasks, int source) {
        this.context = context;
        // A null list becomes an empty one, so tasks is never null. A given list is kept as it is,
        // so changes the caller makes show after a notify call.
        this.tasks = tasks != null ? tasks : new ArrayList<TaskInfoNew>();
        this.source = source;
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public int getItemViewType(int position) {
        TaskInfoNew task = tasks.get(position);
        // The instanceof test comes first, so a WatchLiveTaskInfo gets TYPE_WATCH whatever its
        // taskId, even 1 or 99.
        if (task instanceof WatchLiveTaskInfo) {
            return TYPE_WATCH;
        } else if (task.taskId == 1) {
            return TYPE_CHECK_IN;
        } else if (task.taskId == 99) {
            return TYPE_STAR;
        }
        return TYPE_TASK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_CHECK_IN:
                return new CheckInButtonHolder(inflater.inflate(R.layout.item_task_check_in, parent, false), this);
            case TYPE_STAR:
                return new StarHolder(inflater.inflate(R.layout.item_task_star, parent, false));
            case TYPE_WATCH:
                return new WatchHolder(inflater.inflate(R.layout.item_task_watch, parent, false));
            // Any other type, TYPE_TASK included, gets a daily task row.
            default:
                return new TaskAdapterHolder(inflater.inflate(R.layout.item_task_daily, parent, false), this);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Fetched for every row type; the check-in branch does not use it.
        TaskInfoNew task = tasks.get(position);
        if (holder instanceof CheckInButtonHolder) {
            ((CheckInButtonHolder) holder).bind(position);
        } else if (holder instanceof StarHolder) {
            StarHolder starHolder = (StarHolder) holder;
            // The star row shows the task's lightNumber; for example, 12 fills the string with
            // "12".
            starHolder.starText.setText(context.getString(R.string.task_star_count, String.valueOf(task.lightNumber)));
            starHolder.helpView.setOnClickListener(clickListener);
        } else if (holder instanceof WatchHolder) {
            // A new WatchListAdapter is built on every bind, so the nested list is redrawn from
            // watchLiveTasks each time the row is rebound.
            WatchListAdapter watchAdapter = new WatchListAdapter(context, ((WatchLiveTaskInfo) task).watchLiveTasks);
            watchAdapter.starChangeListener = starChangeListener;
            ((WatchHolder) holder).list.setAdapter(watchAdapter);
        } else if (holder instanceof TaskAdapterHolder) {
            ((TaskAdapterHolder) holder).bind(task, position);
        }
    }

    /** The check-in row: asks whether today's check-in is still open, and checks in on a tap. */
    static final class CheckInButtonHolder extends RecyclerView.ViewHolder {
        final TaskAdapter adapter;
        final TextView checkInButton;
        /**
         * Blocks a second check-in request while one is pending; it is cleared when an answer
         * other than 3 arrives, and bind does not reset it.
         */
        boolean checkingIn = false;

        CheckInButtonHolder(View itemView, TaskAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.checkInButton = (TextView) itemView.findViewById(R.id.task_check_in_btn);
        }

        /**
         * Runs on every rebind. Each time it disables the button, sends one status request to
         * CheckInPresenter and sets a fresh click handler that sends a check-in.
         */
        final void bind(final int position) {
            checkInButton.setEnabled(false);
            CheckInPresenter presenter = CheckInPresenter.getInstance();
            presenter.requestStatus(new CheckInPresenter$6(presenter, new TaskAdapter$CheckInButtonHolder$2(this)));
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkingIn) {
                        return;
                    }
                    checkingIn = true;
                    CheckInPresenter.getInstance().checkIn(new AsyncActionCallback() {
                        @Override
                        public void onResult(int resultCode, Object result) {
                            // Code 3 returns here with checkingIn still set.
                            if (resultCode == 3) {
                                return;
                            }
                            checkingIn = false;
                            // Only a successful CheckInBO is posted to the main thread, together
                            // with the row position; any other answer just allows taps again.
                            if (resultCode == 1 && result instanceof CheckInBO) {
                                MainThreadHandler.post(new TaskAdapter$CheckInButtonHolder$4(CheckInButtonHolder.this,
                                        (CheckInBO) result, position));
                            }
                        }
                    });
                }
            });
        }

        /** A dialog is shown only while the list's activity is on screen. */
        final boolean canShowDialog() {
            // A context that is not an Activity always gives false.
            return adapter.context instanceof Activity && !((Activity) adapter.context).isFinishing();
        }
    }

    static final class StarHolder extends RecyclerView.ViewHolder {
        final TextView starText;
        final View helpView;

        StarHolder(View itemView) {
            super(itemView);
            starText = (TextView) itemView.findViewById(R.id.task_star_count);
            helpView = itemView.findViewById(R.id.task_star_help);
        }
    }

    static final class WatchHolder extends RecyclerView.ViewHolder {
        final RecyclerView list;

        WatchHolder(View itemView) {
            super(itemView);
            list = (RecyclerView) itemView.findViewById(R.id.task_watch_list);
            // Each watch row gets its own vertical LinearLayoutManager, set once when the holder
            // is created; bind only swaps the adapter.
            list.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }
    }

    /** A daily task: its progress, and a claim button once it is done (status 2). */
    static final class TaskAdapterHolder extends RecyclerView.ViewHolder {
        final TaskAdapter adapter;
        final TextView titleText;
        final TextView progressText;
        final TextView actionButton;
        TaskInfoNew task;
        /**
         * bind saves both the task and the position so that the claim Runnable can mark this task
         * claimed and redraw this position.
         */
        int position;

        TaskAdapterHolder(View itemView, TaskAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            titleText = (TextView) itemView.findViewById(R.id.task_daily_title);
            progressText = (TextView) itemView.findViewById(R.id.task_daily_progress);
            actionButton = (TextView) itemView.findViewById(R.id.task_daily_btn);
        }

        final void bind(final TaskInfoNew task, int position) {
            this.task = task;
            this.position = position;
            Context context = adapter.context;
            titleText.setText(context.getString(R.string.task_daily_title, String.valueOf(task.taskId)));
            progressText.setText(context.getString(R.string.task_daily_progress,
                    String.valueOf(task.doneNumber), String.valueOf(task.totalNumber)));
            // Status 3 reads claimed, 2 reads claim and every other status reads waiting; for
            // example, status 1 (under way) shows waiting.
            actionButton.setText(task.status == 3 ? R.string.task_watch_claimed
                    : (task.status == 2 ? R.string.task_watch_claim : R.string.task_watch_waiting));
            actionButton.setEnabled(task.status == 2);
            // Rows not in status 2 get a null listener, so a recycled holder drops the click
            // handler of an earlier claimable task.
            actionButton.setOnClickListener(task.status != 2 ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request carries the task id and lightId; its answer comes back through
                    // the callback built around this holder, which reads the saved task and
                    // position.
                    HttpManager.getInstance().add(new TaskDoneMessage(task.taskId, task.lightId,
                            new TaskAdapter$TaskAdapterHolder$1(TaskAdapterHolder.this)));
                }
            });
        }
    }
}
