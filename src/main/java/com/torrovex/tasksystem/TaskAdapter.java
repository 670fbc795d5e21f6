/*
 * Binds task entries to list rows and handles taps on each row's button. getView inflates a row
 * only for a new view and caches its child views in a ViewHolder. It stores the row's TaskData as
 * the tag of both the button and its layout, so onClick can recover it. Button state comes from
 * the TaskList record with the task's id, and a record whose param1 is 0 or less renders as done
 * and unclickable. A tap needs a signed-in account, and only task "1" sends a consume request.
 */
package com.torrovex.tasksystem;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.imageloader.AsyncImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.torrovex.db.auto_genx.TaskList;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskAdapter extends BaseAdapter
  implements View.OnClickListener
{
  private Activity activity;
  private Context context;
  private HashMap<String, TaskList> taskLists;
  /**
   * tasks is kept by reference, so the count and positions follow that list. taskLists maps a task
   * id to its stored TaskList.
   */
  private ArrayList<TaskDatas.TaskData> tasks;

  public TaskAdapter(Activity activity, ArrayList<TaskDatas.TaskData> tasks, HashMap<String, TaskList> taskLists)
  {
    this.activity = activity;
    this.context = activity;
    this.tasks = tasks;
    this.taskLists = taskLists;
  }

  @Override
  public int getCount()
  {
    return this.tasks.size();
  }

  @Override
  public Object getItem(int paramInt)
  {
    return this.tasks.get(paramInt);
  }

  @Override
  public long getItemId(int paramInt)
  {
    // Every row reports id 0, so rows can only be told apart by position.
    return 0L;
  }

  @Override
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    ViewHolder localViewHolder;
    // Listeners are attached only when a view is created. Recycled views keep them, and only the
    // tags change per position.
    if (paramView == null)
    {
      localViewHolder = new ViewHolder();
      paramView = LayoutInflater.from(this.context).inflate(R.layout.taskitem, null);
      localViewHolder.icon = ((AsyncImageView)paramView.findViewById(R.id.task_item_user_icon));
      localViewHolder.button = ((TextView)paramView.findViewById(R.id.task_item_button));
      localViewHolder.button.setOnClickListener(this);
      localViewHolder.name = ((TextView)paramView.findViewById(R.id.task_item_name));
      localViewHolder.description = ((TextView)paramView.findViewById(R.id.task_item_description));
      localViewHolder.goldValue = ((TextView)paramView.findViewById(R.id.task_gold_value));
      localViewHolder.buttonLayout = ((RelativeLayout)paramView.findViewById(R.id.task_btn_layout));
      localViewHolder.buttonLayout.setOnClickListener(this);
      paramView.setTag(localViewHolder);
    }
    else
    {
      localViewHolder = (ViewHolder)paramView.getTag();
    }
    TaskDatas.TaskData localTaskData = this.tasks.get(paramInt);
    localViewHolder.icon.loadImage(localTaskData.icon, 0);
    // Both the button and its layout carry the task, so a tap on either reaches onClick with the
    // same data.
    localViewHolder.button.setTag(this.tasks.get(paramInt));
    localViewHolder.buttonLayout.setTag(this.tasks.get(paramInt));
    localViewHolder.name.setText(localTaskData.title);
    // desc is parsed as HTML, so markup in it is shown formatted.
    localViewHolder.description.setText(Html.fromHtml(localTaskData.desc));
    // For example, a gold value of 20 shows "+20".
    localViewHolder.goldValue.setText("+" + localTaskData.gold);
    TaskList localTaskList = this.taskLists.get(localTaskData.id);
    String buttonText;
    // Task "1" uses the sign-in labels and all other tasks use the do-task labels. Each branch
    // sets clickability and background explicitly, because a recycled row may come from a row in
    // the other state.
    if (localTaskData.id.equals("1"))
    {
      // With no stored record the button stays active. A record with param1 of 0 shows the
      // signed-in label on the dark background.
      if ((localTaskList != null) && (localTaskList.getParam1().intValue() <= 0))
      {
        localViewHolder.button.setClickable(false);
        localViewHolder.buttonLayout.setClickable(false);
        localViewHolder.button.setBackgroundResource(R.drawable.btn_bg_dark_task);
        buttonText = this.activity.getString(R.string.task_signined_str);
      }
      else
      {
        localViewHolder.button.setClickable(true);
        localViewHolder.buttonLayout.setClickable(true);
        localViewHolder.button.setBackgroundResource(R.drawable.btn_bg_task);
        buttonText = this.activity.getString(R.string.task_signin_str);
      }
    }
    else if ((localTaskList != null) && (localTaskList.getParam1().intValue() <= 0))
    {
      localViewHolder.button.setClickable(false);
      localViewHolder.buttonLayout.setClickable(false);
      localViewHolder.button.setBackgroundResource(R.drawable.btn_bg_dark_task);
      buttonText = this.activity.getString(R.string.task_do_task_done_str);
    }
    else
    {
      localViewHolder.button.setClickable(true);
      localViewHolder.buttonLayout.setClickable(true);
      localViewHolder.button.setBackgroundResource(R.drawable.btn_bg_task);
      buttonText = this.activity.getString(R.string.task_do_task_str);
    }
    localViewHolder.button.setText(buttonText);
    return paramView;
  }

  @Override
  public void onClick(View paramView)
  {
    // The login check runs before the type check, so any tap while signed out opens the login
    // screen with arguments 2 and 7.
    Object localObject = paramView.getTag();
    if (!AccountManager.getInstance().isLoggedIn())
    {
      LoginMainActivity.startWithParam(this.activity.getApplication(), 2, 7);
      return;
    }
    if ((localObject instanceof TaskDatas.TaskData))
    {
      TaskDatas.TaskData localTaskData = (TaskDatas.TaskData)localObject;
      if (TextUtils.equals(localTaskData.id, "1"))
      {
        TaskManager.getInstance();
        // The activity's hashCode travels with the request, so the result event can be matched to
        // this activity. TaskBaseActivity compares it with its own hashCode.
        TaskManager.consume("" + localTaskData.id, this.activity.hashCode());
        new BaseTracerImpl("shorts_180007").put("tag", 1).report();
      }
    }
  }

  /**
   * Holds a row's child views so getView avoids repeated findViewById lookups on recycled rows.
   */
  public static class ViewHolder
  {
    public AsyncImageView icon;
    public TextView name;
    public TextView button;
    public RelativeLayout buttonLayout;
    public TextView description;
    public TextView goldValue;
  }
}
