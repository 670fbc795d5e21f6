/*
 * Reads tuning values from the cloud config library, each by a number, a group name and a key, and
 * falls back to a hard-coded default. Recorder getters pick a normal key or a _slow key depending
 * on the network check, so the cloud side can tune the two cases separately. Switch getters treat
 * only the exact value 1 as on.
 */
package com.cmcm.shorts.utils.cloudconfig;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.ralviria.recordlib.service.util.NetworkMonitor;

public class RemoteConfig {
  //判断是否直接使用wifi的配置
    //非移动网络或快速数据网络时，则为true
    //其他情况下，为false
  private static boolean isWifiOrFastNetwork(){
      return !NetworkMonitor.mobileNetwork() || NetworkMonitor.isFastNetDataNetWork();
  }

  public static int getRecorderVideoFrameRate() {
    Integer a = 2;
    String b = "recorder";
    String c;
    int defaultValue;
    // Both branches use the same default (15); only the key that is read differs.
    if (isWifiOrFastNetwork()) {
      c = "rec_vfr";
      defaultValue = 15;
    } else {
      c = "rec_vfr_slow";
      defaultValue = 15;
    }
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  public static int getRecorderVideoKeyInterval() {
    Integer a = 2;
    String b = "recorder";
    String c;
    int defaultValue;
    if (isWifiOrFastNetwork()) {
      c = "rec_vki";
      defaultValue = 1;
    } else {
      c = "rec_vki_slow";
      defaultValue = 1;
    }
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  public static int getRecorderVideoBitrate() {
    Integer a = 2;
    String b = "recorder";
    String c;
    int defaultValue;
    if (isWifiOrFastNetwork()) {
      c = "rec_vbr";
      // Example with no cloud value: a fast network gives 680*1024 = 696,320, and slow mobile
      // gives 550*1024 = 563,200.
      defaultValue = 680;
    } else {
      c = "rec_vbr_slow";
      defaultValue = 550;
    }
    return CloudConfigExtra.getInt(a, b, c, defaultValue) * 1024;
  }

  public static int getRecorderAudioBitrate() {
      Integer a = 2;
    String b = "recorder";
    String c;
    int defaultValue;
    if (isWifiOrFastNetwork()) {
      c = "rec_abr";
      defaultValue = 32;
    } else {
      c = "rec_abr_slow";
      defaultValue = 32;
    }
    // Scaled by 1024 like the video bitrate, so the default 32 becomes 32,768.
    return CloudConfigExtra.getInt(a, b, c, defaultValue) * 1024;
  }

  public static int getSysMsgShowTime() {
    Integer a = 2;
    String b = "message";
    String c = "sysmsg_showtime";
    int defaultValue = 30;
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  /**
   * No default is passed, so the result for a missing key is whatever getLong returns.
   */
  public static long getPeopleMaximum() {
    Integer a = 2;
    String b = "number";
    String c = "people_maximum";
    return CloudConfigExtra.getLong(a, b, c);
  }

  /**
   * Danmu spacing and speed come back as doubles, with defaults 0.5 and 0.2 when no value is set.
   */
  public static double getDanmuSpace() {
    Integer a = 2;
    String b = "danmu";
    String c = "danmu_space";
    double defaultValue = 0.5d;
    return CloudConfigExtra.getDouble(a, b, c, defaultValue);
  }

  public static double getDanmuSpeed() {
    Integer a = 2;
    String b = "danmu";
    String c = "danmu_speed";
    double defaultValue = 0.2d;
    return CloudConfigExtra.getDouble(a, b, c, defaultValue);
  }

  /**
   * 录像的清晰度
   */
  public static int getShortRecLevel() {
    // Unlike the recorder getters above, the short_rec values ignore network type and read a
    // single key.
    Integer a = 2;
    String b = "recorder";
    String c = "short_rec_level";
    int defaultValue = 2;
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  /**
   * 录制视频帧率
   */
  public static int getShortRecVfr() {
    Integer a = 2;
    String b = "recorder";
    String c = "short_rec_vfr";
    int defaultValue = 15;
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  /**
   * 录制视频关键帧间隔
   */
  public static int getShortRecVki() {
    Integer a = 2;
    String b = "recorder";
    String c = "short_rec_vki";
    int defaultValue = 1;
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  /**
   * 导出视频码率
   */
  public static int getShortExportBr() {
    Integer a = 2;
    String b = "recorder";
    String c = "short_export_br";
    int defaultValue = 3000;
    // These short-video bitrates scale by 1000, not 1024: the default export rate 3000 becomes
    // 3,000,000, and the audio default 32 becomes 32,000.
    return CloudConfigExtra.getInt(a, b, c, defaultValue) * 1000;
  }

  /**
   * 录制音频码率
   */
  public static int getShortRecAbr() {
    Integer a = 2;
    String b = "recorder";
    String c = "short_rec_abr";
    int defaultValue = 32;
    return CloudConfigExtra.getInt(a, b, c, defaultValue) * 1000;
  }

  public static String getWebUpdateInfo() {
    Integer a = 2;
    String b = "web";
    String c = "key_web_update_info";
    // The default passed is null, so callers should expect null as a possible result.
    String defaultValue = null;
    return CloudConfigExtra.getString(a, b, c, defaultValue);
  }

  public static int getWebUpdateInterval() {
    Integer a = 2;
    String b = "web";
    String c = "key_web_update_interval";
    int defaultValue = 6;
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  public static boolean isDumperEnabled() {
    // Crash-reporter keys pass 3 as the first argument, where the other getters pass 2.
    Integer a = 3;
    String b = "jni_crash_reporter";
    String c = "dumper_enable";
    int defaultValue = 0;
    // Only an exact 1 enables it; 0, 2 or any other value reads as off.
    return 1 == CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  public static boolean isInfocEnabled() {
    Integer a = 3;
    String b = "jni_crash_reporter";
    String c = "infoc_enable";
    int defaultValue = 0;
    return 1 == CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  public static int getJniUploadType() {
    Integer a = 3;
    String b = "jni_crash_reporter";
    String c = "upload_type";
    int defaultValue = 0;
    return CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  /**
   * The CMIM switch (the same value CloudConfigDefine.getCMIMSwitch reads).
   */
  public static boolean isCmimSwitchOn() {
    Integer a = 2;
    String b = "cmim";
    String c = "switch";
    int defaultValue = 0;
    return 1 == CloudConfigExtra.getInt(a, b, c, defaultValue);
  }

  /**
   * A per-content-type CMIM switch, keyed by the content type name.
   */
  public static boolean isSwitchOn(String key) {
    Integer a = 2;
    String b = "cmim";
    int defaultValue = 0;
    // The caller's key is looked up in the cmim group as given, so isSwitchOn("switch") reads the
    // same value as isCmimSwitchOn.
    return 1 == CloudConfigExtra.getInt(a, b, key, defaultValue);
  }
}
