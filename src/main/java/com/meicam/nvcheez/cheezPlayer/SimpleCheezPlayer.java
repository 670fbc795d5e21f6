/*
 * Implements CheezPlayer on top of ExoPlayer's SimpleExoPlayer, which is created from the
 * application context. Callers must call initPlayer before setDataSource and addPlayListener.
 * While no player exists, the control methods do nothing, getCurrentPosition and getDuration
 * return -1, and getContentPosition returns 0. One shared event listener turns ExoPlayer's ready,
 * ended and error events into CheezPlayListener calls. release drops the player; after that,
 * initPlayer builds a new one and the listener must be added again.
 */
package com.meicam.nvcheez.cheezPlayer;

import android.net.Uri;
import android.view.View;

import com.cmcm.BloodEyeApplication;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * 基于exoplayer的简单播放器实现
 */
public class SimpleCheezPlayer implements CheezPlayer{
	/**
	 * Set by addPlayListener and kept across removePlayListener; it is only read inside
	 * mEventListener.
	 */
	private CheezPlayListener mCheezPlayerListener;
	private SimpleExoPlayer mPlayer;

	private Player.DefaultEventListener mEventListener = new Player.DefaultEventListener(){
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			super.onPlayerStateChanged(playWhenReady, playbackState);
			if(mCheezPlayerListener == null)
				return;
			// Only READY and ENDED are forwarded, and other states are ignored. prepare can fire
			// more than once, for example when playWhenReady changes while the player is ready.
			switch (playbackState) {
				case Player.STATE_READY:
					mCheezPlayerListener.prepare();
					break;
				case Player.STATE_ENDED:
					mCheezPlayerListener.playEnd();
					break;
			}
		}
		@Override
		public void onPlayerError(ExoPlaybackException error) {
			super.onPlayerError(error);
			if(mCheezPlayerListener == null)
				return;
			mCheezPlayerListener.playError();
		}
	};


	@Override
	public boolean initPlayer() {
		// Repeated calls keep the existing player, and the result is always true.
		if (mPlayer == null) {
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
			AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
					new AdaptiveTrackSelection.Factory(bandwidthMeter);
			DefaultTrackSelector trackSelector =
					new DefaultTrackSelector(videoTrackSelectionFactory);
			mPlayer =  ExoPlayerFactory.newSimpleInstance(BloodEyeApplication.getInstance(), trackSelector);
		}
		return true;
	}

	@Override
	public boolean setDataSource(Uri uri) {
		// If initPlayer has not run, mPlayer is null; the resulting exception is caught here and
		// false is returned.
		try {
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
			DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(BloodEyeApplication.getInstance(),
					Util.getUserAgent(BloodEyeApplication.getInstance(), "CMusic"), bandwidthMeter);
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			ExtractorMediaSource mediaSource =
					new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
			mPlayer.prepare(mediaSource);
			// Rewinds to the start so that a reused player begins the new source at 0.
			mPlayer.seekTo(0);
			return true;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		if(mPlayer != null)
			mPlayer.setPlayWhenReady(playWhenReady);
	}

	@Override
	public void seekTo(long positionMs) {
		if(mPlayer != null) {
			// Resets to the default seek parameters because the two-argument seekTo leaves its own
			// mode set on the player.
			mPlayer.setSeekParameters(SeekParameters.DEFAULT);
			mPlayer.seekTo(positionMs);
		}
	}

	@Override
	public void seekTo(int seekType,long positionMs) {
		if(mPlayer != null) {
			SeekParameters seekMode = null;
			switch (seekType){
				case CheezPlayer.SEEK_CLOSEST_SYNC:
					seekMode = SeekParameters.CLOSEST_SYNC;
					break;
				case CheezPlayer.SEEK_PREVIOUS_SYNC:
					seekMode = SeekParameters.PREVIOUS_SYNC;
					break;
				case CheezPlayer.SEEK_NEXT_SYNC:
					seekMode = SeekParameters.NEXT_SYNC;
					break;
				// SEEK_DEFAULT and SEEK_EXACT both equal 1 and end up here, as does any unknown
				// value, which gives an exact seek.
				default:
					seekMode = SeekParameters.EXACT;
					break;
			}
			mPlayer.setSeekParameters(seekMode);
			mPlayer.seekTo(positionMs);
		}
	}

	@Override
	public void play() {
		if(mPlayer != null) {
			mPlayer.setPlayWhenReady(true);
		}
	}

	@Override
	public void play(float speed) {
		if(mPlayer == null)
			return;
		// Pitch 1 leaves the pitch unchanged. The speed stays set on the player, so after
		// play(2f), a pause and then play(), playback resumes at double speed.
		PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1);
		mPlayer.setPlaybackParameters(playbackParameters);
		mPlayer.setPlayWhenReady(true);
	}

	@Override
	public void pause() {
		if(mPlayer != null) {
			mPlayer.setPlayWhenReady(false);
		}
	}

	@Override
	public void stop() {
		if(mPlayer != null) {
			mPlayer.stop();
		}
	}

	@Override
	public void release() {
		if(mPlayer != null) {
			// Removing the event listener before release stops callbacks from the old player, and
			// nulling mPlayer lets initPlayer create a fresh one.
			if(mEventListener != null) {
				mPlayer.removeListener(mEventListener);
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public long getCurrentPosition() {
		if(mPlayer == null)
			return  -1;
		return mPlayer.getCurrentPosition();
	}

	@Override
	public void connectWithView(View view) {
		if(mPlayer == null)
			return;
		// Views that are not a PlayerView are ignored.
		if(view instanceof PlayerView) {
			((PlayerView) view).setPlayer(mPlayer);
		}
	}

	@Override
	public long getDuration() {
		return mPlayer == null ? -1 : mPlayer.getDuration();
	}

	@Override
	public void addPlayListener(CheezPlayListener playListener) {
		// A listener passed before initPlayer is not stored at all, so it must be added after the
		// player exists.
		if(mPlayer == null) {
			return;
		}
		if(playListener == null)
			return;
		mCheezPlayerListener = playListener;
		mPlayer.addListener(mEventListener);

	}

	@Override
	public void removePlayListener() {
		// Only detaches the event listener; mCheezPlayerListener stays set.
		if(mPlayer != null && mEventListener != null)
			mPlayer.removeListener(mEventListener);
	}

	@Override
	public long getContentPosition() {
		// Returns 0 without a player, while getCurrentPosition and getDuration return -1 in that
		// case.
		if(mPlayer == null) {
			return 0;
		}
		return mPlayer.getContentPosition();
	}

}
