/*
 * A bottom-anchored, full-width dialog listing voice ranks. While the dialog is started it listens
 * on the default EventBus for follow changes and updates the relation of the matching entry. It
 * then refreshes the list adapter.
 */
package com.cmcm.game.voice.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.cmcm.game.voice.VoiceGame;
import com.cmcm.game.voice.adapter.VoiceRankAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.adapter.FollowAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class VoiceRankDialog extends Dialog implements View.OnClickListener {

    private ListView rankList;

    private ArrayList<VoiceGame.VoiceGameData> data;

    private VoiceRankAdapter adapter;

    protected VoiceRankDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_voice_rank);

        Window window = getWindow();
        window.setWindowAnimations(R.style.recharge_dialog_anim);
        WindowManager.LayoutParams attr = window.getAttributes();
        // The window is placed at the bottom with zero offsets, full width, content height and a
        // transparent background.
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
        attr.x = 0;
        attr.y = 0;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);

        rankList = (ListView) findViewById(R.id.lv_voice_rank);

        // onStart checks isRegistered, so this first registration is not repeated when the dialog
        // is shown. onStop unregisters, and each later show registers again in onStart.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }



    /**
     * By EventBus naming, this runs on the main thread. It skips while a follow request is in
     * progress or before data and adapter are set.
     */
    public void onEventMainThread(FollowAdapter.ItemValue event) {
        if (event == null) {
            return;
        }
        if (VoiceRankAdapter.followInProgress) {
            return;
        }
        if (data == null || adapter == null) {
            return;
        }

        // The lookup key carries only the uid; indexOf matches it through VoiceGameData's equals.
        VoiceGame.VoiceGameData target = new VoiceGame.VoiceGameData(event.uid+ "", "", "");
        int index = data.indexOf(target);
        if (index < 0) {
            return;
        }
        VoiceGame.VoiceGameData rank = data.get(index);
        // Followed sets relation to "50001" and unfollowed sets "50009", then the list is redrawn.
        rank.relation = event.followed ? "50001" : "50009";
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

    }
}
