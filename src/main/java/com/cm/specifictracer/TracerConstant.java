/*
 * Holds the event and action upload URLs, copied from ServerAddressUtils.
 */
package com.cm.specifictracer;

import com.cmcm.shorts.utils.ServerAddressUtils;

public class TracerConstant {
    public static final String eventUrl = ServerAddressUtils.specificTracerReportUrl;

    public static final String actionUrl = ServerAddressUtils.specificTracerActionUrl;
}
