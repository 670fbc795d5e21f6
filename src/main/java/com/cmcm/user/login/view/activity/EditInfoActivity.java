/*
 * Drives a profile-editing screen where the user sets a nickname, gender, birthday and avatar.
 * onCreate fills the form from the current AccountManager account and wires each control, and
 * updateSaveButton enables saving only while the nickname is non-empty and a birthday is set.
 * Pressing save validates the fields locally, commits them with ILoginRunner and, on a 200 status,
 * calls AttribEditHelper; that result reaches uiHandler as a Message. Skip, back and a handled
 * update result all end in reportOpenTime followed by saveAccountInfo, which closes the registered
 * activities. Avatar changes run through CropHelper into the CropHandler callbacks, then
 * UploadAvatarPresenter, and come back via message 101.
 */
package com.cmcm.user.login.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.crash.ServiceConfigManager;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.AttribEditHelper;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.UploadAvatarPresenter;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.login.presenter.util.UploadAvatarAsyncTask;
import com.cmcm.user.login.view.ui.GenderSelectLayout;
import com.cmcm.util.ActTaskListManager;
import com.cmcm.util.UIUtil;
import com.cmcm.util.UserUtils;
import com.torrovex.cmvideo.chat.util.MyDatePickDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.hybridsquad.android.library.BitmapUtil;
import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseActivity implements
        View.OnClickListener, UploadAvatarPresenter.OnUpdateAvatarListener,
        MyDatePickDialog.DatePickerListener, CropHandler
{
    private static final String TAG = EditInfoActivity.class
            .getCanonicalName();
    EditText nickNameInput = null;
    private TextView skipText = null;
    private TextView birthdayText = null;
    private TextView saveText = null;
    private ImageView skipImage = null;
    ImageView clearNameImage = null;
    private AsyncCircleImageView avatarImage = null;
    View nickNameLine = null;
    private GenderSelectLayout genderLayout = null;
    private MyDatePickDialog datePickDialog = null;
    private Dialog avatarDialog = null;
    private String savedNickName = "";
    private String gender = "";
    private String savedBirthday = "";
    /**
     * 2 until an AttribEditHelper update returns, then 1; onPause only snapshots the form while it
     * is 2, and traceUserData reports it as the "save" value.
     */
    int saveMode = 2;
    private int year;
    private int month;
    private int day;
    /**
     * Set from a prefilled account birthday or by onDatePicked; with nickNameEmpty it decides
     * whether save is enabled.
     */
    private Boolean birthdaySet = false;
    /**
     * Recomputed by the nickname text watcher on every edit, so programmatic setText calls also
     * update it.
     */
    Boolean nickNameEmpty = true;
    private CropParams cropParams = null;
    private UploadAvatarPresenter avatarPresenter = null;
    /**
     * Edited copy of the current account; form values are written into it only on save (and gender
     * also in onPause), and the manager's account is replaced only by handler message 1.
     */
    AccountInfo accountInfo = null;
    /**
     * Holds the last message built from an AttribEditHelper result before it is sent to uiHandler.
     */
    Message pendingMessage = null;
    /**
     * Static, so the value read by parseIntent is shared by every instance and survives this
     * activity; it is passed to AccountInfo.reportAccount.
     */
    private static int entryFrom = 1;
    /**
     * Handler created with the activity, so its messages and posted runnables run on the
     * activity's thread; both the avatar upload result and the profile update result land here.
     */
    Handler uiHandler = new Handler()
    {
        @Override
        public final void handleMessage(Message message)
        {
            // Every message clears the loading state and re-enables the controls, whatever its
            // what value.
            setLoading(false);
            switch (message.what)
            {
            // Sent by onAvatarResult: arg1 1 shows the success toast, arg1 2 the failure toast;
            // other arg1 values show nothing.
            case 101:
                if (message.arg1 == 1)
                {
                    showToast(R.string.change_image_success);
                } else if (message.arg1 == 2)
                {
                    showToast(R.string.change_image_failed);
                }
                return;
            // what is the retCode from AttribEditHelper.updateInfo, so only retCode 1 reaches this
            // branch; any other code just clears loading and leaves the screen open.
            case 1:
                if (message.obj != null)
                {
                    try
                    {
                        // Expects a JSON string shaped like
                        // {"data":{"user":{"nickname":..,"birthday":..,"sex":..}}}; a missing key
                        // throws JSONException, is caught below, and the account is left
                        // unchanged.
                        final JSONObject userInfo = new JSONObject(
                                (String) message.obj)
                                .getJSONObject("data").getJSONObject("user");
                        final String nickname = userInfo
                                .getString("nickname");
                        final String birthday = userInfo.getString("birthday");
                        final String sex = userInfo.getString("sex");
                        final AccountInfo oldInfo = AccountManager.getInstance()
                                .getCurrentAccount();
                        final AccountInfo info = oldInfo.copy();
                        info.nickName = nickname;
                        if (info.nickName == null)
                        {
                            AccountInfo.noop();
                        }
                        info.birthday = birthday;
                        info.setGender(sex);
                        // The server's values replace the manager's account through a copy, not
                        // through the edited accountInfo field.
                        AccountManager.getInstance().setAccountInfo(info);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Runs even when obj is null or parsing failed, so a handled update always ends
                // the screen.
                reportOpenTime();
                saveAccountInfo();
                break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        // Registers with ActTaskListManager so that finishAll in saveAccountInfo also closes this
        // activity.
        ActTaskListManager.getInstance().addActivity(this);
        // Must run before the form is built; it sets the static entryFrom from the intent.
        parseIntent();
        accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
        cropParams = new CropParams(this);
        if (cropParams != null)
        {
            // The dialog is built once here and only shown later from the avatar click; the
            // callback passed to it ignores its result.
            avatarDialog = DialogUtils.createChangeHeadDialog(this, cropParams,
                    new AsyncActionCallback()
                    {

                        @Override
                        public final void onResult(final int retCode,
                                final Object obj)
                        {
                        }
                    });
        }
        avatarPresenter = new UploadAvatarPresenter(this, this);
        avatarImage = (AsyncCircleImageView) this
                .findViewById(R.id.img_avatar);
        avatarImage.setOnClickListener(this);
        // For third-party logins the avatar comes from the service config URL; for login type
        // value 110 with an empty URL the account's own head image (with the add-avatar
        // placeholder) is loaded instead.
        if (accountInfo.loginType.m3PartyLogin)
        {
            String imgUrl = ServiceConfigManager.getInstance(BloodEyeApplication
                    .getInstance()).getThirdRegHead();
            ImageLoader.getInstance().displayImage(imgUrl, avatarImage);
            if (accountInfo.loginType.value == 110
                    && imgUrl.isEmpty())
            {
                avatarImage.loadImage(accountInfo.headImgUrl,
                        R.drawable.add_avatar);
            }
        } else
        {
            avatarImage.loadImage(accountInfo.headImgUrl, R.drawable.add_avatar);
        }

        clearNameImage = (ImageView) this
                .findViewById(R.id.img_user_name_clear);
        clearNameImage.setVisibility(View.INVISIBLE);
        clearNameImage.setOnClickListener(this);
        nickNameLine = this.findViewById(R.id.view_nick_name_input_line);
        nickNameInput = (EditText) this.findViewById(R.id.edit_user_name);
        // Keeps nickNameEmpty, the clear icon and the save button in step with the text on each
        // change.
        nickNameInput.addTextChangedListener(new UIUtil.SimpleTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                nickNameEmpty = TextUtils.isEmpty(nickNameInput.getText());
                UIUtil.setViewVisibility(
                        clearNameImage,
                        nickNameEmpty ? View.GONE
                                : View.VISIBLE);
                updateSaveButton();
            }
        });
        // Second watcher caps the nickname length; both watchers see every edit.
        nickNameInput.addTextChangedListener(new MagicTextLengthWatcher());
        nickNameInput
                .setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // The hint is cleared the first time the field gains focus and is not
                        // restored afterwards.
                        if (hasFocus && nickNameInput.getHint() != null
                                && nickNameInput.getHint().length() != 0)
                        {
                            nickNameInput.setHint("");
                        }
                        Resources res = getResources();
                        nickNameLine.setBackgroundColor(res
                                .getColor(hasFocus ? R.color.register_line_selected
                                        : R.color.white));
                    }
                });
        nickNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event)
            {
                // Done or Enter only hides the keyboard and consumes the event, so no newline or
                // submit happens from the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nickNameInput.getWindowToken(),
                            0);
                    return true;
                }
                return false;
            }
        });
        genderLayout = (GenderSelectLayout) this
                .findViewById(R.id.layout_select_gender);
        genderLayout.setStyle(GenderSelectLayout.STYLE.WHITE);
        birthdayText = (TextView) this.findViewById(R.id.edit_birthday);
        birthdayText.setText(getString(R.string.hint_choose_birthday));
        birthdayText.setOnClickListener(this);
        saveText = (TextView) this.findViewById(R.id.txt_save);
        saveText.setOnClickListener(this);
        skipText = (TextView) this.findViewById(R.id.txt_skip_edit);
        skipText.setOnClickListener(this);
        skipImage = (ImageView) this.findViewById(R.id.img_skip_edit);
        skipImage.setOnClickListener(this);

        // Third-party logins prefill any non-empty nickname; other logins skip the literal "GUEST"
        // and then let a non-empty suggestName override it, so suggestName wins when both are
        // present.
        if (accountInfo.loginType.m3PartyLogin)
        {
            if (!TextUtils.isEmpty(accountInfo.nickName))
            {
                nickNameInput.setText(accountInfo.nickName);
                this.nickNameEmpty = false;
            }
        } else
        {
            if (!TextUtils.isEmpty(accountInfo.nickName)
                    && !accountInfo.nickName.equals("GUEST"))
            {
                nickNameInput.setText(accountInfo.nickName);
                this.nickNameEmpty = false;
            }
            if (!TextUtils.isEmpty(accountInfo.suggestName))
            {
                nickNameInput.setText(accountInfo.suggestName);
                this.nickNameEmpty = false;
            }
        }

        // A stored birthday shows in white and counts as set, but year, month and day stay 0 until
        // the date picker is used.
        if (!TextUtils.isEmpty(accountInfo.birthday))
        {
            birthdayText.setTextColor(Color.WHITE);
            birthdayText.setText(accountInfo.birthday);
            birthdaySet = true;
        }
        // Only "1" and "0" select male or female; any other non-empty value leaves the gender
        // layout unset and this.gender empty.
        if (!TextUtils.isEmpty(accountInfo.gender))
        {
            if (accountInfo.gender.equals("1"))
            {
                genderLayout.setGender(GenderSelectLayout.GENDER.MALE);
                this.gender = "1";
            } else if (accountInfo.gender.equals("0"))
            {
                genderLayout.setGender(GenderSelectLayout.GENDER.FEMALE);
                this.gender = "0";
            }

        }
        // Final sync after prefill, in case no setText happened to trigger the text watcher.
        updateSaveButton();

    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // While nothing has been saved yet, the current field contents are captured so
        // traceUserData can report what the user had typed.
        if (saveMode == 2)
        {
            savedNickName = nickNameInput.getText().toString();
            savedBirthday = birthdayText.getText().toString();
            accountInfo.gender = this.gender;
        }

        if (accountInfo != null)
        {
            int loginType = 1;
            // Maps account login type values to tracking kids (for example 101 to 3, 108 to 2);
            // any unlisted value returns early and nothing is traced.
            switch (accountInfo.loginType.value)
            {
            case 104:
                loginType = 1;
                break;
            case 101:
                loginType = 3;
                break;
            case 105:
                loginType = 4;
                break;
            case 102:
                loginType = 5;
                break;
            case 108:
                loginType = 2;
                break;

            default:
                return;
            }
            traceUserData(loginType);
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are dropped before any crop handling.
        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
        case CropHelper.REQUEST_CROP:
        case CropHelper.REQUEST_CAMERA:
            // CropHelper.handleResult receives this activity as the CropHandler, so the crop
            // outcome comes back through onPhotoCropped, onCompressed, onFailed or onCancel.
            CropHelper.handleResult(this, requestCode, resultCode, data);
            break;
        default:
            break;
        }

    }

    @Override
    public void onBackPressed()
    {
        // Back is swallowed while a request is in progress, so the screen cannot close mid-save or
        // mid-upload.
        if (isShowLoading())
        {
            return;
        }
        // Leaving by back follows the same path as skip: report timing, report the account and
        // finish all registered activities.
        reportOpenTime();
        saveAccountInfo();
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // A touch while any view has focus only hides the keyboard and returns the hide result, so
        // the event does not reach super.
        if (getCurrentFocus() != null)
        {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(final View view)
    {
        switch (view.getId())
        {
        case R.id.txt_skip_edit:
        case R.id.img_skip_edit:
            // Skip uses its own mapping: 104 to 6, 101 to 3, 105 to 4, 102 to 5, 108 keeps the
            // initial 7, 109 to 2 and anything else to 1.
            int loginType = 7;
            switch (accountInfo.loginType.value)
            {
            case 104:
                loginType = 6;
                break;
            case 101:
                loginType = 3;
                break;
            case 105:
                loginType = 4;
                break;
            case 102:
                loginType = 5;
                break;
            case 108:
                break;
            case 109:
                loginType = 2;
                break;
            default:
                loginType = 1;
                break;
            }

            new BaseTracerImpl("shorts_regskip_cl").setInt("kid", loginType)
                    .setInt("source", 2).report();

            reportOpenTime();
            saveAccountInfo();
            break;
        case R.id.txt_save:
            // Starts at 4 (the gender toast); each check below overwrites it, and 0 means every
            // local check passed.
            int hintStrId = 4;
            String nickName = nickNameInput.getText().toString();
            int result = UserUtils.validateNickname(nickName);
            switch (result)
            {
            case 1:
                hintStrId = 1;
                break;
            case 2:
                hintStrId = 2;
                break;
            case 3:
                hintStrId = 3;
                break;
            default:
                // If no gender is chosen, the break leaves hintStrId at 4, so the gender message
                // shows even though the nickname was valid.
                if (!UserUtils.isGenderSelected(genderLayout.getGender(),
                        this.gender))
                {
                    break;
                }
                // Uses savedBirthday and the year, month and day fields; these come from
                // onDatePicked, or savedBirthday from an earlier onPause snapshot of the birthday
                // text.
                if (UserUtils.isAgeAtLeast(savedBirthday, year, month,
                        day) && birthdaySet)
                {
                    hintStrId = 0;
                } else
                {
                    hintStrId = 5;
                }
                break;
            }
            switch (hintStrId)
            {
            case 0:
                // Nothing is shown here when checkNetwork fails; any user feedback is left to that
                // method.
                if (checkNetwork())
                {
                    // Nickname is trimmed, filtered, has newlines turned into spaces and is
                    // formatted before storing; e.g. " Ann\n Lee " becomes "Ann  Lee" before
                    // formatText runs.
                    accountInfo.nickName = StringUtil.filterText(nickName.trim());
                    accountInfo.nickName = StringUtil.formatText(accountInfo.nickName
                            .replace('\n', ' '));
                    if (accountInfo.nickName == null)
                    {
                        AccountInfo.noop();
                    }
                    // The birthday is taken from the visible text, which is either the account's
                    // stored value or the picker's "y-m-d" string.
                    accountInfo.birthday = birthdayText.getText().toString();
                    accountInfo.gender = this.gender;
                    // Loading stays on through the commit and, on status 200, until uiHandler gets
                    // the AttribEditHelper result.
                    setLoading(true);
                    ILoginRunner.commitUserInfo(accountInfo, new AsyncActionCallback()
                    {
                        @Override
                        public void onResult(final int errCode,
                                final Object obj)
                        {
                            // -1 stands for "no response body"; a null obj therefore falls into
                            // the network-error branch.
                            int status = -1;
                            if (obj != null)
                            {
                                try
                                {
                                    final JSONObject json = new JSONObject(
                                            (String) obj);
                                    status = Integer.parseInt(json
                                            .getString("status"));
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    // UI work from this callback is posted to uiHandler, which
                                    // runs it on the activity's thread.
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            setLoading(false);
                                            Toast.makeText(EditInfoActivity.this, R.string.message_for_network_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                            }
                            // 200 goes on to the attribute update; 602, 603 and 400 show
                            // nickname-specific toasts; anything else, including -1, shows the
                            // network error.
                            switch (status)
                            {
                            case -1:
                            default:
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setLoading(false);
                                        Toast.makeText(EditInfoActivity.this, R.string.message_for_network_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 200:
                                // The second request's result is forwarded to the handler, which
                                // resets loading and, for retCode 1, applies the server's user
                                // data.
                                AttribEditHelper.updateInfo(accountInfo,
                                        new AsyncActionCallback()
                                        {

                                            @Override
                                            public void onResult(int retCode,
                                                    Object info)
                                            {
                                                // Marks the form as saved so a later onPause no
                                                // longer snapshots the fields.
                                                saveMode = 1;
                                                // The callback's retCode becomes the message's what,
                                                // so handleMessage acts only on 1 (101 is reserved
                                                // for avatar results).
                                                pendingMessage = Message
                                                        .obtain(uiHandler,
                                                                retCode, info);
                                                if (pendingMessage != null)
                                                {
                                                    pendingMessage
                                                            .sendToTarget();
                                                }
                                            }
                                        });
                                break;
                            case 602:
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setLoading(false);
                                        Toast.makeText(EditInfoActivity.this, R.string.nickname_sensitive, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 603:
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setLoading(false);
                                        Toast.makeText(EditInfoActivity.this, R.string.nickname_exist, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 400:
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setLoading(false);
                                        Toast.makeText(EditInfoActivity.this, R.string.nickname_empty, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            }

                        }
                    });
                }
                break;
            case 1:
            case 2:
                Toast.makeText(this, R.string.hint_username_length_invalid,
                        Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, R.string.hint_username_sensitive_word_invalid,
                        Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, R.string.gender_empty,
                        Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(this, R.string.birthday_empty,
                        Toast.LENGTH_SHORT).show();
                break;
            }
            break;
        case R.id.edit_birthday:
            try
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nickNameInput.getWindowToken(), 0);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // The date dialog is created lazily on first use and reused, with this activity as its
            // listener, so onDatePicked receives the chosen date.
            if (datePickDialog == null)
            {
                datePickDialog = new MyDatePickDialog(this);
                datePickDialog.listener = this;
            }
            datePickDialog.show();
            break;
        case R.id.img_user_name_clear:
            // Clearing also fires the text watcher, which sets nickNameEmpty and disables save.
            if (!TextUtils.isEmpty(nickNameInput.getText().toString())) {
                nickNameInput.setText("");
                clearNameImage.setVisibility(View.GONE);
            }
            break;
        case R.id.img_avatar:
            // The avatar dialog is only offered when checkNetwork passes.
            if (checkNetwork())
            {
                avatarDialog.show();
            }
            break;
        default:
            break;

        }
    }

    @Override
    public boolean parseIntent()
    {
        // If the base class rejects the intent, entryFrom keeps its previous static value.
        if (!super.parseIntent())
        {
            return false;
        }
        // Missing "key_from" extras fall back to 1.
        entryFrom = this.getIntent().getIntExtra("key_from", 1);
        return true;
    }

    private void saveAccountInfo()
    {
        // Reports the edited account with the entry source before finishAll, which also closes
        // this activity since it registered in onCreate.
        AccountInfo.reportAccount(accountInfo, entryFrom);
        ActTaskListManager.getInstance().finishAll();
    }

    private void setLoading(boolean loading)
    {
        // Only the skip text, birthday, gender layout and save text change clickability here.
        boolean clickable;
        if (loading)
        {
            showLoading();
            clickable = false;
        } else
        {
            hideLoading();
            clickable = true;
        }
        setControlsClickable(clickable);
    }

    private void onCropResult(final Uri uri)
    {
        // The cropped image is decoded and shown right away, before the upload finishes.
        Bitmap avatarBmp = BitmapUtil.decodeUriAsBitmap(
                BloodEyeApplication.getInstance(),
                uri);
        avatarImage.setImageBitmap(avatarBmp);
        if (accountInfo.loginType.m3PartyLogin)
        {
            // Static flag on the upload task; it is only set to true here for third-party logins.
            UploadAvatarAsyncTask.isThirdPartyLogin = true;
        }
        // The upload result comes back through onAvatarUpdated and onAvatarResult.
        avatarPresenter.uploadAvatar(avatarBmp);
    }

    @Override
    public final void onCancel()
    {
    }

    @Override
    public final void onFailed(final String errorMessage)
    {
    }

    @Override
    public final void onPhotoCropped(final Uri uri)
    {
        // Skips when there are no crop params or their compress flag is set.
        if (cropParams == null || cropParams.compress)
        {
            return;
        }
        // Without compression, the cropped URI is used directly; with compression, onCompressed
        // delivers the result instead.
        onCropResult(uri);
    }

    @Override
    public final void onCompressed(final Uri uri)
    {
        onCropResult(uri);
    }

    @Override
    public final void handleIntent(final Intent cropIntent)
    {
        startActivityForResult(cropIntent, CropHelper.REQUEST_CROP);
    }

    @Override
    public final CropParams getCropParams()
    {
        return cropParams;
    }

    @Override
    public final void onAvatarUpdated()
    {
        // Same effect as setLoading(true): shows the loading state and blocks the four controls
        // until message 101 arrives.
        showLoading();
        setControlsClickable(false);
    }

    @Override
    public final void onAvatarResult(final int retCode, final Object info)
    {
        // what 101 routes the result to the avatar branch of uiHandler, which also clears loading.
        Message message = uiHandler.obtainMessage();
        message.what = 101;
        switch (retCode)
        {
        // Success stores the returned value as the big head image URL; it is not written back to
        // AccountManager here.
        case 1:
            accountInfo.bigHeadImgUrl = (String) info;
            message.arg1 = 1;
            message.obj = info;
            uiHandler.sendMessage(message);
            break;
        // Any other retCode shows the failure toast and leaves accountInfo unchanged.
        default:
            message.arg1 = 2;
            uiHandler.sendMessage(message);
            break;
        }
    }

    @Override
    public final void onDatePicked(final String date)
    {
        // Expects "year-month-day"; any other number of parts is ignored and the birthday stays as
        // it was.
        String[] dateParts = date.split("-");
        if (dateParts.length != 3)
        {
            return;
        }
        // Each part is parsed as an int, so a non-numeric part throws before savedBirthday
        // changes.
        birthdaySet = true;
        int year = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]);
        int day = Integer.parseInt(dateParts[2]);
        // Leading zeros are dropped, e.g. "1990-05-07" becomes "1990-5-7", which is shown and
        // later committed from the birthday text.
        savedBirthday = String.format("%d-%d-%d", year, month, day);
        birthdayText.setTextColor(Color.WHITE);
        birthdayText.setText(savedBirthday);
        // These feed the age check in the save handler.
        this.year = year;
        this.month = month;
        this.day = day;
        updateSaveButton();
    }

    private void setSaveEnabled(boolean enabled)
    {
        saveText.setEnabled(enabled);
    }

    private void setControlsClickable(final boolean clickable)
    {
        skipText.setClickable(clickable);
        birthdayText.setClickable(clickable);
        genderLayout.setClickable(clickable);
        saveText.setClickable(clickable);
    }

    private void traceUserData(int loginType)
    {
        // Appends "1" to the gender string: "1" gives 11, "0" gives 1, and an empty gender also
        // gives 1.
        int sex = Integer.valueOf(gender + "1").intValue();
        new BaseTracerImpl("shorts_mobilereg_userdata_sh").setInt("kid", loginType)
                .setInt("sex", sex).setString("name", savedNickName)
                .setString("birthday", savedBirthday).setInt("save", saveMode).report();
    }

    private static void traceOpenTime(int loginType, int ktype, long ktime)
    {
        new BaseTracerImpl("shorts_opentime").setInt("kid", loginType)
                .setLong("ktime", ktime).setInt("ktype", ktype).report();

    }

    private void reportOpenTime()
    {
        // Skipped entirely while launchTime is 0; otherwise reports milliseconds since launchTime.
        if (SplashActivity.launchTime != 0)
        {
            int loginType = 1;
            long spendTime = 0;

            // Only 101, 102, 103, 105, 106 and 109 are reported, e.g. 106 maps to kid 7 with ktype
            // 1; a launch 4500 ms earlier reports ktime 4500. Other values report nothing.
            switch (accountInfo.loginType.value)
            {
            case 101:
                loginType = 1;
                spendTime = System.currentTimeMillis()
                        - SplashActivity.launchTime;
                traceOpenTime(loginType, 2, spendTime);
                break;
            case 105:
                loginType = 5;
                spendTime = System.currentTimeMillis()
                        - SplashActivity.launchTime;
                traceOpenTime(loginType, 2, spendTime);
                break;
            case 102:
                loginType = 3;
                spendTime = System.currentTimeMillis()
                        - SplashActivity.launchTime;
                traceOpenTime(loginType, 2, spendTime);
                break;
            case 106:
                loginType = 7;
                spendTime = System.currentTimeMillis()
                        - SplashActivity.launchTime;
                traceOpenTime(loginType, 1, spendTime);
                break;
            case 103:
                loginType = 2;
                spendTime = System.currentTimeMillis()
                        - SplashActivity.launchTime;
                traceOpenTime(loginType, 2, spendTime);
                break;
            case 109:
                loginType = 9;
                spendTime = System.currentTimeMillis()
                        - SplashActivity.launchTime;
                traceOpenTime(loginType, 1, spendTime);
                break;
            default:
                break;
            }
        }
    }

    final void updateSaveButton()
    {
        // Save is enabled only when the nickname is non-empty and a birthday is set; gender is
        // checked later, on click.
        if (nickNameEmpty)
        {
            saveText.setEnabled(false);
            setSaveEnabled(false);
        } else
        {
            if (birthdaySet)
            {
                saveText.setEnabled(true);
                setSaveEnabled(true);
            } else
            {
                saveText.setEnabled(false);
                setSaveEnabled(false);
            }
        }
    }

    /** Trims the text back to the maximum length by deleting before the cursor. */
    public class MagicTextLengthWatcher implements TextWatcher
    {

        /**
         * Limit measured in chars, so each UTF-16 unit counts as one.
         */
        private int maxLength = 20;
        /**
         * Index just after the most recently inserted text, i.e. where the next deletion starts.
         */
        private int cursorPos = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {

            // start + count marks the end of the inserted span; e.g. pasting 3 chars at index 5
            // gives 8.
            cursorPos = start + count;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // The loop repeats until the text fits or the cursor reaches 0; it exits right away
            // when the text is already 20 chars or fewer.
            int max = maxLength;
            while (true)
            {
                int count = 0;
                int len = s.length();
                for (int i = 0; i < len; i++)
                {
                    char c = s.charAt(i);
                    count += 1;
                }
                // With a cursor at 0 nothing is deleted, so over-long text can remain when the
                // insertion was at the start.
                if (count > max && cursorPos > 0)
                {
                    // Removes the char just before the cursor, so the newest input is trimmed
                    // first; e.g. 22 chars with the cursor at 8 loses indices 7 and 6.
                    s.delete(cursorPos - 1, cursorPos);
                    cursorPos = cursorPos - 1;
                } else
                    return;
            }
        }
    }
}
