/*
 * Runs the purchase of one Shopify product. buy checks that the product and client exist, then
 * chooseVariant either checks out the first variant directly or walks the user through one
 * single-choice dialog per product option. The dialogs share selectedOptions, optionNames and
 * optionValues, which setupOptions must fill before showOptionDialog reads them. checkout creates
 * a Shopify checkout for a one-item cart. On success it opens the checkout web URL, posts
 * orderParams with the token and uid added when they are non-empty, and logs a trace event. On
 * failure it hides the loading indicator and shows a toast.
 */
package com.cmcm.user.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.cmcm.notification.ActivityAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Option;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class ShopifyBuyAction {
    private BaseFra fragment;
    private BuyClient buyClient;
    /**
     * Set by callers and only posted when non-null and non-empty; a successful checkout adds
     * order_tocken and uid to this same map and may rewrite vid.
     */
    public HashMap<String, String> orderParams;
    private String pageSource;
    private int position;

    /**
     * One slot per product option, index-aligned with optionNames and optionValues; a slot stays
     * null until its dialog gets a pick, and a pick survives moving back a dialog.
     */
    private CharSequence[] selectedOptions;
    private CharSequence[] optionNames;
    private List<CharSequence[]> optionValues;
    String logTag = getClass().getName();

    public ShopifyBuyAction(BaseFra fragment, BuyClient buyClient, String pageSource, int position) {
        this.fragment = fragment;
        this.buyClient = buyClient;
        this.pageSource = pageSource;
        this.position = position;
    }

    private Activity getActivity() {
        return this.fragment != null ? this.fragment.getActivity() : null;
    }

    /**
     * For each option index it collects the distinct values the variants carry at that same index,
     * in first-seen order, so variants (S,Red), (M,Red), (S,Blue) give choices {S,M} and
     * {Red,Blue}. New arrays also discard any earlier picks before the first dialog opens.
     */
    private void setupOptions(Product mProduct) {
        this.selectedOptions = new CharSequence[mProduct.getOptions().size()];
        this.optionNames = new CharSequence[mProduct.getOptions().size()];
        this.optionValues = new ArrayList<>(mProduct.getOptions().size());

        int immutableZero = 0;
        for (int endIndex = mProduct.getOptions().size(); immutableZero < endIndex; immutableZero++) {
            int immutableOne = immutableZero;
            Option option = mProduct.getOptions().get(immutableZero);
            this.optionNames[immutableZero] = option.getName();

            LinkedHashSet<CharSequence> varients = new LinkedHashSet<>();
            for (ProductVariant pos : mProduct.getVariants()) {
                varients.add(pos.getOptionValues().get(immutableOne).getValue());
            }
            this.optionValues.add(varients.toArray(new CharSequence[varients.size()]));
        }
        showOptionDialog(mProduct, 0);
    }

    /**
     * Preselects any earlier pick for this option. Choosing an item moves to the next option, or
     * resolves the variant after the last one. Cancelling reopens the previous option, and
     * cancelling the first ends the flow without checkout.
     */
    private void showOptionDialog(Product mProduct, final int index) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        boolean immutableOne = true;
        builder.setCancelable(true);
        CharSequence[] productOptions = this.optionValues.get(index);
        // -1 tells setSingleChoiceItems to check no item, which is what a first visit to this
        // option shows.
        int immutableZero = -1;
        if (this.selectedOptions[index] != null) {
            for (int i = 0; i < productOptions.length; i++) {
                if (this.selectedOptions[index].equals(productOptions[i])) {
                    immutableZero = i;
                    break;
                }
            }
        }

        final CharSequence[] finalProductOptions = productOptions;
        final Product finalMProduct = mProduct;
        DialogInterface.OnClickListener selectVariantIfReady = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ShopifyBuyAction.this.selectedOptions[index] = finalProductOptions[which];
                dialog.dismiss();
                if (index < ShopifyBuyAction.this.selectedOptions.length - 1) {
                    ShopifyBuyAction.this.showOptionDialog(finalMProduct, index + 1);
                    return;
                }
                // Reached only after every option has a pick, so no slot in selectedOptions is
                // null here.
                ProductVariant variant = findVariant(finalMProduct.getVariants(), ShopifyBuyAction.this.selectedOptions);
                if (variant != null) {
                    ShopifyBuyAction.this.checkout(variant);
                    return;
                }
                // No variant carries this exact combination, e.g. S with Blue when only (S,Red)
                // and (M,Blue) exist, so the first variant is bought instead.
                ShopifyBuyAction.this.checkout(finalMProduct.getVariants().get(0));
            }
        };
        builder.setSingleChoiceItems(productOptions, immutableZero, selectVariantIfReady);
        builder.setTitle(this.optionNames[index]);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (index > 0) {
                    ShopifyBuyAction.this.showOptionDialog(finalMProduct, index - 1);
                }

            }
        };
        builder.setOnCancelListener(cancelListener);
        builder.show();
    }

    /**
     * The toast goes through fragment directly, so this path expects a non-null fragment.
     */
    public final void buy(final ShopProduct product) {
        Product mProduct = product.shopifyProduct;
        if (mProduct == null || this.buyClient == null) {
            Toast.makeText(this.fragment.getActivity(), "Data error", Toast.LENGTH_SHORT).show();
            return;
        }
        this.chooseVariant(mProduct);
    }

    private void chooseVariant(Product product) {
        // Dialogs appear only when there is something to choose: with no options or with a single
        // variant, the first variant is bought at once.
        if (!product.getOptions().isEmpty() && product.getVariants().size() > 1) {
            this.setupOptions(product);
        } else {
            this.checkout(product.getVariants().get(0));
        }


    }

    /**
     * The loading indicator shown here is hidden on every exit: in success, in failure, and in the
     * catch for exceptions thrown synchronously by createCheckout.
     */
    private void checkout(final ProductVariant mVariant) {
        if (this.fragment == null) {
            return;
        }

        fragment.showLoading();
        Cart mCart = new Cart();
        mCart.addVariant(mVariant);
        Checkout mCheckout = new Checkout(mCart);
        try {
            this.buyClient.createCheckout(mCheckout, new Callback<Checkout>() {
                @Override
                public final void success(Checkout checkout) {
                    fragment.hideLoading();
                    String wurl = checkout.getWebUrl();
                    if (wurl != null) {
                        ActivityAct.openPage(fragment.getActivity(),wurl,false);
                    }

                    if(orderParams!=null && orderParams.size()>0 ){
                            orderParams.put("order_tocken",checkout.getToken());
                            orderParams.put("uid",AccountManager.getInstance().getUid());
                            // A missing, empty or "0" vid is stored as "vid_0" before posting.
                            if(orderParams.get("vid")==null || TextUtils.equals("",orderParams.get("vid") ) ||  TextUtils.equals("0",orderParams.get("vid") ) ){
                                orderParams.put("vid","vid_0");
                            }

                        AccountActionUtil.postSignedParams(orderParams, new AsyncActionCallback() {
                            @Override
                            public void onResult(int result,Object data) {
                                // The result is not used.
                            }
                        });
                    }

                    // The trace runs whether or not orderParams was posted. A vid of "vid_0" is
                    // reported as "0", and with no orderParams the vid passed is null.
                    String vid = orderParams != null ? orderParams.get("vid") : null;
                    ShopInfoC.traceDetail(position,0L, 6,
                            pageSource,
                            TextUtils.equals("vid_0",vid) ? "0" : vid);
                }

                @Override
                public final void failure(BuyClientError buyClientError) {
                    fragment.hideLoading();
                    Toast.makeText(fragment.getActivity(), "BuyError", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            fragment.hideLoading();
            Toast.makeText(fragment.getActivity(), "BuyError Exception", Toast.LENGTH_SHORT).show();
        }
    }

    // Returns the first variant whose option values all match the selected ones, or null.
    static ProductVariant findVariant(List<ProductVariant> variants, CharSequence[] selected) {
        for (ProductVariant variant : variants) {
            boolean matches = true;
            // The match is positional: selected[i] is compared with the variant's i-th option
            // value, the same indexing setupOptions used to build the choices.
            for (int i = 0; i < selected.length; i++) {
                if (!selected[i].equals(variant.getOptionValues().get(i).getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return variant;
            }
        }
        return null;
    }
}
