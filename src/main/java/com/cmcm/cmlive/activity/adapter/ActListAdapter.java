/*
 * Shows challenge entries in a RecyclerView, choosing each row's layout from the entry's own
 * viewType field: 0 is a create row that opens AddActActivity, and 1 is an entry row. Picking an
 * entry posts an AddActRes built from it on the default EventBus and then finishes the host
 * activity, so a subscriber receives the choice. Both kinds of tap report a
 * shorts_challenge_action event, with action 3 for create and action 4 plus the entry id for a
 * pick. Entries arrive through addItems, which appends to the list, or setCreateOnly, which resets
 * the list to a single create row.
 */
package com.cmcm.cmlive.activity.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.ActInfo;
import com.cmcm.cmlive.activity.AddActActivity;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.shorts.R;
import com.cmcm.util.UserUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ActListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each bean's viewType picks its row kind, and onCreateViewHolder builds holders only for 0
     * and 1.
     */
    private List<ActInfo.DataBean> dataList = new ArrayList<>();
    private Activity activity = null;

    public ActListAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType){
            case 0:
                View create = LayoutInflater.from(activity).inflate(R.layout.layout_act_create_item, viewGroup, false);
                return new CreateViewHolder(create);
            case 1:
                View view = LayoutInflater.from(activity).inflate(R.layout.layout_act_list_item, viewGroup, false);
                return new ActViewHolder(view);
        }
        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The row kind is read again from the same bean that onCreateViewHolder saw, so the holder
        // cast below matches the layout that was inflated.
        int viewType = getItemViewType(position);
        switch (viewType){
            case 0:
                CreateViewHolder createHolder = (CreateViewHolder) holder;
                createHolder.createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddActActivity.start(activity);
                        new BaseTracerImpl("shorts_challenge_action").setString("action","3")
                                .setString("activityid","0")
                                .report();
                    }
                });
                break;
            case 1:
                ActViewHolder actHolder = (ActViewHolder) holder;
                actHolder.titleView.setText(dataList.get(position).title);
                actHolder.postView.setText(BloodEyeApplication.getInstance().getString(R.string.activity_post,""+ UserUtils.formatNumericString(dataList.get(position).num)));
                actHolder.contentView.setText(dataList.get(position).desc);
                actHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddActRes eventBean = new AddActRes();
                        eventBean.id = dataList.get(position).id;
                        eventBean.title = dataList.get(position).title;
                        eventBean.desc = dataList.get(position).desc;
                        // num is held as text on the bean; parseInt throws NumberFormatException
                        // if it is not a plain integer.
                        eventBean.num = Integer.parseInt(dataList.get(position).num);
                        // The event is posted before finish so the choice goes out while this
                        // screen closes; the tracer report after finish still runs, because finish
                        // does not end this method.
                        EventBus.getDefault().post(eventBean);
                        activity.finish();
                        new BaseTracerImpl("shorts_challenge_action").setString("action","4")
                                .setString("activityid",dataList.get(position).id)
                                .report();
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return dataList==null?0:dataList.size();
    }


    public final void addItems(List<ActInfo.DataBean> list) {
        // Appends without removing earlier entries, so adding the same page twice shows each entry
        // twice.
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Leaves one bean with viewType 0, so only the create row remains in the list.
     */
    public final void setCreateOnly(){
        dataList.clear();
        notifyDataSetChanged();
        ActInfo.DataBean bean = new ActInfo.DataBean();
        bean.viewType = 0;
        dataList.add(bean);
    }

    /**
     * Holds the button of the create row, which is bound for viewType 0.
     */
    final class CreateViewHolder extends RecyclerView.ViewHolder {
        TextView createButton;

        public CreateViewHolder(View itemView) {
            super(itemView);
            createButton = (TextView) itemView.findViewById(R.id.create_btn);
        }
    }

    /**
     * Holds the title, post-count and description views of an entry row, which is bound for
     * viewType 1.
     */
    final class ActViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView postView;
        private TextView contentView;

        public ActViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.act_title);
            postView = (TextView) itemView.findViewById(R.id.act_post);
            contentView = (TextView) itemView.findViewById(R.id.act_content);
        }
    }
}
