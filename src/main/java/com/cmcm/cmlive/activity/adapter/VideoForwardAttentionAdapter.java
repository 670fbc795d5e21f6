/*
 * Lists share targets for a video in a RecyclerView, where each AttentionBean's status field picks
 * both the row layout and the bind path: contacts title, user, concern title or divider line.
 * Tapping a user row that is not the current account sends a ChatUserMessage through HttpManager.
 * Its callback hands the result to the adapter's handler as message 1000, which builds a
 * VideoForwardDialog for the chosen user from the stored video id, url and title. Rows arrive only
 * through appendItems and clearItems. The public fields highlightKeyword and dividerPosition are
 * read during binding to tint nickname matches and to hide one separator.
 */
package com.cmcm.cmlive.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.bean.VideoForwardAttentionList;
import com.cmcm.cmlive.activity.dialog.VideoForwardDialog;
import com.cmcm.privatemessage.bean.UserChatBean;
import com.cmcm.privatemessage.msg.ChatUserMessage;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class VideoForwardAttentionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Backing rows in display order; headers and dividers are beans too, told apart only by their
     * status value.
     */
    private List<VideoForwardAttentionList.AttentionBean> items = new ArrayList<>();
    private String videoId;
    private String videoUrl;
    private String videoTitle;
    private VideoForwardDialog forwardDialog;
    /**
     * Listener handed to each forward dialog; when it is null, handleMessage builds the dialog but
     * never shows it.
     */
    private VideoForwardDialog.VideoFinish finishCallback;
    /**
     * Row kinds; they must equal the status values carried by AttentionBean, since getItemViewType
     * returns status directly.
     */
    private final int TYPE_CONTACTS_TITLE = 1;
    private final int TYPE_USER = 2;
    private final int TYPE_ATTENTION_TITLE = 3;
    private final int TYPE_DIV_LINE = 4;
    /**
     * Search text, URL-encoded as UTF-8; it is decoded on each bind of a user row and matched
     * against the nickname. Empty or null turns highlighting off.
     */
    public String highlightKeyword;
    /**
     * Row index whose separator line is hidden; 0 means no such row, so row 0 can never be chosen
     * this way.
     */
    public int dividerPosition = 0;

    static final class ContactsTitleHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        private ContactsTitleHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.video_forward_title_text);
        }
    }

    static final class ConcernTitleHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        private ConcernTitleHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.video_forward_title_text);
        }
    }

    static final class DivLineHolder extends RecyclerView.ViewHolder {
        private DivLineHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Not static, so its click listener can reach items, context and handler of the enclosing
     * adapter.
     */
    final class UserHolder extends RecyclerView.ViewHolder {
        private RoundImageView avatar;
        private TextView nameView;
        private View divLine;
        private LinearLayout spendLayout;
        private TextView spendNum;

        private UserHolder(final View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img_avatar);
            nameView = itemView.findViewById(R.id.user_name);
            divLine = itemView.findViewById(R.id.div_line);
            spendLayout = itemView.findViewById(R.id.ll_spend_coc);
            spendNum = itemView.findViewById(R.id.spen_num);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the position stored in onBindViewHolder; the size check skips a
                    // tap whose index now lies past the end of items.
                    int pos = (Integer) v.getTag();
                    if (items.size() > pos) {
                        // Sharing to your own account is refused with a toast and no request is
                        // sent.
                        if (items.get(pos).userId.equals(AccountManager.getInstance().getUid())) {
                            Toast.makeText(context, context.getString(R.string.share_to_my_self), Toast.LENGTH_SHORT).show();
                        } else {
                            v.setClickable(false); // 设置不可点击，防止两次打开 share到chat页面
                            String userId = items.get(pos).userId;
                            // Level is captured now so it can travel to the handler as arg2 and
                            // from there into the dialog.
                            final int level = items.get(pos).level;
                            final View view = v;
                            ChatUserMessage chatUserMessage = new ChatUserMessage(userId, new AsyncActionCallback() {
                                @Override
                                public void onResult(final int code, Object data) {
                                    // Both the re-enable step and the result go through handler,
                                    // so they run on the handler's thread rather than the thread
                                    // delivering the result.
                                    if (handler == null) {
                                        return;
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Makes the row tappable again once any result
                                            // arrives, success or failure.
                                            view.setClickable(true);
                                        }
                                    });
                                    // Packs the result: arg1 is the result code (only 1 counts as
                                    // success in handleMessage), arg2 the user's level, obj the
                                    // response expected to be a UserChatBean.
                                    android.os.Message msg = android.os.Message.obtain();
                                    msg.what = 1000;
                                    msg.arg1 = code;
                                    msg.arg2 = level;
                                    msg.obj = data;
                                    handler.sendMessage(msg);
                                }
                            });
                            HttpManager.getInstance().add(chatUserMessage);
                        }
                    }
                }
            });
        }
    }

    public VideoForwardAttentionAdapter(Context context, String videoId, String videoUrl, String videoTitle, VideoForwardDialog.VideoFinish finishCallback) {
        this.context = context;
        this.videoId = videoId;
        this.videoUrl = videoUrl;
        this.videoTitle = videoTitle;
        this.finishCallback = finishCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is the bean status from getItemViewType; both title kinds share one layout
        // and differ only in the text set at bind time. A status outside 1 to 4 leaves holder
        // null.
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (i) {
            case TYPE_CONTACTS_TITLE:
                view = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.video_forward_attention_item_title_layout, viewGroup, false);
                holder = new ContactsTitleHolder(view);
                break;
            case TYPE_USER:
                view = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.video_forward_user_item_layout, viewGroup, false);
                holder = new UserHolder(view);
                break;
            case TYPE_ATTENTION_TITLE:
                view = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.video_forward_attention_item_title_layout, viewGroup, false);
                holder = new ConcernTitleHolder(view);
                break;
            case TYPE_DIV_LINE:
                view = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.video_forward_list_div_line_layout, viewGroup, false);
                holder = new DivLineHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        // Switches on the bean's status, not the holder's class, so each cast below relies on
        // getItemViewType having reported the same status for this position.
        VideoForwardAttentionList.AttentionBean bean = items.get(i);
        switch (bean.status) {
            case TYPE_CONTACTS_TITLE:
                ContactsTitleHolder holder = (ContactsTitleHolder) viewHolder;
                holder.titleView.setText(context.getString(R.string.share_video_recent_contacts_title));
                break;
            case TYPE_USER:
                UserHolder holder2 = (UserHolder) viewHolder;
                // Stores the bound position for the click listener in UserHolder to read back.
                holder2.itemView.setTag(i);
                holder2.avatar.loadImage(items.get(i).avatarUrl, R.drawable.default_icon);
                // The score text is used as the avatar's verification type; text that is not an
                // integer falls back to 0.
                int verifyType = 0;
                try {
                    verifyType = Integer.parseInt(items.get(i).score);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                holder2.avatar.setVirefiedType(verifyType);


                // Plain nickname unless a keyword is set.
                CharSequence spanNick = items.get(i).nickname;
                try {
                    if (!TextUtils.isEmpty(highlightKeyword)) {
                        // The keyword is URL-decoded first, so a value like "a%20b" is matched as
                        // "a b".
                        String name = URLDecoder.decode(highlightKeyword, "UTF-8");
                        String searchName = items.get(i).nickname;
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFD500"));
                        //搜索的目标名字长度
                        int length = name.length();
                        SpannableStringBuilder builder = new SpannableStringBuilder(searchName);
                        //查找是否有与目标名字相同的字串（忽略大小写）
                        boolean hasName = false;
                        int startPosition = 0;
                        // Slides a window of the keyword's length along the nickname and stops at
                        // the first case-insensitive match. For keyword "ann" and nickname
                        // "Joanna", index 0 "Joa" and 1 "oan" fail, index 2 "ann" matches, so
                        // characters 2 to 5 are tinted. A keyword longer than the nickname never
                        // enters the loop.
                        for (int position = 0; (position + length) <= searchName.length(); position++) {
                            if (name.equalsIgnoreCase(searchName.substring(position, position + length))) {
                                startPosition = position;
                                hasName = true;
                                break;
                            }
                        }
                        if (hasName) {
                            // Only the first match gets the color; later occurrences stay plain.
                            builder.setSpan(colorSpan, startPosition, startPosition + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // The builder is used even with no match, so once a keyword is set the
                        // name is always shown as spannable text.
                        spanNick = builder;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                holder2.nameView.setText(spanNick);


                // Remark holds the coin amount: empty, zero or negative hides the spend badge;
                // otherwise the trimmed value from StringUtil.formatTrimmedDecimal fills the
                // localized template.
                if (TextUtils.isEmpty(items.get(i).remark) || Float.parseFloat(items.get(i).remark) <= 0) {
                    holder2.spendLayout.setVisibility(View.GONE);
                } else {
                    holder2.spendLayout.setVisibility(View.VISIBLE);
                    holder2.spendNum.setText(String.format(context.getString(R.string.share_video_send_cos_text), StringUtil.formatTrimmedDecimal(items.get(i).remark)));
                }
                // The separator under a user row is hidden at dividerPosition and on the last row.
                // With dividerPosition 3 and 8 items, rows 3 and 7 show no line.
                if (dividerPosition != 0 && i == dividerPosition) {
                    holder2.divLine.setVisibility(View.GONE);
                } else if (i == items.size() - 1) {
                    holder2.divLine.setVisibility(View.GONE);
                } else {
                    holder2.divLine.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_ATTENTION_TITLE:
                ConcernTitleHolder holder3 = (ConcernTitleHolder) viewHolder;
                holder3.titleView.setText(context.getString(R.string.share_video_recent_concern_title));
                break;
            // Divider rows are fully described by their layout and need no binding.
            case TYPE_DIV_LINE:
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).status;
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    // Only code 1 with a UserChatBean opens the dialog; every other result shows
                    // the generic failure toast.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof UserChatBean) {
                        UserChatBean bean = (UserChatBean) msg.obj;
                        // Each success replaces the previously stored dialog; the level from arg2
                        // is passed straight through.
                        VideoForwardAttentionAdapter.this.forwardDialog = new VideoForwardDialog(context, bean, videoId, videoUrl, videoTitle, msg.arg2);
                        if (finishCallback == null) {
                            return;
                        }
                        VideoForwardAttentionAdapter.this.forwardDialog.finishListener = finishCallback;
                        VideoForwardAttentionAdapter.this.forwardDialog.show();
                    } else {
                        String errorTxt = context.getString(R.string.operate_failed);
                        Toast.makeText(context, errorTxt, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds to the end and redraws every row; callers supply header, divider and user beans already
     * in display order.
     */
    public final void appendItems(List<VideoForwardAttentionList.AttentionBean> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public final void clearItems() {
        items.clear();
        // Resetting the keyword to empty turns off highlighting for rows added afterwards.
        highlightKeyword = "";
        notifyDataSetChanged();
    }
}
