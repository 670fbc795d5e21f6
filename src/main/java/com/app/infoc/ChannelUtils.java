/*
 * Reads and stores channel ids through the InfocSP preferences of the application instance. The
 * main id can be set only while the stored value still equals the default, and the secondary id
 * only while nothing is stored.
 */
package com.app.infoc;

import com.cmcm.BloodEyeApplication;

public class ChannelUtils {

    public static int getChannelId() {
        return InfocSP.getInstance(BloodEyeApplication.getInstance()).getChannelId();
    }

    public static void setChannelId(int i) {
        // Zero is ignored for both ids, so passing 0 never writes anything.
        if (i != 0) {
            InfocSP sp = InfocSP.getInstance(BloodEyeApplication.getInstance());
            int sChannelId = sp.getChannelId();
            // Writes only while the stored id is still 200001, so the first nonzero id after
            // install sticks. Passing 200001 itself leaves the slot open to a later id.
            if (sChannelId == InfocSP.DEFAULT_CHANNEL) {
                sp.putInt2(InfocSP.KEY_CHANNEL_ID, i);
            }
        }
    }

    public static void saveSecondaryChannelId(int i) {
        if (i != 0) {
            // saveChannelId2 writes only when no secondary id is stored yet, so the first call
            // with a nonzero id wins.
            InfocSP.getInstance(BloodEyeApplication.getInstance()).saveChannelId2(String.valueOf(i));
        }
    }
}
