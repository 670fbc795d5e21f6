/*
 * Opens a shop page and carries its settings as Intent extras: the user id, source page, user
 * name, replay flag, entry and shop type. onCreate sets the act_shop layout and parseIntent reads
 * the same keys back into fields.
 */
package com.cmcm.user.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

public class ShopActivity extends BaseActivity{
    private String userId;
    private String pageFrom;
    private String userName;
    private boolean fromReplay;
    private int entry;
    private int shopType;

    /**
     * Defaults to an empty pageFrom and userName, entry 0 and shopType 7.
     */
    public static void start(Context context, String userId){

        start(context, userId, "", "", 0, 7);
    }

    /**
     * Returns without doing anything if context is null; shop_is_from_replay is always written as
     * false here.
     */
    public static void start(Context context, String userId , String pageFrom, String userName, int entry, int shopType){
        if (context == null){
            return;
        }

        Intent intent = getBaseIntent(context, ShopActivity.class);
        if (intent != null){
            intent.putExtra("shop_user_id", userId);
            intent.putExtra("shop_page_from", pageFrom);
            intent.putExtra("shop_user_name", userName);
            intent.putExtra("shop_is_from_replay", false);
            intent.putExtra("shop_entry", entry);
            intent.putExtra("shop_type", shopType);
        }

        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_shop);

        parseIntent();
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null){
            return super.parseIntent();
        }

        userId = intent.getStringExtra("shop_user_id");
        pageFrom = intent.getStringExtra("shop_page_from");
        userName = intent.getStringExtra("shop_user_name");
        fromReplay = intent.getBooleanExtra("shop_is_from_replay", false);
        entry = intent.getIntExtra("shop_entry",0);
        shopType = intent.getIntExtra("shop_type",0);

        return super.parseIntent();

    }
}
