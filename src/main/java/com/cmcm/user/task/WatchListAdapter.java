/*
 * Shows a list of watch-live star steps, one row per TaskInfoNew, whose status (0 to 3) picks the
 * icon, label, colours, progress bar and claim button. The adapter keeps the list reference it is
 * given, so rows read and write the same TaskInfoNew objects as the code that passed the list in.
 * A row in status 2 sends a TaskDoneMessage when its button is tapped. The reply is handled on the
 * main thread, where the task is set to status 3 and its row is bound again. Progress for a
 * watching row is measured against the previous row's threshold, so the order of the list matters.
 */
package com.cmcm.user.task;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.task.message.TaskDoneMessage;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.util.CustomToast;

import java.util.ArrayList;

public class WatchListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied; a null list shows zero rows.
     */
    private ArrayList<TaskInfoNew> tasks;
    /**
     * Set from outside; it is notified after a successful claim that was not capped, and skipped
     * while null.
     */
    TaskAdapter.OnStarChangeListener starChangeListener;
    private Context context;

    public WatchListAdapter(Context context, ArrayList<TaskInfoNew> taskInfos) {
        tasks = taskInfos;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached to it, because RecyclerView attaches rows
        // itself.
        View v = LayoutInflater.from(context).inflate(R.layout.fra_task_watchlive_item_list_item, parent, false);
        return new WatchItemViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return tasks != null ? tasks.size() : 0;
    }

    /**
     * The cast holds because onCreateViewHolder only ever makes WatchItemViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseWatchViewHolder) holder).bind(tasks.get(position),position);
    }

    /**
     * Binds one star step; bind resets every piece of row state it touches, since holders are
     * reused across positions.
     */
    final class WatchItemViewHolder extends BaseWatchViewHolder {
        LowMemImageView image;
        TextView starText;
        TextView actionButton;
        ProgressBar progressBar;

        public WatchItemViewHolder(View v) {
            super(v);
            image = (LowMemImageView) v.findViewById(R.id.iv_watch_star1);
            starText = (TextView) v.findViewById(R.id.tv_watch_star1);
            actionButton = (TextView) v.findViewById(R.id.tv_star1_btn);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }

        @Override
        public void bind(final TaskInfoNew task, final int position) {
            // Statuses 2 and 3 show the achieved star icon; any other status shows the unachieved
            // one.
            image.setImageFromResource((task.status == 2 || task.status == 3) ? R.drawable.task_star_icon : R.drawable.task_star_unachieve_icon);
            starText.setText(task.starNumber + " " + BloodEyeApplication.getInstance().getString(R.string.task_watch_stars));
            starText.setTextColor(task.status == 3 ? 0xFFFF42FF : 0x99333333);
            // Label per status: 3 claimed, 2 claim, 0 waiting, anything else watching.
            actionButton.setText(task.status == 3 ? R.string.task_watch_claimed :
                    (task.status == 2 ? R.string.task_watch_claim : (task.status == 0 ? R.string.task_watch_waiting : R.string.task_watch_watching)));
            actionButton.setTextColor(task.status == 1 ? 0xFFBE00E5 :
                    (task.status == 2 ? 0xFFFFFFFF : 0x4D333333));

            // Each branch sets visibility, progress and background explicitly, because a recycled
            // holder keeps whatever the previous row left.
            switch (task.status) {
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    // progress is counted in seconds within the range since the previous step
                    long currentProgress, totalProgress;
                    // The first row measures from zero. Example: lightId 5 and secondNumber 120
                    // give a max of 300 and a progress of 120.
                    if (position == 0) {
                        totalProgress = task.lightId * 60;
                        currentProgress = task.secondNumber ;

                        progressBar.setMax((int)totalProgress);
                        progressBar.setProgress((int)currentProgress);
                    } else if (position > 0) {
                        // Later rows measure only the span since the previous row's threshold.
                        // Example: previous lightId 5, this lightId 10, secondNumber 420 gives max
                        // 600 - 300 = 300 and progress 420 - 300 = 120.
                        TaskInfoNew lastTask = tasks.get(position -1);
                        totalProgress = task.lightId * 60 - lastTask.lightId * 60;
                        currentProgress = task.secondNumber - lastTask.lightId*  60;

                        progressBar.setMax((int)totalProgress);
                        progressBar.setProgress((int)currentProgress);

                    }
                    // A background of 0 removes the pink button drawable that a recycled status-2
                    // row may have set.
                    actionButton.setBackgroundResource(0);
                    break;
                case 3:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    actionButton.setBackgroundResource(0);
                    break;
                case 2:
                    // INVISIBLE hides the bar but keeps its space in the layout.
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setBackgroundResource(R.drawable.bg_btn_checkin_pink);
                    break;
                case 0:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    actionButton.setBackgroundResource(0);
                    break;
            }
            // Claimed rows are disabled and cannot be pressed.
            if (task.status == 3) {
                actionButton.setEnabled(false);
                actionButton.setClickable(false);
            } else {
                actionButton.setEnabled(true);
            }

            if (task.status == 2) {
                // Setting a listener also makes the button clickable again after an earlier
                // setClickable(false) on a recycled holder.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // task and position are captured at bind time; the request carries the
                        // task id and lightId.
                        HttpManager.getInstance().add(new TaskDoneMessage(task.taskId, task.lightId, new AsyncActionCallback() {
                            @Override
                            public void onResult(final int resultCode, final Object obj) {
                                // Posted to the main thread because the result changes the task,
                                // the adapter and views.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resultCode == 1 && obj != null && obj instanceof TaskDoneMessage.Result) {
                                            TaskDoneMessage.Result result = (TaskDoneMessage.Result) obj;
                                            // Status 4001 and status 4003 leave the row unchanged
                                            // and show nothing.
                                            if (result.status == 4001) {
                                                return;
                                            }
                                            if (result.status == 4003) {
                                                return;
                                            }
                                            // Status 4002 marks the row claimed without touching
                                            // the account's star total.
                                            if (result.status == 4002) {
                                                task.status = 3;
                                                notifyItemChanged(position);
                                                return;
                                            }

                                            // A star value of zero leaves the account's stored
                                            // count as it was.
                                            if (result.star != 0)
                                                AccountManager.getInstance().setStar(result.star);
                                            task.status = 3;
                                            notifyItemChanged(position);
                                            // The limit toast appears only when the server flags
                                            // the limit and added no stars; in every other case
                                            // the listener is told of the change.
                                            if (result.limited == 1 && result.addStar == 0)
                                                CustomToast.show(context, R.string.task_star_done_limit, 1000);
                                            else {
                                                if (starChangeListener != null)
                                                    starChangeListener.onStarChanged();//notify星星变化
                                            }
                                        } else
                                            CustomToast.show(context, R.string.task_star_done_failed, 1000);
                                    }
                                });
                            }
                        }));

                    }
                });
            } else {
                // Clearing the listener does not reset clickability, so it is turned off
                // explicitly.
                actionButton.setOnClickListener(null);
                actionButton.setClickable(false);
            }
        }
    }

    /**
     * Base for row holders, so that onBindViewHolder can bind any of them with a task and its
     * position.
     */
    abstract class BaseWatchViewHolder extends RecyclerView.ViewHolder {

        public BaseWatchViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(TaskInfoNew task,int position);
    }
}
