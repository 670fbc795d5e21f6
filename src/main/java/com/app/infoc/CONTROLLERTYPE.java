package com.app.infoc;

/** Which report server controls this install. */
public enum CONTROLLERTYPE {
    UNKNOWTYPE
}
