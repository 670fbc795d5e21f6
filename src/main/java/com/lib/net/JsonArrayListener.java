/*
 * Request listener type fixed to receiving JSONArray results.
 */
package com.lib.net;

import org.json.JSONArray;

public abstract class JsonArrayListener implements Request.Listener<JSONArray> {}
