package com.cmcm.user.login.view.BO;

/**
 * Where a splash (or other promoted) item leads: type says what kind of page, value names the
 * page (a URL, a user id, a video id...).
 */
public class SplashGotoBO {
    public int type;
    public String value;

    public SplashGotoBO(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
