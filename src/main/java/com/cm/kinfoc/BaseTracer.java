package com.cm.kinfoc;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One usage-report row: a table name and its fields in the order they were first set. Setting a
 * field again replaces its value. report() hands the row, as "key=value&key=value", to
 * KInfocClientAssist, which sends it on its own thread. The many setter names are the ones the
 * callers use; they all do the same.
 */
public abstract class BaseTracer<T extends BaseTracer<T>> {

    protected final String tableName;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public BaseTracer(String tableName) {
        this.tableName = tableName;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public String getTableName() {
        return tableName;
    }

    public T put(String key, Object value) {
        if (value instanceof Boolean) {
            value = ((Boolean) value) ? 1 : 0;
        }
        fields.put(key, value == null ? "" : String.valueOf(value));
        return self();
    }

    public T set(String key, Object value) {
        return put(key, value);
    }

    public T putInt(String key, int value) {
        return put(key, value);
    }

    public T putLong(String key, long value) {
        return put(key, value);
    }

    public T putShort(String key, short value) {
        return put(key, value);
    }

    public T putString(String key, String value) {
        return put(key, value);
    }

    public T setInt(String key, int value) {
        return put(key, value);
    }

    public T setLong(String key, long value) {
        return put(key, value);
    }

    public T setShort(String key, short value) {
        return put(key, value);
    }

    public T setString(String key, String value) {
        return put(key, value);
    }

    public T setValue(String key, Object value) {
        return put(key, value);
    }

    public T setParam(String key, Object value) {
        return put(key, value);
    }

    public T add(String key, Object value) {
        return put(key, value);
    }

    public T addField(String key, Object value) {
        return put(key, value);
    }

    public T addInt(String key, int value) {
        return put(key, value);
    }

    public T addLong(String key, long value) {
        return put(key, value);
    }

    public T addString(String key, String value) {
        return put(key, value);
    }

    public String get(String key) {
        return fields.get(key);
    }

    /**
     * The common columns (product, version, channel...) are joined to every row by KInfocClient,
     * so these leave the row as it is.
     */
    public T prepare() {
        return self();
    }

    public T build() {
        return self();
    }

    public T withDefaults() {
        return self();
    }

    public T addCommonInfo() {
        return self();
    }

    /** Called just before the row is sent; subclasses write the fields they keep elsewhere. */
    public void fillReportParams() {
    }

    public String toDataString() {
        ArrayList<String> list = new ArrayList<>(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            list.add(e.getKey() + "=" + e.getValue());
        }
        return TextUtils.join("&", list);
    }

    /** true: the row is posted at once; false: it joins the batch file sent every few rows. */
    protected abstract boolean isUrgent();

    public T report() {
        fillReportParams();
        KInfocClientAssist assist = KInfocClientAssist.getInstance();
        KInfocClientAssist.ReportData data = assist.new ReportData((byte) 0);
        data.tableName = tableName;
        data.dataString = toDataString();
        IRData.InfocDataItemBase item = new IRData.InfocDataItemBase();
        item.type = isUrgent() ? 4 : 1;
        item.data = data;
        assist.post(item);
        return self();
    }

    public T commit() {
        return report();
    }

    public T submit() {
        return report();
    }

    public T reportNow() {
        return report();
    }

    /** Sends the rows waiting in the batch file now. */
    public T flush() {
        com.cm.common.run.BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                KInfocClient.getInstance().flushBatch();
            }
        });
        return self();
    }
}
