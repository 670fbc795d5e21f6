/*
 * Starts an activity and reports success as a boolean, turning any exception from the launch into
 * false.
 */
package com.torrovex.push;

import android.content.Context;
import android.content.Intent;

public final class ComponentUtils {
    public static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
