/*
 * Shows the phone number of a previously stored account and closes on back. The account is read as
 * JSON from the "old_account_info" preferences file and parsed with Gson.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.google.gson.Gson;

public class BindPhoneActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView backNumberText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        backButton = (ImageView) findViewById(R.id.phone_bind_back);
        backNumberText = (TextView) findViewById(R.id.phone_bind_back_number);
        backButton.setOnClickListener(this);
        SharedPreferences oldSharedPreferences = getApplication().getSharedPreferences("old_account_info",
                Context.MODE_PRIVATE);
        // Falls back to an empty string when nothing is stored, which leaves the number text as
        // the layout defines it.
        String accountInfoJson = oldSharedPreferences.getString("old_account_info", "");
        if(!TextUtils.isEmpty(accountInfoJson)){
            AccountInfo accountInfo = new Gson().fromJson(accountInfoJson, AccountInfo.class);
            // Formats the number as country code then phone, for example country 86 and phone
            // 5550100 give "+86 5550100".
            backNumberText.setText("+"+accountInfo.mCountry +" "+accountInfo.mPhone);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; any other view id does nothing.
        switch (view.getId()){
            case R.id.phone_bind_back:
                finish();
                break;
        }
    }
}
