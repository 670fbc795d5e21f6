package com.cmcm.user.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

/**
 * Shows the detail page of one product, known only by its id (e.g. from a system letter); the
 * page closes this screen when it is done.
 */
public class ProductImageActivity extends BaseActivity {

    public static void launch(Context context, String productId, String fromPage) {
        Intent intent = new Intent(context, ProductImageActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("from_page", fromPage);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_product_image);
        String productId = getIntent().getStringExtra("product_id");
        String fromPage = getIntent().getStringExtra("from_page");
        ProductImageFragment fragment = ProductImageFragment.newInstance(this, productId, fromPage, "0");
        getSupportFragmentManager().beginTransaction().replace(R.id.product_image_container, fragment).commit();
    }
}
