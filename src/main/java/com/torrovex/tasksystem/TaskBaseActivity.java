/*
 * Base activity that reacts to task-consume results delivered over EventBus. It registers on
 * resume and unregisters on pause, so results posted while it is paused don't reach it. A result
 * is acted on only if it succeeded, carries a task id and bears this activity's hashCode. Task 1
 * with positive gold shows the coin dialog and reloads the task list, task 6 posts a share message
 * with the reward, and any positive gold refreshes the account.
 */
package com.torrovex.tasksystem;

import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.msgcontent.ShareVideoMsgContent;
import com.torrovex.tasksystem.result.TaskConsumeResult;

import de.greenrobot.event.EventBus;

public class TaskBaseActivity extends BaseActivity
{
  public void onEventMainThread(TaskConsumeResult paramTaskConsumeResult)
  {
    TaskLog.log();
    if ((paramTaskConsumeResult != null) && (paramTaskConsumeResult.data != null))
    {
      if (TextUtils.isEmpty(paramTaskConsumeResult.tid))
        return;
      int gold = paramTaskConsumeResult.data.gold;
      // i is 1 when the reward is positive and gates the dialog and the account refresh.
      int i = 0;
      if (gold > 0)
        i = 1;
      if ((paramTaskConsumeResult.isSuccess()) && (paramTaskConsumeResult.hashcode == hashCode()))
      {
        TaskLog.log();
        TaskConsumeResult.Data localData = paramTaskConsumeResult.data;
        // tid must be numeric, or parseInt throws. For example, tid "6" with gold 10 posts a
        // ShareVideoMsgContent carrying "10" and then refreshes the account.
        int j = Integer.parseInt(paramTaskConsumeResult.tid);
        if (j == 1)
        {
          if (i != 0)
          {
            TaskDialogCoinAnimation localTaskDialogCoinAnimation = new TaskDialogCoinAnimation(this);
            localTaskDialogCoinAnimation.gold = localData.gold;
            localTaskDialogCoinAnimation.setReward(localTaskDialogCoinAnimation.gold);
            localTaskDialogCoinAnimation.show();
            new BaseTracerImpl("shorts__180008").put("tag", j).report();
            TaskManager.getInstance();
            TaskManager.requestTaskList();
          }
        }
        else if (j == 6)
        {
          AccountInfo localAccountInfo = AccountManager.getInstance().getCurrentAccount();
          ShareVideoMsgContent localContent = new ShareVideoMsgContent(localAccountInfo.headImgUrl, localAccountInfo.nickName, localAccountInfo.uid, "" + localData.gold);
          localContent.setIsMine(true);
          EventBus.getDefault().post(localContent);
        }
        if (i != 0)
          AccountManager.getInstance().refreshAccount((AsyncActionCallback)null);
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    EventBus.getDefault().register(this);
  }
}
