/*
 * Supplies grid cells for a list of TaskInfo entries. getView inflates or reuses a cell, fills its
 * title, coin text, image and background from the task, and attaches an ItemClickListener. That
 * listener routes taps by task type: type 1 opens check-in, type 2 plays the first video of the
 * first live-room card, and type 3 opens the invite page. Type 4 is passed to the adapter's own
 * click listener, so that listener only sees taps on type 4 cells.
 */
package com.cmcm.user.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.checkin.view.activity.CheckInActivity;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;

public class TaskGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<TaskInfo> items;
    /**
     * Receives taps on type 4 cells only; when it is null, those taps do nothing.
     */
    private View.OnClickListener itemClickListener;

    final class ItemClickListener implements View.OnClickListener {
        Context context;
        TaskInfo task;

        public ItemClickListener(Context context, TaskInfo task) {
            this.context = context;
            this.task = task;
        }

        @Override
        public final void onClick(View view) {
            // Unknown types reach default and do nothing.
            switch (this.task.type) {
                case 1:
                    CheckInActivity.start(this.context);
                    new BaseTracerImpl("shorts_checkin_cl").report();
                    return;
                case 2:
                    // Uses the first live-room card and its first video; a null or empty card
                    // list, a null card, or a missing or empty video list makes the tap do
                    // nothing.
                    ArrayList<CardDataBO> cardDataList = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.LIVE_ROOM, "1");
                    if (cardDataList == null || cardDataList.size() == 0) {
                        return;
                    }
                    CardDataBO cardDataBO = cardDataList.get(0);
                    if (cardDataBO != null && cardDataBO.videos != null && cardDataBO.videos.size() > 0) {
                        CMVideoPlayerFragment.startPlayer(this.context, cardDataBO.videos.get(0), null, 24);
                        return;
                    }
                    return;
                case 3:
                    // Marks the invite page as seen in preferences before it is opened.
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("invite_friends_first_look", true);
                    ActivityAct.openPage(this.context, Commons.getInviteDetailsUrl(), false);
                    return;
                case 4:
                    if (TaskGridAdapter.this.itemClickListener != null) {
                        TaskGridAdapter.this.itemClickListener.onClick(view);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    static final class ViewHolder {
        TextView coinView;
        LowMemImageView imageView;
        View layoutView;
        TextView titleView;

        ViewHolder() {
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for any index at or past the list size.
        return i < this.items.size() ? this.items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the position rather than the task.
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TaskInfo taskInfo = (TaskInfo) getItem(i);
        ViewHolder viewHolder;
        // A new cell stores its looked-up views in a ViewHolder tag, and a recycled cell reads
        // them back, so findViewById runs only once per cell.
        if (view == null) {
            view = this.inflater.inflate(R.layout.task_grid_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.tv_task_name);
            viewHolder.coinView = (TextView) view.findViewById(R.id.tv_coin_num);
            viewHolder.imageView = (LowMemImageView) view.findViewById(R.id.iv_task_img);
            viewHolder.layoutView = view.findViewById(R.id.rl_task_layout);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.titleView.setText(taskInfo.title);
        viewHolder.coinView.setText(taskInfo.coin);
        viewHolder.imageView.loadImage(taskInfo.image);
        viewHolder.layoutView.setBackgroundResource(taskInfo.background);
        // A new listener is attached on every bind, so a recycled cell always acts on the task it
        // currently shows.
        viewHolder.layoutView.setOnClickListener(new ItemClickListener(this.context, taskInfo));
        return view;
    }
}
