/*
 * Screen with a toolbar and two clickable rows, each opening a mail app addressed to one of two
 * fixed addresses. Both rows share the activity's onClick, which picks the address by view id and
 * only starts the intent when some app can take it.
 */
package com.cmcm.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

/**
 * 联系我们Activity
 **/
public class ContactActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each address is used both as the mailto URI and as EXTRA_EMAIL, so a change here affects
     * both.
     */
    String contactEmail = "";
    String eventEmail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // The toolbar back button just finishes the activity, the same as system back.
        findViewById(R.id.toolbar_back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
        tvTitle.setText(R.string.about_contact);
        tvTitle.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.toolbar_btn_back)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.rl_battery)).setVisibility(View.GONE);
        // Both rows route to onClick below, which chooses the address by view id.
        findViewById(R.id.content).setOnClickListener(this);
        findViewById(R.id.event).setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);


        switch (id) {
            case R.id.content:
                String[] emailAddresses = {contactEmail};

                intent.setData(Uri.parse(String.format("mailto:%s", contactEmail)));
                intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
                break;
            case R.id.event:
                String[] emailAddresses2 = {eventEmail};

                intent.setData(Uri.parse(String.format("mailto:%s", eventEmail)));
                intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses2);
                break;
            // Other ids leave the intent without data, so it normally resolves to no app and
            // nothing starts.
            default:
                break;
        }

        // resolveActivity returns null when no app handles the intent, which avoids an
        // ActivityNotFoundException from startActivity.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
