package com.cm.kinfoc;

/**
 * A row that is posted as soon as it is reported.
 */
public class BaseTracerImpl extends BaseTracer<BaseTracerImpl> {

    public BaseTracerImpl(String tableName) {
        super(tableName);
    }

    @Override
    protected boolean isUrgent() {
        return true;
    }
}
