package com.cm.kinfoc;

import android.app.Activity;
import android.os.Bundle;

/** An activity start to report, with its table and extra columns. */
public class ActivityReportStartInfo {
    public Activity activity;
    public String tableName;
    public Bundle extras;
}
