/*
 * Parses a push payload given as a flat JSON object into a key list and a key-to-string map, keeps
 * the raw text, and looks values up by key. A report_ratio entry, when present, overrides
 * reportRatio, which otherwise stays at 100. MessageType pairs each message kind with an integer
 * code.
 */
package com.torrovex.push.push.pushapi;

import android.text.TextUtils;

import com.torrovex.push.push.CommonFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PushMessage
{
  public int reportRatio = 100;
  private String content = null;
  private List<String> keys = new ArrayList<String>();
  public String rawJson = null;
  private Map<String, String> values = new HashMap<String, String>();

  /**
   * Returns false for empty input or on any parse error, and true in every other case, whether or
   * not report_ratio is present. Keys read before an error stay in keys and values.
   */
  public final boolean parse(String paramString)
  {
    boolean bool = true;
    if (!TextUtils.isEmpty(paramString))
    {
      try
      {
        this.rawJson = String.valueOf(paramString);
        JSONObject localJSONObject = new JSONObject(paramString);
        Iterator<String> localIterator = localJSONObject.keys();
        while (localIterator.hasNext())
        {
          String key = localIterator.next();
          String value = localJSONObject.getString(key);
          this.keys.add(key);
          this.values.put(key, value);
        }
        String ratio = this.values.get("report_ratio");
        if (!TextUtils.isEmpty(ratio))
        {
          // For example, "report_ratio":"30" sets reportRatio to 30.
          this.reportRatio = ((int)CommonFunc.parseLongOrDefault(ratio));
          return true;
        }
        return bool;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return false;
  }

  /**
   * An absent key gives null. Later parse calls add to the same map, so a repeated key keeps its
   * latest value.
   */
  public final String getValue(String paramString)
  {
    if ((this.values != null) && (this.values.containsKey(paramString)))
      return this.values.get(paramString);
    return null;
  }

  public enum MessageType
  {
    TYPE_Notify(1),
    TYPE_Pipe(2),
    TYPE_Other(3);

    private int mValue = 0;

    MessageType(int paramInt1)
    {
      this.mValue = paramInt1;
    }
  }
}
