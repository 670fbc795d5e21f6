/*
 * Fills a RecyclerView with ParticipateBean rows. Each row shows the title, the side the user
 * chose, each side's hot count and a pair of progress bars that split the two counts. The
 * constructor reads the hot format string once, and onBindViewHolder reuses it for both sides. The
 * row's id is stored as the item view's tag because the static ViewHolder cannot reach the list.
 * Tapping a row reads that tag back, reports a tracer event with source 1 and opens the battle
 * detail screen.
 */
package com.cmcm.letter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bean.ParticipateBean;
import com.cmcm.shorts.R;
import com.cmcm.util.UserUtils;

/**
 * 功能：已参与列表
 */
public class ParticipateAdapter extends MajorityAdapter<ParticipateBean>{

    /**
     * Format strings are resolved from resources once per adapter instead of on every bind.
     */
    String hotFormat;
    String incomeFormat;

    public ParticipateAdapter(Context context) {
        super(context);
        hotFormat = context.getString(R.string.majority_item_hot);
        incomeFormat = context.getString(R.string.majority_item_income);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.partivipate_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.title.setText(this.items.get(i).getTitle());
        // The click listener in ViewHolder reads this tag back as the battle id.
        viewHolder.itemView.setTag(this.items.get(i).getId());

        // Only the exact value "a" selects side A, with its colour. Any other value, null
        // included, shows side B.
        if("a".equals(this.items.get(i).getSelect())){
            viewHolder.selector.setText("A." + this.items.get(i).getaName());
            viewHolder.selector.setTextColor(Color.parseColor("#FF217FFF"));
        }else {
            viewHolder.selector.setText("B." + this.items.get(i).getbName());
            viewHolder.selector.setTextColor(Color.parseColor("#FFFF3E36"));
        }
        viewHolder.aHotText.setText(String.format(hotFormat,UserUtils.formatDouble((double) this.items.get(i).getaHot())));
        viewHolder.bHotText.setText(String.format(hotFormat,UserUtils.formatDouble((double) this.items.get(i).getbHot())));
        // The bars are chosen by four cases. If only B has heat, B is set to 30 and A to 0. If
        // only A has heat, the reverse. If both have heat, each side gets its share of the total.
        // If neither has heat, both are set to 0.
        if(this.items.get(i).getaHot() == 0 && this.items.get(i).getbHot() != 0){
            viewHolder.bProgress.setProgress(30);
            // The bar goes to 1 and then 0, so it ends at 0 after its value has changed at least
            // once, even if it already read 0.
            viewHolder.aProgress.setProgress(1);
            viewHolder.aProgress.setProgress(0);

        }else if(this.items.get(i).getbHot() == 0 && this.items.get(i).getaHot() != 0){
            viewHolder.aProgress.setProgress(30);
            viewHolder.bProgress.setProgress(1);
            viewHolder.bProgress.setProgress(0);

        }else if(this.items.get(i).getbHot() != 0 || this.items.get(i).getaHot() != 0){
            // The share is computed in float and truncated to int. For example, aHot 1 and bHot 2
            // give A 33 and B 66. The other branches have already excluded the case where both
            // counts are zero, so the sum here is non-zero.
            viewHolder.aProgress.setProgress((int)(((float)this.items.get(i).getaHot()) / ((float)this.items.get(i).getaHot() + this.items.get(i).getbHot()) * 100));
            viewHolder.bProgress.setProgress((int)(this.items.get(i).getbHot() / ((float)this.items.get(i).getaHot() + this.items.get(i).getbHot()) * 100));
        }else {
            viewHolder.aProgress.setProgress(1);
            viewHolder.bProgress.setProgress(1);
            viewHolder.aProgress.setProgress(0);
            viewHolder.bProgress.setProgress(0);
        }
    }

    @Override
    public int getItemCount() {
        // Before the first addItems call the list is null, and the adapter reports no rows.
        return items == null ? 0 : items.size();
    }


    /**
     * Caches the row's child views so that binding does not search the layout again. The holder
     * registers itself as the click listener of the whole row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView title;
        public TextView selector;
        public TextView aHotText;
        public TextView bHotText;
        public ProgressBar aProgress;
        public ProgressBar bProgress;


        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            selector = (TextView) itemView.findViewById(R.id.tv_selector);
            aHotText = (TextView) itemView.findViewById(R.id.battle_a_hot_tx);
            bHotText = (TextView) itemView.findViewById(R.id.battle_b_hot_tx);
            aProgress = (ProgressBar) itemView.findViewById(R.id.battle_a_progress);
            bProgress = (ProgressBar) itemView.findViewById(R.id.battle_b_progress);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the id set in onBindViewHolder, cast to String.
            String tag = (String) v.getTag();
            // The event is reported before the detail screen is launched. Source 1 marks this
            // list; the sponsor list reports 2.
            new BaseTracerImpl("shorts_battle_manage").set("battleid",tag).set("source",1).report();
            BattleDetailActivity.launch(v.getContext(), tag);
        }
    }
}
