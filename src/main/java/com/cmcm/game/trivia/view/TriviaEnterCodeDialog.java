/*
 * Collects an invite code, lets the user confirm only once five or more characters are typed, and
 * sends the trimmed code with the account uid as a TriviaInviteCodeMessage through HttpManager.
 * The text watcher keeps inputCode current and swaps the active and gray confirm buttons. The
 * confirm handler disables the button until the request callback, moved onto the main thread,
 * enables it again. Result code 1 dismisses the dialog and reports success, other codes show a
 * toast picked by the returned bean's status and report that status, and a null result shows a
 * generic failure toast.
 */
package com.cmcm.game.trivia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.game.trivia.data.InviteCodeBean;
import com.cmcm.game.trivia.message.TriviaInviteCodeMessage;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

/**
 * 邀请码输入
 */

public class TriviaEnterCodeDialog extends Dialog {
    /**
     * Used for toasts and string resources, and to hide the soft keyboard when the host is
     * PersonlTriviaActivity; it is set only by the public constructor.
     */
    Context context;

    /**
     * Delegates first and then stores the context, because Java requires the this(...) call to
     * come before any other statement.
     */
    public TriviaEnterCodeDialog(Context context) {
        this(context, 0);
        this.context = context;
    }

    private ImageView closeButton;
    EditText codeEdit;
    TextView confirmButton;
    TextView grayConfirmButton;
    /**
     * Full text of the field after each edit; it stays null until the first change, which the
     * isEmpty check in the confirm handler covers.
     */
    String inputCode;

    /**
     * Always applies R.style.christmasResultDialog; themeResId does not reach the super call.
     */
    private TriviaEnterCodeDialog(Context context, int themeResId) {
        super(context, R.style.christmasResultDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.trivia_enter_code_dialog_layout);

        // Taps outside the dialog do not close it, so a stray touch cannot drop a half-typed code.
        setCanceledOnTouchOutside(false);

        closeButton = (ImageView) findViewById(R.id.trivia_code_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        codeEdit = (EditText)findViewById(R.id.code_edit);
        confirmButton = (TextView)findViewById(R.id.confirm);
        grayConfirmButton = (TextView)findViewById(R.id.gray_confirm);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputCode = s.toString();
                // Counts the untrimmed text: "abcd" keeps the gray button, "abcde" shows the
                // active one, and trailing spaces count toward five even though the request sends
                // the trimmed code.
                if (inputCode.length() < 5) {
                    confirmButton.setVisibility(View.GONE);
                    grayConfirmButton.setVisibility(View.VISIBLE);
                } else {
                    confirmButton.setVisibility(View.VISIBLE);
                    grayConfirmButton.setVisibility(View.GONE);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(inputCode)) {
                    TriviaInviteCodeMessage triviaInviteUserList = new TriviaInviteCodeMessage(
                            "2", inputCode.trim(), AccountManager.getInstance().getUid(),
                            new AsyncActionCallback() {
                                @Override
                                public void onResult(final int code, final Object object) {
                                    // The callback is not assumed to run on the UI thread, so view
                                    // changes and toasts are posted to the main thread.
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Undoes the setClickable(false) applied after the
                                            // request was queued, whatever the outcome.
                                            confirmButton.setClickable(true);
                                            // Stays null when the result is some other object
                                            // type, which the branches below treat separately.
                                            final InviteCodeBean inviteCodeBean = (object instanceof InviteCodeBean) ? (InviteCodeBean) object : null;
                                            if (object != null) {
                                                if (code == 1) {
                                                    TriviaEnterCodeDialog.this.dismiss();
                                                    if (TriviaEnterCodeDialog.this.context instanceof PersonlTriviaActivity) {
                                                        ((PersonlTriviaActivity) TriviaEnterCodeDialog.this.context).hideSoftInput();
                                                    }
                                                    new BaseTracerImpl("shorts_trivia_life").put("kid", "1").put("errorcode", "200").prepare().report();
                                                } else {
                                                    // Status 1002 selects trivia_input_you_frient_code,
                                                    // any other status or a non-bean result selects
                                                    // trivia_code_input_error.
                                                    Toast.makeText(TriviaEnterCodeDialog.this.context, (inviteCodeBean != null && inviteCodeBean.status == 1002) ? TriviaEnterCodeDialog.this.context.getResources().getString(R.string.trivia_input_you_frient_code) : TriviaEnterCodeDialog.this.context.getResources().getString(R.string.trivia_code_input_error), Toast.LENGTH_SHORT).show();
                                                    // A non-bean result has no status to report, so it
                                                    // ends after the toast.
                                                    if (inviteCodeBean == null) {
                                                        return;
                                                    }

                                                    new BaseTracerImpl("shorts_trivia_life").put("kid", "2").put("errorcode", inviteCodeBean.status).prepare().report();
                                                }
                                            } else {
                                                Toast.makeText(TriviaEnterCodeDialog.this.context, TriviaEnterCodeDialog.this.context.getResources().getString(R.string.operate_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                    // The click handler runs on the main thread and the callback's runnable is
                    // posted there, so the button is disabled at 125 before the result can enable
                    // it again; this blocks repeat taps from sending duplicate requests.
                    HttpManager.getInstance().add(triviaInviteUserList);
                    confirmButton.setClickable(false);
                }
            }
        });
    }
}
