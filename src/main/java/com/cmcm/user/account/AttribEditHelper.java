/*
 * Sends profile edits and image uploads to the server as hand-built multipart/form-data bodies
 * queued on the shared HttpManager. Each public entry point compresses its Bitmap to JPEG, or for
 * profile text gathers the AccountInfo fields, then wraps the result in one of the nested request
 * classes and adds it to the queue. Each request constructor builds its whole body up front and
 * ends with build(). Upload responses come back through onRawResultContent, where a JSON "status"
 * of 200 gives 1 and anything else gives 2. Avatar and face results also rewrite the current
 * AccountInfo and seed the image loader's disk cache, while profile updates report through a
 * listener set in updateInfo.
 */
package com.cmcm.user.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpManager;
import com.cm.common.http.HttpMsg;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.torrovex.money.util.Base64;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttribEditHelper {

    /**
     * Queues a profile update and reports through callback: 1 with the raw body when the JSON
     * "status" is 200, otherwise 2 with the body, or 2 with null on errors. The outcome is decided
     * here in the listener, because UpdateInfoRequest.onRawResultContent always returns 0.
     */
    public static void updateInfo(final AccountInfo info, final AsyncActionCallback callback) {
        UpdateInfoRequest req = new UpdateInfoRequest(info);
        req.setListener(new HttpMsg.AbstractHttpMsgListener() {
            @Override
            public final void onError(Exception e) {
                callback.onResult(2, null);
            }

            @Override
            public final void onResponse(int responseCode, HashMap<String, String> headers, int length, String content) {
                new StringBuilder("modifyText.onResponse ").append(responseCode).append(", ").append(content);
                // An empty body, unparsable JSON, a missing "status" (getInt throws JSONException)
                // and any code other than 200 all fall through to the failure call below. For
                // example {"status":200} yields onResult(1, content), and {"status":403} yields
                // onResult(2, content).
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        int code = obj.getInt("status");
                        if (200 == code) {
                            callback.onResult(1, content);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every path that does not return above, so each onResponse ends in
                // exactly one callback.
                callback.onResult(2, content);
            }

            @Override
            public final void onHttpError(HttpException e) {
                new StringBuilder("modifyText.onError ").append(e.toString());
                callback.onResult(2, null);
            }
        });
        HttpManager.getInstance().add(req);
    }

    /**
     * Encodes the bitmap as JPEG at maximum quality (100) into memory and returns every byte
     * written; callers embed the array as the file part of a multipart body.
     */
    private static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return byteArray;
    }

    /**
     * Only bigAvatar is compressed and sent. avatar travels with the request solely so it can be
     * written to the disk cache under the small "face" URL the server returns.
     */
    public static void uploadAvatar(AccountInfo info, Bitmap bigAvatar, Bitmap avatar,
            AsyncActionCallback callback) {
        byte[] bytes = compressToJpeg(bigAvatar);
        UploadAvatarRequest req = new UploadAvatarRequest(info, bigAvatar, avatar, bytes,
                callback);
        HttpManager.getInstance().add(req);
    }

    /**
     * On success the request replaces the current account's headImgUrl and caches this bitmap
     * under the new URL.
     */
    public static void uploadFace(Bitmap bitmap, AsyncActionCallback callback) {
        byte[] bytes = compressToJpeg(bitmap);
        UploadFaceRequest req = new UploadFaceRequest(bitmap, bytes, callback);
        HttpManager.getInstance().add(req);
    }

    /**
     * On success the request's result object is the "big_cover" string from the response data.
     */
    public static void uploadCover(Bitmap bitmap, AsyncActionCallback callback) {
        byte[] bytes = compressToJpeg(bitmap);
        UploadCoverRequest req = new UploadCoverRequest(bitmap, bytes, callback);
        HttpManager.getInstance().add(req);
    }

    /**
     * On success the request's result object is a list of PosterItem built from the response's
     * "data" array.
     */
    public static void uploadPoster(Bitmap bitmap, AsyncActionCallback callback) {
        byte[] bytes = compressToJpeg(bitmap);
        UploadPosterRequest req = new UploadPosterRequest(bitmap, bytes, callback);
        HttpManager.getInstance().add(req);
    }

    /**
     * Multipart upload of the large avatar. It keeps both bitmaps so that a successful response
     * can place them in the image loader's disk cache.
     */
    static final class UploadAvatarRequest extends SessionManager.BaseSessionHttpMsg2 {


        private AccountInfo info;
        private Bitmap bigAvatar;
        private Bitmap avatar;
        /**
         * Multipart boundary made from the current time in milliseconds; every part delimiter and
         * the closing delimiter must use this same value.
         */
        private String boundary;

        public UploadAvatarRequest(AccountInfo info, Bitmap bigAvatar, Bitmap avatar, byte[] bytes,
                AsyncActionCallback callback) {
            super(true);
            this.info = info;
            this.bigAvatar = bigAvatar;
            this.avatar = avatar;
            setCallback(callback);
            // The same string goes to enableMultipartMode and into each delimiter below, so the
            // two must stay in step.
            boundary = "----" + Base64.encode(new String(System.currentTimeMillis() + "").getBytes());
            enableMultipartMode(boundary);

            // Each form field is a delimiter line, a Content-Disposition header naming the field,
            // a blank line, and then the URL-encoded value. Here userid comes from the passed
            // AccountInfo, while tuid below uses the signed-in account's uid.
            byte[] userIDDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"userid\"\n" +
                    "\n" + URLEncoder.encode(info.uid) + "\n").getBytes();
            // The token is read from the session while the request is built, so the body carries
            // whatever token is current at that moment.
            byte[] tokenDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"token\"\n" +
                    "\n" + URLEncoder.encode(SessionManager.getInstance().getToken()) + "\n")
                    .getBytes();
            byte[] tuidDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"tuid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            // Header of the file part. The JPEG bytes follow directly after its blank line, under
            // field name "face" with filename face.jpg.
            byte[] fileDataDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"face\"; filename=\"face.jpg\"\n" +
                    "Content-Type: image/jpeg\n" +
                    "\n").getBytes();
            // Sized to exactly header plus image, so array() holds only filled bytes.
            ByteBuffer fileDataPartBuf = ByteBuffer.allocate(fileDataDescByte.length + bytes.length);
            fileDataPartBuf.put(fileDataDescByte);
            fileDataPartBuf.put(bytes);
            byte[] fileDataPartBytes = fileDataPartBuf.array();
            String endPart = "\n" +
                    "\n--" +
                    boundary +
                    "\n";
            // The capacity must equal the sum of every put below. A shortfall makes put throw
            // BufferOverflowException, and any surplus would stay as trailing zero bytes in the
            // array returned by array(). endPart.length() counts chars, which matches its byte
            // count because the delimiter and newlines are single-byte ASCII.
            ByteBuffer buffer = ByteBuffer
                    .allocate(userIDDescByte.length + tokenDescByte.length + tuidDescByte.length + fileDataPartBytes.length + endPart.length());
            buffer.put(userIDDescByte);
            buffer.put(tokenDescByte);
            buffer.put(tuidDescByte);
            buffer.put(fileDataPartBytes);
            buffer.put(endPart.getBytes());
            byte[] result = buffer.array();
            setReqBinaryData(result);
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.UPLOAD_AVATAR_URL;
        }

        /**
         * No query or text POST parameters are supplied; all fields travel in the binary body.
         */
        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        /**
         * Returns 1 when the response passes checkStatus and contains data.user, otherwise 2. On
         * success it writes a copy of the current account with the new "face" and "big_face" URLs
         * back through setAccountInfo, then stores the two local bitmaps in the disk cache keyed
         * by those URLs. A failed cache write is only logged and still counts as success, while a
         * missing "data" or "user" object throws JSONException and yields 2.
         */
        @Override
        protected final int onRawResultContent(String data) {
            if (checkStatus(data)) {
                try {
                    JSONObject dataObj = new JSONObject(data);
                    JSONObject userObj = dataObj.getJSONObject("data").getJSONObject("user");
                    String face = userObj.optString("face");
                    String bigFace = userObj.optString("big_face");
                    // Edits a copy and hands it to setAccountInfo rather than changing the object
                    // returned by getCurrentAccount.
                    AccountInfo currentAccount = AccountManager.getInstance().getCurrentAccount().copy();
                    currentAccount.headImgUrl = face;
                    currentAccount.bigHeadImgUrl = bigFace;
                    AccountManager.getInstance().setAccountInfo(currentAccount);
                    DiskCache cache = ImageLoader.getInstance().getDiskCache();
                    try {
                        // The keys are read back from the current account after setAccountInfo, so
                        // they are the URLs just received. bigAvatar goes under big_face and
                        // avatar under face.
                        cache.save(AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl, bigAvatar);
                        cache.save(AccountManager.getInstance().getCurrentAccount().headImgUrl, avatar);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return 2;
        }

        /**
         * True only for a non-empty JSON body whose "status" reads as "200". optString turns a
         * numeric 200 into "200" as well, while a missing field becomes "" and fails.
         */
        private static boolean checkStatus(String response) {
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.optString("status");
                if (status.equals("200")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Multipart upload of one face image with the same body layout as UploadAvatarRequest. Here
     * both userid and tuid carry the signed-in account's uid.
     */
    static final class UploadFaceRequest extends SessionManager.BaseSessionHttpMsg2 {
        private String boundary;
        private Bitmap bitmap;

        public UploadFaceRequest(Bitmap bitmap, byte[] bytes, AsyncActionCallback callback) {
            super(true);
            this.bitmap = bitmap;
            setCallback(callback);
            boundary = "----" + Base64.encode(new String(System.currentTimeMillis() + "").getBytes());
            enableMultipartMode(boundary);

            byte[] userIDDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"userid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            byte[] tokenDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"token\"\n" +
                    "\n" + URLEncoder.encode(SessionManager.getInstance().getToken()) + "\n")
                    .getBytes();
            byte[] tuidDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"tuid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            byte[] fileDataDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"face\"; filename=\"face.jpg\"\n" +
                    "Content-Type: image/jpeg\n" +
                    "\n").getBytes();
            ByteBuffer fileDataPartBuf = ByteBuffer.allocate(fileDataDescByte.length + bytes.length);
            fileDataPartBuf.put(fileDataDescByte);
            fileDataPartBuf.put(bytes);
            byte[] fileDataPartBytes = fileDataPartBuf.array();
            String endPart = "\n" +
                    "\n--" +
                    boundary +
                    "\n";
            ByteBuffer buffer = ByteBuffer
                    .allocate(userIDDescByte.length + tokenDescByte.length + tuidDescByte.length + fileDataPartBytes.length + endPart.length());
            buffer.put(userIDDescByte);
            buffer.put(tokenDescByte);
            buffer.put(tuidDescByte);
            buffer.put(fileDataPartBytes);
            buffer.put(endPart.getBytes());
            byte[] result = buffer.array();
            setReqBinaryData(result);
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.UPLOAD_FACE_URL;
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        /**
         * Like the avatar handler, except only headImgUrl is replaced and only this one bitmap is
         * cached, under the returned "face" URL.
         */
        @Override
        protected final int onRawResultContent(String data) {
            if (checkStatus(data)) {
                try {
                    JSONObject dataObj = new JSONObject(data);
                    JSONObject userObj = dataObj.getJSONObject("data").getJSONObject("user");
                    String faceUrl = userObj.optString("face");
                    AccountInfo currentAccount = AccountManager.getInstance().getCurrentAccount().copy();
                    currentAccount.headImgUrl = faceUrl;
                    AccountManager.getInstance().setAccountInfo(currentAccount);
                    DiskCache cache = ImageLoader.getInstance().getDiskCache();
                    try {
                        cache.save(AccountManager.getInstance().getCurrentAccount().headImgUrl,
                                bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return 2;
        }

        private static boolean checkStatus(String response) {
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String statusStr = obj.optString("status");
                if (statusStr.equals("200")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Multipart upload of a poster image. The file part is named "poster" with filename face.jpg,
     * and the base constructor gets false where the other uploads pass true.
     */
    static final class UploadPosterRequest extends SessionManager.BaseSessionHttpMsg2 {
        private String boundary;
        private Bitmap bitmap;

        public UploadPosterRequest(Bitmap bitmap, byte[] bytes, AsyncActionCallback callback) {
            super(false);
            this.bitmap = bitmap;
            setCallback(callback);
            boundary = "----" + Base64.encode(new String(System.currentTimeMillis() + "").getBytes());
            enableMultipartMode(boundary);

            byte[] userIDDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"userid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            byte[] tokenDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"token\"\n" +
                    "\n" + URLEncoder.encode(SessionManager.getInstance().getToken()) + "\n")
                    .getBytes();
            byte[] tuidDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"tuid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            byte[] fileDataDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"poster\"; filename=\"face.jpg\"\n" +
                    "Content-Type: image/jpeg\n" +
                    "\n").getBytes();
            ByteBuffer fileDataPartBuf = ByteBuffer.allocate(fileDataDescByte.length + bytes.length);
            fileDataPartBuf.put(fileDataDescByte);
            fileDataPartBuf.put(bytes);
            byte[] fileDataPartBytes = fileDataPartBuf.array();
            String endPart = "\n" +
                    "\n--" +
                    boundary +
                    "\n";
            ByteBuffer buffer = ByteBuffer
                    .allocate(userIDDescByte.length + tokenDescByte.length + tuidDescByte.length + fileDataPartBytes.length + endPart.length());
            buffer.put(userIDDescByte);
            buffer.put(tokenDescByte);
            buffer.put(tuidDescByte);
            buffer.put(fileDataPartBytes);
            buffer.put(endPart.getBytes());
            byte[] result = buffer.array();
            setReqBinaryData(result);
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.UPLOAD_POSTER_URL;
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        /**
         * Status is checked twice: as a string in checkStatus and as an int here, and both must
         * read 200 to reach the list. Each array element contributes its "poster" and "big_poster"
         * strings, with optString supplying "" for a missing key, and the finished list becomes
         * the request's result object.
         */
        @Override
        protected final int onRawResultContent(String data) {
            if (checkStatus(data)) {
                try {
                    JSONObject obj = new JSONObject(data);
                    int status = obj.optInt("status");
                    if (status == 200) {
                        JSONArray posterList = obj.optJSONArray("data");
                        List<AccountInfo.PosterItem> list = new ArrayList<AccountInfo.PosterItem>();

                        // Example: data [{"poster":"a","big_poster":"A"},{"poster":"b"}] yields
                        // two items, ("a","A") and ("b","").
                        for (int i = 0; i < posterList.length(); ++i) {
                            String poster = posterList.optJSONObject(i).optString("poster");
                            String big_poster = posterList.optJSONObject(i).optString("big_poster");
                            list.add(new AccountInfo.PosterItem(poster, big_poster));
                        }
                        setResultObject(list);
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 2;
        }

        private static boolean checkStatus(String response) {
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String statusStr = obj.optString("status");
                if (statusStr.equals("200")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Multipart upload of a cover image. Its body matches UploadFaceRequest's, with the file part
     * also named "face", while the endpoint and response handling differ.
     */
    static final class UploadCoverRequest extends SessionManager.BaseSessionHttpMsg2 {
        private String boundary;
        private Bitmap bitmap;

        public UploadCoverRequest(Bitmap bitmap, byte[] bytes, AsyncActionCallback callback) {
            super(true);
            this.bitmap = bitmap;
            setCallback(callback);
            boundary = "----" + Base64.encode(new String(System.currentTimeMillis() + "").getBytes());
            enableMultipartMode(boundary);

            byte[] userIDDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"userid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            byte[] tokenDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"token\"\n" +
                    "\n" + URLEncoder.encode(SessionManager.getInstance().getToken()) + "\n")
                    .getBytes();
            byte[] tuidDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"tuid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n").getBytes();
            byte[] fileDataDescByte = ("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"face\"; filename=\"face.jpg\"\n" +
                    "Content-Type: image/jpeg\n" +
                    "\n").getBytes();
            ByteBuffer fileDataPartBuf = ByteBuffer.allocate(fileDataDescByte.length + bytes.length);
            fileDataPartBuf.put(fileDataDescByte);
            fileDataPartBuf.put(bytes);
            byte[] fileDataPartBytes = fileDataPartBuf.array();
            String endPart = "\n" +
                    "\n--" +
                    boundary +
                    "\n";
            ByteBuffer buffer = ByteBuffer
                    .allocate(userIDDescByte.length + tokenDescByte.length + tuidDescByte.length + fileDataPartBytes.length + endPart.length());
            buffer.put(userIDDescByte);
            buffer.put(tokenDescByte);
            buffer.put(tuidDescByte);
            buffer.put(fileDataPartBytes);
            buffer.put(endPart.getBytes());
            byte[] result = buffer.array();
            setReqBinaryData(result);
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.UPLOAD_COVER_URL;
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        /**
         * With status 200, the result object is the "big_cover" string of the data object, or ""
         * when that key is absent. Every other case returns 2.
         */
        @Override
        protected final int onRawResultContent(String data) {
            if (checkStatus(data)) {
                try {
                    JSONObject obj = new JSONObject(data);
                    int status = obj.optInt("status");
                    JSONObject userObj = obj.optJSONObject("data");
                    String bigCover = userObj.optString("big_cover");
                    if (status == 200) {
                        setResultObject(bigCover);
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 2;
        }

        private static boolean checkStatus(String response) {
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String statusStr = obj.optString("status");
                if (statusStr.equals("200")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Builds a text-only multipart body of profile fields. Success or failure is judged by the
     * listener installed in updateInfo.
     */
    static final class UpdateInfoRequest extends SessionManager.BaseSessionHttpMsg2 {

        private String boundary;

        public UpdateInfoRequest(AccountInfo info) {
            super(true);
            boundary = "----" + Base64.encode(new String(System.currentTimeMillis() + "").getBytes());
            enableMultipartMode(boundary);

            // Fields are appended in a fixed order: userid, optional nickname, gender, usign,
            // optional birthday, tuid, token, and then the closing delimiter.
            StringBuilder builder = new StringBuilder();
            builder.append("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " +
                    "name=\"userid\"\n" +
                    "\n" + URLEncoder.encode(info.uid) + "\n");

            // nickname, and birthday below, are left out entirely when null or empty, so the
            // server gets no field for them.
            if (!TextUtils.isEmpty(info.nickName)) {
                builder.append("\n--" +
                        boundary +
                        "\n" +
                        "Content-Disposition: form-data; " +
                        "name=\"nickname\"\n" +
                        "\n" + URLEncoder.encode(info.nickName) + "\n");
            }

            // gender and sign are always written, so info.gender and info.sign must be non-null
            // for URLEncoder.encode.
            builder.append("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " +
                    "name=\"gender\"\n" +
                    "\n" + URLEncoder.encode(info.gender) + "\n");

            builder.append("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " +
                    "name=\"usign\"\n" +
                    "\n" + URLEncoder.encode(info.sign) + "\n");

            if (!TextUtils.isEmpty(info.birthday)) {
                builder.append("\n--" +
                        boundary +
                        "\n" +
                        "Content-Disposition: form-data; " +
                        "name=\"birthday\"\n" +
                        "\n" + URLEncoder.encode(info.birthday) + "\n");
            }

            builder.append("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"tuid\"\n" +
                    "\n" + URLEncoder.encode(AccountManager.getInstance().getUid()) + "\n");
            builder.append("\n--" +
                    boundary +
                    "\n" +
                    "Content-Disposition: form-data; " + "name=\"token\"\n" +
                    "\n" + URLEncoder.encode(SessionManager.getInstance().getToken()) + "\n");
            builder.append("\n--" + boundary + "\n");

            // The body is converted with the platform default charset. Every value is already
            // percent-encoded, so the bytes are ASCII.
            setReqBinaryData(builder.toString().getBytes());
            build();
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.MODIFY_INFO_URL;
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        /**
         * Always 0, neither the 1 nor the 2 the uploads use. The raw content is judged in
         * updateInfo's listener instead.
         */
        @Override
        protected final int onRawResultContent(String s) {
            return 0;
        }
    }
}
