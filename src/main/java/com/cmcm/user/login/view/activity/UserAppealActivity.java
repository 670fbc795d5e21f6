/*
 * Collects an appeal description and a contact email and sends them as one appeal request,
 * returning the appeal id to the calling activity. The two text watchers copy the field texts into
 * contentText and emailText and then ask buttonRefresher to restyle the submit button, so the
 * button is only clickable while both fields hold text. A submit click checks the email, shows the
 * progress bar, queues a PostUserAppealInfo request on HttpManager and waits for its callback. The
 * callback moves to the main thread and either finishes with result code 1 or shows an error
 * toast. Tapping outside the focused text field hides the soft keyboard.
 */
package com.cmcm.user.login.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.ui.EmailAutoCompleteTextView;
import com.cmcm.util.UserUtils;

public class UserAppealActivity extends Activity implements View.OnClickListener {

	/**
	 * Button Refresher
	 *
	 */
	interface ButtonRefresher {
		public void refresh();
	}
	/**
	 * Read from the "text" extra; sent with the request and handed back to the caller as
	 * "looktext".
	 */
	public String appealText;
	public String uid;
	/**  User's email that left  */
	private String email;
	
	private EditText contentEdit;
	private EmailAutoCompleteTextView emailEdit;
	private TextView submitButton;
	private TextView lengthText;
	private String content;
	ProgressBar progressBar;

	private String contentText;
	private String emailText;
	/**
	 * Character limit for the description; the watcher clamps the counter and trims input at this
	 * value.
	 */
	private int maxLength = 400;
	private ScrollView scrollView;
    private ImageView closeImage;
	
	/** Opens the appeal screen and waits for its result. */
	public static void start(Activity activity,String text,String uid) {
		// A null activity is ignored; the caller gets the outcome in onActivityResult for request
		// code 100, with result code 1 on success.
		if (activity != null) {
			Intent intent = new Intent(activity, UserAppealActivity.class);
			intent.putExtra("text", text);
			intent.putExtra("uid", uid);
			activity.startActivityForResult(intent, 100);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_user_appeal);
		Intent intent = getIntent();
		appealText =  intent.getStringExtra("text");
		uid = intent.getStringExtra("uid");
		emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.edit_email_account_input);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		contentEdit = (EditText) findViewById(R.id.edit_user_appeal_dis);
		submitButton = (TextView) findViewById(R.id.appeal_ok_button);
		lengthText = (TextView) findViewById(R.id.appeal_text_length);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		closeImage = (ImageView)findViewById(R.id.close_img);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		submitButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);
		// Each watcher fires on every edit and feeds buttonRefresher, which keeps the submit
		// button in step with both fields.
		contentEdit.addTextChangedListener(contentWatcher);
		emailEdit.addTextChangedListener(emailWatcher);
	}

	private TextWatcher contentWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			contentText = s.toString();
			buttonRefresher.refresh();
			// Below the limit the counter shows the real length in dark grey; at or above it, the
			// counter is pinned to maxLength in red, so 399 shows "399" and 400 or 401 show "400".
			int len = s.length();
			if(len < maxLength) {
				lengthText.setTextColor(Color.parseColor("#FF333333"));
				lengthText.setText(String.valueOf(len));
			} else {
				lengthText.setTextColor(Color.parseColor("#FFFF0000"));
				lengthText.setText("" + maxLength);
			}
			int selectionStart = contentEdit.getSelectionStart();
			int selectionEnd = contentEdit.getSelectionEnd();
			// The cursor position is checked rather than the length. Example: typing at the end of
			// a 400-character text puts the cursor at 401, so the range 400 to 401 is deleted and
			// the text is back to 400; setText then fires this watcher again.
			if (selectionStart > maxLength) {
				// drop the character typed past the limit and move the cursor to the end
				Editable editable = contentEdit.getText();
				editable.delete(selectionStart - 1, selectionEnd);
				contentEdit.setText(editable);
				editable = contentEdit.getText();
				contentEdit.setSelection(editable.length());
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private TextWatcher emailWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			emailText = s.toString();
			buttonRefresher.refresh();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private ButtonRefresher buttonRefresher = new ButtonRefresher() {
		@Override
		public void refresh() {
			// Both fields stay null until their first edit, so the button stays disabled until
			// each field has been typed into and is non-empty.
			if(contentText != null && emailText != null && contentText.length() > 0 && emailText.length() > 0) {
                submitButton.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_invite_btn));
                submitButton.setTextColor(Color.parseColor("#FFFFFFFF"));
                submitButton.setClickable(true);
            } else {
                submitButton.setBackground(BloodEyeApplication.getInstance().getResources().getDrawable(R.drawable.bg_appeal_dia_button));
                submitButton.setTextColor(Color.parseColor("#FFAFAFAF"));
                submitButton.setClickable(false);
            }
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.appeal_ok_button:
			email = emailEdit.getText().toString();
			// An invalid email stops here with a toast, before the progress bar is shown or any
			// request is built.
			if (!UserUtils.isEmailValid(email)) {
				Toast.makeText(BloodEyeApplication.getInstance(), R.string.account_password_layout_error_account, Toast.LENGTH_SHORT).show();
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			// Disabled while the request is pending so a second tap cannot queue a duplicate; the
			// callback enables it again on either outcome.
			submitButton.setEnabled(false);
			content = contentEdit.getText().toString();
			email = emailEdit.getText().toString();
			AccountActionUtil.PostUserAppealInfo info = new AccountActionUtil.PostUserAppealInfo(new AsyncActionCallback(){
				@Override
				public void onResult(final int action, final Object result) {
					// The view and activity calls below are posted to the main thread through
					// MainThreadHandler.
					MainThreadHandler.post(new Runnable(){
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							submitButton.setEnabled(true);
							// Success means action 1 with a non-null result, which is cast to
							// UserAppealBo; any other combination only shows the feedback error
							// toast and keeps the screen open.
							if(action == 1 && result != null) {
								AccountActionUtil.UserAppealBo appealBo = (AccountActionUtil.UserAppealBo)result;
								Intent intent = new Intent();
								intent.putExtra("number",appealBo.appealId);
								intent.putExtra("looktext",appealText);
								setResult(1, intent);
								finish();
							} else {
								Toast.makeText(BloodEyeApplication.getInstance(), R.string.err_feedback_msg, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}, email, content,appealText,uid);
			HttpManager.getInstance().add(info);
			break;
            case R.id.close_img:
                finish();
            break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the hide animation for this screen on every finish path, whether close or a
		// successful submit.
		overridePendingTransition(0,R.anim.act_appeal_hide);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a press, the code checks whether focus is in an EditText and whether the touch is
		// outside its window bounds. Example: a field at left 20, top 100, 300 wide and 50 high
		// keeps the keyboard for 20<x<320 and 100<y<150. Focus itself is not cleared.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();

			boolean focusIsInputText = false;
			if (v != null && v instanceof EditText) {
				focusIsInputText = true;
			}

			if (focusIsInputText) {
				int[] loc = { 0, 0 };

				v.getLocationInWindow(loc);
				int left = loc[0];
				int top = loc[1];

				int bottom = top + v.getHeight();
				int right = left + v.getWidth();

				if (event.getX() > left && event.getX() < right && event.getY() > top
						&& event.getY() < bottom) {
					// 点击事件在EditText的区域内，所以直接返回点击事件
					return super.dispatchTouchEvent(event);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		} else {
			// Other actions follow the same route as Activity's default dispatch: the window's
			// views first, then onTouchEvent.
			if (getWindow().superDispatchTouchEvent(event)) {
				return true;
			}
			return onTouchEvent(event);
		}

	}
}
