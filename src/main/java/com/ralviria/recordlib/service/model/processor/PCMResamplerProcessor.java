/*
 * Pipeline stage that resamples audio into a standard PCM form. Raw-audio EncodedFrames are first
 * copied into one reused PCMFrame, taking rate, channels and encoding from their format, and are
 * then fed to PCMResampler. The resampler calls back onNewFrameProduced for each output frame,
 * which is passed on to listeners. End of stream flushes the resampler before the EOS marker is
 * forwarded.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.AudioFormat;
import android.media.MediaFormat;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.model.frame.PCMFrame;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;
import com.ralviria.recordlib.service.util.MediaFormatHelper;
import com.ralviria.recordlib.service.util.PCMResampler;

/**
 * Handle for audio frames, and resample.
 * 
 * Notices:
 * <li>
 * 	Frames received may be raw audio {@link EncodedFrame}s or {@link PCMFrame}s; resampled output is delivered as {@link PCMStandardFrame}s.
 *
 */
public class PCMResamplerProcessor extends BaseProcessor implements Frame.Dropping, PCMResampler.OutputCallback {

	/**
	 * Reused for every EncodedFrame; processFrame is synchronized, so two frames never fill it at
	 * the same time.
	 */
	private PCMFrame mConvertedFrame = new PCMFrame();

	private PCMResampler mResampler = null;



	private PCMResamplerProcessor(MediaFormat audioRawFormat) {
		super(5);
		setFrameDropping(this);
		mResampler = PCMResampler.createInstance(audioRawFormat, this);
	}

	@Override
	protected synchronized void  processFrame(Frame frame) {

		if (frame instanceof EncodedFrame) {
			EncodedFrame encodedFrame = (EncodedFrame) frame;
			MediaFormat format = encodedFrame.format();
			mConvertedFrame.update(encodedFrame.data(), 0, encodedFrame.dataSize());
			mConvertedFrame.timeStamp(encodedFrame.timeStamp());
			mConvertedFrame.sampleRate(MediaFormatHelper.getInteger(format, MediaFormat.KEY_SAMPLE_RATE));
			mConvertedFrame.channelCount(MediaFormatHelper.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT));
			// Falls back to 16-bit PCM when the format has no pcm-encoding key.
			mConvertedFrame.encoding(MediaFormatHelper.getInteger(format, "pcm-encoding", AudioFormat.ENCODING_PCM_16BIT));
			frame = mConvertedFrame;
		}

		if (mResampler != null) {
			// Flushing first lets leftover samples reach the listeners before EOS does.
			if (frame.equals(Frame.EOS)) {
				// flush
				mResampler.flush();
				notifyFrameListeners(frame);
			} else if (frame instanceof PCMFrame) {
				mResampler.feed((PCMFrame) frame);
			}
		} else {
			super.processFrame(frame);
		}
	}
	/* PCMResampler delegate */
	@Override
	public void onNewFrameProduced(PCMStandardFrame pcmFrame) {
		notifyFrameListeners(pcmFrame);
	}

	// Frame.Dropping
	@Override
	public boolean shouldDropFrame(Frame frame, boolean inputAgainstOutput) {
		// With the flag set, only EOS and PCM audio pass. A video EncodedFrame is dropped, while
		// an EncodedFrame with mime audio/raw is kept.
		return inputAgainstOutput && !frame.equals(Frame.EOS) && !isPCMFrame(frame);
	}

	private static boolean isPCMFrame(Frame frame) {
		if (frame != null) {
			if (frame instanceof PCMFrame) {
				return true;
			}
			if (frame instanceof EncodedFrame) {
				EncodedFrame encodedFrame = (EncodedFrame) frame;
				if (encodedFrame.isAudio()) {
					String mime = MediaFormatHelper.getString(encodedFrame.format(), MediaFormat.KEY_MIME, "");
					return mime.equalsIgnoreCase("audio/raw");
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when PCMResampler.createInstance gave no resampler for this format, so a
	 * returned processor always has one.
	 */
	public static PCMResamplerProcessor createByMediaFormat(MediaFormat audioRawFormat) {
		PCMResamplerProcessor process = new PCMResamplerProcessor(audioRawFormat);
		return (process.mResampler == null) ? null : process;
	}
}
