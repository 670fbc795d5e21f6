package com.cm.kinfoc;

/** One encoded report (a row or a batch) on its way to the server. */
public class KHttpData {
    public byte[] data;
    public String tableName;
    public boolean urgent;
    public long createTime;
    public Object extra;
    public int retryCount;
}
