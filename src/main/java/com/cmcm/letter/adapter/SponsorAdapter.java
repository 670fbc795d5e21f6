/*
 * Fills a RecyclerView with SponsorBean rows. Each row shows the title, both side names with "A."
 * and "B." prefixes, each side's hot count with a split pair of progress bars, the end date, the
 * person count and the coin total. The constructor resolves the four format strings once.
 * onBindViewHolder stores the row's id as the view tag, and the ViewHolder click handler reads it
 * back to report a tracer event with source 2 and open the battle detail screen. Rows with no tag
 * ignore taps.
 */
package com.cmcm.letter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bean.SponsorBean;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.shorts.R;
import com.cmcm.util.UserUtils;

import java.util.Date;

/**
 * 功能：已发起的列表
 */
public class SponsorAdapter extends MajorityAdapter<SponsorBean> {

    /**
     * Each of these format strings is resolved once from resources and passed to String.format
     * with one formatted value.
     */
    String hotFormat;
    String timeFormat;
    String personFormat;
    String coinFormat;

    public SponsorAdapter(Context context) {
        super(context);
        hotFormat = context.getString(R.string.majority_item_hot);
        timeFormat = context.getString(R.string.majority_item_time);
        personFormat = context.getString(R.string.majority_item_person);
        coinFormat = context.getString(R.string.majority_item_coin);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sponsor_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.title.setText(this.items.get(i).getTitle());
        // The tag carries the battle id to the static ViewHolder's click handler.
        viewHolder.itemView.setTag(this.items.get(i).getId());

        viewHolder.aName.setText("A." +  this.items.get(i).getaName());
        viewHolder.bName.setText("B." + this.items.get(i).getbName());

        // Hot counts are converted to double before UserUtils.formatDouble builds the displayed
        // number.
        viewHolder.aHotText.setText(String.format(hotFormat,UserUtils.formatDouble((double) this.items.get(i).getaHot())));
        viewHolder.bHotText.setText(String.format(hotFormat,UserUtils.formatDouble((double) this.items.get(i).getbHot())));
        // Only B has heat, so B's bar is set to 30. A's bar is stepped through 1 to 0, so it ends
        // empty after a changed value.
        if(this.items.get(i).getaHot() == 0 && this.items.get(i).getbHot() != 0){
            viewHolder.bProgress.setProgress(30);
            viewHolder.aProgress.setProgress(1);
            viewHolder.aProgress.setProgress(0);

        }else if(this.items.get(i).getbHot() == 0 && this.items.get(i).getaHot() != 0){
            viewHolder.aProgress.setProgress(30);
            viewHolder.bProgress.setProgress(1);
            viewHolder.bProgress.setProgress(0);
        }else if(this.items.get(i).getbHot() != 0 || this.items.get(i).getaHot() != 0){
            viewHolder.aProgress.setProgress((int)(((float)this.items.get(i).getaHot()) / ((float)this.items.get(i).getaHot() + this.items.get(i).getbHot()) * 100));
            viewHolder.bProgress.setProgress((int)(((float)this.items.get(i).getbHot()) / ((float) this.items.get(i).getaHot() + this.items.get(i).getbHot()) * 100));
        }else {
            viewHolder.aProgress.setProgress(1);
            viewHolder.bProgress.setProgress(1);
            viewHolder.aProgress.setProgress(0);
            viewHolder.bProgress.setProgress(0);
        }

        // The end time is taken as seconds and scaled to milliseconds for Date. With the long
        // literal, the product is computed in long arithmetic. For example, 1,000 seconds becomes
        // 1,000,000 ms before DateUtil.monthDayFormat turns it into text.
        viewHolder.time.setText(String.format(timeFormat, DateUtil.monthDayFormat.format(new Date(items.get(i).getEndTime() * 1000L))));
        viewHolder.person.setText(String.format(personFormat,UserUtils.formatDouble((double) this.items.get(i).getCount())));
        // getGlod supplies the coin total. Like the other counts, it is passed through
        // formatDouble before formatting.
        viewHolder.coin.setText(String.format(coinFormat,UserUtils.formatDouble((double) this.items.get(i).getGlod())));

    }

    @Override
    public int getItemCount() {
        // The null list from MajorityAdapter counts as zero rows.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up all ten child views once per inflated row and listens for taps on the whole row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView title;
        public TextView time;
        public TextView aHotText;
        public TextView bHotText;
        public ProgressBar aProgress;
        public ProgressBar bProgress;
        public TextView person;
        public TextView coin;
        public TextView aName;
        public TextView bName;


        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            aHotText = (TextView) itemView.findViewById(R.id.battle_a_hot_tx);
            bHotText = (TextView) itemView.findViewById(R.id.battle_b_hot_tx);
            aProgress = (ProgressBar) itemView.findViewById(R.id.battle_a_progress);
            bProgress = (ProgressBar) itemView.findViewById(R.id.battle_b_progress);
            person = (TextView) itemView.findViewById(R.id.tv_person);
            coin = (TextView) itemView.findViewById(R.id.tv_coin);
            aName = (TextView) itemView.findViewById(R.id.tv_a_name);
            bName = (TextView) itemView.findViewById(R.id.tv_b_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row that has no id tag does nothing when tapped.
            if(v.getTag() == null){
                return;
            }
            // The event is reported with source 2, then the detail screen opens with the same id.
            new BaseTracerImpl("shorts_battle_manage").set("battleid",(String)v.getTag()).set("source",2).report();
            BattleDetailActivity.launch(v.getContext(), (String) v.getTag());
        }
    }
}
