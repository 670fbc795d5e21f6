/*
 * Loads the user's home-page shop products, shows them as a vertical list of big and small product
 * cards, and handles taps and buys on those cards. onViewCreated sends one request through
 * ShopHttpManager. On success, each Shopify product flagged for the home page is fetched by id
 * through a BuyClient and filled in or dropped, and once none are pending buildItems groups the
 * products into rows and refreshAdapter installs them on the UI thread. MessageHandler runs the
 * same Shopify fetch path for message 16 carrying a JSON envelope. The fields shopInfo, items,
 * buyClient and extraParams are shared by the request callbacks, the click listener and the buy
 * handler.
 */
package com.cmcm.user.fra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.user.AmazonHelper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.shop.ProductImageFragment;
import com.cmcm.user.shop.ShopHelper;
import com.cmcm.user.shop.ShopHttpManager;
import com.cmcm.user.shop.ShopInfo;
import com.cmcm.user.shop.ShopInfoC;
import com.cmcm.user.shop.ShopProduct;
import com.cmcm.user.shop.ShopifyBuyAction;
import com.cmcm.user.shop.ShopifyBuyEvent;
import com.cmcm.user.shop.adapter.BaseItem;
import com.cmcm.user.shop.adapter.CustomRecyclerViewAdapter;
import com.cmcm.user.shop.adapter.ProductItem;
import com.cmcm.user.shop.adapter.ProductOnclickListener;
import com.cmcm.user.shop.adapter.SmallProductItem;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * act, isActivityAlive and hideLoading are used here but not declared in this class, so they come
 * from BaseFra.
 */
public class ProductFragment extends BaseFra {

    private static final String TAG = ProductFragment.class.getCanonicalName();
    private RecyclerView recyclerView = null;
    private ProgressBar progressBar = null;
    private TextView tipView = null;

    /**
     * Stores the account under "key_account" and fixes the page type at 1; onViewCreated reads
     * both back and dereferences the account's uid, so accountInfo must not be null.
     */
    public static ProductFragment newInstance(AccountInfo accountInfo) {
        ProductFragment pFra = new ProductFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_account", accountInfo);
        bundle.putInt("key_page_type", 1);
        pFra.setArguments(bundle);
        return pFra;
    }

    /**
     * Created in onViewCreated; its handleMessage ignores messages once the activity is gone or
     * the fragment is detached.
     */
    private MessageHandler handler = null;
    /**
     * Read from the arguments in onViewCreated, falling back to 1 when the key is absent.
     */
    private int pageType = 1;
    private AccountInfo accountInfo = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Replaced by a new adapter on every refreshAdapter call, so holding an old reference does not
     * track later lists.
     */
    CustomRecyclerViewAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned view to the container itself.
        View view = inflater.inflate(
                R.layout.fragment_product, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list_products);
        // Wraps the field items, which starts empty; buildItems later replaces its contents.
        adapter = new CustomRecyclerViewAdapter(items);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_product);
        // The spinner stays visible until refreshAdapter hides it, or until hideLoading runs when
        // the server returns an error message.
        progressBar.setVisibility(View.VISIBLE);

        tipView = (TextView) view.findViewById(R.id.txt_product_tip);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // These keys match the ones newInstance writes.
        pageType = bundle.getInt("key_page_type", 1);
        accountInfo = bundle.getParcelable("key_account");


        handler = new MessageHandler();

        // loading blocks a second request while one is in flight, for example when the view is
        // recreated before the response arrives.
        if (!loading) {
            loading = true;
            ShopHttpManager.ShopParams params = new ShopHttpManager.ShopParams();
            params.userId = accountInfo.uid;
            params.page = "homepage";
            ShopHttpManager shopHttpManager = new ShopHttpManager();
            shopHttpManager.execute(params, new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object result) {
                    // Reset before parsing, so a later onViewCreated can send a new request even
                    // if the parsing below throws.
                    loading = false;

                    try {
                        // A result that is not a String throws ClassCastException, caught by the
                        // outer catch, which calls buildItems; with shopInfo still null buildItems
                        // returns at once.
                        String message = (String) result;
                        switch (errorCode) {
                            // Error code 1 is the success path; its message is the shop JSON
                            // passed to ShopInfo.
                            case 1: {
                                shopInfo = new ShopInfo(message);
                                // list is the same object as shopInfo.productList, so a product
                                // removed from productList in a callback is also gone from what
                                // buildItems sees.
                                final List<ShopProduct> list = shopInfo.productList;
                                // copy holds the Shopify products whose detail fetch has not
                                // finished; it serves as the pending counter shared by all
                                // callbacks.
                                final List<ShopProduct> copy = new ArrayList<>();
                                if (list != null && list.size() > 0) {
                                    // Shopify products are shown only after their details have been fetched
                                    for (int i = 0; i < list.size(); i++) {
                                        final ShopProduct p = list.get(i);
                                        if (p.pType == 3 && p.showInHomePage) {
                                            copy.add(p);

                                            // A non-numeric realShopifyId throws here. The outer
                                            // catch then ends the loop and builds the list from
                                            // the products as they stand.
                                            long id = Long.parseLong(p.realShopifyId);
                                            // The buyClient field is rebuilt from each product's
                                            // own domain, key and app id, and getProduct is called
                                            // on it at once, so each fetch uses that product's
                                            // shop; TimeUnit.MILLISECONDS.toMillis(200) is simply
                                            // 200.
                                            buyClient = new BuyClientBuilder()
                                                    .shopDomain(p.domanInShopify)
                                                    .apiKey(p.apikeyInShopify)
                                                    .appId(p.appidInShopify)
                                                    .applicationName(getActivity().getApplication().getPackageName())
                                                    .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                                                    .build();

                                            buyClient.getProduct(id, new Callback<Product>() {
                                                @Override
                                                public void success(Product result) {
                                                    // Removed from copy whatever the outcome, so every
                                                    // finished fetch counts down.
                                                    copy.remove(p);
                                                    if (result != null) {
                                                        ShopHelper.fillProduct(result, p);
                                                    } else {
                                                        // A null result drops the product from the shared
                                                        // list so no card is built for it.
                                                        shopInfo.productList.remove(p);
                                                    }
                                                    // The callback that empties copy builds the list
                                                    // once; with three Shopify products, the third to
                                                    // finish sees copy empty and builds.
                                                    if (copy.isEmpty()) {
                                                        buildItems(shopInfo, list);
                                                        refreshAdapter();
                                                    }
                                                }

                                                @Override
                                                public void failure(BuyClientError error) {
                                                    error.printStackTrace();
                                                    copy.remove(p);
                                                    // A failed fetch also drops the product, so unfilled
                                                    // Shopify products never reach buildItems.
                                                    shopInfo.productList.remove(p);
                                                    if (copy.isEmpty()) {
                                                        buildItems(shopInfo, list);
                                                        refreshAdapter();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                }

                                // Covers the case with no home-page Shopify products: copy was
                                // never filled, so the list is built right away; otherwise the
                                // callbacks build it.
                                if (copy.isEmpty()) {
                                    buildItems(shopInfo, list);
                                    refreshAdapter();
                                }
                                break;
                            }

                            // Any other code carries a JSON body whose "msg" is shown as a toast;
                            // an empty or absent msg shows nothing.
                            default: {
                                try {
                                    final String msg = new JSONObject(message).optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The response can arrive after the fragment is
                                                // detached, when getActivity() would no longer give
                                                // a usable context.
                                                if (isAdded()) {
                                                    hideLoading();
                                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception on the success path still builds from whatever shopInfo
                        // holds, so products parsed before the failure are shown.
                        e.printStackTrace();
                        buildItems(shopInfo, shopInfo != null ? shopInfo.productList : null);
                        refreshAdapter();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Inner class so it can reach the fragment's fields and methods directly.
     */
    final class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Both checks run first so no UI or getActivity() call happens after the fragment has
            // left its activity.
            if (!isActivityAlive()) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                // Only message 16 with arg1 equal to 1 is handled; arg1 marks success and obj
                // holds a JSON envelope.
                case 16: {
                    if (msg.arg1 == 1) {
                        if (msg.obj != null) {
                            String json = msg.obj.toString();

                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // The shop data sits under the envelope's "data" key; optString
                                // gives an empty string when it is missing.
                                String data = jsonObject.optString("data");
                                shopInfo = new ShopInfo(data);
                                if (msg.arg1 != 1) {
                                    try {
                                        String data1 = new JSONObject(data).optString("msg");
                                        if (!TextUtils.isEmpty(data1)) {
                                            final String msge = data1;
                                            MainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isAdded()) {
                                                        hideLoading();
                                                        Toast.makeText(getActivity(), msge, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    shopInfo = new ShopInfo(data);
                                    // As in the request callback, list and shopInfo.productList
                                    // are one object, so removals in the callbacks shrink it.
                                    final List<ShopProduct> list = shopInfo.productList;
                                    final List<ShopProduct> copy = new ArrayList<>();
                                    if (list != null && list.size() > 0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            final ShopProduct p = list.get(i);
                                            if (p.pType == 3 && p.showInHomePage) {
                                                copy.add(p);
                                                // Only JSONException is caught around this block, so
                                                // a NumberFormatException from parseLong leaves
                                                // handleMessage.
                                                long id = Long.parseLong(p.realShopifyId);

                                                buyClient = new BuyClientBuilder()
                                                        .shopDomain(p.domanInShopify)
                                                        .apiKey(p.apikeyInShopify)
                                                        .appId(p.appidInShopify)
                                                        .applicationName(getActivity().getApplication().getPackageName())
                                                        .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                                                        .build();

                                                buyClient.getProduct(id, new com.shopify.buy.dataprovider.Callback<Product>() {
                                                    @Override
                                                    public void success(Product result) {
                                                        // Here a null result drops the product without
                                                        // triggering the build; the list is then built by
                                                        // whichever other callback empties copy.
                                                        if (result != null) {
                                                            copy.remove(p);
                                                            ShopHelper.fillProduct(result, p);
                                                            if (copy.isEmpty()) {
                                                                buildItems(shopInfo, list);
                                                                refreshAdapter();
                                                            }
                                                        } else {
                                                            shopInfo.productList.remove(p);
                                                            copy.remove(p);
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(BuyClientError error) {
                                                        error.printStackTrace();
                                                        copy.remove(p);
                                                        shopInfo.productList.remove(p);
                                                        if (copy.isEmpty()) {
                                                            buildItems(shopInfo, list);
                                                            refreshAdapter();
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                    }
                                    // Builds at once when no Shopify product was queued for
                                    // fetching.
                                    if (copy.isEmpty()) {
                                        buildItems(shopInfo, list);
                                        refreshAdapter();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Page id passed to every trace call and to ShopifyBuyAction.
     */
    private static final int NAVIGATE_ID = 5;
    /**
     * One map shared by clicks and buys; ShopifyBuyAction receives the map object itself, not a
     * copy.
     */
    private HashMap<String, String> extraParams = new HashMap<String, String>();
    /**
     * Holds the most recently built client; each Shopify fetch, click or buy overwrites it.
     */
    public BuyClient buyClient;
    /**
     * Set when the shop request starts and cleared when its callback runs.
     */
    boolean loading = false;


    /**
     * Opens the product image page; for Shopify products it first builds a client and records the
     * shop owner and product ids.
     */
    ProductOnclickListener onProductClickListener = new ProductOnclickListener() {
        @Override
        public void onProductClick(ShopProduct product, ShopInfo shopInfo) {
            if (product.pType == 3) {
                buyClient = new BuyClientBuilder()
                        .shopDomain(product.domanInShopify)
                        .apiKey(product.apikeyInShopify)
                        .appId(product.appidInShopify)
                        .applicationName(getActivity().getApplication().getPackageName())
                        .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                        .build();

                // extraParams is one map shared by clicks and buys. The product entries are put
                // here for Shopify products and removed for others.
                extraParams.put("bid", shopInfo.userId);
                extraParams.put("pid", product.realShopifyId);
            } else {
                extraParams.remove("bid");
                extraParams.remove("pid");
            }

            // For a non-Shopify product, the last built buyClient, or null if none was built, is
            // passed on.
            ProductImageFragment fragment = ProductImageFragment.newInstance(getActivity(), product, shopInfo, accountInfo.uid, buyClient, NAVIGATE_ID, "0");
            // putAll copies the current entries, so later changes to extraParams do not reach this
            // fragment's extras.
            fragment.extras.putAll(extraParams);
        }
    };

    /**
     * Traces the buy, then routes it by product type: 3 to Shopify checkout, 1 to an external web
     * or app URL, 2 to an in-app deep link; other types are only traced.
     */
    ShopifyBuyEvent buyEvent = new ShopifyBuyEvent() {

        @Override
        public void onBuy(ShopProduct p) {
            // shopInfo stays null until a response has been parsed, and the Shopify path needs its
            // userId.
            if (shopInfo == null) {
                return;
            }

            if (p == null) {
                return;
            }

            ShopInfoC.traceDetail(NAVIGATE_ID, 0, 7, accountInfo.uid, "0");

            // Derived trace codes: a type-2 product reports type 1; a product with no hot icon
            // reports tag 1, else 2; bigCard 1 reports size 1, while bigCard 0 reports size 2.
            int productype = p.pType == 3 ? 3 : 1;
            int tagtype = TextUtils.isEmpty(p.hotIconUrl) ? 1 : 2;
            int sizetype = p.bigCard == 1 ? 1 : 2;
            ShopInfoC.traceProduct(NAVIGATE_ID, 7, sizetype, productype, tagtype, p.id, p.position, accountInfo.uid, "0");

            if (p.pType == 3) {
                buyClient = new BuyClientBuilder()
                        .shopDomain(p.domanInShopify)
                        .apiKey(p.apikeyInShopify)
                        .appId(p.appidInShopify)
                        .applicationName(getActivity().getApplication().getPackageName())
                        .networkRequestRetryPolicy(3, TimeUnit.MILLISECONDS.toMillis(200), 1.5f)
                        .build();


                extraParams.put("bid", shopInfo.userId);
                extraParams.put("pid", p.realShopifyId);
                ShopifyBuyAction shopifyBuyAction = new ShopifyBuyAction(ProductFragment.this, buyClient, accountInfo.uid, NAVIGATE_ID);
                // orderParams is the shared map, so a later click on a non-Shopify product that
                // removes bid and pid also changes it.
                shopifyBuyAction.orderParams = extraParams;
                shopifyBuyAction.buy(p);
            } else if (p.pType == 1) {

                // A second trace with code 5 marks the external open for type-1 products.
                ShopInfoC.traceDetail(NAVIGATE_ID, 0, 5, accountInfo.uid, "0");
                AmazonHelper.openUrl(getActivity(), p.webUrl, p.appUrl);
            } else if (p.pType == 2) {
                String deeplink = p.appUrl;
                // Without an app URL the type-2 buy does nothing beyond the traces.
                if (deeplink != null) {
                    ActivityAct.openPage(getActivity(), deeplink, false);
                }
            }
        }
    };

    /**
     * Set by the request callback or by MessageHandler; read by the Shopify callbacks and
     * buyEvent.
     */
    ShopInfo shopInfo;
    /**
     * The list the adapter shows; only the UI-thread runnable in buildItems replaces its contents.
     */
    List<BaseItem> items = new LinkedList<>();

    /**
     * Turns products into card rows and returns early on a null shopInfo or list, or an empty
     * list.
     */
    final void buildItems(ShopInfo shopInfo, List<ShopProduct> list) {
        if (shopInfo == null || list == null) {
            return;
        }
        if (list.size() == 0) {
            return;
        }

        // Local list built here and swapped into the field only on the UI thread, so the adapter's
        // list never changes elsewhere.
        final List<BaseItem> items = new LinkedList<>();
        int i = 0;
        while (i < list.size()) {
            if (list.get(i) == null) {
                continue;
            }
            ShopProduct p = list.get(i);
            // Products not flagged for the home page take no row.
            if (!p.showInHomePage) {
                i++;
                continue;
            }
            // Example: small A, small B, small C, big D gives rows (A, B), (C), (D); small A,
            // hidden B, small C gives (A), then B skipped, then (C).
            if (p.bigCard == 0) { //small layout, two consecutive small cards share one row
                List<ShopProduct> li = new ArrayList<>();
                li.add(p);
                if (i + 1 < list.size()) {
                    ShopProduct p2 = list.get(i + 1);
                    // The partner must be shown and small too; otherwise the small card gets a row
                    // of its own and the next product is handled on its own.
                    if (p2 != null && p2.showInHomePage && p2.bigCard == 0) {
                        li.add(p2);
                        i += 2;
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
                BaseItem baseItem = new SmallProductItem(ProductFragment.this, li, shopInfo, buyEvent, accountInfo.uid, onProductClickListener, "0");
                items.add(baseItem);
            } else { //big layout
                BaseItem baseItem = new ProductItem(ProductFragment.this, p, shopInfo, buyEvent, accountInfo.uid, onProductClickListener);
                items.add(baseItem);
                i++;
            }
        }
        // The swap runs on the UI thread so the RecyclerView's data is only changed there.
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProductFragment.this.items.clear();
                ProductFragment.this.items.addAll(items);
            }
        });
    }

    /**
     * Hides the spinner and installs a fresh adapter over the items list; callers call buildItems
     * first so the list swap is handed to MainThreadHandler before this rebuild.
     */
    final void refreshAdapter() {
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                adapter = new CustomRecyclerViewAdapter(items);
                // recyclerView is only set once onCreateView has run.
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            }
        });

    }

    /**
     * A LinearLayoutManager set in onCreateView, which lays the cards out in one vertical column.
     */
    RecyclerView.LayoutManager layoutManager = null;
}
