package com.cmcm.orion.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /** Opens a market: link in the store app; when none takes it, opens webUrl (if given) in a browser. */
    public static void openMarketUrl(String marketUrl, Context context, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        if (!startActivity(context, intent) && webUrl != null) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    /** Starts the intent in a new task; false when nothing can take it. */
    public static boolean startActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
