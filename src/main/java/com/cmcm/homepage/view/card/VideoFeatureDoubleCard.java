/*
 * Lays out a row of two video tiles from one CardDataBO: videos[0] goes into the left half and
 * videos[1] into the right half. A half whose video is missing is left invisible. A video with
 * status 3 shows only its capture image, played as a GIF when the URL ends in "gif", and opens a
 * page through GotoUtil when tapped. Any other video shows the full detail overlay and reports
 * taps to videoCardListener. One tile view is reused for both kinds, so each binder sets the
 * visibility of every overlay it touches.
 */
package com.cmcm.homepage.view.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.io.FileUtils;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.OperationGotoAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.HomePageDataMgr.DataType;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.GotoUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;
import com.cmcm.view.ListAnimImageView.UrlData;
import com.cmcm.view.LowMemImageView;
import com.felipecsl.gifimageview.library.GifImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

public class VideoFeatureDoubleCard extends BaseCard implements View.OnClickListener {
    /**
     * Finds both halves once, sizes them, and stores itself as the root's plain tag, which
     * bindViewHolder reads back to reach the halves.
     */
    public static class VideoFeatureDoubleCardHolder extends RecyclerView.ViewHolder {
        private final View leftView;
        private final View rightView;

        public VideoFeatureDoubleCardHolder(View itemView) {
            super(itemView);
            leftView = itemView.findViewById(R.id.item_left);
            setHalfWidthHeight(leftView);
            rightView = itemView.findViewById(R.id.item_right);
            setHalfWidthHeight(rightView);
            itemView.setTag(this);
        }

        /**
         * Only the height is changed: half the screen width after 15 dp of spacing, scaled by
         * 1.33. On a 1080 px screen at density 3, 15 dp is 45 px, (1080 - 45) / 2 is 517 by
         * integer division, and (517 + 0.5) * 1.33 truncates to 688. A view with no params first
         * gets MATCH_PARENT by WRAP_CONTENT.
         */
        private static void setHalfWidthHeight(View view) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.height = (int)(((DimenUtils.getScreenWidth() - DimenUtils.dpToPx(14 + 1)) / 2
                    + 0.5f) * 1.33f);
            view.setLayoutParams(lp);
        }

    }

    public OnVideoCardListener videoCardListener;

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String index) {
        View view = LayoutInflater.from(context).inflate(R.layout.feature_item_video_double_column, parent, false);
        view.setTag(R.id.card_id, this);
        return new VideoFeatureDoubleCardHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String index) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        int size = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).size();
        // Positions outside the card list return without binding, as in the single-column card.
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(DataType.HOME_PAGE, index).get(position);
        // The bound card is kept in the cardData field and is overwritten on every bind.
        cardData = cardDataBO;
        // Binding stops unless the root's plain tag is this card's holder, which createViewHolder
        // ensures for views it inflated.
        Object tag = holder.itemView.getTag();
        if (tag == null) {
            return;
        }
        if (!(tag instanceof VideoFeatureDoubleCardHolder)) {
            return;
        }
        VideoFeatureDoubleCardHolder fHolder = (VideoFeatureDoubleCardHolder)tag;
        // A missing video leaves its half INVISIBLE rather than GONE, so it keeps its space in the
        // layout; a card with one video fills only the left tile.
        if (cardDataBO.videos.size() > 0) {
            fHolder.leftView.setVisibility(View.VISIBLE);
            bindCard(fHolder.leftView, cardDataBO, 0, context);
        } else {
            fHolder.leftView.setVisibility(View.INVISIBLE);
        }
        if (cardDataBO.videos.size() > 1) {
            fHolder.rightView.setVisibility(View.VISIBLE);
            bindCard(fHolder.rightView, cardDataBO, 1, context);
        } else {
            fHolder.rightView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, String index, Context context ) {
        return null;
    }

    /**
     * info and view are final because the click listener captures them. A new listener replaces
     * the old one on each bind, so a recycled tile always acts on its current video.
     */
    private void bindCard(final View view, CardDataBO cardDataBO, int position, final Context context) {
        final VideoDataInfo info = cardDataBO.videos.get(position);
        if (info.status == 3) {
            bindCaptureItem(view, info, position);
        } else {
            bindDetailItem(view, info, position);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.status == 3) {
                    // Opening a page needs an Activity; with any other context, a tap on a
                    // status-3 tile does nothing.
                    if (context instanceof Activity) {
                        GotoUtil.getInstance();
                        GotoUtil.openPage((Activity)context, new OperationGotoAdapter
                                        (info), GotoUtil.fromVideoInfo(info));
                    }
                } else {
                    // Other tiles report the video, the tile's current capture bitmap and the
                    // video's position in the HOME_PAGE list under the fixed index "1".
                    ListAnimImageView listAnimImageView = (ListAnimImageView) view.findViewById(R.id.img_video_shot);
                    Bitmap b = listAnimImageView.getCapture();
                    int pos = HomePageDataMgr.getInstance().indexOfVideo(DataType.HOME_PAGE,
                            "1", info);
                    if (videoCardListener != null) {
                        videoCardListener.onVideoSelected(info, b, pos);
                    }
                }
            }
        });
    }

    /**
     * Fills a tile in detail mode. It re-shows the overlay views that bindCaptureItem hides,
     * because the same tile may have shown a status-3 video before.
     */
    private void bindDetailItem(View view, VideoDataInfo info, int position) {
        ListAnimImageView imgVideoShot = (ListAnimImageView)
                view.findViewById(R.id.img_video_shot);
        GifImageView gifView = (GifImageView) view.findViewById(R.id.gif_view);
        View liveTagView = view.findViewById(R.id.live_tag);
        view.findViewById(R.id.eye_icon);
        TextView videoReviewNumTv = (TextView)view.findViewById(R.id.video_review_num_tv);
        ImageView verifyImg = (ImageView)view.findViewById(R.id.verify_img);
        TextView nameTv = (TextView)view.findViewById(R.id.user_name_tv);
        TextView titleTv = (TextView)view.findViewById(R.id.video_desc_tv);
        LowMemImageView img_join_voice = (LowMemImageView) view
                .findViewById(R.id.img_join_voice);
        View watchLayout = view.findViewById(R.id.watch_person_layout);
        View bottomLayout = view.findViewById(R.id.bottom_layout);
        ImageView ivShortVideoAc = (ImageView) view.findViewById(R.id.iv_short_video_ac);
        if (info.is_vidcon > 0) {
            ivShortVideoAc.setVisibility(View.VISIBLE);
        } else {
            ivShortVideoAc.setVisibility(View.GONE);
        }

        final ImageView hotLabelImg = (ImageView) view.findViewById(R.id.hot_label_img);
        if (TextUtils.isEmpty(info.hotLabelIcon)) {
            hotLabelImg.setVisibility(View.GONE);
        } else {
            hotLabelImg.setVisibility(View.VISIBLE);
            // The URL is stored as the label's tag before the asynchronous load. Both callbacks
            // drop results whose URI no longer matches it, so a recycled tile never shows an icon
            // meant for an earlier video.
            hotLabelImg.setTag(info.hotLabelIcon);
            Commons.preloadImage(info.hotLabelIcon, true, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                    if (!TextUtils.equals((String) hotLabelImg.getTag(), imageUri)) {
                        return;
                    }
                    if (loadedImage != null) {
                        // View changes are posted to the main thread because views may only be
                        // changed there. A null bitmap hides the label, as does a failed load.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hotLabelImg.setImageBitmap(loadedImage);
                            }
                        });
                    } else {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hotLabelImg.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason failReason) {
                    if (!TextUtils.equals((String) hotLabelImg.getTag(), imageUri)) {
                        return;
                    }
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hotLabelImg.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }

        // img_join_voice is shown here, but its final state is set by isRankGame further down.
        img_join_voice.setVisibility(View.VISIBLE);
        watchLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);

        if (info.isStatusDefault()) {
            liveTagView.setVisibility(View.VISIBLE);
        } else {
            liveTagView.setVisibility(View.GONE);
        }

        videoReviewNumTv.setText(String.valueOf(info.watchLivePerson));

        imgVideoShot.setVisibility(View.VISIBLE);
        // Detail tiles always use the static thumbnail and hide any GIF view left by a
        // capture-mode bind.
        gifView.setVisibility(View.GONE);
        imgVideoShot.setRetryAfterFailed(true);
        UrlData data = new UrlData();
        data.url = info.captureUrl;
        // Here position is the half index, so the left tile gets kind 1 and the right tile gets
        // kind 2.
        data.kind = position + 1;
        data.expireTime = System.currentTimeMillis();
        imgVideoShot.bindUrlData(data, new AsyncActionCallback() {

            @Override
            public void onResult(int retCode, Object obj) {
                if (retCode == 1) {
                    UrlData data = (UrlData)obj;
                    if (videoCardListener != null) {
                        videoCardListener.onUrlDataReceived(data);
                    }
                }
            }
        });

        // getVerifiedIcon returns either a drawable resource or VERIFIED_IMG_NONE; the badge is
        // shown only for a real resource.
        int verifyType = AccountInfo.getVerifiedIcon(info.user_verify_type);
        if (verifyType != AccountInfo.VERIFIED_IMG_NONE) {
            verifyImg.setVisibility(View.VISIBLE);
            verifyImg.setImageResource(verifyType);
        } else {
            verifyImg.setVisibility(View.GONE);
        }

        nameTv.setText(info.uname);

        if (TextUtils.isEmpty(info.title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(info.title);
        }

        if (info.isRankGame()) {
            img_join_voice.setVisibility(View.VISIBLE);
        } else {
            img_join_voice.setVisibility(View.GONE);
        }
    }

    /**
     * Capture-only mode first hides the live tag, join-voice icon, watch count, bottom bar and hot
     * label. It then shows the capture as either a GIF or a static image.
     */
    private void bindCaptureItem(View view, final VideoDataInfo info, int position) {
        ListAnimImageView imgVideoShot = (ListAnimImageView)
                view.findViewById(R.id.img_video_shot);
        final GifImageView gifView = (GifImageView) view.findViewById(R.id.gif_view);
        View liveTagView = view.findViewById(R.id.live_tag);
        LowMemImageView img_join_voice = (LowMemImageView) view
                .findViewById(R.id.img_join_voice);
        View watchLayout = view.findViewById(R.id.watch_person_layout);
        View bottomLayout = view.findViewById(R.id.bottom_layout);
        ImageView hotLabelImg = (ImageView) view.findViewById(R.id.hot_label_img);

        liveTagView.setVisibility(View.GONE);
        img_join_voice.setVisibility(View.GONE);
        watchLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        hotLabelImg.setVisibility(View.GONE);

        // captureUrl must be non-null here, and any URL ending in "gif" takes the GIF path. The
        // GIF is sized to half the screen width minus 1 px by 240 dp, and its URL is stored as the
        // view's tag.
        if (info.captureUrl.endsWith("gif")) {
            gifView.setVisibility(View.VISIBLE);
            imgVideoShot.setVisibility(View.GONE);
            gifView.setTag(info.captureUrl);
            gifView.displayImage(info.captureUrl
                    , (DimenUtils.getScreenWidth() / 2) - 1, DimenUtils.dpToPx(240));
            // Once the gif is cached on disk, play it from the cached bytes
            Commons.loadScaledBitmap(info.captureUrl, new ImageSize((DimenUtils.getScreenWidth()/2) -1,DimenUtils.dpToPx(240)),true, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(String imageUri, View view, final Bitmap loadedImage) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This check runs on the main thread. Playback is skipped if the tile
                            // has since switched to a static image or to another URL, which keeps
                            // recycled tiles from playing a stale GIF.
                            if (gifView.getVisibility() != View.VISIBLE
                                    || !info.captureUrl.equals(gifView.getTag())) {
                                return;
                            }
                            File cachedFile = ImageLoader.getInstance().getDiskCache().get(info.captureUrl);
                            // Plays from the bytes of ImageLoader's disk-cached file; a null read
                            // starts no playback.
                            byte[] data = FileUtils.readBytes(cachedFile);
                            if (data != null) {
                                gifView.playGif(data, "1", Integer.MAX_VALUE);
                            }
                        }
                    });
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason failReason) {
                }
            });
        } else {
            gifView.setVisibility(View.GONE);
            imgVideoShot.setVisibility(View.VISIBLE);
            imgVideoShot.setRetryAfterFailed(true);
            UrlData data = new UrlData();
            data.url = info.captureUrl;
            data.kind = position + 1;
            data.expireTime = System.currentTimeMillis();
            // No callback is passed, so static captures in capture mode never reach
            // onUrlDataReceived.
            imgVideoShot.bindUrlData(data, null);
        }

    }

    @Override
    public void onClick(View v) {
    }
}
