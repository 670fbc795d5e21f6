/*
 * Shows a titleless reward dialog with a coin amount. It closes itself 650 ms after show, or
 * earlier through the close or confirm view. The constructor builds the dialog and wires both
 * views, setReward fills in the text, and show displays the dialog and schedules dismiss on the
 * main thread. Either button dismisses the dialog and sets dialog to null, after which show and
 * dismiss do nothing.
 */
package com.torrovex.tasksystem;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;

public class TaskDialogCoinAnimation
{
  private TaskDialogCoinAnimationCallBack callBack = null;
  protected Context context;
  protected Dialog dialog;
  /**
   * The caller sets gold and then passes it to setReward. The text changes only through setReward.
   */
  int gold;
  private TextView rewardText;

  public TaskDialogCoinAnimation(Context paramContext)
  {
    this.context = paramContext;
    this.dialog = new Dialog(paramContext, R.style.taskDialogAnimationStyle);
    // A touch outside also closes the dialog, but only the buttons set dialog to null.
    this.dialog.setCanceledOnTouchOutside(true);
    this.dialog.getWindow().setWindowAnimations(R.style.dialog_coin_animation);
    // The feature must be requested before setContentView, or
    // it throws.
    this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.dialog.setContentView(R.layout.task_dialog_coin_animation);
    this.rewardText = ((TextView)this.dialog.findViewById(R.id.task_dialog_reward_coin));
    if (this.dialog != null)
      this.dialog.findViewById(R.id.task_dialog_title_close).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View paramView)
        {
          if (TaskDialogCoinAnimation.this.dialog != null)
          {
            TaskDialogCoinAnimationCallBack back = TaskDialogCoinAnimation.this.callBack;
            TaskDialogCoinAnimation.this.dialog.dismiss();
            TaskDialogCoinAnimation.this.dialog = null;
          }
        }
      });
    if (this.dialog != null)
      this.dialog.findViewById(R.id.task_dialog_bottom_confirm).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View paramView)
        {
          if (TaskDialogCoinAnimation.this.dialog != null)
          {
            TaskDialogCoinAnimationCallBack back = TaskDialogCoinAnimation.this.callBack;
            TaskDialogCoinAnimation.this.dialog.dismiss();
            TaskDialogCoinAnimation.this.dialog = null;
          }
        }
      });
  }

  public final void setReward(int paramInt)
  {
    if (this.rewardText != null)
      this.rewardText.setText(this.context.getString(R.string.reward_coin, new Object[] { Integer.valueOf(paramInt) }));
  }

  public final void show()
  {
    if (this.dialog != null)
    {
      this.dialog.show();
      // If a button has already set dialog to null, the delayed dismiss finds null and does
      // nothing.
      MainThreadHandler.postDelayed(new Runnable()
      {
        @Override
        public final void run()
        {
          TaskDialogCoinAnimation.this.dismiss();
        }
      }
      , 650L);
    }
  }

  public final void dismiss()
  {
    if (this.dialog != null)
      this.dialog.dismiss();
  }

  public interface TaskDialogCoinAnimationCallBack
  {
  }
}
