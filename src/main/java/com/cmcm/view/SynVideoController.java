/*
 * Keeps one lazily created instance, made on the first getInstance call, holding a list of
 * SynVideoInter listeners whose only callback is onReady.
 */
package com.cmcm.view;

import java.util.ArrayList;

public class SynVideoController {
    public static SynVideoController instance;
    ArrayList<SynVideoInter> listeners = new ArrayList<>();

    private SynVideoController() {

    }

    public static SynVideoController getInstance() {
        if (instance == null) {
            instance = new SynVideoController();
        }
        return instance;
    }


    public interface SynVideoInter {
        void onReady();
    }


}
