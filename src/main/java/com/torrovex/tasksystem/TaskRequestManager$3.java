/*
 * Handles the banner-list response. A non-empty body that parses with at least one banner is
 * written to the banner data file and parsed again into BannerManager's bannerData. The first
 * parsed copy is then posted on EventBus. A failed code, an empty body or an empty list changes
 * nothing and posts nothing.
 */
package com.torrovex.tasksystem;

import android.text.TextUtils;

import com.cm.common.io.FileUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.tasksystem.banner.BannerData;
import com.torrovex.tasksystem.banner.BannerManager;

import de.greenrobot.event.EventBus;

public final class TaskRequestManager$3
  implements AsyncActionCallback
{
  public TaskRequestManager$3(TaskRequestManager paramTaskRequestManager)
  {
  }

  @Override
  public final void onResult(int paramInt, Object paramObject)
  {
    if (paramInt == 1)
    {
      String response = (String)paramObject;
      if (!TextUtils.isEmpty(response))
      {
        BannerData localBannerData = BannerData.parse(response);
        if ((localBannerData != null) && (localBannerData.data != null) && (localBannerData.data.size() > 0))
        {
          BannerManager localBannerManager = BannerManager.getInstance();
          FileUtils.writeString(response, BannerManager.getBannerDataPath());
          if (!TextUtils.isEmpty(response))
            localBannerManager.bannerData = BannerData.parse(response);
          EventBus.getDefault().post(localBannerData);
        }
      }
    }
  }
}
