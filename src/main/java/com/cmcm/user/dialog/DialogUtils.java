/*
 * Builds ready-to-show Android dialogs for login, profile photo, email, messaging, blocking,
 * reporting, feed actions, group admin, permissions and profile selection. Each static factory
 * inflates a layout into a new Dialog, sizes its window as either a full-width bottom sheet or a
 * 288 dp centred card, and wires click listeners. Those listeners dismiss the dialog and pass the
 * choice to an AsyncActionCallback as a result code plus a payload. No factory calls show(), and
 * several return null when the activity is finishing or destroyed, so callers must null-check
 * before showing. ParamObject carries the head-photo source from the button handlers to the
 * dismiss listener, and ReportAsyncActionCallback lets the report dialog deliver the chosen
 * reason's text and tag together.
 */
package com.cmcm.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.FeedPresenter;
import com.cmcm.dynamic.presenter.FeedPresenter$6;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.ui.RegisterBottomButton;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.PermissionUtil;
import com.ixvatra.security.util.MyAlertDialog;

import java.util.List;

import org.hybridsquad.android.library.CompressImageUtils;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;

public class DialogUtils {
    /**
     * Level-type codes compared against levelType in createLevelWarningDialog; only TYPE_PRIMARY
     * is tested there, so TYPE_NONE, TYPE_SECONDARY, TYPE_TERTIARY and any other value all take
     * the same branch. The fields are read when the "more" button is clicked, not when the dialog
     * is built.
     */
    public static int TYPE_NONE = 0;
    public static int TYPE_PRIMARY = 1;
    public static int TYPE_SECONDARY = 2;
    public static int TYPE_TERTIARY = 3;

    /**
     * Returns a MyAlertDialog around the login-failed layout with errorInfo written into its
     * id_text view and a single ok-labelled button; the caller still has to show it.
     */
    public static Dialog createLoginFailedDialog(final Activity activity, String errorInfo) {
        final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.dialog_login_failed, null);

        builder.setView(view);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        // The only button is registered as the negative button, and its listener body takes no
        // action of its own.
        builder.setNegativeButton(R.string.ok, positiveListener);
        TextView errcodeInfoTxt = (TextView) view.findViewById(R.id.id_text);
        errcodeInfoTxt.setText(errorInfo);
        final Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Bottom sheet offering camera, gallery or cancel for a new profile picture. The button
     * handlers change the caller's CropParams in place (uri, enable, compress), so the caller's
     * later crop handling sees the new values. The callback is reached only through the dismiss
     * listener, which always passes result 1 and the ParamObject whose sourceKind records the
     * choice.
     */
    public static Dialog createChangeHeadDialog(final Activity activity, final CropParams params, final AsyncActionCallback callback) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_head);

        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height pins the dialog to the
        // bottom edge at full width; the edited attributes take effect only once setAttributes is
        // called. The other bottom-sheet factories below repeat this block.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // sourceKind starts at 3 so that a dismissal with no button pressed, such as back key or
        // touch outside, reports the same kind as pressing cancel.
        final ParamObject paramObject = new ParamObject();
        paramObject.sourceKind = 3;
        // Every exit path ends in dismiss, so this listener is the single place the callback
        // fires. Each button updates sourceKind before calling dismiss. For example, tapping take
        // photo sets sourceKind to 1, and the callback then receives onResult(1, paramObject) with
        // sourceKind 1.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callback.onResult(1, paramObject);
                // The extra tracer event is sent only when the hosting activity's local class name
                // equals this exact string.
                if (activity.getLocalClassName().equals("com.cmcm.cmlive.activity.VideoListActivity")) {
                    new BaseTracerImpl("shorts_40004").putInt("kid", paramObject.sourceKind).report();
                }
            }
        });
        dialog.findViewById(R.id.id_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new uri is generated on every tap. enable and compress are set before the
                // intent is built because buildCameraIntent receives params.
                params.uri = CropHelper.generateUri();
                params.enable = true;
                params.compress = CompressImageUtils.isCompressAvailable();
                // This is set before both the tracer call and dismiss, so the event and the
                // dismiss callback both carry kind 1.
                paramObject.sourceKind = 1;
                if (activity.getLocalClassName().equals("com.cmcm.user.account.EditAttribActivity")) {
                    new BaseTracerImpl("shorts_headp_editor").putInt("kid", paramObject.sourceKind).report();
                }
                Intent intent = CropHelper.buildCameraIntent(params);
                // A null intent means no camera intent could be built. The user gets a "try later"
                // toast posted through MainThreadHandler, and dismiss still runs afterwards, so
                // the callback reports kind 1 even though no camera was opened.
                if (null == intent) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.try_later), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The camera is launched through PermissionUtil with the camera permission set
                    // and request code 128; the activity's result handling has to match that code.
                    PermissionUtil.startActivityForResultWithPermissions(activity, intent,
                            PermissionUtil.cameraPermissions, 128);
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.id_local_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery path also generates a fresh uri and sets sourceKind to 2 before the
                // tracer event. As with the camera, enable and compress are set before
                // buildGalleryIntent receives params.
                params.uri = CropHelper.generateUri();
                paramObject.sourceKind = 2;
                if (activity.getLocalClassName().equals("com.cmcm.user.account.EditAttribActivity")) {
                    new BaseTracerImpl("shorts_headp_editor").putInt("kid", paramObject.sourceKind).report();
                }
                params.enable = true;
                params.compress = CompressImageUtils.isCompressAvailable();
                Intent intent = CropHelper.buildGalleryIntent(params);
                // The gallery is started with request code 127. If no intent is returned, nothing
                // is launched and no message appears, yet dismiss still sends kind 2 to the
                // callback.
                if (null != intent) {
                    activity.startActivityForResult(intent, 127);
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.id_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets kind 3 again even though it is the initial value, which keeps the
                // tracer event and callback at 3 if another button's handler changed it earlier.
                paramObject.sourceKind = 3;
                if (activity.getLocalClassName().equals("com.cmcm.user.account.EditAttribActivity")) {
                    new BaseTracerImpl("shorts_headp_editor").putInt("kid", paramObject.sourceKind).report();
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Centred 288 by 200 dp card showing the hint text and a success or failure icon chosen by
     * isSuccess. Returns null when the activity is null or finishing. The single OK button closes
     * the dialog and then finishes the activity, whatever the send result was.
     */
    public static Dialog createEmailResetPasswordDialog(@NonNull final Activity activity, String hint, boolean isSuccess) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // Theme 0 takes the default dialog theme; the window background is then replaced with the
        // drawable below.
        final Dialog dialog = new Dialog(activity, 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_email_reset_password);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        window.setBackgroundDrawableResource(R.drawable.bg_dialog_email_reset_password);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = DimenUtils.dpToPx(200);
        window.setAttributes(lp);

        TextView txtHint = (TextView) dialog.findViewById(R.id.txt_email_reset_password_hint);
        txtHint.setText(hint);

        ImageView imgStatus = (ImageView) dialog.findViewById(R.id.img_status);
        imgStatus.setImageResource(isSuccess ? R.drawable.ic_success_send_email : R.drawable.ic_failure_send_email);

        RegisterBottomButton btnOK = (RegisterBottomButton) dialog.findViewById(R.id.btn_ok_reset_password_email);
        btnOK.setBtnText(R.string.ok);

        final Dialog finalDialog = dialog;
        // The button dismisses first and then finishes the activity, so the dialog and the screen
        // that opened it both close in one tap.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        return dialog;
    }

    /**
     * Centred 288 by 154 dp card with a caller-supplied hint and button label. Only isFinishing is
     * checked, so a null activity is not handled here. The close icon only dismisses, while the
     * main button dismisses and then calls back.onResult(1, null) when back is non-null.
     */
    public static Dialog createEmailJumpDialog(@NonNull final Activity activity, String hint, String btnText, final AsyncActionCallback back) {
        if (activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_jump_between_login_and_signup);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.drawable.bg_dialog_email_reset_password);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = DimenUtils.dpToPx(154);
        window.setAttributes(lp);
        TextView txtHint = (TextView) dialog.findViewById(R.id.txt_email_jump_hint);
        txtHint.setText(hint);
        ImageView miClose = (ImageView) dialog.findViewById(R.id.mi_close);
        // Closing through the icon never reaches the callback, so the caller cannot tell it apart
        // from a back-key dismissal.
        miClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        RegisterBottomButton btnEmailJump = (RegisterBottomButton) dialog.findViewById(R.id.btn_email_jump);
        btnEmailJump.setBtnText(btnText);
        btnEmailJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (back != null) {
                    back.onResult(1, null);
                }
            }
        });
        return dialog;
    }

    public static Dialog createClearMessageDialog(@NonNull final Activity activity, final AsyncActionCallback callback) {
        // Returns null when the activity is finishing; otherwise it builds the same bottom-sheet
        // window as the other action sheets.
        if (activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_msg_clear);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        ((LinearLayout) dialog.findViewById(R.id.id_select_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming clear dismisses and then sends onResult(1, null) if a callback was
                // given. There is no tracer event on this path.
                if (dialog != null) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onResult(1, null);
                    }
                }
            }
        });
        ((LinearLayout) dialog.findViewById(R.id.id_clear_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel logs a tracer event with click 0 and never calls the callback; a back-key
                // dismissal does neither.
                dialog.dismiss();
                new BaseTracerImpl("shorts_clearm_cl").putInt("click", 0).report();
            }
        });
        return dialog;
    }

    /**
     * Block or unblock confirmation sheet. The unblock flag selects the tracer event names on
     * every path and, when true, relabels the confirm row. Confirming logs click 1 with kid and
     * then calls callback.onResult(1, null); cancel logs click 0 and skips the callback.
     */
    public static Dialog createBlockDialog(@NonNull final Activity activity, final int kid, final boolean unblock, final AsyncActionCallback callback) {
        if (activity.isFinishing()) {
            return null;
        }
        // The show event is logged while the dialog is being built, before any caller shows it, so
        // it is counted even if the dialog is never displayed.
        if (unblock) {
            new BaseTracerImpl("shorts_unblock_sh").putInt("kid", kid).report();
        } else {
            new BaseTracerImpl("shorts_block_sh").putInt("kid", kid).report();
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_msg_black);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        ((LinearLayout) dialog.findViewById(R.id.id_select_black)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    // The click event is logged after dismiss and before the callback, so it is
                    // recorded even if the callback throws.
                    if (unblock) {
                        new BaseTracerImpl("shorts_unblock_cl").putInt("kid", kid).putInt("click", 1).report();
                    } else {
                        new BaseTracerImpl("shorts_block_cl").putInt("kid", kid).putInt("click", 1).report();
                    }
                    if (callback != null) {
                        callback.onResult(1, null);
                    }
                }
            }
        });
        // Only unblock changes the confirm text; in block mode the layout's own label stays.
        if (unblock) {
            TextView tv = (TextView) dialog.findViewById(R.id.id_select_black_tv);
            tv.setText(R.string.remove_block_list);
        }

        ((LinearLayout) dialog.findViewById(R.id.id_black_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel logs the same event name as confirm but with click 0, which separates the
                // two outcomes in the tracer data.
                dialog.dismiss();
                if (unblock) {
                    new BaseTracerImpl("shorts_unblock_cl").putInt("kid", kid).putInt("click", 0).report();
                } else {
                    new BaseTracerImpl("shorts_block_cl").putInt("kid", kid).putInt("click", 0).report();
                }
            }
        });
        return dialog;
    }

    /**
     * Sheet listing report reasons. Returns null when the activity is null, finishing or
     * destroyed, and logs a show event with kid as soon as the content view is set. Each reason
     * view carries an Integer tag, and one shared listener reads the tag and the row text back to
     * report the choice.
     */
    public static Dialog createReportDialog(@NonNull final Activity activity, final int kid, boolean showInfringe, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_msg_report);

        new BaseTracerImpl("shorts_report_sh").putInt("kid", kid).report();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final TextView id_select_language = (TextView) dialog.findViewById(R.id.id_select_language);
        // The tags on the nine reason rows are 7, 1, 8, 2, 3, 4, 5, 6 and 9, so none equals the 0
        // that cancel sends in the same "Click" field. Tapping the spam row, for example, logs
        // Click 8 and passes tag 8 to onReportSelected.
        id_select_language.setTag(7);
        final TextView id_select_sex = (TextView) dialog.findViewById(R.id.id_select_sex);
        id_select_sex.setTag(1);
        final TextView id_select_spam = (TextView) dialog.findViewById(R.id.id_select_spam);
        id_select_spam.setTag(8);
        final TextView id_select_others = (TextView) dialog.findViewById(R.id.id_select_others);
        id_select_others.setTag(2);
        final TextView id_select_firearms = (TextView) dialog.findViewById(R.id.id_select_firearms);
        id_select_firearms.setTag(3);
        final TextView id_select_suicide = (TextView) dialog.findViewById(R.id.id_select_suicide);
        id_select_suicide.setTag(4);
        final TextView id_select_child_bullying = (TextView) dialog.findViewById(R.id.id_select_child_bullying);
        id_select_child_bullying.setTag(5);
        final TextView id_select_severe_violence = (TextView) dialog.findViewById(R.id.id_select_severe_violence);
        id_select_severe_violence.setTag(6);
        final TextView id_select_infringement = (TextView) dialog.findViewById(R.id.id_select_infringement);
        id_select_infringement.setTag(9);
        // The infringement row is hidden unless showInfringe is true. It also gets the listener
        // only in that case (see below), so a hidden row has no click handler.
        if (showInfringe) {
            id_select_infringement.setVisibility(View.VISIBLE);
        } else {
            id_select_infringement.setVisibility(View.GONE);
        }


        // Every view that gets this listener has an Integer tag set above, so the cast and
        // unboxing of getTag() succeed for each of them.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new BaseTracerImpl("shorts_report_cl").putInt("kid", kid).putInt("Click", ((Integer) view.getTag()).intValue()).report();
                if (callback != null) {
                    // A ReportAsyncActionCallback receives the row text and the tag through
                    // onReportSelected. Any other callback gets onResult(1, text), and the tag
                    // reaches it only through the tracer event.
                    if (callback instanceof ReportAsyncActionCallback) {
                        ((ReportAsyncActionCallback) callback).onReportSelected(((TextView) view).getText().toString(), (Integer) view.getTag());
                    } else {
                        callback.onResult(1, ((TextView) view).getText().toString());
                    }
                }
            }
        };
        id_select_language.setOnClickListener(listener);
        id_select_sex.setOnClickListener(listener);
        id_select_spam.setOnClickListener(listener);
        id_select_others.setOnClickListener(listener);
        id_select_firearms.setOnClickListener(listener);
        id_select_suicide.setOnClickListener(listener);
        id_select_child_bullying.setOnClickListener(listener);
        id_select_severe_violence.setOnClickListener(listener);
        if (showInfringe) {
            id_select_infringement.setOnClickListener(listener);
        }

        ((LinearLayout) dialog.findViewById(R.id.id_report_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel logs Click 0 and calls onResult(5, null). For a ReportAsyncActionCallback
                // this goes to the base onResult, which does nothing unless the subclass overrides
                // it.
                dialog.dismiss();
                new BaseTracerImpl("shorts_report_cl").putInt("kid", kid).putInt("Click", 0).report();
                if (callback != null) {
                    callback.onResult(5, null);
                }
            }
        });
        return dialog;
    }

    /**
     * Shares the dialog_anchor_chose layout with createAnchorChoseBlockDialog but shows only the
     * push row, relabelled as unfollow. The block row, its divider, the push-block separator and
     * the report row are all hidden. The listener passes the tapped row's tag as the payload of
     * onResult(1, tag), so only tag 3 can reach the callback from here.
     */
    public static Dialog createAnchorChoseDialog(Activity activity, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_anchor_chose);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        final LinearLayout layout_push = (LinearLayout) dialog.findViewById(R.id.id_anchor_push);
        final View view_push_block_line = dialog.findViewById(R.id.push_and_block_line);
        final TextView tv_push = (TextView) dialog.findViewById(R.id.id_anchor_push_text);
        // Row tags are 3 for push, 1 for block and 2 for report, and they are the values callers
        // receive. Both anchor dialogs use the same numbers.
        layout_push.setTag(3);
        layout_push.setVisibility(View.VISIBLE);
        view_push_block_line.setVisibility(View.GONE);
        layout_push.setTag(3);
        tv_push.setText(R.string.unfollow);
        final LinearLayout layout_block = (LinearLayout) dialog.findViewById(R.id.id_anchor_chose_block);
        layout_block.setTag(1);
        layout_block.setVisibility(View.GONE);
        View div = dialog.findViewById(R.id.v_id_anchor_chose_block_div);
        div.setVisibility(View.GONE);
        LinearLayout layout_repot = (LinearLayout) dialog.findViewById(R.id.id_anchor_chose_report);
        layout_repot.setTag(2);

        // The listener dismisses before calling back, so the callback runs after the sheet has
        // started closing. A null callback just closes it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(1, view.getTag());
                }
            }
        };

        layout_push.setOnClickListener(listener);
        layout_block.setOnClickListener(listener);
        layout_repot.setOnClickListener(listener);
        // The report row gets the listener but is then set to GONE, so it cannot be tapped.
        layout_repot.setVisibility(View.GONE);

        LinearLayout layout_cancel = (LinearLayout) dialog.findViewById(R.id.id_anchor_chose_cancel);
        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Variant of the anchor sheet that makes the block row and its divider visible. The push and
     * report rows keep whatever visibility the layout gives them. Taps return onResult(1, tag)
     * with tag 3, 1 or 2 as set below.
     */
    public static Dialog createAnchorChoseBlockDialog(Activity activity, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_anchor_chose);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        LinearLayout layout_push = (LinearLayout) dialog.findViewById(R.id.id_anchor_push);
        dialog.findViewById(R.id.push_and_block_line);
        dialog.findViewById(R.id.id_anchor_push_text);
        layout_push.setTag(3);
        LinearLayout layout_block = (LinearLayout) dialog.findViewById(R.id.id_anchor_chose_block);
        layout_block.setTag(1);
        // Making the divider visible together with the block row keeps the separator only where
        // the block option is shown.
        layout_block.setVisibility(View.VISIBLE);
        View div = dialog.findViewById(R.id.v_id_anchor_chose_block_div);
        div.setVisibility(View.VISIBLE);
        LinearLayout layout_repot = (LinearLayout) dialog.findViewById(R.id.id_anchor_chose_report);
        layout_repot.setTag(2);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(1, view.getTag());
                }
            }
        };

        layout_push.setOnClickListener(listener);
        layout_block.setOnClickListener(listener);
        layout_repot.setOnClickListener(listener);

        LinearLayout layout_cancel = (LinearLayout) dialog.findViewById(R.id.id_anchor_chose_cancel);
        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }


    /**
     * Two-option bottom sheet: mark read or cancel. One listener dispatches on the tapped view's
     * id.
     */
    public static Dialog createMessageMenuDialog(@NonNull Activity activity, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_menu);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mark read calls the callback before dismissing, without a null check, so callers
                // must pass a non-null callback. Cancel only dismisses.
                switch (v.getId()) {
                    case R.id.layout_mark_read:
                        callback.onResult(1, null);
                        dialog.dismiss();
                        break;
                    case R.id.layout_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        };
        View layoutRead = dialog.findViewById(R.id.layout_mark_read);
        View layoutCancel = dialog.findViewById(R.id.layout_cancel);
        layoutRead.setOnClickListener(listener);
        layoutCancel.setOnClickListener(listener);
        return dialog;
    }

    /**
     * Centred 288 dp warning that explains the messaging level requirement. type 19 selects the
     * message about another user, which names nick; any other type selects the message about the
     * user's own level. OK and the close icon dismiss the dialog. "More" opens LevelActivity and
     * leaves the dialog open.
     */
    public static Dialog createLevelWarningDialog(@NonNull final Activity activity, final int type, final String nick, final int levelType) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The inbox level from cloud config is read once at build time and turned into a string
        // for the format arguments. A config value of 10, for example, produces "10" in the text.
        String levelStr = String.valueOf(CloudConfigDefine.getInboxLevel());

        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_warning);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        View ok = dialog.findViewById(R.id.dialog_warning_ok);
        View close = dialog.findViewById(R.id.img_dismiss);
        View more = dialog.findViewById(R.id.dialog_warning_more);
        TextView text = (TextView) dialog.findViewById(R.id.text_warning);
        if (type == 19) {
            text.setText(activity.getString(R.string.other_level_unable_to_message, nick, levelStr));
        } else {
            text.setText(activity.getString(R.string.level_unable_to_message, levelStr));
        }

        // The local byte named type shadows the method's type parameter; it is the launch code for
        // LevelActivity. levelType equal to TYPE_PRIMARY (1) gives 5, and any other value gives 4,
        // so TYPE_SECONDARY (2) opens with 4.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity context;
                byte type;
                if (levelType == TYPE_PRIMARY) {
                    context = activity;
                    type = 5;
                } else {
                    context = activity;
                    type = 4;
                }
                LevelActivity.start(context, type);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Centred hint shown after an admin change. isSetAdmin true shows the title and the "set"
     * description; false hides the title and shows the "cancel" tip. Confirm only dismisses. There
     * is no finishing check, so the activity must still be valid.
     */
    public static Dialog createAdminHintDialog(final Activity activity, boolean isSetAdmin) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_admin_hint);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(R.id.admin_hint_title);
        TextView desc = (TextView) dialog.findViewById(R.id.admin_hint_desc);
        TextView confirm = (TextView) dialog.findViewById(R.id.admin_hint_ok);
        int descId;
        // descId is assigned in both branches, so desc always receives one of the two strings.
        if (isSetAdmin) {
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.admin_set_dialog_tip_title);
            descId = R.string.admin_set_dialog_tip_desc;
        } else {
            title.setVisibility(View.GONE);
            descId = R.string.admin_cancel_dialog_tip;
        }
        desc.setText(descId);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Centred 288 dp notice whose text comes entirely from its layout; the confirm button only
     * dismisses.
     */
    public static Dialog createAdminFullDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_admin_full);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        TextView confirm = (TextView) dialog.findViewById(R.id.admin_btn_ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Centred notice showing the caller's tips text. Because it is not cancelable, the back key
     * does not close it, and the button is the only exit. That button dismisses the dialog and
     * finishes the activity.
     */
    public static Dialog createFamilyFrozenDialog(final Activity activity, String tips) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_family_frezen);
        // setCancelable(false) is what forces the user through the button and therefore through
        // activity.finish().
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        TextView confirm = (TextView) dialog.findViewById(R.id.admin_btn_ok);
        TextView tv_tips = (TextView) dialog.findViewById(R.id.tv_tips);
        tv_tips.setText(tips);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        return dialog;
    }

    /**
     * Group member action sheet. type 1 hides the manage-admin row; groupType 1 labels that row as
     * unset admin, and any other value labels it as set admin. Manage sends onResult(1, 1), delete
     * sends onResult(1, 2), and each calls the callback before dismissing, with no null check.
     */
    public static Dialog createGroupMemberDialog(@NonNull Activity activity, final int type, int groupType, final AsyncActionCallback callback) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_group_member);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView manageAdmin = (TextView) dialog.findViewById(R.id.manage_admin);
        TextView deleteAdmin = (TextView) dialog.findViewById(R.id.manage_delete);
        LinearLayout cancel = (LinearLayout) dialog.findViewById(R.id.manage_cancel);

        if (type == 1) {
            manageAdmin.setVisibility(View.GONE);
        }

        // The label is set even when type 1 hides the row, so the text is ready if the visibility
        // changes later.
        int tip = groupType == 1 ? R.string.group_unset_admin : R.string.group_set_admin;
        manageAdmin.setText(tip);

        manageAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(1, 1);
                dialog.dismiss();
            }
        });

        deleteAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(1, 2);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returns null when the activity is null, finishing or destroyed. The report row dismisses and
     * then calls callback.onResult(1, null); the cancel row only dismisses.
     * createDeleteConfirmDialog reuses this layout.
     */
    public static Dialog createReportTipDialog(@NonNull Activity activity, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_report_tip);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // The switch covers only the two ids wired below, so any other view reaching it would do
        // nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cancel_tv:
                        dialog.dismiss();
                        break;
                    case R.id.report_tv:
                        dialog.dismiss();
                        callback.onResult(1, null);
                        break;
                }
            }
        };
        dialog.findViewById(R.id.cancel_tv).setOnClickListener(listener);
        dialog.findViewById(R.id.report_tv).setOnClickListener(listener);
        return dialog;
    }


    /**
     * Feed "more" sheet. muted shows the battle row, which forwards to battleListener. showOpen
     * shows the open row, which makes a network request. deleted chooses between the delete row
     * and the report row, so exactly one of the two is wired. Only rows that got moreListener
     * respond to taps.
     */
    public static Dialog createMoreDialog(@NonNull Activity activity, boolean muted, boolean deleted, boolean showOpen,
                                          final FeedBO feed, View.OnClickListener battleListener,
                                          final AsyncActionCallback callback, final AsyncActionCallback openCallback) {
        // Unlike several other factories, there is no null check on activity here, so a null
        // activity fails on this call.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_more);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // The resource id is passed to deleteFeed only for REPLAY feeds; every other feed type
        // sends an empty string.
        String id = (feed.type == FeedBO.FeedType.REPLAY) ? feed.resourceId : "";
        final View openView = dialog.findViewById(R.id.more_open);

        // callback serves both delete and report. Because deleted wires only one of those rows, a
        // given dialog sends the callback either deleteFeed's results or the report signal, never
        // both.
        View.OnClickListener moreListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.more_battle:
                        battleListener.onClick(view);
                        dialog.dismiss();
                        break;
                    // The result from deleteFeed is forwarded to the callback unchanged. This
                    // branch does not dismiss the dialog.
                    case R.id.more_delete:
                        FeedPresenter.getInstance().deleteFeed(feed.feedId, id, new AsyncActionCallback() {
                            @Override
                            public void onResult(int result, Object object) {
                                callback.onResult(result, object);
                            }
                        });
                        break;
                    // Open sends an openFeedMsg for feed.resourceId through HttpManager. The
                    // response is routed through a FeedPresenter callback wrapper into openResult.
                    // The dialog stays up while the request is in flight.
                    case R.id.more_open:
                        FeedPresenter presenter = FeedPresenter.getInstance();
                        AsyncActionCallback openResult = new AsyncActionCallback() {
                            @Override
                            public void onResult(final int result, Object object) {
                                // Posting to the main looper runs the dialog and view changes on
                                // the UI thread, whatever thread delivers the request result.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On result 1 the sheet closes, the open row is hidden,
                                        // the caller's FeedBO has mPermissionType set to 0, and
                                        // openCallback gets 1. Any other result keeps the row
                                        // visible and sends 2 without dismissing, so the user can
                                        // retry.
                                        if (result == 1) {
                                            dialog.dismiss();
                                            openView.setVisibility(View.GONE);
                                            feed.mPermissionType = 0;
                                            openCallback.onResult(1, null);
                                        } else {
                                            openView.setVisibility(View.VISIBLE);
                                            openCallback.onResult(2, null);
                                        }
                                    }
                                });

                            }
                        };
                        FeedMessage.openFeedMsg msg = new FeedMessage.openFeedMsg(feed.resourceId,
                                new FeedPresenter$6(presenter, openResult));
                        HttpManager.getInstance().add(msg);
                        break;
                    // Report dismisses first and then calls callback.onResult(1, null). It is
                    // reachable only when deleted is false.
                    case R.id.more_report:
                        dialog.dismiss();
                        callback.onResult(1, null);
                        break;
                }

            }
        };
        View battleView = dialog.findViewById(R.id.more_battle);
        if (muted) {
            battleView.setVisibility(View.VISIBLE);
            battleView.setOnClickListener(moreListener);
        } else {
            battleView.setVisibility(View.GONE);
        }
        if (showOpen) {
            openView.setVisibility(View.VISIBLE);
            openView.setOnClickListener(moreListener);
        } else {
            openView.setVisibility(View.GONE);
        }
        // Only the chosen row is made visible here, so the other row keeps its layout visibility
        // and has no listener.
        if (deleted) {
            View deleteView = dialog.findViewById(R.id.more_delete);
            deleteView.setOnClickListener(moreListener);
            deleteView.setVisibility(View.VISIBLE);
        } else {
            View reportView = dialog.findViewById(R.id.more_report);
            reportView.setVisibility(View.VISIBLE);
            reportView.setOnClickListener(moreListener);
        }
        return dialog;
    }

    /**
     * Delete confirmation that reuses the report-tip layout. The report_tv row is relabelled with
     * the delete text and coloured from viewfinder_laser. Returns null when the activity is
     * finishing or destroyed. Confirm dismisses and then calls callback.onResult(1, null); cancel
     * only dismisses.
     */
    public static Dialog createDeleteConfirmDialog(@NonNull Activity activity, final AsyncActionCallback callback) {
        if (activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_report_tip);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cancel_tv:
                        dialog.dismiss();
                        break;
                    case R.id.report_tv:
                        dialog.dismiss();
                        callback.onResult(1, null);
                        break;
                }
            }
        };
        dialog.findViewById(R.id.cancel_tv).setOnClickListener(listener);
        // Relabelling happens after the listener is attached; the listener switches on the view
        // id, not the text, so the order does not matter.
        TextView tv = (TextView) dialog.findViewById(R.id.report_tv);
        tv.setOnClickListener(listener);
        tv.setText(activity.getString(R.string.short_compile_del));
        tv.setTextColor(activity.getResources().getColor(R.color.viewfinder_laser));
        return dialog;
    }

    /**
     * Reuses the frozen-family layout, filled with the fixed comment_block_failed text. The dialog
     * is not cancelable, so its button is the only exit. That button dismisses and then calls
     * callback.onResult(1, null), which requires a non-null callback.
     */
    public static Dialog createCommentBlockFailedDialog(final Activity activity, final AsyncActionCallback callback) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_family_frezen);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        TextView confirm = (TextView) dialog.findViewById(R.id.admin_btn_ok);
        TextView tv_tips = (TextView) dialog.findViewById(R.id.tv_tips);
        tv_tips.setText(R.string.comment_block_failed);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onResult(1, null);
            }
        });
        return dialog;
    }


    /**
     * Centred dialog shown after a permission refusal. It cannot be closed by touching outside or
     * by the back key. The description lists the permission group labels for perm. Both the
     * settings and retry buttons dismiss and open app settings with permCode. Cancel dismisses and
     * finishes the activity only when backToLauncher is true.
     */
    public static Dialog createPermissionDeniedDialog(final Activity activity, String perm[], final boolean backToLauncher, final int permCode) {
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_permission_denied);
        // Turning off both outside-touch and back-key cancellation forces a choice among the three
        // buttons, so a dismissal is never silent.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.x = 0;
        lp.y = 0;
        lp.width = DimenUtils.dpToPx(288);
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView desc = (TextView) dialog.findViewById(R.id.permission_desc);
        TextView btnSetting = (TextView) dialog.findViewById(R.id.permission_btn_setting);
        dialog.findViewById(R.id.permission_btn_layout);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.permission_btn_cancel);
        TextView btnRetry = (TextView) dialog.findViewById(R.id.permission_btn_retry);

        // The description string is resolved from the application's Resources rather than the
        // activity's.
        Resources res = BloodEyeApplication.getInstance().getResources();

        desc.setText(res.getString(R.string.permission_denied_desc, PermissionUtil.getPermissionGroupLabels(perm)));

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PermissionUtil.openAppSettings(activity, permCode);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (backToLauncher) {
                    activity.finish();
                }
            }
        });

        // Retry does exactly what settings does, opening app settings with the same permCode, so
        // the caller's result handling cannot tell them apart.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PermissionUtil.openAppSettings(activity, permCode);
            }
        });

        return dialog;
    }

    /**
     * Gender picker sheet. The payload strings are "0" for female, "1" for male and "-1" for
     * secret. The dismiss row closes the sheet without calling the callback. The callback is
     * called before dismiss with no null check.
     */
    public static Dialog createGenderSelectDialog(Activity activity, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gender_select);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Known ids break out of the switch and fall through to dismiss;
                // gender_select_dismiss breaks straight away, so it only closes the sheet.
                switch (v.getId()) {
                    case R.id.gender_select_dismiss:
                        break;
                    case R.id.gender_select_female:
                        callback.onResult(1, "0");
                        break;
                    case R.id.gender_select_male:
                        callback.onResult(1, "1");
                        break;
                    case R.id.gender_select_secret:
                        callback.onResult(1, "-1");
                        break;
                    // Only the four views registered below carry this listener, so each tap lands
                    // in a named case; an unknown id would return without dismissing.
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.gender_select_dismiss).setOnClickListener(listener);
        dialog.findViewById(R.id.gender_select_secret).setOnClickListener(listener);
        dialog.findViewById(R.id.gender_select_male).setOnClickListener(listener);
        dialog.findViewById(R.id.gender_select_female).setOnClickListener(listener);

        return dialog;
    }

    /**
     * Two-button sheet. Update calls callback.onResult(1, 1) and then dismisses; the dismiss row
     * just closes.
     */
    public static Dialog createFbUpdateDialog(Activity activity, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fb_update);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.fb_dismiss:
                        break;
                    case R.id.fb_update:
                        callback.onResult(1, 1);
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.fb_dismiss).setOnClickListener(listener);
        dialog.findViewById(R.id.fb_update).setOnClickListener(listener);

        return dialog;
    }

    /**
     * Selection sheet with up to three rows filled from list. Rows past list.size() are hidden, so
     * only rows with a matching element can be tapped. For example, a two-item list fills rows one
     * and two with list.get(0) and list.get(1) and hides row three. Items past index 2 are never
     * shown. list must be non-null because size() is called on it.
     */
    public static Dialog createWorkSelectDialog(Activity activity, List<String> list, final AsyncActionCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.PhoneEmailDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_work_select);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Result 1 carries the chosen string, or "" for none. Result 2 with "" signals update.
        // Dismiss needs no callback, and every other path calls it without a null check.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.select_dismiss:
                        break;
                    case R.id.layout_select_one:
                        // The list is read when the row is tapped, not copied at build time, so
                        // changes made to it after creation alter the returned value. The
                        // visibility checks below only ever compare against the size at build
                        // time.
                        callback.onResult(1, list.get(0));
                        break;
                    case R.id.layout_select_second:
                        callback.onResult(1, list.get(1));
                        break;
                    case R.id.layout_select_third:
                        callback.onResult(1, list.get(2));
                        break;
                    case R.id.layout_select_none:
                        callback.onResult(1, "");
                        break;
                    case R.id.layout_select_update:
                        callback.onResult(2, "");
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.select_dismiss).setOnClickListener(listener);

        View layoutOne = dialog.findViewById(R.id.layout_select_one);
        layoutOne.setOnClickListener(listener);
        View layoutSecond = dialog.findViewById(R.id.layout_select_second);
        layoutSecond.setOnClickListener(listener);
        View layoutThird = dialog.findViewById(R.id.layout_select_third);
        layoutThird.setOnClickListener(listener);
        dialog.findViewById(R.id.layout_select_none).setOnClickListener(listener);
        dialog.findViewById(R.id.layout_select_update).setOnClickListener(listener);

        TextView tvOne = (TextView) dialog.findViewById(R.id.tv_select_one);
        // Hiding a row removes it from touch handling, which keeps each list.get call in the
        // listener within the size observed here.
        if (list.size() > 0) {
            tvOne.setText(list.get(0));
        } else {
            layoutOne.setVisibility(View.GONE);
        }
        TextView tvSecond = (TextView) dialog.findViewById(R.id.tv_select_second);
        if (list.size() > 1) {
            tvSecond.setText(list.get(1));
        } else {
            layoutSecond.setVisibility(View.GONE);
        }
        TextView tvThird = (TextView) dialog.findViewById(R.id.tv_select_third);
        if (list.size() > 2) {
            tvThird.setText(list.get(2));
        } else {
            layoutThird.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * Mutable holder for the photo source. The anonymous listeners in createChangeHeadDialog
     * capture the final reference and change sourceKind through it.
     */
    public static class ParamObject {

        /**
         * 1 is camera, 2 is gallery and 3 is cancel or dismissal without a choice; it starts at 0
         * until createChangeHeadDialog sets it to 3.
         */
        public int sourceKind;
    }

    /**
     * Callback type recognised by createReportDialog. Reason clicks call onReportSelected instead
     * of onResult, and this onResult is empty by default, so the cancel code 5 is dropped unless a
     * subclass overrides it.
     */
    public static abstract class ReportAsyncActionCallback implements AsyncActionCallback {
        @Override
        public void onResult(int returnVal, Object obj) {
        }

        /**
         * obj receives the tapped row's text as a String, and type receives that row's Integer tag
         * (1 to 9).
         */
        public abstract void onReportSelected(Object obj, int type);
    }

    public interface TakePhotoListener {
    }
}
