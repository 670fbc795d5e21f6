package com.cm.kinfoc;

/**
 * A row that is written to the batch cache and sent with the next batch.
 */
public class BaseTracerCacheImpl extends BaseTracer<BaseTracerCacheImpl> {

    public BaseTracerCacheImpl(String tableName) {
        super(tableName);
    }

    @Override
    protected boolean isUrgent() {
        return false;
    }
}
