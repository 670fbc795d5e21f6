// Stand-in for the orion ad SDK (com.cmcm.orion.adsdk, vendor, not served by any registry; its R class is made by aapt): receives the SDK's brand-card events
// (doBrandVideoCardReport).
package com.cmcm.orion.adsdk;

import java.util.Map;

public abstract class ReportProxy {
    public abstract void doBrandVideoCardReport(Const.Event event, Map<String, String> extras);
}
