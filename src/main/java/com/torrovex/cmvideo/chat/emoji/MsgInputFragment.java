/*
 * Runs the bottom chat input bar of a live room, moving it between plain text (mode 0), the soft
 * keyboard (mode 1) and an emoji pager (mode 2), with side switches for danmaku sending and live
 * translation of what is typed. setInputMode is the single switch point: it hands off to
 * resetToTextMode or setKeyboardMode, or opens the emoji panel inline, and each path redraws the
 * input background, the send/share views and the translate entry. Translation is asynchronous:
 * translateInput hands the box text to TranslateManager and the results come back through the
 * ITextTranslateListener callbacks into translatedText, which getInputText prefixes onto the
 * outgoing message. attachChatViews should be called before the view is created, since
 * onViewCreated reads the initial emoji-panel flag it stores.
 */
package com.torrovex.cmvideo.chat.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.DirectionalViewPager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.torrovex.cmvideo.chat.activity.ChatFraBase;
import com.torrovex.cmvideo.chat.activity.CustomFrameLayout;
import com.torrovex.cmvideo.chat.activity.ShareUVAnimation;
import com.torrovex.cmvideo.chat.emoji.data.IconConfig;
import com.torrovex.cmvideo.chat.emoji.pageindicator.ViewPagerIndicator;
import com.torrovex.cmvideo.chat.gift.GiftsListManager;
import com.torrovex.cmvideo.chat.translate.ITextTranslateListener;
import com.torrovex.cmvideo.chat.translate.TranslateManager;
import com.torrovex.cmvideo.chat.translate.TranslateUtil;
import com.torrovex.cmvideo.chat.translate.message.TextTranslateMessage;
import com.torrovex.cmvideo.chat.translate.message.TranslateCode;
import com.torrovex.cmvideo.chat.translate.view.TranslateSettingAdapter;
import com.torrovex.cmvideo.chat.translate.view.TranslateSettingDialog;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.torrovex.money.util.FestivalInfoManager;

import java.util.ArrayList;

/**
 * 在底部占 EMOJI 输入和软键盘切换.
 */
public class MsgInputFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MsgGridFragment.IconMsgInputInterface, ITextTranslateListener {

    /**
     * Both start at -1, so the first onPageSelected(0) call from onViewCreated never matches the
     * "nothing changed" early return and always selects a tab; pageOffsetInTab is the indicator
     * page inside the selected tab.
     */
    private int pageOffsetInTab = -1;
    private int selectedTabIndex = -1;
    public EditText inputEditText;
    private TextView sendButton;
    private CheckBox emojiCheckBox;
    private View emojiClickArea;
    private View emojiInputArea;
    private View inputArea;
    private View emojiClickTip;

    // 翻译
    private View translateInputArea;
    private View translateInputLayout;// 翻译输入框
    private TextView translateContentText;// 翻译文字显示
    private ProgressBar translateProgressBar;
    /**
     * Only read here, to gate showing the translate switch and cancelling requests on reset.
     */
    private boolean translateEnabled;// 是否启用翻译
    private View translateClickArea;
    private ImageView translateSettingButton;
    private CheckBox translateCheckBox;
    /**
     * True while live translation is on; the text watcher then re-translates on every edit.
     */
    private boolean translateOn = false;
    private String translatedText;// 翻译的文字
    /**
     * Once set by a limit result it is never cleared here, so every later tap on the translate
     * switch only shows a toast.
     */
    private boolean translateLimitReached; // 免费条数是否用完
    /**
     * Time of the last accepted translate tap, for the 500 ms debounce in onClick.
     */
    private long lastTranslateClickTime = 0;

    private LinearLayout emojiInputLayout;
    private CustomFrameLayout resizeLayout;

    private LinearLayout emojiPanelContainer;
    private ViewPager emojiViewPager;
    private MsgPagerAdapter emojiPagerAdapter;
    private ViewPagerIndicator emojiPageIndicator;
    /**
     * Called without a null check when the emoji panel opens or keyboard mode starts, so it must
     * be assigned before setInputMode(1) or setInputMode(2) runs.
     */
    public KeyboardStatusListener keyboardStatusListener;
    public View.OnClickListener sendListener;
    public View.OnClickListener danmakuSendListener;
    public int chatMode;// 1 为 Trivia 模式
    /**
     * Lock handed to TranslateManager so the language dialog opens only when tryLock succeeds.
     */
    public ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveLock;
    public boolean playbackMode;
    /**
     * Portrait is 1 and landscape keeps the int default 0; currentLayoutMode holds one of them and
     * restoreSendViews shows the send button only in portrait.
     */
    protected static int portraitInputMode = 1;
    protected static int landscapeInputMode;
    protected int currentLayoutMode = portraitInputMode;
    public int inputMode = 0; // 0 == text ; 1 == keyboard ; 2 == emoji
    /**
     * Measured height of the emoji input layout, taken once in the pre-draw listener.
     */
    private int keyboardHeight;
    /**
     * Negative when the layout shrank (resize) or minus the emoji pager height when the panel
     * opens.
     */
    private int keyboardOffset;



    //竖版直播间显示的分享按钮和动画
    private ImageView shareCommandButton;
    private TextView shareNumText;
    private TextView shareAniNumText;
    private View shareAniBg;
    /**
     * Shown through ShareUVAnimation.formatCount, clamped so a negative count displays as 0.
     */
    private int shareUvCount = 0;
    /**
     * When true the share views are kept GONE instead of INVISIBLE, and getInputText stops
     * prefixing the translation.
     */
    public boolean shareDisabled;

    /**
     * Chooses which send listener fires and which input styling applies.
     */
    private boolean danmakuMode = false;
    /**
     * A value of 2 selects the official horn styling in updateDanmakuStyle, below VIP and festival
     * styling in priority.
     */
    public int danmakuType = 0;

    private CheckBox danmakuCheckBox;
    private View danmakuClickArea;

    private TextView.OnEditorActionListener editorActionListener;

    private ChatFraBase chatFragment;

    private long lastEmojiClickTime = 0;
    private long lastDanmakuClickTime = 0;

    /**
     * Stored by attachChatViews; when false the emoji layout starts GONE.
     */
    private boolean showEmojiPanelInitially;
    public String contextKey;
    public String languageKey;
    private ImageView danmakuLeafIcon;

    private boolean pendingFlag = false;
    public FragmentActivity hostActivity = null;

    /**
     * Receives the emoji layout height once it is first measured, plus panel open/close events
     * from the mode switches.
     */
    public static interface KeyboardStatusListener {

        public void onKeyboardHeightChanged(int height);

        public void onEmojiPanelOpened();

        public void onEmojiPanelClosed();
    }

    public static interface DanmakuSwitchListener {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates against resolveActivity so a host activity set before attachment is used
        // instead of getActivity.
        View view = View.inflate(resolveActivity(), R.layout.emoj_input_view, null);
        return view;
    }

    /**
     * hostActivity, when set, wins over getActivity; may still return null when neither is
     * available.
     */
    public final FragmentActivity resolveActivity() {
        return hostActivity == null ? getActivity() : hostActivity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        emojiCheckBox = (CheckBox) view.findViewById(R.id.emoji_switch_checkbox);
        emojiCheckBox.setOnClickListener(this);
        emojiClickArea = view.findViewById(R.id.emoji_checkbox_click);
        emojiClickArea.setOnClickListener(this);
        danmakuLeafIcon = (ImageView) view.findViewById(R.id.emoji_think_leaf);
        // Alpha 20 on the 0–255 scale leaves the leaf icon almost transparent.
        danmakuLeafIcon.setAlpha(20);

        danmakuCheckBox = (CheckBox) view.findViewById(R.id.danmaku_switch_checkbox);
        danmakuCheckBox.setOnClickListener(this);
        danmakuClickArea = view.findViewById(R.id.danmaku_checkbox_click);
        danmakuClickArea.setOnClickListener(this);

        // 分享相关view初始化
        shareNumText = (TextView) view.findViewById(R.id.share_num);
        shareNumText.setText(ShareUVAnimation.formatCount(Math.max(shareUvCount, 0)));
        shareAniNumText = (TextView) view.findViewById(R.id.share_ani_num);
        shareAniNumText.setAlpha(0);
        shareAniBg = view.findViewById(R.id.share_ani_bg);
        shareAniBg.setAlpha(0);
        shareCommandButton = (ImageView) view.findViewById(R.id.chat_share_command);
        // Starts the share views hidden: GONE when sharing is disabled, otherwise INVISIBLE so
        // they keep their space.
        applyShareVisibility();
        shareCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (chatFragment != null) {
                    chatFragment.onChatReady();
                }
            }
        });

        inputArea = view.findViewById(R.id.input_area);
        emojiClickTip = view.findViewById(R.id.emoji_click_tip);
        emojiInputArea = view.findViewById(R.id.emoji_input_area_layout);

        inputEditText = (EditText) view.findViewById(R.id.emoji_input_view);
        // A touch-down on the box switches to keyboard mode; returning false lets the EditText
        // still handle the touch and place the cursor.
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    DirectionalViewPager.class.getSimpleName();
                    new StringBuilder("onTouch ==  ").append(System.currentTimeMillis());
                    setInputMode(1);
                }
                return false;
            }
        });
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the box after sending, re-requests a translation
                // with code "0" while translation is on.
                if (translateOn) {
                    // 开始翻译
                    translateInput("0");
                }
            }
        });
        editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled; returning false leaves other actions and
                // the default behaviour to the framework.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // The listener is invoked before the box is cleared, so it can still read the
                    // text.
                    if (!danmakuMode && sendListener != null) {
                        sendListener.onClick(sendButton);
                        inputEditText.setText("");
                        // After a send with a translation shown, one more request goes out with
                        // code "1" and the stored and displayed translation are wiped.
                        if (!TextUtils.isEmpty(translatedText)) {
                            translateInput("1");
                            translatedText = "";
                            translateContentText.setText("");
                        }
                        hideKeyboard();
                    }
                    if (danmakuMode && danmakuSendListener != null) {
                        danmakuSendListener.onClick(sendButton);
                        hideKeyboard();
                    }

                    // getInputText trims spaces and newlines, so a box holding only whitespace is
                    // emptied here.
                    if (TextUtils.isEmpty(getInputText())) {
                        inputEditText.setText("");
                    }
                }
                return false;
            }
        };
        inputEditText.setOnEditorActionListener(editorActionListener);
        // Focus goes to the box at creation so a later showSoftInput has a target.
        inputEditText.requestFocus();

        sendButton = (TextView) view.findViewById(R.id.send_button);
        view.findViewById(R.id.send_button_wrapper).setOnClickListener(this);
        sendButton.setOnClickListener(this);

        emojiPanelContainer = (LinearLayout) view.findViewById(R.id.view_pager_container);
        emojiViewPager = (ViewPager) view.findViewById(R.id.emoji_view_pager);
        emojiViewPager.addOnPageChangeListener(this);

        ArrayList<MsgGridFragment> list = new ArrayList<MsgGridFragment>();
        emojiPagerAdapter = new MsgPagerAdapter(getFragmentManager(), list);
        emojiViewPager.setAdapter(emojiPagerAdapter);

        emojiPageIndicator = (ViewPagerIndicator) view.findViewById(R.id.emoji_view_pager_indicator);
        emojiPageIndicator.setViewPager(this);
        // Array length follows the number of page configs, and the first two slots take the
        // layout's two tab views.
        emojiTabViews = new View[IconConfig.getInstance().pageConfigs.size()];
        emojiTabViews[0] = view.findViewById(R.id.emojis_tab_0_recents);
        emojiTabViews[1] = view.findViewById(R.id.emojis_tab_1_people);
        for (int i = 0; i < emojiTabViews.length; i++) {
            final int index = i;
            // A tab tap jumps without animation to that tab's first page; onPageSelected then
            // updates the tab highlight and indicator.
            emojiTabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == emojiTabViews[1]) { // People
                        BaseTracerImpl temp = new BaseTracerImpl("shorts_70032");
                        temp.report();
                    }
                    emojiViewPager.setCurrentItem(IconConfig.getInstance().pageConfigs.get(index).start, false);
                }
            });
        }
        // Selects the first tab and indicator page before the user touches the pager.
        onPageSelected(0);

        emojiInputLayout = (LinearLayout) view.findViewById(R.id.emoji_input_view_layout);
        // One-shot listener: it reads the measured height on the first pre-draw, reports it,
        // removes itself and returns false to skip that single frame.
        emojiInputLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                keyboardHeight = emojiInputLayout.getMeasuredHeight();
                if (null != keyboardStatusListener) {
                    new StringBuilder("onKeyboardHeight:").append(keyboardHeight);
                    keyboardStatusListener.onKeyboardHeightChanged(keyboardHeight);
                }
                emojiInputLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
        // Starts in text mode; the emoji layout is hidden unless attachChatViews asked to show it.
        inputMode = 0;
        if (!showEmojiPanelInitially) {
            emojiInputLayout.setVisibility(View.GONE);
        }

        // 翻译相关
        translateInputArea = view.findViewById(R.id.trans_input_area);
        translateInputLayout = view.findViewById(R.id.trans_input_area_layout);
        translateClickArea = view.findViewById(R.id.trans_checkbox_click);
        translateClickArea.setOnClickListener(this);
        translateCheckBox = (CheckBox) view.findViewById(R.id.trans_switch_checkbox);
        translateCheckBox.setOnClickListener(this);

        translateSettingButton = (ImageView) view.findViewById(R.id.iv_trans_setting);
        translateSettingButton.setOnClickListener(this);
        translateContentText = (TextView) view.findViewById(R.id.tv_trans_content);
        translateProgressBar = (ProgressBar) view.findViewById(R.id.trans_progressbar);
        emojiClickTip.setVisibility(View.GONE);

        // Trivia 模式无弹幕与 emojj
        if (chatMode == 1) {
            danmakuClickArea.setVisibility(View.GONE);
            emojiClickArea.setVisibility(View.GONE);
            sendButton.setBackgroundResource(R.drawable.chat_trivia_send_bg);
        }
    }

    /**
     * Sends the whole current box text with the resolved target language; the code argument is "0"
     * for live edits and "1" after a send.
     */
    private void translateInput(String code) {
        TranslateManager tm = TranslateManager.getInstance();

        String contentFrom = "";
        String contentTo = "";
        contentFrom = inputEditText.getText().toString();
        contentTo = resolveTargetLanguage(tm);

        tm.translateText(contentFrom, contentTo, code);
    }

    /**
     * Target language order: the language saved for contextKey, then the code TranslateManager
     * finds for languageKey, then "en".
     */
    private String resolveTargetLanguage(TranslateManager tm) {
        // 翻译目标语言
        if (!TextUtils.isEmpty(ConfigManager.getInstance().getTransTextLang(contextKey))) {
            return ConfigManager.getInstance().getTransTextLang(contextKey);
        }
        // 无保存语言，直接取手机语言
        TranslateCode tc = tm.findCode(languageKey);
        if (tc != null) {
            return tc.textCode;// 取code
        } else {
            return "en";
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape gives the translate area a fixed 282 dp width at full height and hides all
        // share views; portrait restores wrap/match sizes and reapplies the share visibility rule.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)  {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) translateInputArea.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = DimenUtils.dpToPx(282.0F);
            translateInputArea.setLayoutParams(layoutParams);
            currentLayoutMode = landscapeInputMode;

            shareCommandButton.setVisibility(View.GONE);
            shareNumText.setVisibility(View.GONE);
            shareAniNumText.setVisibility(View.GONE);
            shareAniBg.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) translateInputArea.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            translateInputArea.setLayoutParams(layoutParams);
            currentLayoutMode = portraitInputMode;
            applyShareVisibility();
        }
    }

    private void showTranslateEntry() {
        // No-op unless translateEnabled is true; showing the entry also records a trace event for
        // contextKey.
        if (translateEnabled) {
            translateClickArea.setVisibility(View.VISIBLE);
            TranslateUtil.traceTextShow(contextKey);
        }
    }

    private void hideTranslateEntry() {
        if (translateEnabled) {
            translateClickArea.setVisibility(View.GONE);
        }
    }

    private View[] emojiTabViews;

    @Override
    public void onPageSelected(int position) {
        // Maps a pager position to a tab by each config's inclusive start..count range. Example:
        // ranges 0..3 and 4..9, position 5 fails tab 0, matches tab 1. A position matching no
        // range leaves the last tab selected.
        int selectedTab = 0;
        for (int i = 0; i < IconConfig.getInstance().pageConfigs.size(); i++) {
            if (position >= IconConfig.getInstance().pageConfigs.get(i).start
                    && position <= IconConfig.getInstance().pageConfigs.get(i).count) {
                selectedTab = i;
                break;
            }
            // 没有匹配时落到最后一个 tab
            selectedTab = i;
        }
        int originSelectTab = selectedTabIndex;
        // Same page in the same tab: nothing to redraw.
        if (pageOffsetInTab == position && selectedTab == originSelectTab) {
            return;
        }

        // Moving inside one tab only moves the indicator, e.g. position 6 in tab 4..9 gives
        // indicator page 2.
        if (selectedTab == originSelectTab) {
            pageOffsetInTab = position - IconConfig.getInstance().pageConfigs.get(selectedTab).start;
            emojiPageIndicator.setCurrentPage(pageOffsetInTab);
            return;
        }

        // Moving back to an earlier tab puts the indicator on that tab's last page. Moving
        // forward puts it on page 0.
        if (originSelectTab > selectedTab) {
            // Example: stepping back into tab 0..3 puts the indicator on page 3 - 0 = 3.
            pageOffsetInTab = IconConfig.getInstance().pageConfigs.get(selectedTab).count
                    - IconConfig.getInstance().pageConfigs.get(selectedTab).start;
            emojiPageIndicator.setCurrentPage(pageOffsetInTab);
        } else {
            emojiPageIndicator.setCurrentPage(0);
            pageOffsetInTab = 0;
        }
        // The guard skips unselecting when no tab was selected yet (index -1).
        if (this.selectedTabIndex >= 0 && this.selectedTabIndex < emojiTabViews.length) {
            emojiTabViews[this.selectedTabIndex].setSelected(false);
        }
        emojiTabViews[selectedTab].setSelected(true);
        if (selectedTab == 1) {
            BaseTracerImpl temp = new BaseTracerImpl("shorts_70033");
            temp.report();
        }
        this.selectedTabIndex = selectedTab;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Re-syncs the indicator's page field with the tracked offset whenever the scroll state
        // changes.
        emojiPageIndicator.currentPage = pageOffsetInTab;
    }

    @Override
    public final void onTranslateStart() {
        // Shows the spinner until onTranslateResult or onTranslateFailed hides it.
        translateProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTranslateResult(TextTranslateMessage.Result result) {
        // The spinner is hidden even when the result is null or its status is ignored.
        translateProgressBar.setVisibility(View.GONE);
        if (translateContentText != null && result != null) {
            switch (result.status) {
            // Statuses 0 and 2 display the text, 1 is ignored, 3 is the free-quota limit.
            case 0:
                showTranslateResult(result);
                break;
            case 1:
                break;
            case 2:
                showTranslateResult(result);
                break;
            case 3: // 超出翻译条数限制
                // Hitting the limit turns translation off for good: the input row hides, pending
                // requests are cancelled and the switch shows its off icon.
                translateLimitReached = true;
                translateOn = false;

                CustomToast.show(resolveActivity(), R.string.chat_translate_text_limit_tip, 1000);

                translateInputLayout.setVisibility(View.GONE);
                TranslateManager.getInstance().cancelRequests();

                translateCheckBox.setButtonDrawable(R.drawable.live_comment_translate_off_ico);
                updateInputBackground();
                break;
            default:
                break;
            }

        }
    }

    @Override
    public final void onTranslateFailed() {
        translateProgressBar.setVisibility(View.GONE);
        CustomToast.show(resolveActivity(), R.string.chat_translate_failed, 1000);
    }

    private void showTranslateResult(TextTranslateMessage.Result result) {
        // A result arriving after the box was emptied is dropped rather than shown.
        if (!TextUtils.isEmpty(inputEditText.getText())) {
            translateContentText.setText(result.translatedText);
            translatedText = result.translatedText;
        } else {
            translateContentText.setText("");
            translatedText = "";
            // 输入框为空，丢弃翻译任务
            TranslateManager.getInstance().cancelRequests();
        }
    }

    /**
     * Pages in the selected tab, counting both ends: start 4 and count 9 give 6. Relies on
     * selectedTabIndex already being set by onPageSelected.
     */
    public final int getCurrentPageItemCount() {
        IconConfig.EmojPageConfigData configData = IconConfig.getInstance().pageConfigs.get(selectedTabIndex);
        return (configData.count - configData.start) + 1;
    }

    /**
     * Stores the chat fragment, resize layout and initial emoji flag; the flag only takes effect
     * if this runs before onViewCreated.
     */
    public final void attachChatViews(ChatFraBase lydCustomchatFraBase, CustomFrameLayout customFrameLayout,
                                      boolean showEmoji) {

        this.chatFragment = lydCustomchatFraBase;
        this.resizeLayout = customFrameLayout;
        this.showEmojiPanelInitially = showEmoji;

        resizeLayout.setOnResizeListener(new CustomFrameLayout.OnResizeListener() {
            @Override
            public final void onResize(int w, int h) {
                FragmentActivity fragmentActivity = resolveActivity();
                if (w < h) {
                    // 高度变小，软键盘弹出
                    keyboardOffset = (w - h);
                    if (fragmentActivity != null && fragmentActivity instanceof CMVideoPlayerActivity) {
                        ((CMVideoPlayerActivity) fragmentActivity).mCurrentFragment.setScrollEnabled(false);
                    }
                }
                if (w > h) {
                    if (fragmentActivity != null && fragmentActivity instanceof CMVideoPlayerActivity) {
                        ((CMVideoPlayerActivity) fragmentActivity).mCurrentFragment.setScrollEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each pair of views (a checkbox and its larger click area) shares one timestamp, so taps
        // on either within 500 ms of an accepted tap are ignored and the state toggles once.
        switch (v.getId()) {
        case R.id.emoji_checkbox_click: {

            if (System.currentTimeMillis() - lastEmojiClickTime < 500) {
                return;
            }

            lastEmojiClickTime = System.currentTimeMillis();
            toggleEmojiPanel();
        }
            break;
        case R.id.emoji_switch_checkbox: {
            if (System.currentTimeMillis() - lastEmojiClickTime < 500) {
                return;
            }

            lastEmojiClickTime = System.currentTimeMillis();
            toggleEmojiPanel();
        }
            break;

        case R.id.danmaku_checkbox_click: {
            if (System.currentTimeMillis() - lastDanmakuClickTime < 500) {
                return;
            }
            lastDanmakuClickTime = System.currentTimeMillis();
            toggleDanmaku();
        }
            break;
        case R.id.danmaku_switch_checkbox: {
            if (System.currentTimeMillis() - lastDanmakuClickTime < 500) {
                return;
            }

            lastDanmakuClickTime = System.currentTimeMillis();
            toggleDanmaku();
        }
            break;
        case R.id.trans_switch_checkbox:
            if (System.currentTimeMillis() - lastTranslateClickTime < 500) {
                return;
            }

            lastTranslateClickTime = System.currentTimeMillis();
            toggleTranslate();
            break;
        case R.id.trans_checkbox_click:
            if (System.currentTimeMillis() - lastTranslateClickTime < 500) {
                return;
            }

            lastTranslateClickTime = System.currentTimeMillis();
            toggleTranslate();
            break;
        case R.id.iv_trans_setting: {
            // 点击后键盘隐藏，方便用户点击弹框
            hideSoftInput();

            TranslateManager tmanage = TranslateManager.getInstance();
            TranslateManager manager = TranslateManager.getInstance();
            Context context = getContext();
            String key = contextKey;
            // The dialog preselects the same target language that translateInput would use.
            String language = resolveTargetLanguage(tmanage);
            // Closing the dialog triggers a fresh translation with whatever language is then
            // saved.
            TranslateManager.DismissListener dismissListener = new TranslateManager.DismissListener() {
                @Override
                public void onDismissed() {
                    translateInput("0");
                }
            };
            ExclusiveDialogBaseManager.ExclusiveDialogLock lock = exclusiveLock;
            // Any dialog already open is dismissed first, so at most one is shown.
            if (manager.settingDialog != null) {
                manager.settingDialog.dismiss();
            }
            ArrayList<TranslateCode> codes = manager.languageCodes;
            manager.dismissListener = dismissListener;
            manager.dialogLock = lock;
            // Only when the lock is set and tryLock succeeds is the dialog built; the break here
            // leaves the switch, skipping the reset below.
            if (manager.dialogLock != null && manager.dialogLock.tryLock(manager)) {
                manager.settingDialog = TranslateSettingDialog.show(context, manager.onDismissListener);
                TranslateSettingDialog dialog = manager.settingDialog;
                dialog.codes = codes;
                dialog.textKey = key;
                dialog.mode = 2;
                dialog.defaultCode = language;
                // With no language list from the manager the dialog falls back to its default
                // codes.
                if (dialog.codes == null || dialog.codes.size() == 0) {
                    dialog.codes = TranslateSettingDialog.getDefaultCodes();
                }
                dialog.adapter = new TranslateSettingAdapter(dialog.context, dialog.codes, dialog.textKey,
                        dialog.mode, dialog.defaultCode);
                dialog.adapter.itemClickListener = dialog;
                View header = LayoutInflater.from(dialog.context)
                        .inflate(R.layout.dialog_translate_setting_header, null);
                dialog.listView.addHeaderView(header);
                View footer = LayoutInflater.from(dialog.context)
                        .inflate(R.layout.dialog_translate_setting_footer, null);
                dialog.listView.addFooterView(footer);
                dialog.listView.setAdapter(dialog.adapter);
                break;
            }
            // Without the lock the dismiss listener is cleared so a later dismissal does not
            // re-translate.
            manager.dismissListener = null;
        }
            break;
        case R.id.send_button:
        case R.id.send_button_wrapper:
            // In danmaku mode a send first drops back to text mode, hiding keyboard or emoji
            // panel.
            if(danmakuMode && inputMode != 0) {
                setInputMode(0);
            }

            if (!danmakuMode && sendListener != null) {
                sendListener.onClick(sendButton);
            }
            if (danmakuMode && danmakuSendListener != null) {
                danmakuSendListener.onClick(sendButton);
            }

            // In danmaku mode the text is kept after sending unless it trims to empty; in normal
            // mode it is always cleared.
            if (!danmakuMode || TextUtils.isEmpty(getInputText())) {
                inputEditText.setText("");
            }

            // Mirrors the IME send path: a shown translation triggers a "1" request and is
            // cleared.
            if (!TextUtils.isEmpty(translatedText)) {
                translateInput("1");
                translatedText = "";
                translateContentText.setText("");
            }

            break;
        default:
            break;
        }
    }

    /**************************************** 翻译相关 ***************************************/
    private void toggleTranslate() {
        // After the quota is used up only a toast appears and the state stays off.
        if (translateLimitReached) {
            CustomToast.show(resolveActivity(), R.string.chat_translate_text_limit_tip_1, 1000);
            return;
        }

        translateOn = !translateOn;
        TranslateManager tmanager = TranslateManager.getInstance();
        if (translateOn) {
            translateInputLayout.setVisibility(View.VISIBLE);
            translateContentText.setText("");
            // Turning translation on registers this fragment for callbacks and translates the
            // current text at once.
            tmanager.setListener(MsgInputFragment.this);
            translateInput("0");
            translateCheckBox.setButtonDrawable(R.drawable.live_comment_translate_on_ico);
            TranslateUtil.traceTextClick(1);
        } else {
            translateInputLayout.setVisibility(View.GONE);
            translateCheckBox.setButtonDrawable(R.drawable.live_comment_translate_off_ico);
            tmanager.cancelRequests();
            TranslateUtil.traceTextClick(2);
        }

        // Danmaku styling decides the backgrounds itself and defers to updateInputBackground when
        // translation is on.
        if (danmakuMode) {
            updateDanmakuStyle();
        } else {
            updateInputBackground();
        }
    }

    private void updateInputBackground() {
        // With translation off the translate area loses its background and the box gets the plain
        // background.
        if (!translateOn) {
            translateInputArea.setBackgroundResource(0);
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg);
        } else {
            if (danmakuMode) {
                translateInputArea.setBackgroundResource(R.drawable.chat_translate_bg_danmaku);
            } else {
                translateInputArea.setBackgroundResource(R.drawable.chat_translate_bg_normal);
            }
            // VIP users in danmaku mode keep the VIP box background and horn icon even with
            // translation on, and return before the translation background below.
            if(danmakuMode && AccountManager.getInstance().getCurrentAccount().isVip()){
                emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg_vip_danmaku);
                danmakuCheckBox.setButtonDrawable(R.drawable.vip_live_input_barrage_open);
                danmakuLeafIcon.setVisibility(View.GONE);
                return;
            }

            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg3);
        }
    }
    /**************************************** 翻译相关结束 ***************************************/

    private void toggleDanmaku() {
        // Skips toggling when the fragment is not added, since the styling and hint code below
        // needs resources and views.
        if (!isAdded()) {
            return;
        }

        danmakuMode = !danmakuMode;
        if (danmakuMode) {
            updateDanmakuStyle();
            // Entering danmaku mode from plain text opens the keyboard; keyboard or emoji mode
            // stays as it is.
            if(inputMode == 0) {
                setInputMode(1);
            }
            updateHint();
        } else {
            danmakuCheckBox.setButtonDrawable(R.drawable.live_chat_horn_off);
            updateHint();
            // Leaving danmaku mode resets the horn icon and background, then reapplies translation
            // styling if translation is on.
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg);
            danmakuLeafIcon.setVisibility(View.GONE);
            updateInputBackground();
        }
    }

    private void updateDanmakuStyle() {
        if(translateOn) {
            updateInputBackground();
            return;
        }

        // Priority: VIP styling, then festival styling while FestivalInfoManager reports active,
        // then the normal horn unless danmakuType is 2, which gets the official style.
        if(AccountManager.getInstance().getCurrentAccount().isVip()){
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg_vip_danmaku);
            danmakuCheckBox.setButtonDrawable(R.drawable.vip_live_input_barrage_open);
            danmakuLeafIcon.setVisibility(View.GONE);
        } else if (FestivalInfoManager.getInstance().active) {
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg_thinks_danmaku);
            danmakuCheckBox.setButtonDrawable(R.drawable.live_chat_thanksgiving_horn);
            danmakuLeafIcon.setVisibility(View.VISIBLE);
        } else if (danmakuType != 2) {
            danmakuCheckBox.setButtonDrawable(R.drawable.live_chat_horn_on);
            danmakuLeafIcon.setVisibility(View.GONE);
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg_danmaku);
        } else {
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg_offical_danmaku);
            danmakuCheckBox.setButtonDrawable(R.drawable.live_chat_voice_horn);
            danmakuLeafIcon.setVisibility(View.GONE);
        }

        // The translate area background is cleared in every branch that gets here, as this path
        // runs only with translation off.
        translateInputArea.setBackgroundResource(0);
    }

    private String buildDanmakuHint() {
        // Fills the danmaku hint's placeholder with the gift list manager's current limit.
        return getString(R.string.danmaku_hint, new Object[] { GiftsListManager.getInstance().limit });
    }

    private void updateHint() {
        if (!danmakuMode) {
            inputEditText.setHint(R.string.chat_hint);
            return;
        }

        inputEditText.setHint(buildDanmakuHint());
    }

    private void toggleEmojiPanel() {
        // The first tap while the tip is visible saves a config flag and hides the tip.
        if (emojiClickTip.getVisibility() == View.VISIBLE) {
            ConfigManager.getInstance().saveBoolean("cfg_emoji_keyboard_clicked", true);
            emojiClickTip.setVisibility(View.GONE);
        }

        // Text or keyboard mode opens the emoji panel and reports a tracer event; emoji mode
        // returns to the keyboard.
        if (inputMode == 0 || inputMode == 1) {
            setInputMode(2);
            BaseTracerImpl temp = new BaseTracerImpl("shorts_70030");
            temp.report();
        } else if (inputMode == 2) {
            setInputMode(1);
        }
    }

    public final void setInputMode(final int mode) {
        // Repeating the current mode does nothing, so callers can request a mode freely.
        if (inputMode == mode) {
            return;
        }
        switch (mode) {
        case 0:
        // Modes 0 and 1 leave the inputMode assignment to resetToTextMode and setKeyboardMode;
        // only mode 2 sets it here.
        hideSoftInput();
        resetToTextMode();
        break;
        case 1:
        showSoftInput();
        setKeyboardMode();
        break;
        case 2:
        inputMode = 2;
        emojiCheckBox.setChecked(true);
        emojiCheckBox.setButtonDrawable(R.drawable.emoj_key_board_switch_bg);
        hideSoftInput();

        if (danmakuMode) {
            updateDanmakuStyle();
        } else {
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg);
        }

        // The panel becomes visible 200 ms after the soft-input hide request, not in the same
        // step.
        emojiPanelContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                emojiPanelContainer.setVisibility(View.VISIBLE);
            }
        }, 200);

        // The offset becomes minus the pager's current height, e.g. -600 for a 600 px pager.
        keyboardOffset = 0 - emojiViewPager.getHeight();
        keyboardStatusListener.onEmojiPanelOpened();
        restoreSendViews();
        showTranslateEntry();
        break;
        default:
            break;
        }

    }

    private void showSoftInput() {
        // Any exception, such as resolveActivity returning null, is caught and printed, leaving
        // the keyboard unchanged.
        try {
            InputMethodManager imm = (InputMethodManager) resolveActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The hint is refreshed on every show so it matches the current danmaku mode.
            updateHint();
            inputEditText.requestFocus();
            imm.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideSoftInput() {
        // Same exception handling as showSoftInput; the hint is refreshed here too.
        try {
            InputMethodManager imm = (InputMethodManager) resolveActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            updateHint();
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final private void hideIdleShareViews() {
        if ((shareCommandButton.getVisibility() == View.GONE) && (shareDisabled == false)) {
            shareCommandButton.setVisibility(View.GONE);
            shareNumText.setVisibility(View.GONE);
            shareAniNumText.setVisibility(View.GONE);
            shareAniBg.setVisibility(View.GONE);
        }

        // Hides the send button when entering plain text mode.
        if (sendButton.getVisibility() == View.VISIBLE) {
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Disabled sharing uses GONE so the views take no space; otherwise INVISIBLE keeps their slot.
     */
    private void applyShareVisibility() {
        if (shareDisabled) { // 禁用分享
            shareCommandButton.setVisibility(View.GONE);
            shareNumText.setVisibility(View.GONE);
            shareAniNumText.setVisibility(View.GONE);
            shareAniBg.setVisibility(View.GONE);
        } else {
            shareCommandButton.setVisibility(View.INVISIBLE);
            shareNumText.setVisibility(View.INVISIBLE);
            shareAniNumText.setVisibility(View.INVISIBLE);
            shareAniBg.setVisibility(View.INVISIBLE);
        }
    }

    private void restoreSendViews() {
        // Shown share views are removed, unless sharing is disabled.
        if ((shareCommandButton.getVisibility() == View.VISIBLE) && (shareDisabled == false)) {
            shareCommandButton.setVisibility(View.GONE);
            shareNumText.setVisibility(View.GONE);
            shareAniNumText.setVisibility(View.GONE);
            shareAniBg.setVisibility(View.GONE);
        }

        // The send button comes back only in portrait layout.
        if ((sendButton.getVisibility() == View.GONE) && (currentLayoutMode == portraitInputMode)) {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    public final String getInputText() {
        // Returns "" when the fragment is detached or the view is not created yet.
        if (isAdded() && null != inputEditText) {
            String msg = inputEditText.getText().toString();

            // With a translation present and sharing enabled the message becomes translation + "/"
            // + original, e.g. "hello/hola".
            if(!shareDisabled && !TextUtils.isEmpty(translatedText) && !TextUtils.isEmpty(msg)) {
                msg = translatedText + "/" + msg;
            }
            return trimInput(msg);
        } else {
            return "";
        }
    }

    /**
     * Removes every newline, then trims the ends: "a\nb " becomes "ab"; null passes through
     * unchanged.
     */
    private static String trimInput(String msg) {
        if (msg == null) {
            return msg;
        }

        msg = msg.replace("\n", "").trim();

        return msg;
    }

    public final void showKeyboard() {
        setInputMode(1);
    }

    public final void hideKeyboard() {
        setInputMode(0);
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE).
     */
    public final void setEmojiLayoutVisibility(final int visible) {
        emojiInputLayout.setVisibility(visible);
    }

    public final void setInputText(String text) {
        if (null != inputEditText) {
            inputEditText.setText(text);
            // Moves the cursor to the end; text must not be null because its length is read.
            inputEditText.setSelection(text.length());
        }
    }

    /**
     * Reset input to text mode: closes the translate input and the emoji panel.
     */
    public final void resetToTextMode() {
        // Returns early when the view has not been created yet, as every view field below would be
        // null.
        if (emojiCheckBox == null)
            return;

        inputMode = 0;
        emojiCheckBox.setChecked(false);
        // Returning to text mode always turns translation off and hides its input row; requests
        // are cancelled only when translateEnabled is true.
        translateOn = false;
        translateInputLayout.setVisibility(View.GONE);
        translateCheckBox.setButtonDrawable(R.drawable.live_comment_translate_off_ico);
        if (translateEnabled) {
            TranslateManager.getInstance().cancelRequests();
        }
        if (danmakuMode){
            updateDanmakuStyle();
        }else{
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg);
            updateInputBackground();
        }
        emojiCheckBox.setButtonDrawable(R.drawable.input_end);
        emojiPanelContainer.setVisibility(View.GONE);

        if (null != keyboardStatusListener) {
            // Notified only when a listener is set, unlike the opening path.
            keyboardStatusListener.onEmojiPanelClosed();
        }

        hideIdleShareViews();

        hideTranslateEntry();
    }

    public final void setKeyboardMode() {
        // Same guard as resetToTextMode for calls before the view exists.
        if (emojiCheckBox == null)
            return;

        inputMode = 1;
        emojiCheckBox.setChecked(false);
        if (danmakuMode) {
            updateDanmakuStyle();
        } else {
            emojiInputArea.setBackgroundResource(R.drawable.chat_edittext_bg);
        }
        emojiCheckBox.setButtonDrawable(R.drawable.emoj_key_board_switch_bg);

        restoreSendViews();

        showTranslateEntry();

        emojiPanelContainer.setVisibility(View.GONE);
        // Keyboard mode also reports onEmojiPanelOpened, so listeners get the same event for
        // keyboard and emoji panel.
        keyboardStatusListener.onEmojiPanelOpened();
    }
}
