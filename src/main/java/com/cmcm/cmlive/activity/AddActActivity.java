/*
 * Lets the user enter a title and description for a new activity, optionally prefilled from an
 * AddActRes passed in the intent, then sends the title to the server. Two text watchers keep the
 * title within 28 characters and the description within 350, updating a remaining-character
 * counter. Confirming with a non-empty title queues a CreateActivityMsg; its callback moves to the
 * main thread and either finishes at once through finishWithResult or shows an AddActivityDialog.
 * finishWithResult publishes the result on EventBus, then a CreateDestroy event, and closes the
 * screen. Tracking events under one name record focus, creation and completion steps through an
 * action value.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.dialog.AddActivityDialog;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建/编辑活动
 */
public class AddActActivity extends BaseActivity {

    private ImageView backIcon;
    EditText descEditText;
    TextView limitNumView;
    EditText titleEditText;
    private ImageView deleteIcon;
    private TextView ensureView;

    String desc = "";
    String title = "";

    private final int maxDescLength = 350;
    private final int maxTitleLength = 28;

    public AddActivityDialog activityDialog;   //弹框

    /**
     * Set from the intent extra in parseIntent; when present, its title and description prefill
     * the fields.
     */
    private AddActRes initialRes =  null;  //传递进来的活动数据

    /**
     * Filled from the server reply; finishWithResult posts it when it has a title.
     */
    AddActRes createdRes = null; //自己创建的活动数据

    /**
     * Each starts true and is cleared the first time its field is at or over the limit; a toast is
     * shown only while the flag is already false.
     */
    boolean allowTitleToast = true;
    boolean allowDescToast = true;

    public static void start(Context context){
        Intent intent = new Intent(context, AddActActivity.class);
        context.startActivity(intent);
    }

    /**
     * AddActRes is Parcelable, so it travels as the "activity_obj" extra that parseIntent reads
     * back.
     */
    public static void startWithRes(Context context, AddActRes res) {
        Intent intent = new Intent(context, AddActActivity.class);
        intent.putExtra("activity_obj", res);
        context.startActivity(intent);
    }

    @Override
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if(intent != null){
            // Null when started through start(), which leaves the form empty.
            initialRes = intent.getParcelableExtra("activity_obj");
        }
        return super.parseIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_act);
        // Runs after setContentView and before the prefill at the end of onCreate, which depends
        // on initialRes.
        parseIntent();
        backIcon = (ImageView) findViewById(R.id.back_icon);
        descEditText = (EditText) findViewById(R.id.desc_edit_text);
        limitNumView = (TextView) findViewById(R.id.limit_num);
        titleEditText = (EditText) findViewById(R.id.title_edit_text);
        deleteIcon = (ImageView) findViewById(R.id.delete);
        ensureView = (TextView) findViewById(R.id.ensure);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                finish();
            }
        });

        // Fires on both gaining and losing focus, since hasFocus is not checked; reports action 1.
        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                new BaseTracerImpl("shorts_challenge_creat").setParam("action", "1").setParam("activityid", "0").report();
            }
        });
        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // title keeps the trimmed text, so leading or trailing spaces count neither toward
                // the limit nor toward the empty check on confirm.
                title = titleEditText.getText().toString().trim();
                // Example: typing a 30th character with the cursor at the end gives selection end
                // 30, so the characters at indexes 28 and 29 are removed and the field is back to
                // 28. If the cursor sits before index 28, nothing is deleted.
                if(title.length() >= maxTitleLength) {// 满篇
                    int selectEndIndex = titleEditText.getSelectionEnd();
                    if (selectEndIndex >= maxTitleLength) {
                        s.delete(maxTitleLength, selectEndIndex);
                    }
                    if (!allowTitleToast) {
                        Toast.makeText(AddActActivity.this, getResources().getString(R.string.activity_maximum_number), Toast.LENGTH_SHORT).show();
                    }
                    allowTitleToast = false;
                }
            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field runs the title watcher, which resets title to an empty
                // string.
                titleEditText.setText("");
            }
        });

        // The counter starts by showing the full allowance of 350.
        limitNumView.setText(BloodEyeApplication.getInstance().getString(R.string.add_activity_des_char_num, String.valueOf(maxDescLength)));
        descEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same tracking as for the title field, but with action 2.
                new BaseTracerImpl("shorts_challenge_creat").setParam("action", "2").setParam("activityid", "0").report();
            }
        });
        descEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike title, desc is kept untrimmed here and is trimmed only when the fallback
                // result is built in finishWithResult.
                desc = descEditText.getText().toString();
                int length = desc.length();
                // Example: 340 characters show 10 remaining; at 350 or more, characters from index
                // 350 up to the selection end are cut and the counter shows 0.
                if (length >= maxDescLength){
                    int selectEndIndex = descEditText.getSelectionEnd();
                    if(selectEndIndex >= maxDescLength){
                        s.delete(maxDescLength, selectEndIndex);
                    }
                    limitNumView.setText(BloodEyeApplication.getInstance().getString(R.string.add_activity_des_char_num, "0"));
                    if(!allowDescToast){
                        Toast.makeText(AddActActivity.this, getResources().getString(R.string.activity_maximum_number), Toast.LENGTH_SHORT).show();
                    }
                    allowDescToast = false;
                }else{
                    limitNumView.setText(BloodEyeApplication.getInstance().getString(R.string.add_activity_des_char_num, (maxDescLength - length) + ""));
                }
            }
        });
        ensureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the trimmed title captured by the watcher, not the field's current text.
                if(TextUtils.isEmpty(title)){
                    Toast.makeText(AddActActivity.this, AddActActivity.this.getResources().getString(R.string.add_activity_title_hint), Toast.LENGTH_SHORT).show();
                }else{
                    // Only the title is sent; the description stays local and appears only in the
                    // fallback result.
                    CreateActivityMsg msg = new CreateActivityMsg(title, new AsyncActionCallback() {
                        @Override
                        public void onResult(final int resultCode, final Object result) {
                            // The dialog and finishing work is posted to the main thread, where UI
                            // calls belong.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // resultCode 1 means the server replied with status 200; other
                                    // codes leave the screen open with no message.
                                    if(resultCode == 1) {
                                        createdRes = (AddActRes) result;
                                        // A missing or untitled server result finishes at once, so
                                        // finishWithResult falls back to the typed title and
                                        // description; a titled result opens the dialog instead.
                                        if(createdRes == null || TextUtils.isEmpty(createdRes.title)) {
                                            finishWithResult();
                                            new BaseTracerImpl("shorts_challenge_creat").setParam("action", "3").setParam("activityid", createdRes.title).report();
                                        }else {
                                            activityDialog = new AddActivityDialog(AddActActivity.this);
                                            activityDialog.show();
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // Queued on the shared HttpManager.
                    HttpManager.getInstance().add(msg);
                }
            }
        });

        // setText runs the watchers above, so title, desc and the counter are filled from the
        // passed data; the selection puts the cursor after the title.
        if(initialRes != null){
            titleEditText.setText(initialRes.title);
            titleEditText.setSelection(initialRes.title.length());
            descEditText.setText(initialRes.desc);
        }
    }

    /**
     * Posts one AddActRes before CreateDestroy, so subscribers see the result first. A server
     * result with a title is reported as action 4 with its id and posted as is; otherwise a new
     * AddActRes holding only the trimmed typed title and description (id null, num 0) is posted.
     */
    public final void finishWithResult() {

        if (createdRes != null && !TextUtils.isEmpty(createdRes.title)){
            new BaseTracerImpl("shorts_challenge_creat").setParam("action", "4").setParam("activityid", createdRes.id).report();
            EventBus.getDefault().post(createdRes);
        }else {
            AddActRes res = new AddActRes();
            res.title = title.trim();
            res.desc = desc.trim();
            EventBus.getDefault().post(res);
        }
        finish();
        EventBus.getDefault().post(new CreateDestroy());
        if(activityDialog != null)
            activityDialog.dismiss();
        hideSoftInput();
    }

    /**
     * Request that sends the title signed by SignatureGen and turns a status 200 reply into an
     * AddActRes result.
     */
    final class CreateActivityMsg extends SessionManager.BaseSessionHttpMsg2{

        private String title = "";

        public CreateActivityMsg(String key, AsyncActionCallback asyncActionCallback){
            super(true);
            title = key;
            setCallback(asyncActionCallback);
            build();
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.createActivityUrl ;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public final String getPostTextParam() {
            HashMap<String, String> entityMap = new HashMap<String, String>();
            entityMap.put("title", title);
            return SignatureGen.sign(entityMap);
        }

        @Override
        public final int onRawResultContent(String rawResultContent) {
            // Returns 1 only when the JSON has status 200; empty bodies, other statuses and
            // malformed JSON return 2 with no result set.
            int backStatus = 2;
            if (!TextUtils.isEmpty(rawResultContent)) {
                try {
                    JSONObject reportObject = new JSONObject(rawResultContent);
                    int status = reportObject.optInt("status");
                    if(status == 200){
                        JSONObject jsonObject = reportObject.optJSONObject("data");
                        AddActRes res = new AddActRes();
                        // A missing "data" object still counts as success, giving an AddActRes
                        // whose strings stay null and num 0; absent keys inside data become empty
                        // strings or 0 through the opt getters.
                        if(jsonObject != null){
                            res.id = jsonObject.optString("id");
                            res.title = jsonObject.optString("title");
                            res.desc = jsonObject.optString("desc");
                            res.num = jsonObject.optInt("num");
                        }
                        setResultObject(res);
                        backStatus = 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return backStatus;
        }
    }

    /**
     * 创建活动状态的事件
     */
    public class CreateDestroy{

        /**
         * The constructor sets this to 1, so every posted event carries status 1.
         */
        public int status = 0;

        public CreateDestroy() {
            status = 1;
        }

    }

}
