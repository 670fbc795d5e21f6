// Stand-in for the orion ad SDK (com.cmcm.orion.adsdk, vendor, not served by any registry; its R class is made by aapt): the events the ad code reports.
package com.cmcm.orion.adsdk;

public class Const {
    public enum Event {
        LOAD_PICKS_AD_START, LOAD_PICKS_AD_SUCCESS, LOAD_PICKS_AD_FAIL,
        SHOW_SUCCESS, SHOW_FAIL, CLICKED, REPORT_CLICK,
        BS_LOAD, BS_LOAD_SUCCESS, BS_LOAD_FAIL, BS_PRELOAD, BS_PRELOAD_SUCCESS, BS_PRELOAD_FAIL,
        BS_IMPRESSION, BS_SKIP, BS_LEARN_MORE, BS_REPLAY, BS_FINISHED
    }
}
