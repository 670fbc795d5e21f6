/*
 * Binds one row of a two-column shop product grid, filling the left cell from the first product in
 * the list and the right cell from the second if there is one. The constructor works out a square
 * image size from the screen width. bindView sets up the left cell, then bindRightProduct either
 * hides the right cell or fills it. Both cells go through bindProduct, which records a product
 * trace, fills in the title, prices, hot icon, image and buy button. Clicking a cell opens the
 * product's app page for pType 2 or calls the click listener otherwise, and the buy button calls
 * buyEvent.
 */
package com.cmcm.user.shop.adapter;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.shop.ShopInfo;
import com.cmcm.user.shop.ShopInfoC;
import com.cmcm.user.shop.ShopProduct;
import com.cmcm.user.shop.ShopifyBuyEvent;
import com.cmcm.util.NetworkUtil;
import com.cmcm.view.RoundRectImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.List;

/**
 * 商品2列展示
 */
public class SmallProductItem extends BaseItem {
    
    /**
     * Only the first two entries are read: index 0 fills the left cell and index 1, when present,
     * fills the right.
     */
    List<ShopProduct> products;
    
    private int imageWidth = 0;
    private int imageHeight = 0;
    
    private String pageTag;
    
    ShopInfo shopInfo;
    ShopifyBuyEvent buyEvent;
    /**
     * Always set to 5 in the constructor and passed as the first argument of every product trace
     * in bindProduct.
     */
    int sourceId;
    ProductOnclickListener clickListener;
    
    String source;
    
    public SmallProductItem(BaseFra fra, List<ShopProduct> products, ShopInfo shopInfo, ShopifyBuyEvent event, 
            String source, ProductOnclickListener listener, String pageTag) {
        super(fra);
        this.products = products;
        this.shopInfo = shopInfo;
        this.buyEvent = event;
        this.sourceId = 5;
        this.source = source;
        this.clickListener = listener;
        this.pageTag = pageTag;
        
        // Without an activity the image sizes are left unset.
        if (getActivity() == null) {
            return;
        }

        final int leftMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.size_12);
        final int centerMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.size_8);
        
        final int dw = getActivity().getResources().getDisplayMetrics().widthPixels;
        // Two side margins and one gap between the columns are taken off the screen width, then
        // the rest is split in two; for example, a width of 1080 with margins of 36 and 24 gives
        // (1080 - 72 - 24) / 2 = 492.
        imageWidth = (dw - leftMargin * 2 - centerMargin) / 2;
        // The multiplier is 1, so the image is square: a width of 492 gives a height of 492.
        imageHeight = Math.round((imageWidth) * 1f);
    }
    
    @Override
    public final int getLayoutId() {
        return R.layout.item_shop_page_product_small;
    }
    

    
    /**
     * pType 1, 2 and 3 pick normal_button, music_button and shopify_button when that string is
     * non-empty, otherwise the generic buy string is used. Only the field matching pType is read,
     * and it must not be null because isEmpty is called on it.
     */
    private void setBuyButtonText(TextView buyText, int pType, final ShopProduct product) {
        String buyButtonStr = (pType == 1 && !product.normal_button.isEmpty()) 
                ? product.normal_button : (pType == 2 && !product.music_button.isEmpty()) 
                ? product.music_button : (pType == 3 && !product.shopify_button.isEmpty())
                ? product.shopify_button : getActivity().getResources().getString(R.string.buy);
        buyText.setText(buyButtonStr);
    }
    
    private void loadHotIcon(final String url, final ImageView hotView) {
        //显示 HOT 图标
        hotView.setTag(url);
        // The URL was stored as the view's tag just before this call. The posted runnable sets the
        // bitmap only if the tag still equals this URL, so a recycled view that has since been
        // rebound to another product, or cleared to a null tag, ignores a late result.
        Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
            @Override
            public void onLoaded(String imageUri, View view, final Bitmap bitmap) {
                if(bitmap != null)
                {
                    // The bitmap is applied on the main thread through a post, because the load
                    // callback may run on a worker thread.
                    MainThreadHandler.post(new Runnable() {
                         @Override
                         public void run() {
                             if(bitmap != null && url.equals(hotView.getTag()))
                                 hotView.setImageBitmap(bitmap);
                         }
                    });
                }
            }

            @Override
            public void onFailed(String imageUri, View view, FailReason failReason) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    @Override
    public final void bindView(BaseHolder holder) {
        // A null or empty list returns without touching any view, so the holder keeps whatever an
        // earlier bind left in it.
        if (products == null) {
            return;
        }
        
        if (products.size() == 0) {
            return;
        }
        final ShopProduct leftProduct = products.get(0);
        final RoundRectImageView pLeftImg = (RoundRectImageView) holder.findView(R.id.list_item_business_product_item_img_left);
        final TextView pLeftTitleTv = (TextView) holder.findView(R.id.list_item_business_product_item_title_left);
        final TextView price_left = (TextView) holder.findView(R.id.list_item_business_product_item_price_left);
        final TextView dis_price_left = (TextView) holder.findView(R.id.list_item_business_product_item_discount_price_left);
        final TextView buyLeftText = (TextView) holder.findView(R.id.list_item_business_product_item_btn_left);
        final ImageView hotLeft = (ImageView) holder.findView(R.id.list_item_business_product_item_left_hot);
        LinearLayout leftLayout = (LinearLayout) holder.findView(R.id.list_item_business_product_item_left_layout);
        // Nothing happens unless a click listener is set, even for pType 2, which opens the
        // product's app page instead of calling the listener. Other types call the listener only
        // while an activity exists and the product has at least one image.
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    if (leftProduct.pType == 2) {
                        openProductApp(leftProduct);
                    } else {
                        if (getActivity() != null && leftProduct.imgList != null && leftProduct.imgList.size() > 0) {
                            clickListener.onProductClick(leftProduct, shopInfo);
                        }
                    }
                }
            }
        });
        bindProduct(leftProduct, pLeftImg, pLeftTitleTv, price_left, dis_price_left, buyLeftText, hotLeft);
        
        
        // A single-product row gets null here, which hides the right cell.
        final ShopProduct rightProduct = products.size() > 1 ? products.get(1) : null;
        bindRightProduct(holder, rightProduct);
    }
    
    private void bindRightProduct(BaseHolder holder, final ShopProduct rightProduct) {
        final RoundRectImageView pRightImg = (RoundRectImageView) holder.findView(R.id.list_item_business_product_item_img_right);
        final TextView pRightTitleTv = (TextView) holder.findView(R.id.list_item_business_product_item_title_right);
        final TextView price_right = (TextView) holder.findView(R.id.list_item_business_product_item_price_right);
        final TextView dis_price_right = (TextView) holder.findView(R.id.list_item_business_product_item_discount_price_right);
        final TextView buyRightText = (TextView) holder.findView(R.id.list_item_business_product_item_btn_right);
        final LinearLayout rightLayout = (LinearLayout) holder.findView(R.id.list_item_business_product_item_right_layout);
        final ImageView hotRight = (ImageView) holder.findView(R.id.list_item_business_product_item_hot_right);
        
        if (rightProduct == null) {
            // The listener is removed so that a recycled row cannot open a product from an earlier
            // bind.
            rightLayout.setOnClickListener(null);
            // INVISIBLE keeps the cell's space in the layout, so the left cell keeps the same
            // width as it would in a full row.
            pRightImg.setVisibility(View.INVISIBLE);
            pRightTitleTv.setVisibility(View.INVISIBLE);
            price_right.setVisibility(View.INVISIBLE);
            dis_price_right.setVisibility(View.INVISIBLE);
            buyRightText.setVisibility(View.INVISIBLE);
            hotRight.setVisibility(View.GONE);
            return;
        }
        
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    if (rightProduct.pType == 2) {
                        openProductApp(rightProduct);
                    } else {
                        if (getActivity()!= null && rightProduct.imgList != null && rightProduct.imgList.size() > 0) {
                            clickListener.onProductClick(rightProduct, shopInfo);
                        }
                    }
                }
            }
        });
        
        // Visibility is set back on because this holder may have been hidden by an earlier bind
        // that had no right product. The hot icon's visibility is handled in bindProduct.
        pRightImg.setVisibility(View.VISIBLE);
        pRightTitleTv.setVisibility(View.VISIBLE);
        price_right.setVisibility(View.VISIBLE);
        dis_price_right.setVisibility(View.VISIBLE);
        buyRightText.setVisibility(View.VISIBLE);
        
        bindProduct(rightProduct, pRightImg, pRightTitleTv, price_right, dis_price_right, buyRightText, hotRight);
    }
    
    private void bindProduct(final ShopProduct product, RoundRectImageView pImg, TextView pTitle, TextView priceText, 
            TextView disPricetext, TextView buyText, ImageView hotIv) {
        // Two trace codes are derived here: buyType is 3 for pType 3 and 1 for every other type,
        // and adviceStatus is 2 when a hot icon URL exists, otherwise 1.
        int buyType = product.pType == 3 ? 3 : 1;
        int adviceStatus = (TextUtils.isEmpty(product.hotIconUrl)) ? 1 : 2;
        ShopInfoC.traceProduct(sourceId, 1, 2, buyType, adviceStatus, 
                product.id /*商品ID*/, product.position /*产品位置*/ , source, pageTag);
        
        //标题
        pTitle.setText(product.title);
        
        //划线
        priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        
        //原始价格
        if (!TextUtils.isEmpty(product.price)) {
            // pType 1 and 2 show the price as given, and pType 3 gets a "$" prefix, so a price of
            // "9.99" is shown as "$9.99".
            if (product.pType == 1 || product.pType == 2) {
                priceText.setText(product.price);
            } else if (product.pType == 3) {
                priceText.setText("$" + product.price);
            }
            priceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setText("");
            // With no price, the struck-through original price is removed from the layout
            // entirely.
            priceText.setVisibility(View.GONE);
        }
        
        //折扣价格
        if (!TextUtils.isEmpty(product.discountPrice)) {
            // The discount price view is never hidden; with no discount price its text is just
            // cleared to an empty string.
            if (product.pType == 1 || product.pType == 2) {
                disPricetext.setText(product.discountPrice);
            } else if (product.pType == 3) {
                disPricetext.setText("$" + product.discountPrice);
            }
        } else {
            disPricetext.setText("");
        }
        
        //Loading HOT
        String hotUrl = product.hotIconUrl;
        if (!TextUtils.isEmpty(hotUrl)) {
            // The icon is shown at once, before its bitmap arrives, so until then it can still
            // show a bitmap from an earlier bind.
            hotIv.setVisibility(View.VISIBLE);
            loadHotIcon(hotUrl, hotIv);
        } else {
            hotIv.setVisibility(View.GONE);
            hotIv.setImageBitmap(null);
            // Clearing the tag makes any load still pending for an earlier URL fail its tag check
            // in loadHotIcon.
            hotIv.setTag(null);
        }
        
        //设置图片
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)pImg.getLayoutParams();
        // The layout params are changed in place and take effect the next time the view is laid
        // out.
        infoParams.width = imageWidth;
        infoParams.height = imageHeight;
        pImg.loadImage(product.productImgUrl, 0);
        
        // Only pType 1 can show as sold out, and only when quantity is 0 or below; other types
        // stay buyable whatever their quantity.
        if (product.quantity <= 0 && product.pType == 1) {
            buyText.setText(getActivity().getResources().getString(R.string.sold_out));
            buyText.setBackgroundResource(R.drawable.product_sold_out_bg);
            // A disabled view does not fire clicks, so a buy listener left over from an earlier
            // bind stays inactive.
            buyText.setEnabled(false);
        } else {
            setBuyButtonText(buyText, product.pType, product);
            buyText.setBackgroundResource(R.drawable.selector_product_buy_bg);
            buyText.setEnabled(true);
            
            // A click does nothing without an activity, shows a short toast when there is no
            // network, and otherwise hands the product to buyEvent if one was given.
            buyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (buyEvent != null) {
                        buyEvent.onBuy(product);
                    }
                }
            });
        }
    }
    
    public final void openProductApp(ShopProduct product) {
        String appUrl = product.appUrl;
        // Only a null URL stops here; an empty string is still passed on to openPage.
        if (appUrl == null) {
            return;
        }
        ActivityAct.openPage(getActivity(), appUrl, false);
    }

}
