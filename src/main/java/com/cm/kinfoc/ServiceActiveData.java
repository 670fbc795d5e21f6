package com.cm.kinfoc;

import android.app.Service;

/** A service heartbeat to report, and who to tell when the next one is due. */
public class ServiceActiveData {
    public Service service;
    public INRDCallback callback;
}
