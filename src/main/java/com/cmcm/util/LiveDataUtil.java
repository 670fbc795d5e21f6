/*
 * Declares no members and holds no state.
 */
package com.cmcm.util;

public class LiveDataUtil {
}
