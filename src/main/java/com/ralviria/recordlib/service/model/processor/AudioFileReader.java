/*
 * Reads an audio source from a path or a file descriptor and republishes it as frames shifted by a
 * base timestamp. onStart builds a MediaExtractorProcessor; once it reports its formats, the
 * delegate creates a decoder and chains extractor to decoder to this reader, so decoded frames
 * arrive in processFrame. Seeking is a three-state machine guarded by mSeekingLock: seek sets
 * SEEKING, onSeekReady moves to WAITING_DATA or back to IDLE on failure, and the first frame after
 * that returns to IDLE. Frames arriving while not IDLE are dropped, and each return to IDLE, plus
 * onStop, wakes threads waiting on the lock.
 */
package com.ralviria.recordlib.service.model.processor;

import android.media.MediaFormat;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.util.MediaFormatHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicInteger;

//audio from file
public class AudioFileReader extends BaseProcessor {
    /**
     * Seek states held in mSeekingState; only IDLE lets frames through processFrame.
     */
    private static final int SEEKING_IDLE = 0;
    private static final int SEEKING_SEEKING = 1;
    private static final int SEEKING_WAITING_DATA = 2;
    private endCall endCall;
    private String mPath;
    private FileDescriptor mFileDescriptor;
    private long mOffset;
    private long mLength;
    private long mBaseTimestampNanos;
    private MediaExtractorProcessor mExtractor;
    private Processor mDecoder;
    private AtomicInteger mSeekingState = new AtomicInteger(SEEKING_IDLE);
    /**
     * Microsecond target of the latest seek, relative to the source; -1 means none. onSeekReady
     * ignores callbacks for any other target, so a newer seek supersedes an older one.
     */
    private long mSeekingTargetUs = -1;
    /**
     * Position the extractor actually reached for the current seek, in microseconds; stays -1
     * until onSeekReady reports it.
     */
    private long mSeekedUs = -1;
    private boolean mCycle = false;
    /**
     * Long.MAX_VALUE, so the extractor gets no end limit until endTimestamp is called; it is
     * handed out unchanged through getEndTimestampUs.
     */
    private long mEndTimestamp = 9223372036854775807L;
    private final Object mSeekingLock = new Object();
    private MediaExtractorProcessor.Delegate mExtractorDelegate = new MediaExtractorProcessor.Delegate() {
        public final boolean shouldAdvance() {
            return true;
        }

        public final boolean cycle() {
            return mCycle;
        }

        public final long getStartTimestampUs() {
            return 0L;
        }

        public final long getEndTimestampUs() {
            return mEndTimestamp;
        }

        // Raw PCM goes through a resampler, any other mime through a MediaCodec decoder; with no
        // audio track or a null decoder nothing is chained and no frames reach this reader.
        public final void onPrepared(MediaFormat audioFormat, MediaFormat videoFormat) {
            if (audioFormat != null) {
                String mime = MediaFormatHelper.getString(audioFormat, "mime", "");
                if (mime.equalsIgnoreCase("audio/raw")) {
                    mDecoder = PCMResamplerProcessor.createByMediaFormat(audioFormat);
                } else {
                    mDecoder = MediaCodecAudioDecoder.createByMediaFormat(audioFormat);
                }

                if (mDecoder != null) {
                    mDecoder.addFrameListener(AudioFileReader.this);
                    mDecoder.start();
                    // The extractor is hooked up only after the decoder is started and already
                    // forwarding to this reader.
                    mExtractor.addFrameListener(mDecoder);
                }
            }

        }

        public final void onSeekReady(long targetUs, long extractedUs) {
            new StringBuilder().append(AudioFileReader.this).append(" extractor seeked=").append(extractedUs * 1000L)
                    .append(", target=").append(targetUs * 1000L).append(", latest-target=")
                    .append(AudioFileReader.this.mSeekingTargetUs).append(", state=")
                    .append(AudioFileReader.this.mSeekingState.get());
            if (AudioFileReader.this.mSeekingState.get() == SEEKING_SEEKING && AudioFileReader.this.mSeekingTargetUs < 0L) {
                new StringBuilder().append(AudioFileReader.this).append(" WTF!!!!");
            }

            // A callback counts only if it answers the latest target while still SEEKING; e.g.
            // seeks to 1000000 then 2000000 us leave only the second callback effective.
            if (targetUs == AudioFileReader.this.mSeekingTargetUs && AudioFileReader.this.mSeekingState.get() == SEEKING_SEEKING) {
                AudioFileReader.this.mSeekedUs = extractedUs;
                // A negative position means the extractor could not seek, so go straight back to
                // IDLE and wake waiters, since no data will follow.
                if (AudioFileReader.this.mSeekedUs < 0L) {
                    synchronized (AudioFileReader.this.mSeekingLock) {
                        AudioFileReader.this.mSeekingState.set(SEEKING_IDLE);
                        AudioFileReader.this.mSeekingLock.notifyAll();
                    }

                    new StringBuilder().append(AudioFileReader.this).append(" seek: idle. extractor seek failed.");
                    return;
                }

                // Stay out of IDLE until the first post-seek frame arrives, so frames still in
                // flight from before the seek are dropped.
                AudioFileReader.this.mSeekingState.set(SEEKING_WAITING_DATA);
                new StringBuilder().append(AudioFileReader.this).append(" seek: waiting for data = ").append(AudioFileReader.this.mSeekedUs * 1000L);
            }

        }

        public final int getBufferSize(MediaFormat audioTrackFormat, MediaFormat videoTrackFormat) {
            return 0;
        }
    };

    /**
     * Descriptor source: mPath stays null and the base timestamp 0, so filePath() returns null.
     */
    public AudioFileReader(FileDescriptor fd, long offset, long length) {
        super(5);
        this.mFileDescriptor = fd;
        this.mOffset = offset;
        this.mLength = length;
    }

    public AudioFileReader(String path, long timestampNanos) {
        super(5);
        this.mPath = path;
        this.mBaseTimestampNanos = timestampNanos;
    }

    public AudioFileReader(String path) {
        this(path, 0L);
    }

    public AudioFileReader(File file, long timestampNanos) {
        this(file.getAbsolutePath(), timestampNanos);
    }

    public AudioFileReader(File file) {
        this(file.getAbsolutePath());
    }

    public String filePath() {
        return this.mPath;
    }

    public long baseTimestampNanos() {
        return this.mBaseTimestampNanos;
    }

    public void cycle(boolean cycle) {
        this.mCycle = cycle;
    }

    public boolean isCycle() {
        return this.mCycle;
    }

    public void endTimestamp(long endTimestamp) {
        this.mEndTimestamp = endTimestamp;
    }

    /**
     * Resets seek state so a seek left from an earlier run cannot affect this one; a descriptor,
     * when given, takes precedence over the path.
     */
    protected void onStart() {
        this.mSeekingState.set(SEEKING_IDLE);
        this.mSeekingTargetUs = -1L;
        this.mExtractor = new MediaExtractorProcessor(this.mExtractorDelegate);
        if (this.mFileDescriptor != null) {
            this.mExtractor.setDataSource(this.mFileDescriptor, this.mOffset, this.mLength);
        } else {
            this.mExtractor.setDataSource(this.mPath);
        }

        this.mExtractor.start();
        super.onStart();
    }

    /**
     * Wakes every seek waiter so their loops, which also stop on isWorking, can leave; decoder and
     * extractor are torn down, so seek does nothing until onStart runs again.
     */
    protected void onStop() {
        super.onStop();
        synchronized (this.mSeekingLock) {
            new StringBuilder().append(this).append(" killed. notify all seek locks");
            this.mSeekingLock.notifyAll();
        }

        if (this.mDecoder != null) {
            this.mDecoder.stop();
            this.mDecoder = null;
        }

        this.mExtractor.stop();
        this.mExtractor = null;
    }

    public void setFrameDropping(Frame.Dropping eyeDropper) {
        super.setFrameDropping(eyeDropper);
    }

    public void setReaderCall(AudioFileReader.endCall call) {
        this.endCall = call;
    }

    protected void processFrame(Frame frame) {
        if (frame != null) {
            // The first frame after a successful extractor seek ends the seek: a MediaCodec
            // decoder is flushed and the state returns to IDLE, so this frame itself is forwarded
            // below.
            if (this.mSeekingState.get() == SEEKING_WAITING_DATA) {
                if (this.mDecoder instanceof MediaCodecAudioDecoder) {
                    ((MediaCodecAudioDecoder) this.mDecoder).flush();
                }

                synchronized (this.mSeekingLock) {
                    this.mSeekingState.set(SEEKING_IDLE);
                    this.mSeekingLock.notifyAll();
                }

                StringBuilder message = new StringBuilder();
                message.append(this).append(" seek: idle. got data=").append(frame.timeStamp()).append("  mSeekedUs: ").append(this.mSeekedUs);
            }

            // Shifts the timestamp in place by the base; e.g. a frame at 1000000000 ns with base
            // 5000000000 leaves as 6000000000.
            frame.timeStamp(frame.timeStamp() + this.mBaseTimestampNanos);

            StringBuilder message = new StringBuilder("accept frame=");
            message.append(frame.timeStamp()).append("   frame.codecflags(:").append(frame.codecflags());
            if (this.mSeekingState.get() == SEEKING_IDLE) {
                // End of stream is reported to the end callback before the frame is passed on, and
                // only when not seeking.
                if (frame.equals(Frame.EOS) && this.endCall != null) {
                    this.endCall.endReader(frame);
                }

                super.processFrame(frame);
            } else {
                message = new StringBuilder();
                message.append(this).append(" seek: drop frame=").append(frame.timeStamp());
            }
        }
    }

    public void seek(long timestampNanos, boolean wait) {
        if (this.isWorking() && this.mExtractor != null) {
            // E.g. base 2000000000 ns and request 5000000000 ns give 3000000 us; a request below
            // the base clamps to 0 and one past the end to the duration.
            long targetUs = (timestampNanos - this.mBaseTimestampNanos) / 1000L;
            long durationUs = this.mExtractor.getDurationUs();
            if (durationUs < 0L) {
                new StringBuilder().append(this).append(" WTF!!! duration=").append(durationUs);
            }

            targetUs = Math.min(Math.max(targetUs, 0), durationUs);
            // State, target and the extractor call change together under the lock, so a callback
            // cannot see a half-set seek.
            synchronized (this.mSeekingLock) {
                this.mSeekingState.set(SEEKING_SEEKING);
                this.mSeekingTargetUs = targetUs;
                this.mSeekedUs = -1;
                this.mExtractor.seek(this.mSeekingTargetUs);
                if (wait) {
                    // wait() releases mSeekingLock, letting onSeekReady, processFrame or onStop
                    // take it to set IDLE and notify; the loop also ends once the reader stops
                    // working.
                    while (this.mSeekingState.get() != SEEKING_IDLE && this.isWorking()) {
                        new StringBuilder().append(this).append(" seek: start wait. target=").append(this.mSeekingTargetUs);

                        try {
                            this.mSeekingLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    new StringBuilder().append(this).append(" seek: waiting wokeup!");
                }
            }
        }

    }

    public void seek(long timestampNanos) {
        this.seek(timestampNanos, true);
    }

    /**
     * Non-blocking seek: onDone runs on a helper thread once the state is back to IDLE or the
     * reader stops, or at once on the caller's thread when the reader is not working.
     */
    public synchronized void seek(final long timestampNanos, final Runnable onDone) {
        if (this.isWorking() && this.mExtractor != null) {
            long targetUs = (timestampNanos - this.mBaseTimestampNanos) / 1000L;
            long durationUs = this.mExtractor.getDurationUs();
            if (durationUs < 0L) {
                new StringBuilder().append(this).append(" WTF!!! duration=").append(durationUs);
            }

            targetUs = Math.min(Math.max(targetUs, 0), durationUs);
            synchronized (this.mSeekingLock) {
                this.mSeekingState.set(SEEKING_SEEKING);
                this.mSeekingTargetUs = targetUs;
                this.mSeekedUs = -1;
            }

            if (onDone != null) {
                // the watcher thread must hold mSeekingLock before the seek is issued
                final Object threadStarted = new Object();
                // The caller holds threadStarted until it waits, so the helper's notify can only
                // come after that wait; the helper already holds mSeekingLock then, and the seek
                // below needs that lock, so it is issued only once the helper sits in wait() and
                // cannot miss the IDLE notification.
                synchronized (threadStarted) {
                    (new Thread("AudioFileReader") {
                        public final void run() {
                            synchronized (AudioFileReader.this.mSeekingLock) {
                                synchronized (threadStarted) {
                                    threadStarted.notify();
                                }

                                while (AudioFileReader.this.mSeekingState.get() != SEEKING_IDLE && AudioFileReader.this.isWorking()) {
                                    try {
                                        AudioFileReader.this.mSeekingLock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Runs on the helper thread after mSeekingLock is released.
                            onDone.run();
                        }
                    }).start();
                    try {
                        threadStarted.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            synchronized (this.mSeekingLock) {
                this.mExtractor.seek(this.mSeekingTargetUs);
            }
        } else if (onDone != null) {
            onDone.run();
        }

    }

    /**
     * Called when an end-of-stream frame passes through while idle.
     */
    public interface endCall {
        void endReader(Frame endEOS);
    }
}
