/*
 * A product card that keeps a ShopProduct, a uid and a click listener supplied by its owner.
 * onClick dispatches on the clicked view's id, either the product image or the buy button. Each
 * branch first checks connectivity, and when offline it shows a short toast and stops. With a
 * product set, the buy button opens product.webUrl and product.appUrl through
 * AmazonHelper.openUrl.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.shorts.R;
import com.cmcm.user.AmazonHelper;
import com.cmcm.user.shop.ShopProduct;
import com.cmcm.util.NetworkUtil;

/**
 * 商品卡片
 */
public class GoodsItemView extends RelativeLayout
        implements View.OnClickListener {

    private Context context;
    private TextView descText;
    private ShopProduct product;
    private OnClickComponentListener clickListener;
    private String uid;

    protected GoodsItemView() {
        super(null);
    }

    public void setOnClickComponentListener(OnClickComponentListener l) {
        this.clickListener = l;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void onClick(View v) {
        // v must be non-null; ids other than productIv and buyTv are ignored.
        switch (v.getId()) {
            case R.id.productIv:
                if (handleNetworkError()) {
                    return;
                }
                if (clickListener != null && descText != null) {
                    ((Integer) descText.getTag()).intValue();
                }
                break;
            case R.id.buyTv:
                if (handleNetworkError()) {
                    return;
                }
                if (product != null) {
                    ((Integer) descText.getTag()).intValue();
                    // Both URLs are handed over, and the helper chooses which one to open.
                    AmazonHelper.openUrl(context, product.webUrl, product.appUrl);
                }
                if (clickListener != null) {
                    ((Integer) descText.getTag()).intValue();
                }
                break;
        }
    }

    /**
     * Returns true and shows the toast only when context is set and the network is unavailable.
     * With a null context it returns false, so the click goes ahead.
     */
    private boolean handleNetworkError() {
        if (context != null && !NetworkUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.tips_network_error),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public interface OnClickComponentListener {
    }


}
