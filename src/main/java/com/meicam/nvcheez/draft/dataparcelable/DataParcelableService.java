/*
 * Runs draft storage requests on an IntentService worker thread, one intent at a time in arrival
 * order. onHandleIntent reads the request type and hands the intent to a handler. Writes serialise
 * a BaseModel to JSON with Gson and pass it to DataParHelper. Reads load the JSON back and parse
 * it into the model class picked by the caller's model type. Delete and copy requests go to
 * UIUtil.FileUtils. Replies go through the ResultReceiver extra as SUCCESS or FAILED, and only a
 * successful read carries a Bundle holding the parsed model.
 */
package com.meicam.nvcheez.draft.dataparcelable;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cmcm.util.UIUtil;
import com.google.gson.Gson;
import com.meicam.nvcheez.draft.DataParHelper;
import com.meicam.nvcheez.draft.model.BaseModel;
import com.meicam.nvcheez.draft.model.CaptureModel;
import com.meicam.nvcheez.draft.model.DraftListModel;
import com.meicam.nvcheez.draft.model.EditModel;
import com.meicam.nvcheez.draft.model.PublishModel;

public class DataParcelableService extends IntentService {

    /**
     * Result codes passed to ResultReceiver.send; DataParController compares against SUCCESS.
     */
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    /**
     * Extra keys shared with DataParController through static imports, so changing a value here
     * changes both the sending and the reading side.
     */
    public static final String INTENT_KEY_REQUEST_TYPE = "request_type";
    public  static final String INTENT_KEY_REQUEST_MODEL = "request_model";
    public static final String INTENT_KEY_REQUEST_MODEL_PATH = "request_model_path";
    public static final String INTENT_KEY_REQUEST_MODEL_TYPE = "request_model_type";
    public static final String INTENT_KEY_REQUEST_SRC_FILE_PATH = "request_src_file_path";
    public static final String INTENT_KEY_REQUEST_DST_FILE_PATH = "request_dst_file_path";
    public static final String INTENT_KEY_RESULT_RECEIVER = "result_receiver";
    public static final String INTENT_KEY_RESULT_DATA = "result_data";

    /**
     * Request types read from INTENT_KEY_REQUEST_TYPE. The default of 0, used when the extra is
     * missing, matches none of them.
     */
    public static final int REQUEST_TYPE_WRITE_DRAFT_LOG = 1;
    public static final int REQUEST_TYPE_READ_DRAFT_LOG = 2;
    public static final int REQUEST_TYPE_DELETE_DRAFT_FILE = 3;
    public static final int REQUEST_TYPE_DELETE_DRAFT_DIR = 4;
    public static final int REQUEST_TYPE_COPY_FILE = 5;

    /**
     * Select the class handleResult parses into. MODEL_TYPE_PUBLISH and MODEL_TYPE_PUBLISH_DRAFT
     * both yield PublishModel. MODEL_TYPE_DEFAULT, used when the extra is missing, parses nothing
     * and so ends in FAILED.
     */
    public static final int MODEL_TYPE_CAPTURE = 0x2001;
    public static final int MODEL_TYPE_DRAFT_LIST = 0x1001;
    public static final int MODEL_TYPE_PUBLISH = 0x1002;
    public static final int MODEL_TYPE_PUBLISH_DRAFT = 0x1003;
    public static final int MODEL_TYPE_EDIT = 0x3001;
    public static final int MODEL_TYPE_DEFAULT = -1;

    private static final String TAG_NAME = "DataParcelableService";

    /**
     * Created with the service and reused for every request it handles.
     */
    private Gson mGson;

    public DataParcelableService() {
        // The name given to IntentService labels its worker thread.
        super(TAG_NAME);
        mGson = new Gson();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null)
            return;

        // A missing or unknown request type matches no case, so the intent is dropped without any
        // reply.
        int requestType = intent.getIntExtra(INTENT_KEY_REQUEST_TYPE, 0);
        switch (requestType) {
            case REQUEST_TYPE_WRITE_DRAFT_LOG: {
                BaseModel model = (BaseModel) intent.getParcelableExtra(INTENT_KEY_REQUEST_MODEL);
                if (model != null)
                    writeModel(model);
            }
            break;
            case REQUEST_TYPE_READ_DRAFT_LOG:
                readModel(intent);
                break;
            case REQUEST_TYPE_DELETE_DRAFT_FILE:
                deleteFile(intent);
                break;
            case REQUEST_TYPE_DELETE_DRAFT_DIR:
                deleteFileDir(intent);
                break;
            case REQUEST_TYPE_COPY_FILE:
                copyFile(intent);
                break;
        }
    }

    // 持久化数据Model
    private void writeModel(BaseModel model) {
        // Serialises the model to JSON and writes it to the path the model itself reports. The
        // boolean outcome is not sent anywhere, since write requests carry no receiver.
        String dataStr = mGson.toJson(model);

        boolean result = DataParHelper.getInstance().writeParcelable(dataStr, model.getModelPath());
        new StringBuilder("writeModel  result: ").append(result).append("    model:").append(dataStr);
        if (!result) {
            new StringBuilder("writeModel   modelType:").append(model.getModelType()).append("   content: \n ").append(mGson.toJson(model)).append("   modelPath: ").append(model.getModelPath());
        }
    }

    // 读取数据Model
    private void readModel(Intent intent) {
        // A missing type becomes MODEL_TYPE_DEFAULT, which handleResult turns into FAILED.
        int modelType = intent.getIntExtra(INTENT_KEY_REQUEST_MODEL_TYPE, MODEL_TYPE_DEFAULT);
        String modelPath = intent.getStringExtra(INTENT_KEY_REQUEST_MODEL_PATH);

        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(INTENT_KEY_RESULT_RECEIVER);
        // With no receiver there is nobody to hand the result to, so the file is not read at all.
        if (receiver == null)
            return;

        String result = DataParHelper.getInstance().readParcelable(modelPath);
        // Null or empty text is answered with FAILED and no bundle before any parsing is tried.
        if (TextUtils.isEmpty(result)) {
            receiver.send(FAILED, null);
        } else {
            handleResult(modelType, result, receiver);
        }
    }

    /**
     * Parses result into the class for modelType and sends SUCCESS with that object under
     * INTENT_KEY_RESULT_DATA. It sends FAILED with null when the type is unknown, Gson throws, or
     * parsing yields null. Each case catches its own exception, so a malformed file ends as FAILED
     * instead of escaping onHandleIntent.
     */
    private void handleResult(int modelType, String result, ResultReceiver receiver) {
        Bundle bundle = null;
        switch (modelType) {
            // No break here: this case falls through, so both publish types parse as PublishModel.
            case MODEL_TYPE_PUBLISH:

            case MODEL_TYPE_PUBLISH_DRAFT:
                try {
                    PublishModel draft = mGson.fromJson(result, PublishModel.class);
                    if (draft != null) {
                        bundle = new Bundle();
                        bundle.putParcelable(INTENT_KEY_RESULT_DATA, draft);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MODEL_TYPE_EDIT:
                try {
                    EditModel edit = mGson.fromJson(result, EditModel.class);
                    if (edit != null) {
                        bundle = new Bundle();
                        bundle.putParcelable(INTENT_KEY_RESULT_DATA, edit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MODEL_TYPE_DRAFT_LIST:
                try {
                    DraftListModel draftList = mGson.fromJson(result, DraftListModel.class);
                    if (draftList != null) {
                        // A draft list with no drafts is treated like a failed read, so the caller
                        // gets FAILED and no model.
                        if (draftList.hasDraft()) {
                            bundle = new Bundle();
                            bundle.putParcelable(INTENT_KEY_RESULT_DATA, draftList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MODEL_TYPE_CAPTURE:
                try {
                    CaptureModel capture = mGson.fromJson(result, CaptureModel.class);
                    if (capture != null) {
                        bundle = new Bundle();
                        bundle.putParcelable(INTENT_KEY_RESULT_DATA, capture);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MODEL_TYPE_DEFAULT:
            default:
                break;
        }

        // bundle is still null on every failure path above, and that null is what
        // DataParController's read receiver checks for.
        if (bundle != null) {
            receiver.send(SUCCESS, bundle);
        } else {
            receiver.send(FAILED, null);
        }

    }

    /**
     * Deletes one file; an empty path or a thrown exception leaves isSuccess false, so the reply
     * is FAILED. The receiver is looked up only after the delete, so the file is removed even when
     * nobody listens.
     */
    private void deleteFile(Intent intent) {
        String modelPath = intent.getStringExtra(INTENT_KEY_REQUEST_MODEL_PATH);
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(modelPath)) {
            try {
                isSuccess = UIUtil.FileUtils.deleteFile(modelPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(INTENT_KEY_RESULT_RECEIVER);
        if (receiver != null) {
            if (isSuccess) {
                receiver.send(SUCCESS, null);
            } else {
                receiver.send(FAILED, null);
            }
        }
    }

    /**
     * Removes the directory at modelPath. An empty path skips the call, and any exception is
     * printed and swallowed.
     */
    private void deleteFileDir(Intent intent) {
        String modelPath = intent.getStringExtra(INTENT_KEY_REQUEST_MODEL_PATH);
        if (!TextUtils.isEmpty(modelPath)) {
            try {
                UIUtil.FileUtils.deleteDir(modelPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies srcFile to dstFile only when both paths are non-empty. The copy runs even without a
     * receiver, and a thrown exception counts as failure.
     */
    private void copyFile(Intent intent) {
        String srcFile = intent.getStringExtra(INTENT_KEY_REQUEST_SRC_FILE_PATH);
        String dstFile = intent.getStringExtra(INTENT_KEY_REQUEST_DST_FILE_PATH);

        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(INTENT_KEY_RESULT_RECEIVER);

        boolean isSuccess = false;

        if (!TextUtils.isEmpty(srcFile) && !TextUtils.isEmpty(dstFile)) {
            try {
                isSuccess = UIUtil.FileUtils.copyFile(srcFile, dstFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (receiver != null) {
            if (isSuccess) {
                receiver.send(SUCCESS, null);
            } else {
                receiver.send(FAILED, null);
            }
        }
    }
}
