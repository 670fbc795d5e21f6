/*
 * Shows a queue of bonus chests one at a time in a transparent dialog, lets the user try to snatch
 * each one, then shows a result dialog. Items wait in pendingItems. A 1000 message on the
 * background ChestHandler moves the queue head into currentItem when the current item's status is
 * below zero, live is true and the exclusive lock is free, then posts to the main thread to show
 * the chest and start its animation. The surface view's open-frame callback reveals the title and
 * gain button. A gain click decides locally or through a server request, and each result path ends
 * in finishCurrent, which resets the status and sends 1000 again. setup must run before the other
 * calls, and context must be an Activity because it is cast to one.
 */
package com.torrovex.cmvideo.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.imageloader.AsyncCircleImageView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.ksyrecordsdk.SpecialAnimaSurfaceView;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.request.param.SnatchBonusMessage;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.HashMap;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class ChestManager implements View.OnClickListener {
    private ViewGroup chestLayout;
    /**
     * Plays the open and snatch animations and reports the open frame through the listener set in
     * setup; if the layout has none, setup never calls setLive(true).
     */
    public SpecialAnimaSurfaceView surfaceView;
    LinearLayout titleLayout;
    AsyncCircleImageView headIcon;
    ImageView closeView;
    TextView userNameView;
    Button gainButton;
    Context context;
    int screenWidth;
    int screenHeight;
    public Dialog dialog;
    /**
     * Gates ChestHandler: while false, 1000 messages are ignored and no new chest is taken; it is
     * read on ChestHandlerThread without a lock.
     */
    private boolean live = false;

    /**
     * Gets the current bonusId when the more link is tapped or the server answers grabType 2; both
     * paths call setLive(false) first.
     */
    public OnMoreActionListener moreActionListener;

    public interface OnMoreActionListener {
        void onMoreAction(String id);
    }

    /**
     * Called only after a grabType 1 result, once the gold balance has been replaced.
     */
    public OnChestResultListener chestResultListener;

    public HandlerThread handlerThread;
    /**
     * Created in setup, so setLive and finishCurrent cannot advance the queue before setup runs.
     */
    public Handler handler;
    /**
     * Held by ChestHandler across peek, lock attempt and poll, so the head it checked is the one
     * it removes.
     */
    public final Object queueLock = new Object();
    /**
     * Starts as an empty placeholder with status -1 so the first 1000 message can take a queued
     * item. Statuses set in this class: -1 ended, 0 shown, 1 open frame reached, 2 gain tapped, 3
     * result handled.
     */
    public ChestItemBean currentItem = new ChestItemBean();
    /**
     * This class only peeks and polls it, on ChestHandlerThread.
     */
    public Queue<ChestItemBean> pendingItems = new ConcurrentLinkedQueue<ChestItemBean>();
    /**
     * Its dismiss listener releases the exclusive lock and calls finishCurrent; finishCurrent
     * dismisses it and sets this field to null.
     */
    public Dialog resultDialog;
    /**
     * Keyed by bonusId followed directly by the chest owner's userId, e.g. "b7" and "42" give
     * "b742"; this class writes to it but never reads it.
     */
    public HashMap<String, Boolean> grabbedRecords = new HashMap<>();
    /**
     * Taken and released with this manager as owner; when null, acquireDialogLock is always false,
     * so no chest is taken from the queue and no result dialog is shown.
     */
    ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveLock;

    public static final class ChestItemBean {
        int gold;
        String userId;
        String userNickname;
        String userLogoUrl;
        public String bonusId;
        public int status = -1;
        /**
         * Chance out of 1000 that a non-owner's gain tap is sent to the server; see the draw in
         * onClick.
         */
        int permill;

        ChestItemBean() {
            status = -1;
        }

        /**
         * Copies id, gold, owner details and permill from the message; status stays -1 until
         * ChestHandler takes the item.
         */
        public ChestItemBean(BonusMsgContent content) {
            status = -1;
            bonusId = content.getBonusId();
            gold = content.getGold();
            userId = content.getUserId();
            userNickname = content.getUserNickname();
            userLogoUrl = content.getUserLogoUrl();
            permill = content.getPermill();
        }
    }

    /**
     * The defaults describe a failed snatch. grabType picks the result path: 0 shows the
     * empty-chest dialog, 1 shows the gold dialog and sets the balance, and 2 builds no dialog and
     * calls moreActionListener. Any other value does none of these and leaves the item at status
     * 3.
     */
    public static class SnatchResult {
        boolean success = false;
        int grabType = 0; // 0, 1, 2, three types of result
        int gold = 0;
        int remainGold = 0;
        int extraCode = 0;
    }

    /**
     * Only stores the context and lock and reads the screen size; the thread, handler, dialog and
     * views are created in setup.
     */
    public ChestManager(Context context, ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        this.context = context;
        this.exclusiveLock = lock;
        screenHeight = DimenUtils.getScreenHeight();
        screenWidth = DimenUtils.getScreenWidth();
    }

    /**
     * Without a lock this returns false, so ChestHandler leaves the item queued and the result
     * path calls finishCurrent instead of showing the dialog.
     */
    final boolean acquireDialogLock() {
        if (exclusiveLock != null) {
            return exclusiveLock.tryLock(this);
        } else {
            return false;
        }
    }

    /**
     * The order matters: the handler exists before setLive(true) below, so that call can send its
     * 1000 message. If setup runs on the main thread, the runnable the handler posts cannot run
     * before setup returns, and by then titleLayout and the other views below are assigned.
     */
    public final void setup() {
        handlerThread = new HandlerThread("ChestHandlerThread");
        handlerThread.start();
        handler = new ChestHandler(handlerThread.getLooper());

        dialog = new Dialog(context, R.style.dialog_transparent);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        // Releases the exclusive lock whenever the chest dialog closes, both on the close icon and
        // when a result replaces the chest.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (exclusiveLock != null) {
                    exclusiveLock.unlock(ChestManager.this);
                }
            }
        });
        // With both flags off, neither back nor an outside tap closes the chest; only the close
        // icon or a result path does.
        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = window.getAttributes();
        dialog.setContentView(R.layout.chest_view_layout);

        chestLayout = (RelativeLayout) dialog.findViewById(R.id.chest_show_dialog);
        surfaceView = (SpecialAnimaSurfaceView) chestLayout.findViewById(R.id.chest_surfaceview);
        if (surfaceView != null) {
            // Sends the first 1000 message, because the handler already exists; when the layout
            // has no surface view, live stays false.
            setLive(true);
            surfaceView.setDrawChestListener(new SpecialAnimaSurfaceView.DrawThreadListener() {
                @Override
                public void onDrawStateChanged(int giftId, int status) {
                    // chest open animation reached its open frame
                    if (giftId == 3000) {
                        // On the open frame, switches to the main thread before touching views.
                        if (status == 1001) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Status 1 marks the chest as open; the gain click later moves
                                    // it to 2.
                                    final ChestManager.ChestItemBean val = currentItem;
                                    val.status = 1;
                                    titleLayout.setVisibility(View.VISIBLE);
                                    userNameView.setText(val.userNickname);
                                    gainButton.setVisibility(View.VISIBLE);
                                    closeView.setVisibility(View.VISIBLE);

                                    // Fades the title and gain button in from 0.2 to full alpha
                                    // over 200 ms.
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(titleLayout, View.ALPHA, 0.2f, 1);
                                    ObjectAnimator animator1 = ObjectAnimator.ofFloat(gainButton, View.ALPHA, 0.2f, 1);
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.setDuration(200);
                                    animatorSet.playTogether(animator, animator1);
                                    animatorSet.start();

                                }
                            });
                        }
                    }
                }
            });
        }
        titleLayout = (LinearLayout) chestLayout.findViewById(R.id.title_layout);
        headIcon = (AsyncCircleImageView) chestLayout.findViewById(R.id.head_icon);
        closeView = (ImageView) chestLayout.findViewById(R.id.chest_close_iv);
        closeView.setOnClickListener(this);
        userNameView = (TextView) chestLayout.findViewById(R.id.user_name_tv);
        gainButton = (Button) chestLayout.findViewById(R.id.gain_btn);
        gainButton.setOnClickListener(this);
    }

    /**
     * Setting true also sends 1000, so a paused queue resumes; setting false only stops new items
     * from being taken and hides nothing already on screen.
     */
    public final void setLive(boolean isLive) {
        live = isLive;

        if (surfaceView != null) {
            surfaceView.setLiveState(isLive);
        }

        if (live) {
            if (handler != null) {
                handler.sendEmptyMessage(1000);
            }
        }
    }

    public interface OnChestResultListener {
        void onChestResult();
    }

    /**
     * One listener serves both dialogs: the close icon and gain button of the chest, and the ok,
     * close and more views of each result dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Abandons the chest: the surface is cleared, the chest dialog's listener releases the
            // lock, and finishCurrent resets the status so the next item can come up.
            case R.id.chest_close_iv:
                stopAnimation();
                pauseAnimation();
                if (surfaceView != null) {
                    surfaceView.clearSurface();
                }
                dismissChestDialog();
                finishCurrent();
                break;
            case R.id.more_tv:
                // setLive(false) comes before the dismiss below, so the 1000 that finishCurrent
                // then sends is ignored until setLive(true) is called again.
                if (moreActionListener != null) {
                    setLive(false);
                    moreActionListener.onMoreAction(currentItem.bonusId);
                }
                // fall through
            case R.id.close_iv:
            case R.id.ok_tv:
                // resultDialog.dismiss calls finishCurrent
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
                break;
            case R.id.gain_btn:
                // animation should run regardless the actual result
                // permillion [1, 1000]
                ChestItemBean val = currentItem;
                final ChestItemBean tapped = val;
                // The chest owner always goes to the server. Anyone else draws 1..1000 and goes to
                // the server only if the draw is at most permill, e.g. permill 250 passes draws 1
                // to 250, a 25% chance; permill 0 never passes.
                boolean snatchSuccess = TextUtils.equals(val.userId, AccountManager.getInstance().getUid())
                        || new Random().nextInt(1000) + 1 <= val.permill;

                // A failed draw never contacts the server; after the delay it follows the grabType
                // 0 path, and because success is set here the item is still written to
                // grabbedRecords.
                if (!snatchSuccess) {
                    final SnatchResult result = new SnatchResult();
                    result.success = true;
                    result.grabType = 0;

                    // nextInt(1000) + 2000 gives a delay of 2000 to 2999 ms.
                    int wait = new Random().nextInt(1000) + 2000;
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // currentItem is read again when the runnable runs, so if ChestHandler
                            // has moved on to another item, tapped no longer matches and nothing
                            // is shown.
                            final ChestManager.ChestItemBean val = currentItem;
                            // result already shown for this item
                            if (val != tapped || val.status == 3) {
                                return;
                            }
                            // Setting 3 before building the dialog stops any later run for the
                            // same item from building a second one.
                            val.status = 3;
                            stopAnimation();
                            pauseAnimation();
                            if (surfaceView != null) {
                                surfaceView.clearSurface();
                            }
                            // Dismissing the chest dialog releases the exclusive lock through its
                            // listener, so acquireDialogLock below can take it again for the
                            // result dialog.
                            dismissChestDialog();

                            resultDialog = new Dialog(context, R.style.anchorDialog);
                            Window window = resultDialog.getWindow();
                            window.setGravity(Gravity.CENTER);

                            window.setWindowAnimations(R.style.anchor_dialog_anim);

                            resultDialog.setCanceledOnTouchOutside(true);
                            WindowManager.LayoutParams lp = window.getAttributes();
                            resultDialog.onWindowAttributesChanged(lp);
                            resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            resultDialog.setContentView(R.layout.dialog_chest_result);
                            // Every way of closing the result dialog (ok, close, more, outside
                            // tap) releases the lock and calls finishCurrent, which advances the
                            // queue.
                            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (exclusiveLock != null) {
                                        exclusiveLock.unlock(ChestManager.this);
                                    }
                                    finishCurrent();
                                }
                            });

                            RelativeLayout root = (RelativeLayout) resultDialog.findViewById(R.id.chest_result_layout);
                            ImageView luckImage = (ImageView) root.findViewById(R.id.luck_icon_iv);
                            TextView desc = (TextView) root.findViewById(R.id.result_des_tv);
                            ImageView iconImage = (ImageView) root.findViewById(R.id.result_iv);
                            ImageView errorImage = (ImageView) root.findViewById(R.id.empty_chest_iv);
                            TextView gold = (TextView) root.findViewById(R.id.result_coin_tv);
                            TextView plusText = (TextView) root.findViewById(R.id.result_plus_tv);
                            TextView okTextView = (TextView) root.findViewById(R.id.ok_tv);
                            okTextView.setOnClickListener(ChestManager.this);
                            TextView moreTextView = (TextView) root.findViewById(R.id.more_tv);
                            moreTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            moreTextView.getPaint().setAntiAlias(true);
                            moreTextView.setOnClickListener(ChestManager.this);

                            ImageView closeIcon = (ImageView) root.findViewById(R.id.close_iv);
                            closeIcon.setOnClickListener(ChestManager.this);

                            if (result.success && grabbedRecords != null) {
                                grabbedRecords.put(val.bonusId + val.userId, true);
                            }

                            if (result.grabType == 0) {
                                luckImage.setVisibility(View.GONE);
                                desc.setText(context.getResources().getString(R.string.snatch_fail));
                                iconImage.setVisibility(View.GONE);
                                gold.setVisibility(View.GONE);
                                plusText.setVisibility(View.GONE);
                                errorImage.setVisibility(View.VISIBLE);
                                // The dialog is shown after 500 ms only if the lock is free;
                                // otherwise finishCurrent skips it. When the Activity is
                                // finishing, nothing is posted and the item stays at status 3.
                                if (!((Activity) context).isFinishing()) {
                                    MainThreadHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (acquireDialogLock()) {
                                                resultDialog.show();
                                            } else {
                                                finishCurrent();
                                            }
                                        }
                                    }, 500);
                                }
                            } else if (result.grabType == 1) {
                                // Gold path: shows result.gold in the text and counter with the
                                // plus sign.
                                luckImage.setVisibility(View.VISIBLE);
                                desc.setText(context.getResources().getString(R.string.snatch_success, result.gold));
                                iconImage.setImageResource(R.drawable.task_coins);
                                gold.setText("" + result.gold);
                                plusText.setVisibility(View.VISIBLE);// user gets gold
                                errorImage.setVisibility(View.GONE);
                                if (!((Activity) context).isFinishing()) {
                                    MainThreadHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (acquireDialogLock()) {
                                                resultDialog.show();
                                            } else {
                                                finishCurrent();
                                            }
                                        }
                                    }, 500);
                                }
                                // Replaces the balance with the reported remainder instead of
                                // adding result.gold, e.g. gold 50 and remainGold 1250 set it to
                                // 1250.
                                AccountManager.getInstance().setGold(result.remainGold);
                                if (chestResultListener != null) {
                                    chestResultListener.onChestResult();
                                }
                            } else if (result.grabType == 2) {
                                // No dialog is built for grabType 2, so finishCurrent is called
                                // directly to reset the status and send 1000, which the handler
                                // ignores while live is false.
                                if (moreActionListener != null) {
                                    setLive(false);
                                    moreActionListener.onMoreAction(currentItem.bonusId);
                                }
                                finishCurrent();
                            }
                        }
                    }, wait);
                } else {
                    // HttpManager.add below only queues the request; the outcome arrives later
                    // through onResult.
                    SnatchBonusMessage message = new SnatchBonusMessage(currentItem.bonusId, new AsyncActionCallback() {
                        @Override
                        public void onResult(final int resultCode, final Object object) {
                            // Starts as a failure, so a resultCode other than 1, a status other
                            // than 200, or an exception leads to the empty-chest dialog; an
                            // exception after success is set keeps the fields filled up to that
                            // point.
                            final SnatchResult result = new SnatchResult();
                            result.success = false;
                            result.grabType = 0;

                            if (resultCode == 1) {
                                try {
                                    JSONObject jsonObject = (JSONObject) object;
                                    int code = jsonObject.getInt("status");
                                    if (code == 200) {
                                        JSONObject data = (JSONObject) jsonObject.get("data");
                                        result.success = true;
                                        result.grabType = data.getInt("grabType");
                                        result.gold = data.getInt("gold");
                                        result.remainGold = data.getInt("remainGold");
                                        result.extraCode = 0;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Posted with no delay so the view work runs on the main thread,
                            // whatever thread delivers the callback; from here it follows the same
                            // steps as the local-failure path.
                            MainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final ChestItemBean val = currentItem;
                                    // result already shown for this item
                                    if (val != tapped || val.status == 3) {
                                        return;
                                    }
                                    val.status = 3;
                                    stopAnimation();
                                    pauseAnimation();
                                    if (surfaceView != null) {
                                        surfaceView.clearSurface();
                                    }
                                    dismissChestDialog();

                                    resultDialog = new Dialog(context, R.style.anchorDialog);
                                    Window window = resultDialog.getWindow();

                                    window.setGravity(Gravity.CENTER);
                                    window.setWindowAnimations(R.style.anchor_dialog_anim);

                                    resultDialog.setCanceledOnTouchOutside(true);
                                    WindowManager.LayoutParams lp = window.getAttributes();

                                    resultDialog.onWindowAttributesChanged(lp);
                                    resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    resultDialog.setContentView(R.layout.dialog_chest_result);
                                    resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (exclusiveLock != null) {
                                                exclusiveLock.unlock(ChestManager.this);
                                            }
                                            finishCurrent();
                                        }
                                    });

                                    RelativeLayout root = (RelativeLayout) resultDialog.findViewById(R.id.chest_result_layout);
                                    ImageView luckImage = (ImageView) root.findViewById(R.id.luck_icon_iv);
                                    TextView desc = (TextView) root.findViewById(R.id.result_des_tv);
                                    ImageView iconImage = (ImageView) root.findViewById(R.id.result_iv);
                                    ImageView errorImage = (ImageView) root.findViewById(R.id.empty_chest_iv);
                                    TextView gold = (TextView) root.findViewById(R.id.result_coin_tv);
                                    TextView plusText = (TextView) root.findViewById(R.id.result_plus_tv);
                                    TextView okTextView = (TextView) root.findViewById(R.id.ok_tv);
                                    okTextView.setOnClickListener(ChestManager.this);
                                    TextView moreTextView = (TextView) root.findViewById(R.id.more_tv);
                                    moreTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                    moreTextView.getPaint().setAntiAlias(true);
                                    moreTextView.setOnClickListener(ChestManager.this);

                                    ImageView closeIcon = (ImageView) root.findViewById(R.id.close_iv);
                                    closeIcon.setOnClickListener(ChestManager.this);

                                    // In this path success is set only by a status 200 response,
                                    // so only those items are recorded.
                                    if (result.success && grabbedRecords != null) {
                                        grabbedRecords.put(val.bonusId + val.userId, true);
                                    }

                                    if (result.grabType == 0) {
                                        luckImage.setVisibility(View.GONE);
                                        desc.setText(context.getResources().getString(R.string.snatch_fail));
                                        iconImage.setVisibility(View.GONE);
                                        gold.setVisibility(View.GONE);
                                        plusText.setVisibility(View.GONE);
                                        errorImage.setVisibility(View.VISIBLE);
                                        if (!((Activity) context).isFinishing()) {
                                            MainThreadHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (acquireDialogLock()) {
                                                        resultDialog.show();
                                                    } else {
                                                        finishCurrent();
                                                    }
                                                }
                                            }, 500);
                                        }
                                    } else if (result.grabType == 1) {
                                        luckImage.setVisibility(View.VISIBLE);
                                        desc.setText(context.getResources().getString(R.string.snatch_success, result.gold));
                                        iconImage.setImageResource(R.drawable.task_coins);
                                        gold.setText("" + result.gold);
                                        plusText.setVisibility(View.VISIBLE);// user gets gold
                                        errorImage.setVisibility(View.GONE);
                                        if (!((Activity) context).isFinishing()) {
                                            MainThreadHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (acquireDialogLock()) {
                                                        resultDialog.show();
                                                    } else {
                                                        finishCurrent();
                                                    }
                                                }
                                            }, 500);
                                        }
                                        // As in the local path, the balance is replaced with
                                        // remainGold and not incremented.
                                        AccountManager.getInstance().setGold(result.remainGold);
                                        if (chestResultListener != null) {
                                            chestResultListener.onChestResult();
                                        }
                                    } else if (result.grabType == 2) {
                                        if (moreActionListener != null) {
                                            setLive(false);
                                            moreActionListener.onMoreAction(currentItem.bonusId);
                                        }
                                        finishCurrent();
                                    }
                                }
                            }, 0);
                        }
                    });
                    HttpManager.getInstance().add(message);
                }

                // Both result paths are posted and can only run after this click handler returns,
                // so status 2 is always set before a result changes it to 3.
                final ChestManager.ChestItemBean cur = currentItem;
                cur.status = 2;

                // The gain button is hidden at once so the same chest cannot be tapped twice; the
                // snatch animation starts from its on-screen position, truncated to int.
                gainButton.setVisibility(View.GONE);
                // chest snatch animation
                surfaceView.startAnimation((int) gainButton.getX(), (int) gainButton.getY(),
                        3001, cur.userNickname);
                break;
        }
    }

    /**
     * Does nothing while the Activity is finishing or the dialog is hidden; a real dismiss
     * releases the exclusive lock through the chest dialog's listener.
     */
    private void dismissChestDialog() {
        if (context != null && !((Activity) context).isFinishing() && dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Ends the current item whatever state it is in, then sends 1000 so ChestHandler can take the
     * next one.
     */
    public final void finishCurrent() {
        currentItem.status = -1; // the previous bonus item is ended either way
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }

        if (handler != null) {
            handler.sendEmptyMessage(1000);
        }
    }

    private void stopAnimation() {
        if (surfaceView != null) {
            surfaceView.stopAnimation();
        }
    }

    private void pauseAnimation() {
        if (surfaceView != null) {
            surfaceView.stopAnimation();
        }
    }

    /**
     * Runs on ChestHandlerThread and reads currentItem, dialog and live there without locks; all
     * view work is posted to the main thread.
     */
    final class ChestHandler extends Handler {

        public ChestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // only one type of message here, otherwise, branch it
            if (msg.what != 1000) {
                return;
            }
            if (!live) {
                return;
            }

            // shift the next item up if none is showing
            final ChestItemBean item = (currentItem != null && dialog != null && currentItem.status < 0)
                    ? currentItem : null;

            // item is non-null only when setup has built the dialog and the current chest has
            // ended (status below zero), so an item at status 0 to 3 keeps the rest waiting.
            if (item != null && pendingItems != null) {
                if (pendingItems.isEmpty()) {
                    return;
                }
                ChestItemBean next = item;
                synchronized (queueLock) {
                    ChestItemBean top = pendingItems.peek();
                    if (top != null) {
                        // While another owner holds the lock, it returns without polling, so the
                        // head stays queued until a later 1000 from finishCurrent or
                        // setLive(true).
                        if (!acquireDialogLock()) {
                            return;
                        }
                        pendingItems.poll();
                        currentItem = top;
                        // Status 0 is set under the lock, so a second 1000 arriving before the
                        // main thread runs finds no ended item and takes nothing.
                        top.status = 0;
                        next = top;
                    }
                }
                final ChestItemBean shown = next;
                // On the main thread it hides the title, gain button and close icon until the open
                // frame, loads the owner's avatar, shows the dialog unless the Activity is
                // finishing, and starts the open animation at half the width and 9/25 of the
                // height, e.g. 1080x1920 gives (540, 691).
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shown.status = 0;
                        titleLayout.setVisibility(View.GONE);
                        gainButton.setVisibility(View.GONE);
                        closeView.setVisibility(View.GONE);
                        headIcon.loadImage(shown.userLogoUrl, R.drawable.default_icon);

                        if (!((Activity) context).isFinishing()) {
                            dialog.show();
                        }
                        // chest open animation
                        surfaceView.startAnimation(screenWidth / 2, screenHeight * 9 / 25,
                                3000, shown.userNickname);
                    }
                });
            }
        }
    }
}
