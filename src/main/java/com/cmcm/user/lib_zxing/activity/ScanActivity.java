/*
 * Shows a single full-screen scanner and routes what it decodes. onCreate places one capture
 * fragment, already holding analyzeCallback, into the fl_scan container. The activity itself
 * handles the back button. A decoded http or https link on the site's domain either opens a user
 * page or goes to a confirmation dialog. Other web links get the same dialog with a different
 * title, and the dialog opens the raw result unchanged. Refused hosts and anything unreadable show
 * a toast and restart decoding. The analyzing flag is reset in onResume and on every path that
 * resumes scanning, so only one result is handled at a time.
 */
package com.cmcm.user.lib_zxing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.infoc.InfoCommonImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.URLParser;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.PermissionUtil;

import java.util.Locale;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

    ImageView backButton = null;

    /**
     * Kept so the dialog and failure paths can call restartDecoding on it.
     */
    CaptureFragment captureFragment = null;

    public static void start(Context context) {
        // A null context returns silently. Otherwise the activity is started through
        // PermissionUtil with the camera permission set.
        if (null == context) {
            return;
        }

        PermissionUtil.startActivityWithPermissions(context, new Intent(context, ScanActivity.class), PermissionUtil.cameraPermissions);
    }

    /**
     * Compares in lowercase via Locale.US and accepts the bare domain or any subdomain. For
     * example, "Shop.MainSite.example" passes while "xmainsite.example" fails. The host must not
     * be null, so callers substitute "".
     */
    private static boolean isMainsiteHost(String host) {
        String h = host.toLowerCase(Locale.US);
        return h.equals("mainsite.example") || h.endsWith(".mainsite.example");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        backButton = (ImageView) findViewById(R.id.qr_act_back);
        backButton.setOnClickListener(this);

        // The callback is set before the transaction commits, so it is present once the fragment
        // starts decoding. replace swaps out whatever the fl_scan container already holds.
        captureFragment = new CaptureFragment();
        captureFragment.analyzeCallback = analyzeCallback;
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_scan, captureFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables handling each time the screen returns, for example after the dialog's open
        // button left analyzing false.
        analyzing = true;
    }

    /**
     * Cleared when a result is accepted and set again only where scanning resumes. Results decoded
     * while a dialog is up or another page is opening are therefore dropped.
     */
    boolean analyzing = true;
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(final String result) {
            if (!analyzing) {
                return;
            }

            analyzing = false;

            // A null result goes straight to the failure path below. Exceptions raised while
            // parsing or routing are caught and end there too.
            if (result != null) {
                try {
                    final URLParser paser = new URLParser(result.trim());
                    String http = paser.scheme;
                    String host = paser.host == null ? "" : paser.host;

                    // Dialog title chosen by the host branch: site links get the site-link title
                    // and other web hosts get the external-link title. Refused hosts return before
                    // it is used.
                    String show = "";
                    new StringBuilder("paser = ").append(paser).append(" host = ").append(host).append(" http = ").append(http);
                    // Only the http and https schemes reach the dialog or user-page logic. Other
                    // schemes fall through to the failure path.
                    if (TextUtils.equals("http", http)
                            || TextUtils.equals("https", http)) {
                        if (isMainsiteHost(host)) {
                            String query = paser.query == null ? "" : paser.query;
                            // Matches the plain-http www user-page URL whose whole query is "s="
                            // followed by digits. "s=42" passes, while "s=42&t=1" fails and falls
                            // through to the dialog.
                            if (paser.toString().contains("http://www.mainsite.example/user/index.html?")
                                    && null != paser.getParameter("s")
                                    && query.replace("s=", "").matches("[0-9]+")) {
                                String userId = paser.getParameter("s");
                                // Your own id just closes the screen, while any other id opens
                                // that user's page and then closes. Both branches return with
                                // analyzing still false.
                                if (AccountManager.getInstance().getUid().equals(userId)) {
                                    // 个人中心
                                    new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                            .put("userid2", AccountManager.getInstance().getUid())
                                            .put("data1", InfoCommonImpl.getNetworkType())
                                            .put("identify", 1)
                                            .put("scantype", 1)
                                            .put("scheme", 1)
                                            .put("path", result.length() > 65 ? result.substring(0, 64) : result)
                                            .report();

                                    finishActWithAnim();
                                } else {
                                    AnchorAct.start(ScanActivity.this, userId, null, 0);
                                    // other
                                    new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                            .put("userid2", AccountManager.getInstance().getUid())
                                            .put("data1", InfoCommonImpl.getNetworkType())
                                            .put("identify", 1)
                                            .put("scantype", 1)
                                            .put("scheme", 1)
                                            .put("path", result.length() > 65 ? result.substring(0, 64) : result)
                                            .report();

                                    finishActWithAnim();
                                }
                                return;
                            }

                            // Other site links are not rewritten here. Paths over 65 characters
                            // are logged as their first 64, so a 70-character link is logged as 64
                            // characters and one of exactly 65 is kept whole.
                            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("data1", InfoCommonImpl.getNetworkType())
                                    .put("identify", 1)
                                    .put("scantype", 1)
                                    .put("scheme", 1)
                                    .put("path", result.length() > 65 ? result.substring(0, 64) : result)
                                    .report();

                            show = getString(R.string.open_liveme_url);
                        } else if (host.contains("bigo") || host.contains("Bigo") || host.contains("BIGO")) {
                            // Hosts containing the checked substring in one of three casings are
                            // refused. No dialog is shown; decoding restarts and the toast shows.
                            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("data1", InfoCommonImpl.getNetworkType())
                                    .put("identify", 2)
                                    .put("scantype", 2)
                                    .put("scheme", 1)
                                    .put("path", result.length() > 65 ? result.substring(0, 64) : result)
                                    .report();

                            analyzing = true;
                            captureFragment.restartDecoding();

                            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), getString(R.string.scan_unable), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // Any other http or https host is reported with identify 1 and
                            // scantype 2 and gets the external-link title.
                            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("data1", InfoCommonImpl.getNetworkType())
                                    .put("identify", 1)
                                    .put("scantype", 2)
                                    .put("scheme", 1)
                                    .put("path", result.length() > 65 ? result.substring(0, 64) : result)
                                    .report();

                            show = getString(R.string.open_external_url);
                        }

                        // target captures the activity for the button listener. Because the dialog
                        // is not cancelable, the user must pick. Open passes the raw result to
                        // ActivityAct.openPage; cancel re-enables analyzing and restarts decoding.
                        final ScanActivity target = ScanActivity.this;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(target);
                        builder.setTitle(show);
                        builder.setCancelable(false);

                        builder.setPositiveButton(getString(R.string.open_external_url_open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityAct.openPage(target, result, false);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.open_external_url_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analyzing = true;
                                captureFragment.restartDecoding();
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        return;
                    }
                } catch (Exception e) {
                    // The exception is only printed, then the common failure path below runs.
                    e.printStackTrace();
                }
            }

            // Failure path for null results, non-web schemes and exceptions. It shows the toast
            // and reports scheme 0 with the result, or "" when the result is null, then restarts
            // decoding.
            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), getString(R.string.scan_unable), Toast.LENGTH_SHORT).show();

            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                    .put("userid2", AccountManager.getInstance().getUid())
                    .put("data1", InfoCommonImpl.getNetworkType())
                    .put("identify", 2)
                    .put("scantype", 2)
                    .put("scheme", 0)
                    .put("path", result == null ? "" : (result.length() > 65 ? result.substring(0, 64) : result))
                    .report();

            analyzing = true;
            captureFragment.restartDecoding();
        }

        @Override
        public void onAnalyzeFailed() {
            // Decode failures show the toast and report "error", but leave analyzing and the
            // decoder untouched.
            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), getString(R.string.scan_unable), Toast.LENGTH_SHORT).show();

            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                    .put("userid2", AccountManager.getInstance().getUid())
                    .put("data1", InfoCommonImpl.getNetworkType())
                    .put("identify", 2)
                    .put("scantype", 2)
                    .put("scheme", 0)
                    .put("path", "error".length() > 65 ? "error".substring(0, 64) : "error")
                    .report();

        }
    };

    @Override
    public void onClick(View v) {
        // Registered only on backButton in onCreate. The back icon closes the screen, and any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.qr_act_back:
                finishActWithAnim();
                break;

            default:
                break;
        }
    }
}
