/*
 * Request listener type fixed to receiving JSONObject results.
 */
package com.lib.net;

import org.json.JSONObject;

public abstract class JsonObjectListener implements Request.Listener<JSONObject> {}
