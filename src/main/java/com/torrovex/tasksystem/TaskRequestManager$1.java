/*
 * Handles the task-list response. With code 1 and a non-empty body that parses, it writes the raw
 * body to the task_config file. If the result also reports success, it saves one TaskList row per
 * task with param1 set to pacecount, records task 6's reward, and posts the result on EventBus.
 */
package com.torrovex.tasksystem;

import android.text.TextUtils;

import com.cm.common.io.FileUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.db.DBInstanceController;
import com.torrovex.db.auto_genx.TaskList;
import com.torrovex.tasksystem.result.TaskListResult;

import de.greenrobot.event.EventBus;

final class TaskRequestManager$1
  implements AsyncActionCallback
{
  TaskRequestManager$1(TaskRequestManager paramTaskRequestManager)
  {
  }

  @Override
  public final void onResult(int paramInt, Object paramObject)
  {
    TaskListResult localErrorResult;
    if (paramInt == 1)
    {
      String response = (String)paramObject;
      // An empty body returns without posting anything, so listeners get no result.
      if (TextUtils.isEmpty(response))
        return;
      TaskListResult localTaskListResult = TaskListResult.parse(response);
      if (localTaskListResult != null)
      {
        localTaskListResult.sOriginData = response;
        TaskManager.getInstance();
        FileUtils.writeString(response, TaskManager.getConfigPath());
        // A parsed but unsuccessful result still overwrites the cached file and posts nothing.
        if (localTaskListResult.isSuccess())
        {
          for (TaskListResult.Data localData : localTaskListResult.data)
          {
            // pacecount becomes the remaining count that consumeTask decrements and that the
            // adapter and canBroadcast compare with 0.
            DBInstanceController.getTaskList().saveTaskList(new TaskList(localData.id, Long.valueOf(0L), Integer.valueOf(localData.pacecount)));
            TaskRequestManager.saveShareReward(localData);
          }
          EventBus.getDefault().post(localTaskListResult);
          return;
        }
        return;
      }
      // An unparsable body, like any code other than 1, leads to an error result being posted.
      localErrorResult = new TaskListResult();
      localErrorResult.setError();
    }
    else
    {
      localErrorResult = new TaskListResult();
      localErrorResult.setError();
    }
    EventBus.getDefault().post(localErrorResult);
  }
}
