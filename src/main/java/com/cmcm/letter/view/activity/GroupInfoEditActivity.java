/*
 * Lets the user edit a group's name, description and cover picture, then returns the edited group
 * to the caller. onCreate requests the group detail for the "gid" extra. The group load, the
 * avatar upload and the save each arrive as a Message on uiHandler, with what values 2, 1 and 3.
 * After the load, length-limiting watchers on both inputs set the name and description flags and
 * append codes to changedFields, and a finished crop sets avatarChanged. Any set flag enables the
 * save button. Saving writes the trimmed inputs into groupDetail and sends it with changedFields;
 * on success the object goes back with RESULT_OK.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.ToastManager;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.presenter.UploadAvatarPresenter;
import com.cmcm.view.LowMemImageView;

import org.hybridsquad.android.library.BitmapUtil;
import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;

public class GroupInfoEditActivity extends BaseActivity implements View.OnClickListener, UploadAvatarPresenter.OnUpdateAvatarListener, CropHandler {

    private String groupId;

    /**
     * Set to this in onCreate and used as the context for the upload presenter and the
     * change-picture dialog.
     */
    private Activity hostActivity;
    /**
     * Shared with the crop library through getCropParams; its compress flag decides whether
     * onPhotoCropped or onCompressed shows and uploads the image.
     */
    private CropParams cropParams;

    private ImageView backButton;
    private LinearLayout changeCoverLayout;
    private LowMemImageView coverImage;
    private EditText nameInput;
    private EditText descInput;
    private TextView saveButton;

    /**
     * Each flag is only ever set to true, so once one is set the save button stays enabled; after
     * a successful save they also choose which tracer events are reported.
     */
    private boolean avatarChanged = false;
    private boolean nameChanged = false;
    private boolean descChanged = false;

    /**
     * Null until the load result arrives with code 1; both saving and a successful avatar upload
     * check it first.
     */
    private GroupDetailBo groupDetail;

    /**
     * Uploads the cropped bitmap and reports the outcome through onAvatarResult.
     */
    private UploadAvatarPresenter avatarPresenter = null;

    // 1-name 2-avatar 3-description
    private String changedFields = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        groupId = getIntent().getStringExtra("gid");
        hostActivity = this;
        avatarPresenter = new UploadAvatarPresenter(hostActivity, this);
        cropParams = new CropParams(BloodEyeApplication.getInstance());
        backButton = (ImageView) findViewById(R.id.action_bar_back_btn);
        coverImage = (LowMemImageView) findViewById(R.id.edit_group_img);
        changeCoverLayout = (LinearLayout) findViewById(R.id.group_change_cover_layout);
        saveButton = (TextView) findViewById(R.id.group_edit_save);
        nameInput = (EditText) findViewById(R.id.edit_group_name);
        descInput = (EditText) findViewById(R.id.edit_group_desc);
        // Save starts disabled and is enabled only through updateSaveButton.
        saveButton.setClickable(false);
        saveButton.setEnabled(false);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        showLoading();

        // The load result is posted to uiHandler as what 2 with the result code in arg1, so views
        // are updated from the handler rather than the callback; the loading indicator is hidden
        // there.
        GroupPresenter.getInstance().getGroupInfo(groupId, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object resultData) {
                Message msg = Message.obtain();
                msg.obj = resultData;
                msg.what = 2;
                msg.arg1 = resultCode;
                uiHandler.sendMessage(msg);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back_btn:
                finish();
                break;
            // The dialog's own callback does nothing; the picked picture comes back through
            // onActivityResult and the crop callbacks.
            case R.id.edit_group_img:
                DialogUtils.createChangeHeadDialog(hostActivity, cropParams, new AsyncActionCallback() {
                    @Override
                    public void onResult(int resultCode, Object resultData) {
                    }
                }).show();
                break;
            case R.id.group_edit_save:
                // Newlines become spaces and both values are trimmed, so "  My\nGroup " is saved
                // as "My Group"; input made only of spaces or newlines counts as empty.
                String nameInputText = nameInput.getText().toString();
                String descInputText = descInput.getText().toString().replaceAll("\n", " ");

                nameInputText = nameInputText.replaceAll("\n", " ").trim();
                descInputText = descInputText.trim();

                // groupDetail stays null until a load succeeds, so saving before then only shows
                // the network toast.
                if (groupDetail == null) {
                    showToast(R.string.network_unstable);
                } else if (TextUtils.isEmpty(nameInputText)) {
                    showToast(R.string.input_groupname_empty);
                } else if (TextUtils.isEmpty(descInputText)) {
                    showToast(R.string.input_groupdesc_empty);
                } else {
                    showLoading();
                    // The new values are written into groupDetail before the request, so they stay
                    // there even if the save fails.
                    groupDetail.setGroupNickName(nameInputText);
                    groupDetail.mGroupDesc = descInputText;
                    // changedFields is sent as built, for example "1,3" after editing the name and
                    // then the description.
                    GroupPresenter.getInstance().updateGroupInfo(groupDetail, changedFields, new AsyncActionCallback() {
                        @Override
                        public void onResult(int resultCode, Object resultData) {
                            Message msg = Message.obtain();
                            msg.obj = resultData;
                            msg.what = 3;
                            msg.arg1 = resultCode;
                            uiHandler.sendMessage(msg);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Upload outcome from the presenter. On success the returned string becomes the group icon
     * before the UI is told. Any other result, or a success before the group info has loaded, is
     * passed on as arg1 2.
     */
    @Override
    public void onAvatarResult(int iResult, Object object) {
        if (uiHandler == null) {
            return;
        }
        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        if (iResult == 1 && groupDetail != null) {
            msg.arg1 = 1;
            String userAvatar = (String) object;
            groupDetail.setGroupIcon(userAvatar);
            uiHandler.sendMessage(msg);
        } else {
            msg.arg1 = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Dispatches on what: 1 is the avatar upload, 2 the group load and 3 the save; in all three,
     * arg1 1 means success.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideLoading();
                    if (msg.arg1 == 1) {
                        // Appends "2" only once, with a comma when the list is not empty, so ""
                        // becomes "2" and "1" becomes "1,2".
                        if (!changedFields.contains("2")) {
                            changedFields = changedFields.length() == 0 ? changedFields : changedFields + ",";
                            changedFields += "2";
                        }
                    } else {
                        SpannableStringBuilder err = ToastManager.buildErrorText("327684", "change image failed.");
                        showToast(err);
                    }
                    break;
                case 2:
                    hideLoading();
                    if (msg.arg1 == 1) {
                        groupDetail = (GroupDetailBo) msg.obj;
                        if (groupDetail != null) {
                            if (!TextUtils.isEmpty(groupDetail.mGroupUserInfo.icon)) {
                                coverImage.loadImageWithCallback(groupDetail.mGroupUserInfo.icon, R.drawable.fam_defaule_cover, null);
                            }
                            // The cover is sized as a square at full screen width.
                            ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
                            lp.width = DimenUtils.getScreenWidth();
                            lp.height = lp.width;
                            coverImage.setLayoutParams(lp);

                            // The texts are filled in before the watchers are added, so loading
                            // them does not mark a change; each watcher compares against the
                            // loaded value, with a limit of 20 characters for the name and 100 for
                            // the description.
                            descInput.setText(groupDetail.mGroupDesc);
                            nameInput.setText(groupDetail.mGroupUserInfo.userNickName);
                            nameInput.setSelection(nameInput.getText().length());
                            nameInput.addTextChangedListener(new MagicTextLengthWatcher(20, groupDetail.mGroupUserInfo.userNickName, 1));
                            descInput.addTextChangedListener(new MagicTextLengthWatcher(100, groupDetail.mGroupDesc, 2));
                        }
                    } else {
                        showToast(R.string.network_unstable);
                    }
                    break;
                case 3:
                    hideLoading();
                    // One shorts_fam008 event is reported per changed field, with field 3 for the
                    // description, 1 for the name and 2 for the picture, plus the current
                    // account's gender.
                    if (msg.arg1 == 1) {
                        if (descChanged) {
                            new BaseTracerImpl("shorts_fam008").set("field", 3).set("sex", AccountManager.getInstance().getCurrentAccount().gender).report();
                        }

                        if (nameChanged) {
                            new BaseTracerImpl("shorts_fam008").set("field", 1).set("sex", AccountManager.getInstance().getCurrentAccount().gender).report();
                        }

                        if (avatarChanged) {
                            new BaseTracerImpl("shorts_fam008").set("field", 2).set("sex", AccountManager.getInstance().getCurrentAccount().gender).report();
                        }

                        showToast(R.string.group_info_update_success);
                        Intent intent = new Intent();
                        // The edited group goes back to the caller under "group".
                        intent.putExtra("group", groupDetail);
                        GroupInfoEditActivity.this.setResult(RESULT_OK, intent);
                        finish();
                    } else if (msg.arg1 == 7) {
                        showToast(R.string.group_sensitive);
                    } else {
                        showToast(R.string.message_for_network_error);
                    }
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * Keeps one input within maxLength characters and records a change to the name (type 1) or the
     * description (type 2).
     */
    public class MagicTextLengthWatcher implements TextWatcher {

        private int maxLength;
        private int cursorPos = 0;
        private String orginalInputString;
        private int type;

        public MagicTextLengthWatcher(int maxLength, String orginalInput, int type) {
            this.type = type;
            // A negative limit is clamped to 0.
            if (maxLength >= 0) {
                this.maxLength = maxLength;
            } else {
                this.maxLength = 0;
            }
            orginalInputString = orginalInput;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Remembers where the cursor sits after the edit, so afterTextChanged removes the
            // newly entered characters first.
            cursorPos = start + count;
        }

        public void afterTextChanged(Editable s) {
            // drop characters before the cursor until the text fits the limit
            while (true) {
                // Each pass counts the characters. With a limit of 20, pasting 3 characters at the
                // end of 19 gives 22, and cursorPos is 22; passes delete positions 21 and 20,
                // leaving 20. Deletion also stops when cursorPos reaches 0.
                int len = s.length();
                int lines = 0;

                for (int i = 0; i < len; i++) {
                    s.charAt(i);
                    lines++;
                }

                if (lines > maxLength && cursorPos > 0) {
                    cursorPos--;
                    s.delete(cursorPos, cursorPos + 1);
                    continue;
                }
                break;
            }

            // The flags and the save button change only when the text differs from the loaded
            // value; typing the original back does not clear an earlier flag.
            if (null != orginalInputString && !orginalInputString.equals(s.toString())) {
                if (type == 1) {
                    nameChanged = true;
                } else if (type == 2) {
                    descChanged = true;
                }

                updateSaveButton();
            }
            // The field code is appended on every edit, including one that restores the original
            // text, and any type other than 1 records "3".
            if (type == 1) {
                if (!changedFields.contains("1")) {
                    changedFields = changedFields.length() == 0 ? changedFields : changedFields + ",";
                    changedFields += "1";
                }
            } else {
                if (!changedFields.contains("3")) {
                    changedFields = changedFields.length() == 0 ? changedFields : changedFields + ",";
                    changedFields += "3";
                }
            }
        }
    }

    @Override
    public void onAvatarUpdated() {
    }

    /**
     * Returns early, without showing or uploading, when cropParams.compress is set. Otherwise it behaves
     * like onCompressed.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        if (cropParams.compress) {
            return;
        }

        showCoverImage(uri);
    }

    @Override
    public void onCompressed(Uri uri) {
        showCoverImage(uri);
    }

    /**
     * Cancelling or failing a crop only shows a toast; the flags and the upload are untouched.
     */
    @Override
    public void onCancel() {
        Toast.makeText(BloodEyeApplication.getInstance(), "Crop canceled!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailed(String message) {
        Toast.makeText(BloodEyeApplication.getInstance(), "Crop failed: " + message, Toast.LENGTH_LONG).show();
    }

    /**
     * The crop library's intent is started for a result, so its outcome returns through
     * onActivityResult.
     */
    @Override
    public void handleIntent(Intent intent) {
        startActivityForResult(intent, 127);
    }

    /**
     * Shows the decoded bitmap at once and then uploads it; the loading indicator stays until
     * onAvatarResult's message reaches uiHandler.
     */
    private void showCoverImage(Uri uri) {
        showLoading();
        Bitmap bitmap = BitmapUtil.decodeUriAsBitmap(BloodEyeApplication.getInstance(), uri);
        coverImage.setImageBitmap(bitmap);
        coverImage.invalidate();
        avatarPresenter.uploadAvatarWithCallback(bitmap);
    }

    @Override
    public CropParams getCropParams() {
        return cropParams;
    }

    /**
     * Starts the editor for a result; on RESULT_OK the caller can read the edited group from the
     * "group" extra.
     */
    public static void start(Activity context, String groupId, int code) {
        Intent intent = new Intent();
        intent.setClass(context, GroupInfoEditActivity.class);
        intent.putExtra("gid", groupId);
        context.startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handed to CropHelper.handleResult, so cancelled picks change nothing.
        if (resultCode == Activity.RESULT_OK) {
            // A camera result is only handed on to CropHelper. A finished crop sets avatarChanged
            // and enables save before CropHelper delivers the image to onPhotoCropped or
            // onCompressed.
            if (requestCode == CropHelper.REQUEST_CAMERA) {
                CropHelper.handleResult(this, requestCode, resultCode, data);
            } else if (requestCode == CropHelper.REQUEST_CROP) {
                avatarChanged = true;
                updateSaveButton();
                CropHelper.handleResult(this, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only ever enables the button; nothing here disables it again.
     */
    private void updateSaveButton() {
        if (avatarChanged || descChanged || nameChanged) {
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            saveButton.setTextColor(getResources().getColor(R.color.ranking_list_home_tab_textcolor_selected));
        }
    }
}
