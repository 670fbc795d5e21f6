/*
 * Shows the million-dance result screen. start packs the win flag and game id into an intent, and
 * onCreate reads them back through parseIntent. A MillionDanceFinFra built from them is then
 * placed in the container.
 */
package com.cmcm.milliondance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.milliondance.fragment.MillionDanceFinFra;
import com.cmcm.shorts.R;

public class MillionDanceFinAct extends BaseActivity{

    private MillionDanceFinFra fragment;

    private boolean win;

    private String gid;

    public static void start(Context context, boolean win, String gid) {
        // A null context makes start do nothing instead of throwing.
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, MillionDanceFinAct.class);
        intent.putExtra("win", win);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_million_dance_fin);

        parseIntent();

        fragment = MillionDanceFinFra.newInstance(win, gid);
        getSupportFragmentManager().beginTransaction().replace(R.id.million_dance_fra_container, fragment).commit();
    }

    @Override
    public boolean parseIntent() {
        // The extras are read only when the base parseIntent accepts the intent. Otherwise win
        // stays false and gid null, and onCreate still builds the fragment with those values.
        if (super.parseIntent()) {
            win = getIntent().getBooleanExtra("win", false);
            gid = getIntent().getStringExtra("gid");
            return true;
        }
        return false;
    }
}
