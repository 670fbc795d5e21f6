/*
 * Process-wide holder for the app credentials and a device identifier that Preferences keeps
 * across runs; getInstance creates the single instance on first call.
 */
package com.raldetix.mojif.bqlive;

import com.raldetix.mojif.bqlive.storage.Preferences;

import java.util.UUID;

public class SessionInfo {

  private static SessionInfo instance;
  private static String sessionId;
  private static String sessionToken;
  public String appId;
  public String appKey;
  public String deviceId = Preferences.getString("device_identity");

  /**
   * The field initializer has already read the stored id. Only when none was stored is a random
   * UUID created and saved, so later runs reuse it.
   */
  private SessionInfo() {
    if (this.deviceId == null) {
      this.deviceId = UUID.randomUUID().toString();
      Preferences.putString("device_identity", this.deviceId);
    }
  }

  public static SessionInfo getInstance() {
    if (instance == null)
      instance = new SessionInfo();
    return instance;
  }

  public static String getSessionId() {
    return sessionId;
  }

  public static String getSessionToken() {
    return sessionToken;
  }

}
