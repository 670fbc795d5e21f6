/*
 * Draws the header of the nearby list. Depending on displayMode, it shows either a selection row
 * labelled from selectedMenu or a location row with an open control. Taps are reported to the
 * OnCardListener given through setListener, as byte action 20 for the selection controls or 21 for
 * the location control, together with the bound cardData. Only the RecyclerView path works here:
 * createViewHolder attaches the holder as the root's tag, and bindCard casts that tag back, while
 * getView returns null.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoNearbyFra;

public class VideoNearbyHeaderCard extends BaseCard implements View.OnClickListener {

    /**
     * Values 0, 1 and 3 show the selection row and 2 shows the location row. Any other value
     * leaves both rows as they were.
     */
    public int displayMode;
    /**
     * Male and Female pick their own labels; All and any other value use the all label. Null skips
     * the label update.
     */
    public VideoNearbyFra.SelectedMenu selectedMenu = VideoNearbyFra.SelectedMenu.All;
    private OnCardListener cardListener ;


    @Override
    public final void setListener(OnCardListener listener) {
        cardListener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String topicName) {
        View view = LayoutInflater.from(context).inflate(R.layout.nearby_layout_header, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoNearbyHeaderCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context,
            String topicName) {
        // 验证数据是否符合
        if (null == holder || null == holder.itemView || null == context) {
            return;
        }
        // Here the list key is topicName, not a numeric card key.
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).get(position);
        bindCard(holder.itemView, card);
    }

    @Override
    public final View getView(int position, View convertView, String topicName, Context context) {
        // This adapter path returns no view, so the card has to be shown through createViewHolder
        // and bindViewHolder.
        return null;
    }


    private void bindCard(View view, CardDataBO card) {
        cardData = card;
        // The cast assumes the root's plain tag is the holder, which holds only for views created
        // by createViewHolder.
        VideoNearbyHeaderCardHolder holder = (VideoNearbyHeaderCardHolder) view.getTag();
        // Listeners are set again on each bind; since they are always this card, reassigning them
        // costs nothing.
        holder.selectedAllView.setOnClickListener(this);;
        holder.selectedAllImg.setOnClickListener(this);;
        holder.locationOpenView.setOnClickListener(this);

        // Exactly one of the two rows is left visible for each handled mode.
        switch (displayMode) {
            case 0:
            case 1:
            case 3:
            {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.locationView.setVisibility(View.GONE);
                break;
            }
            case 2:
            {
               holder.selectedView.setVisibility(View.GONE);
                holder.locationView.setVisibility(View.VISIBLE);
                break;
            }
        }

        if (selectedMenu != null) {
            holder.selectedAllText.setText(selectedMenu == VideoNearbyFra.SelectedMenu.Male ? BloodEyeApplication.getInstance().getString(R.string.nearby_selected_ll_male_str) : selectedMenu == VideoNearbyFra.SelectedMenu.Female ? BloodEyeApplication.getInstance().getString(R.string.nearby_selected_ll_female_str) : BloodEyeApplication.getInstance().getString(R.string.nearby_selected_ll_all_str));
        }
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        // The selection image and its container share action 20, and the location control sends
        // 21. Taps on any other view id are ignored, and nothing is sent when no listener is set.
        switch (v.getId()) {
            case R.id.nearby_header_selected_all_img:
            case R.id.nearby_header_selected_all:
            {
                if (null != cardListener) {
                    cardListener.onCardAction((byte) 20, cardData);
                }
                break;
            }
            case R.id.nearby_header_location_open:
                if (null != cardListener) {
                    cardListener.onCardAction((byte) 21, cardData);
                }
                break;
        }
    }


    // =============================inner class

    public static class VideoNearbyHeaderCardHolder extends RecyclerView.ViewHolder {

        /**
         * Row containers and controls, looked up once in the constructor for bindCard and the
         * click routing.
         */
        private final View selectedView;
        private final View selectedAllView;

        private final TextView selectedAllText;
        private final ImageView selectedAllImg;
        private final View locationView;
        private final View locationOpenView;

        public VideoNearbyHeaderCardHolder(View itemView) {
            super(itemView);
            selectedView = itemView.findViewById(R.id.nearby_header_selected);
            selectedAllView = itemView.findViewById(R.id.nearby_header_selected_all);
            selectedAllText = (TextView) itemView.findViewById(R.id.nearby_header_selected_all_text);
            selectedAllImg = (ImageView) itemView.findViewById(R.id.nearby_header_selected_all_img);
            locationView = itemView.findViewById(R.id.nearby_header_location);

            locationOpenView = itemView.findViewById(R.id.nearby_header_location_open);
            itemView.setTag(this);
        }
    }
}
