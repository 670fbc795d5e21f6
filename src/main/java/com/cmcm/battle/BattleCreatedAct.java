/*
 * Confirmation screen shown after a battle is created. It reads the battle id from the launching
 * intent and posts a BattlePublishEvent on the default EventBus each time onCreate runs. It offers
 * a close button and a button that opens the battle's detail screen.
 */
package com.cmcm.battle;

import android.os.Bundle;
import android.view.View;

import com.cmcm.battle.event.BattlePublishEvent;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

import de.greenrobot.event.EventBus;

public class BattleCreatedAct extends BaseActivity implements View.OnClickListener {
    private String battleId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        battleId = getIntent().getStringExtra("battle_id");

        setContentView(R.layout.activity_battle_created);

        findViewById(R.id.battle_publish_close).setOnClickListener(this);
        findViewById(R.id.battle_publish_btn).setOnClickListener(this);

        EventBus.getDefault().post(new BattlePublishEvent());
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battle_publish_close:
                finish();
                break;
            case R.id.battle_publish_btn:
                // Without an id the detail screen cannot be opened, so the click does nothing and
                // this screen stays.
                if (null != battleId && !battleId.isEmpty()) {
                    BattleDetailActivity.launch(this, battleId);
                    finish();
                }
                break;
        }
    }
}
