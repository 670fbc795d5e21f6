/*
 * Binds a sent video message row, joining the thumbnail handling of the received video row to the
 * delivery state, coc badge and resend handling of the sent text row. createViewHolder builds a
 * SendVideoHolder that keeps the row's views and one set of image options. bindViewHolder parses
 * the message content into a capture URL and a feed id, then loads the thumbnail or a placeholder.
 * It then sets the status, badge, click handlers and time. A bind that passes its checks writes
 * both the shown and hidden state of each view because holders are recycled. Tapping the failed
 * icon switches to the sending state and passes the position and message to the resend callback.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.cmlive.activity.dialog.VideoForwardDialog;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class SendVideoItem extends BaseItem {
    private SendTextItem.KeyBoardListener keyBoardListener;
    /**
     * Copied into each row at bind time, so a later assignment reaches a row only when it is
     * rebound.
     */
    public SendVideoItem.VideoReClickListener reClickListener;

    public SendVideoItem(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_chat_send_video, parent, false);
        // Stores this item on the row view under R.id.item_id, so the item can be found again from
        // the view alone.
        root.setTag(R.id.item_id, this);
        // The holder receives the item's context together with the inflated root.
        return new SendVideoHolder(root,context);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, final int pos, List<PrivateChatMsg> data) {
        // Both bounds are checked here, and a null message also ends the bind; either way the
        // holder keeps its previous contents.
        if (pos < 0 || pos >= data.size()) return;

        if (holder instanceof SendVideoHolder) {
            final SendVideoHolder realHolder = (SendVideoHolder)holder;
            PrivateChatMsg msg = data.get(pos);
            if (msg == null) return;

            String content = data.get(pos).content;
            // parseVideoContent may return null; both fields then fall back to null and the
            // placeholder branch runs.
            VideoForwardDialog.VideoContent videoContents = parseVideoContent(content);
            String captureUrl = videoContents == null ? null : videoContents.capture_url;
            String feedId = videoContents == null ? null : videoContents.feed_id;
            if(!TextUtils.isEmpty(captureUrl)){
                ImageLoader imageLoader = ImageLoader.getInstance();
                // The false argument tells Universal Image Loader not to measure the view's actual
                // size when it decodes.
                ImageViewAware imageViewAware = new ImageViewAware(realHolder.videoPic, false);
                // 加载图片
                imageLoader.displayImage(captureUrl,imageViewAware,realHolder.imageOptions);
            }else{
                realHolder.videoPic.setImageResource(R.drawable.send_video_img_bg);
            }
            // The feed id travels on the thumbnail's tag. Setting it to null otherwise stops a
            // recycled row from keeping the previous message's id.
            if(!TextUtils.isEmpty(feedId)){
                realHolder.videoPic.setTag(feedId);
            } else {
                realHolder.videoPic.setTag(null);
            }
            // msgStatus decides which of the spinner, the read label and the failed icon is shown.
            realHolder.updateSendStatus(data.get(pos).msgStatus);

            int cocType = data.get(pos).cocType;
            int cocStatus = data.get(pos).cocStatus;
            String cocCountStr = data.get(pos).coc;
            // Sent rows show a badge only for coc types 1 and 3, with a non-empty coc other than
            // "0". Example: coc "20", cocType 1, cocStatus 0 shows chat_coc_send at full opacity.
            // With cocStatus 1 it shows chat_coc_expired at 0.5 alpha, and cocType 2 hides the
            // badge.
            if (!TextUtils.isEmpty(cocCountStr) && !"0".equalsIgnoreCase(cocCountStr)) {
                if (cocType == 1 || cocType == 3) {
                    realHolder.setCocVisibility(View.VISIBLE);
                    String typeText;
                    if (cocType == 1) {
                        typeText = realHolder.cocSpentText.getContext().getString(R.string.chat_coc_send);
                    } else {
                        typeText = realHolder.cocSpentText.getContext().getString(R.string.chat_coc_received);
                    }

                    String statusText = typeText;
                    // Expired status dims the badge. The else branch resets alpha so a recycled
                    // holder doesn't stay at half opacity.
                    if (cocStatus == 1) {
                        statusText = realHolder.cocSpentText.getContext().getString(R.string.chat_coc_expired);
                        realHolder.cocStatusLayout.setAlpha(0.5f);
                    } else {
                        realHolder.cocStatusLayout.setAlpha(1f);
                    }

                    realHolder.cocStatusText.setText(statusText);
                    realHolder.cocSpentText.setText(cocCountStr);
                } else {
                    realHolder.setCocVisibility(View.GONE);
                }
            } else {
                realHolder.setCocVisibility(View.GONE);
            }

            final SendTextItem.KeyBoardListener keyBoardListener = SendVideoItem.this.keyBoardListener;
            realHolder.videoPic.setOnClickListener(new View.OnClickListener() {//弹起键盘事件
                @Override
                public void onClick(View v) {
                    if (keyBoardListener != null) {
                        keyBoardListener.onKeyBoardRequest();
                    }
                }
            });

            // Read once per bind. onVideoClick receives the thumbnail view, whose tag holds the
            // feed id or null.
            final VideoClickListener videoClickListener = SendVideoItem.this.videoClickListener;
            realHolder.videoPic.setOnClickListener(new View.OnClickListener() {//设置图片的点击事件
                @Override
                public void onClick(View v) {
                    if (videoClickListener != null) {
                        videoClickListener.onVideoClick(realHolder.videoPic);
                    }
                }
            });

            // pos and msg1 are fixed at bind time, so the callback gets these values even if the
            // list changes before the tap.
            final PrivateChatMsg msg1 = data.get(pos);
            final VideoReClickListener reClickListener1 = this.reClickListener;
            realHolder.failedIcon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // With no callback set, the tap is ignored and the failed icon stays visible.
                    if (reClickListener1 == null) return;
                    // Showing the sending state first hides the failed icon, which prevents a
                    // second tap until the status changes.
                    realHolder.updateSendStatus(0);
                    reClickListener1.onResend(pos, msg1);
                }
            });
            PrivateChatMsg chatMsg = data.get(pos);
            if (chatMsg.showTime) {
                // Seconds times 1000L gives milliseconds in long arithmetic, formatted relative to
                // the current time.
                realHolder.updateTime(View.VISIBLE, DateUtil.formatRelativeDate(chatMsg.onLineTime * 1000L, System.currentTimeMillis()));
            } else {
                realHolder.updateTime(View.GONE, "");
            }
        }
    }

    /**
     * Called with the list index and message of a failed video row whose resend icon was tapped.
     */
    public interface VideoReClickListener {
        public void onResend(int index, PrivateChatMsg model);
    }

    public interface KeyBoardListener {
    }

    /**
     * Keeps the row's views and its image options, built once per holder rather than per bind.
     */
    public static class SendVideoHolder extends RecyclerView.ViewHolder {
        private Context context;
        private TextView timeText;
        ImageView videoPic;
        private TextView readStatusText;
        ImageView failedIcon;
        private ProgressBar loadingBar;
        public  com.nostra13.universalimageloader.core.DisplayImageOptions  imageOptions;
        TextView cocSpentText;
        TextView cocStatusText;
        LinearLayout cocStatusLayout;

        public SendVideoHolder(View itemView, Context context) {
            super(itemView);
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            // One placeholder covers loading, an empty URI and failure, and it matches the image
            // shown when there is no capture URL.
            builder.showImageOnLoading(R.drawable.send_video_img_bg);
            builder.showImageForEmptyUri(R.drawable.send_video_img_bg);
            builder.showImageOnFail(R.drawable.send_video_img_bg);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            imageOptions = builder.build();

            this.context = context;
            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            videoPic = (ImageView)itemView.findViewById(R.id.video_pic);
            readStatusText = (TextView)itemView.findViewById(R.id.tv_read_status);
            failedIcon = (ImageView)itemView.findViewById(R.id.iv_send_failed);
            loadingBar = (ProgressBar)itemView.findViewById(R.id.pb_loading);
            cocSpentText = (TextView) itemView.findViewById(R.id.tv_coc_spent);
            cocStatusText = (TextView) itemView.findViewById(R.id.tv_coc_status);
            cocStatusLayout = (LinearLayout) itemView.findViewById(R.id.ll_coc_account_status);
        }

        private void setTimeText(String time) {
            timeText.setText(time);
        }

        final void updateTime(int visibility, String time) {
            timeText.setVisibility(visibility);
            // Text is written only when the label is visible; a hidden label keeps stale text that
            // nobody sees.
            if (visibility == View.VISIBLE) {
                setTimeText(time);
            }
        }

        final void setCocVisibility(int visibility) {
            cocStatusLayout.setVisibility(visibility);
        }

        // 0: sending, 1: unread, 2: read, 3 and others: failed
        final void updateSendStatus(int status) {
            // Each branch sets all three indicators, so no earlier state leaves its view showing,
            // and only states 1 and 2 write the label text. Example: status 0 shows only the
            // spinner, and status 5 falls to default and shows the failed icon.
            switch (status) {
                case 0:
                    loadingBar.setVisibility(View.VISIBLE);
                    readStatusText.setVisibility(View.GONE);
                    failedIcon.setVisibility(View.GONE);
                    break;

                case 1:
                    readStatusText.setText(readStatusText.getContext().getResources().getString(R.string.chat_send_unread));
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.VISIBLE);
                    failedIcon.setVisibility(View.GONE);
                    break;

                case 2:
                    readStatusText.setText(readStatusText.getContext().getResources().getString(R.string.chat_send_read));
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.VISIBLE);
                    failedIcon.setVisibility(View.GONE);
                    break;

                case 3:
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.GONE);
                    failedIcon.setVisibility(View.VISIBLE);
                    break;

                default:
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.GONE);
                    failedIcon.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
