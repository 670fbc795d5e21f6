/*
 * Blocking screen that shows the server's maintenance prompt in an alert that cannot be cancelled,
 * and closes when its one button is pressed. checkServerStatus limits how often the server is
 * asked, through a stored timestamp, then sends ServerStatusRequest. It opens this screen only
 * when the request reports code 102. The request saves the prompt in a static field, and onCreate
 * reads it from there, so the request must finish before the screen is built.
 */
package com.cmcm.user.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.Map;

import org.json.JSONObject;

public class ServerUpDialogAct extends Activity {
    /**
     * Minimum gap in milliseconds between status checks: 10000 on the test server and 300000
     * otherwise.
     */
    public static final int upDialogInterval;
    /**
     * Written by each parsed status response, then read when the alert is built.
     */
    public static String prompt;

    static final class ServerStatusRequest extends SessionManager.BaseSessionHttpMsg2 {
        public ServerStatusRequest(AsyncActionCallback callback) {
            super(false);
            setCallback(callback);
            build();
        }

        @Override
        public final String getPostTextParam() {
            return null;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.SERVER + "/index.php";
        }

        @Override
        public final int onRawResultContent(String result) {
            try {
                // A response with no data object makes the next line throw; that is caught and
                // mapped to 103.
                JSONObject dataJson = new JSONObject(result).optJSONObject("data");
                int status = dataJson.optInt("server_status");
                // The prompt is saved before the status is checked, so any parsed response
                // replaces it, even one that returns 101 or 103.
                ServerUpDialogAct.prompt = dataJson.optString("prompt");
                // server_status 1 maps to 101, 2 to 102, and anything else, including parse
                // errors, to 103.
                if (status == 1) {
                    return 101;
                }
                if (status == 2) {
                    return 102;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 103;
        }
    }

    static {
        prompt = "";
        upDialogInterval = ServerAddressUtils.isTestServer ? 10000 : 300000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_server_up_dialog);
        // The alert is shown only while the activity is not already finishing.
        if (!isFinishing()) {
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
            builder.setMessage(prompt);
            builder.setPositiveButton(R.string.server_update_dialog_button, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    ServerUpDialogAct.this.finish();
                }
            });
            MyAlertDialog myAlertDialog = builder.create();
            // With both kinds of cancel off, the button is the only way to close the screen.
            myAlertDialog.setCanceledOnTouchOutside(false);
            myAlertDialog.setCancelable(false);
            myAlertDialog.show();
        }
    }

    public static void checkServerStatus(final Activity act) {
        if (!act.isFinishing()) {
            // query the server status at most once per interval
            if (System.currentTimeMillis() - ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getLongPref("server_up_click_ok", 0) >= ((long) upDialogInterval)) {
                // The timestamp is saved before the request is sent, so a request that fails still
                // counts against the interval.
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref("server_up_click_ok", System.currentTimeMillis());
                HttpManager.getInstance().add(new ServerStatusRequest(new AsyncActionCallback() {
                    @Override
                    public final void onResult(int ret, Object obj) {
                        new StringBuilder("obj = ").append(obj);
                        // Only 102 opens the screen; 101 and 103 are ignored here.
                        if (ret == 102 && act != null) {
                            // The activity may have finished while the request was running; no
                            // screen is started on a finishing activity.
                            if (act.isFinishing()) {
                                return;
                            }
                            act.startActivity(new Intent(act, ServerUpDialogAct.class));
                        }
                    }
                }));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keeping the Back key from super stops it from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
