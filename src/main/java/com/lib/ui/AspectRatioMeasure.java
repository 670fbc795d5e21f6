/*
 * Declares an empty nested Spec type that has no fields or behavior.
 */
package com.lib.ui;

public class AspectRatioMeasure {
	public static class Spec {
	}

}
