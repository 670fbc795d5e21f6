/*
 * Lists and runs the share channels for one share scene. Each list getter calls load again, so a
 * change to captureMode shows up in the next channel list. A share may start in prepareLiveShare,
 * which can first fetch the capture image on a background task. shareCaptureUri, called once the
 * image is ready, posts share to the main thread. pending, capturePath and captureUri carry that
 * state between the steps until clearShareState. In share, the target id picks the branch, and
 * ShareResUtil's map, built on first use, gives each channel's package and name.
 */
package com.cmcm.shorts.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.cm.common.run.BackgroundThreadPool;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.BaseShareModule;
import com.cmcm.shorts.R;
import com.cmcm.user.login.presenter.wechat.WeChatManager;
import com.cmcm.util.ShareProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Shares a video, a live room or a profile to other apps. The channels offered depend on the
 * share scene (a 5xx type) and the capture mode (0: the link, 1: the capture image as well); see
 * ShareSourceConfig. A share goes to the channel's app by an ACTION_SEND intent, to WeChat through
 * its SDK, to the clipboard for "copy link", and to the system chooser for "more". The outcome is
 * told to shareResultCallback when one is set.
 */
public class ShareMgr extends BaseShareModule {

    /**
     * Channel ids passed as LiveShareData.target. share has its own branch for the first four; any
     * other id, TARGET_MORE included, goes on to the ACTION_SEND intent.
     */
    public static final int TARGET_TWITTER = 257;
    public static final int TARGET_COPY_LINK = 259;
    public static final int TARGET_INSTAGRAM = 262;
    public static final int TARGET_WECHAT = 268;
    public static final int TARGET_MORE = 29;

    /**
     * The package that shareToTwitter pins its intent to and isTwitterInstalled checks.
     */
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    /** WeChat accepts thumbnails of up to 32 KB; this side keeps them well below. */
    private static final int THUMB_SIZE = 120;

    /** The share type the fragment was made for, e.g. 521 for a screen recording. */
    public int shareScene;
    /** 0: share the link; 1: share the capture image too. Read each time the channels are listed. */
    public int captureMode;
    /**
     * Each prepareLiveShare and share call replaces this with the data's video.
     */
    public VideoDataInfo videoInfo;
    public String shareTitle;
    /**
     * Created on the first WeChat share; releaseShareResources detaches it and sets it back to
     * null.
     */
    public IWXAPI wxApi;
    public BaseShareModule.IShareResult shareResultCallback;

    /**
     * The last data passed to prepareLiveShare or share. shareCaptureUri shares it again once the
     * image arrives, and clearShareState drops it.
     */
    private LiveShareData pending;
    /**
     * A local file set by setCapturePath; imageUri prefers it over captureUri whenever the file
     * exists.
     */
    private String capturePath;
    private Uri captureUri;
    private Dialog previewDialog;
    /**
     * Set when the Instagram share falls back; resetDirectShare, onActivityResult and
     * clearShareState clear it.
     */
    private boolean directSharing;

    /**
     * Does not call load, so the channel arrays are filled only when a getter runs.
     */
    protected ShareMgr() {
    }

    public ShareMgr(Fragment fragment, int shareType) {
        super(fragment);
        this.shareScene = shareType;
        // Fills the channel arrays once while captureMode is still 0; the getters refresh them
        // later.
        load();
    }

    /** Fills ids, icons and titles for the scene and the current capture mode. */
    private void load() {
        // ShareSourceConfig maps the scene and mode to the channel ids, icon resources and label
        // resources.
        ShareSourceConfig.ShareItems items = ShareSourceConfig.getShareTargets(shareScene, captureMode);
        this.ids = items.types;
        this.icons = items.iconIds;
        this.titles = items.labelIds;
    }

    /**
     * Reloads before returning, so the ids match the current captureMode.
     */
    public int[] getShareTypes() {
        load();
        return ids;
    }

    public int[] getDefaultShareTypes() {
        return getShareTypes();
    }

    public int[] getTargets() {
        return getShareTypes();
    }

    public int[] getShareTargets() {
        return getShareTypes();
    }

    /**
     * Primary, secondary and tertiary all return the same full list that getShareTypes gives.
     */
    public int[] getPrimaryShareIds() {
        return getShareTypes();
    }

    public int[] getSecondaryShareIds() {
        return getShareTypes();
    }

    public int[] getTertiaryShareIds() {
        return getShareTypes();
    }

    @Override
    public int[] getIcons() {
        load();
        return icons;
    }

    public int[] getShareIcons() {
        return getIcons();
    }

    @Override
    public int[] getTitles() {
        load();
        return titles;
    }

    public int[] getShareTitles() {
        return getTitles();
    }

    /** "preInit" builds the channel table ahead of the first share. */
    public void handleCommand(String command) {
        // Any other command is ignored.
        if ("preInit".equals(command)) {
            ShareResUtil.buildShareResMap();
        }
    }

    public void setCapturePath(String path) {
        this.capturePath = path;
    }

    /**
     * Shares data; in capture mode 1 the capture image is fetched first (off the main thread) and
     * the share follows once it is ready.
     */
    public void prepareLiveShare(LiveShareData data) {
        pending = data;
        videoInfo = data.videoInfo;
        // Fetches only in capture mode 1 with no local capture path and a capture URL on the
        // video; in every other case it shares at once.
        if (captureMode == 1 && TextUtils.isEmpty(capturePath) && videoInfo != null
                && !TextUtils.isEmpty(videoInfo.captureUrl)) {
            // A captureUrl that is an existing local file picks CaptureProviderTask; any other
            // value picks CaptureUriTask.
            if (new File(videoInfo.captureUrl).isFile()) {
                BackgroundThreadPool.execute(new CaptureProviderTask(this, videoInfo));
            } else {
                BackgroundThreadPool.execute(new CaptureUriTask(this, videoInfo));
            }
            // Returns without sharing; the share waits for shareCaptureUri.
            return;
        }
        share(data);
    }

    /** The capture image is ready: share the pending data with it. */
    void shareCaptureUri(final Uri uri) {
        captureUri = uri;
        // share starts activities and shows toasts, so it runs on the main thread whatever thread
        // delivered the URI.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // pending is null if clearShareState ran in the meantime, and then nothing is
                // shared.
                if (pending != null) {
                    share(pending);
                }
            }
        });
    }

    public void share(LiveShareData data) {
        pending = data;
        videoInfo = data.videoInfo;
        Context context = context();
        // Reports failure for the target instead of throwing when there is no context at all
        // (neither activity nor application) or no video.
        if (context == null || videoInfo == null) {
            notifyResult(false, data.target);
            return;
        }
        String text = data.getShareText(context);
        // Uses the video title when the share text is empty.
        shareTitle = TextUtils.isEmpty(text) ? videoInfo.title : text;
        // The link gets from=<channel name> and then kid=<scene>; e.g. for scene 521 and
        // TARGET_MORE with no name in the map, it ends in ?from=29&kid=521.
        String url = addKidParam(getShareUrl(videoInfo.shareUrl, channelName(data.target)), shareScene);
        // With text "Watch" the body is "Watch " followed by the link; with no text it is the link
        // alone.
        String body = TextUtils.isEmpty(text) ? url : text + " " + url;
        // null unless captureMode is 1 and either a capture file or a fetched URI exists.
        Uri image = imageUri();
        int target = data.target;
        switch (target) {
            case TARGET_COPY_LINK: {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the link is copied, not the share text.
                cm.setPrimaryClip(ClipData.newPlainText("", url));
                Toast.makeText(context, R.string.share_dialog_copy_link, Toast.LENGTH_SHORT).show();
                notifyResult(true, target);
                return;
            }
            case TARGET_WECHAT: {
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(context, WeChatManager.getAppId(), true);
                    wxApi.registerApp(WeChatManager.getAppId());
                }
                // The result reports only whether WeChat is installed; the share itself runs later
                // in WeChatTextShareTask.
                boolean installed = wxApi.isWXAppInstalled();
                if (installed) {
                    BackgroundThreadPool.execute(new WeChatTextShareTask(this, videoInfo, shareTitle));
                }
                notifyResult(installed, target);
                return;
            }
            case TARGET_TWITTER: {
                // Opens the tweet link with the whole body URL-encoded, so any app that handles
                // the link, such as a browser, can take it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + encode(body)));
                notifyResult(start(context, intent), target);
                return;
            }
            case TARGET_INSTAGRAM: {
                // This channel needs both the app and an image; if either is missing, a fallback
                // is posted to the main thread and failure is reported.
                if (!isInstalled(context, packageOf(target)) || image == null) {
                    directSharing = true;
                    MainThreadHandler.post(new InstagramFallbackTask(this));
                    notifyResult(false, target);
                    return;
                }
                // The app is installed and there is an image: the share continues with the
                // ACTION_SEND intent below.
                break;
            }
            default:
                break;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, body);
        if (image != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, image);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        String pkg = packageOf(target);
        // TARGET_MORE, and any channel with no known package, go through the system chooser.
        if (target == TARGET_MORE || TextUtils.isEmpty(pkg)) {
            notifyResult(start(context, Intent.createChooser(send, context.getString(R.string.share_more))), target);
            return;
        }
        // If the channel's app is missing, the map's alternate package is tried before a toast and
        // a failure result.
        if (!isInstalled(context, pkg)) {
            ShareResUtil.ShareResData res = ShareResUtil.resDataMap.get(target);
            if (res != null && !TextUtils.isEmpty(res.altPackageName) && isInstalled(context, res.altPackageName)) {
                pkg = res.altPackageName;
            } else {
                Toast.makeText(context, context.getString(R.string.share_error_app_not_install, channelName(target)), Toast.LENGTH_SHORT).show();
                notifyResult(false, target);
                return;
            }
        }
        // Setting the package sends the intent straight to that app, with no chooser.
        send.setPackage(pkg);
        notifyResult(start(context, send), target);
    }

    /** Shares a text and a link by Twitter. */
    void shareToTwitter(DirectShareData data) {
        Context context = context();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // With an empty description only the title is sent; otherwise the description, a space,
        // then the title.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(data.description) ? data.title : data.description + " " + data.title);
        intent.setPackage(TWITTER_PACKAGE);
        start(context, intent);
    }

    /** Results of the other apps' screens need no handling: the share is over once they open. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result only clears directSharing; the codes and the data are not read.
        resetDirectShare();
    }

    public void releaseShareResources() {
        if (wxApi != null) {
            // The next WeChat share builds a new instance.
            wxApi.detach();
            wxApi = null;
        }
        dismissPreviewDialog();
    }

    /**
     * Drops the pending share and both capture sources, so a shareCaptureUri post that arrives
     * later finds nothing to share.
     */
    public void clearShareState() {
        pending = null;
        capturePath = null;
        captureUri = null;
        directSharing = false;
    }

    public void resetDirectShare() {
        directSharing = false;
    }

    public boolean verifyActivityAlive() {
        Activity activity = fragment == null ? null : fragment.getActivity();
        // A finishing activity counts as not alive.
        return activity != null && !activity.isFinishing();
    }

    public void dismissPreviewDialog() {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a second call does nothing.
        previewDialog = null;
    }

    /** The link with from=<channel>, so the page knows where a visitor came from. */
    public String getShareUrl(String url, String channel) {
        return appendParam(url, "from", channel);
    }

    /** The link with kid=<share type>. */
    public static String addKidParam(String url, int shareType) {
        return appendParam(url, "kid", String.valueOf(shareType));
    }

    /** The report code of a channel: the channel ids above 256 count from 1 (257 is 1, 259 is 3). */
    public static int shareTypeCode(int shareId) {
        // E.g. 268 gives 12, and 29 stays 29.
        return shareId > 256 ? shareId - 256 : shareId;
    }

    static boolean isTwitterInstalled() {
        Context context = BloodEyeApplication.getContext();
        return context != null && isInstalled(context, TWITTER_PACKAGE);
    }

    /** A copy of the bitmap small enough for a WeChat thumbnail. */
    static Bitmap scaleThumb(Bitmap bitmap) {
        // Scales to exactly 120 by 120 pixels; the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
    }

    /** Fetches a capture image to a local file that other apps can be given. */
    public class CaptureHelper {
        private final String url;
        private File file;

        public CaptureHelper(String url) {
            this.url = url;
        }

        public void prepareCaptureData() {
            // loadImageSync blocks until the image is loaded, so prepareCaptureData must run off
            // the main thread.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
            Context context = context();
            if (bitmap == null || context == null) {
                return;
            }
            // The file name is always the same, so each capture overwrites the one before.
            File out = new File(context.getCacheDir(), "share_capture.jpg");
            OutputStream os = null;
            try {
                os = new FileOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                // file is set only when compress returns without throwing; if opening the file
                // fails, file stays null and getCaptureUri gives null.
                file = out;
            } catch (IOException e) {
                file = null;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        public Uri getCaptureUri() {
            // Hands out the file through ShareProvider so other apps can read it.
            return file == null ? null : ShareProvider.INSTANCE.getUriForFile(file);
        }
    }

    private Uri imageUri() {
        if (captureMode != 1) {
            return null;
        }
        // A capture path that points to an existing file wins over the fetched URI.
        if (!TextUtils.isEmpty(capturePath) && new File(capturePath).isFile()) {
            return ShareProvider.INSTANCE.getUriForPath(capturePath);
        }
        return captureUri;
    }

    private Context context() {
        // Prefers the fragment's activity, so start needs no new-task flag; otherwise it falls
        // back to the application context.
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity();
        }
        return BloodEyeApplication.getContext();
    }

    private void notifyResult(boolean ok, int target) {
        if (shareResultCallback != null) {
            shareResultCallback.onShareResult(ok, target);
        }
    }

    private static String packageOf(int target) {
        // Builds the channel map on first use if preInit has not run.
        if (ShareResUtil.resDataMap.isEmpty()) {
            ShareResUtil.buildShareResMap();
        }
        ShareResUtil.ShareResData res = ShareResUtil.resDataMap.get(target);
        return res == null ? null : res.packageName;
    }

    private static String channelName(int target) {
        if (ShareResUtil.resDataMap.isEmpty()) {
            ShareResUtil.buildShareResMap();
        }
        ShareResUtil.ShareResData res = ShareResUtil.resDataMap.get(target);
        Context context = BloodEyeApplication.getContext();
        if (res == null || res.nameResId == 0 || context == null) {
            // An unknown channel, a missing name resource or no context gives the id as text, e.g.
            // "29".
            return String.valueOf(target);
        }
        return context.getString(res.nameResId);
    }

    private static boolean isInstalled(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static String appendParam(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            // An empty or null URL comes back unchanged, with no parameters added.
            return url;
        }
        // appendQueryParameter encodes the value and adds it after any existing query.
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }
}
