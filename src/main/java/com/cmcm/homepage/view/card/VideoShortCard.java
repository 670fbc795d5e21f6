/*
 * Renders a short-video cover card and shows the video's upload progress or failure over it.
 * bindViewHolder and getView look up the CardDataBO for a position and hand it to bindCard, which
 * sizes the cover, sets the upload overlay from progress and displayState, plays sticker frames
 * and wires the clicks for playback and upload retry. bindPayload updates only the overlay, using
 * a notify message. The card's fields (progress, displayState, dataKey, the inherited context,
 * frameAnimation) are shared across binds, so they reflect the most recent one.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.VideoShortFra;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.StickerDownloadManager;
import com.cmcm.view.CircularMaskView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: video short card view
 */
public class VideoShortCard extends CommentBaseCard {
    /**
     * Reused across binds: stopAnimation clears it to null and playFrames then builds a fresh one,
     * so new frames are never added to an old animation.
     */
    private AnimationDrawable frameAnimation = new AnimationDrawable();
    /**
     * The where key from the last bindViewHolder; a cover click turns it into the player's
     * short-video data key.
     */
    private String dataKey;
    /**
     * Upload percent applied on bind; only 0..100 is shown, in state 2, and states 8, 16 and 64
     * reset it to -1.
     */
    public int progress = -1;
    /**
     * Upload state read on each bind; updateUploadState handles 1, 2, 4, 8, 16, 32 and 64 and
     * leaves the overlay untouched for any other value.
     */
    public int displayState = 1;
    /**
     * Copied onto the VideoDataInfo when a cover click opens the player.
     */
    public boolean uploadVideoFlag;
    /**
     * True shows the name row and the like row; false hides both.
     */
    public boolean showPublisher;
    /**
     * Passed to the player on a cover click.
     */
    public VideoListDownloadWrapper downloadWrapper;

    /**
     * Description: holder视图对象
     */
    public static class VideoShortCardHolder extends RecyclerView.ViewHolder {
        public ImageView coverImage;
        public TextView noticeText;
        public ImageView stickerImage;
        public CircularProgress progressView;
        public CircularMaskView maskView;
        public RelativeLayout loadingLayout;
        public RelativeLayout uploadFailLayout;
        public TextView retryText;
        public TextView publisherNameText;
        public ImageView publisherImage;
        public TextView likeCountText;
        public View likeLayout;
        public View nameLayout;

        public VideoShortCardHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.video_short_image);
            stickerImage = (ImageView) view.findViewById(R.id.video_short_sticker);
            maskView = (CircularMaskView) view.findViewById(R.id.video_short_mask);
            maskView.setRadius(DimenUtils.dpToPx(5.0f));
            retryText = (TextView) view.findViewById(R.id.video_short_notic_retry);
            noticeText = (TextView) view.findViewById(R.id.video_short_notic);
            loadingLayout = (RelativeLayout) view.findViewById(R.id.video_short_loading);
            uploadFailLayout = (RelativeLayout) view.findViewById(R.id.video_short_upload_fail);
            progressView = (CircularProgress) view.findViewById(R.id.video_short_progress);
            progressView.setCircleWidth(DimenUtils.dpToPx(70.0f));
            likeCountText = (TextView) view.findViewById(R.id.like_count_tv);
            publisherNameText = (TextView) view.findViewById(R.id.short_video_publisher_name);
            publisherImage = (ImageView) view.findViewById(R.id.short_video_publisher_img);
            likeLayout = view.findViewById(R.id.like_layout);
            nameLayout = view.findViewById(R.id.name_layout);
            // Stored as the root tag so that bindCard can recover the holder from
            // convertView.getTag().
            view.setTag(this);
        }
    }

    @Override
    public final View getView(int position, View convertView, String where, Context context) {
        // Unlike bindViewHolder, this does not range-check position, so position must index the
        // card list for where, and convertView must carry a VideoShortCardHolder tag.
        CardDataBO cardDataBO = HomePageDataMgr.getInstance()
                .getCards(HomePageDataMgr.DataType.HOME_PAGE, where).get(position);
        bindCard(convertView, cardDataBO, context);
        return null;
    }

    //绑定card视图和数据
    private void bindCard(View convertView, final CardDataBO cardDataBO, Context context) {
        // The listener is told of the bind before any view is changed.
        if (listener != null) {
            listener.onCardBind(pageType, cardDataBO);
        }
        this.cardData = cardDataBO;
        final VideoShortCardHolder holder = (VideoShortCardHolder) convertView.getTag();

        int width = (DimenUtils.getScreenWidth() - DimenUtils.dpToPx(2.0f)) / 2;
        ViewGroup.LayoutParams layoutParams = holder.coverImage.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Height is 4/3 of half the screen width, truncated after adding 0.5: with a 1080px screen
        // and dpToPx(2.0f) returning 6, width is (1080-6)/2 = 537 and height is (int)(537.5 * 4/3)
        // = 716. The cover, sticker, mask and loading views all share this params object, so they
        // overlap exactly.
        layoutParams.height = (int) ((width + 0.5f) * (4 / 3f));
        holder.coverImage.setLayoutParams(layoutParams);
        holder.stickerImage.setLayoutParams(layoutParams);
        holder.maskView.setLayoutParams(layoutParams);
        holder.loadingLayout.setLayoutParams(layoutParams);

        // without network, any state but 8 is shown as the failed state 64
        int state;
        if (!NetworkUtil.isNetworkAvailable(context) && displayState != 8) {
            state = 64;
        } else {
            state = displayState;
        }
        // progress matters only when the state is 2, and only if it is within 0..100.
        updateUploadState(holder, progress, state);

        // cardDataBO.data must be a FeedBO, or this cast throws.
        final FeedBO feedBO = (FeedBO) cardDataBO.data;
        // The frames come from the global sticker manager, not from this feed, so the cover shows
        // the manager's frames whichever feed is bound.
        final ArrayList<Bitmap> bitmaps = StickerDownloadManager.getInstance().getExtraBitmaps();
        if (bitmaps != null && !bitmaps.isEmpty()) {
            stopAnimation();
            // On API 18 and above the frames play as a looping animation; below that only the
            // first frame is set as a still cover. With no frames, the cover image is left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ArrayList<Bitmap> frame = StickerDownloadManager.getInstance().getExtraBitmaps();
                playFrames(holder.coverImage, frame);
            } else {
                holder.coverImage.setImageBitmap(bitmaps.get(0));
            }
        }
        holder.stickerImage
                .setImageBitmap(StickerDownloadManager.getInstance().previewBitmap);
        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click does nothing when there are no frames; otherwise the player opens with
                // the first frame as its cover bitmap and with the current account's head image
                // and uid.
                if (bitmaps != null) {
                    if (bitmaps.size() == 0){
                        return;
                    }

                    VideoDataInfo videoDataInfo = feedBO.toVideoDataInfo();
                    videoDataInfo.uface =
                            AccountManager.getInstance().getCurrentAccount().headImgUrl;
                    videoDataInfo.userId = AccountManager.getInstance().getUid();
                    videoDataInfo.isUploadVideoFlag = uploadVideoFlag;
                    Intent intent = new Intent();
                    // The comment-like extra is fixed at 0, and 22 is passed to the player
                    // unchanged.
                    intent.putExtra("extra_dynamic_comment_like",
                            0);
                    CMVideoPlayerFragment.startShortVideo(context, intent, videoDataInfo, downloadWrapper,
                            bitmaps.get(0), 22,
                            HomePageDataMgr.getShortVideoDataKey(dataKey));
                }
            }
        });
        holder.uploadFailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts the upload and switches the overlay straight to an empty progress
                // ring, without waiting for a state update.
                ShortVideoGenerateManager.getInstance().beginUpload();
                holder.uploadFailLayout.setVisibility(View.INVISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
            }
        });

        if (showPublisher) {
            holder.nameLayout.setVisibility(View.VISIBLE);
            holder.likeLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(feedBO.userName)) {
                holder.publisherNameText.setText(feedBO.userName);
                holder.publisherNameText.setVisibility(View.VISIBLE);
            } else {
                holder.publisherNameText.setVisibility(View.GONE);
            }

            // Returns a drawable id for the badge, or VERIFIED_IMG_NONE, in which case the badge
            // is hidden.
            int nId = AccountInfo.getVerifiedIcon(feedBO.userVerifyInfo);
            if (nId != AccountInfo.VERIFIED_IMG_NONE) {
                holder.publisherImage.setImageResource(nId);
                holder.publisherImage.setVisibility(View.VISIBLE);
            } else {
                holder.publisherImage.setVisibility(View.GONE);
            }

            holder.likeCountText.setText(String.valueOf(feedBO.likeCount));

        } else {
            holder.nameLayout.setVisibility(View.GONE);
            holder.likeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Once the field is null, repeated calls do nothing.
     */
    private void stopAnimation() {
        if (frameAnimation != null) {
            frameAnimation.stop();
            frameAnimation = null;
        }
    }

    private void playFrames(ImageView videoBg, List<Bitmap> bitmapList) {
        if (frameAnimation == null) {
            frameAnimation = new AnimationDrawable();
        }
        // Integer arithmetic gives 1000/1000 = 1, so each frame lasts 120 ms and a 10-frame list
        // loops every 1.2 s.
        int duration = 1000 / 1000 * 120;
        for (int m = 0; m < bitmapList.size(); m++) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmapList.get(m));
            frameAnimation.addFrame(bitmapDrawable, duration);
        }
        // Loops until stopAnimation is called on a later bind.
        frameAnimation.setOneShot(false);
        videoBg.setImageDrawable(frameAnimation);
        frameAnimation.start();
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context,
            String where) {
        // The context is kept in the inherited field, and bindViewHolder overwrites it on each
        // bind.
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_short, parent, false);
        view.setTag(R.id.card_id, this);
        VideoShortCardHolder viewHolder = new VideoShortCardHolder(view);
        return viewHolder;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position,
            Context context, String where) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // Remembers where, so a later cover click can derive the player's data key from it.
        dataKey = where;
        this.context = context;
        List<CardDataBO> list = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, where);
        // An empty list gives max -1, so nothing is bound.
        int max = list.size() - 1;
        if (position >= 0 && position <= max) {
            CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, where).get(position);
            View convertView = viewHolder.itemView;
            bindCard(convertView, cardDataBO, context);
        }
    }

    public final void bindPayload(RecyclerView.ViewHolder viewHolder, List<Object> dataObjects) {
        // Only the first payload is read; it must be a VideoShortNotifyMessage, and its position
        // field is used as the progress value.
        if (dataObjects != null) {
            VideoShortCardHolder holder = (VideoShortCardHolder) viewHolder;
            VideoShortFra.VideoShortNotifyMessage message = (VideoShortFra.VideoShortNotifyMessage) dataObjects.get(0);
            updateUploadState(holder, message.position, message.state);
        }
    }

    /**
     * Each case sets only the views it names, so views left out keep their earlier visibility;
     * state 2 ignores progress outside 0..100 and keeps the ring's old value.
     */
    private void updateUploadState(VideoShortCardHolder holder, int notifyProgress, int state) {
        switch (state) {
            case 1:
                holder.loadingLayout.setVisibility(View.VISIBLE);
                holder.uploadFailLayout.setVisibility(View.INVISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
                break;
            case 2:
                holder.loadingLayout.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.uploadFailLayout.setVisibility(View.INVISIBLE);
                if (notifyProgress >= 0 && notifyProgress <= 100) {
                    holder.progressView.setProgress(notifyProgress);
                }
                break;
            case 4:
                holder.loadingLayout.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.uploadFailLayout.setVisibility(View.INVISIBLE);
                holder.progressView.setProgress(100);
                break;
            // Hides the whole overlay and resets progress to -1.
            case 8:
                holder.progressView.setProgress(0);
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.loadingLayout.setVisibility(View.INVISIBLE);
                holder.uploadFailLayout.setVisibility(View.INVISIBLE);
                holder.retryText.setVisibility(View.INVISIBLE);
                progress = -1;
                break;
            // 16 and 64 share the fail overlay; 64 is also what bindCard uses in place of any
            // state but 8 when there is no network.
            case 16:
            case 64:
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.uploadFailLayout.setVisibility(View.VISIBLE);
                holder.noticeText.setVisibility(View.VISIBLE);
                holder.loadingLayout.setVisibility(View.VISIBLE);
                holder.retryText.setVisibility(View.INVISIBLE);
                progress = -1;
                break;
            // Shows an empty ring with the retry text visible.
            case 32:
                holder.loadingLayout.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.uploadFailLayout.setVisibility(View.INVISIBLE);
                holder.retryText.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
                break;
            // Unknown states change nothing.
            default:
                break;
        }
    }
}
