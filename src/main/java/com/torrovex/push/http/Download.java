package com.torrovex.push.http;

public abstract class Download {
	
	public interface DownloadObserver {
	   
	    // task: 1 = start, 2 = data received, 3 = end; state 1000 means OK, anything else is an error code
	    public abstract void onStateChanged(int task, int state, Object obj);
	}

    static boolean verbose = false;
    
    protected DownloadObserver   observer  = null;
    
    protected String url = null;
    
    protected String filePath = null;
    
    /**
     * Volatile so a cancel set from another thread is seen by writeChunk, which checks it after
     * each chunk.
     */
    protected volatile boolean cancelled = false;
    
    protected String errorMessage;
    
    protected int downloadedBytes = 0;

    public final boolean isCancelled() {
        return cancelled;
    }
}
