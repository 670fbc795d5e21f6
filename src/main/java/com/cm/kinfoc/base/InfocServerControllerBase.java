package com.cm.kinfoc.base;

import com.app.infoc.IResultCallback;

/**
 * Tells which report server controls this install; the app sets its answer at start.
 */
public abstract class InfocServerControllerBase {

    private static InfocServerControllerBase instance;

    public static void setInstance(InfocServerControllerBase controller) {
        instance = controller;
    }

    public static InfocServerControllerBase getInstance() {
        return instance;
    }

    public abstract void queryControllerType(IResultCallback resultCallback);
}
