/*
 * Binds one product card: the title, struck-through original price, discount price, sized image,
 * optional hot badge and buy button, and logs a trace on each bind. Tapping the card opens appUrl
 * for pType 2, or otherwise hands the product to the click listener when it has images. The buy
 * button checks the network and forwards to ShopifyBuyEvent. pType also picks the price format and
 * button label, and the image size is computed once in the constructor from the screen width.
 */
package com.cmcm.user.shop.adapter;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

public class ProductItem extends BaseItem {
    int pageType;
    String fromPage;
    private String listTag;
    private int imageWidth = 0;
    private int imageHeight = 0;
    ShopInfo shopInfo;
    ShopProduct product;
    ShopifyBuyEvent buyEvent;
    ProductOnclickListener clickListener;

    public ProductItem(BaseFra fragment,ShopProduct product, ShopInfo info, ShopifyBuyEvent event, String pageSource, ProductOnclickListener clickListener) {
        super(fragment);
        this.product = product;
        this.shopInfo = info;
        this.buyEvent = event;
        // Fixed at 5 and sent as the first trace argument.
        this.pageType = 5;
        this.fromPage = pageSource;
        this.clickListener = clickListener;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        } else {
            int margin = activity.getResources().getDimensionPixelSize(R.dimen.size_12);
            // With no activity both sizes stay 0. Otherwise, for example, a 1080px screen with
            // 36px margins gives width 1008 and height round(720.00002) = 720.
            imageWidth = activity.getResources().getDisplayMetrics().widthPixels - 2 * margin;
            imageHeight = Math.round(imageWidth * 0.71428573F);
        }
    }

    @Override
    public final void bindView(final BaseHolder holder) {
        final RelativeLayout product_item_layout = (RelativeLayout) holder.findView(R.id.list_item_business_product_item_layout);
        final RoundRectImageView iv_product_img = (RoundRectImageView) holder.findView(R.id.list_item_business_product_item_img);
        TextView product_item_title = (TextView) holder.findView(R.id.list_item_business_product_item_title);
        final TextView tv_price = (TextView) holder.findView(R.id.list_item_business_product_item_price);
        final TextView tv_discount_price = (TextView) holder.findView(R.id.list_item_business_product_item_discount_price);
        final ImageView product_item_iv_hot = (ImageView) holder.findView(R.id.list_item_business_product_item_hot);
        final ShopProduct mProduct = product;
        if (mProduct == null) {
            return;
        }
        // Runs on every bind, so rows scrolled back into view log again; the fifth argument is 1
        // without a hot icon and 2 with one.
        ShopInfoC.traceProduct(pageType, 1, 1, mProduct.pType,
                TextUtils.isEmpty(mProduct.hotIconUrl)? 1 :2,
                product.id, product.position, fromPage, listTag);


        final int type = product.pType;
        product_item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {

                // pType 2 opens its appUrl and never reaches clickListener.
                if (type == 2) {
                    ShopProduct mProduct = ProductItem.this.product;
                    FragmentActivity activity = ProductItem.this.getActivity();
                    final String url = mProduct.appUrl;

                    if (url != null) {
                        ActivityAct.openPage(ProductItem.this.getActivity(), url, false);
                    }
                    return;
                }

                if (clickListener == null || getActivity() == null) {
                    return;
                }
                // Products with no images don't open anything on a card tap.
                if (product.imgList == null || product.imgList.size() <= 0) {
                    return;
                }
                clickListener.onProductClick(product, shopInfo);
            }
        });
        if (!TextUtils.isEmpty(product.hotIconUrl)) {
            product_item_iv_hot.setVisibility(View.VISIBLE);
            //预加载商品热点图
            final String hotIconUrl = product.hotIconUrl;
            // Tagging the view with this URL lets the async callback check the view still shows
            // this product before setting the bitmap, since recycled views get a new tag or null.
            product_item_iv_hot.setTag(hotIconUrl);
            Commons.preloadImage(product.hotIconUrl, true, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                    if (loadedImage != null) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadedImage != null && hotIconUrl.equals(product_item_iv_hot.getTag())) {
                                    product_item_iv_hot.setImageBitmap(loadedImage);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason failReason) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to do when the hot icon fails to load.
                        }
                    });
                }

            });

        } else {
            product_item_iv_hot.setVisibility(View.GONE);
            product_item_iv_hot.setImageBitmap(null);
            // Clearing the tag also makes any pending load for an earlier product skip this view.
            product_item_iv_hot.setTag(null);
        }
        product_item_title.setText(product.title);
        // OR-ing the flag keeps repeated binds of the same view harmless; only the original price
        // is struck through.
        tv_price.getPaint().setFlags(tv_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        if (!TextUtils.isEmpty(product.price)) {
            // pType 1 and 2 show the price as given, while pType 3 prefixes "$", so "9.99" shows
            // as "$9.99".
            if(product.pType ==1|| product.pType ==2){
                tv_price.setText(product.price);
            }else if(product.pType ==3){
                tv_price.setText("$" + product.price);
            }
            tv_price.setVisibility(View.VISIBLE);
        } else {
            tv_price.setText("");
            tv_price.setVisibility(View.GONE);
        }
        // Unlike the original price, the discount view stays visible when empty and only has its
        // text cleared.
        if (!TextUtils.isEmpty(product.discountPrice)) {
            if(product.pType ==1|| product.pType ==2) {
                tv_discount_price.setText(product.discountPrice);
            }else if(product.pType ==3){
                tv_discount_price.setText("$" + product.discountPrice);
            }
        } else {
            tv_discount_price.setText("");
        }
        // The constructor's sizes are written into the existing params, so each bind resizes a
        // recycled view to the same dimensions.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_product_img.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;

        iv_product_img.loadImage(product.productImgUrl, 0);

        final TextView btn_buy = (TextView) holder.findView(R.id.list_item_business_product_item_btn);
        //Sold Out
        if (product.quantity <= 0&&product.pType ==1) {
            btn_buy.setText(getActivity().getResources().getString(R.string.sold_out));
            btn_buy.setBackgroundResource(R.drawable.product_sold_out_bg);
            btn_buy.setEnabled(false);
            return;
        }

        // The label comes from the server text matching the pType, falling back to R.string.buy
        // when that text is empty or the type is not 1 to 3. For example, pType 3 with an empty
        // shopify_button shows the buy string.
        btn_buy.setText(product.pType ==1&& !product.normal_button.isEmpty() ?product.normal_button:
                product.pType ==2&&!product.music_button.isEmpty()?product.music_button:
                        product.pType ==3 &&!product.shopify_button.isEmpty()?product.shopify_button :
                                getActivity().getResources().getString(R.string.buy));
        //Buy
        btn_buy.setBackgroundResource(R.drawable.selector_product_buy_bg);
        // Re-enabled explicitly because a recycled holder may have been disabled for a sold-out
        // product.
        btn_buy.setEnabled(true);

        btn_buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }

                // Without a network the buy is refused with a toast before reaching buyEvent.
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(buyEvent !=null){
                    buyEvent.onBuy(product);
                }


            }
        });
    }

    @Override
    public final int getLayoutId() {
        return R.layout.item_shop_page_product;
    }
}
