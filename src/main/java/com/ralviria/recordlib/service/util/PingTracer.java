/*
 * Measures TCP connect times to four fixed hosts on a background HandlerThread and passes all four
 * results to a callback. The first round runs 1 s after start, and each later round runs 5 s after
 * the previous one ends. start must come before stop; stop removes the pending round and quits the
 * thread. Each result is a time in milliseconds or a negative code.
 */
package com.ralviria.recordlib.service.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class PingTracer{

    public static interface PingCallback{
        public void onPingResult(long googlePing , long ksyUpliveingPing , long wslivePing , long ksliveingPing);
    }

    /**
     * Period in milliseconds; start waits a fifth of it, 1000 ms, before the first round.
     */
    private static final long CHECK_INTERNVAL = 5000;
    /**
     * use for checking network connection
     * */
    private static final String GOOGLE_COM = "www.google.com";

    /**
     * livestreaming server Host
     * */
    private static final String KSYUPLIVE_HOST = "stream-a.example";

    /**
     * livestreaming server Host
     * */
    private static final String WSUPLIVE_HOST = "stream-b.example";

    /**
     * livestreaming server Host
     * */
    private static final String KSLIVE_HOST = "origin.example";

    Handler mHandler;
    HandlerThread mThread;
    PingCallback mPingCallback;

    /**
     * Reschedules itself after each round finishes. Because connects run one after another with a
     * 3000 ms timeout each, a round can add up to 12 s before the next delay starts.
     */
    private Runnable mRuncheck = new Runnable() {
        @Override
        public void run() {
            _internRun();
            mHandler.postDelayed(mRuncheck, CHECK_INTERNVAL);
        }
    };

    /**
     * Repeat calls while running are ignored, and the first callback is kept.
     */
    public synchronized void start(PingCallback callback){
        if(mThread==null){
            mPingCallback = callback;
            mThread = new HandlerThread("ping_tracer");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            mHandler.postDelayed(mRuncheck,CHECK_INTERNVAL/5);
        }
    }

    public synchronized void stop(){
        if(mThread!=null){
            mHandler.removeCallbacks(mRuncheck);
            mThread.quit();
            mThread = null;
        }
    }



    /**
     * Returns the connect time in wall-clock milliseconds. It returns -2 if the socket reports not
     * connected, -3 for an unknown host, and -4 for any other I/O error, including the 3000 ms
     * timeout. The socket is closed in every case.
     */
    private static long ping(String liveHost,int port){
        Socket socket = null;
        long ping_result = -1;
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(liveHost,port);
            long connectStart = System.currentTimeMillis();
            socket.connect(socketAddress,3000);
            if (socket.isConnected()){
                ping_result = System.currentTimeMillis() - connectStart;
            }else{
                ping_result = -2;
            }

        }catch (IOException e){
            if (e instanceof UnknownHostException){
                ping_result = -3;
            }else{
                ping_result = -4;
            }

            e.printStackTrace();
        }finally {
            if (socket!=null){
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ping_result;
    }

    /**
     * Runs on the handler thread. The hosts are pinged in a different order than the callback
     * arguments, so each result must be matched by name.
     */
    void _internRun(){
        if(mPingCallback!=null) {
            long ksyUpliveingPing = ping(KSYUPLIVE_HOST, 1935);
            long wsliveingPing = ping(WSUPLIVE_HOST, 1935);
            long googlePing = ping(GOOGLE_COM, 80);
            long ksliveingPing = ping(KSLIVE_HOST, 443);

            mPingCallback.onPingResult(googlePing, ksyUpliveingPing, wsliveingPing, ksliveingPing);

        }
    }
}
