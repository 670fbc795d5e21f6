/*
 * Activity that shows the activity_game_web_view layout from either onCreate overload; its click
 * handler does nothing.
 */
package com.cmcm.pullnew;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

@SuppressLint("Registered")
public class Pullneww extends BaseActivity implements View.OnClickListener{
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_web_view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        setContentView(R.layout.activity_game_web_view);
    }
}
