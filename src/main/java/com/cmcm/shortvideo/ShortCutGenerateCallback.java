/*
 * Forwards the end of screenshot generation to a ShortCutactionCall on the main thread. Success
 * returns the videos list given at construction, failure calls onError, and per-screenshot events
 * are ignored.
 */
package com.cmcm.shortvideo;

import com.cm.common.run.MainThreadHandler;
import com.ralviria.recordlib.service.model.processor.GenerateScreenShots;

import java.util.ArrayList;

/**
 * 本地短视频生成缩图回掉
 */
public final class ShortCutGenerateCallback implements GenerateScreenShots.GenerateScreenShotsProgressCallback
{

	final ShortCutVideoManager manager;
	final ShortCutVideoManager.ShortCutactionCall callback;
	/**
	 * Passed back to the callback as it is; this class neither reads nor changes it.
	 */
	final ArrayList videos;
	public ShortCutGenerateCallback(ShortCutVideoManager manager, ShortCutVideoManager.ShortCutactionCall callback, ArrayList videos)
	{
		this.manager = manager;
		this.callback = callback;
		this.videos = videos;
	}

	@Override
	public void onOneShortCutGen(final String path)
	{
	}

	@Override
	public void generateShortCutOver(final boolean success)
	{
		MainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (success)
				{
					callback.onResult(videos);
				} else
				{
					callback.onError();
				}
			}
		});

	}
	
}
