/*
 * A debug screen whose switches and spinners write test settings into config stores and global
 * state, and which also runs two load generators for letters. onCreate binds each widget to its
 * store, restores the stored value, and registers listeners that write changes back. The send and
 * receive buttons start worker threads. Each thread loops until its static flag is cleared or its
 * generation counter moves on, and posts SEND or RECEIVED to the main-thread handler, which bumps
 * the on-screen counters. The area spinner and the typed country code both end in
 * GlobalEnv.setCountryCode, resolved through the areas list and AreaAdapter.
 */
package com.cmcm.user;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.LetterTxtMsgContent;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shortvideo.presenter.BaseUploader;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.config.GradeManager;
import com.cmcm.user.config.TestCountManager;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the click and checked-change listener for its buttons and switches, and
 * it dispatches on the view id.
 */
public class TestSwitchAct extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat gameLiveSwitch;
    private TextView finalAreaText;
    /**
     * Static, so the value outlives this activity instance; onCreate reads it back into
     * infocSwitch and onCheckedChanged overwrites it.
     */
    public static boolean infocEnabled = true;
    /** 切换国家区域spinner */
    private Spinner areaSpinner;
    /**
     * Row position maps to the stored config_force_bcast value minus one, so row 0 stores -1.
     */
    private Spinner bcastSpinner;
    /**
     * The selected row index is stored directly as the app_lan preference.
     */
    private Spinner lanSpinner;
    private SwitchCompat networkRequestSwitch;
    /** 我的uid */
    private TextView uidText;
    /** uid剪切板开关 */
    private TextView copyButton;
    /** 发送发送通知按钮 */
    private TextView sendButton;
    /** 接收发送通知按钮 */
    private TextView receiveButton;
    /** 接收通知的uid */
    private EditText receiveUidInput;

    /**
     * Read by sendCountryCode, which upper-cases it but does not trim it.
     */
    private EditText countryCodeInput;

    /**
     * The layout text of this view is used as a prefix, and onCreate appends the configured
     * service number to it.
     */
    private TextView vidServiceText;
    /** 手动发送国家代码 */
    private TextView sendCountryCodeButton;
    /** 发送通知数量 */
    private TextView sendNumText;
    /** 接收通知数量 */
    private TextView receiveNumText;

    private SwitchCompat infocSwitch;
    private View infocSwitchRow;

    private SwitchCompat gradeDialogSwitch;

    /** Fake senders used by the receive test */
    public static final String[] testUids = {"99901", "99902", "99903", "99904",
            "99905", "99906", "99907", "99908", "99909", "99910"};
    /**
     * testUids, testNames and testCodes are indexed together: receive thread i uses entry i of
     * each. startReceiving runs ten threads, so each array needs at least ten entries.
     */
    public static final String[] testNames = {"test_001", "test_002", "test_003", "test_004",
            "test_005", "test_006", "test_007", "test_008", "test_009", "test_010"};
    public static final int[] testCodes = {11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    /**
     * Last code pushed to GlobalEnv, either from the spinner listener or from sendCountryCode.
     */
    String countryCode;

    /**
     * A null context is ignored instead of throwing.
     */
    public static void start3(Context context) {
        if(context ==null) return;
        Intent intent = getBaseIntent(context, TestSwitchAct.class);
        context.startActivity(intent);
    }

    /**
     * These static flags, together with the generation counters, are the stop signal for the
     * worker threads. Clearing one ends each loop at its next check, after the current sleep.
     */
    public static volatile boolean sending = false;
    public static volatile boolean receiving = false;
    /**
     * Each start increments its counter, and every thread keeps the value it saw. Example: start
     * (gen 1), stop, start again (gen 2) before the old threads wake; the gen-1 threads see
     * sending true but 1 != 2, so they exit instead of doubling the load.
     */
    private static volatile int sendGeneration = 0;
    private static volatile int receiveGeneration = 0;
    /**
     * Changed only in handleMessage on the main thread. They are never reset, so they keep adding
     * up across runs for this activity instance.
     */
    private int sendCountValue = 0;
    private int receiveCountValue = 0;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_test_switch);

        networkRequestSwitch = (SwitchCompat) findViewById(R.id.network_request_count);
        infocSwitchRow = findViewById(R.id.infoc_switch_rl);
        // The infoc row, like the send and receive containers below, is shown only when
        // CommonConflict.hasConflictA is set.
        if (CommonConflict.hasConflictA) {
            infocSwitchRow.setVisibility(View.VISIBLE);
        } else {
            infocSwitchRow.setVisibility(View.GONE);
        }
        infocSwitch = (SwitchCompat) findViewById(R.id.infoc_switch);
        infocSwitch.setChecked(infocEnabled);
        infocSwitch.setOnCheckedChangeListener(this);

        // Checked means the test count is closed; the switch mirrors TestCountManager both ways.
        networkRequestSwitch.setChecked(TestCountManager.getInstance().isTestCountClosed());
        networkRequestSwitch.setOnCheckedChangeListener(this);

        gradeDialogSwitch = (SwitchCompat) findViewById(R.id.grade_dialog_show);
        gradeDialogSwitch.setChecked(GradeManager.isEnabled());
        gradeDialogSwitch.setOnCheckedChangeListener(this);

        areaSpinner = (Spinner) findViewById(R.id.notifi_switch);
        uidText = (TextView) findViewById(R.id.uidTv);
        copyButton = (TextView) findViewById(R.id.copyTv);
        copyButton.setOnClickListener(this);

        countryCodeInput = (EditText) findViewById(R.id.country_code_et);
        sendCountryCodeButton = (TextView) findViewById(R.id.send_country_code_tv);
        sendCountryCodeButton.setOnClickListener(this);

        View sendContainer = findViewById(R.id.sendContainer);
        View receiveContainer = findViewById(R.id.receiveContainer);
        if (CommonConflict.hasConflictA) {
            sendContainer.setVisibility(View.VISIBLE);
            receiveContainer.setVisibility(View.VISIBLE);
        } else {
            sendContainer.setVisibility(View.GONE);
            receiveContainer.setVisibility(View.GONE);
        }

        sendButton = (TextView) findViewById(R.id.send);
        // Runs before the listener is set so the label matches the static sending flag, which may
        // still be true from an earlier instance of this screen.
        updateSendButton();
        sendButton.setOnClickListener(this);

        receiveUidInput = (EditText) findViewById(R.id.receiveUid);
        sendNumText = (TextView) findViewById(R.id.sendNum);
        receiveButton = (TextView) findViewById(R.id.receiveTv);
        receiveButton.setOnClickListener(this);
        receiveNumText = (TextView) findViewById(R.id.receiveNum);
        finalAreaText = (TextView) findViewById(R.id.finalAreaTv);
        bcastSpinner = (Spinner) findViewById(R.id.bcast_spin);

        gameLiveSwitch = (SwitchCompat) findViewById(R.id.game_live_switch);
        // The switch is stored as int 1 or 0 under config_game_live_switch, and a missing value
        // (default 0) shows unchecked.
        gameLiveSwitch.setChecked(1 == ConfigManager.getInstance().getInt("config_game_live_switch",0));
        gameLiveSwitch.setOnCheckedChangeListener(this);

        vidServiceText = (TextView) findViewById(R.id.txt_vid_service);

        lanSpinner = (Spinner) findViewById(R.id.lan_spinner);

        areaSpinner.setPopupBackgroundResource(R.drawable.area_drop_bg);
        // The listener reads areaAdapter, which is assigned below before setAdapter, so it is set
        // whenever the spinner reports a selection.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                CountryArea area = areaAdapter.getArea(i);
                if (area != null) {
                    selectedArea = area;
                    // Marks the chosen area so its dropdown row shows the check view, then
                    // notifies the adapter.
                    areaAdapter.selectByCode(selectedArea.code);

                    countryCode = selectedArea.code;
                    GlobalEnv.setCountryCode(countryCode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        areaAdapter = new AreaAdapter(this);
        areas = new ArrayList<CountryArea>();
        areas.add(new CountryArea("Canada", "CA"));
        areas.add(new CountryArea("China", "CN"));
        areas.add(new CountryArea("Hong Kong", "HK"));
        areas.add(new CountryArea("Taiwan", "TW"));
        areas.add(new CountryArea("United Kingdom", "GB"));
        areas.add(new CountryArea("United States", "US"));
        areas.add(new CountryArea("Japan", "JP"));
        areas.add(new CountryArea("Indonesia", "ID"));
        areas.add(new CountryArea("Korea", "KR"));
        areaAdapter.areas = areas;
        areaSpinner.setAdapter(areaAdapter);
        // selectByCode returns the index of the current GlobalEnv code, or 5 when nothing newly
        // matches. Example: "FR" gives 5, the "United States" row. Selecting that row goes through
        // the listener above, which writes that row's code to GlobalEnv.
        int pos = areaAdapter.selectByCode(GlobalEnv.getCountryCode());
        areaSpinner.setSelection(pos);

        uidText.setText(getResources().getString(R.string.my_uid, AccountManager.getInstance().getUid()));
        // Shows the account's own country code, which is separate from the GlobalEnv code that the
        // spinner changes.
        finalAreaText.setText(AccountManager.getInstance().getCurrentAccount().countryCode);
        bcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores position minus one. Row 0 becomes -1 and row 1 becomes 0; the
                // setSelection below reverses this, so a missing value (-1) restores row 0.
                ConfigManager.getInstance().saveInt("config_force_bcast", position - 1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        bcastSpinner.setSelection(ConfigManager.getInstance().getInt("config_force_bcast", -1) + 1);

        // Appends the cloud-config service number to the layout text, falling back to
        // SERVICE_AMAZON.num when none is configured.
        String vidServerNum = vidServiceText.getText().toString() + CloudConfigExtra.getIntValue(2, "shortvideo", "service", BaseUploader.SERVICE.SERVICE_AMAZON.num);
        vidServiceText.setText(vidServerNum);

        lanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("app_lan", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the saved app_lan index, defaulting to the first row.
        lanSpinner.setSelection(ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getIntPref("app_lan", 0));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.network_request_count:
                // Each case writes one switch into its own store; unknown ids are ignored.
                TestCountManager.getInstance().setTestCountClosed(isChecked);
                break;
            case R.id.infoc_switch:
                infocEnabled = isChecked;
                break;
            case R.id.game_live_switch:
                ConfigManager.getInstance().saveInt("config_game_live_switch", isChecked ? 1 : 0);
                break;
            case R.id.grade_dialog_show:
                GradeManager.setEnabled(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copyTv:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String uid = AccountManager.getInstance().getUid();
                // Copies the current account uid, not the text of uidText.
                clipboard.setText(uid);
                showToast(R.string.clipped);
                break;
            case R.id.send:
                // send the message.
                if (!sending) {
                    if(!sending) {
                        String receiverUid = receiveUidInput.getText().toString().trim();
                        if(!TextUtils.isEmpty(receiverUid)) {
                            sending = true;
                            // Captured so these threads stop once a later start increments
                            // sendGeneration.
                            final int gen = ++sendGeneration;
                            final String sendUid = receiverUid;
                            // The sender uid and receiver uid are read once here, so edits to the
                            // field during a run have no effect.
                            final String sendKey = AccountManager.getInstance().getUid();
                            // Starts three threads, each with its own counter from 0. Every ~100
                            // ms each sends one letter, so each number goes out three times
                            // (0,0,0,1,1,1...).
                            for (int i = 0; i < 3; i++) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int counter = 0;
                                        while (sending && gen == sendGeneration) {
                                            // The sleep comes before each send, so a stop takes
                                            // effect only after up to 100 ms plus one more send.
                                            SystemClock.sleep(100);
                                            SendLetterMessage message = new SendLetterMessage(sendKey, sendUid, (counter++) + "");
                                            message.clientTime = System.currentTimeMillis();
                                            // The result callback does nothing with the outcome,
                                            // and SEND is posted regardless, so sendNum counts
                                            // attempts rather than deliveries.
                                            LetterDispatcher.getInstance().sendLetter(message, new LetterDispatcher.SendResultInterface() {
                                                @Override
                                                public UserInfo onSendResult(int resultCode, SendLetterMessage sendLetterMessage) {
                                                    return null;
                                                }
                                            });
                                            handler.sendEmptyMessage(SEND);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                } else {
                    // Stopping only clears the flag; each thread ends at its next loop check.
                    sending = false;
                }
                updateSendButton();
                break;
            case R.id.receiveTv:
                if (!receiving) {
                    startReceiving();
                } else {
                    receiving = false;
                }
                // The label follows the flag after the toggle: "stop" while receiving, "start"
                // otherwise.
                if(receiveButton!=null) {
                    receiveButton.setText(receiving?"stop":"start");
                }
                break;
            case R.id.send_country_code_tv:
                sendCountryCode();
                break;
            default:
                break;
        }
    }

    private void updateSendButton() {
        if(sendButton!=null) {
            sendButton.setText(sending?"stop":"send");
        }
    }

    /**
     * Empty input only shows a warning toast. A known code such as "jp" becomes "JP" and moves the
     * spinner to index 6. An unknown code such as "FR" is still written to GlobalEnv, but the
     * spinner stays where it is.
     */
    private void sendCountryCode() {
        String code = countryCodeInput.getText().toString().toUpperCase();
        String text = "";
        List<String> areaNames = new ArrayList<String>();
        // areaNames is built in the same order as areas, so its indexes match spinner positions.
        for (int i = 0; i < areas.size(); i++) {
            areaNames.add(areas.get(i).code);
        }
        boolean recognize = areaNames.contains(code);
        if ("".equals(code)) {
            text = "You did not enter anything!";
        } else {
            if (recognize) {
                int index = areaNames.indexOf(code);
                areaSpinner.setSelection(index);
            }
            countryCode = code;
            GlobalEnv.setCountryCode(countryCode);
            text = "you have set the country code to " + code;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The guard makes repeated calls harmless while a run is active. Ten threads start, one per
     * fake sender, each building a message every 30 ms.
     */
    private void startReceiving() {
        if(receiving) {
            return;
        }
        receiving =true;
        final int gen = ++receiveGeneration;
        for(int i =0;i<10;i++) {
            final String uid = testUids[i];
            final String name = testNames[i];
            final int code = testCodes[i];
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each thread counts from 1, separately from the others.
                    int counter =1;
                    while(receiving && gen == receiveGeneration) {
                        SystemClock.sleep(30);
                        // Builds a text letter from this thread's fake sender to the current
                        // account, with the running counter among its fields.
                        LetterTxtMsgContent content = new LetterTxtMsgContent(uid,
                                AccountManager.getInstance().getUid(),
                                String.valueOf(System.currentTimeMillis()),
                                1,
                                String.valueOf((counter++)),
                                "",
                                name,
                                code,
                                String.valueOf(DataDef.ONE),
                                "http://images.example/small/test/avatar_icon.jpeg",
                                3,
                                50008,
                                "",
                                1,
                                1);
                        // Builds a message with both send and receive times set to now and hands
                        // it to loadFromMessage as if it had arrived.
                        io.rong.imlib.model.Message message = new io.rong.imlib.model.Message();
                        message.setSentTime(System.currentTimeMillis());
                        message.setReceivedTime(System.currentTimeMillis());
                        content.letterMsg.loadFromMessage(message);
                        // Posts one RECEIVED per built message, whatever loadFromMessage did.
                        handler.sendEmptyMessage(RECEIVED);
                    }
                }
            }).start();

        }

    }

    /**
     * These values only tell the two counters apart in handleMessage.
     */
    private static final int SEND = 51;
    private static final int RECEIVED = 68;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the counters and TextViews are touched only there.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEND:
                    sendNumText.setText(String.valueOf(++sendCountValue));
                    break;
                case RECEIVED:
                    receiveNumText.setText(String.valueOf(++receiveCountValue));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * selected drives the check view in the dropdown and is kept up to date by selectByCode.
     */
    public static class CountryArea {
    public String name;
    public String code;
    public boolean selected;

        public CountryArea(String n, String c) {
            name = n;
            code = c;
            selected = false;
        }
    }

    AreaAdapter areaAdapter;
    CountryArea selectedArea;

    /**
     * Serves its own areas list instead of the superclass's item storage. areas must be set before
     * the adapter is attached, because getCount dereferences it.
     */
    public static class AreaAdapter extends ArrayAdapter {
        private Context context;
        List<CountryArea> areas;

        public AreaAdapter(Context context) {
            // Resource id 0 is passed because both view methods inflate their own layouts.
            super(context, 0, 0);
            this.context = context;
        }

        @Override
        public Object getItem(int position) {
            return getArea(position);
        }

        @Override
        public int getCount() {
            return this.areas.size();
        }

        public final CountryArea getArea(int i) {
            return areas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // CountryArea does not override hashCode, so each id is identity-based.
            return areas.get(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryArea area = areas.get(position);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates a fresh view on every call, ignoring convertView. The closed spinner shows
            // only the code, formatted through add_area.
            View view = inflater.inflate(R.layout.cash_area_list_text, null);
            TextView textView = (TextView) view;
            if (area != null) {
                textView.setText(context.getString(R.string.add_area, area.code));
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            CountryArea area = areas.get(position);
            ViewHolder holder;
            // Dropdown rows are recycled, and a ViewHolder caches their child views.
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.cash_area_list, null);
                holder = new ViewHolder();
                holder.checkView = convertView.findViewById(R.id.area_choose);
                holder.nameText = (TextView) convertView.findViewById(R.id.area_name);
                holder.areaText = (TextView) convertView.findViewById(R.id.area_area);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (area != null) {
                holder.nameText.setText(area.name);
                holder.areaText.setText(context.getString(R.string.add_area, area.code));
                if (area.selected) {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);
                }
                // The last row hides its divider.
                if (position == getCount() - 1) {
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Marks the area matching code as selected, clears every other area, and returns the
         * matched index. Example: "JP" with nothing selected returns 6. If the match was already
         * selected, select stays -1 and 5 is returned; null areas also return 5.
         */
        public final int selectByCode(String code) {
            int select = -1;
            if (areas != null) {
                int size = areas.size();
                for (int i = 0; i < size; i++) {
                    CountryArea area = areas.get(i);
                    if (TextUtils.equals(code, area.code)) {
                        if (!area.selected) {
                            select = i;
                            area.selected = true;
                        }
                    } else {
                        area.selected = false;
                    }
                }
                // Redraws the dropdown so the check views follow the new selected flags.
                notifyDataSetChanged();
            }

            if (select < 0) {// US
                return 5;
            }
            return select;
        }

        static final class ViewHolder {
        View checkView;
        TextView nameText;
        TextView areaText;
        View divider;
        }
    }
    /**
     * The same list is given to areaAdapter.areas, and sendCountryCode takes spinner indexes from
     * it.
     */
    private List<CountryArea> areas;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both static flags ends every worker thread at its next check. Removing queued
        // messages keeps pending SEND and RECEIVED from updating views after destroy.
        sending = false;
        receiving = false;
        handler.removeCallbacksAndMessages(null);
    }
}
