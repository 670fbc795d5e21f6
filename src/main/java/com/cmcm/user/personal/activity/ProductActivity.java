/*
 * Shows the products for an account by hosting a ProductFragment built from the account passed in
 * the intent. onCreate reads the page type and account through parseIntent and finishes at once if
 * the page type is 0 or the account is missing. Otherwise it sets up the title bar, whose back
 * component closes the screen with an animation, and adds the fragment.
 */
package com.cmcm.user.personal.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.fra.ProductFragment;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;

/**
 * 商品
 */
public class ProductActivity extends BaseActivity {

    private ActCustomTitleLayout titleLayout;

    private int pageType;
    private AccountInfo account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);
        parseIntent();
        // Returning here skips title and fragment setup, since the activity is already finishing.
        if (pageType == 0 || account == null) {
            finish();
            return;
        }

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText()
                .setTitleText(getString(R.string.commodity));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                switch (componentId) {
                    case 2:
                        ProductActivity.this.finishActWithAnim();
                        break;
                    default:
                        break;

                }

            }
        });

        // Only the account is passed to the fragment; pageType is used solely for the check above.
        ProductFragment productFragment = ProductFragment.newInstance(account);
        getSupportFragmentManager().beginTransaction().add(R.id.product_layout, productFragment).commit();
    }

    @Override
    public boolean parseIntent() {
        Intent i = getIntent();
        if (i != null) {
            pageType = i.getIntExtra("key_page_type", 0);
            account = i.getParcelableExtra("key_account");
        }
        return super.parseIntent();
    }
}
