/*
 * Sends task-server requests and handles their results. The URLs are built from API_HOST once,
 * when the class loads. consumeTask sends a request whose callback, on success, lowers the task's
 * stored remaining count and posts a TaskConsumeResult tagged with the task id and the caller's
 * hash code. Other outcomes post an error result carrying only the hash code. The singleton is
 * created through the holder class.
 */
package com.torrovex.tasksystem;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.torrovex.db.DBInstanceController;
import com.torrovex.db.auto_genx.TaskList;
import com.torrovex.tasksystem.requst.RequestConsumeTask;
import com.torrovex.tasksystem.result.TaskConsumeResult;
import com.torrovex.tasksystem.result.TaskListResult;

import de.greenrobot.event.EventBus;

import java.util.List;

public class TaskRequestManager
{
  public static final String bannerListUrl = ServerAddressUtils.API_HOST + "/banner/bannerToList";
  static final String taskListUrl = ServerAddressUtils.API_HOST + "/task/taskToList";
  private static final String taskWorksUrl = ServerAddressUtils.API_HOST + "/task/getTaskWorks";

  public static TaskRequestManager getInstance()
  {
    return InstanceHolder.instance;
  }

  private TaskRequestManager()
  {
  }

  /**
   * Takes the uid, the task id and the caller's hash code. It always returns true, and the outcome
   * arrives later through EventBus.
   */
  public final boolean consumeTask(String paramString1, final String paramString2, final int paramInt)
  {
    RequestConsumeTask localRequest = new RequestConsumeTask(taskWorksUrl, paramString1, paramString2, new AsyncActionCallback()
    {
      @Override
      public final void onResult(int resultCode, Object resultObject)
      {
        TaskConsumeResult localTaskConsumeResult;
        if (resultCode == 1)
        {
          String response = (String)resultObject;
          // An empty body posts nothing, so the requesting activity never hears back.
          if (TextUtils.isEmpty(response))
            return;
          // The task id must be numeric, or parseInt throws before the response is parsed.
          new BaseTracerImpl("shorts__180010").put("tag", Integer.parseInt(paramString2)).report();
          localTaskConsumeResult = TaskConsumeResult.parse(response);
          if ((localTaskConsumeResult != null) && (localTaskConsumeResult.isSuccess()))
          {
            List<TaskList> localList = DBInstanceController.getTaskList().queryTaskList(paramString2);
            if ((localList != null) && (localList.size() > 0))
            {
              TaskList localTaskList = localList.get(0);
              // For example, param1 of 3 becomes 2. Once it reaches 0, the adapter shows the task
              // as done.
              localTaskList.setParam1(Integer.valueOf(localTaskList.getParam1().intValue() - 1));
              DBInstanceController.getTaskList().saveTaskList(localTaskList);
            }
            localTaskConsumeResult.setTid(paramString2);
            localTaskConsumeResult.setHashcode(paramInt);
          }
          else
          {
            localTaskConsumeResult = new TaskConsumeResult();
            localTaskConsumeResult.setError();
            localTaskConsumeResult.setHashcode(paramInt);
          }
        }
        else
        {
          localTaskConsumeResult = new TaskConsumeResult();
          localTaskConsumeResult.setError();
          localTaskConsumeResult.setHashcode(paramInt);
        }
        EventBus.getDefault().post(localTaskConsumeResult);
      }
    });
    HttpManager.getInstance().add(localRequest);
    return true;
  }

  static void saveShareReward(TaskListResult.Data data)
  {
    // Only task 6's gold is saved, under share_reward_value.
    if ("6".equals(data.id))
      ConfigManager.getInstance().saveString("share_reward_value", data.gold);
  }

  /**
   * The JVM initializes the holder class on first access, so the instance is created once, when
   * getInstance is first called.
   */
  static final class InstanceHolder
  {
    private static TaskRequestManager instance = new TaskRequestManager();
  }
}
