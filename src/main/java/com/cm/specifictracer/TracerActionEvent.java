/*
 * Holds one action event's key-value fields, which SpecificTracerReport turns into a JSON object,
 * together with the callback that schedules the action upload. Two distinct instances are equal
 * only when both have the same non-null id.
 */
package com.cm.specifictracer;

import android.content.ContentValues;

public class TracerActionEvent {
    public ContentValues values = new ContentValues();
    public SpecificTracerReport.ReportCallBack callBack;
    private String id;

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof TracerActionEvent)) {
            return false;
        } else {
            TracerActionEvent other = (TracerActionEvent)o;
            return this.id != null && this.id.equals(other.id);
        }
    }

    public TracerActionEvent(SpecificTracerReport.ReportCallBack callBack) {
        this.callBack = callBack;
    }
}
