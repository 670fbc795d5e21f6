/*
 * Shows one shop product as a full-screen page: an image pager with dot indicators, the title, the
 * original and discounted prices, a description and a buy or sold-out button. There are two ways
 * in. The first newInstance receives a product and binds the views at once. The second receives
 * only a product id; onCreateView then fetches the shop list, finds the matching pType 3 product,
 * loads its details from a Shopify BuyClient, and binds only after that succeeds. The fields set
 * by the factories or by the fetch (product, imageUrls, shopInfo, buyClient, extras) are read
 * later by bindViews, the adapter and the click handlers. ShopInfoC reports are sent on show, buy,
 * close and destroy.
 */
package com.cmcm.user.shop;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AmazonHelper;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.NetworkUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Neither factory stores state in the arguments Bundle, which stays empty; each one assigns the
 * fields directly.
 */
public class ProductImageFragment extends BaseFra {
    public static final String TAG = "ProductImageFragment";

    // 图片指示点
    RadioGroup pointGroup;
    /**
     * This is the host passed to newInstance, not getActivity(); close, the failure toast and the
     * image inflater all use it.
     */
    FragmentActivity activity;

    ShopInfo shopInfo;
    /**
     * Comes from the first factory, or is picked out of shopInfo.productList on the fetch path.
     */
    ShopProduct product;
    /**
     * After either factory or a successful fetch this is never null; a null imgList becomes an
     * empty list.
     */
    List<String> imageUrls;

    // shopify商品才需要的属性
    BuyClient buyClient;
    // 上报及下单用的附加参数
    public HashMap<String, String> extras;
    /**
     * Only the id-based factory sets it; onCreateView compares it with each product's
     * realShopifyId.
     */
    private String productId; // 仅有productId时用于查找商品
    /**
     * Sent with every report; the fetch path also sends it as ShopParams.userId.
     */
    String fromPage;

    /**
     * The id-based factory fixes this at 6.
     */
    int entry;

    /**
     * Set true in onCreate and false by close.
     */
    public boolean active;

    View rootView;
    /**
     * onDestroy reports the milliseconds elapsed since this value.
     */
    long startTime;

    // 控制关闭fragment_shop_product_img时的逻辑，默认不特殊处理
    int closeMode = -1;

    /**
     * product must be non-null, because its imgList and trace fields are read without a check.
     * Example: pType 3, an empty hotIconUrl and bigCard 0 give type 3, iconType 1 and cardType 2.
     */
    public static ProductImageFragment newInstance(
        FragmentActivity activity,
        ShopProduct product,
        ShopInfo shopInfo,
        String fromPage,
        BuyClient buyClient,
        int entry, // 上报需要
        String vid) {

        ProductImageFragment fragment = new ProductImageFragment();
        fragment.activity = activity;
        fragment.setArguments(new Bundle());
        fragment.product = product;
        fragment.shopInfo = shopInfo;
        fragment.imageUrls = product.imgList;
        fragment.fromPage = fromPage;
        fragment.buyClient = buyClient;
        fragment.entry = entry;
        fragment.extras = new HashMap<>();
        fragment.extras.put("vid", vid);
        // With an empty list the pager has zero pages and the dot group is hidden.
        if (product.imgList == null) {
            fragment.imageUrls = new ArrayList<>();
        }

        // show
        ShopInfoC.traceDetail(entry, 0, 8, fromPage, vid);
        // Every pType other than 3 is reported as 1; for example, pType 2 gives type 1.
        int type = (product.pType == 3) ? 3 : 1;
        int iconType = (TextUtils.isEmpty(product.hotIconUrl)) ? 1 : 2;
        int cardType = product.bigCard == 1 ? 1 : 2;
        ShopInfoC.traceProduct(entry, 8, cardType, type, iconType, product.id, product.position, fromPage, vid);

        return fragment;
    }

    // 通过productId获取商品描述
    public static ProductImageFragment newInstance(
        FragmentActivity activity,
        String productId,
        String fromPage,
        String vid) {
        // shopInfo, product, buyClient and imageUrls stay null here, and that combination is what
        // sends onCreateView down the fetch path.
        ProductImageFragment fragment = new ProductImageFragment();
        fragment.activity = activity;
        fragment.setArguments(new Bundle());
        fragment.fromPage = fromPage;
        fragment.entry = 6;
        fragment.productId = productId;
        fragment.extras = new HashMap<>();
        fragment.extras.put("vid", vid);
        // With closeMode 3, the back button and the failure timeout finish the whole activity
        // instead of removing this fragment.
        fragment.closeMode = 3;

        // show
        ShopInfoC.traceDetail(6, 0, 8, fromPage, vid);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle arg) {
        super.onCreate(arg);
        active = true;
        startTime = System.currentTimeMillis();
    }

    // 这里需要做商品数据的请求
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, attachToRoot has no effect and the inflated layout itself is returned.
        rootView = inflater.inflate(R.layout.fragment_shop_product_img, null, true);
        // A clickable root takes in touches, so they do not reach the views underneath.
        rootView.setClickable(true);

        // All four are null only after the id-based factory; the other factory always sets product
        // and a non-null imageUrls.
        if (shopInfo == null && product == null && buyClient == null && imageUrls == null) {
            // On success it binds the views. On failure it posts a runnable that hides loading,
            // wires the back button and shows a toast, then closes 2000 ms later.
            final ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        bindViews(rootView);
                        return;
                    }

                    // 特殊处理 请求shop信息失败后隐藏自己
                    final View v = rootView;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
                            toolbar.setNavigationIcon(R.drawable.anchor_back);
                            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (closeMode == 3) {
                                        activity.finish();
                                        return;
                                    }
                                    close();
                                }
                            });
                            if (activity != null) {
                                Toast.makeText(activity.getApplicationContext(), R.string.failed_to_load,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // The runnable goes to the main thread because this callback can be reached
                    // from network callbacks.
                    MainThreadHandler.post(r);

                    // The TimerTask runs once, on the Timer's own thread, after 2000 ms; cancel
                    // then ends that Timer.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (closeMode == 3) {
                                activity.finish();
                                return;
                            }
                            close();
                        }
                    }, 2000);


                }
            };

            // Copied into a final local so the anonymous callbacks can read it.
            final String tempPid = productId;
            ShopHttpManager.ShopParams p = new ShopHttpManager.ShopParams();
            p.userId = fromPage;
            p.page = "homepage";
            // Loading stays visible until bindViews or the failure runnable calls hideLoading.
            showLoading();
            ShopHttpManager m = new ShopHttpManager();
            m.execute(p, new AsyncActionCallback() {
                @Override
                public void onResult(int result, Object obj) {
                    // A result of 2 counts as failure; any other result is expected to carry the
                    // JSON string in obj.
                    if (result == 2) {
                        resultCallback.onFinished(false);
                        return;
                    }

                    // If the fragment has been detached, it stops here without calling
                    // resultCallback.
                    if (getActivity() == null) {
                        return; // no need to bind views
                    }

                    try {
                        String jsonStr = (String) obj;
                        // A parse exception, or a non-String obj, goes to the catch below and is
                        // reported as a failure.
                        shopInfo = new ShopInfo(jsonStr);

                        // 服务器请求商品信息
                        if (shopInfo.productList == null || shopInfo.productList.size() == 0) {
                            resultCallback.onFinished(false);
                            return;
                        }

                        // 根据productId找到对应的shopify商品
                        boolean find = false;
                        // The first scan only confirms that a match exists. It overwrites product
                        // on each pass, so after a miss product holds the last list entry.
                        for (int i = 0; i < shopInfo.productList.size(); ++i) {
                            product = shopInfo.productList.get(i);
                            if (product.pType == 3 && TextUtils.equals(tempPid, product.realShopifyId)) {
                                find = true;
                                break;
                            }
                        }

                        if (find == false) {
                            resultCallback.onFinished(false);
                            return;
                        }

                        // The second scan reaches the same first match and starts the Shopify
                        // request, then returns, so only one request is made.
                        for (int i = 0; i < shopInfo.productList.size(); ++i) {
                            product = shopInfo.productList.get(i);
                            // The client is built from this product's own domain, API key and app
                            // id. TimeUnit.MILLISECONDS.toMillis(200) is simply 200.
                            if (product.pType == 3 && TextUtils.equals(tempPid, product.realShopifyId)) {
                                // 获取shopify商品信息
                                // 初始化buyClient
                                buyClient = new BuyClientBuilder()
                                        .shopDomain(product.domanInShopify)
                                        .apiKey(product.apikeyInShopify)
                                        .appId(product.appidInShopify)
                                        .applicationName(getActivity().getApplication().getPackageName())
                                        .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                                        .build();

                                // fillProduct copies the Shopify data into product. imageUrls and
                                // extras are refreshed, the product is reported as type 3, and
                                // only then does the callback report success.
                                Callback<Product> callback = new Callback<Product>() {
                                    @Override
                                    public void success(Product productShopify) {
                                        if (productShopify == null) {
                                            resultCallback.onFinished(false);
                                            return;
                                        }

                                        // 用shopify商品信息填充product
                                        ShopHelper.fillProduct(productShopify, product);
                                        if(product.imgList == null){
                                            imageUrls = new ArrayList<>();
                                        } else {
                                            imageUrls = product.imgList;
                                        }

                                        // 特殊处理extras
                                        if (extras != null) {
                                            // bid and pid join vid in extras, which become the
                                            // orderParams of a ShopifyBuyAction.
                                            extras.put("bid", shopInfo.userId);
                                            extras.put("pid", product.realShopifyId);
                                        }

                                        new StringBuilder("shop_log ").append(TAG);

                                        // Checked again because the request can finish after the
                                        // fragment is detached; in that case nothing is reported
                                        // or bound.
                                        if (getActivity() == null) {
                                            new StringBuilder("shop_log ").append(TAG);
                                            return;
                                        }

                                        // 上报
                                        ShopInfoC.traceProduct(entry, 8, product.bigCard == 1 ? 1 : 2, 3, TextUtils.isEmpty(product.hotIconUrl) ? 1 : 2, product.id, product.position, fromPage, extras.get("vid"));
                                        resultCallback.onFinished(true);
                                    }

                                    @Override
                                    public void failure(BuyClientError error) {
                                        new StringBuilder("shop_log ").append(TAG);
                                        resultCallback.onFinished(false);
                                    }
                                };

                                // Long.parseLong runs inside the try block, so a non-numeric id is
                                // reported as a failure through the catch.
                                buyClient.getProduct(Long.parseLong(product.realShopifyId), callback);

                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception thrown during parsing, the scans or the request setup
                        // reports a failure.
                        e.printStackTrace();
                        resultCallback.onFinished(false);
                    }



                }
            });



            // The empty layout is returned while loading; bindViews fills it later from the
            // callback.
            return rootView;
        }

        // Only the first factory reaches this point, so product is already set.
        bindViews(rootView);

        return rootView;
    }

    /**
     * Requires non-null product and imageUrls. It can run more than once, because it clears and
     * rebuilds the dots each time.
     */
    private void bindViews(View v) {
        hideLoading();
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.anchor_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeMode == 3) {
                    activity.finish();
                    return;
                }
                close();
            }
        });

        TextView title = (TextView) v.findViewById(R.id.business_product_title);
        TextView price = (TextView) v.findViewById(R.id.business_product_price);
        TextView discountPrice = (TextView) v.findViewById(R.id.business_product_discount_price);
        TextView moreDesc = (TextView) v.findViewById(R.id.business_product_more_desc);
        TextView btnBuy = (TextView) v.findViewById(R.id.business_product_btn);
        // This must be assigned before buildPointIndicators and before the page listener reads it.
        pointGroup = (RadioGroup) v.findViewById(R.id.product_img_point_group);
        buildPointIndicators();

        title.setText(product.title);
        // The strike-through flag is ORed in so the paint keeps its existing flags; price holds
        // the original amount.
        price.getPaint().setFlags(price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // pType 1 shows the text as it is, and pType 3 adds a "$" prefix, so "19.99" becomes
        // "$19.99". Any other pType keeps the layout's text but is still made visible.
        if (!TextUtils.isEmpty(product.price)) {
            if (product.pType == 1) {
                price.setText(product.price);
            } else if (product.pType == 3) {
                price.setText("$" + product.price);
            }
            price.setVisibility(View.VISIBLE);
        } else {
            price.setText("");
            price.setVisibility(View.GONE);
        }

        // An empty discount clears the text but, unlike price, leaves the view visible.
        if (!TextUtils.isEmpty(product.discountPrice)) {
            if (product.pType == 1) {
                discountPrice.setText(product.discountPrice);
            } else if (product.pType == 3) {
                discountPrice.setText("$" + product.discountPrice);
            }
        } else {
            discountPrice.setText("");
        }


        moreDesc.setText(product.moreDesc);



        // 判断是否有库存
        if (product.quantity > 0 || product.pType == 3) {
            btnBuy.setText(getActivity().getResources().getString(R.string.buy));
            btnBuy.setBackgroundResource(R.drawable.selector_product_image_buy_bg);
            btnBuy.setEnabled(true);

            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // It returns quietly when detached and shows a toast when offline.
                    if (getActivity() == null) {
                        return;
                    }
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (shopInfo == null || product == null) {
                        return;
                    }

                    // 上报
                    ShopInfoC.traceDetail(entry, 0, 9, fromPage, getVid());
                    ShopInfoC.traceDetail(entry, 0, 8, fromPage, getVid());
                    int type = (product.pType == 3) ? 3 : 1;
                    int iconType = (TextUtils.isEmpty(product.hotIconUrl)) ? 1 : 2;
                    int cardType = product.bigCard == 1 ? 1 : 2;
                    ShopInfoC.traceProduct(entry, 9, cardType, type, iconType, product.id, product.position, fromPage, getVid());

                    // 当购买的时候，进行购买
                    if (product.pType == 3) {
                        ShopifyBuyAction action = new ShopifyBuyAction(ProductImageFragment.this, buyClient, fromPage, entry);
                        action.orderParams = extras;
                        action.buy(product);
                    } else if(product.pType == 1){
                        AmazonHelper.openUrl(getActivity(), product.webUrl, product.appUrl);
                    }
                }
            });
        } else {
            // The button is disabled, so no click listener is needed.
            btnBuy.setText(getActivity().getResources().getString(R.string.sold_out));
            btnBuy.setBackgroundResource(R.drawable.product_image_sold_out_bg);
            btnBuy.setEnabled(false);
        }



        // viewPager
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.product_img_view_pager);
        // Reads the same imageUrls list that the dots were built from.
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(imageUrls);
        viewPager.setAdapter(imagePagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // This guards pages that have no dot, as with a single image, where no dots are
                // built.
                if (position < pointGroup.getChildCount()) {
                    RadioButton btn = (RadioButton) pointGroup.getChildAt(position);
                    btn.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }



    @Override
    public void onDestroy() {
        new StringBuilder("shop_log ").append(TAG);
        // The elapsed time is the number of milliseconds since onCreate, sent with code 0.
        ShopInfoC.traceDetail(entry, System.currentTimeMillis() - startTime, 0, fromPage, getVid());
        super.onDestroy();
    }

    /**
     * Reports the outcome of the fetch path: true binds the views, false hides the page.
     */
    interface ResultCallback {
        void onFinished(boolean success);
    }

    /**
     * Marks the fragment inactive and hides loading, then stops if the fragment is not added or
     * has no activity. Reports are sent only when product is set.
     */
    public void close() {
        active = false;
        hideLoading();

        new StringBuilder("shop_log ").append(TAG);

        if (!isAdded()) {
            return;
        }

        if (activity == null) {
            return;
        }

        // The same entry is copied into a local and used for the detail report.
        int tmpEntry = entry;

        // 上报
        boolean useFragment = activity instanceof CMVideoPlayerActivity;
        if (product != null) {
            int type = (product.pType == 3) ? 3 : 1;
            int iconType = (TextUtils.isEmpty(product.hotIconUrl)) ? 1 : 2;
            int cardType = product.bigCard == 1 ? 1 : 2;
            ShopInfoC.traceProduct(entry, 10, cardType, type, iconType, product.id, product.position, fromPage, getVid());

            ShopInfoC.traceDetail(tmpEntry, 0, 10, fromPage, getVid());
        }

        // closeMode 2 removes the page from the player's currentFragment child manager (as the
        // player's own back does). Otherwise the player activity's currentFragment child manager
        // is used, or the activity's own manager.
        if (closeMode == 2) {
            // Removes this fragment from the player's current fragment's child manager.
            if (activity instanceof CMVideoPlayerActivity) {
                CMVideoPlayerActivity playerActivity = (CMVideoPlayerActivity) activity;
                playerActivity.mCurrentFragment.getChildFragmentManager()
                        .beginTransaction()
                        .remove(this)
                        .commit();
            } else {
                activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
            }
            return;
        }

        (useFragment ? ((CMVideoPlayerActivity) activity).mCurrentFragment.getChildFragmentManager().beginTransaction()
                : activity.getSupportFragmentManager().beginTransaction())
                .remove(this)
                .commit();
    }

    /**
     * Each page inflates an item layout and loads one URL asynchronously; the page count and URLs
     * come from the fragment's imageUrls.
     */
    final class ImagePagerAdapter extends PagerAdapter {
        private List<String> images;
        private LayoutInflater inflater;

        public ImagePagerAdapter(List<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Created lazily from the host activity on the first page request.
            if (inflater == null) {
                inflater = LayoutInflater.from(activity);
            }

            // 获取该position位置的view
            View imageLayout = inflater.inflate(R.layout.item_shop_product_img, null);
            final ImageView productImg = (ImageView) imageLayout.findViewById(R.id.product_img);
            // Stores the page position on the image view.
            productImg.setTag(position);

            // 加载图片
            Commons.preloadImage(imageUrls.get(position), true, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, final Bitmap bitmap) {
                    // The bitmap is set on the main thread; a null bitmap leaves the image empty.
                    if (bitmap != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    productImg.setImageBitmap(bitmap);
                                }
                            }
                        };
                        MainThreadHandler.post(r);
                    }
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason failReason) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {

                        }
                    };
                    MainThreadHandler.post(r);
                }
            });

            // The page fills the pager.
            view.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return imageLayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager rebuild every page after notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own root view, so pages match by identity.
            return view == object;
        }

    }


    // 获取参数
    private String getVid() {
        // Returns "0" when extras is null or vid is null, empty or "vid_0"; otherwise it returns
        // vid. Example: "vid_0" gives "0", and "v12" gives "v12".
        if (extras == null) {
            return "0";
        }
        if (extras.get("vid") == null || TextUtils.equals("", extras.get("vid"))) {
            return "0";
        }
        if (TextUtils.equals("vid_0", extras.get("vid"))) {
            return "0";
        }
        return extras.get("vid");
    }

    /**
     * With zero or one image the group is hidden. Otherwise it gets one dot per URL, sized with
     * density; at 2.0 a dot is 12 px square with a 16 px left margin.
     */
    private void buildPointIndicators() {
        new StringBuilder("shop_log ").append(TAG);
        if (imageUrls == null || imageUrls.size() <= 1) {
            pointGroup.setVisibility(View.GONE);
            return;
        }
        pointGroup.setVisibility(View.VISIBLE);
        pointGroup.removeAllViews();
        float scale = getActivity().getResources().getDisplayMetrics().density;

        for (int i = 0; i < imageUrls.size(); i++) {
            RadioButton childBtn = new RadioButton(getActivity());
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = params.height = (int) (6 * scale);
            params.setMargins((int) (8 * scale), 0, 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            childBtn.setLayoutParams(params);
            // Using i as the id makes each child's index and id match its page position.
            childBtn.setId(i);
            childBtn.setBackgroundResource(R.drawable.selector_shape_product_view_pager_point);
            // Without a button drawable, the selector background alone shows the checked state.
            childBtn.setButtonDrawable(null);
            // The first dot is checked to match page 0, which the pager shows first.
            if (i == 0) {
                childBtn.setChecked(true);
            }

            pointGroup.addView(childBtn);
        }
    }
}
