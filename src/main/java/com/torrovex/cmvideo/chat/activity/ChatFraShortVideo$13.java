/*
 * Callback for the new-user effect guide dialog; it carries the guide type the dialog was shown
 * for. Close and try both dismiss the dialog, call injectBgOfDialog and report a shorts_new_effect
 * event, with action 3 for close and 2 for try. Try first acts on the guide type unless
 * isGuideBlocked returns true.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.SharedPreferences;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceMusicGuideActivity;
import com.cmcm.cmlive.activity.dialog.NewUserEffectGuideDialog;
import com.cmcm.user.config.ConfigManager;

final class ChatFraShortVideo$13
  implements NewUserEffectGuideDialog.Callback
{
  final ChatFraShortVideo fragment;
  final int guideType;

  ChatFraShortVideo$13(ChatFraShortVideo fragment, int guideType)
  {
    this.fragment = fragment;
    this.guideType = guideType;
  }
  
  @Override
  public final void onClose()
  {
    this.fragment.newUserGuideDialog.dismiss();
    ChatFraShortVideo.injectBgOfDialog(this.fragment);
    BaseTracer tracer = new BaseTracerImpl("shorts_new_effect").putInt("action", 3);
    // Guide type 2 is reported as 1, type 3 as 2, others as 3
    int types = 3;
    if (this.guideType == 2) {
      types = 1;
    } else if (this.guideType == 3) {
      types = 2;
    }
    tracer.putInt("types", types).report();
  }
  
  @Override
  public final void onTry()
  {
    // When blocked, onTry returns without dismissing the dialog or reporting anything.
    if (ChatFraShortVideo.isGuideBlocked(this.fragment)) {
      return;
    }
    // Types 2 and 4 clear short_video_new and set their own guide preference to 1. Type 3 opens
    // the dance music guide until config_show_bodydance_guide is set, and the dance music screen
    // after that. It then records body_dance_new. Other types go straight to dismissal.
    if (this.guideType == 2)
    {
      ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("short_video_new", false);
      ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("new_user_effect_guide", 1);
    }
    else if (this.guideType == 3)
    {
      boolean guideShown = ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false);
      if (!guideShown) {
        DanceMusicGuideActivity.launchWithBattle(this.fragment.getActivity(), "", "", null);
      } else {
        DanceMusicActivity.launchWithBattle(this.fragment.getActivity(), "", "", null);
      }
      // Mode 0 is MODE_PRIVATE, and apply() writes the change asynchronously.
      SharedPreferences.Editor editor = this.fragment.getActivity().getSharedPreferences("preference_dialog_key", 0).edit();
      editor.putInt("body_dance_new", 1);
      editor.apply();
    }
    else if (this.guideType == 4)
    {
      ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("short_video_new", false);
      ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("new_user_filter_guide", 1);
    }
    this.fragment.newUserGuideDialog.dismiss();
    ChatFraShortVideo.injectBgOfDialog(this.fragment);
    BaseTracer tracer = new BaseTracerImpl("shorts_new_effect").putInt("action", 2);
    // Uses the same type mapping as onClose: 2 becomes 1, 3 becomes 2, and anything else becomes
    // 3.
    int types = 3;
    if (this.guideType == 2) {
      types = 1;
    } else if (this.guideType == 3) {
      types = 2;
    }
    tracer.putInt("types", types).report();
  }
}
