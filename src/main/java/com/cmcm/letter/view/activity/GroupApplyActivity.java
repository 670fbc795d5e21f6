/*
 * Lets the user send a join request to a group whose id arrives in the "gid" extra. On create it
 * fetches the group's details (message 1), and submit does nothing until they have loaded. Submit
 * then sends the typed text and reports the outcome (message 2). Both network callbacks post to
 * handler, so view updates and toasts happen on the main thread, and the loading indicator covers
 * each request until its message is handled.
 */
package com.cmcm.letter.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.RoundImageView;

public class GroupApplyActivity extends BaseActivity implements View.OnClickListener{
    private String groupId;
    /**
     * Null until group info loads successfully; onClick checks it so submit taps before then are
     * ignored.
     */
    private GroupDetailBo groupDetail;
    private ImageView backButton;
    private RoundImageView groupAvatar;
    private TextView groupNameView;
    private TextView submitButton;
    private EditText applyInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_apply);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("gid");
        // The back view is found by this raw id, and onClick matches the same number, so both must
        // change together.
        backButton = findViewById(2131298342);
        groupAvatar = findViewById(R.id.apply_group_avater);
        groupNameView = findViewById(R.id.apply_group_name);
        submitButton = findViewById(R.id.apply_group_submit);
        applyInput = findViewById(R.id.apply_group_edit);

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        showLoading();
        GroupPresenter.getInstance();
        GroupPresenter.getGroupInfo(groupId, new AsyncActionCallback() {
            @Override
            public void onResult(int type, Object result) {
                Message message = Message.obtain();
                message.obj = result;
                // group info loaded
                message.what = 1;
                message.arg1 = type;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Builds an explicit intent carrying the group id under "gid", the key onCreate reads.
     */
    public static void launch(Context context,String gid){
        Intent intent = new Intent();
        intent.setClass(context,GroupApplyActivity.class);
        intent.putExtra("gid",gid);
        context.startActivity(intent);
    }

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // group info loaded
                case 1: {
                    hideLoading();
                    if (msg.arg1 == 1) {
                        // On success (arg1 is 1) obj is cast directly to GroupDetailBo, and the
                        // name and avatar come from its mGroupUserInfo.
                        groupDetail = (GroupDetailBo) msg.obj;
                        groupNameView.setText(groupDetail.mGroupUserInfo.userNickName);
                        groupAvatar.loadImage(groupDetail.mGroupUserInfo.icon,R.drawable.fam_default_avatar);//倒时候用默认头像
                    }else{
                        // On failure groupDetail stays null, so submit taps keep being ignored.
                        Toast.makeText(GroupApplyActivity.this,R.string.network_unstable,Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // apply request finished
                case 2: {
                    hideLoading();
                    // Result codes: 1 is success and closes the screen 1 second later; 4, 8 and 7
                    // each show their own message; any other code shows the generic failure.
                    if(msg.arg1 == 1){
                        Toast.makeText(GroupApplyActivity.this,R.string.group_apply_ok,Toast.LENGTH_LONG).show();
                        MainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },1000);
                    }else if (msg.arg1 == 4) {
                        Toast.makeText(GroupApplyActivity.this, R.string.group_apply_sensitive,Toast.LENGTH_LONG).show();
                    }else if (msg.arg1 == 8) {
                        Toast.makeText(GroupApplyActivity.this, R.string.apply_failed_friend,Toast.LENGTH_LONG).show();
                    }else if (msg.arg1 == 7) {
                        Toast.makeText(GroupApplyActivity.this, R.string.apply_failed_none,Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(GroupApplyActivity.this, R.string.group_apply_failed,Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case 2131298342:{
                this.finish();
                break;
            }
            case R.id.apply_group_submit:{
                // group info not loaded yet
                if (groupDetail == null) {
                    return;
                }
                // Any role other than -1 counts as already in the group and blocks the request.
                if(groupDetail.mRoleInGroup != -1){
                    showToast(R.string.apply_already_in);
                    return;
                }
                showLoading();
                // Newlines become spaces and the ends are trimmed, so " hi\nall " is sent as "hi
                // all"; an empty message is still sent.
                String message = applyInput.getText().toString().replaceAll("\n"," ").trim();
                GroupPresenter.getInstance();
                GroupPresenter.applyToGroup(groupId, message,new AsyncActionCallback() {
                    @Override
                    public void onResult(int type, Object result) {
                        Message message = Message.obtain();
                        message.obj = result;
                        // apply request finished
                        message.what = 2;
                        message.arg1 = type;
                        handler.sendMessage(message);
                    }
                });
            }
        }
    }
}
