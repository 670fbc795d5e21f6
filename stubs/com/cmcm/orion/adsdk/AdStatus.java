// Stand-in for the orion ad SDK (com.cmcm.orion.adsdk, vendor, not served by any registry; its R class is made by aapt): what became of a loaded ad.
package com.cmcm.orion.adsdk;

public enum AdStatus {
    ABANDON
}
