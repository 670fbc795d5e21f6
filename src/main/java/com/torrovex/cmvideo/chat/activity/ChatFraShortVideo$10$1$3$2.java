/*
 * Main-thread runnable that ChatFraShortVideo$10$1$3.onSuccess posts after the dance resource
 * download. It checks that the fragment's activity is still usable and loads the resource. On
 * success it sets config_show_bodydance_guide, hides loading, and launches the short video
 * recorder with ConfigManager's getDancePropsUsedGid value.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.user.config.ConfigManager;

final class ChatFraShortVideo$10$1$3$2
  implements Runnable
{
  final ChatFraShortVideo$10$1$3 downloadCallback;
  final BodyDanceDownloadHelper.Callback callback;
  final BodyDanceDownLoadBean bean;

  ChatFraShortVideo$10$1$3$2(ChatFraShortVideo$10$1$3 downloadCallback, BodyDanceDownloadHelper.Callback callback, BodyDanceDownLoadBean bean)
  {
    this.downloadCallback = downloadCallback;
    this.callback = callback;
    this.bean = bean;
  }
  
  @Override
  public final void run()
  {
    // Returns when the activity is null, finishing or destroyed, so nothing is launched from a
    // dead screen. Loading is not hidden on these paths.
    if ((this.downloadCallback.task.callback.fragment.act == null) || (this.downloadCallback.task.callback.fragment.act.isFinishing())) {
      return;
    }
    if (this.downloadCallback.task.callback.fragment.act.isDestroyed()) {
      return;
    }
    // If loadResource returns false, the method stops here and the loading indicator stays shown.
    if (!BodyDanceDownloadHelper.loadResource(this.callback, this.bean, this.downloadCallback.task.callback.fragment.getActivity())) {
      return;
    }
    // This flag makes ChatFraShortVideo$13 open the dance screen directly instead of its guide
    // next time.
    ConfigManager.getInstance().saveBoolean("config_show_bodydance_guide", true);
    this.downloadCallback.task.callback.fragment.hideLoading();
    ShortVideoRecorderActivity.launchWithParticle(this.downloadCallback.task.callback.fragment.act, ConfigManager.getInstance().getDancePropsUsedGid());
    // frameIndex is reset to 1 only after the recorder launch has been requested.
    BodyDanceDataManager.getInstance().frameIndex = 1;
  }
}
