/*
 * Supplies the video call SDK with this app's context, ids, account type, current user id and
 * signature token through one shared instance. The static useTestServer flag switches the app id,
 * the SDK app id and the channel id together between two value sets.
 */
package com.torrovex.cmvideo.chat.vcall;

import android.content.Context;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.TencentTokenManager;
import com.cmcm.user.account.AccountManager;
import com.cmcm.vcall.VCallContext;

public class VCallContextHelper implements VCallContext.IVCallContextHelper {
    private static VCallContextHelper instance = null;
    /**
     * Read once when the class loads, so a later change to hasConflictA does not switch the ids.
     */
    private static final boolean useTestServer = CommonConflict.hasConflictA;
    private static final Object lock = new Object();

    public VCallContextHelper() {
    }

    public static VCallContextHelper getInstance() {
        synchronized(lock) {
            if (instance == null) {
                instance = new VCallContextHelper();
            }

            return instance;
        }
    }

    @Override
    public final Context getContext() {
        return BloodEyeApplication.getInstance().getApplicationContext();
    }

    public final int getAppId() {
        return useTestServer ? 1000000002 : 1000000001;
    }

    @Override
    public final String getAccountType() {
        return "10000";
    }

    @Override
    public final String getAppIdAt3rd() {
        // Returns getAppId as decimal text; for example, 1000000001 becomes "1000000001".
        return Integer.toString(this.getAppId());
    }

    @Override
    public final int getSdkAppId() {
        return useTestServer ? 1000000004 : 1000000003;
    }

    /**
     * Static, unlike the other getters, so it can be read without the shared instance.
     */
    public static int getChannelId() {
        return useTestServer ? 10002 : 10001;
    }

    @Override
    public final String getIdentifier() {
        return AccountManager.getInstance().getUid();
    }

    @Override
    public final String getUserSig() {
        // Fetched from the token manager on every call rather than cached here.
        return TencentTokenManager.getInstance(1).getToken();
    }
}
