/*
 * Turns a splash-screen entry into an inner navigation target whose page id is looked up from the
 * entry's type.
 */
package com.cmcm.cmlive.activity.adapter;

import com.cmcm.shorts.utils.GotoUtil;
import com.cmcm.user.login.view.BO.SplashGotoBO;

public class SplashGotoAdapter implements GotoPage {

    private SplashGotoBO splashBo;


    public SplashGotoAdapter(SplashGotoBO splashBo) {
        this.splashBo = splashBo;
    }

    @Override
    public GotoUtil.TYPE getType() {
        return GotoUtil.TYPE.INNER;
    }

    @Override
    public int getPageId() {
        // Each known type from 0 to 5 maps to a fixed page id, so type 3 gives 4, and any other
        // type gives -1.
        switch (splashBo.type) {
            case 0:
                return 7;
            case 1:
                return 5;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 10;
        }
        return -1;
    }

    @Override
    public GotoUtil.SOURCE getSource() {
        return GotoUtil.SOURCE.SPLASH;
    }
}
