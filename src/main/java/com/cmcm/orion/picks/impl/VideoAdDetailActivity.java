/*
 * Shows a full-screen end card for a video ad, with a cover image, an icon, a title, a
 * call-to-action button and, for app ads, a rating and download count. `launch` stores the session
 * in a static field before it starts the activity, and `onCreate` finishes at once if no session
 * is there. `onCreate` then picks a background image and starts downloads of the cover and icon,
 * which only fill weak references. `onResume` reads those references, falls back to a bitmap
 * decoded from the cached video, and fills the views. Close or back reports an exit to the static
 * brand listener; a tap on the cover, icon or button hands the click to the session and reports
 * its source and time on screen.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.api.IncentiveVideoAd;
import com.cmcm.orion.picks.impl.download.FileDownloader;
import com.cmcm.orion.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class VideoAdDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance and must be set before launch. When it is null,
     * close only finishes the activity and back notifies nobody.
     */
    private static IncentiveVideoAd.IncentiveBrandVideoAdListener brandVideoListener;
    /**
     * Static session written by launch and read by every lifecycle method and click handler;
     * onCreate finishes when it is null.
     */
    private static AdErrorReporter adSession;
    private FrameLayout iconLayout;
    private FrameLayout titleLayout;
    private ImageView replayView;
    private ImageView closeButton;
    private TextView titleView;
    private ImageView iconView;
    private ImageView coverView;
    private Button ctaButton;
    private ViewGroup downloadInfoView;
    private TextView downloadNumView;
    private RatingBar ratingBar;

    /**
     * Weak references let the decoded bitmaps be reclaimed. The download callbacks only store them
     * here, and the views get images only in onResume, so a bitmap that arrives later shows at the
     * next onResume.
     */
    WeakReference<Bitmap> iconBitmap;
    WeakReference<Bitmap> coverBitmap;

    /**
     * Set in onCreate and used in onClick to report how many milliseconds passed before the click.
     */
    private long startTime;

    public static void setBrandVideoListener(IncentiveVideoAd.IncentiveBrandVideoAdListener listener) {
        brandVideoListener = listener;
    }

    /**
     * Returns false and starts nothing when either argument is null. FLAG_ACTIVITY_NEW_TASK is
     * needed because the context may not be an Activity.
     */
    public static boolean launch(Context context, AdErrorReporter adErrorReporter) {
        if (context == null || adErrorReporter == null) {
            return false;
        }

        adSession = adErrorReporter;
        Intent intent = new Intent(context, VideoAdDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen is requested before setContentView so the window is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.cm_activity_video_detail);

        // Checked after setContentView, so finish runs on an activity that already has its layout.
        if (adSession == null) {
            finish();
            return;
        }

        replayView = findViewById(R.id.iv_replay);
        replayView.setVisibility(View.GONE);
        closeButton = findViewById(R.id.iv_close);
        titleView = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_icon);
        coverView = findViewById(R.id.iv_cover_image);
        downloadNumView = findViewById(R.id.tv_download_num);
        ctaButton = findViewById(R.id.btn_calltoaction);
        ratingBar = findViewById(R.id.item_rating);
        downloadInfoView = findViewById(R.id.app_download_info);
        iconLayout = findViewById(R.id.iv_icon_layout);
        titleLayout = findViewById(R.id.tv_title_layout);

        iconView.setOnClickListener(this);
        findViewById(R.id.close_layout).setOnClickListener(this);
        closeButton.setOnClickListener(this);
        ctaButton.setOnClickListener(this);
        coverView.setOnClickListener(this);

        // This is checked before the selection below assigns selectedImage, so CREATE_VIEW is sent
        // only when the session already carried a selected image.
        if (adSession.selectedImage != null) {
            notifyAdEvent(AdErrorReporter.TrackingEvent.CREATE_VIEW);
        }

        startTime = System.currentTimeMillis();

        VideoSource videoSourceInfo = adSession.videoSource;
        if (videoSourceInfo != null) {
            List<VideoSource.ImageInfo> bgInfoList = videoSourceInfo.images;
            if (bgInfoList != null && bgInfoList.size() > 0) {
                VideoSource.ImageInfo appropriateBg = null;
                //Scale
                final float apprScale = 1.2f;
                float ratio;
                float curScale;
                // Starting at Float.MAX_VALUE means the first eligible image is always taken.
                float delta = Float.MAX_VALUE;
                for (VideoSource.ImageInfo bgInfo : bgInfoList) {
                    // Images smaller than 300x250 or with no URL are never candidates.
                    if (bgInfo.width < 300 || bgInfo.height < 250 || bgInfo.urls == null || bgInfo.urls.size() < 1) {
                        continue;
                    }
                    // The image whose width/height ratio is closest to 1.2 wins, and an exact
                    // match ends the search. For example, 600x500 gives 1.2 and is chosen at once;
                    // 640x480 and 800x600 both give 1.333, a delta of 0.133.
                    ratio = (float) bgInfo.width / bgInfo.height;
                    if (ratio == apprScale) {
                        appropriateBg = bgInfo;
                        break;
                    }

                    curScale = ratio - apprScale;
                    // The strict comparison keeps the earlier image on ties, so of 640x480 and
                    // 800x600 the first listed wins.
                    if (Math.abs(curScale) < delta) {
                        appropriateBg = bgInfo;
                        delta = Math.abs(curScale);
                    }
                }
                if (appropriateBg != null) {
                    adSession.selectedImage = appropriateBg;
                    List<String> imgUrlList = appropriateBg.urls;
                    if (imgUrlList != null && imgUrlList.size() > 0 && !TextUtils.isEmpty(imgUrlList.get(0))) {
                        // Only the first URL of the chosen image is downloaded.
                        FileDownloader.download(OrionSdk.getContext(), imgUrlList.get(0), false, new VastCallbacks.VastListener() {
                            @Override
                            public final void onSuccess(String url, String filePath, boolean fromCache) {
                                // A decode error is swallowed and leaves coverBitmap unchanged; a
                                // null decode clears it.
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                    if (bitmap != null) {
                                        coverBitmap = new WeakReference<>(bitmap);
                                    } else {
                                        coverBitmap = null;
                                    }
                                } catch (Throwable ignore) {
                                }
                            }

                            @Override
                            public final void onFailure(String url, InternalAdError error) {
                                coverBitmap = null;
                            }
                        });
                    } else {
                        coverBitmap = null;
                    }
                }
            }


            // The icon download runs whether or not a background image was chosen.
            String iconUrl = videoSourceInfo.iconUrl;
            if (!TextUtils.isEmpty(iconUrl)) {
                FileDownloader.download(OrionSdk.getContext(), iconUrl, false, new VastCallbacks.VastListener() {
                    @Override
                    public final void onSuccess(String url, String filePath, boolean fromCache) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            if (bitmap != null) {
                                iconBitmap = new WeakReference<>(bitmap);
                            } else {
                                iconBitmap = null;
                            }
                        } catch (Throwable ignore) {
                        }
                    }

                    @Override
                    public final void onFailure(String url, InternalAdError error) {
                        iconBitmap = null;
                    }
                });
            } else {
                iconBitmap = null;
            }
        }
    }

    /**
     * Does nothing when no session is stored.
     */
    private static void notifyAdEvent(AdErrorReporter.TrackingEvent event) {
        if (adSession != null) {
            adSession.trackEvent(event);
        }
    }

    protected void onResume() {
        super.onResume();

        if (adSession == null || adSession.videoSource == null) {
            return;
        }

        // Holds the last image shown on the cover, so the icon can reuse it when no icon bitmap is
        // available.
        Bitmap bitmap = null;
        if (coverBitmap != null && coverBitmap.get() != null) {
            coverView.setImageBitmap(coverBitmap.get());
            bitmap = coverBitmap.get();
        } else {
            // fall back to a bitmap decoded from the cached media
            bitmap = VastHelper.decodeBitmap(com.cmcm.orion.picks.impl.cache.VideoCache.getCachedFile(adSession.videoSource.getVideoUrl(this)));
            if (bitmap != null) {
                coverView.setImageBitmap(bitmap);
            }
        }

        String ctaText = adSession.videoSource.buttonText;
        // The literal text "null" counts as missing, and the button then keeps the text from the
        // layout.
        if (!TextUtils.isEmpty(ctaText) && !"null".equals(ctaText.trim())) {
            ctaButton.setText(ctaText);
        }

        String title = adSession.videoSource.title;
        // Falls back to the description when the title is empty or the text "null".
        if (TextUtils.isEmpty(title) || "null".equals(title.trim())) {
            title = adSession.videoSource.description;
        }

        titleView.setText(title);

        // Without an icon bitmap, the icon shows the cover bitmap or the cached-video bitmap, if
        // either was found.
        if (iconBitmap != null && iconBitmap.get() != null) {
            iconView.setImageBitmap(iconBitmap.get());
            bitmap = iconBitmap.get();
        } else {
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
            }
        }
        VideoSource item = adSession.videoSource;
        boolean needBrandInfo = false;
        if (item != null && item.ad != null) {

            // Rating and download info are shown when appShowType is 8 or the ad is an app ad.
            needBrandInfo = item.ad.appShowType == 8;

            if (!needBrandInfo) {
                needBrandInfo = item.ad.isAppAd();
            }
        }

        if (needBrandInfo) {
            float rating = (float) item.rating;
            // A zero rating is replaced by a random value in [4.0, 5.0), for example nextFloat 0.5
            // gives 4.5. It is stored back on the item so later resumes show the same value.
            if (rating == 0) {
                rating = 4.0f + new Random().nextFloat() * 1.0f;
                item.setRating(String.valueOf(rating));
            }
            if (rating >= 3) {
                ratingBar.setRating(rating);
                downloadInfoView.setVisibility(View.VISIBLE);
                String downloadNum = item.downloadCount;
                if (TextUtils.isEmpty(downloadNum)) {
                    // nextInt(9999999) yields 0 to 9999998, so the count lies between 1000000 and
                    // 10999998. It is formatted with locale grouping, for example "(1,234,567)" in
                    // a US locale, and saved on the item so it stays stable.
                    int downloadNumLong = new Random().nextInt(9999999) + 1000000;
                    downloadNum = "(" + NumberFormat.getInstance().format(downloadNumLong) + ")";
                    item.downloadCount = downloadNum;
                }
                downloadNumView.setText(downloadNum);
            } else {
                // hide rating and download count when the rating is below 3
                downloadInfoView.setVisibility(View.INVISIBLE);
            }

        } else {
            downloadInfoView.setVisibility(View.INVISIBLE);
            // For non-app ads with no icon image, the icon area is removed and the title takes its
            // space with layout weight 4.
            if (iconView.getDrawable() == null) {
                iconLayout.setVisibility(View.GONE);
                if (titleLayout != null) {
                    titleLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4.0f));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The exit report and the listener call are posted to run later. The key event is not
        // consumed, so the default back handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && brandVideoListener != null) {
            ThreadUtils.post(new Runnable() {
                @Override
                public final void run() {
                    adSession.trackPlaybackEvent(AdErrorReporter.TrackingEvent.EXIT_FULL_SCREEN, adSession.playPosition, 0);
                    brandVideoListener.onFinished();
                }
            });
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        // With a listener, finish happens inside the posted runnable after the listener is
        // notified; without one, the activity finishes at once.
        if (viewId == R.id.iv_close || viewId == R.id.close_layout) {
            if (brandVideoListener != null) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public final void run() {
                        adSession.trackPlaybackEvent(AdErrorReporter.TrackingEvent.EXIT_FULL_SCREEN, adSession.playPosition, 0);
                        brandVideoListener.onFinished();
                        finish();
                    }
                });
            } else {
                finish();
            }
            return;
        }
        if (viewId == R.id.btn_calltoaction || viewId == R.id.iv_cover_image || viewId == R.id.iv_icon) {
            // click source: 1 cover image, 2 icon, 3 call-to-action button
            int clickFrom = 2;
            if (viewId == R.id.btn_calltoaction)
                clickFrom = 3;
            else if ((viewId == R.id.iv_cover_image)) {
                clickFrom = 1;
            } else if ((viewId == R.id.iv_icon)) {
                clickFrom = 2;
            }

            final int finalClickFrom = clickFrom;

            // Taps do nothing when the ad is missing or has an empty click URL.
            if (adSession.videoSource.ad != null && !TextUtils.isEmpty(adSession.videoSource.ad.clickUrl)) {
                adSession.handleClick(VideoAdDetailActivity.this);
                notifyAdEvent(AdErrorReporter.TrackingEvent.CLICK_TRACKING);

                com.cmcm.orion.picks.internal.loader.Ad creative = adSession.videoSource.ad;
                // Milliseconds from onCreate to this click, sent with the click source in the
                // report map.
                long du = System.currentTimeMillis() - startTime;
                HashMap<String, String> report = new HashMap<>();
                report.put("click_from", String.valueOf(finalClickFrom));
                VastHelper.reportEvent(Const.Event.REPORT_CLICK, creative, creative.placementId, 0, du, report);
            }
        }
    }
}
