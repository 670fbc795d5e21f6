package com.ixvatra.security.util;

/**
 * The same helpers as com.cmcm.shorts.utils.DimenUtils, under the name some callers import.
 */
public class DimenUtils extends com.cmcm.shorts.utils.DimenUtils {
    private DimenUtils() {}
}
