/*
 * Drives a live-room chat list: a RecyclerView whose adapter holds a list of message objects and
 * picks a view holder for each message type, which renders styled span text with level badges,
 * name bubbles and images. bindView must run first. It wires the list, creates the Handler that
 * later scroll and timer work posts to, and seeds blank padding rows. Incoming messages go through
 * addMessage, which filters and collapses join notices before ContentAdapter.addMessage caps the
 * list, drops the padding and then either auto-scrolls or updates the unread tip. Touch and scroll
 * listeners share isAutoScroll and lastVisiblePosition with the adapter to choose between
 * following new messages and counting them.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cm.common.io.FileUtils;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.bitmap.SocialBitmapSize;
import com.cm.common.util.bitmap.SocialBitmapUtils;
import com.cm.imageloader.AsyncImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CenteredImageSpan;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.hostTag.InteractHostTagContent;
import com.cmcm.util.AccountUtil;
import com.felipecsl.gifimageview.library.GifImageView;
import com.torrovex.cmvideo.chat.activity.CMRecyclerView;
import com.torrovex.cmvideo.chat.activity.IMStateMachine;
import com.torrovex.cmvideo.chat.emoji.data.IconConfig;
import com.torrovex.cmvideo.chat.emoji.view.EmojiTextView;
import com.torrovex.cmvideo.chat.translate.ClickableMovementMethod;
import com.torrovex.cmvideo.chat.view.FollowImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.MessageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ChatMessageListController {
    /**
     * True when the previous message passed to addMessage was a join notice, nearby or not; a
     * following non-nearby join may then replace the last row instead of adding one.
     */
    private boolean lastWasJoinMessage = false;
    public ContentAdapter adapter;
    /**
     * While true, each added message scrolls the list to its end. A drag sets it false and
     * scrollToBottomRunnable sets it true again. While false, new messages raise the unread tip
     * instead.
     */
    private boolean isAutoScroll = true;
    /**
     * Number of blank padding rows added by bindView, and the threshold the adapter uses to decide
     * when to remove them; it must be set before bindView to change the padding.
     */
    public int minItemCount = 4;
    /**
     * Created in bindView on the calling thread's Looper. scrollToBottom, stop, release and the
     * cancel helpers check it for null and do nothing before bindView.
     */
    private Handler handler;
    /**
     * Posted to jump back to the newest row; built in setupScrollHandling and shared by the tip
     * tap, scrollToBottom and the touch listener that cancels it.
     */
    private Runnable scrollToBottomRunnable;
    private CMRecyclerView recyclerView;
    public boolean isDividerEnabled;
    private View rootView;
    /**
     * Set true by resetAutoHideTimer and set false by resetTimerRunnable, 30 seconds after the
     * last message that restarted the timer.
     */
    @SuppressWarnings("unused")
    private boolean isTimerRunning = false;
    private Runnable resetTimerRunnable;
    /**
     * GenericViewHolder compares this case-insensitively with a follow notice's target id to
     * decide whether that notice gets any text.
     */
    public String hostId;
    /**
     * Receives taps and long presses on whole rows, with the message resolved from the row's
     * adapter position.
     */
    public OnListClickListener listClickListener;
    /**
     * Receives taps on the body span of ChatMsgContent rows only.
     */
    public OnChatMsgClickListener chatMsgClickListener;
    /**
     * Passed unchanged to FollowCommonManager when a follow prompt row is tapped.
     */
    public AnchorDialogCacheManager anchorDialogCacheManager;

    private boolean isHost;
    @SuppressWarnings("unused")
    private boolean isLive;
    @SuppressWarnings("unused")
    private String roomId;
    private View divider;
    /**
     * True from setDividerStateDelayed(true) until its three-second delayed task runs.
     */
    public boolean isDelayedDividerPending;

    private int[] nameColors = new int[]{0xFF22FFF0, 0xFFFF8010, 0xFFFC7FC8, 0xFF2EDD7E};
    /**
     * Chooses a heart icon for praise messages whose color index is outside 0 to 5.
     */
    private Random random = new Random();

    private TextView newMsgTipView;
    /**
     * Messages added while auto-scroll was off. It is reset to zero only when the list size equals
     * lastVisiblePosition, and is shown on newMsgTipView.
     */
    private int unreadCount;
    /**
     * Last visible adapter position, fully or partly shown, updated on every scroll state change;
     * the adapter compares it with the list size.
     */
    private int lastVisiblePosition;
    private Activity activity;
    /**
     * Decoded once in the constructor, downsampled for a 20 dp square, and shared by every
     * BonusViewHolder row.
     */
    public Bitmap chestBitmap;

    /**
     * Decodes the chest icon in two passes. The first pass has inJustDecodeBounds set, so only the
     * image's size goes into options. SocialBitmapUtils.computeSampleSize then picks a
     * downsampling factor for a 20 by 20 dp target. The second pass decodes pixels with that
     * inSampleSize, so the full-size bitmap is never held in memory.
     */
    public ChatMessageListController(Activity activity) {
        this.activity = activity;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.chest_icon, options);
        SocialBitmapSize bitmapSize = new SocialBitmapSize(
                DimenUtils.dpToPx(20.0F), DimenUtils.dpToPx(20.0F));
        options.inSampleSize = SocialBitmapUtils.computeSampleSize(options, bitmapSize);
        options.inJustDecodeBounds = false;
        chestBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.chest_icon, options);
    }

    /**
     * Must be called once, with the inflated layout, before messages arrive. It finds the list,
     * the new-message tip and the optional divider by id, installs the adapter and padding rows,
     * and creates the Handler. setupScrollHandling runs after setupRecyclerView because its touch
     * listener goes on recyclerView and its runnable uses adapter.
     */
    public final void bindView(View view) {
        this.rootView = view;
        this.recyclerView = (CMRecyclerView) this.rootView.findViewById(R.id.rlistview);
        this.newMsgTipView = (TextView) this.rootView.findViewById(R.id.tv_new_msg);
        this.divider = this.rootView.findViewById(R.id.div);
        // The divider is optional in the layout; when present it starts hidden.
        if (this.divider != null) {
            setDividerVisible(false);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        // With auto-measure off, the RecyclerView takes its size from its layout params and parent
        // rather than from measuring its rows.
        layoutManager.setAutoMeasureEnabled(false);
        this.recyclerView.setLayoutManager(layoutManager);
        setupRecyclerView(this.recyclerView);
        // A Handler built with no Looper argument binds to the calling thread's Looper, so
        // bindView has to run on the main thread for the posted runnables to touch views.
        this.handler = new Handler();
        this.resetTimerRunnable = new Runnable() {
            @Override
            public void run() {
                isTimerRunning = false;
            }
        };
        setupScrollHandling();
        // Tapping the unread tip posts the same runnable as scrollToBottom: jump to the newest
        // row, resume auto-scroll and hide the tip.
        if (this.newMsgTipView != null) {
            this.newMsgTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null && scrollToBottomRunnable != null) {
                        handler.post(scrollToBottomRunnable);
                    }
                }
            });
        }
        // Stores the last visible position whenever the scroll state changes (dragging, settling
        // or idle); the adapter's unread counter compares it with the list size. onScrolled adds
        // nothing beyond the superclass.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    ChatMessageListController.this.lastVisiblePosition = lastVisiblePosition;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Shows or hides the divider.
     */
    private void setDividerVisible(boolean visible) {
        // Does nothing when the layout has no divider; GONE also removes the divider's space from
        // the layout.
        if (divider != null) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Installs a new ContentAdapter and seeds it with blank rows; the argument is the view
     * bindView already found, cast back to CMRecyclerView.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = (CMRecyclerView) recyclerView;
        this.adapter = new ContentAdapter();
        this.recyclerView.setAdapter(this.adapter);
        addBlankItems();
    }

    /**
     * Adds minItemCount BlankMessageContent rows, which getItemViewType maps to BlankViewHolder
     * and its empty layout. They pad the list until ContentAdapter.addMessage removes them once
     * enough real messages have arrived; with minItemCount 4 the list starts with four blank rows.
     */
    private void addBlankItems() {
        for (int i = 0; i < minItemCount; i++) {
            ContentAdapter.getMessages(adapter).add(new BlankMessageContent());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * isHost sends star messages to the gift summary holder and changes the wording of nearby
     * joins. Both are read when rows are bound, so rows already on screen keep their old form
     * until refresh.
     */
    public final void setRoomState(boolean isHost, boolean isLive, String roomId) {
        this.isHost = isHost;
        this.isLive = isLive;
        this.roomId = roomId;
    }

    /**
     * Entry point for incoming messages. LiveStatMsgContent is dropped. Chat, gift, praise,
     * multimedia, share and promote messages restart the 30-second timer. Bursts of ordinary joins
     * collapse: when the previous message was a join and both the new message and the current last
     * row are non-nearby joins, the last row is replaced, so a run of joins shows only the newest.
     * Any other message is appended as it is.
     */
    public final void addMessage(MessageContent messageContent) {
        if (!(messageContent instanceof LiveStatMsgContent)) {
            resetTimerOnChat(messageContent);
            if (messageContent instanceof JoinChatroomMsgContent) {
                // A nearby join never replaces a row and is never replaced, because both checks
                // require is_nearby to differ from 1.
                if (lastWasJoinMessage && (((JoinChatroomMsgContent) messageContent).is_nearby != 1)) {
                    try {
                        MessageContent lastMessage = (MessageContent) ContentAdapter.getMessages(adapter)
                                .get(ContentAdapter.getMessages(adapter).size() - 1);
                        if (lastMessage instanceof JoinChatroomMsgContent
                                && (((JoinChatroomMsgContent) lastMessage).is_nearby != 1)) {
                            // Removes the previous join row so the new one takes its place at the
                            // end.
                            ContentAdapter.getMessages(adapter)
                                    .remove(ContentAdapter.getMessages(adapter).size() - 1);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // The adapter's addMessage notifies only when auto-scroll is on, so the
                    // removal is covered by the explicit notify that follows.
                    adapter.addMessage(messageContent);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.addMessage(messageContent);
                }
                // Also set after a nearby join, so an ordinary join right after it still runs the
                // last-row check, which then leaves the nearby row in place.
                lastWasJoinMessage = true;
            } else {
                lastWasJoinMessage = false;
                adapter.addMessage(messageContent);
            }
        }
    }

    /**
     * Rebinds every row, so message objects changed in place, such as a follow prompt after a
     * failed request, are drawn again.
     */
    public final void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupScrollHandling() {
        // Notifies first, then smooth-scrolls to the last index (with 3 rows, position 2), resumes
        // auto-scroll and hides the tip. unreadCount itself is left unchanged.
        this.scrollToBottomRunnable = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                isAutoScroll = true;
                if (newMsgTipView != null) {
                    newMsgTipView.setVisibility(View.GONE);
                }
            }
        };
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any drag cancels a pending jump to the
                // bottom and stops auto-scroll until the tip is tapped. Returning false leaves the
                // event to the RecyclerView's own scrolling.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    handler.removeCallbacks(scrollToBottomRunnable);
                    isAutoScroll = false;
                }
                return false;
            }
        });
    }

    /**
     * Restarts the 30-second window. Removing the pending reset first keeps at most one queued, so
     * a steady stream of chat keeps isTimerRunning true until 30 seconds after the last qualifying
     * message.
     */
    private void resetAutoHideTimer() {
        isTimerRunning = true;
        handler.removeCallbacks(resetTimerRunnable);
        handler.postDelayed(resetTimerRunnable, 30000L);
    }

    /**
     * Only these six message kinds count as activity for the timer; joins, follows, notices and
     * others do not restart it.
     */
    private void resetTimerOnChat(MessageContent messageContent) {
        if (messageContent instanceof ChatMsgContent ||
                messageContent instanceof GiftMsgContent ||
                messageContent instanceof PraiseMsgContent ||
                messageContent instanceof ChatMultiMediaMsgContent ||
                messageContent instanceof ShareVideoMsgContent ||
                messageContent instanceof PromoteProductMsgContent) {
            resetAutoHideTimer();
        }
    }

    /**
     * The jump is posted, not run directly. It runs on a later pass of the handler's message loop,
     * and a drag can still cancel it before then.
     */
    public final void scrollToBottom() {
        if (handler != null && scrollToBottomRunnable != null) {
            handler.post(scrollToBottomRunnable);
        }
    }

    /**
     * Drops the pending jump to the bottom and the auto-hide reset.
     */
    public final void stop() {
        cancelScrollToBottom();
        cancelResetTimer();
    }

    /**
     * Calls stop, then clears every callback and message on this handler, including refreshes that
     * follow-prompt rows post after a failed request. Tasks that setDividerStateDelayed posts
     * through MainThreadHandler are not on this handler and are not removed.
     */
    public final void release() {
        stop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Empties the list.
     */
    public final void clear() {
        // Blank padding rows are removed too. The adapter's hasTrimmed flag stays set, so the
        // padding is not put back.
        if (adapter != null) {
            ContentAdapter.getMessages(adapter).clear();
            adapter.notifyDataSetChanged();
        }
    }

    public final void cancelScrollToBottom() {
        if (handler != null && scrollToBottomRunnable != null) {
            handler.removeCallbacks(scrollToBottomRunnable);
        }
    }

    public final void cancelResetTimer() {
        if (handler != null && resetTimerRunnable != null) {
            handler.removeCallbacks(resetTimerRunnable);
        }
    }

    /**
     * With true, the divider shows at once, and three seconds later, on the main thread, the root
     * view is made visible and isDelayedDividerPending cleared. With false the divider is hidden.
     * A task already posted still runs, because it goes through MainThreadHandler and not this
     * controller's handler.
     */
    public final void setDividerStateDelayed(Boolean visible) {
        if (visible) {
            isDelayedDividerPending = true;
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDelayedDividerPending = false;
                    rootView.setVisibility(View.VISIBLE);
                }
            }, 3000L);
            setDividerVisible(true);
        } else {
            setDividerVisible(false);
        }
    }

    /**
     * Shows the name as a bubble image built by Commons from nameText, textColor and bgColor,
     * followed by the message drawn in msgColor.
     */
    private void bindNameWithIcon(TextView textView, BaseContent content, String msg, String nameText,
                                  int textColor, int bgColor, int msgColor) {
        // Two non-breaking spaces go in front: index 0 is covered by the name bubble image and
        // index 1 stays as a gap. Example: msg "joined" gives 8 characters, with the image on
        // [0,1) and msgColor on [2,8).
        msg = "\u00A0\u00A0" + msg;
        SpannableStringBuilder span = new SpannableStringBuilder(msg);
        int textSize = DimenUtils.spToPx(16.0F);
        span.setSpan(new CenterAlignmentImageSpan(BloodEyeApplication.getInstance().getApplicationContext(),
                Commons.createTextBubble(nameText, textColor, bgColor, textSize)), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(msgColor), 2, msg.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (content instanceof ChatMsgContent) {
            // Only ChatMsgContent bodies are tappable; the clickable range is the same as the
            // colored message range.
            setClickableRange(textView, (ChatMsgContent) content, span, msgColor, 2, msg.length());
        }
        textView.setText(span);
    }

    /**
     * Shows the name between two star icons, followed by the message drawn in msgColor.
     */
    private void bindNameWithStars(TextView textView, BaseContent content, String msg, String nameText, int msgColor) {
        // The layout is star, name, star, message. Example: name "Ann" and msg "hi" give NBSP,
        // Ann, NBSP, hi (7 characters). Stars cover [0,1) and [4,5), replacing both non-breaking
        // spaces, the name is colored on [1,4) and the message on [5,7). No space is added between
        // the second star and the message.
        String text = "\u00A0" + nameText + "\u00A0" + msg;
        SpannableStringBuilder s = new SpannableStringBuilder(text);
        // Two span objects are needed: setting the same span object a second time moves it instead
        // of adding another star.
        ImageSpan span = new ImageSpan(BloodEyeApplication.getInstance().getApplicationContext(), R.drawable.topfans_star, ImageSpan.ALIGN_BASELINE);
        ImageSpan span2 = new ImageSpan(BloodEyeApplication.getInstance().getApplicationContext(), R.drawable.topfans_star, ImageSpan.ALIGN_BASELINE);
        s.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        s.setSpan(span2, nameText.length() + 1, nameText.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 1, nameText.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new ForegroundColorSpan(msgColor), nameText.length() + 2, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (content instanceof ChatMsgContent) {
            setClickableRange(textView, (ChatMsgContent) content, s, msgColor, nameText.length() + 2, text.length());
        }
        textView.setText(s);
    }

    /**
     * Adds a ClickableSpan over [start, end) that passes the ChatMsgContent to
     * chatMsgClickListener and keeps textColor with no underline instead of the default link look.
     * ClickableMovementMethod is installed so the span receives taps. The TextView is then made
     * not focusable, not clickable and not long-clickable.
     */
    private void setClickableRange(TextView textView, final ChatMsgContent chatMsgContent,
                                   SpannableStringBuilder span, final int textColor, int start, int end) {
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (chatMsgClickListener != null) {
                    chatMsgClickListener.onChatMsgClick(chatMsgContent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the link color and underline; both are overridden on the next two
                // lines.
                super.updateDrawState(ds);
                ds.setColor(textColor);
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setMovementMethod(ClickableMovementMethod.getInstance());
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setLongClickable(false);
    }

    /**
     * ImageSpan that centers its image vertically on the text line.
     */
    public class CenterAlignmentImageSpan extends ImageSpan {
        public CenterAlignmentImageSpan(Context context, Bitmap bitmap) {
            super(context, bitmap);
        }

        /**
         * Widens the line's font metrics around the image so the line is tall enough for it, and
         * returns the image width as the span's advance. Example: an image 40 px high, with paint
         * metrics top -30 and bottom 10 (a 40 px span), gives extraHeight 10, paddingTop 20 and
         * paddingBottom 20 - 10 = 10. Top and ascent become -30, bottom and descent become 10.
         * When fm is null only the width is returned.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Rect rect = getDrawable().getBounds();
            if (fm != null) {
                Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                int extraHeight = (metrics.bottom - metrics.top) / 4;
                int paddingTop = (rect.bottom - rect.top) / 2;
                int paddingBottom = (rect.bottom - rect.top) / 2 - (metrics.bottom - metrics.top) / 4;
                fm.top = fm.ascent = -(paddingTop + extraHeight);
                fm.bottom = fm.descent = paddingBottom;
            }
            return rect.right;
        }

        /**
         * Ignores the baseline y and centers the drawable between the line's top and bottom.
         * Example: top 0, bottom 60 and a drawable 40 px high give a translation of (60 - 40) / 2
         * = 10. save and restore keep the translation from affecting later drawing on the canvas.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            canvas.save();
            int transY = top + ((bottom - top) - drawable.getBounds().bottom) / 2;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Base view holder for chat message items.
     */
    abstract class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Set by this bindContent; the subclasses in this class override bindContent without
         * calling super and keep their own references.
         */
        private MessageContent content;
        /**
         * Set true once a level or nearby icon, or the prerogative tag, has been put in front of
         * the text; GenericViewHolder resets it at each bind.
         */
        boolean isIconAdded;

        /**
         * Every row handles its own clicks and long clicks and starts with a transparent
         * background.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setBackgroundColor(Color.TRANSPARENT);
            this.isIconAdded = false;
        }

        /**
         * getAdapterPosition returns -1 while the row's position is unknown after a data change.
         * That case, and positions past the end of the list, are ignored.
         */
        @Override
        public void onClick(View v) {
            if (listClickListener != null) {
                int position = getAdapterPosition();
                if (position != -1 && position < ContentAdapter.getMessages(adapter).size()) {
                    MessageContent content = (MessageContent) ContentAdapter.getMessages(adapter).get(position);
                    listClickListener.onItemClick(content);
                }
            }
        }

        /**
         * Consumes the long press even when no listener is set, so no ordinary click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            if (listClickListener != null) {
                int position = getAdapterPosition();
                if (position != -1 && position < ContentAdapter.getMessages(adapter).size()) {
                    MessageContent content = (MessageContent) ContentAdapter.getMessages(adapter).get(position);
                    listClickListener.onItemLongClick(content);
                }
            }
            return true;
        }

        public void bindContent(MessageContent content) {
            this.content = content;
        }

        /**
         * Returns one of two kinds of int. For chat and gift messages with the prerogative
         * (hasGuardianPrerogative on the current account for the user's own messages,
         * AccountInfo.isFlagSet(flags, 0) for others) it returns the ulevel_prerogative drawable
         * id. Otherwise it returns the sender's userLevel clamped to 1..100: 0 gives 1 and 250
         * gives 100. Content that is not BaseContent gives 0. The value goes to
         * Commons.createLevelBadge and PrerogativeBean.
         */
        static protected int getLevelIconRes(MessageContent content) {
            boolean isMine;
            if (content instanceof ChatMsgContent) {
                ChatMsgContent chatContent = (ChatMsgContent) content;
                isMine = chatContent.getIsMine();
                if (isMine && AccountManager.getInstance().getCurrentAccount().hasGuardianPrerogative()) {
                    return R.drawable.ulevel_prerogative;
                } else if (!isMine && AccountInfo.isFlagSet(chatContent.getCommonData().flags, 0)) {
                    return R.drawable.ulevel_prerogative;
                }
            } else if (content instanceof GiftMsgContent) {
                GiftMsgContent giftContent = (GiftMsgContent) content;
                isMine = giftContent.getIsMine();
                if (isMine && AccountManager.getInstance().getCurrentAccount().hasGuardianPrerogative()) {
                    return R.drawable.ulevel_prerogative;
                } else if (!isMine && AccountInfo.isFlagSet(giftContent.getCommonData().flags, 0)) {
                    return R.drawable.ulevel_prerogative;
                }
            }

            if (content != null && content instanceof BaseContent) {
                return (int) Math.min(Math.max(((BaseContent) content).getCommonData().userLevel, 1L), 100L);
            }
            return 0;
        }

        /**
         * Prepends the user's level icon to the text of the view.
         *
         * @param textView message content view
         * @param content  message content
         */
        protected final void prependLevelIcon(TextView textView, MessageContent content) {
            // Rebuilds the current text with two non-breaking spaces in front and puts the badge
            // on index 0, with index 1 as the gap. Appending a Spanned keeps its spans, shifted by
            // two. The method must run after the row's text is final, because a later setText
            // would drop the badge. A null view is ignored and null text counts as empty.
            if (textView == null) {
                return;
            }
            CharSequence textChar = textView.getText();
            if (textChar == null) {
                textChar = "";
            }
            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append("\u00A0" + "\u00A0").append(textChar);
            span.setSpan(new ImageSpan(BloodEyeApplication.getInstance().getApplicationContext(), Commons.createLevelBadge(getLevelIconRes(content)), ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(span);
            isIconAdded = true;
        }
    }

    /**
     * Main message view holder (normal chat/gift/etc).
     */
    final class GenericViewHolder extends MessageViewHolder {
        /**
         * Scratch fields reused across binds of this recycled holder; each branch that uses name
         * or msg assigns them first.
         */
        private String name;
        private String msg;
        /**
         * Name color last applied by setStyledText.
         */
        private int color;
        EmojiTextView messageText;
        private AsyncImageView giftImage;
        /**
         * The row's root view. Prompt rows replace its click listener, and bindContent puts the
         * holder's own listener back first.
         */
        View clickLayout;
        FollowImageView followImage;
        /**
         * Message bound last; the adapter reads it to restart the color animation when the row is
         * reattached.
         */
        public MessageContent content2;

        /**
         * Caps the message width to leave room for the gift image: the parent's width minus its
         * padding, the row's left and right padding, the gift image width and its left margin.
         * Example: a 1080 px parent with no padding, 20 px row padding on each side, a 60 px image
         * and a 10 px margin give 970 px. The width is read once, when the holder is created.
         */
        public GenericViewHolder(View view, ViewGroup parent) {
            super(view);
            clickLayout = view;
            followImage = (FollowImageView) clickLayout.findViewById(R.id.follow_btn);
            messageText = (EmojiTextView) view.findViewById(R.id.message_content);
            int paddingLeft = parent.getResources().getDimensionPixelOffset(R.dimen.chat_message_item_layout_padding_left);
            int paddingRight = parent.getResources().getDimensionPixelOffset(R.dimen.chat_message_item_layout_padding_right);
            int giftSize = parent.getResources().getDimensionPixelOffset(R.dimen.gift_img_width);
            int giftMargin = parent.getResources().getDimensionPixelOffset(R.dimen.gift_img_margin_left);
            int params = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - paddingLeft - paddingRight - giftSize - giftMargin;
            messageText.setMaxWidth(params);
            giftImage = (AsyncImageView) view.findViewById(R.id.gift_img);
        }

        /**
         * Clears what a recycled row may keep from an earlier message, then fills messageText by
         * message type. Branches that read a flag code from AccountInfo.parseFlagCode share one
         * pattern: codes 2 and 3 draw the name as a colored bubble, 5 draws it between stars, and
         * -1 uses setStyledText or plain coloring. On gift and star messages, codes 1 and 4 switch
         * to the animated prerogative style and return early.
         */
        @Override
        public final void bindContent(MessageContent content) {
            this.content2 = content;
            followImage.setVisibility(View.GONE);
            clickLayout.setOnClickListener(this);
            // Shadow, color animation, background, tag and click listener are all changed by some
            // branches, so they are reset here before any branch runs.
            messageText.setShadowLayer(3, 0, 2, activity.getResources().getColor(R.color.black));
            messageText.stopColorAnimation();
            messageText.setBackground(null);
            messageText.setTag(null);
            // 0xffffff has a zero alpha byte, so the row background is fully transparent.
            clickLayout.setBackgroundColor(0xffffff);
            isIconAdded = false;
            if (content instanceof ChatMsgContent) {
                // ChatMsgContent: user chat message with name and content
                ChatMsgContent comment = (ChatMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // Chat messages use a bold body, and setStyledText makes the body tappable for
                // chatMsgClickListener.
                setStyledText(comment, comment.getName(), comment.getMessage(), activity.getResources()
                        .getColor(R.color.chat_msg_color), true);

            } else if (content instanceof ChatMultiMediaMsgContent) {
                // handled in GifViewHolder
                messageText.setText("");

            } else if (content instanceof FollowActressMsgContent) {
                // FollowActressMsgContent: someone followed a user
                FollowActressMsgContent fsc = ((FollowActressMsgContent) content);
                boolean isShowContent = true;
                giftImage.setVisibility(View.GONE);
                // The notice gets no text and no badge only when both ids are non-empty and
                // differ, ignoring case; if either id is empty it counts as a follow of the host.
                if (!TextUtils.isEmpty(hostId) && !TextUtils.isEmpty(fsc.getFuid())
                        && !hostId.equalsIgnoreCase(fsc.getFuid())) {
                    // Followed someone other than the host: not shown
                    name = fsc.getName();
                    msg = activity.getResources().getString(R.string.chat_follows_other, fsc.getFName());
                    isShowContent = false;
                } else {
                    // Followed the host
                    name = fsc.getName();
                    msg = activity.getResources().getString(R.string.chat_follows_host);
                }
                if (isShowContent) {
                    // -1 means no flag code. parseFlagCode is consulted only when the message is a
                    // BaseContent.
                    int what = -1;
                    if (content != null && content instanceof BaseContent) {
                        BaseContent c = (BaseContent) content;
                        what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                    }
                    String key = fsc.getName();
                    if (what != -1) {
                        switch (what) {
                            case 2:
                                bindNameWithIcon(messageText, fsc, msg, key, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.follow_msg_color));
                                break;
                            case 3:
                                bindNameWithIcon(messageText, fsc, msg, key, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.follow_msg_color));
                                break;
                            case 5:
                                bindNameWithStars(messageText, fsc, msg, key, activity.getResources().getColor(R.color.follow_msg_color));
                                break;
                            default:
                                setStyledText(fsc, name, msg, activity.getResources().getColor(R.color.follow_msg_color), false);
                                break;
                        }
                    } else {
                        setStyledText(fsc, name, msg, activity.getResources().getColor(R.color.follow_msg_color), false);
                    }
                    // Added after the styled text so the badge sits in front of the name.
                    prependLevelIcon(messageText, content);
                }

            } else if (content instanceof PraiseCountMsgContent) {
                // PraiseCountMsgContent: received/sent praise count
                PraiseCountMsgContent pcmc = (PraiseCountMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // Praise counts for the host are one colored line with no name and no level badge.
                if (pcmc.getIsbozhu() == 1) {
                    // Host received praises
                    msg = activity.getResources().getString(R.string.chat_received_praises, pcmc.getCount());
                    setPlainText(msg, activity.getResources().getColor(R.color.praise_count_msg_color));
                } else {
                    // Sent praises, style similar to follow message
                    name = pcmc.getName();
                    msg = activity.getResources().getString(R.string.chat_send_praises, pcmc.getCount());

                    int what = -1;
                    if (content != null && content instanceof BaseContent) {
                        BaseContent c = (BaseContent) content;
                        what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                    }
                    String key = pcmc.getName();
                    if (what != -1) {
                        switch (what) {
                            case 2:
                                bindNameWithIcon(messageText, pcmc, msg, key, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.praise_count_msg_color));
                                break;
                            case 3:
                                bindNameWithIcon(messageText, pcmc, msg, key, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.praise_count_msg_color));
                                break;
                            case 5:
                                bindNameWithStars(messageText, pcmc, msg, key, activity.getResources().getColor(R.color.praise_count_msg_color));
                                break;
                            default:
                                setStyledText(pcmc, name, msg, activity.getResources().getColor(R.color.praise_count_msg_color), false);
                                break;
                        }
                    } else {
                        setStyledText(pcmc, name, msg, activity.getResources().getColor(R.color.praise_count_msg_color), false);
                    }
                    prependLevelIcon(messageText, content);
                }

            } else if (content instanceof GuestCountMsgContent) {
                GuestCountMsgContent gmc = (GuestCountMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // Guest totals are plain text in the chat color, with no name and no badge.
                msg = activity.getResources().getString(R.string.chat_total_guest, gmc.getCount());
                setPlainText(msg, activity.getResources().getColor(R.color.chat_msg_color));

            } else if (content instanceof ShareVideoMsgContent) {
                ShareVideoMsgContent ag = (ShareVideoMsgContent) content;
                giftImage.setVisibility(View.GONE);

                // Guide-button notices skip the normal share text and get the prompt set up below
                // instead.
                if (!ag.getIsGuideButton()) {
                    int mn = 0;
                    try {
                        // A missing or non-numeric gold value throws, leaving mn at 0, so the
                        // wording without coins is used.
                        mn = Integer.parseInt(ag.getGold());
                    } catch (Exception e) {
                    }
                    if (mn > 0) {
                        msg = activity.getResources().getString(R.string.video_share_coins, ag.getMyName(), mn);
                    } else {
                        msg = activity.getResources().getString(R.string.video_share, ag.getMyName());
                    }
                    int what = -1;
                    if (ag != null && ag instanceof BaseContent) {
                        BaseContent c = (BaseContent) ag;
                        what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                    }
                    String key = ag.getMyName();
                    if (what != -1) {
                        // Cuts the leading name off the formatted text so the bind helpers can
                        // draw the name themselves. This relies on the string resource starting
                        // with exactly getMyName(): name Ann and text "Ann shared ..." leave "
                        // shared ...".
                        String value = msg.substring(ag.getMyName().length());
                        switch (what) {
                            case 2:
                                bindNameWithIcon(messageText, ag, msg.substring(ag.getMyName().length()), key, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.announce_msg_color));
                                break;
                            case 3:
                                bindNameWithIcon(messageText, ag, value, key, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.announce_msg_color));
                                break;
                            case 5:
                                bindNameWithStars(messageText, ag, value, key, activity.getResources().getColor(R.color.announce_msg_color));
                                break;
                            default:
                                setStyledText(ag, ag.getMyName(), msg.substring(ag.getMyName().length()), activity.getResources().getColor(R.color.announce_msg_color), true);
                                break;
                        }
                    } else {
                        setStyledText(ag, ag.getMyName(), msg.substring(ag.getMyName().length()), activity.getResources().getColor(R.color.announce_msg_color), true);
                    }
                    prependLevelIcon(messageText, ag);
                }
                // The row becomes a tappable share prompt. A tap posts ShareVideoNotification on
                // the EventBus and reports one tracker event. A second tracker event is reported
                // each time the row is bound, including rebinds while scrolling.
                if (ag.getIsGuideButton()) {
                    followImage.setVisibility(View.VISIBLE);
                    clickLayout.setClickable(true);
                    followImage.setImageResource(R.drawable.live_message_share);
                    clickLayout.setBackgroundResource(R.drawable.message_share_item_bg);
                    clickLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().post(new IMStateMachine.ShareVideoNotification());
                            BaseTracerImpl bt = new BaseTracerImpl("shorts_190008");
                            bt.report();
                        }
                    });
                    msg = activity.getResources().getString(R.string.video_share_ask);
                    // -1 is the color int 0xFFFFFFFF, so the prompt is drawn in opaque white.
                    setPlainText(msg, -1);
                    // A shadow with no vertical offset replaces the (0, 2) shadow set at the top
                    // of bindContent.
                    messageText.setShadowLayer(3, 0, 0, activity.getResources().getColor(R.color.black));
                    BaseTracerImpl bt = new BaseTracerImpl("shorts_190007");
                    bt.report();
                }

            } else if (content instanceof GiftMsgContent) {
                GiftMsgContent lbmc = (GiftMsgContent) content;
                final String giftUrl = lbmc.getParam1();
                String msgTail = activity.getResources().getString(R.string.send_gift, lbmc.getParam2());

                // The vote wording replaces the gift wording only when the vote count is non-zero
                // and a receiver name is present; the same condition selects the bundled vote icon
                // below.
                if (lbmc.getVoteCnt() != 0 && !TextUtils.isEmpty(lbmc.getReceiverName())) {
                    msgTail = activity.getResources()
                            .getString(R.string.voice_vote_ticket_msg, lbmc.getReceiverName(), lbmc.getVoteCnt() + "");
                }
                String giftText = lbmc.getName() + " " + msgTail;
                // The cast applies to getTextSize() before the multiplication, so the rest is
                // integer arithmetic: a 40.7 px text size gives 40 * 5 / 4 = 50 px.
                int giftSize = (int) messageText.getTextSize() * 5 / 4;
                giftImage.setVisibility(View.GONE);
                int what = -1;
                if (lbmc != null && lbmc instanceof BaseContent) {
                    BaseContent c = (BaseContent) lbmc;
                    what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                }
                if (what != -1) {
                    switch (what) {
                        // Codes 1 and 4 hand the whole line to EmojiTextView through a
                        // PrerogativeBean tag with the special background and color animation, and
                        // return before the badge and image steps.
                        case 1:
                        case 4: {
                            int level = getLevelIconRes(lbmc);
                            messageText.setTag(new EmojiTextView.PrerogativeBean(giftText, lbmc.getName(), level, giftUrl, false));
                            messageText.setBackgroundResource(R.drawable.bg_prerogative1_msg);
                            messageText.startColorAnimation();
                            isIconAdded = true;
                            return;
                        }
                        case 2:
                            bindNameWithIcon(messageText, lbmc, msgTail, lbmc.getName(), 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.notify_msg_color));
                            break;
                        case 3:
                            bindNameWithIcon(messageText, lbmc, msgTail, lbmc.getName(), 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.notify_msg_color));
                            break;
                        case 5:
                            bindNameWithStars(messageText, lbmc, msgTail, lbmc.getName(), activity.getResources().getColor(R.color.notify_msg_color));
                            break;
                        default:
                            break;
                    }
                } else {
                    // Without a flag code, the name and the tail are colored directly and the
                    // space at index len stays uncolored. An empty name gives len 0, so the tail
                    // color starts at index 1.
                    SpannableStringBuilder s = new SpannableStringBuilder(giftText);
                    int len = !TextUtils.isEmpty(lbmc.getName()) ? lbmc.getName().length() : 0;
                    s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.notify_msg_color)), len + 1, giftText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    messageText.setText(s);
                }
                prependLevelIcon(messageText, lbmc);

                // The text now holds the badge and the name styling. The gift_name token from the
                // string resource is looked up in it, and its 9 characters, start to start + 9,
                // are covered by an image span.
                SpannableStringBuilder textSpan = new SpannableStringBuilder(messageText.getText());
                final String giftWord = "gift_name";
                final int start = textSpan.toString().indexOf(giftWord);
                final int end = start + 9;
                final SpannableStringBuilder builder = textSpan;
                new StringBuilder("giftimage: scaleSize=").append(giftSize).append(", url:").append(giftUrl);
                // Vote messages use the bundled vote icon, scaled to giftSize, and finish
                // synchronously.
                if (start >= 0 && lbmc.getVoteCnt() != 0 && !TextUtils.isEmpty(lbmc.getReceiverName())) {
                    Bitmap bitmap = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.live_voice_offical_vote_entrance)).getBitmap();
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, giftSize, giftSize, true);
                    CenteredImageSpan iss2 = new CenteredImageSpan(BloodEyeApplication.getInstance(), scaleBitmap);
                    builder.setSpan(iss2, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    messageText.setText(builder);
                    return;
                }
                // Other gifts load their image from the URL as a giftSize square. The callback
                // sets the span on the builder captured here and sets the text again. On failure
                // nothing changes and the token text stays visible.
                if (start >= 0) {
                    Commons.loadScaledBitmap(giftUrl, new ImageSize(giftSize, giftSize), false, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap loadedImage) {
                            new StringBuilder("giftimage: w=").append(loadedImage.getWidth()).append(", h=").append(loadedImage.getHeight());
                            CenteredImageSpan iss = new CenteredImageSpan(BloodEyeApplication.getInstance(), loadedImage);
                            builder.setSpan(iss, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            messageText.setText(builder);
                        }

                        @Override
                        public void onFailed(String arg0, View paramView, FailReason failReason) {
                        }
                    });
                }

            } else if (content instanceof JoinChatroomMsgContent) {
                JoinChatroomMsgContent messageContent = (JoinChatroomMsgContent) content;
                giftImage.setVisibility(View.GONE);
                name = messageContent.getName();
                // Nearby joins get their own wording (the host or guest form, chosen by isHost),
                // one color, and a fixed nearby icon put in front the same way prependLevelIcon
                // does. The branch then returns without a level badge.
                if (messageContent.getIs_nearby() == 1) {
                    // Someone nearby joined chat
                    msg = isHost ? activity.getResources().getString(R.string.guest_join_neaby_host, name)
                            : activity.getResources().getString(R.string.guest_join_neaby_other, name);
                    setPlainText(msg, activity.getResources().getColor(R.color.join_msg_neaby_color));
                    TextView jUsername = messageText;
                    if (jUsername != null) {
                        CharSequence textChar = jUsername.getText();
                        if (textChar == null) {
                            textChar = "";
                        }
                        SpannableStringBuilder span = new SpannableStringBuilder();
                        span.append("\u00A0" + "\u00A0").append(textChar);
                        span.setSpan(new ImageSpan(BloodEyeApplication.getInstance().getApplicationContext(), R.drawable.live_message_nearby, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        jUsername.setText(span);
                        isIconAdded = true;
                    }
                    return;
                }

                // Ordinary joins follow the shared flag-code pattern with the guest_join text.
                msg = activity.getResources().getString(R.string.guest_join);

                int what = -1;
                if (content != null && content instanceof BaseContent) {
                    BaseContent c = (BaseContent) content;
                    what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                }
                String key = name;
                if (what != -1) {
                    switch (what) {
                        case 2:
                            bindNameWithIcon(messageText, messageContent, msg, key, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.join_msg_color));
                            break;
                        case 3:
                            bindNameWithIcon(messageText, messageContent, msg, key, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.join_msg_color));
                            break;
                        case 5:
                            bindNameWithStars(messageText, messageContent, msg, key, activity.getResources().getColor(R.color.join_msg_color));
                            break;
                        default:
                            setStyledText(messageContent, name, msg, activity.getResources().getColor(R.color.join_msg_color), false);
                            break;
                    }
                } else {
                    setStyledText(messageContent, name, msg, activity.getResources().getColor(R.color.join_msg_color), false);
                }
                prependLevelIcon(messageText, content);

            } else if (content instanceof ForbidSpeakMsgContent) {
                ForbidSpeakMsgContent fmc = (ForbidSpeakMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // Only a getForbid() value of 1 formats new text into msg from the muted user's
                // name.
                if (fmc.getForbid() == 1) {
                    msg = activity.getResources().getString(R.string.anchor_forbid_message, fmc.getName());
                }
                setPlainText(msg, activity.getResources().getColor(R.color.admin_forbid_color));

            } else if (content instanceof AnnounceMsgContent) {
                AnnounceMsgContent amc = (AnnounceMsgContent) (content);
                giftImage.setVisibility(View.GONE);
                // The type is compared as a string. "0", "1" and "2" get the news prefix in the
                // announce color, "3" gets the announcement prefix in the follow color, and any
                // other type, null included, sets no text.
                if ("0".equals(amc.getType())) {
                    setPlainText(activity.getResources().getString(R.string.live_news) + amc.getContent(),
                            activity.getResources().getColor(R.color.announce_msg_color));
                }
                if ("1".equals(amc.getType())) {
                    setPlainText(activity.getResources().getString(R.string.live_news) + amc.getContent(),
                            activity.getResources().getColor(R.color.announce_msg_color));
                }
                if ("2".equals(amc.getType())) {
                    setPlainText(activity.getResources().getString(R.string.live_news) + amc.getContent(),
                            activity.getResources().getColor(R.color.announce_msg_color));
                }
                if ("3".equals(amc.getType())) {
                    setPlainText(activity.getResources().getString(R.string.live_announce) + amc.getContent(),
                            activity.getResources().getColor(R.color.follow_msg_color));
                }

            } else if (content instanceof PraiseMsgContent) {
                // Regular user sent praise to host
                PraiseMsgContent praiseMessage = (PraiseMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // The literal gift_praise is appended as a token so the heart icon can be placed
                // over it after the name styling has been applied.
                String praiseText = activity.getResources().getString(R.string.lit_praise) + " "
                        + "gift_praise";
                int what = -1;
                if (content != null && content instanceof BaseContent) {
                    BaseContent c = (BaseContent) content;
                    what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                }
                String key = praiseMessage.getName();
                if (what != -1) {
                    switch (what) {
                        case 2:
                            bindNameWithIcon(messageText, praiseMessage, praiseText, key, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.chat_msg_color));
                            break;
                        case 3:
                            bindNameWithIcon(messageText, praiseMessage, praiseText, key, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.chat_msg_color));
                            break;
                        case 5:
                            bindNameWithStars(messageText, praiseMessage, praiseText, key, activity.getResources().getColor(R.color.chat_msg_color));
                            break;
                        default:
                            setStyledText(praiseMessage, praiseMessage.getName(), praiseText, activity.getResources().getColor(R.color.chat_msg_color), false);
                            break;
                    }
                } else {
                    setStyledText(praiseMessage, praiseMessage.getName(), praiseText, activity.getResources().getColor(R.color.chat_msg_color), false);
                }

                SpannableStringBuilder textSpan = new SpannableStringBuilder(messageText.getText());
                final String giftWord = "gift_praise";
                final int start = textSpan.toString().indexOf(giftWord);
                // gift_praise is 11 characters long, so the span runs from start to start + 11.
                final int end = start + 11;
                final SpannableStringBuilder builder = textSpan;

                if (start >= 0) {
                    Resources resources = activity.getResources();
                    // The praise color picks the heart icon; out-of-range values get a random one
                    int likeColor = praiseMessage.getColor();
                    // Indices 0 to 5 are kept; anything else is replaced by 0 to 4 from
                    // nextInt(5). Mapping: 0 and 1 give like_1, 2 gives like_2, 3 keeps like_3,
                    // and 4 and 5 give like_4.
                    if (likeColor < 0 || likeColor > 5) {
                        likeColor = random.nextInt(5);
                    }
                    int iconRes = R.mipmap.icon_like_3;
                    switch (likeColor) {
                        case 0:
                        case 1:
                            iconRes = R.mipmap.icon_like_1;
                            break;
                        case 2:
                            iconRes = R.mipmap.icon_like_2;
                            break;
                        case 3:
                            break;
                        default:
                            iconRes = R.mipmap.icon_like_4;
                            break;
                    }
                    // The icon is decoded and scaled to 14 dp at every bind. The span is set
                    // before the badge is prepended, so prependLevelIcon carries it along.
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, iconRes);
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, DimenUtils.dpToPx(14.0F), DimenUtils.dpToPx(14.0F), true);
                    CenteredImageSpan iss2 = new CenteredImageSpan(BloodEyeApplication.getInstance(), scaleBitmap);
                    builder.setSpan(iss2, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    messageText.setText(builder);
                }

                prependLevelIcon(messageText, content);

            } else if (content instanceof ActressAskFollowerMsgContent) {
                final ActressAskFollowerMsgContent content1 = (ActressAskFollowerMsgContent) (content);
                followImage.setVisibility(View.VISIBLE);
                // clickable is stored on the message object, not on the holder, so a recycled or
                // rebound row keeps showing the followed state once it has been tapped.
                if (content1.clickable) {
                    clickLayout.setClickable(true);
                    followImage.setImageResource(R.drawable.follow_new);
                    clickLayout.setBackgroundResource(R.drawable.message_invite_item_bg);

                    clickLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            BaseTracerImpl bt = new BaseTracerImpl("shorts_70043");
                            bt.report();
                            new BaseTracerImpl("shorts_liveroom_follow").put("click", 1).report();

                            AccountUtil.reportFollowAction(true, 2, content1.getHostId());

                            // The row switches to the followed look before the request finishes;
                            // onFailure sets clickable back and refreshes so the button returns.
                            content1.clickable = false;

                            clickLayout.setClickable(false);
                            followImage.setImageResource(R.drawable.followed);
                            clickLayout.setBackgroundResource(R.drawable.message_invite_item_followed_bg);
                            // On success, FollowBoZhuNotication is posted on the EventBus with the
                            // reported success flag, the host id and the name.
                            FollowCommonManager.followWithManager(anchorDialogCacheManager, content1.getHostId(), true, new FollowCommonManager.FollowCommonCallBack() {
                                @Override
                                public void onSuccess(Object o, boolean success) {
                                    EventBus.getDefault().post(new IMStateMachine.FollowBoZhuNotication(success,
                                            content1.getHostId(), content1.getName()));
                                }

                                @Override
                                public void onFailure() {
                                    content1.clickable = true;
                                    // The refresh is posted to handler, which runs on the thread
                                    // bindView was called on.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // Reported each time a still-clickable prompt is bound, alongside the event
                    // with value 1 that is reported on tap.
                    new BaseTracerImpl("shorts_liveroom_follow").put("click", 0).report();
                } else {
                    clickLayout.setClickable(false);
                    followImage.setImageResource(R.drawable.followed);
                    clickLayout.setBackgroundResource(R.drawable.message_invite_item_followed_bg);
                }
                giftImage.setVisibility(View.GONE);
                msg = activity.getResources().getString(R.string.ask_for_follow_new);
                String key = content1.getName();
                // The prompt text and the host's name are joined with a space and drawn in opaque
                // white (-1).
                setPlainText(msg + " " + key, -1);
                messageText.setShadowLayer(3, 0, 0, activity.getResources().getColor(R.color.black));
            } else if (content instanceof LiveStatMsgContent) {
                // ChatMessageListController.addMessage drops LiveStatMsgContent, so this branch
                // runs only for items put into the adapter by some other route.
                setPlainText(((LiveStatMsgContent) content).toDescString(), activity.getResources().getColor(R.color.red));
            } else if (content instanceof GlobalForbidMsgContent) {
                GlobalForbidMsgContent fmc = (GlobalForbidMsgContent) content;
                giftImage.setVisibility(View.GONE);
                msg = fmc.sForbidContent;
                setPlainText(msg, activity.getResources().getColor(R.color.forbid_msg_color));

            } else if (content instanceof PromoteProductMsgContent) {
                PromoteProductMsgContent messageContent = (PromoteProductMsgContent) content;
                String giftUrl = messageContent.getProductIcon();
                String giftName = activity.getResources().getString(R.string.promote_product_message);
                String promoteText = messageContent.getName() + " " + giftName;
                int giftSize = (int) messageText.getTextSize();
                SpannableStringBuilder s = new SpannableStringBuilder(promoteText);
                int len = !TextUtils.isEmpty(messageContent.getName()) ? messageContent.getName().length() : 0;
                giftImage.setVisibility(View.GONE);
                s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.notify_msg_color)), len + 1, promoteText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                messageText.setText(s);
                prependLevelIcon(messageText, messageContent);
                SpannableStringBuilder textSpan = new SpannableStringBuilder(messageText.getText());
                final String giftWord = "gift_name";
                final int start = textSpan.toString().indexOf(giftWord);
                final int end = start + 9;
                final SpannableStringBuilder builder = textSpan;
                if (start >= 0) {
                    Commons.loadScaledBitmap(giftUrl, new ImageSize(giftSize, giftSize), false, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap loadedImage) {
                            CenteredImageSpan iss = new CenteredImageSpan(BloodEyeApplication.getInstance(), loadedImage);
                            builder.setSpan(iss, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            messageText.setText(builder);
                        }

                        @Override
                        public void onFailed(String arg0, View paramView, FailReason failReason) {
                        }
                    });
                }
            } else if (content instanceof AdminForbidMsgContent) {
                AdminForbidMsgContent fmc = (AdminForbidMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // As with ForbidSpeakMsgContent, msg is formatted only when the type is 1.
                if (fmc.getType() == 1) {
                    msg = activity.getResources().getString(R.string.admin_forbid_message, fmc.getForbidName());
                }
                setPlainText(msg, activity.getResources().getColor(R.color.admin_forbid_color));

            } else if (content instanceof ManagerMsgContent) {
                ManagerMsgContent ammc = (ManagerMsgContent) content;
                giftImage.setVisibility(View.GONE);
                // msg is formatted from the admin name only when the type is 1.
                if (ammc.getType() == 1) {
                    msg = activity.getResources().getString(R.string.admin_set_message, ammc.getAdminName());
                }
                setPlainText(msg, activity.getResources().getColor(R.color.admin_forbid_color));

            } else if (content instanceof InteractHostTagContent) {
                InteractHostTagContent messageContent = (InteractHostTagContent) content;
                giftImage.setVisibility(View.GONE);
                int what;
                // With the button flag set, the row is a prompt whose tap posts
                // InteractHostTagNotification. Otherwise the tag message is shown after the
                // sender's name.
                if (messageContent.getIsShowButton()) {
                    followImage.setVisibility(View.VISIBLE);
                    clickLayout.setClickable(true);
                    followImage.setImageResource(R.drawable.follow_new);
                    clickLayout.setBackgroundResource(R.drawable.message_share_item_bg);
                    clickLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().post(new IMStateMachine.InteractHostTagNotification());
                        }
                    });
                    msg = activity.getResources().getString(R.string.host_interaction_tag);
                    setPlainText(msg, -1);
                    messageText.setShadowLayer(3, 0, 0, activity.getResources().getColor(R.color.black));
                } else {
                    // The body is the host_tag_chat_msg string, a space and the tag message; the
                    // helpers draw the sender's name in front of it.
                    String msgTail = messageContent.getTagmsg();
                    String tagText = activity.getResources().getString(R.string.host_tag_chat_msg) + " " + msgTail;

                    what = -1;
                    if (content != null && content instanceof BaseContent) {
                        BaseContent c = (BaseContent) content;
                        what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                    }
                    String key = messageContent.getName();
                    if (what != -1) {
                        switch (what) {
                            case 2:
                                bindNameWithIcon(messageText, messageContent, tagText, key, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.follow_msg_color));
                                break;
                            case 3:
                                bindNameWithIcon(messageText, messageContent, tagText, key, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.follow_msg_color));
                                break;
                            case 5:
                                bindNameWithStars(messageText, messageContent, tagText, key, activity.getResources().getColor(R.color.follow_msg_color));
                                break;
                            default:
                                setStyledText(messageContent, messageContent.getName(), tagText, activity.getResources().getColor(R.color.follow_msg_color), false);
                                break;
                        }
                    } else {
                        // The no-flag path draws the body bold, while the switch's default case
                        // does not.
                        setStyledText(messageContent, messageContent.getName(), tagText, activity.getResources().getColor(R.color.follow_msg_color), true);
                    }
                    prependLevelIcon(messageText, content);
                }

            } else if (content instanceof StarMsgContent) {
                // Laid out like the gift branch, but the name comes from getMyName and there is no
                // vote variant. Stars reach this holder only when isHost is false; for the host,
                // getItemViewType sends them to GiftViewHolder.
                StarMsgContent messageContent = (StarMsgContent) content;
                String giftUrl = messageContent.getParam1();
                String giftName = activity.getResources().getString(R.string.send_gift, messageContent.getParam2());
                String starText = messageContent.getMyName() + " " + giftName;
                int giftSize = (int) messageText.getTextSize() * 5 / 4;
                int what = -1;
                if (messageContent != null && messageContent instanceof BaseContent) {
                    BaseContent c = (BaseContent) messageContent;
                    what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
                }
                giftImage.setVisibility(View.GONE);
                if (what != -1) {
                    switch (what) {
                        case 1:
                        case 4: {
                            int level = getLevelIconRes(messageContent);
                            messageText.setTag(new EmojiTextView.PrerogativeBean(starText, messageContent.getMyName(), level, giftUrl, false));
                            messageText.setBackgroundResource(R.drawable.bg_prerogative1_msg);
                            messageText.startColorAnimation();
                            isIconAdded = true;
                            return;
                        }
                        case 2:
                            bindNameWithIcon(messageText, messageContent, giftName, messageContent.getMyName(), 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.notify_msg_color));
                            break;
                        case 3:
                            bindNameWithIcon(messageText, messageContent, giftName, messageContent.getMyName(), 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.notify_msg_color));
                            break;
                        case 5:
                            bindNameWithStars(messageText, messageContent, giftName, messageContent.getMyName(), activity.getResources().getColor(R.color.notify_msg_color));
                            break;
                        default:
                            break;
                    }
                } else {
                    SpannableStringBuilder s = new SpannableStringBuilder(starText);
                    int len = !TextUtils.isEmpty(messageContent.getMyName()) ? messageContent.getMyName().length() : 0;
                    s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.notify_msg_color)), len + 1, starText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    messageText.setText(s);
                }
                prependLevelIcon(messageText, messageContent);

                SpannableStringBuilder textSpan = new SpannableStringBuilder(messageText.getText());
                final String giftWord = "gift_name";
                final int start = textSpan.toString().indexOf(giftWord);
                final int end = start + 9;
                final SpannableStringBuilder builder = textSpan;
                if (start >= 0) {
                    Commons.loadScaledBitmap(giftUrl, new ImageSize(giftSize, giftSize), false, new Commons.preloadImageCallback() {
                        @Override
                        public void onLoaded(String url, View view, Bitmap loadedImage) {
                            CenteredImageSpan iss = new CenteredImageSpan(BloodEyeApplication.getInstance(), loadedImage);
                            builder.setSpan(iss, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            messageText.setText(builder);
                        }

                        @Override
                        public void onFailed(String arg0, View paramView, FailReason failReason) {
                        }
                    });
                }
            } else {
                // Types with no branch get an empty line rather than text left over from an
                // earlier bind.
                messageText.setText("");
            }
        }

        /**
         * Renders the name in the name color followed by the message body.
         *
         * @param c           BaseContent (may be null)
         * @param name        user nickname
         * @param msg         message body
         * @param normalColor color used for the message body
         * @param isBold      true when the message body should be bold
         */
        private void setStyledText(BaseContent c, String name, String msg, int normalColor, boolean isBold) {
            color = 0xFFD7B6FF; // name color
            // Null parts become empty strings, so a null name still leaves the separating space at
            // index 0.
            if (name == null) {
                name = "";
            }
            if (msg == null) {
                msg = "";
            }
            // Example: name Ann and msg hi give "Ann hi", with the name color on [0,3) and the
            // body on [4,6); the space at index 3 stays uncolored.
            String text = name + " " + msg;
            SpannableStringBuilder span = new SpannableStringBuilder(text);
            span.setSpan(new ForegroundColorSpan(color), 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new ForegroundColorSpan(normalColor), name.length() + 1, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (isBold) {
                span.setSpan(new StyleSpan(Typeface.BOLD), name.length() + 1, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (c instanceof ChatMsgContent) {
                setClickableText((ChatMsgContent) c, span, normalColor, name.length() + 1, text.length());
            }
            messageText.setText(span);
        }

        /**
         * The same span setup as setClickableRange in the outer class, applied to this holder's
         * messageText.
         */
        private void setClickableText(final ChatMsgContent chatMsgContent, SpannableStringBuilder span,
                                      final int textColor, int start, int end) {
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (chatMsgClickListener != null) {
                        chatMsgClickListener.onChatMsgClick(chatMsgContent);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(textColor);
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            messageText.setMovementMethod(ClickableMovementMethod.getInstance());
            messageText.setFocusable(false);
            messageText.setClickable(false);
            messageText.setLongClickable(false);
        }

        /**
         * Sets the whole text in a single color, mostly for sys/notification style messages.
         */
        private void setPlainText(String text, int color) {
            SpannableStringBuilder span = new SpannableStringBuilder(text);
            span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            messageText.setText(span);
        }
    }

    /**
     * RecyclerView adapter that wires MessageContent items to the appropriate
     * view holder based on type.
     */
    public final class ContentAdapter extends RecyclerView.Adapter {
        /**
         * Backing list for the rows. The outer class reaches it through getMessages, and every
         * change needs a notify call before the RecyclerView shows it.
         */
        public List<MessageContent> messages = new ArrayList<MessageContent>();
        /**
         * Non-null messages added through addMessage since the adapter was created; trimming and
         * clear do not lower it.
         */
        private int addedCount = 0;
        /**
         * Set once the blank padding rows have been removed, so the removal runs at most once for
         * each adapter.
         */
        private boolean hasTrimmed = false;

        ContentAdapter() {
        }

        /**
         * Raw-typed accessor used by the outer class and the holders; callers cast elements back
         * to MessageContent.
         */
        public static List getMessages(ContentAdapter adapter) {
            return adapter.messages;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Every holder created in onCreateViewHolder extends MessageViewHolder, so the cast
            // holds.
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            MessageContent content = messages.get(position);
            holder.bindContent(content);
        }

        /**
         * Restarts the color animation for flag codes 1 and 4 when a row comes back on screen,
         * pairing with onViewDetachedFromWindow, which stops it. Rows with no bound message yet
         * are skipped.
         */
        @Override
        public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            MessageViewHolder viewHolder = (MessageViewHolder) holder;
            super.onViewAttachedToWindow(viewHolder);
            if (viewHolder instanceof GenericViewHolder) {
                GenericViewHolder vh = (GenericViewHolder) viewHolder;
                if (vh.content2 == null) {
                    return;
                }
                int what = -1;
                if (vh.content2 != null && vh.content2 instanceof BaseContent) {
                    BaseContent c = (BaseContent) vh.content2;
                    what = AccountInfo.parseFlagCode(c.getCommonData().flags,
                            c.getCommonData().flagType);
                }
                if (what == 1 || what == 4) {
                    vh.messageText.startColorAnimation();
                }

            } else if (viewHolder instanceof GiftViewHolder) {
                GiftViewHolder vh = (GiftViewHolder) viewHolder;
                if (vh.content3 == null) {
                    return;
                }
                int what = -1;
                if (vh.content3 != null && vh.content3 instanceof BaseContent) {
                    BaseContent c = (BaseContent) vh.content3;
                    what = AccountInfo.parseFlagCode(c.getCommonData().flags,
                            c.getCommonData().flagType);
                }
                if (what == 1 || what == 4) {
                    vh.contentText.startColorAnimation();
                }
            }
        }

        /**
         * Stops the color animation of any generic or gift-summary row leaving the screen.
         */
        @Override
        public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            MessageViewHolder viewHolder = (MessageViewHolder) holder;
            super.onViewDetachedFromWindow(viewHolder);
            if (viewHolder instanceof GenericViewHolder) {
                GenericViewHolder vh = (GenericViewHolder) viewHolder;
                vh.messageText.stopColorAnimation();
            } else if (viewHolder instanceof GiftViewHolder) {
                GiftViewHolder vh = (GiftViewHolder) viewHolder;
                vh.contentText.stopColorAnimation();
            }
        }

        public final void addMessage(MessageContent messageContent) {
            // At 5000 rows or more, the oldest 100 are removed before the append, which keeps the
            // list near that size: 5000 rows become 4900, then 4901.
            if (messages.size() >= 5000) {
                trimMessages();
            }
            // Every message is added; getItemViewType picks its holder.
            if (messageContent != null) {
                messages.add(messageContent);
                addedCount++;
                // Blank padding rows are removed once, after at least minItemCount messages have
                // come through this method and the list holds at least twice that many rows. With
                // minItemCount 4 and the 4 startup blanks, this happens on the 4th message: 8
                // rows become 4. hasTrimmed stops it from running again.
                if (!hasTrimmed && minItemCount <= addedCount && minItemCount * 2 <= messages.size()) {
                    Iterator<MessageContent> messageIterator = ContentAdapter.getMessages(adapter).iterator();
                    while (messageIterator.hasNext()) {
                        if (messageIterator.next() instanceof BlankMessageContent) {
                            messageIterator.remove();
                        }
                    }
                    hasTrimmed = true;
                }
                // With auto-scroll on, the list scrolls to the new last index and the whole list
                // is notified; after an append that makes 10 rows, it scrolls toward position 9.
                if (isAutoScroll) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    notifyDataSetChanged();
                } else {
                    // Count unread messages
                    if (messages.size() == lastVisiblePosition) {
                        unreadCount = 0;
                    } else {
                        unreadCount++;
                    }
                    if (unreadCount > 0 && newMsgTipView != null) {
                        newMsgTipView.setVisibility(View.VISIBLE);
                        newMsgTipView.setText(BloodEyeApplication.getInstance().getString(R.string.trivia_new_msg_tip, unreadCount));
                    } else if (newMsgTipView != null) {
                        newMsgTipView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Removes the first 100 rows in list order, which are the oldest, through the iterator;
         * lists of 100 rows or fewer are left alone.
         */
        private void trimMessages() {
            int trimCount = 100;
            if (messages != null && messages.size() > trimCount) {
                Iterator<MessageContent> iterator = messages.iterator();
                int i = 0;
                while (i < trimCount && iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                    i++;
                }
            }
        }

        /**
         * Type codes: 2 GIF emoticon, 3 blank padding, 4 gift summary, 5 promoted product, 6 bonus
         * chest, 7 star when isHost is true, and 1 for everything else (GenericViewHolder). A gift
         * gets 4 only when its count type is 257, 258 or 259 and its animation type is not 7000.
         * Other gifts, and stars when isHost is false, get 1.
         */
        @Override
        public final int getItemViewType(int position) {
            MessageContent content = messages.get(position);
            if (content instanceof ChatMultiMediaMsgContent) {
                return 2;
            } else if (content instanceof BlankMessageContent) {
                return 3;
            } else {
                if (content instanceof GiftMsgContent) {
                    GiftMsgContent giftContent = (GiftMsgContent) content;
                    if (giftContent.getAnimationType() != 7000) {
                        switch (giftContent.mCountType) {
                            case 257:
                            case 258:
                            case 259:
                                return 4;
                            default:
                                return 1;
                        }
                    }
                }
                if (isHost) {
                    if (content instanceof StarMsgContent) {
                        return 7;
                    }
                }
                if (content instanceof PromoteProductMsgContent) {
                    return 5;
                }
                if (content instanceof BonusMsgContent) {
                    return 6;
                }
                return 1;
            }
        }

        @Override
        public final int getItemCount() {
            return messages.size();
        }

        /**
         * Types 4 and 7 both use GiftViewHolder with gift_host_layout, and 5 uses the same layout
         * with PromoteProductViewHolder. The default passes parent so GenericViewHolder can size
         * its text from the parent's width.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new GifViewHolder(LayoutInflater.from(activity).inflate(R.layout.chat_msg_gif_layout2, parent, false));
            }
            if (viewType == 3) {
                return new BlankViewHolder(LayoutInflater.from(activity).inflate(R.layout.chat_msg_blank, parent, false));
            }
            if (viewType == 4) {
                return new GiftViewHolder(LayoutInflater.from(activity).inflate(R.layout.gift_host_layout, parent, false));
            }
            if (viewType == 5) {
                return new PromoteProductViewHolder(LayoutInflater.from(activity).inflate(R.layout.gift_host_layout, parent, false));
            }
            if (viewType == 6) {
                return new BonusViewHolder(LayoutInflater.from(activity).inflate(R.layout.chest_host_layout, parent, false));
            }
            if (viewType == 7) {
                return new GiftViewHolder(LayoutInflater.from(activity).inflate(R.layout.gift_host_layout, parent, false));
            }
            return new GenericViewHolder(LayoutInflater.from(activity).inflate(R.layout.chat_message_item, parent, false), parent);
        }
    }

    /**
     * Row-level callbacks, fired by MessageViewHolder with the message at the tapped position.
     */
    public interface OnListClickListener {
        void onItemClick(MessageContent messageContent);

        void onItemLongClick(MessageContent messageContent);
    }

    /**
     * Fired by the clickable body span of a ChatMsgContent row.
     */
    public interface OnChatMsgClickListener {
        void onChatMsgClick(ChatMsgContent content);
    }

    /**
     * ViewHolder for gifts and stars received by the host.
     */
    final class GiftViewHolder extends MessageViewHolder {
        private EmojiTextView contentText;
        /**
         * Message bound last; the adapter reads it to restart the color animation when the row is
         * reattached.
         */
        private MessageContent content3;

        public GiftViewHolder(View view) {
            super(view);
            contentText = (EmojiTextView) view.findViewById(R.id.message_content);
        }

        /**
         * Takes the name, image URL, gift name, amount and a wording code from a GiftMsgContent
         * (its count type, 257 to 259) or a StarMsgContent (fixed code 260), then formats the
         * matching string; any other code leaves the text empty. Flag codes then pick the
         * prerogative style, a bubble, stars or plain coloring. The level badge is prepended, and
         * the gift_image token is covered by the image loaded from the URL.
         */
        @Override
        public final void bindContent(MessageContent content) {
            String username = "";
            String giftUrl = "";
            String giftName = "";
            int coin = 0;
            this.content3 = content;
            int what = 0;
            if (content instanceof GiftMsgContent) {
                GiftMsgContent messageContent = (GiftMsgContent) content;
                username = messageContent.getName();
                giftUrl = messageContent.getParam1();
                giftName = messageContent.getParam2();
                coin = messageContent.mGiftKValue;
                what = messageContent.mCountType;
            } else if (content instanceof StarMsgContent) {
                StarMsgContent messageContent2 = (StarMsgContent) content;
                username = messageContent2.getMyName();
                giftUrl = messageContent2.getParam1();
                giftName = messageContent2.getParam2();
                // getStar must hold a decimal integer; otherwise Integer.parseInt throws
                // NumberFormatException.
                coin = Integer.parseInt(messageContent2.getStar());
                what = 260;
            }
            String text = "";
            contentText.stopColorAnimation();
            contentText.setBackground(null);
            contentText.setTag(null);
            // The gift image is requested as a square whose side is the text size in pixels.
            int giftSize = (int) contentText.getTextSize();
            switch (what) {
                case 257:
                    text = activity.getResources()
                            .getString(R.string.host_receive_thanks, username, giftName, coin, username);
                    break;
                case 258:
                    text = activity.getResources().getString(R.string.host_receive_withdraw, username, giftName, coin);
                    break;
                case 259:
                    text = activity.getResources().getString(R.string.host_receive_normal, username, giftName, coin);
                    break;
                case 260:
                    text = activity.getResources().getString(R.string.task_host_receive_star, username, coin);
                    break;
            }
            int whatVal = -1;
            if (content != null && content instanceof BaseContent) {
                BaseContent c = (BaseContent) content;
                whatVal = AccountInfo.parseFlagCode(c.getCommonData().flags,
                        c.getCommonData().flagType);
            }

            if (whatVal != -1) {
                // The text after the leading username, which relies on each format string starting
                // with the username: username Ann and text "Ann sent ..." give " sent ...".
                String value = text.substring(username.length());
                switch (whatVal) {
                    case 1:
                    case 4: {
                        int level = getLevelIconRes(content);
                        contentText.setTag(new EmojiTextView.PrerogativeBean(text, username, level, giftUrl, true));
                        contentText.setBackgroundResource(R.drawable.bg_prerogative1_msg);
                        contentText.startColorAnimation();
                        isIconAdded = true;
                        return;
                    }
                    case 2:
                        bindNameWithIcon(contentText, (BaseContent) content, value, username, 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.notify_msg_color));
                        break;
                    case 3:
                        bindNameWithIcon(contentText, (BaseContent) content, value, username, 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.notify_msg_color));
                        break;
                    case 5:
                        bindNameWithStars(contentText, (BaseContent) content, value, username, activity.getResources().getColor(R.color.notify_msg_color));
                        break;
                }
            } else {
                // Without a flag code, the name is colored on [0, length) and everything from the
                // next character on gets the notify color.
                SpannableString s = new SpannableString(text);
                s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 0, username.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.notify_msg_color)), username.length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                contentText.setText(s);
            }
            prependLevelIcon(contentText, content);

            final SpannableString spannable = new SpannableString(contentText.getText());

            // gift_image is 10 characters long, hence start + 10. If the image fails to load, the
            // token text stays.
            final String giftWord = "gift_image";
            final int start = spannable.toString().indexOf(giftWord);
            final int end = start + 10;
            if (start >= 0) {
                Commons.loadScaledBitmap(giftUrl, new ImageSize(giftSize, giftSize), false, new Commons.preloadImageCallback() {
                    @Override
                    public void onLoaded(String url, View view, Bitmap loadedImage) {
                        CenteredImageSpan iss = new CenteredImageSpan(BloodEyeApplication.getInstance(), loadedImage);
                        spannable.setSpan(iss, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        contentText.setText(spannable);
                    }

                    @Override
                    public void onFailed(String arg0, View paramView, FailReason failReason) {
                    }
                });
            }
        }
    }

    /**
     * Placeholder view holder (no-op binding).
     */
    final class BlankViewHolder extends MessageViewHolder {

        /**
         * Rows of this type carry no data; bindContent leaves the blank layout as inflated.
         */
        public BlankViewHolder(View view) {
            super(view);
        }

        @Override
        public final void bindContent(MessageContent content) {
        }
    }

    /**
     * ViewHolder for bonus chest messages with a snatch button.
     */
    final class BonusViewHolder extends MessageViewHolder {
        private TextView contentText;
        private Button snatchButton;

        public BonusViewHolder(View view) {
            super(view);
            contentText = (TextView) view.findViewById(R.id.message_content);
            snatchButton = (Button) view.findViewById(R.id.snatch_btn);
        }

        /**
         * Formats the chest notice and at once covers its 11-character chest_image token with
         * chestBitmap, which is already decoded. When a flag code is present, the bind helpers
         * rebuild the text from plain strings and that span is lost, so the token is searched
         * again in the new text and the span set again.
         */
        @Override
        public final void bindContent(final MessageContent content) {
            // Only BonusMsgContent gets type 6 in getItemViewType, so the cast holds.
            final BonusMsgContent messageContent = (BonusMsgContent) content;
            String text = activity.getResources().getString(R.string.bonus_message_desp, messageContent.getUserNickname());
            final String giftWord = "chest_image";
            final int start = text.indexOf(giftWord);
            final int end = start + 11;
            SpannableString s = new SpannableString(text);
            // The nickname is colored up to its length, and the rest of the text gets the notify
            // color; this relies on the formatted string starting with the nickname.
            s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 0, messageContent.getUserNickname().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            s.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.notify_msg_color)), messageContent.getUserNickname().length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (start >= 0) {
                CenteredImageSpan iss = new CenteredImageSpan(BloodEyeApplication.getInstance(), chestBitmap);
                s.setSpan(iss, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            contentText.setText(s);
            int what = -1;
            if (messageContent != null && messageContent instanceof BaseContent) {
                BaseContent c = (BaseContent) messageContent;
                what = AccountInfo.parseFlagCode(c.getCommonData().flags, c.getCommonData().flagType);
            }
            if (what != -1) {
                String value = text.substring(messageContent.getUserNickname().length());
                switch (what) {
                    case 2:
                        bindNameWithIcon(contentText, messageContent, value, messageContent.getUserNickname(), 0xFFF6FF01, 0xD8FFF400, activity.getResources().getColor(R.color.notify_msg_color));
                        break;
                    case 3:
                        bindNameWithIcon(contentText, messageContent, value, messageContent.getUserNickname(), 0xFFFFFFFF, 0xD8F1F1F1, activity.getResources().getColor(R.color.notify_msg_color));
                        break;
                    case 5:
                        bindNameWithStars(contentText, messageContent, value, messageContent.getUserNickname(), activity.getResources().getColor(R.color.notify_msg_color));
                        break;
                }
                CharSequence textValue = contentText.getText();
                final int start2 = textValue.toString().indexOf(giftWord);
                final int end2 = start2 + 11;
                CharSequence charS = contentText.getText();
                final SpannableString s22 = new SpannableString(charS);
                if (start2 >= 0) {
                    CenteredImageSpan widgetSpan = new CenteredImageSpan(BloodEyeApplication.getInstance(), chestBitmap);
                    s22.setSpan(widgetSpan, start2, end2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    contentText.setText(s22);
                }
            }

            prependLevelIcon(contentText, messageContent);
            // A tap clears isMine and needAddMessage on the message and posts that same object on
            // the EventBus. The listener is replaced at every bind, so it always refers to the
            // current message.
            snatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageContent.setIsMine(false);
                    messageContent.setIsNeedAddMessage(false);
                    EventBus.getDefault().post(messageContent);
                }
            });
        }
    }

    /**
     * ViewHolder for promoted product messages.
     */
    final class PromoteProductViewHolder extends MessageViewHolder {
        private TextView contentText;

        public PromoteProductViewHolder(View view) {
            super(view);
            contentText = (TextView) view.findViewById(R.id.message_content);
        }

        @Override
        public final void bindContent(MessageContent content) {
            // Only PromoteProductMsgContent gets type 5, so the cast holds. The name is colored on
            // [0, name length), and the rest gets a fixed color from one character later, leaving
            // the separator uncolored. The badge is prepended before the product_image token is
            // searched, so the indices match the final text.
            final PromoteProductMsgContent messageContent = (PromoteProductMsgContent) content;
            int productSize = (int) contentText.getTextSize();
            String text = activity.getResources().getString(R.string.promote_product_message_receive, messageContent.getName());
            SpannableString s = new SpannableString(text);
            s.setSpan(new ForegroundColorSpan(0xFFD7B6FF), 0, messageContent.getName().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            s.setSpan(new ForegroundColorSpan(0xffff0000), 1 + messageContent.getName().length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            contentText.setText(s);
            prependLevelIcon(contentText, messageContent);

            CharSequence textValue = contentText.getText();
            final SpannableString s2 = new SpannableString(textValue);
            final String productIcon = "product_image";
            final int start = s2.toString().indexOf(productIcon);
            // product_image is 13 characters long, so the loaded icon covers start to start + 13;
            // if loading fails the token text stays.
            final int end = start + 13;

            if (start >= 0) {
                Commons.loadScaledBitmap(messageContent.getProductIcon(), new ImageSize(productSize, productSize), false, new Commons.preloadImageCallback() {
                    @Override
                    public void onLoaded(String url, View view, Bitmap loadedImage) {
                        CenteredImageSpan iss = new CenteredImageSpan(BloodEyeApplication.getInstance(), loadedImage);
                        s2.setSpan(iss, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        contentText.setText(s2);
                    }

                    @Override
                    public void onFailed(String arg0, View paramView, FailReason failReason) {
                    }
                });
            }
        }
    }

    /**
     * ViewHolder for animated GIF emoticon messages.
     */
    final class GifViewHolder extends MessageViewHolder {
        private TextView nameText;
        private View itemView;
        private GifImageView gifView;

        public GifViewHolder(View view) {
            super(view);
            this.itemView = view;
            nameText = (TextView) this.itemView.findViewById(R.id.chat_text_people_name);
            gifView = (GifImageView) this.itemView.findViewById(R.id.gif_view);
        }

        @Override
        public final void bindContent(final MessageContent content) {
            // hash identifies this message to the GIF view's frame callback. Only progress
            // reported for the same id is stored in mCurrentCount, and setAnimationCurrent passes
            // that saved value back in when the row is bound again.
            final ChatMultiMediaMsgContent chatMultiMediaMsgContent = (ChatMultiMediaMsgContent) content;
            final int hash = chatMultiMediaMsgContent.hashCode();
            String emoticonsFileName = chatMultiMediaMsgContent.getMultiMediaFileName();
            IconConfig.getInstance();
            File assetGifFile = IconConfig.getAssetFile(emoticonsFileName);
            // The GIF plays only when its asset file exists; the sender's name is set either way.
            if (assetGifFile.exists()) {
                gifView.setAnimationRunCallback(hash, new GifImageView.AnimationRunCallback() {
                    @Override
                    public void onAnimationRun(int curId, int current) {
                        if (hash == curId) {
                            chatMultiMediaMsgContent.mCurrentCount = current;
                        }
                    }
                });
                gifView.setAnimationCurrent(chatMultiMediaMsgContent.mCurrentCount);
                gifView.playGif(FileUtils.readBytes(assetGifFile), emoticonsFileName, 3);
            }
            nameText.setText(chatMultiMediaMsgContent.getName());
            nameText.setTextColor(0xFFD7B6FF);
        }
    }
}
