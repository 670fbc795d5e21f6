/*
 * Screen that hosts a TaskListFragment for the signed-in uid under a custom title bar and receives
 * ad presenter callbacks. Start-ad results are handled on the main thread, where they are reported
 * as tracer actions and set adStatus and adReady. End-ad results show the after-recharge dialog
 * and, when the end status is positive, refetch account info so the gold value is updated. On
 * destroy it sets the activity result, releases the recharge dialog manager and dismisses the ad
 * dialogs.
 */
package com.cmcm.user.task;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;
import com.cmcm.user.ad.view.dialog.BeforeRechargeDialogManager;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

public class TaskListActivity extends BaseActivity implements AdDialogPresenter.ADStats {
    private boolean adReady;
    private String adStatus;
    private BeforeRechargeDialogManager rechargeDialogManager;
    private FrameLayout taskContainer;
    private TaskListFragment taskFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        // The title container is looked up through another module's R class and is made visible
        // after its child views are set up.
        View parent = findViewById(com.cm.crash.R.id.title);
        findViewById(R.id.actionbar_back_button).setOnClickListener(new TaskListActivity$1(this));
        ((TextView) findViewById(R.id.title_middle_text_layout)).setVisibility(View.GONE);
        TextView titleMiddleText1 = (TextView) findViewById(R.id.title_middle_textview);
        titleMiddleText1.setText(R.string.task_star_missions);
        titleMiddleText1.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title_middle_textview2)).setVisibility(View.GONE);
        parent.setVisibility(View.VISIBLE);
        this.taskContainer = (FrameLayout) findViewById(R.id.layout_task);
        // The fragment is created for the uid that is signed in when the screen is created;
        // newInstance also sets source to 1.
        this.taskFragment = TaskListFragment.newInstance(AccountManager.getInstance().getUid());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.layout_task, this.taskFragment);
        transaction.commit();
        this.taskContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // -1 is Activity.RESULT_OK, so the caller always sees this result when the screen is
        // destroyed.
        setResult(-1);
        super.onDestroy();
        if (this.rechargeDialogManager != null) {
            this.rechargeDialogManager.release();
            this.rechargeDialogManager = null;
        }
        // Ad dialogs are dismissed together with the screen, so none of them outlive it.
        AdDialogPresenter.getInstance().dismissAfterRecharge();
        AdDialogPresenter.getInstance().dismissAllDialogs();
    }

    @Override
    public final void onStartAdResult(boolean success, final StartAdBO startAdBO) {
        // Posted to the main thread so that the field writes and tracer reports happen there,
        // whatever thread the callback arrives on.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                new BaseTracerImpl("shorts_freecoins_homepage").put("action", 5).put("userid2", AccountManager.getInstance().getUid()).report();
                // A failure or a null result is reported as action 6 and sets the status to
                // preparing; adReady keeps its previous value.
                if (!success || startAdBO == null) {
                    new BaseTracerImpl("shorts_freecoins_homepage").put("action", 6).put("userid2", AccountManager.getInstance().getUid()).report();
                    TaskListActivity.this.adStatus = "preparing";
                    return;
                }
                // A positive count sets ready and ok. A count of 0 or less with a time of 0 or
                // more sets down. A count of 0 or less with a negative time changes nothing beyond
                // the action 5 report.
                if (startAdBO.count > 0) {
                    TaskListActivity.this.adReady = true;
                    TaskListActivity.this.adStatus = "ok";
                    new BaseTracerImpl("shorts_freecoins_homepage").put("action", 8).put("userid2", AccountManager.getInstance().getUid()).report();
                } else if (startAdBO.count <= 0 && startAdBO.time >= 0) {
                    new BaseTracerImpl("shorts_freecoins_homepage").put("action", 10).put("userid2", AccountManager.getInstance().getUid()).report();
                    TaskListActivity.this.adReady = false;
                    TaskListActivity.this.adStatus = "down";
                }
            }
        });
    }

    @Override
    public final void onAdReady() {
        new BaseTracerImpl("shorts_freecoins_homepage").put("action", 12).put("userid2", AccountManager.getInstance().getUid()).report();
    }

    @Override
    public final void onEndAdResult(boolean success, EndAdBO endAdBO) {
        // Only a successful result with a body shows the after-recharge dialog, under a new
        // exclusive lock.
        if (success && endAdBO != null) {
            AdDialogPresenter.getInstance().showAfterRecharge(new ExclusiveDialogBaseManager.ExclusiveDialogLock(), this, endAdBO);
            if (endAdBO.status > 0) {
                // A positive status refetches account info; the callback copies only the new gold
                // into the current account, and saves it only if the uid has not changed in the
                // meantime.
                AccountActionUtil.getAccountInfo(AccountManager.getInstance().getUid(), new TaskListActivity$3(this));
                new BaseTracerImpl("shorts_freecoins_homepage").put("action", 6).put("userid2", AccountManager.getInstance().getUid()).report();
            }
        }
    }
}
