package com.app.infoc;

/** Told when the controller type query is answered. */
public interface IResultCallback {
    void onResult();
}
