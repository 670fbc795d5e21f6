/*
 * A final class with no members, so it cannot be subclassed.
 */
package com.cmcm.user.lib_zxing.encoding;

public final class EncodingHandler {
}
