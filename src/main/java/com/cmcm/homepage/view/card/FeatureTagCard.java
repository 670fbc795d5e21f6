/*
 * Fills a FeatureTagLayout card with one FeatureTagItemView per tag, taken from a
 * FeatureTagListMessage.Result stored in the card data at the given HOME_PAGE position. Binding
 * clears the container's old items, splits the screen width left over after the tags into equal
 * side margins, then adds each item with its icon and name.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cmcm.homepage.bo.FeatureTagBo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.message.FeatureTagListMessage;
import com.cmcm.user.view.FeatureTagItemView;
import com.cmcm.user.view.FeatureTagLayout;

import java.util.ArrayList;

/**
 * 特殊标签卡片
 */
public class FeatureTagCard extends BaseCard {
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, Context context,
                                                          String dataKey) {
        View view = new FeatureTagLayout(context);
        view.setTag(R.id.card_id, this);
        return new FeatureTagViewHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position,
                                     Context context, String dataKey) {

        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        int curSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                dataKey).size();
        if (position < 0 || position > (curSize - 1)) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        View view = viewHolder.itemView;
        cardData = cardDataBO;

        FeatureTagLayout layout = (FeatureTagLayout) view;
        // Every early return below leaves the previous tags on screen, because the container is
        // cleared only after these checks pass. Data that is not a FeatureTagListMessage.Result
        // throws at the cast.
        if (cardDataBO == null) {
            return;
        }
        FeatureTagListMessage.Result result = (FeatureTagListMessage.Result) cardDataBO.data;
        if (result == null) {
            return;
        }
        if (result.items == null) {
            return;
        }
        if (result.items.isEmpty()) {
            return;
        }

        ArrayList<FeatureTagBo> tags = result.items;
        // The same layout is rebound with different data, so its old items must go before the new
        // ones are added.
        layout.scrollContainer.removeAllViews();
        int screenWidth = DimenUtils.getScreenWidth();
        int freeWidth;
        int margin;
        // 剩余宽度平均分配为每个标签左右两侧的边距
        if (tags.size() > 0
                && (freeWidth = screenWidth - DimenUtils.dpToPx(66.0F) * tags.size()) >= 0) {
            // Example with a 1080px screen where 66dp is 198px: 4 tags use 792px and leave 288px,
            // and 288 / (4 * 2) gives a 36px margin on each side of each tag. With 6 tags the row
            // needs 1188px, freeWidth is negative and margin stays 0. Empty lists returned
            // earlier, so the size check here only guards the division.
            margin = (int) (freeWidth / (tags.size() * 2) + 0.5F);
        } else {
            margin = 0;
        }
        for (int index = 0; index < tags.size(); index++) {
            FeatureTagBo tag = tags.get(index);
            FeatureTagItemView itemView = new FeatureTagItemView(layout.context);
            // With margin 0 no params are set, so the item takes the container's default params.
            if (margin != 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = margin;
                params.rightMargin = margin;
                itemView.setLayoutParams(params);
            }
            // A null tag or missing child views still add a blank item, so the row keeps one view
            // per list entry.
            if (tag != null && itemView.tagImage != null && itemView.tagDesc != null) {
                itemView.tagInfo = tag;
                itemView.tagImage.loadImage(tag.icon, R.drawable.tag_icon_default);
                itemView.tagDesc.setText(tag.name);
            }
            layout.scrollContainer.addView(itemView);
        }
    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        return null;
    }

    static final class FeatureTagViewHolder extends RecyclerView.ViewHolder {
        public FeatureTagViewHolder(View itemView) {
            super(itemView);
        }
    }
}
