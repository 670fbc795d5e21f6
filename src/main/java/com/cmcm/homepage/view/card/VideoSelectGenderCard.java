/*
 * Presents a three-way radio choice (all, female, male) as a RecyclerView card and reports the
 * user's pick to the card listener. createViewHolder inflates the layout, checks one button from
 * genderMode and a stored selection, then attaches a change listener. bindViewHolder later stores
 * the card data for the given position in the shared cardData field, and that field is what each
 * listener call passes on. Nothing is reported unless setListener has been given a non-null
 * listener.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;

import java.util.List;

/**
 * One instance acts as both factory and binder, so its fields hold the state that the holder's
 * listener reads after creation.
 */
public class VideoSelectGenderCard extends BaseCard {
    /**
     * Receives an action code and cardData on each radio change; while it is null, changes are
     * ignored.
     */
    public OnCardListener cardListener;
    /**
     * Only the value 1 makes createViewHolder read the stored selection; any other value starts
     * with the all button checked.
     */
    public int genderMode = 0;

    public static class VideoSelectGenderCardHolder extends RecyclerView.ViewHolder {
        private final RadioGroup radioGroup;
        private final RadioButton allButton;
        private final RadioButton femaleButton;
        private final RadioButton maleButton;

        public VideoSelectGenderCardHolder(View view) {
            super(view);
            radioGroup = (RadioGroup) view.findViewById(R.id.layout_rb);
            allButton = (RadioButton) view.findViewById(R.id.btn_all);
            femaleButton = (RadioButton) view.findViewById(R.id.btn_female);
            maleButton = (RadioButton) view.findViewById(R.id.btn_male);
            // The holder becomes the root view's plain tag, next to the card itself stored under
            // R.id.card_id by createViewHolder.
            view.setTag(this);
        }

    }

    public static class SlectData {
        public String id;

        public String value;

        public String name;
    }

    @Override
    public final void setListener(OnCardListener cardListener) {
        this.cardListener = cardListener;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,
            String where) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_select_gender_card, parent, false);
        view.setTag(R.id.card_id, this);
        VideoSelectGenderCardHolder viewHolder = new VideoSelectGenderCardHolder(view);
        // Starts at "-1" so that, unless genderMode is 1, the checks below fall into the
        // all-button branch.
        String selectValue = "-1";
        if (genderMode == 1) {
            selectValue = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                    .getVideoNewSelect();
        }
        // "1" checks male, "0" checks female, and anything else, including "-1" or a null stored
        // value, checks all. The buttons are set before the listener is attached, so this initial
        // state sends no action.
        if ("1".equals(selectValue)) {
            viewHolder.maleButton.setChecked(true);
            viewHolder.femaleButton.setChecked(false);
            viewHolder.allButton.setChecked(false);
        } else if (!"0".equals(selectValue)) {
            viewHolder.maleButton.setChecked(false);
            viewHolder.femaleButton.setChecked(false);
            viewHolder.allButton.setChecked(true);
        } else {
            viewHolder.maleButton.setChecked(false);
            viewHolder.femaleButton.setChecked(true);
            viewHolder.allButton.setChecked(false);
        }
        // Each button sends its own byte code with the card's current cardData, so the data passed
        // is whatever bindViewHolder last stored.
        viewHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_male: {
                        if (cardListener != null) {
                            cardListener
                                    .onCardAction(
                                            (byte) 30,
                                            cardData);
                        }
                    }
                    break;

                    case R.id.btn_female: {
                        if (cardListener != null) {
                            cardListener
                                    .onCardAction(
                                            (byte) 29,
                                            cardData);
                        }
                    }
                    break;

                    case R.id.btn_all: {
                        if (cardListener != null) {
                            cardListener.onCardAction((byte) 28,
                                    cardData);
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        });

        return viewHolder;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position,
            Context context, String where) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        List<CardDataBO> list = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, where);
        // An empty list gives max -1, so no position passes and cardData keeps its previous value.
        int max = list.size() - 1;
        if (position >= 0 && position <= max) {
            CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, where).get(position);
            View convertView = viewHolder.itemView;
            this.cardData = cardDataBO;
            convertView.getTag();
        }
    }

    @Override
    public final View getView(int position, View convertView, String where, Context context) {
        return null;
    }
}
