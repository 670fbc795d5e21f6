/*
 * Declares no members and extends nothing, so it is not a View.
 */
package com.cmcm.user.lib_zxing.view;

public class GradientImageView {
}
