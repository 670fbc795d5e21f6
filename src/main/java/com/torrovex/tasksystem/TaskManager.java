/*
 * Singleton that holds the task catalogue, with static entry points to the task server. Building
 * the singleton starts a thread that reloads the task list cached in the task_config file into
 * datas. requestTaskList fetches a fresh list, and its callback rewrites that file. consume
 * forwards a task completion to TaskRequestManager. canBroadcast reads a task's stored remaining
 * count from the database. Both network calls do nothing when no account is signed in.
 */
package com.torrovex.tasksystem;

import com.cm.common.http.HttpManager;
import com.cm.common.io.FileUtils;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.torrovex.db.DBInstanceController;
import com.torrovex.db.auto_genx.TaskList;
import com.torrovex.tasksystem.requst.RequestTaskList;
import com.torrovex.tasksystem.result.TaskListResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskManager
{
  private static TaskManager instance;
  /**
   * datas is filled on a background thread, so it may still be empty right after getInstance
   * returns.
   */
  private TaskDatas datas = new TaskDatas();

  public static TaskManager getInstance()
  {
    if (instance == null)
    {
      // Creation is checked again under a lock on the interned "TaskManager" literal, so
      // concurrent first calls build one instance.
      synchronized ("TaskManager")
      {
        if (instance == null)
          instance = new TaskManager();
      }
    }
    return instance;
  }

  private TaskManager()
  {
    // Load the cached task configuration in the background
    new Thread(new Runnable()
    {
      @Override
      public final void run()
      {
        if (FileUtils.exists(TaskManager.getConfigPath()))
        {
          TaskListResult localResult = TaskListResult.parse(FileUtils.readString(TaskManager.getConfigPath()));
          TaskDatas localTaskDatas = TaskManager.this.datas;
          if ((localResult != null) && (localResult.data != null))
          {
            // The list is cleared only when the cached file parses with data. A missing file
            // leaves it empty.
            localTaskDatas.tasks.clear();
            try
            {
              for (TaskListResult.Data localData : localResult.data)
              {
                ArrayList<TaskDatas.TaskData> list = localTaskDatas.tasks;
                TaskDatas.TaskData localTaskData;
                localTaskData = new TaskDatas.TaskData(localData.id, localData.title, localData.desc, localData.icon, localData.gold, localData.pace, localData.loop, localData.addgold, localData.status, localData.order, localData.type, localData.task, localData.pacecount);
                list.add(localTaskData);
              }
            }
            catch (ClassCastException localClassCastException)
            {
              localClassCastException.printStackTrace();
            }
          }
        }
      }
    }).start();
  }

  public static void requestTaskList()
  {
    if (AccountManager.getInstance().isLoggedIn())
    {
      TaskRequestManager localManager = TaskRequestManager.getInstance();
      String uid = AccountManager.getInstance().getUid();
      // The response goes to TaskRequestManager$1, which caches it, saves the counts and posts the
      // result.
      RequestTaskList localRequest = new RequestTaskList(TaskRequestManager.taskListUrl, uid, new TaskRequestManager$1(localManager));
      HttpManager.getInstance().add(localRequest);
    }
  }

  public static void consume(String paramString, int paramInt)
  {
    if (AccountManager.getInstance().isLoggedIn())
    {
      TaskRequestManager.getInstance().consumeTask(AccountManager.getInstance().getUid(), paramString, paramInt);
    }
  }

  public static String getConfigPath()
  {
    // Gives <filesDir>/task_config, or null when there is no files directory.
    File localFile = BloodEyeApplication.getInstance().getFilesDir();
    if (localFile != null)
      return localFile.getAbsolutePath() + File.separatorChar + "task_config";
    return null;
  }

  /**
   * Task 6 always gives true. Any other task gives false only when a stored record exists with
   * param1 of 0 or less, so a task with no record gives true.
   */
  public static boolean canBroadcast(int paramInt)
  {
    boolean bool = true;
    if (paramInt == 6)
      return true;
    List<TaskList> localList = DBInstanceController.getTaskList().queryTaskList(String.valueOf(paramInt));
    if ((localList != null) && (localList.size() > 0) && (localList.get(0).getParam1().intValue() <= 0))
      bool = false;
    "is gift 2 braodcast:=".concat(String.valueOf(bool));
    TaskLog.log();
    return bool;
  }
}
