/*
 * Builds the chat input bar for a private chat: a text field with @mention handling and a
 * 500-character cap, a send button, and a tool row that opens a photo strip, the video recorder,
 * voice input or a gift chooser. The hosting Context must be a LetterChatAct (an Activity and
 * FragmentActivity), because nearly every handler casts to it to hide the keyboard, check sending
 * rules or send images. Outgoing text and gifts leave through the ILetterChatKeyboardViewCallBack
 * set by the owner. Image selection is shared through the ImageSelectObservable singleton and the
 * adapter built on it. The voice/text mode is saved per chat partner in SharedPreferences, but
 * only after setDefaultKeyboard has loaded the preferences.
 */
package com.cmcm.letter.view.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.gallery.activity.FolderListActivity;
import com.cmcm.letter.gallery.adapter.ImageRecycleAdapter;
import com.cmcm.letter.gallery.bean.ImageFolderBean;
import com.cmcm.letter.gallery.core.ImageSelectObservable;
import com.cmcm.letter.gallery.listener.OnRecyclerViewClickListener;
import com.cmcm.letter.gallery.utils.PhotoContentObserver;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.LogUtils;
import com.cmcm.util.PermissionUtil;
import com.cmcm.view.SoftKeyBoardListener;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;
import com.torrovex.money.util.Gift;

import java.util.ArrayList;
import java.util.List;

import org.hybridsquad.android.library.CropHelper;

/**
 *
 * @Description: 私信聊天界面的键盘view
 */

public class LetterChatKeyboardView extends RelativeLayout implements View.OnClickListener, OnRecyclerViewClickListener {
    /**
     * Host passed to init; later cast to LetterChatAct, Activity or FragmentActivity wherever the
     * screen is needed.
     */
    Context context;

    /**
     * Toggles between text and voice input; its icon is swapped to show which mode a tap will
     * switch to.
     */
    ImageView audioButton;
    EmojiconEditText messageEdit;
    /**
     * Voice recording view, shown in place of messageEdit while audioMode is true.
     */
    LetterChatAudioSendView audioSendView;

    // 底部图片、视频等功能
    LinearLayout toolsMenu;
    // 礼物选择界面
    public View giftChooserView;
    /**
     * Holder for the gift button; setUserInfo hides it for users whose userType is not 1.
     */
    private LinearLayout giftLayout;
    public LinearLayout chooserGroup;

    /**
     * Receives text messages, @ requests and keyboard visibility changes; null until
     * setILetterChatKeyboardViewCallBack is called.
     */
    private ILetterChatKeyboardViewCallBack callBack;
    TextView sendButton;
    private TextView photoSendButton;
    private ImageView photoButton, videoButton, giftButton;

    /**
     * Only stored by setHandler.
     */
    Handler handler;

    /**
     * Written by the soft keyboard listener through setShowKeyboard.
     */
    private boolean keyboardShown = false;
    /**
     * Time in milliseconds of the last text send; -1 means nothing has been sent yet, which turns
     * off the one-second repeat check.
     */
    private long lastSendTime = -1;
    char spaceChar = (char) 8197;
    // 缓存最近输入框里的文本
    private String lastText = "";
    // 缓存已at的人
    public class AtData {
        /**
         * Display name matched against "@" + name in the text.
         */
        public String name;
        public String userId;

        public AtData(String name, String userId) {
            this.name = name;
            this.userId = userId;
        }

        /**
         * Compares by userId alone, so two entries with different names but the same user are
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            AtData tmp = (AtData) o;
            return userId.equals(tmp.userId);
        }
    }
    /**
     * Mentions inserted so far; an entry is removed when its mention is deleted by backspace, and
     * getAtList filters it against the current text.
     */
    List<AtData> atList = new ArrayList<AtData>();

    PhotoContentObserver photoObserver;

    /**
     * True while voice input replaces the text field; saved by saveKeyboardState and restored by
     * setDefaultKeyboard.
     */
    boolean audioMode = false;

    /**
     * Implemented by the chat screen; messageType is chosen in onClick from the host's user type.
     */
    public interface ILetterChatKeyboardViewCallBack {
        void onAtRequested();

        void sendMessage(Object message, int messageType);

        void sendGift(Gift gift, LetterChatMessageHandler.ISendMsgResultCallback cb);

        void onKeyboardVisibilityChanged(boolean visibility);
    }

    /**
     * Horizontal strip of recent photos, backed by ImageSelectObservable's selectedFolders.
     */
    private ImageRecycleAdapter imageAdapter;
    /**
     * Upper bound on images picked at once, passed both to the strip adapter and to
     * FolderListActivity.
     */
    private static int maxSelectCount = 9;

    /**
     * Every constructor ends in init, so the layout is inflated and wired however the view is
     * created.
     */
    public LetterChatKeyboardView(Context context) {
        super(context);
        init(context);
    }

    public LetterChatKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LetterChatKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public LetterChatKeyboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflates the tool box layout as the single full-width child, then wires its views; the
     * findViewById calls in initViews depend on this order.
     */
    private void init(Context context) {
        this.context = context;

        View view = View.inflate(this.context, R.layout.letter_chat_tool_box, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(view, lp);
        initViews();
    }

    /**
     * Looks up every child, attaches click, touch, filter and text listeners, hooks the soft
     * keyboard listener to the host Activity, and sets up the photo strip.
     */
    private void initViews() {
        photoButton = (ImageView) findViewById(R.id.iv_photo);
        videoButton = (ImageView) findViewById(R.id.iv_video);
        audioButton = (ImageView) findViewById(R.id.iv_audio);
        giftButton = (ImageView) findViewById(R.id.iv_gift);
        photoButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        giftButton.setOnClickListener(this);
        toolsMenu = (LinearLayout) findViewById(R.id.ll_tools_menue);
        giftChooserView = findViewById(R.id.fl_choose_gift);
        giftLayout = (LinearLayout) findViewById(R.id.ll_gift);
        chooserGroup = (LinearLayout) findViewById(R.id.ll_chooser_group);
        sendButton = (TextView) findViewById(R.id.toolbox_btn_send);
        sendButton.setOnClickListener(this);
        photoSendButton = (TextView) findViewById(R.id.tv_photo_send);
        photoSendButton.setOnClickListener(this);
        messageEdit = (EmojiconEditText) findViewById(R.id.toolbox_et_message);

        // Gates the text field on touch: returning true consumes the touch so the keyboard never
        // opens, returning false lets normal editing go on.
        messageEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // When the partner has follow turned off, any draft is wiped and the field loses
                // focusability until a later allowed touch restores it.
                if (followOff) {
                    ((LetterChatAct) context).showRejectedTip();
                    messageEdit.setText("");
                    ((LetterChatAct) context).hideKeyboard(true);
                    messageEdit.setFocusable(false);
                    return true;
                }
                // Same gate for the host's general send permission; canSendMessage(false) is asked
                // on every touch.
                if (!isSendAllowed()) {
                    CustomToast.show(context, context.getString(R.string.letter_chat_tip_too_many), 1000);
                    messageEdit.setText("");
                    ((LetterChatAct) context).hideKeyboard(true);
                    messageEdit.setFocusable(false);
                    return true;
                }
                // An allowed touch closes the photo/tools panel so the keyboard and panel are not
                // open together.
                chooserGroup.setVisibility(View.GONE);
                messageEdit.setFocusableInTouchMode(true);
                messageEdit.requestFocus();
                return false;
            }
        });
        // Length cap of 500 characters applied before the text reaches the Editable.
        messageEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any insertion is refused once the field already holds 500 or more characters,
                // and a longer insertion is cut to what still fits.
                // Returning "" drops the inserted text, and deletions still pass because their
                // source is already empty.
                if (dest != null) {
                    // Length before the edit, counting any text that the edit is about to replace.
                    int dst = dest.length();
                    new StringBuilder("source = ").append(source.toString()).append(" dest = ").append(dest.toString());
                    LogUtils.log();
                    // A full field rejects all new input, even if the edit would replace a
                    // selection.
                    if (dst >= 500) {
                        Toast.makeText(context, context.getString(R.string.chat_msg_max_len, 500), Toast.LENGTH_SHORT).show();
                        return "";
                    }
                    // Room left after the replaced span is freed; e.g. dest length 495 with 2
                    // characters selected gives keep = 500 - 493 = 7, so pasting 10 characters
                    // keeps the first 7.
                    int keep = 500 - (dst - (dend - dstart));
                    if (keep < end - start) {
                        Toast.makeText(context, context.getString(R.string.chat_msg_max_len, 500), Toast.LENGTH_SHORT).show();
                        return source.subSequence(start, start + keep);
                    }
                }
                return source;
            }
        }});

        // Tracks mentions and the send button state after each edit, using lastText to tell a
        // one-character delete from a one-character insert.
        messageEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A single-character delete whose removed character (still at the cursor index in
                // lastText) was the mention separator triggers removal of the whole mention.
                if (lastText.length() - 1 == editable.length() && lastText.charAt(messageEdit.getSelectionStart()) == spaceChar) {
                    // 当删除at某个人的最后一个查分字符时把at的人都删除
                    lastText = editable.toString();
                    // Finds the closest "@name" before the cursor among all cached mentions, so
                    // with "@Ann" at 3 and "@Bo" at 12 the later index 12 wins.
                    int index = -1;
                    String data = messageEdit.getText().toString();
                    for (int i = 0; i < atList.size(); i++) {
                        // Only text left of the cursor is searched, so a mention further right
                        // cannot be chosen.
                        int tmp = data.substring(0, messageEdit.getSelectionStart()).lastIndexOf("@" + atList.get(i).name);
                        if (tmp == -1) {
                            continue;
                        }

                        if (tmp > index) {
                            index = tmp;
                        }
                    }

                    // If no cached name is found, the lone deletion stands and nothing else is
                    // removed.
                    if (index >= 0) {
                        // Takes the text between the @ and the cursor, e.g. "Bo", and drops the
                        // first cached entry with that name.
                        String name = data.substring(index + 1, messageEdit.getSelectionStart());
                        if (name.length() > 0) {
                            for (int i = 0; i < atList.size(); i++) {
                                if (atList.get(i).name.equals(name)) {
                                    atList.remove(i);
                                    break;
                                }
                            }
                            // Deletes the name and its @ together; lastText was updated first, so
                            // the nested afterTextChanged this delete triggers sees a length
                            // change larger than one and only refreshes lastText.
                            messageEdit.getText().delete(messageEdit.getSelectionStart() - name.length() - 1, messageEdit.getSelectionStart());
                            messageEdit.requestFocus();
                        }
                    }
                } else if (lastText.length() + 1 == editable.length() && messageEdit.getSelectionStart() > 0
                        && editable.toString().charAt(messageEdit.getSelectionStart() - 1) == '@') {
                    // @操作
                    callBack.onAtRequested();
                    // Typing a single @ asks the host to pick someone; the chosen name is expected
                    // to be written back with the separator after it.
                    lastText = editable.toString();
                } else {
                    lastText = editable.toString();
                }

                // The send button is shown and enabled only when the field holds text; an empty
                // field brings back the photo and video buttons instead.
                boolean hasText = true;
                // 控制发送消息按钮是否显示
                Editable editableText = messageEdit.getEditableText();
                // A field of only spaces counts as text here; the send handler trims and rejects
                // it later.
                if (editableText == null || TextUtils.isEmpty(editableText.toString())) {
                    hasText = false;
                    sendButton.setVisibility(View.GONE);
                    photoButton.setVisibility(View.VISIBLE);
                    videoButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                }

                // 修改按钮背景及提示文字颜色
                sendButton.setBackgroundResource(hasText ? R.drawable.letter_chat_send_bg_send : R.drawable.letter_chat_send_bg_common);
                sendButton.setTextColor(Color.parseColor(hasText ? "#ffffffff" : "#7B7B7B"));
                // Disabled when empty so the send click cannot fire on an empty field.
                sendButton.setEnabled(hasText);
            }
        });

        // 软键盘显示/隐藏监听
        SoftKeyBoardListener.attach((Activity)context, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            // Both keyboard events store the state and then forward it to the callback if one is
            // set.
            @Override
            public void onKeyboardShown() {
                setShowKeyboard(true);
                if (callBack != null) {
                    callBack.onKeyboardVisibilityChanged(true);
                }
            }

            @Override
            public void onKeyboardHidden() {
                setShowKeyboard(false);
                if (callBack != null) {
                    callBack.onKeyboardVisibilityChanged(false);
                }
            }
        });

        // Voice view, initially set up by the layout; audioMode and setDefaultKeyboard switch it
        // with messageEdit.
        audioSendView = (LetterChatAudioSendView) findViewById(R.id.toolbox_audio);

        // 图片、视频聊天功能
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.lv_photo_folder);
        // Horizontal single-row strip; fixed size and no auto-measure keep its height from
        // following the item count.
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        findViewById(R.id.tv_photo).setOnClickListener(this);
        findViewById(R.id.tv_camera).setOnClickListener(this);
        // The adapter shares selectedFolders with ImageSelectObservable, so changes there show
        // after refreshImageAdapter.
        imageAdapter = new ImageRecycleAdapter(context, ImageSelectObservable.getInstance().selectedFolders, maxSelectCount);
        imageAdapter.setItemClickListener(this);
        recyclerView.setAdapter(imageAdapter);
    }

    /**
     * Stores a handler; nothing else in this view reads it.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Redraws the photo strip from the shared selection data; safe to call before the adapter
     * exists because of the null check.
     */
    public final void refreshImageAdapter() {
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    public TextView getSendView() {
        return sendButton;
    }

    /**
     * Called from the soft keyboard listener with the new visibility.
     */
    private void setShowKeyboard(boolean showKeyboard) {
        if (keyboardShown != showKeyboard) {
            keyboardShown = showKeyboard;
        }
    }

    /**
     * Must be set before typing @ or sending text.
     */
    public void setILetterChatKeyboardViewCallBack(ILetterChatKeyboardViewCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Set through setFollowoff; while true every button except the gift button only shows the
     * rejected tip.
     */
    private boolean followOff = false;
    /**
     * Checks run in a fixed order for every button but the gift: follow state, then send
     * permission, then the per-button action, so a blocked chat never reaches the switch.
     */
    @Override
    public void onClick(View view) {
        // The gift button is exempt, so gifts can still be chosen when text and media are blocked.
        if (followOff && view.getId() != R.id.iv_gift) {
            ((LetterChatAct)context).showRejectedTip();
            return;
        }
        if (view.getId() != R.id.iv_gift) {
            if (!isSendAllowed()) {
                CustomToast.show(context, context.getString(R.string.letter_chat_tip_too_many), 1000);
                return;
            }
        }

        switch (view.getId()) {
            // Opens the full gallery with the current preview list, then clears the strip's
            // selection and resets the send label to its plain text.
            case R.id.tv_photo: {
                if (!((LetterChatAct)context).isFirstChatBlocked()) {
                    // The raw ArrayList cast passes the shared preview list itself.
                    FolderListActivity.start((Activity) context, (ArrayList) ImageSelectObservable.getInstance().previewImages, maxSelectCount);
                    if (imageAdapter != null) {
                        imageAdapter.removeSelectedItems();
                        photoSendButton.setText(getResources().getString(R.string.letter_chat_send));
                    }
                }
                break;
            }
            // Sends the preview images picked so far, subject to the first-chat block and the
            // dispatcher send limit, then clears the strip selection.
            case R.id.tv_photo_send: {
                if (!((LetterChatAct)context).isFirstChatBlocked()) {
                    if (isSendRestricted()) {
                        ((LetterChatAct) context).showTooFrequentTip();
                        break;
                    }
                    // true selects previewImages; the method also clears allImages afterwards.
                    sendSelectedImages(true);
                    if (imageAdapter != null) {
                        imageAdapter.removeSelectedItems();
                        photoSendButton.setText(getResources().getString(R.string.letter_chat_send));
                    }
                }
                break;
            }
            // Prepares crop output for a camera shot and launches the camera through the
            // permission helper; the result returns to the host Activity.
            case R.id.tv_camera: {
                if (!((LetterChatAct)context).isFirstChatBlocked()) {
                    // 从相机选择照片
                    ((LetterChatAct) context).getCropParams().prepare("", "ChatPhotoCropper");
                    // CropHelper returns null when it cannot build an intent, in which case a
                    // retry toast is shown instead.
                    Intent pickIntent = CropHelper.buildCameraIntent(((LetterChatAct) context).getCropParams());
                    if (pickIntent != null) {
                        PermissionUtil.startActivityForResultWithPermissions((LetterChatAct) context, pickIntent, PermissionUtil.cameraPermissions, 128);
                    } else {
                        // Posted to the main thread handler so the toast is shown from the UI
                        // thread.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getString(R.string.try_later),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            }

            // Text send path: send limit, empty and blank check, bad word check, one-second repeat
            // check, then dispatch by user type.
            case R.id.toolbox_btn_send: {
                /**
                 * 点击发送按钮，发送文本消息
                 */
                if (isSendRestricted()) {
                    ((LetterChatAct) context).showTooFrequentTip();
                    break;
                }
                // The raw Editable is sent as a string, so the mention separators go out with the
                // text.
                CharSequence text = messageEdit.getText();
                // Text that trims to empty is not sent and the field is kept as it is.
                if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.toString().trim())) {
                    // A match shows a warning and keeps the text in the field so it can be edited.
                    if (WordChecker.getInstance().isMatch(text.toString(), "", true)) {
                        Toast.makeText(context, context.getString(R.string.contain_bad_words), Toast.LENGTH_LONG).show();
                    } else {

                        if (callBack != null) {
                            // A first send skips the repeat check because lastSendTime is still
                            // -1.
                            if (lastSendTime != -1) {
                                long curTime = System.currentTimeMillis();
                                // Integer division means any gap under 1000 ms is refused: last
                                // 10000 and now 10999 gives 0, now 11000 gives 1 and passes;
                                // return also skips saveKeyboardState.
                                if ((curTime - lastSendTime) / 1000 < 1) {
                                    Toast.makeText(context, context.getString(R.string.send_repeat_tip), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // Only user types 1 and 4 send text, each with its own message type
                            // value.
                            if (((LetterChatAct) context).getUserType() == 1) {
                                callBack.sendMessage(text.toString(), 1);
                            } else if (((LetterChatAct) context).getUserType() == 4) {
                                callBack.sendMessage(text.toString(), 1048577);
                            }
                        }

                        // The time is recorded and the field cleared once the word check passes,
                        // whichever user type branch ran.
                        lastSendTime = System.currentTimeMillis();
                        messageEdit.setText("");
                    }
                }
                // Runs after every text send click that gets past the send limit, even when
                // nothing was sent.
                saveKeyboardState();
                break;
            }

            // Replaces the tools row with the gift chooser and closes both the photo panel and the
            // keyboard.
            case R.id.iv_gift: {
                /**
                 * 切换至礼物选择界面
                 */
                giftChooserView.setVisibility(VISIBLE);
                toolsMenu.setVisibility(GONE);
                chooserGroup.setVisibility(View.GONE);
                ((LetterChatAct) context).hideKeyboard(false);

                // The gift fragment is created and attached only on the first tap; later taps just
                // show the chooser again.
                if (giftFragment == null) {
                    giftFragment = new LetterChatChooseGiftFragment();
                    LetterChatChooseGiftFragment fragment = giftFragment;
                    // The fragment reads userInfo.copyInfo() and the callback only at creation, so
                    // a later setUserInfo or callback change does not reach it.
                    UserInfo userInfo = this.userInfo;
                    ILetterChatKeyboardViewCallBack keyboardViewCallBack = callBack;
                    if (userInfo != null) {
                        fragment.userInfo =  userInfo.copyInfo();
                    }
                    fragment.keyboardCallBack = keyboardViewCallBack;

                    ((FragmentActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.ll_choose_gift, giftFragment)
                            .commit();
                }

                break;
            }
            /**
             * 点击展示或隐藏图片、视频等工具栏
             */
            case R.id.iv_photo: {
                // Photo panel toggles only when the first-chat block is off; the keyboard is
                // hidden so the panel is not covered.
                if (!((LetterChatAct)context).isFirstChatBlocked()) {
                    toggleToolsPanel();
                    ((LetterChatAct) context).hideKeyboard(true);
                }
                break;
            }
            /**
             * 点击拍摄视频
             */
            case R.id.iv_video: {
                // Closes the photo panel and keyboard before starting the recorder from the host
                // Activity.
                if (!((LetterChatAct)context).isFirstChatBlocked()) {
                    chooserGroup.setVisibility(View.GONE);
                    ((LetterChatAct) context).hideKeyboard(true);
                    LetterChatAct letterChatAct = ((LetterChatAct) context);
                    ShortVideoRecorderActivity.launchRecorder(letterChatAct);
                }
                break;
            }
            /**
             * 点击切换语音/文本输入模式
             */
            case R.id.iv_audio: {
                // Toggles voice mode; the first-chat block only stops entering voice mode, never
                // leaving it.
                if (!audioMode) {
                    if (((LetterChatAct)context).isFirstChatBlocked()) {
                        return;
                    }

                    /**
                     * 切换至语音输入模式
                     */
                    audioMode = true;
                    chooserGroup.setVisibility(View.GONE);
                    messageEdit.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                    audioSendView.setVisibility(View.VISIBLE);
                    ((LetterChatAct) context).hideKeyboard(true);
                    audioButton.setImageResource(R.drawable.chat_add_keybord);
                } else {
                    /**
                     * 切换至文本输入模式
                     */
                    audioMode = false;
                    chooserGroup.setVisibility(View.GONE);
                    messageEdit.setVisibility(View.VISIBLE);
                    // The send button comes back only if a draft is still in the field, matching
                    // the text watcher's rule.
                    if (messageEdit.getText().toString().length() > 0) {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    audioSendView.setVisibility(View.GONE);
                    ((LetterChatAct) context).hideKeyboard(true);
                    audioButton.setImageResource(R.drawable.chat_add_audio);
                }
                // Saves the new mode under the current chat's key, if setDefaultKeyboard has
                // loaded preferences.
                saveKeyboardState();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reads the current account directly, so an account must be signed in when send buttons are
     * pressed.
     */
    private static boolean isSendRestricted() {
        // VIP accounts skip the dispatcher's check entirely.
        if (!AccountManager.getInstance().getCurrentAccount().isVip()) {
            return LetterDispatcher.getInstance().isSendLimited();
        } else {
            return false;
        }
    }

    public final void sendSelectedImages(boolean sendPreviewImage) {
        // true takes the preview list picked in the strip or gallery, false takes allImages.
        List<ImageFolderBean> images = sendPreviewImage ? ImageSelectObservable.getInstance().previewImages : ImageSelectObservable.getInstance().allImages;
        for (ImageFolderBean image : images) {
            ((LetterChatAct)context).sendImageUri(Uri.parse("file://" + image.path));
        }
        // Only allImages is emptied here; previewImages is left for the adapter's
        // removeSelectedItems to handle.
        ImageSelectObservable.getInstance().allImages.clear();
    }

    /**
     * Opening the panel also scrolls the chat list to its end and refreshes the strip so new
     * photos appear.
     */
    public final void toggleToolsPanel() {
        if (chooserGroup.getVisibility() == View.VISIBLE) {
            chooserGroup.setVisibility(View.GONE);
        } else {
            chooserGroup.setVisibility(View.VISIBLE);
            // The host's chat adapter may still be null, which skips the scroll.
            LetterChatAdapter adapter = ((LetterChatAct)context).chatAdapter;
            if (adapter != null) {
                adapter.scrollToBottomNow();
            }
            refreshImageAdapter();
        }
    }

    /**
     * Called by the strip adapter on each tap; the send label shows the running count of selected
     * images.
     */
    @Override
    public final void onItemClick(int position) {
        photoSendButton.setText(getResources().getString(R.string.letter_chat_send_format, imageAdapter.selectedItems.size()));
    }

    /**
     * Returns the user ids of mentions still present in the text, in the order they were added.
     */
    public List getAtList() {
        List<String> userids = new ArrayList<String>();

        for (int i = 0; i < atList.size(); i++) {
            // Skips id "-1", skips repeated ids, and needs "@" + name followed by the separator,
            // so a mention whose separator was edited away is not sent.
            if (!atList.get(i).userId.equals("-1") && !userids.contains(atList.get(i).userId)
                    && messageEdit.getText().toString().contains("@" + atList.get(i).name + spaceChar)) {
                userids.add(atList.get(i).userId);
            }
        }

        return userids;
    }

    public LetterChatAudioSendView getLetterChatAudioSendView() {
        return audioSendView;
    }

    /**
     * Forwards to the voice view; must be called after init has found audioSendView.
     */
    public void setAudioViewMoveListener(LetterChatAudioSendView.AudioViewMoveListener listener) {
        audioSendView.setAudioViewMoveListener(listener);
    }

    /**
     * Null until setDefaultKeyboard, which makes saveKeyboardState a no-op before then.
     */
    private SharedPreferences prefs;
    private final String keyboardPrefName = "live_keyboard";
    private final int modeNone = 0;
    private final int modeAudio = 1;
    /**
     * Per-chat key, e.g. "live_keyboard" + userId "42" gives "live_keyboard42"; without userInfo
     * it stays "live_keyboard".
     */
    private String keyboardPrefKey = "live_keyboard";

    private UserInfo userInfo;

    /**
     * Loads the saved input mode for this chat and, if it was voice, switches the view into voice
     * mode before the user touches anything.
     */
    public void setDefaultKeyboard(UserInfo userInfo) {
        prefs = getContext().getSharedPreferences(keyboardPrefName, Context.MODE_PRIVATE);
        // Reset to the base name first so calling this again for another user does not stack ids
        // onto the key.
        keyboardPrefKey = keyboardPrefName;
        if (userInfo != null) {
            keyboardPrefKey = keyboardPrefKey + userInfo.userId;
        }

        // A missing key reads as modeNone, leaving text mode as laid out.
        int mode = prefs.getInt(keyboardPrefKey, modeNone);
        if (mode == modeAudio) {
            audioMode = true;
            chooserGroup.setVisibility(View.GONE);
            // Voice restore also brings back the tools row in case the gift chooser was showing.
            showToolsMenu();
            messageEdit.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            audioSendView.setVisibility(View.VISIBLE);
            ((LetterChatAct)context).hideKeyboard(true);
            audioButton.setImageResource(R.drawable.chat_add_keybord);
        }
    }

    /**
     * Writes 1 for voice mode and 0 for text under the per-chat key; commit writes synchronously.
     */
    final void saveKeyboardState() {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(keyboardPrefKey, audioMode ? modeAudio : modeNone);
            editor.commit();
        }
    }

    /**
     * Only 1 turns follow-off on; any other value clears it.
     */
    public void setFollowoff(int value) {
        if (value == 1) {
            followOff = true;
        } else {
            followOff = false;
        }
    }

    /**
     * Created once on the first gift tap and reused afterwards.
     */
    private LetterChatChooseGiftFragment giftFragment = null;

    /**
     * Delegates to the host without a prompt flag; checked on every text-field touch and every
     * non-gift click.
     */
    public final boolean isSendAllowed() {
        return ((LetterChatAct) context).canSendMessage(false);
    }


    /**
     * Hides the gift chooser and shows the tools row, the reverse of the gift button.
     */
    public final void showToolsMenu() {
        giftChooserView.setVisibility(View.GONE);
        toolsMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Expects a non-null userInfo because userType is read directly; hides the gift entry for
     * every user type except 1.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        if (userInfo.userType != 1) {
            giftLayout.setVisibility(GONE);
        }
    }
}
