/*
 * Serializes any object to a JSON string using a new Gson instance.
 */
package com.cmcm.game.util;

import com.google.gson.Gson;

public class GsonUtil {

    public static String toJson(Object object){
        return new Gson().toJson(object);
    }
}
