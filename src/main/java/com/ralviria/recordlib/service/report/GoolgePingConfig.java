/*
 * Decides whether a connection test is due: it asks for one only when the stored exception's
 * message mentions UnknownHostException, and then only on roughly one call in a hundred; reset
 * clears the exception so later checks answer false.
 */
package com.ralviria.recordlib.service.report;

import java.util.Random;

public class GoolgePingConfig extends PingConfig {
    private Exception mException = null;
    private static final String GOOGLE_COM = "www.google.com";
    public static final int MAX_PRO = 100;

    public GoolgePingConfig(Exception e, String remoteAddress, int port, int timeOut) {
        mException = e;
        mRemoteAddress = remoteAddress;
        mPort = port;
        mTimeout = timeOut;
    }

    @Override
    public boolean isNeedPing() {
        return isNeedTestConnect();
    }

    @Override
    public void reset() {
        mException = null;
    }

    private boolean checkProbability() {
        Random random = new Random();
        // Draws 0 to 99, so a true result has a 1 in 100 chance.
        int randomInt = random.nextInt(MAX_PRO);
        return 0 == randomInt;
    }

    public boolean isNeedTestConnect() {
        String errMsg = mException != null ? mException.getMessage() : null;
        return checkProbability() && mException != null && errMsg != null &&
                errMsg.contains("UnknownHostException");

    }

}
