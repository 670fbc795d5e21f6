package util;

/**
 * Shows loaded images cut to a circle: the image loader's own CircleBitmapDisplayer, under the name
 * the screens import.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
