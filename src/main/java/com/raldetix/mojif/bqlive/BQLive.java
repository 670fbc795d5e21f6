/*
 * Entry point for the gift animation library. initialize stores the application context and app
 * credentials and starts the periodic event upload, and sendGift and viewGift queue usage events
 * through EventReporter. loadAnimationConfig turns a package directory's encrypted config.txt into
 * an AnimationConfig tree. The nested classes are plain holders filled from JSON: FrameConfig
 * places an element on one frame, while SpriteConfig and NicknameConfig add the shadow and border
 * styling they share through StyleConfig. Call initialize first, because the event logger builds
 * its storage directory from getContext when it is first used.
 */
package com.raldetix.mojif.bqlive;

import android.content.Context;

import com.raldetix.mojif.bqlive.util.Decryptor;
import com.raldetix.mojif.bqlive.util.ZipExtractor;
import com.raldetix.mojif.bqlive.event.EventReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BQLive {
  /**
   * Parsed animation description. The frame arrays and style configs stay null when their keys are
   * absent from the JSON, and staticFrame stays 0 when "static" is absent.
   */
  public static class AnimationConfig {
    private int height;
    private int width;
    public FrameConfig[] hostAvatarFrames;
    public SpriteConfig hostAvatarSprite;
    public FrameConfig[] senderAvatarFrames;
    public SpriteConfig senderAvatarSprite;
    public NicknameConfig hostNicknameConfig;
    public FrameConfig[] hostNicknameFrames;
    public NicknameConfig senderNicknameConfig;
    public FrameConfig[] senderNicknameFrames;
    public int frameCount;
    public int staticFrame;
    public boolean fullScreen;
    /**
     * Frame indices listed under "main", kept in file order.
     */
    public int[] mainFrames;
    /**
     * Keyed by each name in the "sub" list.
     */
    public Map<String, SubAnimationConfig> subAnimations;
    /**
     * Frames per second; 12 when the config omits "fps".
     */
    public int fps;
  }

  /**
   * Placement of one element on one frame, read from keys whose names differ from the fields; for
   * example "rotate" fills rotation and "x" fills posX.
   */
  public static class FrameConfig {
    public float alpha;
    public float height;
    public float posX;
    public float posY;
    public float rotation;
    public float scale;
    public float width;

    /**
     * Every key is read with getDouble, so a frame object missing any of the seven keys throws
     * JSONException and aborts the whole config load.
     */
    private FrameConfig(JSONObject json) throws JSONException {
      this.rotation = (float) json.getDouble("rotate");
      this.alpha = (float) json.getDouble("alpha");
      this.posX = (float) json.getDouble("x");
      this.posY = (float) json.getDouble("y");
      this.height = (float) json.getDouble("height");
      this.width = (float) json.getDouble("width");
      this.scale = (float) json.getDouble("scale");
    }

    /**
     * A null array returns null, which is how optional frame lists left out of the config end up
     * null; otherwise it builds one FrameConfig per element, in order.
     */
    public static FrameConfig[] parseFrames(JSONArray json) throws JSONException {
      if (json == null)
        return null;
      FrameConfig[] frames = new FrameConfig[json.length()];
      for (int i = 0; i < json.length(); i++)
        frames[i] = new FrameConfig(json.getJSONObject(i));
      return frames;
    }
  }

  /**
   * An image placed on the animation frame by frame: its bitmap and where it is on each frame.
   */
  public static class Image {
    public android.graphics.Bitmap bitmap;
    public FrameConfig[] configs;
  }

  public static class SubAnimationConfig {
    public SpriteConfig sprite;
    public FrameConfig[] frames;
  }

  /**
   * Styling shared by sprites and nicknames. Every key is optional, so absent colors come back as
   * empty strings and absent numbers as 0.
   */
  static class StyleConfig {
    private String shadowColor;
    private String borderColor;
    private int shadowX;
    private int shadowY;
    private int shadowBlur;
    private int borderWidth;

    public StyleConfig(JSONObject json) throws JSONException {
      this.shadowColor = json.optString("shadowColor");
      this.borderColor = json.optString("borderColor");
      this.shadowX = json.optInt("shadowX");
      this.shadowY = json.optInt("shadowY");
      this.shadowBlur = json.optInt("shadowBlur");
      this.borderWidth = json.optInt("borderWidth");
    }

    public String getShadowColor() {
      return this.shadowColor;
    }

    public String getBorderColor() {
      return this.borderColor;
    }

    public int getShadowX() {
      return this.shadowX;
    }

    public int getShadowY() {
      return this.shadowY;
    }

    public int getShadowBlur() {
      return this.shadowBlur;
    }

    public int getBorderWidth() {
      return this.borderWidth;
    }
  }

  /**
   * Unlike the inherited style fields, alignment and color are required and throw JSONException
   * when missing.
   */
  public static class NicknameConfig extends BQLive.StyleConfig {
    public int alignment;
    public String color;

    public NicknameConfig(JSONObject json) throws JSONException {
      super(json);
      this.alignment = json.getInt("alignment");
      this.color = json.getString("color");
    }
  }

  /**
   * width, height and cornerRadius are required keys; a missing one throws JSONException.
   */
  public static class SpriteConfig extends BQLive.StyleConfig {
    public int cornerRadius;
    public int height;
    public int width;

    public SpriteConfig(JSONObject json) throws JSONException {
      super(json);
      this.width = json.getInt("width");
      this.height = json.getInt("height");
      this.cornerRadius = json.getInt("cornerRadius");
    }
  }

  /**
   * Holds the application context, so this static keeps no activity alive.
   */
  private static Context appContext;

  /**
   * Stores the credentials on the SessionInfo singleton and posts the first upload request; each
   * later upload check schedules the next.
   */
  public static void initialize(Context context, String appId, String appKey) {
    appContext = context.getApplicationContext();
    SessionInfo.getInstance().appId = appId;
    SessionInfo.getInstance().appKey = appKey;
    EventReporter.requestUpload();
  }

  public static Context getContext() {
    return appContext;
  }

  /**
   * Reads the whole file in one read sized by available(), and returns null when that read
   * delivers fewer bytes than announced. "height", "width" and "frame" are required; every other
   * key is optional.
   */
  public static AnimationConfig loadAnimationConfig(String packageDir) throws JSONException, IOException {
    InputStream inputStream = new FileInputStream(new File(packageDir, "config.txt"));
    int size = inputStream.available();
    byte[] buffer = new byte[size];
    if (inputStream.read(buffer) == size) {
      inputStream.close();
      // The file text goes through Decryptor.decrypt before it is parsed as JSON.
      JSONObject jsonObject = new JSONObject(Decryptor.decrypt(new String(buffer)));
      AnimationConfig config = new AnimationConfig();
      config.hostAvatarFrames = FrameConfig.parseFrames(jsonObject.optJSONArray("hostAvatar"));
      config.senderAvatarFrames = FrameConfig.parseFrames(jsonObject.optJSONArray("senderAvatar"));
      // isNull is true both for a missing key and for an explicit JSON null, so either case leaves
      // the sprite unset.
      if (!jsonObject.isNull("hostAvatarConfig"))
        config.hostAvatarSprite = new SpriteConfig(jsonObject.optJSONObject("hostAvatarConfig"));
      if (!jsonObject.isNull("senderAvatarConfig"))
        config.senderAvatarSprite = new SpriteConfig(jsonObject.optJSONObject("senderAvatarConfig"));
      config.hostNicknameFrames = FrameConfig.parseFrames(jsonObject.optJSONArray("hostNickName"));
      config.senderNicknameFrames = FrameConfig.parseFrames(jsonObject.optJSONArray("senderNickName"));
      if (!jsonObject.isNull("hostNickNameConfig"))
        config.hostNicknameConfig = new NicknameConfig(jsonObject.optJSONObject("hostNickNameConfig"));
      if (!jsonObject.isNull("senderNickNameConfig"))
        config.senderNicknameConfig = new NicknameConfig(jsonObject.optJSONObject("senderNickNameConfig"));
      config.height = jsonObject.getInt("height");
      config.width = jsonObject.getInt("width");
      config.frameCount = jsonObject.getInt("frame");
      if (!jsonObject.isNull("static"))
        config.staticFrame = jsonObject.getInt("static");
      if (!jsonObject.isNull("main")) {
        JSONArray jsonArray = jsonObject.getJSONArray("main");
        int[] mainFrames = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++)
          mainFrames[i] = jsonArray.getInt(i);
        config.mainFrames = mainFrames;
      }
      // Each name in "sub" points at two more top-level keys. For a name "a", the sprite comes
      // from "ac" and the frames from "af", and both are required once the name is listed.
      if (!jsonObject.isNull("sub")) {
        JSONArray jsonArray = jsonObject.getJSONArray("sub");
        Map<String, SubAnimationConfig> subs = new HashMap<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
          String subKey = jsonArray.getString(i);
          SubAnimationConfig subConfig = new SubAnimationConfig();
          subConfig.sprite = new SpriteConfig(jsonObject.getJSONObject(subKey + "c"));
          subConfig.frames = FrameConfig.parseFrames(jsonObject.getJSONArray(subKey + "f"));
          subs.put(subKey, subConfig);
        }
        config.subAnimations = subs;
      }
      // Only the value 1 turns on full screen; an absent key or any other number gives false.
      config.fullScreen = (jsonObject.optInt("full_screen", 0) == 1);
      config.fps = jsonObject.optInt("fps", 12);
      return config;
    } else {
      inputStream.close();
      return null;
    }
  }

  /**
   * Passes both arguments straight to ZipExtractor.unzip.
   */
  public static void savePreference(String config, String videoPath) {
    ZipExtractor.unzip(config, videoPath);
  }

  /**
   * Returns at once, because the event is only queued here and is written to disk later on the
   * reporter's handler thread.
   */
  public static void sendGift(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String giftAmount) {
    EventReporter.logSend(userId, userName, hostId, hostName, giftId, giftName, giftAmount);
  }

  /**
   * Same as sendGift, but the event is recorded with action "view".
   */
  public static void viewGift(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String giftAmount) {
    EventReporter.logView(userId, userName, hostId, hostName, giftId, giftName, giftAmount);
  }
}
