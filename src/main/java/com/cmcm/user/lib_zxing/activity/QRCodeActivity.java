/*
 * Hosts two swipeable pages, a QR image page and a camera scan page, and acts on whatever the
 * scanner decodes. onCreate builds the pager, gives the capture fragment the shared
 * analyzeCallback, and wires up the tabs and the back button. Page events are reported to the
 * tracker. A decoded http or https link on the site's own domain either opens a user page or,
 * after a confirmation dialog, opens the link in-app. Other web links get their own dialog, and
 * anything else shows a toast. The analyzing flag is cleared on each accepted result and set again
 * by onResume and by each path that restarts decoding, so only one result is handled at a time.
 */
package com.cmcm.user.lib_zxing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.infoc.InfoCommonImpl;
import com.cm.common.device.AppEnvUtils;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.URLParser;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.lib_zxing.adapter.QRCodePagerAdapter;
import com.cmcm.user.lib_zxing.view.QRCodeImageFrg;
import com.cmcm.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 二维码生成和扫描页面
 */
public class QRCodeActivity extends BaseActivity {
    /**
     * Holds the pager's pages in a fixed order: index 0 is the image page and index 1 is the scan
     * page. The page listener indexes this list by pager position, so its order must match what
     * the adapter shows.
     */
    List<Fragment> fragments = null;

    /**
     * Stays true until the first onPageScrolled call, which reports the first page seen with
     * showtype 0. Later page changes are reported from onPageSelected with showtype 1.
     */
    boolean firstPageScroll = true;

    ViewPager viewPager = null;
    QRCodePagerAdapter pagerAdapter = null;

    /**
     * Kept outside the list so the dialog and failure paths can call restartDecoding on it to
     * resume scanning.
     */
    CaptureFragment captureFragment = null;

    TabLayout tabLayout = null;
    ImageView backButton = null;

    /**
     * 打开二维码页面
     */
    public static void start(Context context) {
        // A null context returns without launching anything. Otherwise the launch goes through
        // PermissionUtil with the camera permission set.
        if (null == context) {
            return;
        }

        PermissionUtil.startActivityWithPermissions(context, new Intent(context, QRCodeActivity.class), PermissionUtil.cameraPermissions);
    }

    private static boolean isMainsiteHost(String host) {
        String h = host.toLowerCase(Locale.US);
        return h.equals("mainsite.example") || h.endsWith(".mainsite.example");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout and the capture fragment are created, so the library is set up
        // before any scan page exists.
        ZXingLibrary.init(this);
        setContentView(R.layout.activity_qrcode);

        {
            // viewpager
            fragments = new ArrayList<>();
            fragments.add(new QRCodeImageFrg());
            // The callback is set before the fragment joins the pager, so it is already in place
            // when the fragment can deliver a decode result.
            captureFragment = new CaptureFragment();
            captureFragment.analyzeCallback = analyzeCallback;
            fragments.add(captureFragment);

            // The adapter receives the same list, so pager positions and the listener's indexes
            // refer to the same fragments.
            pagerAdapter = new QRCodePagerAdapter(getSupportFragmentManager(), this, fragments);
            viewPager = (ViewPager) findViewById(R.id.qr_act_viewpager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(0);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Only the first scroll event reports. The image page is reported as page 1
                    // and the scan page as page 2, both with showtype 0; the flag is then cleared
                    // for good.
                    if (firstPageScroll) {
                        if (fragments.get(position) instanceof QRCodeImageFrg) {
                            new BaseTracerImpl("shorts_personpage_qrcode")
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("data1", InfoCommonImpl.getNetworkType())
                                    .put("page", 1)
                                    .put("showtype", 0)
                                    .report();
                        }

                        if (fragments.get(position) instanceof CaptureFragment) {
                            new BaseTracerImpl("shorts_personpage_qrcode")
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("data1", InfoCommonImpl.getNetworkType())
                                    .put("page", 2)
                                    .put("showtype", 0)
                                    .report();
                        }

                        firstPageScroll = false;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Reports each selected page with showtype 1: page 1 for the image page and
                    // page 2 for the scan page.
                    if (fragments.get(position) instanceof QRCodeImageFrg) {
                        new BaseTracerImpl("shorts_personpage_qrcode")
                                .put("userid2", AccountManager.getInstance().getUid())
                                .put("data1", InfoCommonImpl.getNetworkType())
                                .put("page", 1)
                                .put("showtype", 1)
                                .report();
                    }

                    if (fragments.get(position) instanceof CaptureFragment) {
                        new BaseTracerImpl("shorts_personpage_qrcode")
                                .put("userid2", AccountManager.getInstance().getUid())
                                .put("data1", InfoCommonImpl.getNetworkType())
                                .put("page", 2)
                                .put("showtype", 1)
                                .report();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // setupWithViewPager builds the tabs from the pager's adapter, so it must run after
            // setAdapter above.
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setupWithViewPager(viewPager);
        }

        {
            // backbutton
            backButton = (ImageView) findViewById(R.id.qr_act_back);
            backButton.setOnClickListener(backClickListener);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-enables result handling each time the screen returns, including after a dialog's open
        // button left it off and another page was opened.
        analyzing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLoading();
    }


    /**
     * Only the back icon is handled, and it closes the activity with finishActWithAnim. Clicks
     * from any other view id do nothing.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.qr_act_back:
                    finishActWithAnim();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Gate for onAnalyzeSuccess. It is set false as soon as a result is accepted and set true
     * again only where scanning resumes, so results that arrive while a dialog or a page change is
     * pending are dropped.
     */
    boolean analyzing = true;
    /**
     * 二维码扫描回调
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(final String result) {

            // A result that arrives while an earlier one is still being handled is ignored.
            if (!analyzing) {
                return;
            }

            analyzing = false;

            // 扫描失败时上报的链接
            String path = result;

            // A null result skips parsing and goes straight to the failure toast and report below.
            // Any exception thrown while parsing or routing is caught and also ends up there.
            if (result != null) {
                try {
                    final URLParser paser = new URLParser(result.trim());
                    String http = paser.scheme;
                    // A missing host becomes "" so the host checks below can run without a null
                    // check.
                    String host = paser.host == null ? "" : paser.host;

                    new StringBuilder("paser = ").append(paser).append(" host = ").append(host).append(" http = ").append(http);
                    // Only the http and https schemes are routed. Any other scheme leaves this
                    // block and falls through to the failure handling.
                    if (TextUtils.equals("http", http)
                            || TextUtils.equals("https", http)) {
                        if (isMainsiteHost(host)) {
                            final String finalUrl;
                            String query = paser.query == null ? "" : paser.query;
                            // Opens a user page only when two things hold. The URL must contain
                            // the plain-http www form of the user page with a query. The query,
                            // after removing "s=", must be all digits. For example, "s=12345"
                            // leaves "12345" and passes, while "s=12&x=1" leaves "12&x=1", fails,
                            // and goes on to the dialog path.
                            if (paser.toString().contains("http://www.mainsite.example/user/index.html?")
                                    && null != paser.getParameter("s")
                                    && query.replace("s=", "").matches("[0-9]+")) {
                                String userId = paser.getParameter("s");
                                // Scanning one's own code reports and just closes the screen,
                                // while any other id opens that user's page first. Both branches
                                // report identify 1, scantype 1 and scheme 1, then return without
                                // resetting analyzing.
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
                                    AnchorAct.start(QRCodeActivity.this, userId, null, 0);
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

                            // Requests a session for every other site link before the dialog. The
                            // token read below is taken from SessionManager after this request.
                            SessionManager.getInstance().requestSession();
                            // Only the www host with this page path gets uid, token, device id,
                            // country code and language appended. Other site links pass through
                            // unchanged.
                            if ("www.mainsite.example".equalsIgnoreCase(host)
                                    && paser.toString().contains("http://www.mainsite.example/activity/2017/vippaypal/index.html")) {
                                paser.addParameter("uid", AccountManager.getInstance().getUid());
                                paser.addParameter("token", SessionManager.getInstance().getToken());
                                paser.addParameter("deviceid", Commons.getAndroidIdMd5(getApplicationContext()));
                                paser.addParameter("area", GlobalEnv.getCountryCode());
                                paser.addParameter("lan", AppEnvUtils.getLocale().getLanguage());

                                new StringBuilder("finalUrl = ").append(paser.toString());
                            }

                            // finalUrl is the possibly extended URL. path is updated too, so if a
                            // later step throws, the fallback report logs this URL instead of the
                            // raw text.
                            finalUrl = paser.toString();
                            path = finalUrl;

                            // Paths longer than 65 characters are cut to their first 64. A
                            // 70-character URL is logged as 64 characters, while one of exactly 65
                            // is logged whole.
                            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                    .put("userid2", AccountManager.getInstance().getUid())
                                    .put("data1", InfoCommonImpl.getNetworkType())
                                    .put("identify", 1)
                                    .put("scantype", 1)
                                    .put("scheme", 1)
                                    .put("path", finalUrl.length() > 65 ? finalUrl.substring(0, 64) : finalUrl)
                                    .report();

                            // The dialog cannot be dismissed by back or outside taps, so the user
                            // must choose. Open loads finalUrl in-app. Cancel sets analyzing back
                            // to true and restarts decoding. The open button leaves analyzing
                            // false until onResume.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeActivity.this);
                            builder.setTitle(getString(R.string.open_liveme_url));
                            builder.setCancelable(false);

                            builder.setPositiveButton(getString(R.string.open_external_url_open), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityAct.openPage(QRCodeActivity.this, finalUrl, false);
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
                        } else if (host.contains("bigo") || host.contains("Bigo") || host.contains("BIGO")) {
                            // Hosts that contain the checked substring in lowercase, capitalized
                            // or uppercase form are refused. They are reported with identify 2,
                            // scantype 2 and scheme 1, decoding resumes at once, and the
                            // unable-to-scan toast shows. Other mixed casings do not match this
                            // test.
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
                        }

                        // Any other http or https host is reported with identify 1 and scantype 2.
                        // It gets an external-link dialog that opens the raw result, not a
                        // rewritten URL.
                        new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                                .put("userid2", AccountManager.getInstance().getUid())
                                .put("data1", InfoCommonImpl.getNetworkType())
                                .put("identify", 1)
                                .put("scantype", 2)
                                .put("scheme", 1)
                                .put("path", result.length() > 65 ? result.substring(0, 64) : result)
                                .report();

                        final AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeActivity.this);
                        builder.setTitle(getString(R.string.open_external_url));
                        builder.setCancelable(false);

                        builder.setPositiveButton(getString(R.string.open_external_url_open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityAct.openPage(QRCodeActivity.this, result, false);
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
                    // The exception is only printed, and control then reaches the common failure
                    // handling below.
                    e.printStackTrace();
                }
            }

            // Shared failure path for null results, non-web schemes and caught exceptions. It
            // shows the toast and reports with scheme 0, then re-enables analyzing and restarts
            // decoding so the next frame can be read.
            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), getString(R.string.scan_unable), Toast.LENGTH_SHORT).show();

            new BaseTracerImpl("shorts_personalpage_qrcode_scan")
                    .put("userid2", AccountManager.getInstance().getUid())
                    .put("data1", InfoCommonImpl.getNetworkType())
                    .put("identify", 2)
                    .put("scantype", 2)
                    .put("scheme", 0)
                    .put("path", path == null ? "" : (path.length() > 65 ? path.substring(0, 64) : path))
                    .report();

            analyzing = true;
            captureFragment.restartDecoding();
        }

        @Override
        public void onAnalyzeFailed() {
            // Decode failures show the same toast and report "error" as the path. They leave
            // analyzing and the decoder as they are.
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
}
