/*
 * Feeds the private chat RecyclerView. Each message's itemType picks a BaseItem from
 * ChatItemFactory, and that item builds the view holder and later binds it; at bind time it is
 * found again through the R.id.item_id tag. The public fields hold shared peer data (avatar,
 * verified flag, uid, coc values) and listeners, and each bind copies them into the matching item.
 * The adapter also handles row callbacks: a long press on text opens a copy popup and sets
 * PrivateChatFragment.isInputLocked until the popup is dismissed, and a tap on a video opens the
 * player.
 */
package com.cmcm.privatemessage.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.popwindow.ChatCopyPop;
import com.cmcm.cmlive.activity.popwindow.CopyClickListener;
import com.cmcm.privatemessage.adapter.chatitem.BaseItem;
import com.cmcm.privatemessage.adapter.chatitem.ChatItemFactory;
import com.cmcm.privatemessage.adapter.chatitem.CocTalkAltItem;
import com.cmcm.privatemessage.adapter.chatitem.ReceiveTextItem;
import com.cmcm.privatemessage.adapter.chatitem.ReceiveVideoItem;
import com.cmcm.privatemessage.adapter.chatitem.SendTextItem;
import com.cmcm.privatemessage.adapter.chatitem.SendVideoItem;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.privatemessage.fragment.PrivateChatFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

import java.util.ArrayList;

/**
 * 私信聊天界面适配器
 */
public class PrivateChatAdapter extends RecyclerView.Adapter
        implements PopupWindow.OnDismissListener, BaseItem.LongClickListener, BaseItem.VideoClickListener {
    /**
     * Callers may change this list directly, and addMessage changes it too. getItemViewType reads
     * each entry's itemType, which ChatItemFactory maps only for the values 1 to 6.
     */
    public ArrayList<PrivateChatMsg> messages = new ArrayList<>();
    private Context context;
    private ChatCopyPop copyPop;
    public PrivateChatAdapter(Context context) {
        super();
        this.context = context;
    }

    //adapter依赖的参数
    public String receiveAvatar;
    public boolean verified;
    public String receiveUid;
    public String cocCount;
    public String cocLabel;
    public String cocUid;

    //adapter依赖的监听类
    public SendTextItem.ClickListener sendClickListener;
    public SendTextItem.KeyBoardListener keyBoardListener;
    public SendVideoItem.VideoReClickListener videoReClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view holder gets its own new BaseItem. The item tags the inflated view with itself
        // so that onBindViewHolder can reach it later.
        BaseItem item = ChatItemFactory.create(viewType, context);
        RecyclerView.ViewHolder viewHolder = item.createViewHolder(parent);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        // The tag is the item that built this holder. The checks below copy the adapter's current
        // fields into it on every bind, so a change to receiveAvatar, cocCount and the like shows
        // on the next bind of that row.
        Object tag = holder.itemView.getTag(R.id.item_id);
        //ReceiveTextItem
        if (tag instanceof ReceiveTextItem) {
            ReceiveTextItem receiveTextItem = (ReceiveTextItem)tag;
            receiveTextItem.avatarUrl = receiveAvatar;
            receiveTextItem.verified = verified;
            receiveTextItem.uid = receiveUid;
            receiveTextItem.keyBoardListener = keyBoardListener;
        }
        //SendTextItem
        if (tag instanceof SendTextItem) {
            SendTextItem sendTextItem = (SendTextItem)tag;
            sendTextItem.clickListener = sendClickListener;
            sendTextItem.keyBoardListener = keyBoardListener;
        }
        //CocTalkAltItem
        if (tag instanceof CocTalkAltItem) {
            CocTalkAltItem cocTalkAltItem = (CocTalkAltItem)tag;
            cocTalkAltItem.cocCount = cocCount;
            cocTalkAltItem.cocLabel = cocLabel;
            cocTalkAltItem.cocUid = cocUid;
        }
        if (tag instanceof SendVideoItem) {
            SendVideoItem sendVideoItem = (SendVideoItem)tag;
            sendVideoItem.reClickListener = videoReClickListener;
            sendVideoItem.setVideoClickListener(this);
        }
        if (tag instanceof ReceiveVideoItem) {
            ReceiveVideoItem receiveVideoItem = (ReceiveVideoItem)tag;
            receiveVideoItem.headUrl = receiveAvatar;
            receiveVideoItem.verified = verified;
            receiveVideoItem.userId = receiveUid;
            receiveVideoItem.setVideoClickListener(this);
        }
        // Every item gets this adapter as its long-click listener and then fills the holder from
        // the shared messages list at this position.
        if (tag != null && tag instanceof BaseItem) {
            BaseItem item = (BaseItem)tag;
            item.setLongClickListener(this);
            item.bindViewHolder(holder, position, messages);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).itemType;
    }

    /**
     * Inserts at targetPosition when it lies in 0..size-1 and appends otherwise. It returns the
     * index just after the insert, or the last index. Example: with 3 messages, addMessage(m, 1)
     * inserts at 1, size becomes 4, and 1 < 3 so it returns 2. addMessage(m, -1) appends at 3 and
     * returns 3.
     */
    public final int addMessage(PrivateChatMsg chatMsg, int targetPosition) {
        if (targetPosition < 0 || targetPosition >= messages.size()) {
            messages.add(chatMsg);
        } else {
            messages.add(targetPosition, chatMsg);
        }
        // Redraws the whole list rather than reporting a single insertion.
        notifyDataSetChanged();
        if (targetPosition >= 0 && targetPosition < messages.size() - 1) {
            return targetPosition + 1;
        }
        return messages.size() - 1;
    }

    /***************************** callback **************************/

    @Override
    public final void onTextLongClick(TextView view) {
        if (copyPop != null) {
            copyPop = null;
        }
        copyPop = new ChatCopyPop(context);
        copyPop.copyText = view.getText().toString().trim();
        copyPop.setOnDismissListener(this);

        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The anchor is the text's horizontal centre, 40dp above its top edge on screen. Example:
        // a view at (100, 500) px that is 200 px wide gives x = 200 and y = 500 minus 40dp in
        // pixels.
        int xPos = location[0] + view.getWidth() / 2;
        int yPos = location[1] - DimenUtils.dpToPx(40.0F);

        copyPop.adjustSize();
        copyPop.anchorX = xPos;
        copyPop.anchorY = yPos;
        copyPop.needsPosition = true;
        // hidden until the layout pass positions the popup
        copyPop.rootLayout.setVisibility(View.INVISIBLE);
        // Hooks copyPop's own layoutListener to the content view's layout pass. anchorX, anchorY
        // and needsPosition are set above so they are already in place when that listener runs.
        copyPop.contentView.getViewTreeObserver().addOnGlobalLayoutListener(copyPop.layoutListener);
        copyPop.descView.setOnClickListener(new CopyClickListener(copyPop));
        // A newly built PopupWindow reports isShowing false until it is shown, so this takes the
        // showAtLocation branch. The zero offsets rely on placement coming from the anchor fields.
        if (copyPop.isShowing()) {
            copyPop.updatePosition();
        } else {
            copyPop.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
        }
        // Locks chat input while the popup is open. The onDismiss listener set above clears the
        // flag again.
        PrivateChatFragment.isInputLocked = true;
    }

    @Override
    public void onDismiss() {
        PrivateChatFragment.isInputLocked = false;
    }

    @Override
    public final void onVideoClick(ImageView videoPlay) {
        // The play view's tag carries the video id. A missing or empty id, including a null tag,
        // shows the cut_video_err toast instead of opening the player.
        String videoId = (String) videoPlay.getTag();
        if (TextUtils.isEmpty(videoId)) {
            Toast.makeText(context, context.getString(R.string.cut_video_err), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, CMVideoPlayerActivity.class);
        // The player intent is built from a VideoDataInfo marked as a short video that carries
        // only this id.
        VideoDataInfo data = new VideoDataInfo();
        data.isShortVideo = true;
        data.status = 1;
        data.videoId = videoId;
        Intent resultIntent = CMVideoPlayerFragment.buildPlayerIntent(context, intent, data, null, 5);
        context.startActivity(resultIntent);
    }
}
