/*
 * Gives callers an asynchronous front end to draft storage. Each public method packs a request
 * type and its arguments into an explicit Intent for DataParcelableService and starts it, so the
 * file work runs off the calling thread. Methods that need an answer also attach a ResultReceiver,
 * whose onReceiveResult forwards the service's result code and data to an AsyncActionCallback. The
 * service handles queued intents one at a time, so requests are processed in the order they were
 * started. A read started after a write is therefore handled only after that write finishes.
 */
package com.meicam.nvcheez.draft.dataparcelable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AsyncActionCallback;
import com.meicam.nvcheez.draft.model.BaseModel;

import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_REQUEST_DST_FILE_PATH;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_REQUEST_MODEL;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_REQUEST_MODEL_PATH;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_REQUEST_MODEL_TYPE;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_REQUEST_SRC_FILE_PATH;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_REQUEST_TYPE;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_RESULT_DATA;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.INTENT_KEY_RESULT_RECEIVER;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.REQUEST_TYPE_COPY_FILE;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.REQUEST_TYPE_DELETE_DRAFT_DIR;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.REQUEST_TYPE_DELETE_DRAFT_FILE;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.REQUEST_TYPE_READ_DRAFT_LOG;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.REQUEST_TYPE_WRITE_DRAFT_LOG;
import static com.meicam.nvcheez.draft.dataparcelable.DataParcelableService.SUCCESS;

public class DataParController {

    /**
     * Context used by every request to start the service; it is set once in the constructor from
     * the application instance.
     */
    private Context mContext;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile DataParController mInstance;

    public DataParController() {
        mContext = BloodEyeApplication.getInstance();
    }

    /**
     * Lazily creates the shared controller. The unlocked null check skips the lock once the
     * instance exists, and the second check inside the lock stops two threads that both saw null
     * from each creating one.
     */
    public static DataParController getInstance() {
        if (mInstance == null) {
            synchronized (DataParController.class) {
                if (mInstance == null) {
                    mInstance = new DataParController();
                }
            }
        }
        return mInstance;
    }

    /**
     * Fire-and-forget save: no receiver is attached, so the caller never learns whether the write
     * worked. The model travels as a Parcelable extra, and the service ignores a null one.
     */
    public void writeDraftLog(BaseModel model) {
        Intent intent = new Intent();
        intent.setClass(mContext, DataParcelableService.class);
        intent.putExtra(INTENT_KEY_REQUEST_TYPE, REQUEST_TYPE_WRITE_DRAFT_LOG);
        intent.putExtra(INTENT_KEY_REQUEST_MODEL, model);
        mContext.startService(intent);
    }

    /**
     * Reads the model stored at modelPath and rebuilds it as the class chosen by modelType, one of
     * the service's MODEL_TYPE constants. For example, an EditModel file read with MODEL_TYPE_EDIT
     * ends in callback.onResult(1, model). A missing or empty file, or an unknown type, ends in
     * callback.onResult(2, null).
     */
    public void readDraftLog(String modelPath, int modelType, final AsyncActionCallback callback) {
        Intent intent = new Intent();
        intent.setClass(mContext, DataParcelableService.class);
        intent.putExtra(INTENT_KEY_REQUEST_TYPE, REQUEST_TYPE_READ_DRAFT_LOG);
        intent.putExtra(INTENT_KEY_REQUEST_MODEL_PATH, modelPath);
        intent.putExtra(INTENT_KEY_REQUEST_MODEL_TYPE, modelType);
        // A null Handler makes onReceiveResult run on the thread that delivers the result rather
        // than being posted to a looper, so callback must not assume the main thread.
        intent.putExtra(INTENT_KEY_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // The service sends a null bundle on every failure, so this branch passes the raw
                // code, FAILED, with no model.
                if (resultData == null) {
                    if (callback != null) {
                        callback.onResult(resultCode, null);
                    }
                    return;
                }

                BaseModel model = (BaseModel) resultData.getParcelable(INTENT_KEY_RESULT_DATA);
                int result;
                // Maps the code to 1 on success and 2 otherwise, which are the same values as
                // SUCCESS and FAILED.
                if (resultCode == SUCCESS) {
                    result = 1;
                } else {
                    result = 2;
                }

                if (callback != null) {
                    callback.onResult(result, model);
                }

            }
        });
        mContext.startService(intent);
    }

    /**
     * Deletes the single file at modelPath. The callback gets SUCCESS or FAILED unchanged, and its
     * data is null because the service attaches no bundle for this request.
     */
    public void deleteDraftFile(String modelPath, final AsyncActionCallback callback) {
        Intent intent = new Intent();
        intent.setClass(mContext, DataParcelableService.class);
        intent.putExtra(INTENT_KEY_REQUEST_TYPE, REQUEST_TYPE_DELETE_DRAFT_FILE);
        intent.putExtra(INTENT_KEY_REQUEST_MODEL_PATH, modelPath);
        intent.putExtra(INTENT_KEY_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (callback != null) {
                    callback.onResult(resultCode, resultData);
                }
            }
        });
        mContext.startService(intent);
    }

    /**
     * Removes the directory at modelPath through the service; an empty path leaves the file system
     * untouched.
     */
    public void deleteDraftDir(String modelPath, final AsyncActionCallback callback) {
        Intent intent = new Intent();
        intent.setClass(mContext, DataParcelableService.class);
        intent.putExtra(INTENT_KEY_REQUEST_TYPE, REQUEST_TYPE_DELETE_DRAFT_DIR);
        intent.putExtra(INTENT_KEY_REQUEST_MODEL_PATH, modelPath);
        intent.putExtra(INTENT_KEY_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (callback != null) {
                    callback.onResult(resultCode, resultData);
                }
            }
        });
        mContext.startService(intent);
    }

    /**
     * Copies srcPath to dstPath on the service thread. FAILED is reported when either path is
     * empty or the copy fails or throws, and the data argument is always null.
     */
    public void saveDraftFile(String srcPath, String dstPath, final AsyncActionCallback callback) {
        Intent intent = new Intent();
        intent.setClass(mContext, DataParcelableService.class);
        intent.putExtra(INTENT_KEY_REQUEST_TYPE, REQUEST_TYPE_COPY_FILE);
        intent.putExtra(INTENT_KEY_REQUEST_SRC_FILE_PATH, srcPath);
        intent.putExtra(INTENT_KEY_REQUEST_DST_FILE_PATH, dstPath);
        intent.putExtra(INTENT_KEY_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (callback != null) {
                    callback.onResult(resultCode, resultData);
                }
            }
        });
        mContext.startService(intent);
    }
}
