/*
 * Edits the signed-in user's profile on a working copy of the current account. The editable parts
 * are nickname, signature, birthday, gender, work, school, interests, five visibility toggles and
 * the avatar. onCreate fills the views from that copy. Click handlers, dialog callbacks and text
 * watchers change the copy and call markChanged, which lets the save button act. Saving checks the
 * nickname locally, asks the server whether it is acceptable, and on status 200 submits the copy
 * and installs it in AccountManager. An avatar change runs from the crop callbacks through
 * UploadAvatarPresenter into mHandler messages 101, 107 and 108, and each step also writes the
 * avatar fields onto the current account.
 */
package com.cmcm.user.account;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.ToastManager;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.user.login.presenter.UploadAvatarPresenter;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.ShineUIHelper;
import com.cmcm.util.UserUtils;
import com.cmcm.view.FlowTagLayout;
import com.torrovex.db.DBInstanceController;
import com.torrovex.tasksystem.TaskManager;
import com.torrovex.tasksystem.TaskRequestManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.hybridsquad.android.library.BitmapUtil;
import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CropHandler so the crop helper reports back through onPhotoCropped, onCompressed,
 * onCancel and onFailed. It also implements OnUpdateAvatarListener so upload results arrive at
 * onAvatarResult, which hands them to mHandler.
 */
public class EditAttribActivity extends BaseActivity implements View.OnClickListener,
        UploadAvatarPresenter.OnUpdateAvatarListener, CropHandler {

    /**
     * The same params object is given to the change-head dialog and returned by getCropParams. Its
     * compress flag decides which crop callback starts the upload.
     */
    private CropParams mCropParams;
    /**
     * Built on the first birthday click and reused afterwards, so the default date is worked out
     * only once per activity.
     */
    DatePickerDialog mDatePickerDialog;
    private View mInterestAddView;
    RoundImageView mPosterView;
    /**
     * Stays 0 until the gender dialog returns "1", "0" or "-1", which set 1, 2 and 3. onSaveClick
     * reports a gender event only when this is above 0.
     */
    int mGenderKid = 0;

    private EditAttribActivity mActivity;
    /**
     * Working copy of the current account, and every edit lands here. The avatar handler messages
     * also write the avatar fields straight onto AccountManager's current account. Everything else
     * reaches AccountManager only when a save succeeds.
     */
    AccountInfo mAccountInfo;
    private TextView mSaveView;
    private View mBirthdayLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_attrib);
        mCropParams = new CropParams(BloodEyeApplication.getInstance());
        mActivity = this;
        // A source of 1 makes both back paths switch to guest and open the login screen before
        // finishing. launch always passes 0.
        mSource = getIntent().getIntExtra("key_source", 0);
        // The presenter calls back into this activity's onAvatarResult once an upload finishes.
        mUploadAvatarPresenter = new UploadAvatarPresenter(this, this);

        findViewById(R.id.toolbar_ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit path as onBackPressed, but the keyboard is hidden first.
                hideKeyboard();
                if (mSource == 1) {
                    AccountManager.getInstance().switchToGuest();
                    LoginMainActivity.startWithParam(EditAttribActivity.this, 0, 6);
                }
                finish();
            }
        });
        TextView editTitleTv = (TextView) findViewById(R.id.toolbar_tv_title);
        editTitleTv.setTextColor(0xFF333333);
        editTitleTv.setText(R.string.edit_attrib);
        editTitleTv.setVisibility(View.VISIBLE);

        TextView logoTv = (TextView) findViewById(R.id.toolbar_tv_logo);
        logoTv.setVisibility(View.GONE);
        mSaveView = (TextView) findViewById(R.id.toolbar_tv_second);
        mSaveView.setText(R.string.edit_save);
        mSaveView.setVisibility(View.VISIBLE);
        mSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until markChanged has set mModified, and nothing in this class
                // sets it back to false.
                if (mModified) {
                    onSaveClick();
                }
            }
        });
        // The unchanged style is applied last here. markChanged later swaps it for the changed
        // style to show that there is something to save.
        mSaveView.setTextColor(0x00000000);
        mSaveView.setBackgroundResource(R.drawable.follow_yellow_bg);
        mSaveView.setTextAppearance(this, R.style.ProfileSaveUnChanged);

        mBirthdayLayout = findViewById(R.id.id_birthday);
        mBirthdayText = (TextView) findViewById(R.id.edit_attr_tv_birthday);

        mSignEdit = (EditText) findViewById(R.id.edit_sign);
        mNameEdit = (EditText) findViewById(R.id.edit_user_name);
        // Keeps mNameEmpty and the clear icon's visibility in step with the name text on every
        // change.
        mNameEdit.addTextChangedListener(new ShineUIHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mNameEmpty = TextUtils.isEmpty(mNameEdit.getText());
                ShineUIHelper.setVisibility(mNameClearView, mNameEmpty ? View.GONE : View.VISIBLE);
            }
        });

        mBirthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure while hiding the keyboard is swallowed so the date picker still
                    // opens.
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
                } catch (Exception e) {}

                if (mDatePickerDialog == null) {
                    int year;
                    int month;
                    int day = 6;
                    try {
                        // The picker opens on today's date moved back eighteen years. If Calendar
                        // throws, the fixed fallback year and month below are used, with day
                        // keeping its initial value.
                        Calendar now = Calendar.getInstance();
                        now.add(Calendar.YEAR, -18);
                        year = now.get(Calendar.YEAR);
                        month = now.get(Calendar.MONTH);
                        day = now.get(Calendar.DAY_OF_MONTH);
                    } catch (Exception e) {
                        year = 1989;
                        month = 3;
                    }
                    // Builds the birthday string and stores it in mBirthday, the only birthday
                    // value onSaveClick reads.
                    final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, so 1 is added before padding. For
                            // example, monthOfYear 2 and dayOfMonth 7 become "03" and "07", giving
                            // a year-03-07 string.
                            String monthStr = String.valueOf(monthOfYear + 1);
                            String dayStr = String.valueOf(dayOfMonth);
                            if (monthOfYear + 1 < 10) {
                                monthStr = "0" + monthStr;
                            }
                            if (dayOfMonth < 10) {
                                dayStr = "0" + dayStr;
                            }
                            mBirthday = year + "-" + monthStr + "-" + dayStr;
                            mBirthdayText.setText(mBirthday);
                            mBirthYear = year;
                            mBirthMonth = monthOfYear;
                            mBirthDay = dayOfMonth;
                            markChanged();
                        }
                    };
                    mDatePickerDialog = new DatePickerDialog(EditAttribActivity.this, mDateSetListener, year, month, day);
                    // Caps the picker at the current moment so a future birthday cannot be chosen.
                    mDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                }
                mDatePickerDialog.show();
            }
        });

        mShowBirthdayView = (ImageView) findViewById(R.id.edit_attr_show_bir);
        mShowInterestView = (ImageView) findViewById(R.id.edit_attr_show_interest);
        mShowDistanceView = (ImageView) findViewById(R.id.edit_attr_show_distance);
        mShowSchoolView = (ImageView) findViewById(R.id.edit_attr_show_school);
        mShowWorkView = (ImageView) findViewById(R.id.edit_attr_show_work);
        mShowBirthdayView.setOnClickListener(this);
        mShowInterestView.setOnClickListener(this);
        mShowDistanceView.setOnClickListener(this);
        mShowSchoolView.setOnClickListener(this);
        mShowWorkView.setOnClickListener(this);
        mGenderText = (TextView) findViewById(R.id.tv_gender);
        mGenderLayout = findViewById(R.id.id_gender);
        mGenderLayout.setOnClickListener(this);

        mWorkLayout = findViewById(R.id.edit_work_layout);
        mWorkText = (TextView) findViewById(R.id.edit_work_content);
        mSchoolLayout = findViewById(R.id.edit_school_layout);
        mSchoolText = (TextView) findViewById(R.id.edit_school_content);
        mSchoolLayout.setOnClickListener(this);
        mWorkLayout.setOnClickListener(this);

        mInterestLayout = (FlowTagLayout) findViewById(R.id.edit_interest_layout);
        mInterestAddView = findViewById(R.id.edit_interest_add);
        mInterestAddView.setOnClickListener(this);
        mWorkHint = (TextView) findViewById(R.id.edit_work_hint);
        mSchoolHint = (TextView) findViewById(R.id.edit_school_hint);

        mPosterView = (RoundImageView) findViewById(R.id.edit_poster);
        mPosterView.setOnClickListener(this);

        mAccountInfo = AccountManager.getInstance().getCurrentAccount().copy();
        // An empty birthday shows a placeholder only. mBirthday stays "" until a date is picked,
        // so saving then leaves info.birthday as it was.
        mBirthdayText.setText(TextUtils.isEmpty(mAccountInfo.birthday) ? "1990-01-01" : mAccountInfo.birthday);
        mNameEdit.setText(mAccountInfo.nickName);
        mNameEdit.setSelection(mNameEdit.getText().length());
        // The watcher is added after setText, so filling in the stored nickname does not mark the
        // form changed. The limit is 20 units as counted by measureLength.
        mNameEdit.addTextChangedListener(new MagicTextLengthWatcher(20, mAccountInfo.nickName, 1));
        mSignEdit.setText(mAccountInfo.sign);
        mSignEdit.addTextChangedListener(new MagicTextLengthWatcher(140, mAccountInfo.sign, 2));

        // gender is compared with equals directly, so it must be non-null here. Any value other
        // than "1" or "0" shows as secret.
        if (mAccountInfo.gender.equals("1")) {
            mGenderText.setText(R.string.male);
        } else if (mAccountInfo.gender.equals("0")) {
            mGenderText.setText(R.string.female);
        } else {
            mGenderText.setText(R.string.secret);
        }

        // Each toggle's tag holds its hide flag as a Boolean. The tags must be set before
        // setToggleIcon and onClick read them, because both unbox the tag.
        mShowInterestView.setTag(mAccountInfo.isHideInterest);
        mShowBirthdayView.setTag(mAccountInfo.isHideBirthday);
        mShowWorkView.setTag(mAccountInfo.isHideWork);
        mShowSchoolView.setTag(mAccountInfo.isHideSchool);
        mShowDistanceView.setTag(mAccountInfo.isHideLocation);

        setToggleIcon(mShowInterestView);
        setToggleIcon(mShowBirthdayView);
        setToggleIcon(mShowSchoolView);
        setToggleIcon(mShowWorkView);
        setToggleIcon(mShowDistanceView);

        // Scans the stored social accounts. Each entry whose name matches snsNames[3] sets
        // mFacebookBound from whether its bind status is "1", so the last match wins. With no
        // match the flag stays false.
        List<DBSnsAcPo> list = DBInstanceController.getSnsAcManager().loadAccounts();
        for (DBSnsAcPo snsAccount : list) {
            if (snsAccount.getSnsName().equals(SocialConst.snsNames[3])) {
                mFacebookBound = snsAccount.getBindStatus().equals("1");
            }
        }
        // Empty work shows "none" when Facebook is bound. Otherwise it shows a connect prompt,
        // hides the work hint and shows the bind hint under school. The school block below repeats
        // this pattern.
        if (TextUtils.isEmpty(mAccountInfo.work)) {
            if (mFacebookBound) {
                mWorkText.setText(R.string.none);
            } else {
                mWorkText.setText(R.string.connect_to_facebook);
                mWorkHint.setVisibility(View.GONE);
                mSchoolHint.setText(R.string.bind_facebook_hint);
            }
        } else {
            mWorkText.setText(mAccountInfo.work);
        }

        if (TextUtils.isEmpty(mAccountInfo.school)) {
            if (mFacebookBound) {
                mSchoolText.setText(R.string.none);
            } else {
                mSchoolText.setText(R.string.connect_to_facebook);
                mWorkHint.setVisibility(View.GONE);
                mSchoolHint.setText(R.string.bind_facebook_hint);
            }
        } else {
            mSchoolText.setText(mAccountInfo.school);
        }

        mPosterView.loadImage(mAccountInfo.headImgUrl, R.drawable.edit_default_poster);
        // Rebind-mode presenter. Its callback uses errorCode 1 for a result, 2 for a failure toast
        // and 3 to show loading. The loading changes are posted to the main thread.
        mFacebookBindPresenter = new FacebookBindPresenter(this, FacebookBindPresenter.MODE_REBIND, new AsyncActionCallback() {

            @Override
            public void onResult(final int errorCode, final Object result) {
                if (errorCode == 1) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                    if (result instanceof SnsAccountBO) {
                        SnsAccountBO snsAccountBO = (SnsAccountBO) result;
                        String workexperiance = snsAccountBO.work;
                        if (!TextUtils.isEmpty(workexperiance)) {
                            // A comma list becomes the displayed first entry plus the full picker
                            // list. For example, "A,B" shows "A" and sets mWorkExpList to [A, B].
                            // A string of only commas such as "," splits to length 0 and shows
                            // "none".
                            String[] works = workexperiance.split(",");
                            if (works.length > 0) {
                                mWorkText.setText(works[0]);
                                mAccountInfo.work = works[0];
                                mAccountInfo.mWorkExpList.clear();
                                for (int i = 0; i < works.length; i++) {
                                    mAccountInfo.mWorkExpList.add(works[i]);
                                }
                            } else {
                                mWorkText.setText(R.string.none);
                            }
                        } else {
                            mWorkText.setText(R.string.none);
                        }

                        String educationexperience = snsAccountBO.school;
                        if (!TextUtils.isEmpty(educationexperience)) {
                            String[] schools = educationexperience.split(",");
                            if (schools.length > 0) {
                                mSchoolText.setText(schools[0]);
                                mAccountInfo.school = schools[0];
                                mAccountInfo.mSchoolExpList.clear();
                                for (int i = 0; i < schools.length; i++) {
                                    mAccountInfo.mSchoolExpList.add(schools[i]);
                                }
                            } else {
                                mSchoolText.setText(R.string.none);
                            }
                        } else {
                            mSchoolText.setText(R.string.none);
                        }

                        String interests = snsAccountBO.interest;
                        // Imported interests are used only when the copy has none, so interests
                        // the user already has are not overwritten.
                        if (!TextUtils.isEmpty(interests) && mAccountInfo.mInterestsList.size() == 0) {
                            String[] ins = interests.split(",");
                            ArrayList<String> interlist = new ArrayList<String>();
                            for (int i = 0; i < ins.length; i++) {
                                interlist.add(ins[i]);
                            }
                            mAccountInfo.mInterestsList = interlist;
                        }
                        mWorkHint.setVisibility(View.VISIBLE);
                        mWorkHint.setText(R.string.no_work_hint);
                        mSchoolHint.setText(R.string.no_school_hint);
                        // Marks the form changed so the imported work, school and interests can be
                        // saved.
                        markChanged();
                    }
                } else if (errorCode == 2) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            showToast(R.string.connect_failure);
                        }
                    });
                } else if (errorCode == 3) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                }
            }
        });

        // Two events are reported each time the screen opens, with kid 1 and kid 3.
        BaseTracerImpl workTracer = new BaseTracerImpl("shorts_work_shchool");
        workTracer.set("kid", 1).report();
        BaseTracerImpl schoolTracer = new BaseTracerImpl("shorts_work_shchool");
        schoolTracer.set("kid", 3).report();
    }

    @Override
    public void onDestroy() {
        // Tell the input method manager that the window is gone so it drops its reference to it
        Object inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is paired with its declared type IBinder. This lets the reflective
        // lookup find the right overload even when the token is null, because no class can be
        // taken from a null value.
        TypedObject[] args = {new TypedObject(getWindow().getDecorView().getWindowToken(), IBinder.class)};
        if (inputMethodManager != null) {
            // Any failure in the reflective call, including the method not being declared on the
            // runtime class, is caught and ignored so destruction carries on.
            try {
                Class[] types = new Class[1];
                Object[] values = new Object[1];
                for (int i = 0; i <= 0; i++) {
                    types[0] = args[0].type;
                    values[0] = args[0].value;
                }
                Method method = inputMethodManager.getClass().getDeclaredMethod("windowDismissed", types);
                method.setAccessible(true);
                method.invoke(inputMethodManager, values);
            } catch (Throwable t) {}
        }
        new TypedObject(null, View.class);
        // super.onDestroy runs only after the reflective call.
        super.onDestroy();
    }

    EditText mNameEdit;
    EditText mSignEdit;
    private ImageView mShowDistanceView;
    private ImageView mShowInterestView;
    private ImageView mShowBirthdayView;
    private ImageView mShowWorkView;
    private ImageView mShowSchoolView;
    TextView mGenderText;
    private View mGenderLayout;
    private View mWorkLayout;
    TextView mWorkText;
    private View mSchoolLayout;
    TextView mWorkHint;
    TextView mSchoolHint;
    TextView mSchoolText;
    private FlowTagLayout mInterestLayout;
    /**
     * Stops a second change-head dialog from opening. Only that dialog's callback clears it.
     */
    private Boolean mPosterDialogShowing = false;
    boolean mModified = false;
    boolean mNameChanged = false;
    boolean mSignChanged = false;
    /**
     * True from the moment a save request is sent until one of its result paths clears it.
     * onSaveClick returns early while it is set.
     */
    boolean mSaving = false;
    TextView mBirthdayText;
    ImageView mNameClearView;
    boolean mNameEmpty = true;
    /**
     * Stays empty until the user picks a date, which tells onSaveClick whether to override the
     * stored birthday.
     */
    String mBirthday = "";
    int mBirthYear;
    int mBirthMonth;
    int mBirthDay;
    /**
     * Built once from HTML the first time a sensitive-word nickname is rejected, then reused.
     */
    CharSequence mBlankNameHint;
    private FacebookBindPresenter mFacebookBindPresenter;
    private UploadAvatarPresenter mUploadAvatarPresenter = null;

    /**
     * Dispatches clicks by view id. The work and school rows, gender, avatar, interest add and the
     * five hide toggles each have a branch.
     */
    @Override
    public void onClick(View v) {
        BaseTracer tracer;
        switch (v.getId()) {
            // An empty school goes to the Facebook path with kid 4. Otherwise the school picker
            // opens with type 2 and a kid 4 event is reported.
            case R.id.edit_school_layout:
                if (TextUtils.isEmpty(mAccountInfo.school)) {
                    onEmptyExperienceClick(4);
                } else {
                    showExperiencePicker(2);
                    tracer = new BaseTracerImpl("shorts_work_shchool");
                    tracer.set("kid", 4);
                    tracer.report();
                }
                break;
            // Same as the school branch, but with kid 2 and picker type 1.
            case R.id.edit_work_layout:
                if (TextUtils.isEmpty(mAccountInfo.work)) {
                    onEmptyExperienceClick(2);
                } else {
                    showExperiencePicker(1);
                    tracer = new BaseTracerImpl("shorts_work_shchool");
                    tracer.set("kid", 2);
                    tracer.report();
                }
                break;
            case R.id.id_gender:
                Dialog genderSelect = DialogUtils.createGenderSelectDialog(mActivity, new AsyncActionCallback() {
                    @Override
                    public void onResult(int errorCode, Object result) {
                        // The result is stored before the switch, so any value is kept. A value
                        // other than "1", "0" or "-1" leaves the label and mGenderKid unchanged,
                        // but the form is still marked changed.
                        mAccountInfo.setGender(String.valueOf(result));
                        switch (String.valueOf(result)) {
                            case "1":
                                mGenderKid = 1;
                                mGenderText.setText(R.string.male);
                                break;
                            case "0":
                                mGenderKid = 2;
                                mGenderText.setText(R.string.female);
                                break;
                            case "-1":
                                mGenderText.setText(R.string.secret);
                                mGenderKid = 3;
                                break;
                        }
                        markChanged();
                    }
                });
                if (genderSelect != null) {
                    genderSelect.show();
                }
                break;
            case R.id.edit_poster:
                if (mPosterDialogShowing) {
                    return;
                }
                // Cleared only by the dialog callback below, which also keeps its ParamObject when
                // errorCode is 1 and the result is non-null. The picked photo itself comes back
                // through onActivityResult and the crop helper.
                mPosterDialogShowing = true;
                BaseTracerImpl editTracer = new BaseTracerImpl("shorts_addavatar");
                editTracer.report();
                Dialog changeHeadpic = DialogUtils.createChangeHeadDialog(mActivity, mCropParams, new AsyncActionCallback() {
                    @Override
                    public void onResult(int errorCode, Object result) {
                        mPosterDialogShowing = false;
                        if (errorCode == 1 && result != null) {
                            mParamObject = (DialogUtils.ParamObject) result;
                        }
                    }
                });
                changeHeadpic.show();
                break;

            case R.id.edit_interest_add:
                EditInterestActivity.start(mActivity, mAccountInfo.mInterestsList);
                break;

            // Each toggle branch reports kid 1 when the flag is about to turn on and 2 when it is
            // about to turn off. The source numbers are 5 for work, 2 for interest, 1 for
            // birthday, 4 for school and 6 for distance. The view tag and the model flag are
            // flipped separately. They start equal in onCreate and stay equal because both flip on
            // every click.
            case R.id.edit_attr_show_work:
                BaseTracerImpl workTracer = new BaseTracerImpl("shorts_kongzhi");
                workTracer.set("source", 5).set("kid", !mAccountInfo.isHideWork ? 1 : 2).report();
                v.setTag(!((Boolean) v.getTag()));
                mAccountInfo.isHideWork = !mAccountInfo.isHideWork;
                setToggleIcon((ImageView) v);
                markChanged();
                break;
            case R.id.edit_attr_show_interest:
                BaseTracerImpl hobbyTracer = new BaseTracerImpl("shorts_kongzhi");
                hobbyTracer.set("source", 2).set("kid", !mAccountInfo.isHideInterest ? 1 : 2).report();
                v.setTag(!((Boolean) v.getTag()));
                mAccountInfo.isHideInterest = !mAccountInfo.isHideInterest;
                setToggleIcon((ImageView) v);
                markChanged();
                break;
            case R.id.edit_attr_show_bir:
                BaseTracerImpl editBirTracker = new BaseTracerImpl("shorts_kongzhi");
                editBirTracker.set("source", 1).set("kid", !mAccountInfo.isHideBirthday ? 1 : 2).report();
                v.setTag(!((Boolean) v.getTag()));
                mAccountInfo.isHideBirthday = !mAccountInfo.isHideBirthday;
                setToggleIcon((ImageView) v);
                markChanged();
                break;
            case R.id.edit_attr_show_school:
                BaseTracerImpl showTracer = new BaseTracerImpl("shorts_kongzhi");
                showTracer.set("source", 4).set("kid", !mAccountInfo.isHideSchool ? 1 : 2).report();
                v.setTag(!((Boolean) v.getTag()));
                mAccountInfo.isHideSchool = !mAccountInfo.isHideSchool;
                setToggleIcon((ImageView) v);
                markChanged();
                break;
            case R.id.edit_attr_show_distance:
                BaseTracerImpl distanceTracer = new BaseTracerImpl("shorts_kongzhi");
                distanceTracer.set("source", 6).set("kid", !mAccountInfo.isHideLocation ? 1 : 2).report();
                v.setTag(!((Boolean) v.getTag()));
                mAccountInfo.isHideLocation = !mAccountInfo.isHideLocation;
                setToggleIcon((ImageView) v);
                markChanged();
                break;
        }
    }

    /**
     * When Facebook is bound, shows the update dialog and reports the caller's kid (2 for work, 4
     * for school). When it is not bound, no dialog is shown and kid 5 is reported.
     */
    private void onEmptyExperienceClick(int kid) {
        BaseTracer tracer;
        if (mFacebookBound) {
            showFacebookBindDialog();
            tracer = new BaseTracerImpl("shorts_work_shchool");
            tracer.set("kid", kid);
        } else {
            tracer = new BaseTracerImpl("shorts_work_shchool");
            tracer.set("kid", 5);
        }
        tracer.report();
    }

    /**
     * Any result from the update dialog reports a kid 5 event. The dialog is shown only when it
     * was created.
     */
    private void showFacebookBindDialog() {
        Dialog fbDialog = DialogUtils.createFbUpdateDialog(mActivity, new AsyncActionCallback() {
            @Override
            public void onResult(int errorCode, Object result) {
                BaseTracerImpl workTracer = new BaseTracerImpl("shorts_work_shchool");
                workTracer.set("kid", 5).report();
            }
        });
        if (fbDialog != null) {
            fbDialog.show();
        }
    }

    /**
     * Type 1 edits work and any other value edits school. markChanged runs before the dialog
     * opens, so just opening the picker enables save even if the user cancels.
     */
    private void showExperiencePicker(final int type) {
        markChanged();
        Dialog workSelect = DialogUtils.createWorkSelectDialog(mActivity, type == 1 ? mAccountInfo.mWorkExpList : mAccountInfo.mSchoolExpList, new AsyncActionCallback() {
            @Override
            public void onResult(int errorCode, Object result) {
                // errorCode 2 leaves the field as it was. Any other result is taken as the chosen
                // String. An empty choice is stored as empty but shown as "none".
                if (errorCode == 2) {
                    return;
                }
                if (type == 1) {
                    mAccountInfo.work = (String) result;
                    if (TextUtils.isEmpty(mAccountInfo.work)) {
                        mWorkText.setText(R.string.none);
                    } else {
                        mWorkText.setText((String) result);
                    }
                } else {
                    mAccountInfo.school = (String) result;
                    if (TextUtils.isEmpty(mAccountInfo.school)) {
                        mSchoolText.setText(R.string.none);
                    } else {
                        mSchoolText.setText((String) result);
                    }
                }
            }
        });
        if (workSelect != null) {
            workSelect.show();
        }
    }

    /**
     * A tag of true means hidden and shows check_on. A null tag throws on unboxing, so the tag
     * must be set first.
     */
    private static void setToggleIcon(ImageView toggle) {
        boolean isHide = (Boolean) toggle.getTag();
        if (isHide) {
            toggle.setImageResource(R.drawable.check_on);
        } else {
            toggle.setImageResource(R.drawable.check_off);
        }
    }

    /**
     * Sets mModified and switches the save button to the changed style. Called by every editing
     * path.
     */
    final void markChanged() {
        mModified = true;
        mSaveView.setTextAppearance(mActivity, R.style.ProfileSaveChanged);
    }

    private DialogUtils.ParamObject mParamObject;

    /**
     * Skips super and finishes directly. With source 1 it first drops to guest and opens login,
     * matching the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        if (mSource == 1) {
            AccountManager.getInstance().switchToGuest();
            LoginMainActivity.startWithParam(this, 0, 6);
        }
        finish();
    }

    /**
     * Hides the keyboard using the decor view's token, so it works whichever field has focus.
     */
    final void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void onSaveClick() {
        // Ignores repeat taps while a save is in flight.
        if (mSaving) {
            return;
        }
        hideKeyboard();
        // validateNickname values 1 and 2 reject by length and 3 rejects by sensitive words. Any
        // other value goes on to save.
        switch (UserUtils.validateNickname(mNameEdit.getText().toString())) {
            case 1:
            case 2:
                Toast.makeText(BloodEyeApplication.getInstance(), R.string.hint_username_length_invalid,
                        Toast.LENGTH_LONG).show();
                return;
            case 3:
                Toast.makeText(BloodEyeApplication.getInstance(), R.string.hint_username_sensitive_word_invalid,
                        Toast.LENGTH_LONG).show();
                // A sensitive-word rejection also puts the blank-name hint on the name field.
                if (mBlankNameHint == null) {
                    mBlankNameHint = Html.fromHtml(getString(R.string.blank_username_tip));
                }
                mNameEdit.setHint(mBlankNameHint);
                return;
            default:
                if (!checkNetwork()) {
                    return;
                }
                // Field 1 is nickname, 2 gender and 3 signature. Events are sent only for fields
                // that changed; gender carries its mGenderKid.
                if (mNameChanged) {
                    new BaseTracerImpl("shorts_40023").set("field", 1).set("kid", 0).report();
                }
                if (mGenderKid > 0) {
                    new BaseTracerImpl("shorts_40023").set("field", 2).set("kid", mGenderKid).report();
                }
                if (mSignChanged) {
                    new BaseTracerImpl("shorts_40023").set("field", 3).set("kid", 0).report();
                }
                // An empty signature is replaced with the default text before the copy is made.
                // This setText also passes through the signature watcher.
                if (mSignEdit.getText() == null || mSignEdit.getText().length() == 0) {
                    mSignEdit.setText(R.string.sign_default);
                }
                showLoading();
                mSaving = true;
                // The request works on a further copy, so mAccountInfo keeps its values if the
                // save fails. The copy is installed in AccountManager only when editProfile
                // succeeds.
                final AccountInfo info = mAccountInfo.copy();
                // The nickname is trimmed, filtered, has its newlines turned into spaces and is
                // then formatted before it is sent.
                info.nickName = StringUtil.formatText(StringUtil.filterText(mNameEdit.getText().toString().trim())
                        .replace('\n', ' '));
                if (info.nickName == null) {
                    AccountInfo.noop();
                }
                info.sign = mSignEdit.getText().toString().trim();
                // The stored birthday is replaced only when a date was picked in this session.
                if (!TextUtils.isEmpty(mBirthday)) {
                    info.birthday = mBirthday;
                }
                // This request asks the server about the new nickname. Its callback reads the
                // "status" field from a JSON string result. A null result or malformed JSON leaves
                // the status at -1.
                LoginManager.IsNickNameExistMessage message = new LoginManager.IsNickNameExistMessage(info,
                        new AsyncActionCallback() {
                            @Override
                            public void onResult(int errorCode, Object result) {
                                int status = -1;
                                if (result != null) {
                                    try {
                                        status = Integer.parseInt(new JSONObject((String) result).getString("status"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // 200 saves the profile, 400 means an empty nickname, 602 a
                                // sensitive word and 603 a taken name. Other statuses clear
                                // mSaving, hide loading and show a failure toast.
                                switch (status) {
                                    // -1 covers a missing or unparsable response and shows a
                                    // network error toast on the main thread.
                                    case -1:
                                        mSaving = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                Toast.makeText(EditAttribActivity.this,
                                                        R.string.message_for_network_error, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    // Only this status goes on to the second request, which
                                    // submits the whole profile.
                                    case 200:
                                        AccountActionUtil.editProfile(info, new AsyncActionCallback() {
                                            @Override
                                            public void onResult(int resultCode, Object obj) {
                                                // On success the copy becomes the current account
                                                // and the activity finishes. Message 1 then reaches
                                                // mHandler, which hides the loading view. Any other
                                                // result code shows a failure toast.
                                                if (resultCode == 1) {
                                                    AccountManager.getInstance().setAccountInfo(info);
                                                    mSaving = false;
                                                    finish();
                                                    Message msg = mHandler.obtainMessage(1);
                                                    msg.arg1 = resultCode;
                                                    msg.obj = obj;
                                                    mHandler.sendMessage(msg);
                                                    return;
                                                }
                                                mSaving = false;
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoading();
                                                        Toast.makeText(EditAttribActivity.this,
                                                                R.string.update_profile_failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        });
                                        break;
                                    case 400:
                                        mSaving = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                Toast.makeText(EditAttribActivity.this,
                                                        R.string.nickname_empty, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    case 602:
                                        mSaving = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                Toast.makeText(EditAttribActivity.this,
                                                        R.string.nickname_sensitive, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    case 603:
                                        mSaving = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                Toast.makeText(EditAttribActivity.this,
                                                        R.string.nickname_exist, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    default:
                                        mSaving = false;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                Toast.makeText(EditAttribActivity.this,
                                                        R.string.update_profile_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                HttpManager.getInstance().add(message);
                break;
        }
    }

    /**
     * Created while the activity is built on the main thread, so it runs there. Save and avatar
     * callbacks send it messages: 1 ends a save, and 101, 107 and 108 are the three avatar steps.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideLoading();
                    mSaving = false;
                    finish();
                    break;
                // Comes from onAvatarResult. arg1 is 1 when the upload returned a poster list in
                // obj.
                case 101:
                    hideLoading();
                    if (msg.arg1 == 1) {
                        mAccountInfo.mPosterList = (ArrayList<AccountInfo.PosterItem>) msg.obj;
                        AccountManager.getInstance().getCurrentAccount().headImgUrl = mAccountInfo.headImgUrl;
                        AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl = mAccountInfo.bigHeadImgUrl;
                        AccountManager.getInstance().getCurrentAccount().mPosterList = mAccountInfo.mPosterList;

                        // The last item in the returned list is taken as the new upload and set as
                        // the poster. The result comes back as message 107 with that item.
                        final AccountInfo.PosterItem lastItem = mAccountInfo.mPosterList.get(mAccountInfo.mPosterList.size() - 1);
                        AccountActionUtil.setPoster(lastItem, new AsyncActionCallback() {
                            @Override
                            public void onResult(int errorCode, Object result) {
                                Message msg = Message.obtain();
                                msg.arg1 = errorCode;
                                msg.obj = lastItem;
                                msg.what = 107;
                                mHandler.sendMessage(msg);
                            }
                        });

                        TaskManager.getInstance();
                        // Consumes task "3" for the current user only when broadcasting is allowed
                        // for it and the activity reference is set.
                        if (TaskManager.canBroadcast(3) && mActivity != null) {
                            TaskRequestManager.getInstance().consumeTask(AccountManager.getInstance().getUid(), "3", hashCode());
                        }
                    } else {
                        // An upload failure shows an error toast whose click sends feedback with
                        // the same text. It is skipped once the activity is finishing, and any
                        // error while showing it is swallowed.
                        final SpannableStringBuilder errMsg = ToastManager.buildErrorText("327684", "change image failed.");
                        if (!isFinishing()) {
                            try {
                                ToastManager.getInstance().show(EditAttribActivity.this, errMsg, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Commons.sendFeedback(EditAttribActivity.this, 1, errMsg.toString());
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                case 107:
                    hideLoading();
                    // On success the chosen item's URLs become the head image. Then only the first
                    // poster that differs from it is deleted, because of the break. For example,
                    // [old, new] deletes old, and its result arrives as 108.
                    if (msg.arg1 == 1) {
                        mAccountInfo.headImgUrl = ((AccountInfo.PosterItem) msg.obj).headimg;
                        mAccountInfo.bigHeadImgUrl = ((AccountInfo.PosterItem) msg.obj).bigHeadimg;
                        mPosterView.loadImage(mAccountInfo.headImgUrl, R.drawable.edit_default_poster);
                        AccountManager.getInstance().getCurrentAccount().headImgUrl = mAccountInfo.headImgUrl;
                        AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl = mAccountInfo.bigHeadImgUrl;
                        AccountManager.getInstance().getCurrentAccount().mPosterList = mAccountInfo.mPosterList;
                        for (int i = 0; i < mAccountInfo.mPosterList.size(); i++) {
                            if (!mAccountInfo.mPosterList.get(i).equals(msg.obj)) {
                                final AccountInfo.PosterItem item = mAccountInfo.mPosterList.get(i);
                                AccountActionUtil.deletePoster(item, new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int errorCode, Object result) {
                                        Message msg = Message.obtain();
                                        msg.arg1 = errorCode;
                                        msg.obj = item;
                                        msg.what = 108;
                                        mHandler.sendMessage(msg);
                                    }
                                });
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.network_unstable,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 108:
                    hideLoading();
                    // Removes the deleted item and takes the head URLs again from the last
                    // remaining poster, then copies them to the current account.
                    if (msg.arg1 == 1) {
                        mAccountInfo.mPosterList.remove(msg.obj);
                        // After removal, the last remaining poster (the newly uploaded one) stays the
                        // head image, so the list must still hold at least one item.
                        mAccountInfo.headImgUrl = mAccountInfo.mPosterList.get(mAccountInfo.mPosterList.size() - 1).headimg;
                        mAccountInfo.bigHeadImgUrl = mAccountInfo.mPosterList.get(mAccountInfo.mPosterList.size() - 1).bigHeadimg;
                        AccountManager.getInstance().getCurrentAccount().headImgUrl = mAccountInfo.headImgUrl;
                        AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl = mAccountInfo.bigHeadImgUrl;
                        AccountManager.getInstance().getCurrentAccount().mPosterList = mAccountInfo.mPosterList;
                        markChanged();
                    } else {
                        Toast.makeText(mActivity, R.string.network_unstable,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };
    private boolean mFacebookBound = false;
    int mSource;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, including cancelled crops.
        if (resultCode == RESULT_OK) {
            // Codes 128 and 127 both go to the crop helper, and 127 is the code handleIntent starts
            // its intent with. Code 1 returns the edited interest list under the extra "list".
            if (requestCode == CropHelper.REQUEST_CAMERA) {
                CropHelper.handleResult(this, requestCode, resultCode, data);
            } else if (requestCode == CropHelper.REQUEST_CROP) {
                CropHelper.handleResult(this, requestCode, resultCode, data);
            } else if (requestCode == 1) {
                // The returned list replaces the interests outright.
                mAccountInfo.mInterestsList = data.getStringArrayListExtra("list");
                markChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_attrib, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPhotoCropped(Uri uri) {
        // Crops only when mCropParams.compress is false, whereas onCompressed always crops.
        if (!mCropParams.compress) {
            cropAvatar(uri);
        }
    }

    @Override
    public final void onCompressed(Uri originalImageUri) {
        cropAvatar(originalImageUri);
    }

    /**
     * Shows loading and decodes the image. Loading is hidden here only when decoding returns null;
     * otherwise the presenter uploads the image and onAvatarResult continues the flow.
     */
    private void cropAvatar(Uri uri) {
        showLoading();
        Bitmap image = BitmapUtil.decodeUriAsBitmap(BloodEyeApplication.getInstance(), uri);
        if (image != null) {
            mUploadAvatarPresenter.submitAvatarImage(image);
        } else {
            hideLoading();
        }
    }

    @Override
    public final void onCancel() {
        Toast.makeText(BloodEyeApplication.getInstance(), "Crop canceled!", Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onFailed(String msg) {
        Toast.makeText(BloodEyeApplication.getInstance(), "Crop failed: " + msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The intent is started for a result so it comes back through onActivityResult to
     * CropHelper.handleResult.
     */
    @Override
    public final void handleIntent(Intent intent) {
        startActivityForResult(intent, 127);
    }

    @Override
    public final CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public final void onAvatarUpdated() {

    }

    /**
     * Does nothing for a null context. Passes source 0, so leaving the screen only finishes it.
     */
    public static void launch(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EditAttribActivity.class);
        intent.putExtra("key_source", 0);
        context.startActivity(intent);
    }


    /**
     * Turns the upload result into message 101. resultCode 1 sets arg1 to 1 with the result in
     * obj; any other code sets arg1 to 2 and leaves obj unset.
     */
    @Override
    public final void onAvatarResult(int resultCode, Object result) {
        if (mHandler == null) {
            return;
        }
        Message msg = mHandler.obtainMessage();
        msg.what = 101;
        if (resultCode == 1) {
            msg.arg1 = 1;
            msg.obj = result;
        } else {
            msg.arg1 = 2;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Caps a field's text at a length counted by measureLength and marks the form changed when the
     * text differs from the original.
     */
    public class MagicTextLengthWatcher implements TextWatcher {
        private int maxLength = 0;
        private String originalText;
        //1:name, 2:sig
        private int fieldType;
        /**
         * End index of the latest edit, taken from onTextChanged. The trimming in afterTextChanged
         * works backward from here.
         */
        private int changeEnd = 0;

        /**
         * A negative maxLen leaves the limit at 0.
         */
        public MagicTextLengthWatcher(int maxLen, String ori, int type) {
            fieldType = type;
            if (maxLen >= 0) {
                maxLength = maxLen;
            }
            originalText = ori;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // For example, typing 3 characters at index 5 sets changeEnd to 8.
            changeEnd = start + count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A large overshoot (more than 10 over the limit) is cut in one step from index
            // maxLength to changeEnd. For example, with a limit of 20, pasting 35 ASCII characters
            // at the end deletes [20, 35). The cut works on character indexes, so a name with wide
            // characters can still be over the limit, and the loop below handles the rest.
            if (measureLength(s) > (maxLength + 10)) {
                if (maxLength >= 0 && changeEnd >= 0 && (maxLength < changeEnd) && (changeEnd <= s.length())) {
                    s.delete(maxLength, changeEnd);
                    if (fieldType == 1) {
                        Toast.makeText(BloodEyeApplication.getInstance(), R.string.nickname_length_too,
                                Toast.LENGTH_SHORT).show();
                        hideKeyboard();
                    }
                }
            }
            // Deletes one character just before changeEnd on each pass until the length fits or
            // changeEnd reaches 0. For example, with 19 ASCII characters in a name, adding one
            // non-ASCII character measures 21, so index 19 is removed.
            while (measureLength(s) > maxLength && changeEnd > 0) {
                changeEnd--;
                s.delete(changeEnd, changeEnd + 1);
                if (fieldType == 1) {
                    Toast.makeText(BloodEyeApplication.getInstance(), R.string.nickname_length_too, Toast.LENGTH_SHORT).show();
                    hideKeyboard();
                }
            }
            // Any difference from the original marks the field changed. Typing back the original
            // text does not clear the flags, and a null original never marks anything.
            if (originalText != null && !originalText.equals(s.toString())) {
                markChanged();
                if (fieldType == 1) {
                    mNameChanged = true;
                } else if (fieldType == 2) {
                    mSignChanged = true;
                }
            }
        }

        // Nicknames count characters outside printable ASCII twice
        private int measureLength(CharSequence sequence) {
            // For example, "ab" followed by two non-ASCII characters measures 6 for a nickname and
            // 4 for a signature. Control characters below 0x20, such as a newline, count the same
            // way as non-ASCII.
            int n = sequence.length();
            int length = 0;
            for (int i = 0; i < n; i++) {
                char ch = sequence.charAt(i);
                if (ch < 0x20 || ch > 0x7E) {
                    if (fieldType == 1) {
                        length += 2;
                    } else {
                        length += 1;
                    }
                } else {
                    length += 1;
                }
            }
            return length;
        }
    }

    /**
     * Pairs a value with its declared parameter type, so reflective lookups in onDestroy still
     * work when the value is null.
     */
    public static final class TypedObject {
        public TypedObject(Object _value, Class _type) {
            value = _value;
            type = _type;
        }

        final Object value;
        final Class type;
    }
}
