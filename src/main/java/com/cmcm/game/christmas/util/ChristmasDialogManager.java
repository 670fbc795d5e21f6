/*
 * Coordinates the award, result and guide dialogs for one screen. Two exclusive locks ensure that
 * award-type dialogs and guide dialogs each show only while their lock can be taken. Reward
 * messages pass through handleRewardContent to showAwardDialog. When an award or cupid dialog
 * resolves with a click type other than 1, onResolve opens a result dialog holding that dialog's
 * RewardResult. onResolve also releases the lock that matches the resolved dialog. destroy sets a
 * flag that blocks new dialogs and then dismisses the ones showing.
 */
package com.cmcm.game.christmas.util;

import android.content.Context;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.game.christmas.dialog.ChristmasAwardDialog;
import com.cmcm.game.christmas.dialog.ChristmasDialog;
import com.cmcm.game.christmas.dialog.ChristmasGuideDialog;
import com.cmcm.game.christmas.dialog.ChristmasResultDialog;
import com.cmcm.game.christmas.dialog.CupidAnimDialog;
import com.cmcm.game.christmas.message.TempletGrabRewardMessage;
import com.cmcm.game.christmas.message.TempletRewardMsgContent;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

/**
 * 管理Dialog的显示
 */
public class ChristmasDialogManager implements com.cmcm.game.christmas.dialog.OnResolveListener {

    private Context context;
    private boolean isAnchor;
    private boolean destroyed;
    private OnResolveListener resolveListener;
    private ServiceConfigManager serviceConfig;

    private ExclusiveDialogBaseManager.ExclusiveDialogLock awardLock;
    private ExclusiveDialogBaseManager.ExclusiveDialogLock guideLock;
    private ChristmasDialog<TempletGrabRewardMessage.RewardResult> awardDialog;     //展示奖励的dialog
    private ChristmasDialog<TempletGrabRewardMessage.RewardResult> rewardDialog;
    private ChristmasDialog<TempletGrabRewardMessage.RewardResult> resultDialog;    //展示结果的dialog
    private ChristmasDialog<Boolean> guideDialog;                                   //展示引导的dialog
    private CupidAnimDialog cupidDialog;

    public ChristmasDialogManager(Context context, boolean isAnchor,
                                  ExclusiveDialogBaseManager.ExclusiveDialogLock guideLock,
                                  ExclusiveDialogBaseManager.ExclusiveDialogLock awardLock) {
        this.context = context;
        this.isAnchor = isAnchor;
        this.serviceConfig = ServiceConfigManager.getInstance(context);
        this.guideLock = guideLock;
        this.awardLock = awardLock;
    }

    /**
     * Only types 1 to 3 are handled. The guide check uses type + 1: type 2 checks guide step 3,
     * while type 3 checks step 4, which canShowGuide rejects. So type 3 always shows at once.
     * Types 1 and 2 wait 800 ms when no guide is showing and a guide is still due.
     */
    public final void handleRewardContent(final TempletRewardMsgContent content, final String idx, String key) {
        switch (content.getType()) {
            case 1:
            case 2:
            case 3:
                //未显示引导 并且需要显示时 延迟处理
                if ((guideDialog == null || !guideDialog.isShowing()) && canShowGuide(content.getType() + 1, key)) {
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAwardDialog(content, idx);
                        }
                    }, 800L);
                    return;
                }

                showAwardDialog(content, idx);

                break;
            default:
                break;
        }
    }

    /**
     * A null lock counts as a failure, so without a lock no dialog of that kind is shown.
     */
    private boolean acquireLock(ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        return lock != null && lock.tryLock(this);
    }

    private void releaseLock(ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        if (lock != null) {
            lock.unlock(this);
        }
    }

    private void showAwardDialog(TempletRewardMsgContent content, String idx) {
        if (destroyed || context == null) {
            return;
        }

        // A non-empty idx is required, and the award dialog is built with it.
        if (content == null || TextUtils.isEmpty(idx)) {
            return;
        }

        //级别控制
        if (!acquireLock(awardLock)) {
            return;
        }

        if (awardDialog != null && awardDialog.isShowing()) {
            awardDialog.dismiss();
            // The listener is detached so the replaced dialog stops reporting to this manager.
            awardDialog.setOnResolveListener(null);
        }

        awardDialog = new ChristmasAwardDialog(context, content, idx, isAnchor);
        awardDialog.setOnResolveListener(this);
        awardDialog.show();
    }

    public final void showGuideDialog(int type, String startTime) {
        if (destroyed || context == null) {
            return;
        }

        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
            guideDialog.setOnResolveListener(null);
        }

        resolveListener = null;

        // Any showing guide has already been dismissed by this point, even when no new guide
        // follows.
        if (!canShowGuide(type, startTime)) {
            return;
        }

        if (!acquireLock(guideLock)) {
            return;
        }

        guideDialog = new ChristmasGuideDialog(context, isAnchor, type, startTime);
        guideDialog.setOnResolveListener(this);
        guideDialog.show();
    }

    /**
     * Accepts types 1 to 3 only, and only while the stored value for this uid, role and start time
     * is below type. For example, a stored 1 allows type 2 but rejects type 1.
     */
    public final boolean canShowGuide(int type, String startTime) {
        return type > 0 && type <= 3 &&
                serviceConfig != null && serviceConfig.getKeyedInt(
                AccountManager.getInstance().getUid(), isAnchor, startTime) < type;
    }

    public final void destroy() {
        destroyed = true;
        dismissAll();
    }

    /**
     * References are cleared only for dialogs that are showing, and no lock is touched here.
     */
    public final void dismissAll() {
        if (awardDialog != null && awardDialog.isShowing()) {
            awardDialog.dismiss();
            awardDialog = null;
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
            rewardDialog = null;
        }
        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
            guideDialog = null;
        }
        if (cupidDialog != null && cupidDialog.isShowing()) {
            cupidDialog.dismiss();
            cupidDialog = null;
        }
    }

    /**
     * Cupid, award and result dialogs release the award lock, and the guide dialog releases the
     * guide lock.
     */
    @Override
    public final void onResolve(ChristmasDialog dialog) {
        //回调释放锁
        if (dialog instanceof CupidAnimDialog || dialog instanceof ChristmasAwardDialog ||
                dialog instanceof ChristmasResultDialog) {
            releaseLock(awardLock);
        } else if (dialog instanceof ChristmasGuideDialog) {
            releaseLock(guideLock);
        }

        if (dialog.getClickType() != 1
                && (dialog instanceof ChristmasAwardDialog || dialog instanceof CupidAnimDialog)) {
            //awardDialog点击 显示resultDialog
            TempletGrabRewardMessage.RewardResult result = ((ChristmasDialog<TempletGrabRewardMessage.RewardResult>)dialog).getResult();
            if (!destroyed && context != null) {
                // The award lock just released is taken again, so the result dialog holds it until
                // its own onResolve.
                if (acquireLock(awardLock)) {
                    if (resultDialog != null && resultDialog.isShowing()) {
                        resultDialog.dismiss();
                        resultDialog.setOnResolveListener(null);
                    }

                    resultDialog = new ChristmasResultDialog(result, context);
                    resultDialog.setOnResolveListener(this);
                    resultDialog.show();
                }
            }

            // awardDialog is cleared even when the result dialog could not be shown.
            awardDialog = null;
        }
    }

    public interface OnResolveListener {
    }

}
