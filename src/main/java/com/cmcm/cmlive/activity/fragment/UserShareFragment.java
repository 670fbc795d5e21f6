/*
 * Share panel for the current account's profile, built on DirectShareUIFragment. Construction
 * renders two QR card bitmaps. onCreateView inflates the layout, fills or refreshes the share
 * buttons, and shows a save-QR-card row only for FROM_QR. Saving renders a NORMAL card, writes it
 * as a JPEG under external storage, adds it to the media store and asks the media scanner to index
 * it. Clicks, completed shares and saves are reported through reportShareClick, which turns
 * fromType, the share type and the clicked view id into tracer fields.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.infoc.InfoCommonImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.lib_zxing.view.QRCardCreateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserShareFragment extends DirectShareUIFragment {

    LinearLayout saveQrCardLayout;
    private View rootView;

    /**
     * Where the panel was opened from; it selects the button setup path, the save row's visibility
     * and the source and position values reported.
     */
    public enum FromType {
        FROM_QR,
        FROM_USER_PAGE,
        FROM_ANCHOR_PAGE,
        FROM_SEARCH_PAGE
    }

    /**
     * Filled lazily by getVideoInfo from the current account and reused on later calls.
     */
    private AccountInfo accountInfo;
    /**
     * Must be set before onCreateView runs, as UserShareDialog does; null is handled like a non-QR
     * source.
     */
    public FromType fromType;

    public UserShareFragment() {
        // Renders the OBLATE card and stores the bitmap it hands back in obleteQrBitmap.
        Runnable UserFaceLoadLog = new Runnable() {
            @Override
            public void run() {
                QRCardCreateUtil faceCard = new QRCardCreateUtil(QRCardCreateUtil.QRCardType.OBLATE);
                faceCard.createCard(new QRCardCreateUtil.UserFaceLoadLis() {
                    @Override
                    public void onCardReady(Bitmap cardBitmap) {
                        obleteQrBitmap = cardBitmap;
                    }
                });

            }
        };
        // Calling run() rather than start() executes the runnable on the constructing thread, so
        // createCard is invoked before the constructor returns.
        new Thread(UserFaceLoadLog).run();

        //个人信息分享(二维码)
        Runnable UserFaceLoadLog1 = new Runnable() {
            @Override
            public void run() {
                QRCardCreateUtil faceCard = new QRCardCreateUtil(QRCardCreateUtil.QRCardType.SQUEAR);
                faceCard.createCard(new QRCardCreateUtil.UserFaceLoadLis() {
                    @Override
                    public void onCardReady(Bitmap cardBitmap) {
                        squareQrBitmap = cardBitmap;
                    }
                });
            }
        };
        // The SQUEAR card is rendered the same way, also on the constructing thread, and its
        // bitmap lands in squareQrBitmap.
        new Thread(UserFaceLoadLog1).run();
    }


    /**
     * Set from the createCard callbacks started in the constructor and cleared in onDestroy.
     */
    public Bitmap squareQrBitmap;
    public Bitmap obleteQrBitmap;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The clicked id is kept so that performShare, which runs later, reports the same button
        // position; clicks report operate 2 and completed shares report operate 3.
        clickedViewId = view.getId();
        reportShareClick(fromType, 2, shareType, view.getId());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.frg_share_user, null);
        // Buttons are set up only while the host is a live BaseActivity; otherwise shareMgr is
        // left as it was and the view is returned without buttons.
        if (isActivityAlive()) {
            // FROM_QR populates the buttons; every other source, including null, gets an opaque
            // white background and refreshes them. Both paths give ShareMgr the same value that
            // getShareType returns.
            if (fromType != null && fromType == FromType.FROM_QR) {
                shareMgr = new ShareMgr(this, 524);
                populateShareButtons(rootView);
            } else {
                rootView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                shareMgr = new ShareMgr(this, 524);
                refreshShareButtons(rootView);
            }
        }
        saveQrCardLayout= (LinearLayout) rootView.findViewById(R.id.dlg_save_qrcard);

        // FROM_QR shows the save row. FROM_ANCHOR_PAGE, FROM_USER_PAGE and null hide it.
        // FROM_SEARCH_PAGE falls to default and keeps the visibility set in the layout.
        if (fromType != null) {
            switch (fromType) {
                case FROM_QR:
                    saveQrCardLayout.setVisibility(View.VISIBLE);
                    break;
                case FROM_ANCHOR_PAGE:
                case FROM_USER_PAGE:
                    saveQrCardLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {
            saveQrCardLayout.setVisibility(View.GONE);
        }

        saveQrCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A save click reports shareType 1, which matches no case in the mapping and so is
                // sent unchanged as tag 1.
                reportShareClick(fromType, 2, 1, v.getId());

                QRCardCreateUtil qrCardCreateUtil = new QRCardCreateUtil(QRCardCreateUtil.QRCardType.NORMAL);
                qrCardCreateUtil.createCard(new QRCardCreateUtil.UserFaceLoadLis() {
                    @Override
                    public void onCardReady(Bitmap cardBitmap) {
                        // The toasts, the media store insert and the broadcast all go through the
                        // application context rather than the fragment's activity.
                        Context context = BloodEyeApplication.getInstance().getApplicationContext();
                        // The target folder sits directly under the external storage root and is
                        // created if missing. Each save gets a new file named from the current
                        // time in milliseconds, so earlier cards are kept.
                        File mChacheFile = new File(Environment.getExternalStorageDirectory(), "share.example");
                        if (!mChacheFile.exists()) {
                            mChacheFile.mkdir();
                        }
                        String filename = System.currentTimeMillis() + ".jpg";
                        File f = new File(mChacheFile, filename);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(f);
                            // Quality 100 is the highest JPEG setting.
                            cardBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            // The stream is closed here on success and again in finally; a second
                            // close on a FileOutputStream has no effect.
                            fos.flush();
                            fos.close();
                            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
                            // The success toast and the operate-3 report run only when writing
                            // finished without an exception.
                            reportShareClick(fromType, 3, 1, saveQrCardLayout.getId());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), R.string.save_failure, Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), R.string.save_failure, Toast.LENGTH_SHORT).show();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            // insertImage copies the file into the media store with the file name
                            // as its title; a FileNotFoundException from it is only logged.
                            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                                    f.getAbsolutePath(), filename, null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The scan broadcast asks the media scanner to index the new file by its
                        // file URI.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(f)));
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public final VideoDataInfo getVideoInfo() {
        VideoDataInfo info = new VideoDataInfo();
        // The account is fetched once and cached in accountInfo for later calls.
        accountInfo = accountInfo == null ? AccountManager.getInstance().getCurrentAccount() : accountInfo;
        info.captureUrl = accountInfo.bigHeadImgUrl;
        // The share link is a fixed base address ending in a question mark; no parameters are
        // appended here.
        info.shareUrl = "http://www.share.example/user/index.html?";
        // The title is @ followed by the qr_share_title string formatted with the nickname.
        String title = "@" + getString(R.string.qr_share_title, accountInfo.nickName);
        info.title = title;
        info.uname = accountInfo.nickName;
        return info;
    }

    @Override
    public final int getShareType() {
        // Matches the value passed to ShareMgr in onCreateView.
        return 524;
    }

    @Override
    public final void performShare(int shareType) {
        // Reports operate 3 with the current share type and the button id saved by onClick, then
        // hides the loading indicator.
        reportShareClick(fromType, 3, this.shareType, clickedViewId);
        setCanShare(false);
    }

    private int clickedViewId;

    public boolean isActivityAlive() {
        // setCanShare casts the activity to BaseActivity, so this check also guards that cast.
        return (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof BaseActivity);
    }

    @Override
    public final void setCanShare(boolean canShare) {
        // true shows the host's loading indicator and false hides it; nothing happens when the
        // host is gone, finishing or not a BaseActivity.
        if (isActivityAlive()) {
            if (canShare) {
                ((BaseActivity) getActivity()).showLoading();
            } else {
                ((BaseActivity) getActivity()).hideLoading();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any loading indicator and drops the references to the two bitmaps rendered in the
        // constructor.
        setCanShare(false);
        squareQrBitmap = null;
        obleteQrBitmap = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading indicator is hidden every time the fragment resumes.
        setCanShare(false);
    }

    /**
     * Reports one tracer event. source is 2 for FROM_QR, 1 for FROM_USER_PAGE, 3 for
     * FROM_SEARCH_PAGE, and 0 for FROM_ANCHOR_PAGE or null; operate is passed through as given.
     */
    public static void reportShareClick(FromType fromType, int operate, int shareType, int clickId) {
        int source = 0;
        if (fromType == FromType.FROM_QR) {
            source = 2;
        } else if (fromType == FromType.FROM_USER_PAGE) {
            source = 1;
        } else if (fromType == FromType.FROM_SEARCH_PAGE) {
            source = 3;
        }

        // map the share channel to the tag reported to the tracer
        switch (shareType) {
            // Values with no case are sent unchanged, e.g. 256 becomes 2 while 1 stays 1.
            case 256:
                shareType = 2;
                break;
            case 262:
                shareType = 3;
                break;
            case 257:
                shareType = 5;
                break;
            case 265:
                shareType = 4;
                break;
            case 264:
                shareType = 6;
                break;
            case 267:
                shareType = 7;
                break;
            case 268:
                shareType = 9;
                break;
            case 263:
                shareType = 10;
                break;
            case 266:
                shareType = 11;
                break;
            case 261:
                shareType = 8;
                break;
            case 259:
                shareType = 12;
                break;
            case 30:
                shareType = 14;
                break;
        };

        // position stays -1 for an id that matches no case. With FROM_QR the save row takes
        // position 1 and every share button moves up one, e.g. first is 2 and thirteenth is 14.
        // For other sources first is 1 and thirteenth is 13, and the save row stays -1.
        int position = -1;
        if (fromType == FromType.FROM_QR) {
            switch (clickId) {
                case R.id.dlg_save_qrcard:
                    position = 1;
                    break;
                case R.id.dlg_uplive_share_first:
                    position = 2;
                    break;
                case R.id.dlg_uplive_share_second:
                    position = 3;
                    break;
                case R.id.dlg_uplive_share_third:
                    position = 4;
                    break;
                case R.id.dlg_uplive_share_fourth:
                    position = 5;
                    break;
                case R.id.dlg_uplive_share_fifth:
                    position = 6;
                    break;
                case R.id.dlg_uplive_share_sixth:
                    position = 7;
                    break;
                case R.id.dlg_uplive_share_seventh:
                    position = 8;
                    break;
                case R.id.dlg_uplive_share_eighth:
                    position = 9;
                    break;
                case R.id.dlg_uplive_share_ninth:
                    position = 10;
                    break;
                case R.id.dlg_uplive_share_tenth:
                    position = 11;
                    break;
                case R.id.dlg_uplive_share_eleventh:
                    position = 12;
                    break;
                case R.id.dlg_uplive_share_twelfth:
                    position = 13;
                    break;
                case R.id.dlg_uplive_share_thirteenth:
                    position = 14;
                    break;
            }
        } else {
            switch (clickId) {
                case R.id.dlg_uplive_share_first:
                    position = 1;
                    break;
                case R.id.dlg_uplive_share_second:
                    position = 2;
                    break;
                case R.id.dlg_uplive_share_third:
                    position = 3;
                    break;
                case R.id.dlg_uplive_share_fourth:
                    position = 4;
                    break;
                case R.id.dlg_uplive_share_fifth:
                    position = 5;
                    break;
                case R.id.dlg_uplive_share_sixth:
                    position = 6;
                    break;
                case R.id.dlg_uplive_share_seventh:
                    position = 7;
                    break;
                case R.id.dlg_uplive_share_eighth:
                    position = 8;
                    break;
                case R.id.dlg_uplive_share_ninth:
                    position = 9;
                    break;
                case R.id.dlg_uplive_share_tenth:
                    position = 10;
                    break;
                case R.id.dlg_uplive_share_eleventh:
                    position = 11;
                    break;
                case R.id.dlg_uplive_share_twelfth:
                    position = 12;
                    break;
                case R.id.dlg_uplive_share_thirteenth:
                    position = 13;
                    break;
            }
        }
        // The event carries the current user id and the network type along with the derived
        // source, operate, tag and position.
        new BaseTracerImpl("shorts_personalpage_share_qrcode")
                .put("userid2", AccountManager.getInstance().getUid())
                .put("data1", InfoCommonImpl.getNetworkType())
                .put("source",source)
                .put("op",operate)
                .put("tag", shareType)
                .put("position",position)
                .report();
    }
}
