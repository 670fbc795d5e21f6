/*
 * Sets a group's invite policy from three radio buttons and saves each choice right away. onCreate
 * reads the GroupDetailBo that start puts in the intent. Each radio change writes the new policy
 * into that object, asks GroupPresenter to update the group, and posts the result to handler. On
 * success handler moves the check image to the new policy; on failure it restores the old policy.
 * finish hands the group back to the caller as the result.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.ExtendedRadioGroup;

public class GroupQuaSetActivity extends BaseActivity implements View.OnClickListener {
    private ExtendedRadioGroup radioGroup;
    private RadioButton allButton;
    private ImageView allImage;
    private RadioButton friendButton;
    private ImageView friendImage;
    private RadioButton noneButton;
    private ImageView noneImage;
    /**
     * Policy in effect before the latest change. It is refreshed at the start of each change and
     * written back into group if the update fails.
     */
    int savedPolicy;
    GroupDetailBo group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_qua);
        // The activity needs the "group" extra that start supplies; without it group is null and
        // the next line throws.
        group = getIntent().getParcelableExtra("group");
        savedPolicy = group.invitepolicy;

        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.group_apply_qua);
        // back icon
        findViewById(2131298342).setOnClickListener(this);
        findViewById(R.id.right_button).setVisibility(View.GONE);
        findViewById(R.id.top_text_right).setVisibility(View.GONE);

        radioGroup = (ExtendedRadioGroup) findViewById(R.id.inv_group);
        noneButton = (RadioButton) findViewById(R.id.btn_none);
        friendButton = (RadioButton) findViewById(R.id.btn_friend);
        allButton = (RadioButton) findViewById(R.id.btn_all);
        allImage = (ImageView) findViewById(R.id.img_all);
        friendImage = (ImageView) findViewById(R.id.img_friend);
        noneImage = (ImageView) findViewById(R.id.img_none);

        radioGroup.setOnCheckedChangeListener(new ExtendedRadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(int checkedId) {
                // Captured before group.invitepolicy is overwritten below, so a failed update can
                // roll back to it.
                savedPolicy = group.invitepolicy;
                // Maps the checked button to a policy: btn_all is 0, btn_friend is 1, btn_none is
                // 2. Any other id keeps -1, and then no request is sent.
                int policy = -1;
                if (checkedId == R.id.btn_all) {
                    policy = 0;
                } else if (checkedId == R.id.btn_friend) {
                    policy = 1;
                } else if (checkedId == R.id.btn_none) {
                    policy = 2;
                }

                if (policy != -1) {
                    showLoading();
                    // Set before the request, so updateGroupInfo is handed the group with the new
                    // value already in place.
                    group.invitepolicy = policy;

                    GroupPresenter.getInstance().updateGroupInfo(group, null, new AsyncActionCallback() {
                        @Override
                        public final void onResult(int errCode, Object arrayList) {
                            // The result is posted to handler with what 1, errCode in arg1 and the
                            // payload in obj, so the views are changed on the handler's thread.
                            Message msg = Message.obtain();
                            msg.obj = arrayList;
                            msg.arg1 = errCode;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });
        // Shows the check image for the policy read from the intent; no radio button is checked
        // here.
        updatePolicyViews();
    }


    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper.
     * Only what 1 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideLoading();
                    // An errCode of 1 counts as success. kid reports the policy plus one, e.g.
                    // policy 2 reports 3.
                    if (msg.arg1 == 1) {
                        updatePolicyViews();
                        new BaseTracerImpl("shorts_fam011").setInt("kid", group.invitepolicy + 1).report();
                        break;
                    } else {
                        showToast(R.string.network_unstable);
                        // Rolls back the policy and clears all three checks. The images only
                        // change on success, so they still mark the restored policy.
                        group.invitepolicy = savedPolicy;
                        allButton.setChecked(false);
                        friendButton.setChecked(false);
                        noneButton.setChecked(false);
                    }
                    break;
            }
        }

    };


    @Override
    public void finish() {
        // The result always carries the group, with either the last accepted policy or the
        // rolled-back one.
        Intent intent = new Intent();
        intent.putExtra("group", group);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }


    /**
     * Shows exactly one check image for policies 0 to 2; any other value leaves the images as they
     * are.
     */
    private void updatePolicyViews() {
        switch (group.invitepolicy) {
            case 0: {
                allImage.setVisibility(View.VISIBLE);
                friendImage.setVisibility(View.GONE);
                noneImage.setVisibility(View.GONE);
            }
            break;
            case 1: {
                allImage.setVisibility(View.GONE);
                friendImage.setVisibility(View.VISIBLE);
                noneImage.setVisibility(View.GONE);
            }
            break;
            case 2: {
                allImage.setVisibility(View.GONE);
                friendImage.setVisibility(View.GONE);
                noneImage.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131298342:
                finish();
                break;
        }
    }

    public static void start(Activity activity, GroupDetailBo group) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupQuaSetActivity.class);
        intent.putExtra("group", group);
        // Request code 13 lets the caller match the result set in finish.
        activity.startActivityForResult(intent, 13);
    }

}
