/*
 * Runs queued connection tests through a single lazily created AsyncConsumerTask: addNetTask hands
 * a PingConfig to it, and the consumer callback opens a socket to the config's address and port
 * when isNeedPing agrees, reporting the outcome through the config's callback.
 */
package com.ralviria.recordlib.service.report;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetTestManager {
    private static volatile NetTestManager mInstance;
    private AsyncConsumerTask<PingConfig> mThread;

    private NetTestManager() {
        mThread = new AsyncConsumerTask.Builder<PingConfig>().
                mWaitTime(1000 * 60 * 1).mCallback(new AsyncConsumerTask.ConsumerCallback() {
            @Override
            public void consumeProduct(Object o) {
                PingConfig product = (PingConfig) o;
                Socket sk = null;
                try {
                    if (product != null && product.isNeedPing()) {
                        sk = new Socket();
                        // Blocks for at most mTimeout milliseconds, where 0 waits without limit; a
                        // refused, unresolved or timed-out connect throws and is reported as false
                        // below.
                        sk.connect(new InetSocketAddress(product.mRemoteAddress, product.mPort), product.mTimeout);
                        if (product.mCb != null) {
                            product.mCb.onResult(sk.isConnected());
                        }
                    }
                } catch (Exception e) {
                    if (product.mCb != null) {
                        product.mCb.onResult(false);
                    }
                }
                try {
                    // Closes only a connected socket; configs skipped by isNeedPing leave sk null.
                    if (sk != null && sk.isConnected()) {
                        sk.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).build();
    }

    public static NetTestManager getInstance() {
        if (mInstance == null) {
            synchronized (NetTestManager.class) {
                if (mInstance == null) {
                    mInstance = new NetTestManager();
                }
            }
        }
        return mInstance;
    }

    public void addNetTask(PingConfig pingConfig) {
        if (mThread != null) {
            mThread.addProduct(pingConfig);
        }

    }

}
