/*
 * Exports short videos and uploads them through one process-wide manager that holds a queue of
 * GenerateTask objects. createTask builds a TaskConfig with the encoder settings and wraps it in a
 * task. postTask queues the task, attaches a TaskCallback and a file-generation listener, and
 * starts the encoder when the task has a client. Encoder and processor callbacks record state and
 * errors on the task and pass results through a main-looper Handler to every registered
 * OnGenFileListener. uploadTask copies publish data onto a task and requests upload, which begins
 * once the state reaches STATE_FILE_GENERATED; upload results return through the
 * VidInfo.OnUploadListener methods, which update drafts, notify the manager's listener and take
 * tasks off the queue.
 */
package com.cmcm.shortvideo;

import android.media.MediaFormat;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.runtime.ApplicationDelegate;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.shortvideo.presenter.LetterVidInfo;
import com.cmcm.shortvideo.presenter.PublishV2Bean;
import com.cmcm.shortvideo.presenter.ShortVidInfo;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.uiparticle.ParticleSystemManager;
import com.cmcm.util.TagMatcher;
import com.cmcm.util.UIUtil;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoGenerateClient;
import com.ralviria.recordlib.service.core.ShortVideoRecorder;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.ralviria.recordlib.service.util.MediaRecHelper;
import com.meicam.nvcheez.draft.DraftManager;
import com.meicam.nvcheez.draft.listener.NotifyDraftListEvent;
import com.meicam.nvcheez.draft.model.PublishModel;
import com.meicam.nvcheez.utils.ReportUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import util.VideoTagManager;

public class ShortVideoGenerateManager {
    static final String TAG = ShortVideoGenerateManager.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built manager.
     */
    private static volatile ShortVideoGenerateManager instance;

    /**
     * Holds the publishTag from the most recent uploadTask call; it is copied onto the task there
     * and later passed to the video report in onFeedReady.
     */
    private String publishTag;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the manager exists, and
     * the second check inside the lock stops two threads that both saw null from each creating a
     * manager.
     */
    public static ShortVideoGenerateManager getInstance() {
        if (instance == null) {
            synchronized (ShortVideoGenerateManager.class) {
                if (instance == null) {
                    instance = new ShortVideoGenerateManager();
                }
            }
        }
        return instance;
    }

    private ShortVideoGenerateManager() {
    }

    /**
     * There is one such listener, held in taskListener, and the TaskCallback built in postTask
     * forwards only events from currentTask to it.
     */
    public interface OnShortVideoTaskListener {
        void onTaskProgressUpdate(int progress);

        void onTaskUploaded(FeedBO feedResult);

        void onTaskFinished();

        void onTaskStateUpdated(int state);
    }

    /**
     * Tasks do not call these listeners directly; postTask gives each task one listener that
     * forwards every event to all entries in genFileListeners.
     */
    public interface OnGenFileListener {
        void onFileGenerated(GenerateTask task);

        void onFileGenerateFailed(GenerateTask task, int err, String msg);
    }


    /**
     * postTask installs one of these on every task, and the task's upload listener methods call it
     * to report success, progress, state changes and cancellation.
     */
    public interface TaskCallback {
        void onTaskStateChanged(GenerateTask task, int state);

        void onTaskSucceeded(GenerateTask task, FeedBO feedResult);

        void onTaskProgress(GenerateTask task, int progress);

        void onTaskPrepared(GenerateTask task);
    }

    /**
     * Called from uploadTask before the upload starts, including for a task that is in the error
     * state.
     */
    public interface OnPreUploadListener {
        void onPreUpload(GenerateTask task);
    }

    /**
     * Receives the cover snapshot paths and bitmaps, either from the task's main-looper handler
     * when snapshots arrive or right away from setCoverCallback when they arrived earlier.
     */
    public interface CoverCallback {
        void onCoverReady(List<String> paths, List<Bitmap> bitmaps);
    }

    /**
     * Created on first postTask and read or changed only inside synchronized methods of the
     * manager, so access goes through the manager's monitor.
     */
    private List<GenerateTask> taskQueue;
    private OnShortVideoTaskListener taskListener;

    /**
     * Static, so it describes the last export across all tasks: postTask resets it for a task that
     * is not yet generated, the handler sets it when a generated file reaches a listener, and a
     * failure with listeners present clears it.
     */
    private static boolean generateSucceeded = false;

    /**
     * Created on first registration; a null list means no pre-upload listener has been added yet.
     */
    private List<OnPreUploadListener> preUploadListeners;

    public final void addOnPreUploadListener(OnPreUploadListener onPreUpload) {
        if (onPreUpload == null) {
            return;
        }

        if (this.preUploadListeners == null) {
            this.preUploadListeners = new ArrayList<>();
        }
        this.preUploadListeners.add(onPreUpload);

        // Replays the event for a listener that registers after the current task has already asked
        // to upload, so a late listener still learns about that upload.
        if (currentTask != null && currentTask.isUploadRequested()) {
            onPreUpload.onPreUpload(currentTask);
        }
    }

    /**
     * Created on first registration. Events are not replayed, so a listener added after a file was
     * generated does not hear about it.
     */
    private List<OnGenFileListener> genFileListeners;

    public final void addOnGenFileListener(OnGenFileListener l) {
        if (l == null) {
            return;
        }

        if (this.genFileListeners == null) {
            this.genFileListeners = new ArrayList<>();
        }

        genFileListeners.add(l);
    }

    /**
     * A null listener or a list that was never created makes this do nothing.
     */
    public final void removeOnGenFileListener(OnGenFileListener l) {
        if (l == null) {
            return;
        }
        if (this.genFileListeners != null) {
            genFileListeners.remove(l);
        }
    }

    /**
     * Queues the task and wires its callbacks. For a task below STATE_FILE_GENERATED it also
     * installs the file listener, replays an error it already has, and, when the task has a
     * client, sets STATE_START and starts the encoder. Synchronized on the manager, like
     * removeTask and findTaskByTag.
     */
    public final synchronized void postTask(GenerateTask newtask) {
        if (instance == null) {
            return;
        }
        String.format("postTask: ");

        if (taskQueue == null) {
            taskQueue = new LinkedList<>();
        }
        // The task stays in the queue until removeTask runs from a callback, the message handler,
        // or a failed or errored upload.
        taskQueue.add(newtask);
        // Each TaskCallback compares the reporting task with currentTask by identity, so only the
        // task picked in uploadTask reaches taskListener; other tasks are just removed when they
        // finish or fail.
        newtask.taskCallback = new TaskCallback() {
            @Override
            public final void onTaskStateChanged(final GenerateTask task, int state) {
                // A state change from any task other than the current one, such as a failed upload
                // of a background task, removes that task instead of notifying the UI.
                if (task == currentTask) {
                    if (taskListener != null) {
                        taskListener.onTaskStateUpdated(state);
                    }
                } else {
                    removeTask(task);
                }
            }

            @Override
            public final void onTaskSucceeded(final GenerateTask task, final FeedBO feedResult) {
                // On success of the current task, uploaded videos reset the tag manager's tag
                // lists from the feed, the home page card is updated, particle resources are
                // released, and the listener gets the feed.
                if (task == currentTask) {
                    if (feedResult.isUploadVideo) {
                        // drop the old tag manager and fill a fresh one with the uploaded feed's tags
                        VideoTagManager oldTagManager = VideoTagManager.getInstance();
                        // The clearing and the reset of the static instance run under the
                        // VideoTagManager class lock, so other code locking the same class sees
                        // the lists and instance change together.
                        synchronized (VideoTagManager.class) {
                            if (oldTagManager.tagList != null) {
                                oldTagManager.tagList.clear();
                            }
                            oldTagManager.tagList = null;
                            if (oldTagManager.nameTagList != null) {
                                oldTagManager.nameTagList.clear();
                            }
                            VideoTagManager.instance = null;
                        }
                        // The feed id and both tag lists are written through getInstance after the
                        // static instance was reset to null.
                        VideoTagManager.getInstance().feedId = feedResult.feedId;
                        VideoTagManager nameTagManager = VideoTagManager.getInstance();
                        List<TagMatcher.Tag> nameTagList = feedResult.nameTagList;
                        if (nameTagList != null) {
                            // The manager's current lists are cleared and refilled with the feed's
                            // lists; when the feed has no list the manager's list is left as it
                            // is.
                            nameTagManager.nameTagList.clear();
                            nameTagManager.nameTagList.addAll(nameTagList);
                        }
                        VideoTagManager tagManager = VideoTagManager.getInstance();
                        List<TagMatcher.Tag> tagList = feedResult.tagList;
                        if (tagList != null) {
                            tagManager.tagList.clear();
                            tagManager.tagList.addAll(tagList);
                        }
                    }
                    // Posted through MainThreadHandler so the home page data changes run on the
                    // main thread. They run only when BloodEyeApplication.privacyAccepted is
                    // false, and replace the first short-video card with a card built from the
                    // feed.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!BloodEyeApplication.privacyAccepted) {
                                HomePageDataMgr.getInstance().deleteFirstShortVideo();
                                HomePageDataMgr.getInstance().addFirstFeedCard("22", feedResult);
                            }
                        }
                    });

                    // Particle and particle-sticker resources are released only after the current
                    // task's upload succeeds.
                    ParticleSystemManager.getInstance().release();
                    ParticleStickerProcessor.getInstance().release();

                    if (taskListener != null) {
                        taskListener.onTaskUploaded(feedResult);
                    }
                }
                // Runs for every task, current or not, so a finished upload never stays in the
                // queue.
                removeTask(task);
            }

            // Progress from tasks other than currentTask is dropped.
            @Override
            public final void onTaskProgress(final GenerateTask task, int progress) {
                if (task == currentTask) {
                    if (taskListener != null) {
                        taskListener.onTaskProgressUpdate(progress);
                    }
                }
            }

            // Reached from GenerateTask.onCancel. For the current task the listener gets
            // onTaskFinished, and the task is removed whether or not it is current.
            @Override
            public final void onTaskPrepared(final GenerateTask task) {
                if (task == currentTask) {
                    if (taskListener != null) {
                        taskListener.onTaskFinished();
                    }
                }
                removeTask(task);
            }
        };

        // STATE_ERROR is 0, so errored tasks enter this block as well as STATE_INIT and
        // STATE_START tasks, and their stored error is replayed below.
        if (newtask.getState() < GenerateTask.STATE_FILE_GENERATED) {
            // A new export is starting, so the result of the last one no longer applies.
            generateSucceeded = false;
            // The listener reads genFileListeners each time an event fires, so it reaches whatever
            // listeners are registered at that moment, not at posting time.
            newtask.genFileListener = new OnGenFileListener() {
                @Override
                public final void onFileGenerated(GenerateTask task) {
                    if (genFileListeners != null) {
                        for (OnGenFileListener listener : genFileListeners) {
                            listener.onFileGenerated(task);
                        }
                        String.format("setOnGenFileListener succeess: ");
                    }
                }

                @Override
                public final void onFileGenerateFailed(GenerateTask task, int err, String msg) {
                    if (genFileListeners != null) {

                        for (OnGenFileListener listener : genFileListeners) {
                            listener.onFileGenerateFailed(task, err, msg);
                        }
                        String.format("setOnGenFileListener fail: ");
                        // The flag is cleared only when the listener list exists; a failure with
                        // no list created leaves it unchanged.
                        generateSucceeded = false;
                    }
                }
            };

            // A task that is already in error reports the failure right away. Without a TaskError
            // it falls back to code -1 and a fixed message.
            if (newtask.getState() == GenerateTask.STATE_ERROR) {
                TaskError taskError = newtask.getError();
                int err = -1;
                String msg = "生成视频失败";
                if (taskError != null) {
                    err = taskError.error;
                    msg = taskError.detail;
                }
                newtask.genFileListener.onFileGenerateFailed(newtask, err, msg);
            } else if (newtask.getState() == GenerateTask.STATE_FILE_GENERATED) {
                newtask.genFileListener.onFileGenerated(newtask);
            }

            // Only tasks built outside edit mode have a client, because the GenerateTask
            // constructor creates one only then, so edit-mode tasks skip encoder setup here.
            if (newtask.client != null) {
                String.format("start--%s",newtask.config.editHelper.getMediaPlayerController().mVideoPlayMode);
                // STATE_START is set before setUpEncoder, whose processor threads may already
                // report an error or a generated file while it runs.
                newtask.setState(GenerateTask.STATE_START);
                // The limits come from TaskConfig, where they are 0 and Long.MAX_VALUE. A
                // processor error is written to the task and sent as message 3, which the task
                // handler turns into removeTask and onFileGenerateFailed on the main thread.
                newtask.client.setUpEncoder(newtask.config.minDurationMs, newtask.config.maxDurationMs, new Processor.InfoListener() {
                    @Override
                    public void onProcessorError(int errorCode, String errorMsg) {
                        // An existing TaskError object is reused, so its code and detail are
                        // overwritten and a handler message already queued with that object shows
                        // the newer values.
                        if (newtask.error == null) {
                            newtask.error = new TaskError();
                        }
                        newtask.error.error = errorCode;
                        newtask.error.detail = errorMsg;
                        newtask.setState(GenerateTask.STATE_ERROR);
                        newtask.setError(newtask.error);
                        // The messageHandler field is set when the task is constructed, so this
                        // message always goes to the main-looper handler.
                        if (newtask.messageHandler != null) {
                            Message message = Message.obtain();
                            message.what = 3;
                            message.obj = newtask.error;
                            newtask.messageHandler.sendMessage(message);
                        }
                        // The trace uses code 200, which tells processor errors apart from encoder
                        // errors (201) and file errors (202).
                        ApplicationDelegate.dispatchTrace(200, 0, "errorCode = " + errorCode + " errorMsg " + errorMsg);
                    }

                    @Override
                    public void onProcessorDestroyed() {
                    }

                    @Override
                    public void onProcessorReady() {
                    }

                    @Override
                    public void onProgress(long ptsUs, long durationUs) {
                        String.format("InfoListener onProgress current %d max %d", ptsUs, durationUs);
                    }

                    @Override
                    public void onProcessorQosStats(Processor.QosStats stats) {

                    }
                }, newtask.config.editHelper);
            }
        }
    }

    /**
     * Stops the task's client with stopVideoClient(false) before dequeuing it. The client is
     * stopped even when the task is not in the queue, as long as the queue exists. Returns true
     * only when the task was actually removed.
     */
    public final synchronized boolean removeTask(GenerateTask task) {
        if (instance == null) {
            return false;
        }
        boolean result = false;
        if (taskQueue != null) {
            if (task.client != null) {
                task.client.stopVideoClient(false);
            }
            result = taskQueue.remove(task);
        }
        return result;
    }

    /**
     * Replaces the single listener, and null clears it. When the current task already ended in
     * STATE_UPLOAD_FAILED or STATE_ERROR, the new listener gets state 2 at once, so a screen
     * attached after the failure still shows it.
     */
    public final void setOnShortVideoTaskListener(OnShortVideoTaskListener l) {
        taskListener = l;

        if (currentTask != null && l != null
                && (currentTask.getState() == GenerateTask.STATE_UPLOAD_FAILED
                || currentTask.getState() == GenerateTask.STATE_ERROR)) {
            l.onTaskStateUpdated(2);
        }
    }

    /**
     * Set only by uploadTask and compared by identity in the TaskCallback; volatile because
     * encoder, upload and main threads all read it.
     */
    public volatile GenerateTask currentTask;

    public final void removeOnPreUploadListener(OnPreUploadListener onPreUpload) {
        if (onPreUpload == null || preUploadListeners == null) {
            return;
        }
        preUploadListeners.remove(onPreUpload);
    }

    /**
     * Makes the task current, notifies pre-upload listeners, stops on an errored task, then copies
     * the publish data onto the task and requests the upload. A null task changes nothing.
     */
    public final void uploadTask(GenerateTask task, String title, String community, List<TagMatcher.Tag> tags,
                                 List<TagMatcher.Tag> nameTags, float cutTime, boolean isLocalVideo,
                                 int videoShape, PublishV2Bean bean, String material, int permissionType, String publishTag) {
        if (task == null) {
            return;
        }
        currentTask = task;
        this.publishTag = publishTag;
        // A task whose earlier upload failed is taken out of the queue and its client stopped. The
        // upload below still proceeds on the same task.
        if (currentTask != null && currentTask.getState() == GenerateTask.STATE_UPLOAD_FAILED) {
            removeTask(currentTask);
        }

        // Listeners are notified before the error check below, so they also hear about tasks that
        // will not upload.
        if (preUploadListeners != null) {
            for (OnPreUploadListener listener : preUploadListeners) {
                listener.onPreUpload(currentTask);
            }
        }

        // An errored task never uploads. The listener gets state 3 and the task is removed only
        // when a listener is set; without one the task stays queued.
        if (task.getState() == GenerateTask.STATE_ERROR) {
            if (taskListener != null) {
                taskListener.onTaskStateUpdated(3);
                removeTask(task);
            }
            return;
        }


        // With pendingUpload false, onFeedReady skips vidInfo.saveVideo.
        task.pendingUpload = false;
        task.tags = tags;
        task.nameTags = nameTags;
        task.title = title;
        task.community = community;
        task.isLocalVideo = isLocalVideo;
        task.videoShape = videoShape;
        // Stored as text, for example 2.5f becomes "2.5", and later sent as cut_time on a
        // short-video upload.
        task.cutTime = String.valueOf(cutTime);
        task.material = material;
        task.publishBean = bean;
        task.permissionType = permissionType;
        task.publishTag = this.publishTag;
        String.format("uploadTask: cuttime = %s", String.valueOf(cutTime));
        // Does nothing when an upload is already requested. Otherwise it uploads now if the file
        // is generated, or leaves uploadRequested set so onFileGenFinished starts the upload
        // later.
        task.requestUpload();
    }


    /**
     * Retries the upload of the current task. An errored task still sends state 3 to the listener;
     * requestUpload then sets uploadRequested but startUpload does nothing, because STATE_ERROR
     * (0) is below STATE_FILE_GENERATED (3).
     */
    public final void beginUpload() {
        if (currentTask != null) {
            if (currentTask.getState() == GenerateTask.STATE_ERROR && taskListener != null) {
                taskListener.onTaskStateUpdated(3);
            }
            currentTask.requestUpload();
        }
    }

    /**
     * Linear search that returns the first queued task whose taskId equals the tag; null for a
     * null tag, an empty queue or no match.
     */
    public final synchronized GenerateTask findTaskByTag(String tag) {
        if (taskQueue == null || tag == null) {
            return null;
        }
        for (GenerateTask task : taskQueue) {
            if (tag.equals(task.taskId)) {
                return task;
            }
        }
        return null;
    }


    /**
     * Encoder and upload settings for one task; the GenerateTask constructor reads them to build
     * its client, and the manager reads editHelper and the duration limits.
     */
    public static class TaskConfig {
        private int type;
        private int retryCount;
        private int queueSize;
        private int threadCount;
        private long minDurationMs;
        private long maxDurationMs;
        private String inPath;
        private String outPath;
        private Context context;
        private int videoWidth;
        private int videoHeight;
        private int sourceType;
        /**
         * Stays null when the builder throws, and createTask then returns no task.
         */
        private KsyRecordClientConfig clientConfig;

        /**
         * Package-private so the manager can pass it to setUpEncoder and read the player mode when
         * starting a task.
         */
        MediaEditHelper editHelper;

        private boolean isEditMode;
        private String reportSource;
        private int sourceFrom;
        private boolean isDuet;

        public TaskConfig(Context context, int type, int width, int height, int sourceType,
                          String inPath, String outPath, MediaEditHelper helper,
                          boolean isEditMode, String source, int sourceFrom, boolean isDuet) {

            this.type = type;
            this.videoWidth = width;
            this.videoHeight = height;
            this.sourceType = sourceType;
            // Square sizes count as horizontal. For example 720x720 or 1280x720 keep the caller's
            // size, while 720x1280 takes width and height from the recording level in
            // RemoteConfig.
            boolean isHorizontal = width >= height;
            KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();
            // Edit mode keeps the caller's size and uses fixed settings: bit rate -1, 15 fps, key
            // frame interval 1, audio bit rate 0.
            if (isEditMode) {
                builder.setMode(2);
                builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
                builder.setVideoWidth(width);
                builder.setVideoHeigh(height);
                builder.setVideoBitRate(-1);
                builder.setVideoFrameRate(15);
                builder.setVideoKeyframeInterval(1);
                builder.setAudioBitRate(0);
                builder.setMediaCodecEnabled(true);
                builder.setRotateByCodec(false);
            } else {
                // Outside edit mode the bit rate, frame rate, key frame interval and audio bit
                // rate all come from RemoteConfig.
                builder.setMode(2);
                builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
                builder.setVideoWidth(isHorizontal ? width : MediaRecHelper.getVidWidthConfig(RemoteConfig.getShortRecLevel()));
                builder.setVideoHeigh(isHorizontal ? height : MediaRecHelper.getVidHeightConfig(RemoteConfig.getShortRecLevel()));
                builder.setVideoBitRate(RemoteConfig.getShortExportBr());
                builder.setVideoFrameRate(RemoteConfig.getShortRecVfr());
                builder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());
                builder.setAudioBitRate(RemoteConfig.getShortRecAbr());
                builder.setMediaCodecEnabled(true);
                builder.setRotateByCodec(false);
            }

            // A build failure is only printed. It leaves clientConfig null, and createTask treats
            // that as the signal to return null.
            try {
                clientConfig = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Queue size 20, 2 threads and 3 retries are passed to ShortVideoGenerateClient when
            // the task is built outside edit mode.
            queueSize = 20;
            this.threadCount = 2;
            this.retryCount = 3;
            this.inPath = inPath;
            this.outPath = outPath;
            // With 0 and Long.MAX_VALUE as the limits, setUpEncoder gets no practical bound on
            // duration.
            this.minDurationMs = 0;
            this.maxDurationMs = Long.MAX_VALUE;
            this.context = context;
            this.editHelper = helper;
            this.isEditMode = isEditMode;
            this.reportSource = source;
            this.sourceFrom = sourceFrom;
            this.isDuet = isDuet;
        }
    }

    /**
     * Error code and detail of a failed task. It is sent as the obj of handler messages 2 and 3,
     * and writeToParcel must write error before detail because the Parcel constructor reads them
     * in that order.
     */
    public static class TaskError implements Parcelable {

        public int error;
        public String detail;

        public TaskError() {

        }

        protected TaskError(Parcel in) {
            error = in.readInt();
            detail = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(error);
            dest.writeString(detail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TaskError> CREATOR = new Creator<TaskError>() {
            @Override
            public TaskError createFromParcel(Parcel in) {
                return new TaskError(in);
            }

            @Override
            public TaskError[] newArray(int size) {
                return new TaskError[size];
            }
        };
    }

    /**
     * Carries the cover snapshots from onSnapshot to the handler. Only the paths and bitmaps lists
     * are parcelled, in the same order as they are read back; the single bitmap and path fields
     * are not written.
     */
    public static class UploadBitmap implements Parcelable {
        public Bitmap bitmap;
        public String path;

        public List<String> paths;
        public List<Bitmap> bitmaps;

        public UploadBitmap(List<String> paths, List<Bitmap> bitmaps) {
            this.paths = paths;
            this.bitmaps = bitmaps;
        }

        protected UploadBitmap(Parcel in) {
            paths = in.readArrayList(ArrayList.class.getClassLoader());
            bitmaps = in.readArrayList(ArrayList.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(paths);
            dest.writeList(bitmaps);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<UploadBitmap> CREATOR = new Creator<UploadBitmap>() {
            @Override
            public UploadBitmap createFromParcel(Parcel in) {
                return new UploadBitmap(in);
            }

            @Override
            public UploadBitmap[] newArray(int size) {
                return new UploadBitmap[size];
            }
        };
    }

    /**
     * One export-and-upload job. The state constants are ordered so comparisons like below
     * STATE_FILE_GENERATED or at least STATE_FILE_GENERATED select a phase, and STATE_ERROR (0)
     * sorts below every other state.
     */
    public static class GenerateTask implements VidInfo.OnUploadListener, ShortVideoGenerateClient.OnSnapshotListener {
        public static final int STATE_ERROR = 0;
        public static final int STATE_INIT = 1;
        public static final int STATE_START = 2;
        public static final int STATE_FILE_GENERATED = 3;
        public static final int STATE_UPLOAD_FAILED = 5;
        public static final int STATE_UPLOAD_IN_PROGRESS = 6;
        public static final int STATE_UPLOAD_CANCELED = 7;
        public static final int STATE_UPLOAD_FINISHED = 8;

        public ShortVideoGenerateClient client;
        TaskConfig config;
        private VidInfo vidInfo;
        /**
         * Set by postTask. A task that was never posted has none, so its upload results go
         * nowhere.
         */
        private TaskCallback taskCallback;
        /**
         * Set by postTask only for tasks below STATE_FILE_GENERATED; the message handler checks it
         * for null before each use.
         */
        private OnGenFileListener genFileListener;
        private CoverCallback coverCallback;
        public String title;
        String community;
        private String cutTime;
        private String material;
        private List<TagMatcher.Tag> tags;
        List<TagMatcher.Tag> nameTags;
        /**
         * Read and written only through the synchronized getState and setState, because encoder,
         * upload and main threads all change it.
         */
        private int state;
        TaskError error;
        public UploadBitmap uploadBitmap;
        /**
         * Set by requestUpload and cleared when an upload finishes, fails, is cancelled or hits a
         * file error, so a later requestUpload can try again.
         */
        private boolean uploadRequested;
        public String taskId;

        public PublishModel draft;
        boolean pendingUpload;
        boolean isLocalVideo;
        private long costTimeMs;
        private FeedBO feedResult;
        /**
         * The last percentage reported by onProgress.
         */
        public int progress;

        int videoShape;
        int permissionType = 0;
        PublishV2Bean publishBean;
        String publishTag;
        public boolean reportFlag;
        /** Set when the publish page saved this task as a draft; its back press then keeps the task. */
        public boolean savedToDraft;

        /**
         * Copies the new export over the draft's video file and marks the draft with compile
         * status 3. This needs a draft and an edit helper with edit video info; otherwise nothing
         * is written.
         */
        public final void saveGeneratedVideo(String videoPath) {
            if (draft != null
                    && getEditHelper() != null
                    && getEditHelper().getEditVideoInfo() != null) {
                UIUtil.FileUtils.deleteFile(draft.getVideoPath());
                UIUtil.FileUtils.copyFile(videoPath, draft.getVideoPath());
                draft.setCompileStatus(3,false);
                draft.notifyData();
                DraftManager.saveDraftListByPublish(draft);

                EventBus.getDefault().post(new NotifyDraftListEvent(3,
                        draft.getId(), draft.getEditText(), draft.getAddActRes(), draft.getCoverPath(), false));
            }
        }

        /**
         * Posts event 4099 for the draft so draft lists refresh; without a draft nothing is
         * posted.
         */
        private void notifyDraftChanged() {
            if (draft != null) {
                EventBus.getDefault().post(new NotifyDraftListEvent(4099,
                        draft.getId(), draft.getEditText(), draft.getAddActRes(), draft.getCoverPath(), false));
            }
        }

        /**
         * Starts in STATE_INIT. Outside edit mode it builds the client and hooks encoder and
         * snapshot events; in edit mode there is no client, and the output file comes from the
         * edit helper.
         */
        private GenerateTask(TaskConfig config) {
            this.config = config;
            this.setState(STATE_INIT);
            // Captured once so onFileGenFinished can store costTimeMs as the time from task
            // creation to the generated file.
            final long startMs = System.currentTimeMillis();
            if (!config.isEditMode) {
                client = new ShortVideoGenerateClient(config.context, config.videoWidth, config.videoHeight, config.sourceType, config.queueSize, config.threadCount, config.retryCount);
                client.getShortVideoRecorder().setOnVideoListener(new ShortVideoRecorder.OnVideoListener() {
                    @Override
                    public void onEncoderStarted(int orientation) {
                        String.format("onEncoderStarted %d", orientation);
                    }

                    @Override
                    public void onEncoderSuspended(int orientation) {
                        String.format("onEncoderSuspended %d", orientation);
                    }

                    @Override
                    public void onEncoderError(ShortVideoRecorder.RecorderError error, String msg) {
                        String.format("onEncoderError %s:%s", error.name(), msg);

                        if (GenerateTask.this.error == null) {
                            GenerateTask.this.error = new TaskError();
                        }
                        // The code is the enum ordinal, so reordering RecorderError changes the
                        // codes passed to listeners.
                        GenerateTask.this.error.error = error.ordinal();
                        GenerateTask.this.error.detail = msg;
                        GenerateTask.this.setState(STATE_ERROR);
                        GenerateTask.this.setError(GenerateTask.this.error);
                        if (draft != null) {
                            // drafts that came from source 4099 are dropped instead of marked as failed
                            if (draft.getSourceFrom() != 4099 && draft.getSourceFrom() != -4099) {
                                draft.setActionStep(8193, false);
                                draft.setCompileStatus(0, true);
                            } else {
                                DraftManager.removeDraftLocal(taskId);
                            }
                            EventBus.getDefault().post(new NotifyDraftListEvent(2,
                                    draft.getId(), draft.getEditText(), draft.getAddActRes(), draft.getCoverPath(), true));
                        }
                        // Message 3 makes the main-thread handler remove the task and report
                        // onFileGenerateFailed.
                        if (messageHandler != null) {
                            Message message = Message.obtain();
                            message.what = 3;
                            message.obj = GenerateTask.this.error;
                            messageHandler.sendMessage(message);
                        }
                        ApplicationDelegate.dispatchTrace(201, 0, "error = " + error.name() + " detail " + msg);

                    }

                    @Override
                    public void onEncoderFinished() {
                        String.format("EncoderFinished");

                    }

                    @Override
                    public void onFileGenStarted() {
                        String.format("onFileGenStarted");

                    }

                    @Override
                    public void onFileGenFinished() {
                        String.format("onFileGenFinished");
                        new StringBuilder().append("onFileGenFinished generate waste time  ===  ").append(System.currentTimeMillis() - ShortVideoGenerateClient.startTime);
                        client.getShortVideoRecorder().getMediaRecHelper().getOutputPath();
                        String videoPath = client.getShortVideoRecorder().getMediaRecHelper().getOutputPath();
                        // A missing, empty or nonexistent output path is turned into
                        // GEN_FILE_ERROR through onFileGenError, so no upload starts without a
                        // file.
                        if (videoPath == null || videoPath.isEmpty() || !new File(videoPath).exists()) {
                            onFileGenError(ShortVideoRecorder.RecorderError.GEN_FILE_ERROR, "gen File Error");
                            return;
                        }
                        saveGeneratedVideo(client.getShortVideoRecorder().getMediaRecHelper().getOutputPath());

                        costTimeMs = System.currentTimeMillis() - startMs;
                        // requestUpload holds the same task lock, so either it sees
                        // STATE_FILE_GENERATED and uploads, or this block sees uploadRequested
                        // already set and uploads; an upload requested while encoding cannot be
                        // missed.
                        synchronized (GenerateTask.this) {
                            GenerateTask.this.setState(STATE_FILE_GENERATED);
                            if (messageHandler != null) {
                                // Message 4 delivers onFileGenerated on the main thread and sets
                                // generateSucceeded.
                                messageHandler.sendEmptyMessage(4);
                            }
                            if (uploadRequested) {
                                startUpload();
                            }
                        }
                    }

                    @Override
                    public void onFileGenError(ShortVideoRecorder.RecorderError error, String msg) {
                        String.format("onFileGenError %s:%s", error.name(), msg);
                        if (GenerateTask.this.error == null) {
                            GenerateTask.this.error = new TaskError();
                        }
                        GenerateTask.this.error.error = error.ordinal();
                        GenerateTask.this.error.detail = msg;
                        GenerateTask.this.setState(STATE_ERROR);
                        GenerateTask.this.setError(GenerateTask.this.error);
                        // Drafts with source 4099 or -4099 are removed; any other draft gets
                        // action step 8193 and compile status 0. An event 2 is posted either way.
                        if (draft != null) {
                            if (draft.getSourceFrom() != 4099 && draft.getSourceFrom() != -4099) {
                                draft.setActionStep(8193, false);
                                draft.setCompileStatus(0, true);
                            } else {
                                DraftManager.removeDraftLocal(taskId);
                            }
                            EventBus.getDefault().post(new NotifyDraftListEvent(2,
                                    draft.getId(), draft.getEditText(), draft.getAddActRes(), draft.getCoverPath(), true));
                        }
                        if (messageHandler != null) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = GenerateTask.this.error;
                            messageHandler.sendMessage(message);
                        }
                        ApplicationDelegate.dispatchTrace(202, 0, "error = " + error.name() + " detail " + msg);

                    }

                });
                // The encoder config, snapshot listener and input and output paths are set after
                // the video listener, so every event from the recorder reaches the handlers above.
                client.setConfig(config.clientConfig);
                client.setOnSnapshotListener(this);
                client.setInPath(config.inPath, config.outPath);
                if (config.editHelper != null)
                    client.getShortVideoRecorder().setEditVideoInfo(config.editHelper.getEditVideoInfo());
            }
        }

        /**
         * In edit mode, or without a client, there is nothing to cancel here and the call does
         * nothing.
         */
        public final void cancelUpload() {
            if (!config.isEditMode && client != null) {
                client.cancelUpload();
            }
        }

        /**
         * Replays snapshots that arrived earlier straight to the new callback, on the caller's
         * thread.
         */
        public final void setCoverCallback(CoverCallback coverCallback) {
            this.coverCallback = coverCallback;
            if (this.coverCallback != null && uploadBitmap != null) {
                this.coverCallback.onCoverReady(uploadBitmap.paths, uploadBitmap.bitmaps);
            }
        }

        /**
         * Returns null when the task has no config; otherwise the helper, which itself may be
         * null.
         */
        public final MediaEditHelper getEditHelper() {
            if (config == null) {
                return null;
            }
            return config.editHelper;
        }

        public final synchronized int getState() {
            return state;
        }

        public final synchronized void setState(int nextState) {
            this.state = nextState;
        }

        private synchronized TaskError getError() {
            return error;
        }

        public final synchronized void setError(TaskError error) {
            this.error = error;
        }

        public final synchronized boolean isUploadRequested() {
            return uploadRequested;
        }

        private synchronized void setUploadRequested(boolean uploadRequested) {
            this.uploadRequested = uploadRequested;
        }

        @SuppressLint("HandlerLeak")
        Handler messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // output file generated
                    case 4:
                        if (genFileListener != null) {
                            genFileListener.onFileGenerated(GenerateTask.this);
                            generateSucceeded = true;
                        }
                        break;
                    // file generation error (2) or encoder/processor error (3)
                    case 2:
                    case 3:
                        // On failure the task is first removed from the queue, which also stops
                        // its client, and only then are the listeners told.
                        ShortVideoGenerateManager task = ShortVideoGenerateManager.getInstance();
                        if (task != null) {
                            task.removeTask(GenerateTask.this);
                            if (genFileListener != null) {
                                // Every sender of messages 2 and 3 puts the task's TaskError in
                                // obj, so this cast holds.
                                TaskError taskError = (TaskError) msg.obj;
                                genFileListener.onFileGenerateFailed(GenerateTask.this, taskError.error, taskError.detail);
                            }
                        }
                        break;
                    // cover snapshots ready
                    case 1:
                        String.format("handleMessage: ");

                        // Each snapshot batch replaces the previous one; createVidInfo takes its
                        // first path as the cover.
                        uploadBitmap = (UploadBitmap) msg.obj;
                        new StringBuilder("mUploadBitmap ").append(uploadBitmap);
                        if (coverCallback != null && uploadBitmap != null) {
                            String.format("handleMessage: != null");
                            coverCallback.onCoverReady(uploadBitmap.paths, uploadBitmap.bitmaps);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Starts at most one upload while uploadRequested stays set.
         */
        private synchronized void requestUpload() {
            if (!isUploadRequested()) {
                setUploadRequested(true);
                this.startUpload();
            }
        }

        /**
         * Does nothing before the file is generated. The VidInfo is built once and reused on
         * retries; when it cannot be built, onUploadFailed reports FILE_NOT_EXIST.
         */
        private synchronized void startUpload() {
            if (getState() >= STATE_FILE_GENERATED) {
                if (vidInfo == null) {
                    createVidInfo();
                }
                if (vidInfo != null) {
                    // The draft is marked with compile status 4097 and saved before the upload
                    // begins.
                    if (draft != null) {
                        draft.setCompileStatus(4097, true);
                        DraftManager.saveDraftListByPublish(draft);
                    }
                    vidInfo.upload(this);
                } else {
                    onUploadFailed(VidInfo.ErrorCode.FILE_NOT_EXIST);
                }
                new StringBuilder("beginUpload ").append(Thread.currentThread().getName());
            }
        }

        /**
         * Returns null when the output cannot be opened. With no video track it returns the
         * existing vidInfo unchanged, which may be null.
         */
        public final VidInfo createVidInfo() {
            MediaInfoParser demuxer = new MediaInfoParser();

            String mVideoOutPath;
            if (!config.isEditMode) {
                mVideoOutPath = client.getShortVideoRecorder().getMediaRecHelper().getOutputPath();
            } else {
                mVideoOutPath = config.editHelper.getOutputPath();
            }

            try {
                demuxer.initDataSource(mVideoOutPath);
            } catch (Exception e) {
                new File(mVideoOutPath).exists();
                return null;
            }

            if (!demuxer.hasVideo()) {
                ApplicationDelegate.dispatchTrace(203, 0, "error = " + "no video");
                return vidInfo;
            }
            // Cleared here, so an unknown type returns null instead of an older VidInfo.
            vidInfo = null;

            // types 1 and 3 are short videos, type 2 is a letter video
            if (config.type == 1 ||
                    config.type == 3) {
                ShortVidInfo shortVidInfo = new ShortVidInfo();
                shortVidInfo.title = this.title;
                shortVidInfo.community = this.community;
                shortVidInfo.tags = this.tags;
                shortVidInfo.cut_time = this.cutTime;
                shortVidInfo.mNameTags = this.nameTags;
                shortVidInfo.material = this.material;
                shortVidInfo.isUploadVideo = true;
                // publishBean must not be null for types 1 and 3; uploadTask stores the bean it is
                // given.
                shortVidInfo.bean.battleId = publishBean.battleId;
                shortVidInfo.bean.topicId = publishBean.topicId;
                shortVidInfo.bean.belongTo = publishBean.belongTo;
                shortVidInfo.bean.gatherMusic = publishBean.gatherMusic;
                shortVidInfo.isLocalVideo = isLocalVideo;
                shortVidInfo.videoShape = videoShape;
                // 1 for edit mode and 2 otherwise, matching the mode value in the report in
                // onFeedReady.
                shortVidInfo.issdk = (config.isEditMode) ? 1 : 2;
                shortVidInfo.permissionType = permissionType;
                shortVidInfo.isDuet = config.isDuet;
                vidInfo = shortVidInfo;
            } else if (config.type == 2) {
                LetterVidInfo letterVidInfo = new LetterVidInfo();
                vidInfo = letterVidInfo;
            } else {
                //shouldn't go here!!!
                if (CommonConflict.hasConflictA) {
                    throw new IllegalArgumentException("type incorrect");
                }
                return vidInfo;
            }

            // Type 3 is uploaded as type 1, so both short-video types arrive as 1.
            vidInfo.type = (config.type == 3) ? 1 : config.type;
            // Integer division drops the remainder, for example 15300700 becomes 15300.
            vidInfo.duration = (int) (demuxer.getDurations() / 1000);
            // Without snapshots, or when the first path is empty, coverLocPath stays unset.
            if (uploadBitmap != null && !uploadBitmap.paths.isEmpty() && !TextUtils.isEmpty(uploadBitmap.paths.get(0))) {
                vidInfo.coverLocPath = uploadBitmap.paths.get(0);
            }
            vidInfo.vidLocPath = mVideoOutPath;

            MediaFormat format = demuxer.getVideoFormat();
            // Index 0 is width and index 1 is height.
            int[] videoSize = demuxer.getVideoSize(format);
            vidInfo.width = videoSize[0];
            vidInfo.height = videoSize[1];

            return vidInfo;
        }

        /**
         * Records a videosend analytics event, marks the task finished and calls onTaskSucceeded,
         * which removes the task from the queue and stops its client. It then reads the output
         * size into the edit helper, reports video info and removes the draft.
         */
        @Override
        public final void onFeedReady(FeedBO feedResult) {
            AppsFlyerLib.getInstance().trackEvent(BloodEyeApplication.getInstance().getApplicationContext(), "videosend", null);
            setUploadRequested(false);
            setState(STATE_UPLOAD_FINISHED);
            this.feedResult = feedResult;
            if (taskCallback != null) {
                taskCallback.onTaskSucceeded(this, feedResult);
            }

            // pendingUpload is false after uploadTask, so this save only runs for tasks that set
            // it again.
            if (pendingUpload && vidInfo != null) {
                vidInfo.saveVideo();
            }

            MediaInfoParser demuxer = new MediaInfoParser();
            try {
                demuxer.initDataSource(getEditHelper().getOutputPath());
                if (demuxer.hasVideo()) {
                    MediaFormat format = demuxer.getVideoFormat();
                    int[] videoSize = demuxer.getVideoSize(format);
                    getEditHelper().setWidth(videoSize[0]);
                    getEditHelper().setHeight(videoSize[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // In edit mode the helper gives the BGM duration. Otherwise it is read from the BGM
            // file when a local path exists, and is 0 when it does not.
            long bgmDurationMs = this.config.isEditMode ? this.getEditHelper().getBgmDurationMs() : (this.getEditHelper() != null && !TextUtils.isEmpty(this.getEditHelper().getBgmLocalPath())) ? MediaInfoParser.getAudioDuration(this.getEditHelper().getBgmLocalPath()) : 0;

            File videoFile = new File(getEditHelper().getOutputPath());


            // The bit rate is divided by 1024 twice, for example 4194304 is reported as 4. A
            // missing output file is reported with size "0".
            ReportUtils.reportVideoInfo(config.reportSource, config.clientConfig.getVideoBitRate() / 1024 / 1024,
                    config.videoWidth + "*" + config.videoHeight,
                    videoFile.exists() ? videoFile.length() + "" : "0", demuxer.getDurations() + "",
                    String.valueOf(bgmDurationMs), vidInfo.vid, costTimeMs + "", config.isEditMode ? 1 : 2,publishTag);

            if (config.sourceFrom == 4) {
                new BaseTracerImpl("shorts_contento_join")
                        .set("action", 2)
                        .report();
            }

            // After a successful upload the draft gets compile status 4098, is deleted locally,
            // and an event 4098 is posted.
            if (draft != null) {
                draft.setCompileStatus(4098,true);
                DraftManager.removeDraftLocal(draft.getId());
                EventBus.getDefault().post(new NotifyDraftListEvent(4098,
                        draft.getId(), draft.getEditText(), draft.getAddActRes(), draft.getCoverPath(), false));
            }

        }

        /**
         * UPLOAD_ERTRY maps to 4 and every other code to 2; the value goes to onTaskStateChanged,
         * which updates the listener for the current task or removes any other task.
         */
        @Override
        public final void onUploadFailed(VidInfo.ErrorCode code) {
            final int errorCode;
            if (code == VidInfo.ErrorCode.UPLOAD_ERTRY) {
                errorCode = 4;
            } else {
                errorCode = 2;
            }
            setState(STATE_UPLOAD_FAILED);
            setUploadRequested(false);
            if (taskCallback != null) {
                taskCallback.onTaskStateChanged(this, errorCode);
            }

            // Only drafts of model type 4098 are saved again; every draft, saved or not, gets the
            // 4099 refresh event.
            if (draft != null && draft.getModelType() == 4098) {
                draft.notifyData();
                DraftManager.saveDraftListByPublish(draft);
            }
            notifyDraftChanged();
        }

        /**
         * Each progress report sets STATE_UPLOAD_IN_PROGRESS, so a task that reached the upload
         * stage leaves STATE_FILE_GENERATED for good.
         */
        @Override
        public final void onProgress(int progress) {
            this.progress = progress;
            setState(STATE_UPLOAD_IN_PROGRESS);
            if (taskCallback != null) {
                taskCallback.onTaskProgress(this, progress);
            }
        }

        /**
         * Cancellation goes through onTaskPrepared, which tells the current task's listener
         * onTaskFinished and removes the task.
         */
        @Override
        public final void onCancel() {
            setUploadRequested(false);
            setState(STATE_UPLOAD_CANCELED);
            if (taskCallback != null) {
                taskCallback.onTaskPrepared(this);
            }
        }

        /**
         * The state is left unchanged and the callback gets state 1; clearing uploadRequested
         * allows another requestUpload.
         */
        @Override
        public final void onFileError() {
            setUploadRequested(false);
            if (taskCallback != null) {
                taskCallback.onTaskStateChanged(this, 1);
            }
        }

        /**
         * May arrive on a client thread, so the snapshots are handed to the main-looper handler as
         * message 1.
         */
        @Override
        public void onSnapshot(List<String> path, List<Bitmap> bitmap) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = new UploadBitmap(path, bitmap);
            messageHandler.sendMessage(message);
        }

        /**
         * Chooses the output path the same way as createVidInfo, but returns "" when reading it
         * throws.
         */
        public final String getOutputPath2() {

            String mVideoOutPath;
            try {
                if (!config.isEditMode) {
                    mVideoOutPath = client.getShortVideoRecorder().getMediaRecHelper().getOutputPath();
                } else {
                    mVideoOutPath = config.editHelper.getOutputPath();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

            return mVideoOutPath;
        }
    }

    /**
     * Returns null when the encoder config could not be built. The builder runs in both modes, so
     * an edit-mode task also needs a valid clientConfig.
     */
    public static GenerateTask createTask(Context context, int type, int width, int height, int sourceType,
                                          String inPath, String outPath, MediaEditHelper editHelper, boolean isEditMode,
                                          String reportSource, int sourceFrom, boolean isDuet) {
        TaskConfig config = new TaskConfig(context, type, width, height, sourceType, inPath, outPath, editHelper, isEditMode, reportSource, sourceFrom, isDuet);
        if (config.clientConfig != null) {
            return new GenerateTask(config);
        }
        return null;
    }

    /**
     * Reflects the last export: true after a generated file reached a listener, false after
     * postTask reset it or a failure cleared it.
     */
    public static boolean isGenerateSucceeded() {
        return generateSucceeded;
    }
}
