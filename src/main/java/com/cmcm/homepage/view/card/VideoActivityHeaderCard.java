/*
 * Binds a full-width header card in a staggered grid that shows an HTML description over a
 * background image. bindViewHolder picks the item by position, makes it span all columns and calls
 * bindCard, which resets earlier sizing, sets the text and posts a runnable that measures the
 * laid-out text. When the text is taller than the limit, the item is capped at two thirds of the
 * screen height and the text is cut to whole lines. Otherwise the image height follows the text
 * height plus 170dp. The background is then loaded, and the listener gets onCardBind(8) whether
 * the load succeeds or fails. getView returns null, so only the RecyclerView path shows this card.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.LowMemImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

import org.json.JSONObject;

public class VideoActivityHeaderCard extends BaseCard {
    /**
     * Holds the item view from the most recent valid bind.
     */
    public View headerView;
    /**
     * This is the limit minus the measured text height, recomputed on each posted run. A negative
     * value means the text overflows.
     */
    int overflowHeight = 0;
    private Context headerContext;

    /**
     * Holds the background image and description text views and stores itself as the item tag,
     * which bindCard casts back.
     */
    public static class VideoActivityHeaderCardHolder extends RecyclerView.ViewHolder {
        final LowMemImageView headerImage;
        final TextView headerText;

        public VideoActivityHeaderCardHolder(View itemView) {
            super(itemView);
            headerImage = (LowMemImageView) itemView.findViewById(R.id.short_header_img);
            headerText = (TextView) itemView.findViewById(R.id.short_header_txt);
            itemView.setTag(this);
        }
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataSourceKey) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_short_act_header, parent, false);
        itemView.setTag(R.id.card_id, this);
        VideoActivityHeaderCardHolder cardHolder = new VideoActivityHeaderCardHolder(itemView);
        return cardHolder;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataSourceKey) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) return;
        // Valid positions are 0 to size-1; any other position leaves the view unchanged.
        if (pos >= 0 && pos <= (HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataSourceKey).size() - 1)) {
            CardDataBO shortVideoCardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataSourceKey).get(pos);
            headerView = holder.itemView;
            // This cast assumes the list uses a StaggeredGridLayoutManager. Full span makes the
            // header cross every column.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
            bindCard(holder.itemView, shortVideoCardDataBO, context);
        }
    }

    /**
     * No view is built for the list-adapter path.
     */
    @Override
    public final View getView(int position, View view, String dataSourceKey, Context context) {
        return null;
    }

    private void bindCard(final View convertView, final CardDataBO shortVideoCardDataBO, Context context) {

        this.cardData = shortVideoCardDataBO;
        this.headerContext = context;
        final VideoActivityHeaderCardHolder vActHeaderCardHolder = (VideoActivityHeaderCardHolder) convertView.getTag();
        // The data must be a JSONObject that supplies the desc and background keys. When it is
        // null, cardData is already replaced but the view keeps its old contents.
        final JSONObject oDataInstance = (JSONObject) shortVideoCardDataBO.data;
        if (oDataInstance == null) return;

        // Worked example: a 1920 px tall screen at density 3 gives 1280 - 510 = 770 px for the
        // text.
        final int headerMaxHeight = DimenUtils.getScreenHeight() * 2 / 3 - DimenUtils.dpToPx(170.0f);
        // A recycled holder may carry the line limit and fixed item height of an earlier bind.
        vActHeaderCardHolder.headerText.setMaxLines(Integer.MAX_VALUE);
        // The item height goes back to WRAP_CONTENT so that a fixed height from an earlier
        // overflowing bind cannot clip the new text.
        ViewGroup.LayoutParams itemLayoutParams = convertView.getLayoutParams();
        itemLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        convertView.setLayoutParams(itemLayoutParams);
        vActHeaderCardHolder.headerText.setText(Html.fromHtml(oDataInstance.optString("desc")));
        // Posting defers the measurement until after layout. Without it, getHeight would still
        // report the old or zero height.
        vActHeaderCardHolder.headerText.post(new Runnable() {
            @Override
            public void run() {
                // Worked example: 900 px of text against a 770 px limit gives -130, which takes
                // the overflow branch.
                overflowHeight = headerMaxHeight - vActHeaderCardHolder.headerText.getHeight();
                if (overflowHeight < 0) {
                    ViewGroup.LayoutParams layoutParams = vActHeaderCardHolder.headerImage.getLayoutParams();
                    layoutParams.width = DimenUtils.getScreenWidth();
                    layoutParams.height = DimenUtils.getScreenHeight() * 2 / 3;
                    vActHeaderCardHolder.headerImage.setLayoutParams(layoutParams);
                    // 手动给header宽高赋值
                    StaggeredGridLayoutManager.LayoutParams layoutParams1 = (StaggeredGridLayoutManager.LayoutParams) convertView.getLayoutParams();
                    layoutParams1.width = DimenUtils.getScreenWidth();
                    layoutParams1.height = DimenUtils.getScreenHeight() * 2 / 3;
                    convertView.setLayoutParams(layoutParams1);
                    // 文字超出最大高度时截断行数
                    if (vActHeaderCardHolder.headerText.getMaxLines() == Integer.MAX_VALUE) {
                        for (int i = 0; i < vActHeaderCardHolder.headerText.getLineCount(); i++) {
                            Rect rect = new Rect();
                            vActHeaderCardHolder.headerText.getLineBounds(i, rect);
                            if (rect.bottom > headerMaxHeight) {
                                vActHeaderCardHolder.headerText.setMaxLines(i);
                                break;
                            }
                        }
                    }
                } else {
                    // The text fits, so the image grows with it. For 400 px of text at density 3,
                    // the image is 400 + 510 = 910 px tall.
                    ViewGroup.LayoutParams layoutParams = vActHeaderCardHolder.headerImage.getLayoutParams();
                    layoutParams.width = DimenUtils.getScreenWidth();
                    layoutParams.height = vActHeaderCardHolder.headerText.getHeight() + DimenUtils.dpToPx(170.0f);
                    vActHeaderCardHolder.headerImage.setLayoutParams(layoutParams);
                }
                //图片加载完成或失败后回调
                vActHeaderCardHolder.headerImage.loadImageWithCallback(oDataInstance.optString("background"),
                        R.drawable.activity_default_banner,
                        new Commons.preloadImageCallback() {
                            @Override
                            public void onLoaded(String url, View view, Bitmap bitmap) {
                                // Passes the cardData field as it is when the load finishes, which
                                // is the data of this card's latest bind.
                                listener.onCardBind(8, cardData);
                            }

                            @Override
                            public void onFailed(String imageUri, View view, FailReason failReason) {
                                listener.onCardBind(8, cardData);
                            }
                        });

            }
        });
    }
}
