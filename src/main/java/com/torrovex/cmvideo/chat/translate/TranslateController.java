/*
 * Runs text translation requests and a polling loop for spoken (video) translation on a dedicated
 * worker thread. Text requests go to HttpManager, and their callbacks are routed through the
 * worker handler back to textListener. For speech, each MSG_TT_START sends one request and
 * schedules the next one 5 s after the response. Results merge into translateDataList under the
 * controller's monitor. A once-per-second UI loop on the main looper hands the head item to
 * audioListener and asks the worker to remove it. stop() flips running so both handlers ignore
 * later messages.
 */
package com.torrovex.cmvideo.chat.translate;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.translate.message.SpeechTranslateMessage;
import com.torrovex.cmvideo.chat.translate.message.TextTranslateMessage;
import com.torrovex.cmvideo.chat.translate.message.TranslateData;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranslateController {
    /**
     * Queue of speech items not yet shown. Null means no speech result has arrived since the last
     * clear, which handleSpeechResult uses to start the UI loop.
     */
    private ArrayList<TranslateData> translateDataList;
    private TranslateData lastData; // 防止数据重复
    /**
     * Wall-clock start of the current speech session, taken on the first poll; stop() reports the
     * elapsed time from it.
     */
    private long startTime;
    /**
     * Counts consecutive UI ticks with nothing to show; it is reset whenever an item is delivered.
     */
    private int timeoutCount;
    /**
     * True from construction until the first stop(); both handlers drop every message once it is
     * false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private HandlerThread thread;
    String videoId, origCode, destCode, videoSource;
    boolean pendingStop, speechActive;
    Handler workerHandler;
    private Handler uiHandler;
    /**
     * Ids of text requests still cancellable through cancelRequests; speech poll requests are not
     * recorded here.
     */
    ArrayList<Integer> requestIds = new ArrayList<>();
    ITextTranslateListener textListener;
    IAudioTranslateListener audioListener;


    /**
     * Starts the worker thread and binds the worker handler to its looper; the UI handler runs on
     * the main looper.
     */
    public TranslateController(){
        if(!running.getAndSet(true)){
            thread = new HandlerThread("Translate.Thread");
            thread.start();
            workerHandler = new WorkerHandler(thread.getLooper());
            uiHandler = new UiHandler(Looper.getMainLooper());
        }
    }

    /**
     * The start callback is posted to the main thread right away. The result arrives later through
     * the worker handler and is then posted to the main thread again.
     */
    public final void translateText(final String text, final String origCode, final String destCode){
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (textListener != null) {
                    textListener.onTranslateStart();
                }
            }
        });
        TextTranslateMessage message = new TextTranslateMessage(AccountManager.getInstance().getUid(), text, origCode, destCode, new AsyncActionCallback(){
            @Override
            public void onResult(int statusCode, Object result) {
                int what;
                Handler handler;
                // Only a status of 1 with a TextTranslateMessage.Result counts as success; every
                // other outcome becomes MSG_TEXT_END, which reports a failure.
                if (statusCode == 1 && result != null && result instanceof TextTranslateMessage.Result){
                    if(workerHandler == null){
                        return;
                    }
                    handler = workerHandler;
                    what = WorkerHandler.MSG_TEXT_GET;
                }else{
                    handler = workerHandler;
                    what = WorkerHandler.MSG_TEXT_END;
                }
                Message msg = handler.obtainMessage(what, result);
                handler.sendMessage(msg);

            }
        });
        int requestId = HttpManager.getInstance().add(message);
        requestIds.add(requestId);
    }

    /**
     * Cancels every tracked text request and then forgets all of their ids.
     */
    public final void cancelRequests(){
        HttpManager manager = HttpManager.getInstance();
        for(int id : requestIds) {
            manager.cancel(id);
        }
        requestIds.clear();
    }

    /**
     * The getAndSet guard makes only the first call do the work. The voice duration is reported
     * only when a speech session was started. The stopped callback is posted to the main thread.
     */
    public final void stop(){
        if(running.getAndSet(false)){
            if (speechActive) {
                TranslateUtil.traceVoiceStart(videoId, origCode, destCode, System.currentTimeMillis() - startTime);
            }
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (audioListener != null) {
                        audioListener.onTranslateStopped();
                    }
                }
            });
            if(thread != null){
                workerHandler.removeCallbacks(null);
                // quitSafely still runs messages that are already due, but they return early
                // because running is now false.
                thread.quitSafely();
            }
            thread = null;

            if(uiHandler != null){
                uiHandler.removeMessages(UiHandler.MSG_SHOW_ANIM);
                // Nulling uiHandler keeps the show loop from rescheduling itself, since it reposts
                // only through this field.
                uiHandler = null;
            }
        }
    }

    /**
     * Merges a poll response into the pending queue under the controller's monitor, because the UI
     * thread reads the head and the worker removes it. Each poll response is assumed to overlap
     * the previous one, so only the new tail is appended. Matching uses indexOf and therefore
     * follows TranslateData.equals.
     */
    private synchronized void handleSpeechResult(SpeechTranslateMessage.Result result) {
        if (result == null || result.translateDataList == null) {
            return;
        }

        if (result.translateDataList.size() == 0) {
            return;
        }
        // The first non-empty result becomes the queue itself and starts the once-per-second show
        // loop.
        if (null == translateDataList) {
            translateDataList = result.translateDataList;
            uiHandler.sendEmptyMessage(UiHandler.MSG_SHOW_ANIM);
        } else {
            int i = 0;
            final int n = translateDataList.size();
            System.out.println("===========size ============= " + n);
            // With the queue drained, lastData is the last item handed out. Items after it are
            // appended: for lastData B and result [A, B, C], i becomes 2 and only C is added. If
            // lastData is absent from the result, i is -1 and everything is appended.
            if (0 == n) {
                if (null != lastData) {
                    i = result.translateDataList.indexOf(lastData);
                    if (i >= 0) {
                        i++;
                    }
                }
            } else {
                // The last queued item is dropped and re-appended from the response so it takes
                // the newer copy. Example: queue [A, B, C] and result [B, C, D, E] give i = 1;
                // after removal the queue is [A, B], and appending from index 1 yields [A, B, C,
                // D, E].
                final TranslateData curData = translateDataList.get(n - 1);
                i = result.translateDataList.indexOf(curData);
                translateDataList.remove(n - 1);
            }

            if (i >= 0) {
                for (; i < result.translateDataList.size(); i++) {
                    translateDataList.add(result.translateDataList.get(i));
                }
            } else {
                translateDataList.addAll(result.translateDataList);
            }
        }
    }

    /**
     * Text results are delivered on the main thread; a null result produces no callback.
     */
    private void handleTextResult(final TextTranslateMessage.Result result){
        if(result != null){
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (textListener != null) {
                        textListener.onTranslateResult(result);
                    }
                }
            });
        }
    }

    private void notifyTextEnd(){
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (textListener != null) {
                    textListener.onTranslateFailed();
                }
            }
        });
    }

    /**
     * Handles every message on the translation thread; both the speech poll and the queue edits
     * run here.
     */
    final class WorkerHandler extends Handler {

        static final int MSG_TT_START = 1;
        static final int MSG_SPEECH_GET = 3;
        static final int MSG_TEXT_GET = 4;
        static final int MSG_REMOVE_AUDIO_DATA = 5;
        static final int MSG_TT_STOP = 2;
        static final int MSG_CLEAR_AUDIO_DATA = 6;
        static final int MSG_TEXT_END = 7;

        public WorkerHandler(Looper looper) {
            super(looper);
        }
        @Override
        public final void handleMessage(Message msg) {
            if(!running.get()){
                return;
            }

            switch (msg.what) {
                case MSG_TT_START: {
                    // Init
                    final String videoId = TranslateController.this.videoId;
                    final String origCode = TranslateController.this.origCode;
                    final String destCode = TranslateController.this.destCode;
                    final String videoSource = TranslateController.this.videoSource;
                    TranslateController.this.videoId = videoId;
                    TranslateController.this.origCode = origCode;
                    TranslateController.this.destCode = destCode;
                    TranslateController.this.videoSource = videoSource;
                    // startTime is set only when no session is active, so repeated polls do not
                    // reset the reported duration.
                    pendingStop = false;
                    if (!speechActive) {
                        startTime = System.currentTimeMillis();
                    }
                    speechActive = true;

                    // Send request
                    SpeechTranslateMessage message = new SpeechTranslateMessage(
                        AccountManager.getInstance().getUid(),
                        videoId,
                        origCode,
                        destCode,
                        videoSource,
                        new AsyncActionCallback() {
                            @Override
                            public void onResult(int statusCode, Object result) {
                                if (statusCode == 1 && result != null && result instanceof SpeechTranslateMessage.Result) {
                                    if (null != workerHandler) {
                                        workerHandler.sendMessage(workerHandler.obtainMessage(MSG_SPEECH_GET, result));
                                    }
                                }
                                // Reschedules on every response, successful or not, and removes
                                // any pending start first so only one poll is ever queued. The
                                // loop continues at about 5 s after each response until stop().
                                if (null != workerHandler) {
                                    workerHandler.removeMessages(MSG_TT_START);
                                    workerHandler.sendEmptyMessageDelayed(MSG_TT_START, 5000);
                                }
                            }
                        }
                    );
                    HttpManager.getInstance().add(message);
                }
                break;
                case MSG_TT_STOP: {

                }
                break;
                case MSG_SPEECH_GET: {
                    handleSpeechResult((SpeechTranslateMessage.Result)msg.obj);
                }
                break;
                case MSG_TEXT_GET:{
                    handleTextResult((TextTranslateMessage.Result) msg.obj);
                }
                break;
                case MSG_TEXT_END: {
                    notifyTextEnd();
                }
                break;
                case MSG_REMOVE_AUDIO_DATA: {
                    System.out.println("=======WorkerHandler MSG_REMOVE_AUDIO_DATA==========");
                    synchronized (TranslateController.this) {
                        if (null != translateDataList && translateDataList.size() > 0) {
                            // The removed head is remembered in lastData, so a later response can
                            // skip items already shown once the queue empties.
                            lastData = translateDataList.get(0);

                            if (null != lastData) {
                                translateDataList.remove(0);
                            }
                        }
                    }
                }
                break;
                case MSG_CLEAR_AUDIO_DATA: {
                    synchronized (TranslateController.this) {
                        // Setting the queue to null makes the next non-empty result take the
                        // first-result path again, which posts MSG_SHOW_ANIM.
                        if (null != translateDataList && translateDataList.size() > 0) {
                            translateDataList.clear();
                            translateDataList = null;
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs the show loop on the main thread. Each tick delivers at most one item, and the loop
     * stops once stop() has cleared uiHandler.
     */
    final class UiHandler extends Handler{
        static final int MSG_SHOW_ANIM = 1;

        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg){
            if(!running.get()){
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_ANIM:
                    System.out.println("=======UIHandler handleMessage start ==========");
                    TranslateData head = null;
                    // Reads the head under the controller's monitor but calls the listener outside
                    // it, so the callback cannot block the worker's queue edits.
                    synchronized (TranslateController.this) {
                        if (null != translateDataList && translateDataList.size() > 0) {
                            head = translateDataList.get(0);
                        }
                    }
                    if (null != audioListener && null != head) {
                        audioListener.onDataReady(head);

                        System.out.println("=======UIHandler handleMessage==========");

                        // Removal is delegated to the worker thread, so the same head may still be
                        // queued if the next tick comes before the worker runs.
                        if (null != workerHandler) {
                            workerHandler.sendEmptyMessage(WorkerHandler.MSG_REMOVE_AUDIO_DATA);
                        }
                        timeoutCount = 0;
                    } else {
                        timeoutCount++;
                        // Uses equality rather than a threshold, so onTimeout fires once after 60
                        // consecutive empty ticks, about 60 s at the 1 s interval. Delivering an
                        // item resets the count. Without an audioListener the count keeps rising
                        // and nothing is delivered.
                        if (timeoutCount == 60 && null != audioListener) {
                            audioListener.onTimeout();
                            System.out.println("====== translate time out==========");
                        }
                    }

                    // Reposts only while a speech session is active, giving one tick per second.
                    if (null != uiHandler) {
                        if (speechActive) {
                            uiHandler.sendEmptyMessageDelayed(MSG_SHOW_ANIM,
                                    1000);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
