/*
 * Empty class with no members, so it holds no state or behavior.
 */
package com.cmcm.shorts.utils.cloudconfig;

public class CloudConfigUtil {
}
