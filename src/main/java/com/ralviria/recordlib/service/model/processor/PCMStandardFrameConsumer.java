/*
 * Pass-through stage that forwards PCMStandardFrames to listeners unchanged.
 */
package com.ralviria.recordlib.service.model.processor;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;

/**
 * Consume {@link PCMStandardFrame}s, only {@link PCMStandardFrame}s.
 *
 */
public class PCMStandardFrameConsumer extends BaseProcessor implements Frame.Dropping {
	public PCMStandardFrameConsumer() {
		super(5);
		setFrameDropping(this);
	}

	@Override
	public boolean shouldDropFrame(Frame frame, boolean againstOutputMode) {
		return againstOutputMode && (frame == null || !(frame instanceof PCMStandardFrame));
	}

	@Override
	protected void processFrame(Frame frame) {
		// The cast selects the typed overload, which subclasses can override. It relies on
		// shouldDropFrame having removed other frame types, and that happens only when its flag is
		// set.
		processFrame((PCMStandardFrame) frame);
	}

	protected void processFrame(PCMStandardFrame frame) {
		// notify directly to consumer
		notifyFrameListeners(frame);
	}
}
