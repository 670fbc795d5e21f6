/*
 * Relays recorder events to a ShortCutactionCall on the main thread. Encoder and file-generation
 * errors become onError. When file generation finishes, it builds one MediaSection spanning
 * totalDuration minus trimDuration, attaches the recorded paths from the manager's generateClient,
 * stores that section as the edit info's only section and returns the edit info through onResult.
 * It then clears manager.generateClient, so a later finish or cancel finds no client. The
 * remaining recorder events do nothing.
 */
package com.cmcm.shortvideo;

import com.cm.common.run.MainThreadHandler;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.base.SectionConfig;

import java.util.ArrayList;

/**
 * 视频文件生成回调
 */
public final class ShortCutRecorderListener implements ShortVideoRecorder.OnVideoListener
{

	final ShortCutVideoManager manager;
	final ShortCutVideoManager.ShortCutactionCall callback;
	/**
	 * totalDuration and trimDuration are used only through their difference, the length kept in
	 * the generated section.
	 */
	final long totalDuration;
	final long trimDuration;

	public ShortCutRecorderListener(ShortCutVideoManager manager, ShortCutVideoManager.ShortCutactionCall callback, long totalDuration,
			long trimDuration)
	{
		super();
		this.manager = manager;
		this.callback = callback;
		this.totalDuration = totalDuration;
		this.trimDuration = trimDuration;
	}

	@Override
	public void onEncoderStarted(int state)
	{

	}

	@Override
	public void onEncoderError(ShortVideoRecorder.RecorderError error, String description)
	{
		MainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null)
				{
					callback.onError();
				}
			}
		});
	}

	@Override
	public void onEncoderFinished()
	{

	}

	@Override
	public void onEncoderSuspended(int state)
	{

	}

	@Override
	public void onFileGenStarted()
	{
	}

	@Override
	public void onFileGenFinished()
	{
		MainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null)
				{
					// If cancel() on the manager ran first, generateClient is already null and no
					// result is delivered.
					if (manager.generateClient != null)
					{
						ArrayList<MediaSection> mediaSections = new ArrayList<>();
						SectionConfig config = new SectionConfig();
						// All three end values are the kept length times one million; e.g.
						// totalDuration 15 and trimDuration 2 give 13000000.
						MediaSection section =
								new MediaSection.Builder().setVideoEndPtss((totalDuration - trimDuration) * 1000 * 1000)
										.setEndTs((totalDuration - trimDuration) * 1000 * 1000)
										.setAudioEndPts((totalDuration - trimDuration) * 1000 * 1000).setRecConfig(config).build();
						section.setRecConfig(config);
						// The section points at the video and audio files recorded by the client,
						// taken from its edit info.
						section.setOriginalMp4Path(manager.generateClient.getMediaRecHelper().getEditVideoInfo().mVideoPath);
						section.setOriginalAudioWavPath(manager.generateClient.getMediaRecHelper().getEditVideoInfo().mAudioPath);
						mediaSections.add(section);
						manager.generateClient.getMediaRecHelper().getEditVideoInfo().mMediaSections = mediaSections;

						callback.onResult(manager.generateClient.getMediaRecHelper().getEditVideoInfo());
					}

				}
				// Runs even when callback is null, so the client reference is dropped after every
				// finished file.
				manager.generateClient = null;
			}
		});
	}

	@Override
	public void onFileGenError(ShortVideoRecorder.RecorderError error, String description)
	{
		MainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null)
				{
					callback.onError();
				}
			}
		});

	}

}
