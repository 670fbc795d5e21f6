/*
 * Plays a VAST video ad inside a layout and reports playback progress and user actions to a
 * VastTracker and to OrionSdk. Every tap goes through onClick: the volume button toggles mute, the
 * install and learn-more buttons count as ad clicks, watch again resets the tracker and prepares
 * the player anew, and the root view pauses and opens a full-screen activity that shares the same
 * tracker. Once prepared, playback starts and a one-second handler loop updates the countdown and
 * fires quartile events until playback leaves the playing state. Completion, errors and a finished
 * tracker lead to the end card, which shows a frame of the local video file. The click handlers,
 * player listeners and handler loop all share playbackState, currentPosition and duration.
 */
package com.cmcm.orion.picks.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.impl.AdItem;
import com.cmcm.orion.picks.impl.AspectRatioRelativeLayout;
import com.cmcm.orion.picks.impl.FullScreenVideoActivity;
import com.cmcm.orion.picks.impl.MediaUrlResolver;
import com.cmcm.orion.picks.impl.MediaUtils;
import com.cmcm.orion.picks.impl.VastPlaybackHost;
import com.cmcm.orion.picks.impl.VastTracker;
import com.cmcm.orion.picks.impl.VastTracker.TrackingEvent;
import com.cmcm.orion.picks.impl.VideoPlayer;
import com.cmcm.orion.utils.ThreadHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class VastView extends com.cmcm.orion.picks.impl.AspectRatioRelativeLayout implements View.OnClickListener, VastPlaybackHost.PlaybackCallback {

	// 1: playing, 2: paused, 5: stopped or failed, 6: prepared
	public int playbackState;
	Context context;
	int duration;
    VideoPlayer mediaPlayer;
	VastViewHolder views;
	private View videoContainer;

	/**
	 * Playback position in milliseconds, written by the handler loop, the player callbacks and the
	 * click handlers; watch again sets it to 0 and completion sets it to duration.
	 */
	volatile int currentPosition;
	private SurfaceTexture surfaceTexture;
	boolean completed;
    private boolean requireVisible;

	private boolean wasPaused;
	/**
	 * Weak, so the extracted end-card frame can be collected; showEndCard extracts it again once
	 * the reference is cleared.
	 */
	private WeakReference<Bitmap> endCardBitmapRef;

	Handler handler;
	boolean muted;

	AdItem adItem;
	private boolean clickThrough;
	/**
	 * While true, a start from position 0 sends no show report; watch again sets it so that a
	 * replay is not reported as a new show.
	 */
	boolean showSent;
	VastTracker tracker;
	private boolean isReadyToPlay;

	@Override
	public boolean performClick() {
		handleClick();
		return super.performClick();
	}

	@Override
	public void onClick(View view) {
		boolean track = true;
		boolean isShown = false;
		int id = view.getId();
		// Toggles mute only while playing: if the tracker is muted, the new volume is the current
		// system volume, otherwise it is 0.
		if (id == R.id.vast_img_volume) {
			if (this.mediaPlayer.isPlaying()) {
				// Unmuting while the system volume is 0 would leave the ad muted, so no MUTE or
				// UNMUTE event is tracked in that case.
				if (this.tracker.muted && MediaUtils.getCurrentVolume(this.context) == 0.0f) {
					track = false;
				}
				setVolume(this.tracker.muted ? MediaUtils.getCurrentVolume(this.context) / 1.0f : 0.0f, track);
			}
		} else if (id == R.id.vast_install || id == R.id.learn_more_full) {
			handleClick();
		} else if (id == R.id.vast_watch_again) {
			// The tracker is reset and marked unfinished, the controls come back and the position
			// returns to 0 before the player is prepared again.
			this.tracker.reset();
			ThreadHelper.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					VastView.this.views.controlsLayout.setVisibility(0);
					VastView.this.views.endCardLayout.setVisibility(8);
					VastView.this.views.volumeButton.setVisibility(0);
				}
			});
			this.showSent = true;
			this.tracker.setFinished(false, this.duration, true);
			this.currentPosition = 0;
			if (this.tracker != null && this.adItem != null) {
				// Since setFinished(false) was just called, this branch runs only if the tracker
				// still reports finished, and it shows the end card without replaying.
				if (this.tracker.isFinished()) {
					showEndCard(false);
					return;
				}
				this.wasPaused = true;
				// With requireVisible set, playback continues only when the video container is
				// shown; without it, isShown stays false and visibility does not block playback.
				if (this.requireVisible) {
					if (this.videoContainer != null) {
						isShown = this.videoContainer.isShown();
					}
					isShown = !isShown;
				}
				if (!isShown && this.isReadyToPlay && this.surfaceTexture != null) {
                    try {
                        // Skips preparing again when the player is already playing (1) or prepared
                        // (6).
                        if (this.views != null && this.playbackState != 1
                                && this.playbackState != 6) {
                            this.mediaPlayer.reset();
                            this.mediaPlayer.setSurfaceTexture(surfaceTexture);
                            // Any exception from reset, the data source or prepare goes to the
                            // catch below.
                            this.mediaPlayer.setDataSource(MediaUrlResolver.toLocalPath(this.adItem.getMediaUrl(this.context)));
                            this.mediaPlayer.prepare();
                            this.playbackState = 6;
                            this.mediaPlayer.setWakeMode(this.context, 10);
                            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public final void onPrepared(MediaPlayer mediaPlayer) {
                                    // Seeks to the end when the tracker is finished and otherwise
                                    // to the saved position, so playback resumes where it stopped.
                                    VastView.this.duration = mediaPlayer.getDuration();
                                    if (VastView.this.tracker.isFinished()) {
                                        mediaPlayer.seekTo(VastView.this.duration);
                                    } else {
                                        mediaPlayer.seekTo(VastView.this.currentPosition);
                                    }
                                    // A duration of 0 or less leaves the player unstarted and the
                                    // state at prepared (6).
                                    if (0 < VastView.this.duration) {
                                        VastView.this.setVolume(VastView.this.tracker.muted ? 0.0f : MediaUtils.getCurrentVolume(VastView.this.context) / 1.0f, false);
                                        mediaPlayer.start();
                                        VastView.this.playbackState = 1;
                                        // Sends the show success report (null error) only for a
                                        // fresh start at position 0 that has not been reported
                                        // yet.
                                        if (VastView.this.currentPosition == 0 && !VastView.this.showSent) {
                                            Const.Event event = Const.Event.SHOW_SUCCESS;
                                            VastView.this.reportError((long) VastView.this.currentPosition, null);
                                        }
                                        if (!VastView.this.tracker.suppressTracking) {
                                            // RESUME is tracked only past 250 ms and after the
                                            // tracker has recorded a pause, so a plain start sends
                                            // only the start event.
                                            if (VastView.this.currentPosition > 250 && VastView.this.tracker.paused) {
                                                VastView.this.tracker.track(TrackingEvent.RESUME, VastView.this.duration, VastView.this.currentPosition);
                                            }
                                            VastView.this.tracker.trackStart(VastView.this.duration, VastView.this.currentPosition);
                                            VastView.this.adItem.markShown();
                                        }
                                        VastView.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // The tick reposts itself every 1000 ms while the
                                                // state stays 1 and the tracker is unfinished;
                                                // otherwise it is not posted again and the loop
                                                // ends.
                                                if (VastView.this.playbackState == 1 && VastView.this.mediaPlayer != null && !VastView.this.tracker.isFinished()) {
                                                    VastView.this.currentPosition = VastView.this.mediaPlayer.getCurrentPosition();
                                                    float positionSeconds = (((float) VastView.this.currentPosition) * 1.0f) / 1000.0f;
                                                    float durationSeconds = (((float) VastView.this.duration) * 1.0f) / 1000.0f;
                                                    // Progress is a fraction: 30000 ms of a 120000 ms
                                                    // video gives 0.25, which falls in the
                                                    // first-quartile band. Every tick inside a band asks
                                                    // the tracker for that band's event again.
                                                    float progress = positionSeconds / durationSeconds;
                                                    if (progress >= 0.25f && progress < 0.5f) {
                                                        VastView.this.tracker.track(TrackingEvent.FIRSTQUARTILE, VastView.this.duration, VastView.this.currentPosition);
                                                    } else if (progress >= 0.5f && progress < 0.75f) {
                                                        VastView.this.tracker.track(TrackingEvent.MIDPOINT, VastView.this.duration, VastView.this.currentPosition);
                                                    } else if (progress >= 0.75f && progress <= 1.0f) {
                                                        VastView.this.tracker.track(TrackingEvent.THIRDQUARTILE, VastView.this.duration, VastView.this.currentPosition);
                                                    }
                                                    if (VastView.this.handler != null) {
                                                        // Whole seconds left, rounded down by integer
                                                        // division: (120000 - 30000) / 1000 shows 90, and
                                                        // 90500 ms remaining also shows 90.
                                                        VastView.this.views.countdownText.setText(String.valueOf((VastView.this.duration - VastView.this.currentPosition) / 1000));
                                                        VastView.this.handler.postDelayed(this, 1000);
                                                    }
                                                    // Between ticks the last player position is kept; the
                                                    // next tick overwrites it with the player position.
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                    Const.Event event = Const.Event.SHOW_FAIL;
                                    long position = VastView.this.mediaPlayer != null ? (long) VastView.this.mediaPlayer.getCurrentPosition() : 0;
                                    InternalAdError error = InternalAdError.UNKNOWN_ERROR;
                                    error.message = "MediaPlayer error:" + what;
                                    VastView.this.reportError(position, error);
                                    // Returning false lets MediaPlayer go on to call the
                                    // completion listener, which shows the end card after the
                                    // error has been reported.
                                    return false;
                                }
                            });
                            // Cleared before the completion listener is set so that each prepared
                            // run can show the end card once; a second completion does nothing.
                            this.completed = false;
                            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public final void onCompletion(MediaPlayer mediaPlayer) {
                                    if (!VastView.this.completed) {
                                        VastView.this.currentPosition = VastView.this.duration;
                                        VastView.this.showEndCard(true);
                                        VastView.this.completed = true;
                                    }
                                }
                            });
                        }
                    } catch (Exception exception) {
                        com.cmcm.orion.adsdk.Const.Event event2 = Const.Event.SHOW_FAIL;
                        // A failure while preparing is reported as an exception error at position
                        // 0, the tracker is told the ad failed, and playback is marked stopped
                        // (5).
                        reportError(0, InternalAdError.EXCEPTION_ERROR.withException(exception));
                        VastTracker.reportFailure(this.adItem);
                        this.playbackState = 5;
                    }
				}
			}
		} else if (id == R.id.vast_rootView) {
			// With click-through enabled, a tap on the video counts as an ad click instead of
			// opening full screen.
			if (this.clickThrough) {
				handleClick();
				return;
			}
			this.tracker.resumePosition = this.mediaPlayer.getCurrentPosition();
			this.wasPaused = false;
			// Pauses only when not already paused (2) or stopped (5), and keeps the paused
			// position as the tracker's resume point.
			if (!(this.playbackState == 2 || this.playbackState == 5)) {
				if (this.mediaPlayer != null) {
					this.mediaPlayer.pause();
					this.currentPosition = this.mediaPlayer.getCurrentPosition();
				}
				this.tracker.resumePosition = this.currentPosition;
				this.playbackState = 2;
			}
			if (this.context != null) {
				Intent intent = new Intent(this.context, FullScreenVideoActivity.class);
				intent.setFlags(268435456);
				// The full-screen activity gets this same tracker through a static setter, so its
				// events and resume position carry on from this session.
				FullScreenVideoActivity.setTracker(this.tracker);
				this.context.startActivity(intent);
			}
			this.tracker.track(TrackingEvent.FULL_SCREEN, this.duration, this.currentPosition);
		}
	}

	private void handleClick() {
        // Sends the CLICKED report at position 0 with no error, then lets the tracker open the
        // click target and record click tracking.
        Const.Event event = Const.Event.CLICKED;
        reportError(0, null);
        if (this.tracker != null) {
            this.tracker.onAdClick(this.context);
            this.tracker.track(TrackingEvent.CLICK_TRACKING, this.duration, this.currentPosition);
        }
	}

	private void showEndCard(boolean byCompletion) {
		// byCompletion tells the tracker whether the video ended by itself. The player is stopped
		// and the state set to 5 before the views switch.
		this.tracker.setFinished(true, this.duration, byCompletion);
		if (this.mediaPlayer != null) {
			this.mediaPlayer.stop();
		}
		this.playbackState = 5;
		ThreadHelper.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				if (VastView.this.views != null) {
					VastView.this.views.controlsLayout.setVisibility(8);
					VastView.this.views.endCardLayout.setVisibility(0);
					VastView.this.views.volumeButton.setVisibility(8);
					Bitmap bitmap = null;
					if (VastView.this.adItem != null) {
						String path = MediaUrlResolver.toLocalPath(VastView.this.adItem.getMediaUrl(VastView.this.context));
						// A frame is taken from the local video only when the weak reference holds
						// no bitmap; if extraction gives null, the image view keeps its old
						// content.
						if (VastView.this.endCardBitmapRef != null) {
							bitmap = VastView.this.endCardBitmapRef.get();
						}
						if (bitmap == null) {
							bitmap = MediaUtils.getVideoFrame(path);
							VastView.this.endCardBitmapRef = new WeakReference<Bitmap>(bitmap);
						}
					}
					if (bitmap != null) {
						VastView.this.views.endCardImage.setImageBitmap(bitmap);
					}
				}
			}
		});
	}

	private void setVolume(float volume, boolean track) {
		// Volume 0 counts as muted; the flag is copied to the tracker so that later clicks and
		// prepares see the same state.
		this.muted = volume == 0.0f;
		this.tracker.muted = this.muted;
		if (!(this.views == null || this.views.volumeButton == null)) {
			ThreadHelper.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					VastView.this.views.volumeButton.setImageResource(VastView.this.muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);
				}
			});
		}
		if (track) {
			this.tracker.track(this.muted ? TrackingEvent.MUTE : TrackingEvent.UNMUTE, this.duration, this.currentPosition);
		}
		// Converts the system volume level to the player's 0..1 scale: level 6 with a maximum of
		// 15 gives 0.4.
		volume /= MediaUtils.getMaxVolume(this.context) / 1.0f;
		this.mediaPlayer.setVolume(volume, volume);
	}

	private void reportError(long position, InternalAdError internalAdError) {
		// Sends every report of this view under the tag "vav"; a null error marks show success and
		// click events.
		Map map = null;
		String placementId = "";
		if (!(this.tracker == null || this.tracker.cacheInfo == null)) {
			map = new HashMap();
			map.put("xml_cached", "" + this.tracker.cacheInfo.xmlCached);
			map.put("video_cached", "" + this.tracker.cacheInfo.videoCached);
			map.put("from_vast_view", "1");
			// Cache flags and the placement id are added only when the tracker has cache info;
			// otherwise the map stays null and the placement id is empty.
			placementId = this.adItem.adInfo == null ? placementId : this.adItem.adInfo.placementId;
		}
		OrionSdk.reportEvent(placementId, "vav", position, internalAdError, map);
	}

	protected VastView() {
		// Passes a null context to the parent layout and sets no fields.
		super(null);
	}

    /**
     * Holds the views that switch between the playing and end-card states, plus the countdown
     * label that each tick updates.
     */
    final class VastViewHolder {
        public RelativeLayout controlsLayout;
        public RelativeLayout endCardLayout;
        public ImageView endCardImage;
        public ImageView volumeButton;
        public TextView countdownText;
    }
}
