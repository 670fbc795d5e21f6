/*
 * Builds the account settings screen: onCreate fills the layout, links each row to another screen
 * or action, and sets up four server-backed switches, debug-only controls and the social account
 * icons. The four switches follow one pattern. Each reads its start state from ConfigManager and
 * is given its listener only afterwards. Each change sends a request through HttpManager, and a
 * failure is undone on the main thread with the listener detached, storing the opposite value. The
 * icons are redrawn from the local account table in onResume and again after the server sync
 * started in onCreate succeeds.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.blocklist.activity.BlockListActivity;
import com.cmcm.cmlive.activity.dialog.SettingCocDialog;
import com.cmcm.cmlive.activity.model.ImSetDisturbMsg;
import com.cmcm.letter.view.activity.BlacklistActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.notification.NotificationManagerAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.test.ChatroomTestCase;
import com.cmcm.user.AboutActivity;
import com.cmcm.user.BindPhoneActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.presenter.util.BeanUtil;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.account.social.view.activity.SnsConnectActivity;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.DataCleanManager;
import com.cmcm.util.InputUtils;
import com.ixvatra.security.util.MyAlertDialog;
import com.torrovex.db.DBInstanceController;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the click listener for the chat price row only; every other row in onCreate gets its
 * own anonymous listener.
 */
public class SettingAct
extends BaseActivity
implements View.OnClickListener {
    /**
     * Kept as a field because closeFriendsListener must detach itself from this switch, flip it
     * back and reattach itself when a request fails.
     */
    private SwitchCompat closeFriendsSwitch;
    private LinearLayout cocLayout;
    /**
     * Filled from cloud config in onCreate. An empty value hides the invite row, and the row's
     * click handler passes the value as the "url" extra.
     */
    String inviteUrl;

    private LinearLayout socialAccountLayout = null;
    private LinearLayout helperLayout = null;
    /**
     * Made visible by updateSnsIcons and hidden again when the social account row is tapped.
     */
    ImageView socialAccountNewBadge = null;
    private ImageView instagramIcon = null;
    private ImageView twitterIcon = null;
    private ImageView youtubeIcon = null;
    /**
     * Reports tracer action 3 for on and 4 for off, then queues an ImSetDisturbMsg carrying 1 for
     * on and 2 for off.
     */
    CompoundButton.OnCheckedChangeListener closeFriendsListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean bl) {
            new BaseTracerImpl("shorts_mychat_coc").putInt("action", bl ? 3 : 4).putString("tuid", AccountManager.getInstance().getUid()).putString("coc", "").report();
            ImSetDisturbMsg.Companion companion = ImSetDisturbMsg.Companion;
            final ImSetDisturbMsg imSetDisturbMsg = new ImSetDisturbMsg(companion.getSWITCH_ON(), null, bl ? 1 : 2, new AsyncActionCallback(){

                @Override
                public void onResult(final int n, Object object) {
                    // Once isFinish2 is true the result is dropped, so neither the switch nor the
                    // stored value is touched for a closed screen.
                    if (SettingAct.this.isFinish2()) {
                        return;
                    }
                    // A result code of 1 counts as success. Only ConfigManager is written here, so
                    // this branch has no need to post to the main thread.
                    if (n == 1) {
                        ConfigManager.getInstance().saveBoolean("setting_close_friends_config", bl);
                        return;
                    }
                    // Every other code undoes the change; the undo is posted because it touches
                    // the switch view.
                    MainThreadHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            // Detaching first keeps the reverting setChecked from calling this
                            // listener again, which would send a second request. Example: the user
                            // turns the switch on (bl true) and the request fails; the switch goes
                            // back off and false is stored under "setting_close_friends_config".
                            SettingAct.this.closeFriendsSwitch.setOnCheckedChangeListener(null);
                            SettingAct.this.closeFriendsSwitch.setChecked(!bl);
                            ConfigManager.getInstance().saveBoolean("setting_close_friends_config", !bl);
                            SettingAct.this.closeFriendsSwitch.setOnCheckedChangeListener(SettingAct.this.closeFriendsListener);
                        }
                    });
                }
            });
            HttpManager.getInstance().add(imSetDisturbMsg);
        }

    };
    private SwitchCompat privacySwitch;
    private SwitchCompat privacyUserSwitch;
    private SwitchCompat hideUserSwitch;
    private TextView cocPrice;
    /**
     * Held so the cancel button can dismiss the dialog; the cancel button then sets it to null.
     */
    private MyAlertDialog privacyDialog;
    /**
     * Set when a dismissal flips the switch back. The off callback that this flip produces then
     * clears the flag instead of sending a request.
     */
    private boolean privacyDialogDismissed;
    /**
     * Set by the confirm button so the dismiss listener that runs next does not undo the switch.
     */
    private boolean privacyDialogConfirmed;

    /**
     * Turning the switch on first asks for confirmation, and only a confirmed dialog sends the on
     * request. Turning it off sends the off request at once, unless the off change came from an
     * unconfirmed dialog flipping the switch back.
     */
    CompoundButton.OnCheckedChangeListener privacyUserListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
            // Action 1 is reported for every change, action 2 on confirm and action 3 when the
            // dialog closes without confirmation.
            new BaseTracerImpl("shorts_private_account").putInt("action", 1).report();
            if (isChecked) {
                final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(SettingAct.this);
                builder.setMessage(getString(R.string.setting_privacy_user));
                builder.setPositiveButton(getString(R.string.open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        privacyDialogConfirmed = true;
                        updatePrivacyUser(isChecked);
                        new BaseTracerImpl("shorts_private_account").putInt("action", 2).report();
                    }
                });

                builder.setNegativeButton(getString(R.string.recoder_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After this the dismiss listener runs with privacyDialogConfirmed false,
                        // so cancelling also flips the switch back.
                        privacyDialog.dismiss();
                        privacyDialog = null;
                    }
                });


                privacyDialog = builder.create();
                // Runs for every way the dialog closes: confirm, cancel, back key or touch
                // outside. Trace for an unconfirmed close with isChecked true:
                // privacyDialogDismissed becomes true, and setChecked(false) calls this listener
                // with false. That call reaches the else branch below, clears the flag and sends
                // nothing.
                privacyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (privacyDialogConfirmed) {
                            privacyDialogConfirmed = false;
                        } else {
                            privacyDialogDismissed = true;
                            privacyUserSwitch.setChecked(!isChecked);
                            new BaseTracerImpl("shorts_private_account").putInt("action", 3).report();
                        }

                    }
                });
                privacyDialog.show();
            } else {
                // Reached for every off change, whether the user made it or the dismiss listener
                // did.
                if (privacyDialogDismissed) {
                    privacyDialogDismissed = false;
                } else {
                    updatePrivacyUser(isChecked);
                }

            }
        }

        // Queues SettingSetPrivicyUserMessage with the current uid and 1 for on or 2 for off. The
        // change is kept only when both the error code and the returned reason equal 1.
        private void updatePrivacyUser(final boolean isChecked) {
            SettingSetPrivicyUserMessage settingSetPrivicyUserMessage = new SettingSetPrivicyUserMessage(AccountManager.getInstance().getUid(), isChecked ? 1 : 2, new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object reason) {
                    boolean success = false;
                    // Because of the short-circuit, reason is cast to Integer only when errorCode
                    // is 1.
                    if (errorCode == 1 && (Integer) reason == 1) {
                        ConfigManager.getInstance().saveBoolean("setting_privacy_user_config", isChecked);
                        success = true;
                        new BaseTracerImpl("shorts_private_open").putString("userid2", AccountManager.getInstance().getUid()).putInt("action", isChecked ? 1 : 2).report();
                    }

                    if (!success) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is detached while the switch is flipped back, so
                                // the flip neither opens the dialog nor goes through the
                                // privacyDialogDismissed check.
                                privacyUserSwitch.setOnCheckedChangeListener(null);
                                privacyUserSwitch.setChecked(!isChecked );
                                privacyUserSwitch.setOnCheckedChangeListener(privacyUserListener );
                                ConfigManager.getInstance().saveBoolean("setting_privacy_user_config", !isChecked);
                            }
                        });
                    }
                }
            });
            HttpManager.getInstance().add(settingSetPrivicyUserMessage);
        }
    };
    /**
     * Works like the private-user switch without a confirmation dialog: it queues SettingSwitchMsg
     * with type "1" and 1 for on or 2 for off.
     */
    CompoundButton.OnCheckedChangeListener privacyListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
            SettingSwitchMsg settingSwitchMsg = new SettingSwitchMsg(AccountManager.getInstance().getUid(), "1", isChecked ? 1 : 2, new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object reason) {
                    boolean success = false;
                    // Success needs errorCode 1 and reason 1; the cast runs only once errorCode is
                    // 1.
                    if (errorCode == 1 && (Integer) reason == 1) {
                        ConfigManager.getInstance().saveBoolean("setting_privacy_config", isChecked);
                        success = true;
                        new BaseTracerImpl("shorts_private_open").putString("userid2", AccountManager.getInstance().getUid()).putInt("action", isChecked ? 1 : 2).report();
                    }

                    if (!success) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                privacySwitch.setOnCheckedChangeListener(null);
                                privacySwitch.setChecked(!isChecked );
                                privacySwitch.setOnCheckedChangeListener(privacyListener );
                                ConfigManager.getInstance().saveBoolean("setting_privacy_config", !isChecked);
                            }
                        });
                    }
                }
            });
            HttpManager.getInstance().add(settingSwitchMsg);
        }

    };

    /**
     * Reports tracer action 1 or 2, then queues SettingSwitchMsg with type "3" and the same 1 for
     * on, 2 for off.
     */
    CompoundButton.OnCheckedChangeListener hideUserListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
            new BaseTracerImpl("shorts_visitors_open").putInt("action", isChecked ? 1 : 2).report();
            SettingSwitchMsg settingSwitchMsg = new SettingSwitchMsg(AccountManager.getInstance().getUid(), "3", isChecked ? 1 : 2, new AsyncActionCallback() {
                @Override
                public void onResult(int errorCode, Object reason) {
                    // Three outcomes. Error code 1 with reason 1 stores the new value. Error code
                    // 1 with any other reason changes neither the switch nor the stored value. Any
                    // other error code flips the switch back and stores the opposite value.
                    if (errorCode == 1) {
                        if ((Integer) reason == 1) {
                            ConfigManager.getInstance().saveBoolean("setting_hide_config", isChecked );
                        }
                    } else {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideUserSwitch.setOnCheckedChangeListener(null);
                                hideUserSwitch.setChecked(!isChecked);
                                hideUserSwitch.setOnCheckedChangeListener(hideUserListener);
                                ConfigManager.getInstance().saveBoolean("setting_hide_config", !isChecked);
                            }
                        });
                    }
                }
            });
            HttpManager.getInstance().add(settingSwitchMsg);
        }

    };

    /**
     * Loaded once in onCreate from SnsBindPresenter's local bind accounts.
     */
    private List<SnsAccountBO> snsAccounts = null;

    /**
     * Starts as "0" and is replaced by parseIntent before onCreate formats it into the price
     * label.
     */
    private String cocValue = "0";
    /**
     * Passed together with cocMin to SettingCocDialog when the price row is tapped.
     */
    private String cocMax = "";
    private String cocMin = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set and before cocPrice is formatted, so the intent's price is
        // the one first shown.
        parseIntent();
        setContentView(R.layout.act_setting);
        inviteUrl = CloudConfigDefine.getInviteLink();
        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Hides the search button and, below, the right-hand text of the title bar, leaving the
        // back button and the centred title.
        findViewById(R.id.main_live_list_search_btn).setVisibility(View.GONE);
        TextView centerTitle = (TextView) findViewById(R.id.center_title);
        centerTitle.setText(R.string.action_settings);
        centerTitle.setVisibility(View.VISIBLE);

        findViewById(R.id.right_button_text).setVisibility(View.GONE);


        //设置coc
        cocLayout = (LinearLayout) findViewById(R.id.setting_coc_layout);
        cocLayout.setOnClickListener(this);
        cocPrice = (TextView) findViewById(R.id.setting_coc_price);
        // Formats cocValue with InputUtils.formatPrice and places it in the chat_detail_coc_price
        // string.
        cocPrice.setText(getResources().getString(R.string.chat_detail_coc_price, InputUtils.INSTANCE.formatPrice(cocValue)));

        findViewById(R.id.item_about).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                new BaseTracerImpl("shorts_40016").report();
                Intent intent = new Intent(SettingAct.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.item_block_list).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingAct.this, BlockListActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.item_bind_phone).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingAct.this, BindPhoneActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.item_black_list).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                BlacklistActivity.launch(SettingAct.this);
            }
        });
        // Tapping reports 40017, cancelling reports 40019, and confirming reports 40018 before
        // AccountUtil.logout runs.
        findViewById(R.id.item_logout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                new BaseTracerImpl("shorts_40017").report();
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(SettingAct.this);
                builder.setMessage(R.string.confirm_logout_text);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new BaseTracerImpl("shorts_40019").report();
                    }
                });
                builder.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new BaseTracerImpl("shorts_40018").report();
                        AccountUtil.logout(SettingAct.this);
                    }
                });
                builder.createAndShow(true);
            }
        });
        findViewById(R.id.item_notications).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingAct.this, NotificationManagerAct.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.item_like_us_on_facebook).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                new BaseTracerImpl("shorts_40027").report();
                // Gets the base context rather than the activity; openFacebookPage adds
                // FLAG_ACTIVITY_NEW_TASK, which Android needs when starting an activity from a
                // non-activity context.
                openFacebookPage(SettingAct.this.getBaseContext());
            }
        });
        findViewById(R.id.item_rate_gp).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Commons.openAppMarket(BloodEyeApplication.getInstance(), SettingAct.this.getPackageName());
            }
        });
        findViewById(R.id.layout_faq).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the FAQ page through ActivityAct with a bottom button and the
                // faq_and_feedback title.
                ActivityAct.openPageWithBottomButton(SettingAct.this, ActivityAct.FAQ_URL, SettingAct.this.getString(R.string.faq_and_feedback));
            }
        });

        findViewById(R.id.item_verified).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ActivityAct.openPage(SettingAct.this, "http://www.stream-app.example/activity/2016/verified-user-criteria/", false);
            }
        });


        CheckBox testCheckBox = (CheckBox) findViewById(R.id.item_test_switch);
        View debugServerView = findViewById(R.id.debug_server);
        Spinner debugServerSpinner = (Spinner) findViewById(R.id.server_spinner);
        // The chat room test checkbox and the server picker are shown and wired only when
        // CommonConflict.debugMode is set; otherwise both are hidden.
        if (CommonConflict.debugMode) {
            testCheckBox.setVisibility(View.VISIBLE);
            testCheckBox.setChecked(ChatroomTestCase.isEnabled());
            testCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ChatroomTestCase.setEnabled(b);
                }
            });


            debugServerView.setVisibility(View.VISIBLE);
            // Built on ServerAddressUtils.serverAddresses, so a spinner position is also an index
            // into that array in onItemSelected.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ServerAddressUtils.serverAddresses);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            debugServerSpinner.setAdapter(adapter);
            String currentUrl = ServiceConfigManager.getInstance(this).getDebugServerUrl();

            // Checks every entry. If the saved URL appears more than once, the last matching
            // position stays selected.
            for (int i = 0; i < ServerAddressUtils.serverAddresses.length; ++i) {
                if (TextUtils.equals(ServerAddressUtils.serverAddresses[i], currentUrl)) {
                    // the selection made here restores the saved server and must not be stored again
                    spinnerSuppressed = true;
                    debugServerSpinner.setSelection(i);
                }
            }

            debugServerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The flag is cleared after every callback, so only the first selection after
                    // the restore is skipped. Every later pick is stored under "debug_server_url"
                    // and shown in a toast.
                    if (!spinnerSuppressed) {
                        ServiceConfigManager.getInstance(SettingAct.this).setStringPref("debug_server_url", ServerAddressUtils.serverAddresses[position]);
                        Toast.makeText(SettingAct.this, "退出App，杀死进程后生效！", Toast.LENGTH_SHORT).show();
                    }
                    spinnerSuppressed = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            testCheckBox.setVisibility(View.GONE);
            debugServerView.setVisibility(View.GONE);
        }


        View inviteView = findViewById(R.id.item_invite);
        // Only the row's visibility depends on inviteUrl; the click listener below is attached
        // either way.
        if (TextUtils.isEmpty(inviteUrl)) {
            inviteView.setVisibility(View.GONE);
        } else {
            inviteView.setVisibility(View.VISIBLE);
        }
        inviteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(SettingAct.this, ActivityAct.class);
                intent.putExtra("url", inviteUrl);
                startActivity(intent);
            }
        });


        socialAccountLayout = (LinearLayout) findViewById(R.id.layout_social_account);
        socialAccountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping hides the badge and marks "sns_bind_hint" as seen, so later calls to
                // updateSnsIcons keep the badge hidden even when no account is bound.
                if (socialAccountNewBadge.getVisibility() == View.VISIBLE) {
                    socialAccountNewBadge.setVisibility(View.INVISIBLE);
                }

                boolean snsBindHint = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("sns_bind_hint", false);
                if (!snsBindHint) {
                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("sns_bind_hint", true);
                }

                SnsConnectActivity.launch(SettingAct.this);
            }
        });
        instagramIcon = (ImageView) this.findViewById(R.id.img_instagram);
        twitterIcon = (ImageView) this.findViewById(R.id.img_twitter);
        youtubeIcon = (ImageView) this.findViewById(R.id.img_youtube);
        socialAccountNewBadge = (ImageView) findViewById(R.id.img_social_account_new);
        snsAccounts = SnsBindPresenter.getInstance().getLocalBindAccounts();
        // Only login type values 104 and 111 make the bind-phone row visible; otherwise the row
        // keeps its layout visibility.
        int userLoginType = AccountManager.getInstance().getCurrentAccount().loginType.value;
        if (userLoginType == 104 || userLoginType == 111) {
            findViewById(R.id.item_bind_phone).setVisibility(View.VISIBLE);
        }

        //sync sns bind info from server
        SnsBindPresenter.getInstance().refreshBindInfo(AccountManager.getInstance().getCurrentAccount(), new AsyncActionCallback() {
            @Override
            public void onResult(int errorCode, Object reason) {
                if (errorCode == 1) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSnsIcons();
                        }
                    });
                }
            }
        });


        findViewById(R.id.item_clean_data).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The loading view stays up until the callback posts hideLoading. The finished
                // toast is shown for every result code.
                showLoading();
                DataCleanManager manager = new DataCleanManager();
                AsyncActionCallback callback = new AsyncActionCallback() {

                    @Override
                    public void onResult(int errorCode, Object reason) {
                        MainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                hideLoading();
                                Toast.makeText(BloodEyeApplication.getInstance(), R.string.clear_data_over, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                };
                // Lists eight folders: the eye_shot_cache, video_tmp and Music folders under the
                // internal and external files directories, and media-cache under both cache
                // directories.
                ArrayList<String> list = new ArrayList<>();
                list.add(manager.externalFilesDir + "/eye_shot_cache");
                list.add(manager.filesDir + "/eye_shot_cache");
                list.add(manager.externalCacheDir + "/media-cache");
                list.add(manager.cacheDir + "/media-cache");
                list.add(manager.externalFilesDir + "/video_tmp");
                list.add(manager.filesDir + "/video_tmp");
                list.add(manager.filesDir + "/Music");
                list.add(manager.externalFilesDir + "/Music");
                if (list.size() != 0) {
                    manager.cleanFoldersAsync(list, callback);
                }
            }
        });




        findViewById(R.id.change_language).setOnClickListener(new OnClickListener()  {
            @Override
            public void onClick(View v) {
                LanguageAct.Companion.launch(SettingAct.this);
            }
        });


        // Each switch is set from its stored value before its listener is attached, so restoring
        // the saved state sends no request.
        privacySwitch = (SwitchCompat) findViewById(R.id.item_privacy_switch);
        privacySwitch.setChecked(ConfigManager.getInstance().getBoolean("setting_privacy_config", false));
        privacySwitch.setOnCheckedChangeListener(privacyListener);


        privacyUserSwitch = (SwitchCompat) findViewById(R.id.item_privacy_user_switch);
        privacyUserSwitch.setChecked(ConfigManager.getInstance().getBoolean("setting_privacy_user_config", false));
        privacyUserSwitch.setOnCheckedChangeListener(privacyUserListener);
        hideUserSwitch = (SwitchCompat) findViewById(R.id.item_hide_user_switch);
        hideUserSwitch.setChecked(ConfigManager.getInstance().getBoolean("setting_hide_config", false));

        hideUserSwitch.setOnCheckedChangeListener(hideUserListener);

        closeFriendsSwitch = (SwitchCompat) findViewById(R.id.only_close_friends_switch);
        closeFriendsSwitch.setChecked(ConfigManager.getInstance().getBoolean("setting_close_friends_config", false));
        closeFriendsSwitch.setOnCheckedChangeListener(closeFriendsListener);

    }

    /**
     * Redraws the icons each time the screen returns, for example from SnsConnectActivity, and
     * hides the page row that onCreate wired up.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateSnsIcons();
        new BaseTracerImpl("shorts_40026").report();
        findViewById(R.id.item_like_us_on_facebook).setVisibility(View.GONE);
    }


    @Override
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            cocValue = intent.getStringExtra("extra_coc_value");
            cocMax = intent.getStringExtra("extra_coc_max");
            cocMin = intent.getStringExtra("extra_coc_min");
        }
        return super.parseIntent();
    }

    @Override
    public void onBackPressed() {
        // Calls finish after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * Builds the icons from the local account table. A bindStatus of "1" means connected, and any
     * other value means disconnected. A null list leaves the icons and the badge untouched. A
     * non-null list shows the badge only when nothing is bound and the hint is unseen, and
     * otherwise hides it.
     */
    final void updateSnsIcons() {
        // Icon example: Twitter with bindStatus "1" and the others with "0" gives a connected
        // Twitter icon and disconnected Instagram and YouTube icons. It also sets bound to true,
        // so the badge becomes INVISIBLE. Rows with other sns names change no icon.
        ArrayList<DBSnsAcPo> list = DBInstanceController.getSnsAcManager().loadAccounts();
        boolean bound = false;
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                SnsAccountBO snsAccountBO = BeanUtil.fromDbPo(list.get(i));
                if (snsAccountBO.snsName.equals(SocialConst.SnsName.Instagram.name)) {
                    if (snsAccountBO.bindStatus.equals("1")) {
                        instagramIcon.setImageResource(R.drawable.ic_sns_instagram_connected);
                        bound = true;
                    } else {
                        instagramIcon.setImageResource(R.drawable.ic_sns_instagram_disconnected);
                    }
                }

                if (snsAccountBO.snsName.equals(SocialConst.SnsName.Twitter.name)) {
                    if (snsAccountBO.bindStatus.equals("1")) {
                        twitterIcon.setImageResource(R.drawable.ic_sns_twitter_connected);
                        bound = true;
                    } else {
                        twitterIcon.setImageResource(R.drawable.ic_sns_twitter_disconnected);
                    }
                }

                if (snsAccountBO.snsName.equals(SocialConst.SnsName.YouTube.name)) {
                    if (snsAccountBO.bindStatus.equals("1")) {
                        youtubeIcon.setImageResource(R.drawable.ic_sns_youtube_connected);
                        bound = true;
                    } else {
                        youtubeIcon.setImageResource(R.drawable.ic_sns_youtube_disconnected);
                    }
                }

            }

            // The badge is shown only when no account is bound and the "sns_bind_hint" preference
            // is still false.
            if (!bound) {
                boolean snsBindHint = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getBooleanPref("sns_bind_hint", false);
                if (!snsBindHint) {
                    socialAccountNewBadge.setVisibility(View.VISIBLE);
                    return;
                }
            }

            socialAccountNewBadge.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Tries the app link first and then the web page. Each intent is started through
     * Commons.startActivitySafely only when queryIntentActivities with MATCH_DEFAULT_ONLY finds at
     * least one handler. When neither finds one, nothing is opened.
     */
    public static void openFacebookPage(Context ctx) {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_PAGE_ID"));
        facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) {
            // app is installed
            Commons.startActivitySafely(ctx, facebookIntent);
        } else {
            //借用浏览器内核打开web页
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStreamPage/"));
            // The web intent needs the same new-task flag, because ctx can be a non-activity
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() > 0) {
                Commons.startActivitySafely(ctx, intent);
            }
        }
    }

    /**
     * Opens SettingCocDialog with the cocMax and cocMin bounds read from the intent. Its callback
     * reformats the chosen value into the price label.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_coc_layout:
                new SettingCocDialog(this, new SettingCocDialog.SettingCocCallBack() {
                    @Override
                    public void onCocChanged(@NotNull String coc) {
                        cocPrice.setText(getResources().getString(R.string.chat_detail_coc_price, InputUtils.INSTANCE.formatPrice(coc)));
                    }
                },cocMax,cocMin).show();
                break;
        }

    }

    /**
     * Set in onCreate just before the spinner is moved to the saved server, and read and cleared
     * by the spinner's onItemSelected.
     */
    boolean spinnerSuppressed = false;
}
