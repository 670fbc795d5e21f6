/*
 * Activity that only inflates the activity_contats_list layout; whatever it shows comes from that
 * layout.
 */
package com.cmcm.letter.view.chat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cmcm.shorts.R;

/**
 * 通讯录好友列表
 */
public class ContatsListActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contats_list);
    }
}
