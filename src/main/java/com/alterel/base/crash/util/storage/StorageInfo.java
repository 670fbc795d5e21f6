package com.alterel.base.crash.util.storage;

/** Space of one file system, in bytes. */
public class StorageInfo {
    public long totalSpace;
    public long freeSpace;
}
