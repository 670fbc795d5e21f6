/*
 * Adds each possible result point that ZXing reports to the possibleResultPoints collection of the
 * view given at construction.
 */
package com.cmcm.user.lib_zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

	private final ViewfinderView view;

	public ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
		this.view = viewfinderView;
	}

	@Override
	public final void foundPossibleResultPoint(ResultPoint point) {
		view.possibleResultPoints.add(point);
	}

}
