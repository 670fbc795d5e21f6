/*
 * Binds a received video message row, and every row it binds shows the same avatar, badge and
 * profile target, since those come from the item's own fields. The video thumbnail, feed id, coc
 * badge and timestamp come from the PrivateChatMsg at the given position. createViewHolder
 * inflates the layout into a ReceiveVideoHolder, which looks up its child views and builds its
 * image options once. bindViewHolder then writes both the shown and the hidden state of each view,
 * so a recycled holder keeps nothing from an earlier row. Avatar taps start AnchorAct and post an
 * EventBus event; thumbnail taps go to the inherited video click listener.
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
import android.widget.TextView;

import com.cmcm.cmlive.activity.dialog.VideoForwardDialog;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.privatemessage.presenter.PrivateChatPresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.view.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ReceiveVideoItem extends BaseItem {
    public String headUrl;
    public String userId;
    public boolean verified;

    public ReceiveVideoItem(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_chat_receive_video, parent, false);
        // Stores this item on the row view under R.id.item_id, so the item can be found again from
        // the view alone.
        root.setTag(R.id.item_id, this);
        return new ReceiveVideoHolder(root);
    }

    @Override public final void bindViewHolder(RecyclerView.ViewHolder holder, final int pos, List<PrivateChatMsg> data) {
        // An out-of-range position returns before data.get, leaving the holder as it was.
        if (pos >= data.size()) {
            return;
        }
        if (holder instanceof ReceiveVideoHolder) {
            final ReceiveVideoHolder realHolder = (ReceiveVideoHolder)holder;
            final String url = headUrl;
            realHolder.headImage.loadImage(url, R.drawable.default_icon);
            // Maps the boolean onto the int badge type the view takes: 21 when verified, -1 when
            // not.
            int verifiedId = verified ? 21 : -1;
            realHolder.headImage.setVirefiedType(verifiedId);

            String content = data.get(pos).content;
            // parseVideoContent may return null; both the capture URL and the feed id then fall
            // back to null, and the placeholder branch below runs.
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
            // The feed id rides on the thumbnail's tag, and that view is what onVideoClick
            // receives. Clearing the tag to null stops a recycled row from keeping the previous
            // message's id.
            if(!TextUtils.isEmpty(feedId)){
                realHolder.videoPic.setTag(feedId);
            }else{
                realHolder.videoPic.setTag(null);
            }

            int cocType = data.get(pos).cocType;
            int cocStatus = data.get(pos).cocStatus;
            String cocCountStr = data.get(pos).coc;
            // A badge needs a non-empty coc other than "0". Example: coc "15", cocType 1,
            // cocStatus 0 shows chat_coc_send at full opacity. cocType 2 hides the badge, and
            // cocType 0 or 3 shows chat_coc_received.
            if (!TextUtils.isEmpty(cocCountStr) && !"0".equalsIgnoreCase(cocCountStr)) {
                if (cocType == 2) {
                    realHolder.setCocVisibility(View.GONE);
                } else {
                    realHolder.setCocVisibility(View.VISIBLE);
                    String typeText;
                    if (cocType == 1) {
                        typeText = realHolder.cocReceiveText.getContext().getString(R.string.chat_coc_send);
                    } else {
                        typeText = realHolder.cocReceiveText.getContext().getString(R.string.chat_coc_received);
                    }

                    String statusText = typeText;
                    // Expired status 1 replaces the type text and halves the badge's opacity. The
                    // else branch restores full opacity so a recycled row isn't left dimmed.
                    if (cocStatus == 1) {
                        statusText = realHolder.cocReceiveText.getContext().getString(R.string.chat_coc_expired);
                        realHolder.cocStatusLayout.setAlpha(0.5f);
                    } else {
                        realHolder.cocStatusLayout.setAlpha(1f);
                    }

                    realHolder.cocStatusText.setText(statusText);
                    realHolder.cocReceiveText.setText(cocCountStr);
                }
            } else {
                realHolder.setCocVisibility(View.GONE);
            }

            // uid is captured at bind time, so a later change to userId reaches this row only when
            // it is rebound.
            final String uid = userId;
            realHolder.headImage.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // With an empty id the tap does nothing: no screen starts and no event is
                    // posted.
                    if (TextUtils.isEmpty(uid)) {
                        return;
                    }
                    AnchorAct.start(realHolder.headImage.getContext(), uid, null, 27);
                    PrivateChatPresenter.ReportChatActionEvent event = new PrivateChatPresenter.ReportChatActionEvent();
                    event.action = 6;
                    EventBus.getDefault().post(event);
                }
            });
            PrivateChatMsg chatMsg = data.get(pos);
            if (chatMsg.showTime) {
                // onLineTime times 1000L gives milliseconds, formatted relative to now. The long
                // literal keeps the product in long arithmetic, so 2,000,000,000 × 1000 can't wrap
                // as int math would.
                realHolder.updateTime(View.VISIBLE, DateUtil.formatRelativeDate(chatMsg.onLineTime * 1000L, System.currentTimeMillis()));
            } else {
                realHolder.updateTime(View.GONE, "");
            }

            // Read once per bind; a listener set on the item later takes effect here only on the
            // next bind.
            final VideoClickListener videoClickListener = ReceiveVideoItem.this.videoClickListener;
            realHolder.videoPic.setOnClickListener(new View.OnClickListener() {//设置图片的点击事件
                @Override
                public void onClick(View v) {
                    if (videoClickListener != null) {
                        videoClickListener.onVideoClick(realHolder.videoPic);
                    }
                }
            });
        }
    }

    public static class ReceiveVideoHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        RoundImageView headImage;
        ImageView videoPic;
        TextView cocReceiveText;
        TextView cocStatusText;
        LinearLayout cocStatusLayout;
        com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

        public ReceiveVideoHolder(View itemView) {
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

            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            headImage = (RoundImageView)itemView.findViewById(R.id.iv_receive_head);
            videoPic = (ImageView)itemView.findViewById(R.id.video_pic);
            cocReceiveText = (TextView) itemView.findViewById(R.id.tv_coc_receive);
            cocStatusText = (TextView) itemView.findViewById(R.id.tv_coc_status);
            cocStatusLayout = (LinearLayout) itemView.findViewById(R.id.ll_coc_account_status);
        }

        private void setTimeText(String time) {
            timeText.setText(time);
        }

        /**
         * Text is written only when the label is visible; a hidden label keeps stale text that
         * nobody sees.
         */
        final void updateTime(int visibility, String time) {
            timeText.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                setTimeText(time);
            }
        }

        final void setCocVisibility(int visibility) {
            cocStatusLayout.setVisibility(visibility);
        }
    }
}
