/*
 * Hosts one private chat screen. start() puts the peer's uid in an Intent under "to_uid", and
 * onCreate reads it back through parseIntent. It then passes the uid as the "to_uid" argument of a
 * PrivateChatFragment placed in fl_container.
 */
package com.cmcm.privatemessage.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.privatemessage.fragment.PrivateChatFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseActivity {

    private String toUid;
    public static void start(Context context, String uid) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("to_uid", uid);
        context.startActivity(intent);
    }

    private BaseFra fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the fragment is built so that toUid is set when it is copied into the
        // fragment's arguments. If the Intent has no "to_uid" extra, toUid stays null and the
        // fragment receives a null "to_uid".
        parseIntent();
        setContentView(R.layout.act_chat);
        fragment = new PrivateChatFragment();
        Bundle data = new Bundle();
        data.putString("to_uid", toUid);
        fragment.setArguments(data);
        if (fragment != null) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fl_container, fragment);
            // commitAllowingStateLoss lets the replace go through even after the activity state
            // has been saved. The cost is that the change may be lost if that state is later
            // restored.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if(intent != null) {
            toUid = intent.getStringExtra("to_uid");
        }
        return super.parseIntent();
    }
}
