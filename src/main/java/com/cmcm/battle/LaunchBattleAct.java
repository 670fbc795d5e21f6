/*
 * Screen where the user writes a question and two answers and posts them as a new battle. Three
 * text watchers keep shared flags for which fields hold non-blank text, and the post button gets
 * the yellow background and is enabled only when all three are set. Focus listeners swap the
 * answer hints, add a question mark when the question field loses focus, and report each focus to
 * the tracer. Posting queues a BattlePuablishMsg through HttpManager. Its callback runs on the
 * main thread to open BattleCreatedAct or show a toast, and the screen closes when a
 * BattlePublishEvent arrives over EventBus.
 */
package com.cmcm.battle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.common.DimenUtils;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.event.BattlePublishEvent;
import com.cmcm.battle.message.BattlePuablishMsg;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.RoundRectShape;

import de.greenrobot.event.EventBus;

public class LaunchBattleAct extends BaseActivity implements View.OnClickListener {
    private BattleEditTextView answerOneInput;
    private BattleEditTextView answerTwoInput;
    /**
     * Each watcher sets its own flag to whether its field has non-blank text, and posting needs
     * all three to be true.
     */
    private boolean hasAnswerOne;
    private boolean hasAnswerTwo;
    private boolean hasQuestion;
    private int form;
    private ImageView backButton;
    private TextView titleView;
    private TextView postButton;
    private BattleEditTextView questionInput;
    /**
     * Last focus state of the question field, so the mark is added only on a change from focused
     * to unfocused.
     */
    private boolean questionFocused;
    /**
     * Both button backgrounds are built on first need and then shared by all three watchers.
     */
    private Drawable disabledBackground;
    private Drawable enabledBackground;
    /**
     * This listener ends up not attached directly, because bindFocusListener replaces the question
     * field's listener and forwards to this one for type 3.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (questionFocused && !hasFocus) {
                appendQuestionMark();
            }
            questionFocused = hasFocus;
        }
    };

    private TextWatcher questionWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming makes a spaces-only question count as empty, so "  " gives false.
            hasQuestion = s.toString().trim().length() > 0;
            // The same rule holds in all three watchers: the button is enabled only when every
            // flag is true, and otherwise it is grey and disabled.
            if (hasQuestion && hasAnswerOne && hasAnswerTwo) {
                if (enabledBackground == null) {
                    int normalColor = getResources().getColor(R.color.standard_yellow);
                    enabledBackground = new ShapeDrawable(new RoundRectShape(normalColor,
                            normalColor, DimenUtils.dpToPx(LaunchBattleAct.this, 2.0f)));
                }
                postButton.setBackground(enabledBackground);
                postButton.setEnabled(true);
            } else {
                if (disabledBackground == null) {
                    int normalColor = Color.parseColor("#ffD3D3D3");
                    disabledBackground = new ShapeDrawable(new RoundRectShape(normalColor,
                            normalColor, DimenUtils.dpToPx(LaunchBattleAct.this, 2.0f)));
                }
                postButton.setBackground(disabledBackground);
                postButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher answerOneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only this flag changes here, and the other two keep the values their own watchers
            // last set.
            hasAnswerOne = s.toString().trim().length() > 0;
            if (hasQuestion && hasAnswerOne && hasAnswerTwo) {
                if (enabledBackground == null) {
                    int normalColor = getResources().getColor(R.color.standard_yellow);
                    enabledBackground = new ShapeDrawable(new RoundRectShape(normalColor,
                            normalColor, DimenUtils.dpToPx(LaunchBattleAct.this, 2.0f)));
                }
                postButton.setBackground(enabledBackground);
                postButton.setEnabled(true);
            } else {
                if (disabledBackground == null) {
                    int normalColor = Color.parseColor("#ffD3D3D3");
                    disabledBackground = new ShapeDrawable(new RoundRectShape(normalColor,
                            normalColor, DimenUtils.dpToPx(LaunchBattleAct.this, 2.0f)));
                }
                postButton.setBackground(disabledBackground);
                postButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher answerTwoWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same check as the other watchers, so clearing the second answer disables posting
            // even when the rest are filled.
            hasAnswerTwo = s.toString().trim().length() > 0;
            if (hasQuestion && hasAnswerOne && hasAnswerTwo) {
                if (enabledBackground == null) {
                    int normalColor = getResources().getColor(R.color.standard_yellow);
                    enabledBackground = new ShapeDrawable(new RoundRectShape(normalColor,
                            normalColor, DimenUtils.dpToPx(LaunchBattleAct.this, 2.0f)));
                }
                postButton.setBackground(enabledBackground);
                postButton.setEnabled(true);
            } else {
                if (disabledBackground == null) {
                    int normalColor = Color.parseColor("#ffD3D3D3");
                    disabledBackground = new ShapeDrawable(new RoundRectShape(normalColor,
                            normalColor, DimenUtils.dpToPx(LaunchBattleAct.this, 2.0f)));
                }
                postButton.setBackground(disabledBackground);
                postButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter key events are consumed so the answer fields ignore them. A null event, as
            // sent for an IME action, falls through and returns false.
            if (event != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_launch_battle);
        // Read from the "form" extra and 0 when absent; start() does not put this extra.
        form = getIntent().getIntExtra("form", 0);
        backButton = (ImageView) findViewById(R.id.launch_battle_back);
        titleView = (TextView) findViewById(R.id.launch_battle_title);
        postButton = (TextView) findViewById(R.id.launch_battle_post);
        questionInput = (BattleEditTextView) findViewById(R.id.launch_battle_que);
        questionInput.focusColor = R.color.black_transsparent_70;
        questionInput.unfocusColor = R.color.black_transsparent_70;
        answerOneInput = (BattleEditTextView) findViewById(R.id.launch_battle_asw_one);
        answerTwoInput = (BattleEditTextView) findViewById(R.id.launch_battle_asw_two);

        backButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        postButton.setOnClickListener(this);
        questionInput.addTextChangedListener(questionWatcher);
        // This listener is replaced by the bindFocusListener call below, which still calls
        // focusListener for the question field.
        questionInput.setOnFocusChangeListener(focusListener);
        answerOneInput.addTextChangedListener(answerOneWatcher);
        answerOneInput.setOnEditorActionListener(editorActionListener);
        // Replaces any filters from the layout with the newline drop and the 20-character cap.
        applyAnswerFilter(answerOneInput);
        answerTwoInput.addTextChangedListener(answerTwoWatcher);
        answerTwoInput.setOnEditorActionListener(editorActionListener);
        applyAnswerFilter(answerTwoInput);
        // Type codes used in bindFocusListener: 3 is the question, 1 and 2 are the answers.
        bindFocusListener(questionInput, 3);
        bindFocusListener(answerOneInput, 1);
        bindFocusListener(answerTwoInput, 2);
        // Registered so onEventMainThread can close the screen, and unregistered again in
        // onDestroy.
        EventBus.getDefault().register(this);
        // Reports action 6 once for each creation of the screen.
        trackAction(6);
    }

    private void bindFocusListener(final EditText editText, final int type) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the question field gets the question-mark behaviour.
                if (type == 3) {
                    focusListener.onFocusChange(v, hasFocus);
                }
                if (hasFocus) {
                    // Action codes sent on focus: 4 for answer one, 5 for answer two, 3 for the
                    // question.
                    if (type == 1) {
                        trackAction(4);
                    } else if (type == 2) {
                        trackAction(5);
                    } else if (type == 3) {
                        trackAction(3);
                    }
                    // The hint is cleared only for an empty answer field, and the question hint is
                    // never changed here.
                    if (type == 3 || !editText.getText().toString().isEmpty()) {
                        return;
                    }
                    editText.setHint("");
                } else {
                    // On blur a filled field is left alone, while an emptied answer one shows
                    // battle_answer_a_hint again and an emptied answer two shows
                    // battle_answer_b_hint.
                    if (!editText.getText().toString().isEmpty()) {
                        return;
                    }
                    if (type == 1) {
                        editText.setHint(getResources().getString(R.string.battle_answer_a_hint));
                    } else if (type == 2) {
                        editText.setHint(getResources().getString(R.string.battle_answer_b_hint));
                    }
                }
            }
        });
    }

    private void appendQuestionMark() {
        String question = questionInput.getText().toString();
        // Both the ASCII and the full-width question mark count as an ending. "Tea or coffee"
        // becomes "Tea or coffee?", while an empty text or "Why？" stays unchanged.
        if (question.length() > 0 && question.charAt(question.length() - 1) != '?' && question.charAt(question.length() - 1) != '？') {
            question = question + "?";
            // setText fires questionWatcher again, which works out the post button state anew.
            questionInput.setText(question);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports action 1, the same code the back icon sends.
        trackAction(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.launch_battle_asw_one:
                break;
            case R.id.launch_battle_asw_two:
                break;
            case R.id.launch_battle_back:
                trackAction(1);
                finish();
                break;
            case R.id.launch_battle_post:
                trackAction(2);
                // Runs before the text is read, so a non-empty question is always posted with an
                // ending mark.
                appendQuestionMark();
                String question = questionInput.getText().toString();
                String s1 = answerOneInput.getText().toString();
                String s2 = answerTwoInput.getText().toString();
                BattlePuablishMsg msg = new BattlePuablishMsg(question, s1, s2, new AsyncActionCallback() {
                    @Override
                    public void onResult(final int code, final Object obj) {
                        // The result is handled on the main thread because it shows toasts and
                        // starts an activity.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Code 1 carries the new battle id as a String and code 10 carries
                                // a server message to show. Any other code shows the generic
                                // failure text.
                                if (code == 1) {
                                    String battleId = (String) obj;
                                    Intent intent = new Intent(LaunchBattleAct.this, BattleCreatedAct.class);
                                    intent.putExtra("battle_id", battleId);
                                    startActivity(intent);
                                } else if (code == 10) {
                                    String ctx = (String) obj;
                                    Toast.makeText(LaunchBattleAct.this, ctx, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(LaunchBattleAct.this, getResources().getString(R.string.publish_battle_fail), Toast.LENGTH_SHORT).show();
                                }
                                // Loading is hidden whatever the result code.
                                hideLoading();
                            }
                        });
                    }
                });
                // The request is queued before the loading indicator is shown. This screen stays
                // open until a BattlePublishEvent arrives.
                HttpManager.getInstance().add(msg);
                showLoading();
                break;
        }
    }

    /**
     * 启动发起battle界面
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LaunchBattleAct.class);
        context.startActivity(intent);
    }

    private void applyAnswerFilter(EditText input) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An insertion that is exactly one newline is dropped by returning an empty
                // string. Returning null keeps any other input as typed, so pasted text with
                // newlines among other characters still passes.
                if (source.toString().contentEquals("\n")) {
                    return "";
                }
                return null;
            }
        };
        // LengthFilter caps each answer at 20 characters.
        input.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(20)});
    }

    /**
     * EventBus calls this on the main thread for each BattlePublishEvent while the screen is
     * registered.
     */
    public void onEventMainThread(BattlePublishEvent event) {
        finish();
    }

    /**
     * Each call builds a new tracer for shorts_battle_start and reports a single action value.
     */
    private static void trackAction(int action) {
        BaseTracerImpl tracer = new BaseTracerImpl("shorts_battle_start");
        tracer.putInt("action", action);
        tracer.report();
    }
}
