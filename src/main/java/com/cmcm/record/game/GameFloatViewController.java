/*
 * Runs a floating chat panel added through the WindowManager: it inflates the panel, feeds
 * incoming chat messages into a ChatMessageListController, sends typed text out over EventBus and
 * lets the user drag the window. A toggle button switches between two states. Collapsed, the list
 * is a short strip, the input is hidden and the window takes no focus. Expanded, the input is
 * shown and the list is panelHeight tall. The public layoutParams field is read and written by the
 * touch, click and collapse paths, so it must be assigned before any of them run; changes reach
 * the screen only through updateViewLayout or a remove-and-add of rootView.
 */
package com.cmcm.record.game;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.GlobalEnv;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMessageListController;
import com.torrovex.cmvideo.chat.util.ChatInfocUtil;
import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.MessageContent;

public class GameFloatViewController implements View.OnClickListener, View.OnTouchListener {

    private Context context;

    /**
     * Height in pixels of the expanded chat list, fixed in the constructor.
     */
    private int panelHeight;
    public WindowManager windowManager;
    public View rootView;
    private View listLayout;
    //聊天
    private View inputArea;
    private EditText inputView;
    private TextView sendButton;
    private LowMemImageView toggleButton;
    private ChatMsgFrameLayout chatFrameLayout;
    protected ChatMessageListController chatController;
    private String chatSource;
    /**
     * Starts true, so the first toggle tap expands the panel, and until then touches on the chat
     * list are routed to dragging.
     */
    private boolean collapsed = true;


    public WindowManager.LayoutParams layoutParams;
    /**
     * initialX and initialY hold the window position from before a drag; dragging becomes 1 once a
     * move is seen, so they are not captured again in the middle of a drag.
     */
    int initialX, initialY, dragging = 0;
    /**
     * Pointer position at ACTION_DOWN, in view coordinates; move offsets are measured from it.
     */
    float touchStartX,touchStartY;

    public GameFloatViewController(Context context, String chatSource, boolean isGameFull) {
        this.context = context;
        this.chatSource = chatSource;
        if (isGameFull) {
            // In full-game mode the list gets the screen width less 71dp and 28dp, capped at
            // 224dp; for example, a 1080 px width with those dp values at 213, 84 and 672 px gives
            // 783, which is capped to 672.
            panelHeight = context.getResources().getDisplayMetrics().widthPixels
                    - DimenUtils.dpToPx(71) - DimenUtils.dpToPx(28);
            panelHeight = panelHeight > DimenUtils.dpToPx(224) ? DimenUtils.dpToPx(224) : panelHeight;
        } else {
            panelHeight = DimenUtils.dpToPx(224);
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = View.inflate(this.context, R.layout.float_game_video_list, null);
        listLayout = rootView.findViewById(R.id.ll_list_layout);
        chatFrameLayout = (ChatMsgFrameLayout) rootView.findViewById(R.id.chat_fra_scroll);
        chatFrameLayout.setCallBack(new ChatMsgFrameLayout.TouchCallBack() {

            @Override
            public boolean onTouchIntercept(View v, MotionEvent event) {
                // While collapsed, the chat list hands its touches to onTouch and consumes them,
                // so the collapsed strip drags the window instead of scrolling.
                if (collapsed) {
                    onTouch(v, event);
                    return true;
                }
                return false;
            }
        });
        // The context must be an Activity or this cast throws ClassCastException; a current
        // account must also exist, since its uid is read below.
        chatController = new ChatMessageListController((Activity) this.context);
        chatController.setRoomState(true, true, chatSource);
        AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
        chatController.hostId = accountInfo.uid;

        chatController.bindView(chatFrameLayout);
        chatController.minItemCount = 0;
        initViews(rootView);
    }

    public final void addMessage(MessageContent messageContent) {
        // Bonus messages are not shown in this panel; every other content type goes to the chat
        // list.
        if (messageContent instanceof BonusMsgContent) {
            return;
        }
        chatController.addMessage(messageContent);
    }


    private void initViews(View rootView) {
        inputArea = rootView.findViewById(R.id.input_area);
        inputView = (EditText) rootView.findViewById(R.id.emoji_input_view);
        inputView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the window is moved to y = 0 and the soft keyboard is forced open;
                // returning false lets the EditText still handle the touch itself, such as placing
                // the cursor.
                if (null != event && event.getAction() == MotionEvent.ACTION_DOWN) {

                    layoutParams.y = 0;
                    windowManager.updateViewLayout(rootView, layoutParams);
                    try {
                        InputMethodManager inputManager
                                = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // 获得焦点 弹出键盘
                        inputView.requestFocus();
                        inputManager.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Any editor action, not only the send key, sends the text; returning false keeps
                // the default handling.
                sendInputText();
                return false;
            }
        });

        sendButton = (TextView) rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        toggleButton = (LowMemImageView) rootView.findViewById(R.id.iv_down_up);
        // The toggle has both listeners, but onTouch consumes all its touches and calls
        // performClick only for a tap, so that is the only way onClick is reached from it.
        toggleButton.setOnClickListener(this);
        toggleButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            sendInputText();
        } else if (v == toggleButton) {

            if (!collapsed) {
                collapse();
            } else {
                collapsed = false;
                toggleButton.setImageFromResource(R.drawable.game_popup_browser_up);
                inputArea.setVisibility(View.VISIBLE);
                setListHeight(panelHeight);

                // Replacing the flags with only FLAG_NOT_TOUCH_MODAL drops FLAG_NOT_FOCUSABLE, so
                // the window can take focus and the input can get the keyboard, while touches
                // outside the panel still reach the window behind.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }

            // New flags and height take effect only when the window is added again, so both
            // branches end by removing rootView and adding it back with the updated layoutParams.
            windowManager.removeView(rootView);
            windowManager.addView(rootView, layoutParams);
        }
    }

    /**
     * Changes only layoutParams and the views; the caller must reapply layoutParams to the window,
     * as onClick does, before the new flags take effect. The 54dp list height gives the collapsed
     * strip.
     */
    public final void collapse() {
        collapsed = true;
        toggleButton.setImageFromResource(R.drawable.game_popup_browser_down);
        inputArea.setVisibility(View.GONE);
        setListHeight(DimenUtils.dpToPx(54));

        // FLAG_NOT_FOCUSABLE keeps the keyboard away while collapsed and lets touches outside the
        // panel pass through.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private void setListHeight(int height) {
        ViewGroup.LayoutParams layoutParams = chatFrameLayout.getLayoutParams();
        layoutParams.height = height;
        chatFrameLayout.setLayoutParams(layoutParams);
    }

    private void sendInputText() {
        String message = inputView.getText().toString().trim();
        // For Japan the full-width space U+3000 is also stripped, and text made only of such
        // spaces is not sent; what remains then goes through StringUtil.formatText.
        if (GlobalEnv.isJapan(GlobalEnv.getCountryCode())) {
            message = message.replaceAll("\u3000", "");
            if (TextUtils.isEmpty(message)) {
                return;
            }
            message = StringUtil.formatText(message);
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The field is cleared before posting, so the same text cannot be sent twice; subscribers
        // receive the message as a plain String event on the default EventBus.
        inputView.setText("");
        // 发消息
        EventBus.getDefault().post(message);

        ChatInfocUtil.sendShortsLive(chatSource);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventaction = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // The start position is taken on every event until a move is seen, so it holds the window
        // position from before the drag.
        if (dragging == 0) {
            initialX = layoutParams.x;
            initialY = layoutParams.y;
        }
        if (eventaction == MotionEvent.ACTION_DOWN) {
            touchStartX = x;
            touchStartY = y;

            return true;
        } else if (eventaction == MotionEvent.ACTION_MOVE) {
            // The cast applies to the offset before the integer division, and the offset runs from
            // the down point, not from the last event; for example, an offset of 31 px adds 10 px
            // on this event.
            layoutParams.x += (int) (x - touchStartX) / 3;
            layoutParams.y += (int) (y - touchStartY) / 3;

            dragging = 1;
            windowManager.updateViewLayout(rootView, layoutParams);
            return true;
        }
        else if (eventaction == MotionEvent.ACTION_UP) {
            int newX = layoutParams.x;
            int newY = layoutParams.y;
            // A release within 20 px of the start position on both axes counts as a tap: the
            // view's click handler runs and the event is consumed.
            if (Math.abs(initialX - newX) <= 20 && Math.abs(initialY - newY) <= 20) {
                v.performClick();
                return true;
            }
            dragging = 0;
        }
        // Every event is consumed, so the view's own touch handling never sees them.
        return true;
    }
}
