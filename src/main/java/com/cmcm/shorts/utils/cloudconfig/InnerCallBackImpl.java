/*
 * Supplies app identity to the cloud config library: a version string, the package name, an id
 * made of device and country, and the channel id. Each is read through the application instance.
 */
package com.cmcm.shorts.utils.cloudconfig;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.app.infoc.ChannelUtils;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.ijinshan.cloudconfig.callback.InnerCallBack;
import com.ijinshan.cloudconfig.util.UtilsHelper;

import java.util.Locale;

public class InnerCallBackImpl implements InnerCallBack {
  @Override
  public final String getAppVersion() {
    PackageManager pm = BloodEyeApplication.getInstance().getPackageManager();
    PackageInfo pi;
    try {
      pi = pm.getPackageInfo(BloodEyeApplication.getInstance().getPackageName(), 0);
      // The versionCode is split into four fields. Example: 12034567 gives 1.2.3.4567
      // (12034567/10000000 = 1, 12%10 = 2, 1203%100 = 3, 4567). A failed package lookup falls
      // through to the empty string.
      int a = pi.versionCode;
      // 将versionCode拆分为四段版本号
      String b = String.format(Locale.US, "%d.%d.%d.%d", a / 10000000, (a / 1000000) % 10,
          (a / 10000) % 100, a % 10000);
      if (!TextUtils.isEmpty(b)) {
        return b.replace(" ", "");
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return "";
  }

  @Override
  public final String getPackageName2() {
    return BloodEyeApplication.getInstance().getPackageName();
  }

  @Override
  public final String getUniqueId() {
    // The device id and the country code are joined with an underscore.
    return UtilsHelper.getDeviceId(BloodEyeApplication.getInstance())
        + "_"
        + GlobalEnv.getCountryCode();
  }

  @Override
  public final String getChannel() {
    return ChannelUtils.getChannelId() + "";
  }
}
