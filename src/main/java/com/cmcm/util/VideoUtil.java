/*
 * Shared holder for video file paths, a recording flag and a weakly held command delegate, reached
 * through a lazily created singleton. getInstance creates the instance while holding a static
 * lock, so concurrent first calls share one object. getFilePath reads filePath under the read
 * lock.
 */
package com.cmcm.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoUtil {

    private static final Object LOCK = new Object();
    private static VideoUtil instance;
	
	public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * A weak reference does not keep the delegate alive, so get() can return null once the
     * delegate is collected.
     */
    public WeakReference<CommandDelegate> commandDelegate;
    
    public String filePath;
    public String outputPath;
    public boolean recording;

    public interface CommandDelegate {
        public interface Callback {
            void onResult(boolean success, Object data);
        }

        void execute(Command command, Callback callback);
    }

    public enum Command {
    	CMD_SCREENSHOT
    }
    
    public static VideoUtil getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
              instance = new VideoUtil();
            }
            return instance;
        }
    }
    
    public final String getFilePath() {
        lock.readLock().lock();
        String path = filePath;
        lock.readLock().unlock();
        return path;
    }

}
