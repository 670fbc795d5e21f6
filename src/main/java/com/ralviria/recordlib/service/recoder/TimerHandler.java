/*
 * Runs Runnables repeatedly on the main thread through one shared Handler. Each scheduled Runnable
 * gets a wrapper that runs it and reposts itself, and two maps link wrapper and Runnable both ways
 * so cancel() can find the wrapper.
 */
package com.ralviria.recordlib.service.recoder;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * 本类用来代替Timer类所执行的定时重复任务
 * 实现方法：Handler每次执行一次Runnable后，再执行相同的Runnable
 */
public class TimerHandler
{
    private static Handler s_handler = new Handler(Looper.getMainLooper());    //Runnable在主线程中执行
    private HashMap<Runnable, Runnable> mMapStubOrg = new HashMap<Runnable, Runnable>();
    private HashMap<Runnable, Runnable> mMapOrgStub = new HashMap<Runnable, Runnable>();
    
    static TimerHandler s_this;
    
    public synchronized static TimerHandler getIns()
    {
        if (s_this == null)
            s_this = new TimerHandler();
        
        return s_this;
    }
    
    public void schedule(final Runnable org, final long delayMillis)
    {
        Runnable stub = new Runnable()
        {
            
            @Override
            public void run()
            {
                // Looking itself up each run lets a cancel() made inside runnableMe.run() end the
                // cycle: the repost still happens, but the next run finds no entry.
                Runnable runnableMe = mMapStubOrg.get(this);
                if (runnableMe != null)
                {
                    runnableMe.run();    //必须先执行runnableMe.run()，后执行该stub
                    s_handler.postDelayed(this, delayMillis);
                }
            }
        };
        
        mMapStubOrg.put(stub, org);
        mMapOrgStub.put(org, stub);
        // First run comes delayMillis after scheduling, each later one delayMillis after the
        // previous run ends.
        s_handler.postDelayed(stub, delayMillis);
    }
    
    public void cancel(Runnable org)
    {
        Runnable stub = mMapOrgStub.get(org);
        
        if (stub != null)
        {
            s_handler.removeCallbacks(stub);
            mMapStubOrg.remove(stub);
            mMapOrgStub.remove(org);
        }
    }
    
}
