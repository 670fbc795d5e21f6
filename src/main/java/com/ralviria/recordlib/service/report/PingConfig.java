/*
 * Base connection-test settings: subclasses override isNeedPing to enable a test, which by default
 * never runs, and reset, which does nothing here.
 */
package com.ralviria.recordlib.service.report;

public abstract class PingConfig {
    public String mRemoteAddress = null;
    public int mPort = 0;
    public int mTimeout = 0;
    public boolean isNeedPing() {
        return false;
    }

    public void reset() {

    }

    public void setTestCb(GoogleTestCb cb) {
        mCb = cb;
    }

    public interface GoogleTestCb {
        void onResult(boolean isSuccess);
    }

    public GoogleTestCb mCb = null;
}
