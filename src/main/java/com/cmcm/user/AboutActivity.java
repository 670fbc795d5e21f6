/*
 * Shows the about screen: a title bar with a back button, the app version, and rows that open the
 * store page, web documents, a mail composer or a website through the shared onClick switch. Two
 * hidden tap counters kept in this activity's fields flip persisted boolean prefs through
 * ServiceConfigManager. Rapid taps on the blank right title slot toggle "shortvideo_open". Rapid
 * taps on the debug row show or hide the test switch row and save that as "test_switch_show".
 * onCreate reads "test_switch_show" back, so the test row keeps its state across visits.
 * onRequestPermissionsResult handles request code 11.
 */
package com.cmcm.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.infoc.Commons;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.AboutWebViewActivity;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.util.PermissionUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate; both the initial read of "test_switch_show" and the save in the debug tap
     * handler are skipped when getInstance returns null.
     */
    ServiceConfigManager serviceConfigManager;
    /**
     * Counts debug row taps that each came less than 200 ms after the previous one; reset to 0 on
     * a slower tap or after reaching 10.
     */
    int debugClickCount = 0;
    /**
     * Time in ms of the last debug row tap, stamped on every tap whether or not it counted.
     */
    long lastDebugClickTime;
    /**
     * Same scheme for the blank title slot, with a 300 ms gap and a target of 2.
     */
    int shortVideoClickCount = 0;
    long lastShortVideoClickTime;
    /**
     * Row that opens TestSwitchAct; its visibility is flipped by the debug taps and persisted as
     * "test_switch_show".
     */
    View testSwitchView;
    /**
     * These four rows are made visible in onCreate and again in onRequestPermissionsResult; the
     * two clickable ones share the mail branch of onClick.
     */
    View parentPermissionView;
    View parentPermissionDesView;
    View deleteAccountView;
    View deleteAccountDesView;

    private ImageView logoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(com.cm.crash.R.id.title);

        findViewById(R.id.id_title_layout_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.id_title_center);
        titleView.setText(R.string.about_us);
        titleView.setVisibility(View.VISIBLE);
        TextView testView = (TextView) findViewById(R.id.id_title_right);
        testView.setVisibility(View.GONE);

        // The variable is reused for the right empty slot, which is shown with blank text and
        // serves as a hidden tap target.
        testView = (TextView) findViewById(R.id.id_title_right_empty);
        testView.setVisibility(View.VISIBLE);
        testView.setText("        ");
        // A quick double tap on the hidden title area toggles the short video switch
        testView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: the first tap only stamps the time because lastShortVideoClickTime starts
                // at 0, so the count stays 0; a second tap within 300 ms makes it 1; a third
                // within 300 ms of the second makes it 2 and flips the pref. So three taps are
                // needed, each within 300 ms of the one before.
                if ((System.currentTimeMillis() - lastShortVideoClickTime) < 300) {
                    shortVideoClickCount++;
                    if (shortVideoClickCount == 2) {
                        boolean isOpen = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("shortvideo_open", false);
                        // The toast describes the state after the flip: a stored true gives
                        // "closed", matching the !isOpen written next.
                        String toastString = isOpen ? "Short Video is closed" : "Short Video is open";
                        Toast.makeText(AboutActivity.this, toastString, Toast.LENGTH_SHORT).show();

                        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("shortvideo_open", !isOpen);
                        shortVideoClickCount = 0;
                    }
                } else {
                    shortVideoClickCount = 0;
                }

                // Stamped after the comparison, so each tap is measured against the tap just
                // before it, not the first of the run.
                lastShortVideoClickTime = System.currentTimeMillis();
            }
        });


        TextView idTxt = (TextView) findViewById(R.id.id_version);
        idTxt.setText(Commons.getVersionName(this));

        testSwitchView = findViewById(R.id.test_switch);
        serviceConfigManager = ServiceConfigManager.getInstance(this);
        if (serviceConfigManager != null) {
            boolean isShowTestSwitch = serviceConfigManager.
                    getBooleanPref("test_switch_show", false);
            // The row is only forced visible here; when the pref is false, the visibility from the
            // layout is left as it is.
            if (isShowTestSwitch && testSwitchView.getVisibility() != View.VISIBLE) {
                testSwitchView.setVisibility(View.VISIBLE);
            }
        }

        testSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestSwitchAct.start3(AboutActivity.this);
            }
        });

        // These rows are dispatched by view id in this activity's onClick.
        findViewById(R.id.update).setOnClickListener(this);

        findViewById(R.id.terms).setOnClickListener(this);
        findViewById(R.id.eula).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);
        findViewById(R.id.contest_contact).setOnClickListener(this);
        findViewById(R.id.official_web).setOnClickListener(this);
        parentPermissionView = findViewById(R.id.parent_permission);
        parentPermissionDesView = findViewById(R.id.parent_permission_des);
        parentPermissionView.setOnClickListener(this);
        deleteAccountView = findViewById(R.id.delete_account);
        deleteAccountDesView = findViewById(R.id.delete_account_des);
        deleteAccountView.setOnClickListener(this);
        // The parent-permission and delete-account rows and their descriptions are shown
        // unconditionally.
        parentPermissionView.setVisibility(View.VISIBLE);
        parentPermissionDesView.setVisibility(View.VISIBLE);
        deleteAccountView.setVisibility(View.VISIBLE);
        deleteAccountDesView.setVisibility(View.VISIBLE);

        findViewById(R.id.contest_rules).setOnClickListener(this);

        logoView = (ImageView) findViewById(R.id.logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.community_policy).setOnClickListener(this);

        // Ten quick taps show or hide the test switch entry
        findViewById(R.id.debug_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same trace as the title slot: the first tap only stamps the time, so the toggle
                // fires on the eleventh tap when each tap follows the previous one within 200 ms.
                // A gap of 200 ms or more resets the count.
                if ((System.currentTimeMillis() - lastDebugClickTime) < 200) {
                    debugClickCount++;
                    if (debugClickCount == 10) {
                        // Flips the row's current visibility, then saves the new state so that
                        // onCreate restores it on the next visit.
                        testSwitchView.setVisibility(testSwitchView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        debugClickCount = 0;
                        if (serviceConfigManager != null) {
                            serviceConfigManager.setBooleanPref("test_switch_show", testSwitchView.getVisibility() == View.VISIBLE);
                        }
                    }
                } else {
                    debugClickCount = 0;
                }

                lastDebugClickTime = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled here; other codes just go to the superclass.
        if (requestCode == 11) {
            // When hasAnyPermission returns true for phonePermissions, a dialog for them with
            // request code 291 is posted through MainThreadHandler; otherwise the four rows are
            // shown.
            if (PermissionUtil.hasAnyPermission(PermissionUtil.phonePermissions)) {
                MainThreadHandler.post(new Runnable() {
                    public void run() {
                        PermissionUtil.showPermissionDialog(AboutActivity.this, PermissionUtil.phonePermissions, false, 291);
                    }
                });
            } else {
                parentPermissionView.setVisibility(View.VISIBLE);
                parentPermissionDesView.setVisibility(View.VISIBLE);
                deleteAccountView.setVisibility(View.VISIBLE);
                deleteAccountDesView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is reported as handled without doing anything; other items fall through
        // to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update:
                // Uses the Commons class from the shorts utils package, not the imported infoc
                // Commons, to open the store listing for this package.
                com.cmcm.shorts.utils.Commons.openAppMarket(BloodEyeApplication.getInstance(), getPackageName());
                break;
            case R.id.terms:
                // Each document row passes a page number to AboutWebViewActivity: terms 1, eula 2,
                // privacy 3, community policy 4, contest rules 5. The application context is
                // passed as the caller.
                AboutWebViewActivity.start(BloodEyeApplication.getInstance(), 1);
                break;
            case R.id.eula:
                AboutWebViewActivity.start(BloodEyeApplication.getInstance(), 2);
                break;
            case R.id.privacy:
                AboutWebViewActivity.start(BloodEyeApplication.getInstance(), 3);
                break;
            case R.id.contest_rules:
                AboutWebViewActivity.start(BloodEyeApplication.getInstance(), 5);
                break;
            case R.id.community_policy:
                AboutWebViewActivity.start(BloodEyeApplication.getInstance(), 4);
                break;
            case R.id.contest_contact:
            case R.id.parent_permission:
            case R.id.delete_account:
                // Three rows fall through to one mailto intent with the same single recipient.
                Intent data = new Intent(Intent.ACTION_SENDTO);
                String contestEmail = "support@mail.example";
                data.setData(Uri.parse(String.format("mailto:%s", contestEmail)));

                String[] recipients = {contestEmail};
                data.putExtra(Intent.EXTRA_EMAIL, recipients);
                // The composer starts only when some activity resolves ACTION_SENDTO, so a device
                // with no mail app does nothing instead of throwing ActivityNotFoundException.
                if (data.resolveActivity(getPackageManager()) != null) {
                    startActivity(data);
                }
                break;
            case R.id.official_web:
                // Opens the site in whatever handles ACTION_VIEW for that URL, with
                // FLAG_ACTIVITY_NEW_TASK added.
                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://www.site.example/?f=aboutus");
                webIntent.setData(content_url);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
                break;
            default:
                break;
        }
    }
}
