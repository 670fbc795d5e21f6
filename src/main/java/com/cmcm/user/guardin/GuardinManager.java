/*
 * Holds the guard state for one host, loads it from the server and shows it in a GuardInfoDialog
 * that is guarded by an exclusive dialog lock. loadGuardInfo queues a GuardinInfoMessage from the
 * main thread. When the result is 1, it stores the bean in guardInfo on the main thread, stamps
 * lastUpdateTime and pushes it to the listener and to any open dialog. showGuardDialog replaces
 * any open dialog and shows a new one only for an Activity context that wins the lock, and the
 * dialog's onDismissed releases the lock. guardInfo, videoId and infoDialog are also read and
 * written by the guard-notice Runnable, and lastShowTimes is static and shared by every instance.
 */
package com.cmcm.user.guardin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.HashMap;

public class GuardinManager {
    /**
     * This map is static, so the show throttle times carry over between managers, and nothing here
     * clears it.
     */
    public static HashMap<String, Long> lastShowTimes = new HashMap<>();
    /**
     * guardInfo stays null until a load succeeds or a guard notice arrives, and the same object is
     * passed to the listener and the dialog.
     */
    public GuardinInfoMessage.GuardInfoBean guardInfo;
    public GuardinInterface listener;
    GuardInfoDialog infoDialog;
    String hostId;
    int price;
    String videoId;

    ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveLock;
    // 0 = idle, 1 = loading, 2 = loaded
    private int loadState = 0;

    public interface GuardinInterface {
        void onGuardInfoUpdated(GuardinInfoMessage.GuardInfoBean guardInfoBean);

        void onGuardMessage(GuardinMsgContent guardinMsgContent);

        void onGuardMessageShown(GuardinMsgContent guardinMsgContent);

        void onGuardError(String uid);

        void onGuardDialogClosed();
    }

    public GuardinManager(String hostId, int price) {
        // This constructor gives each manager a new lock, while the three-argument form lets
        // callers pass a lock shared with others.
        this(hostId, price, new ExclusiveDialogBaseManager.ExclusiveDialogLock());
    }

    public GuardinManager(String hostId, int price, ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveLock) {
        this.hostId = hostId;
        this.price = price;
        this.exclusiveLock = exclusiveLock;
        this.loadState = 0;
    }

    private boolean checkExclusiveLock() {
        // With a null lock the dialog is never shown; otherwise tryLock decides, keyed by this
        // manager.
        return this.exclusiveLock != null && this.exclusiveLock.tryLock(this);
    }

    public final void loadGuardInfo(String videoId) {
        // Only a load in flight (state 1) blocks a new one, so after success (2) or failure (0)
        // the info can be loaded again. An empty hostId skips the request.
        if (this.loadState == 1 || TextUtils.isEmpty(this.hostId)) {
            return;
        }
        this.loadState = 1;
        // A null videoId is stored and sent as an empty string.
        if (videoId == null) {
            videoId = "";
        }
        this.videoId = videoId;
        final GuardinInfoMessage infoMessage = new GuardinInfoMessage(this.hostId, videoId, new AsyncActionCallback() {
            @Override // com.cmcm.user.account.AsyncActionCallback
            public final void onResult(int result, final Object resultObject) {
                // Any result other than 1 with a GuardInfoBean resets loadState to 0 so a later
                // call can retry.
                if (result == 1 && resultObject != null && (resultObject instanceof GuardinInfoMessage.GuardInfoBean)) {
                    // loadState is set on the callback's thread, while guardInfo is assigned
                    // afterwards on the main thread.
                    GuardinManager.this.loadState = 2;
                    MainThreadHandler.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            GuardinManager.this.guardInfo = (GuardinInfoMessage.GuardInfoBean) resultObject;
                            // The load time is stamped on arrival because parsing leaves it at 0.
                            GuardinManager.this.guardInfo.lastUpdateTime = System.currentTimeMillis();
                            if (GuardinManager.this.listener != null) {
                                GuardinManager.this.listener.onGuardInfoUpdated(GuardinManager.this.guardInfo);
                            }
                            if (GuardinManager.this.infoDialog != null && GuardinManager.this.infoDialog.isShowing()) {
                                GuardinManager.this.infoDialog.setData(GuardinManager.this.guardInfo, GuardinManager.this.hostId, GuardinManager.this.videoId, GuardinManager.this.price);
                            }
                        }
                    });
                    return;
                }
                GuardinManager.this.loadState = 0;
            }
        });
        // The request is added to HttpManager from a posted main-thread task, not directly inside
        // loadGuardInfo.
        MainThreadHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                HttpManager.getInstance().add(infoMessage);
            }
        });
    }

    public final void showGuardDialog(Context context, String videoId) {
        if (videoId == null) {
            videoId = "";
        }
        this.videoId = videoId;
        // Any open dialog is dismissed before the context check, so even a null context still
        // closes it.
        if (this.infoDialog != null) {
            this.infoDialog.dismiss();
            this.infoDialog = null;
        }
        if (context == null) {
            return;
        }
        // A non-Activity context or a lost lock leaves infoDialog null.
        if ((context instanceof Activity) && checkExclusiveLock()) {
            this.infoDialog = GuardInfoDialog.createAndShow(context);
            // Dialog events are forwarded to this manager's listener: a buy request reports
            // onGuardDialogClosed, a guard change reports onGuardInfoUpdated, and a selected user
            // reports onGuardError with that uid.
            this.infoDialog.listener = new GuardInfoDialog.GuardDialogInterface() {
                @Override // com.cmcm.user.guardin.GuardInfoDialog.GuardDialogInterface
                public final void onBuyRequested() {
                    if (GuardinManager.this.listener != null) {
                        GuardinManager.this.listener.onGuardDialogClosed();
                    }
                }

                @Override // com.cmcm.user.guardin.GuardInfoDialog.GuardDialogInterface
                public final void onGuardChanged(GuardinInfoMessage.GuardInfoBean newGuardInfo) {
                    if (GuardinManager.this.listener != null) {
                        GuardinManager.this.listener.onGuardInfoUpdated(newGuardInfo);
                    }
                }

                @Override // com.cmcm.user.guardin.GuardInfoDialog.GuardDialogInterface
                public final void onUserSelected(String uid) {
                    if (GuardinManager.this.listener != null) {
                        GuardinManager.this.listener.onGuardError(uid);
                    }
                }

                @Override // com.cmcm.user.guardin.GuardInfoDialog.GuardDialogInterface
                public final void onDismissed() {
                    // This releases the lock taken in checkExclusiveLock, keyed by the same
                    // manager.
                    if (GuardinManager.this.exclusiveLock != null) {
                        GuardinManager.this.exclusiveLock.unlock(GuardinManager.this);
                    }
                }
            };
            // guardInfo can still be null here if no load or notice has filled it yet.
            this.infoDialog.setData(this.guardInfo, this.hostId, this.videoId, this.price);
        }
    }

    public final void dismissGuardDialog() {
        // The lock is not released here directly; that is left to the dialog's onDismissed
        // callback.
        if (this.infoDialog != null) {
            this.infoDialog.dismiss();
            this.infoDialog = null;
        }
    }
}
