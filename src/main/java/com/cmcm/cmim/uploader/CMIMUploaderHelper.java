/*
 * Uploads a local file in two stages. startUpload checks its input and the SDK config, fills a
 * CMIMUploaderContext, and for pictures re-encodes the file into the cache. It then submits a
 * signed request to config.serverAddress for an upload token and returns at once. When the token
 * response arrives, the token callback PUTs the file bytes to the token's ful URL and reports
 * through the CMIMUploadListener or ctx.fail(). The context is the shared state, filled in order:
 * file details before the request, then tokenModel and timestamps in the callback, and
 * uploadedSize while copying.
 */
package com.cmcm.cmim.uploader;

import com.cmcm.cmhttp.CMHttpClient;
import com.cmcm.cmhttp.CMHttpClient$2;
import com.cmcm.cmhttp.CMHttpConnection;
import com.cmcm.cmhttp.CMHttpHelper;
import com.cmcm.cmhttp.CMHttpRequest;
import com.cmcm.cmhttp.CMHttpResponse;
import com.cmcm.cmim.CMIMBaseHelper;
import com.cmcm.cmim.CMIMBitmapHelper;
import com.cmcm.cmim.CMIMConfig;
import com.cmcm.cmim.CMIMJsonHelper;
import com.cmcm.cmim.CMIMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class CMIMUploaderHelper {

    /**
     * Service names; the caller's fServiceIndex picks one (0 "log" through 4 "crashes"), and it is
     * sent as fService.
     */
    public static final String[] SERVICE_NAMES= {
            "log",
            "chatroom",
            "private",
            "group",
            "crashes"
    };

    /**
     * File type names. Index 1 triggers image processing in startUpload, and the chosen name is
     * sent as fType and also names the picture cache subdirectory.
     */
    public static final String[] FILE_TYPES= {
            "log",
            "picture",
            "audio",
            "video",
            "jnidump"
    };

    /**
     * Crash dump upload: index 4 in both arrays selects service "crashes" and type "jnidump", with
     * suffix dmp.
     */
    public static int uploadDmp(String localPath, CMIMUploadListener listener) {
        int fServiceIndex = 4;
        int fTypeIndex = 4;
        String fSuffix = "dmp";
        return startUpload(fServiceIndex, fTypeIndex, fSuffix, localPath, listener);
    }

    /**
     * Picture upload to a caller-chosen service; type index 1 sends the file through image
     * processing before it is hashed and uploaded.
     */
    public static int uploadPicture(int fServiceIndex, String localPath, CMIMUploadListener listener) {
        int fTypeIndex = 1;
        String fSuffix = "jpg";
        return startUpload(fServiceIndex, fTypeIndex, fSuffix, localPath, listener);
    }

    /**
     * Audio upload with type "audio" and suffix amr; the file is sent unchanged.
     */
    public static int uploadAudio(int fServiceIndex, String localPath, CMIMUploadListener listener) {
        int fTypeIndex = 2;
        String fSuffix = "amr";
        return startUpload(fServiceIndex, fTypeIndex, fSuffix, localPath, listener);
    }

    /**
     * Returns 0 once the token request has been handed to the HTTP client, not when the upload
     * ends; the outcome then arrives through the listener or ctx.fail(). Negative codes name the
     * failed check: -1 service index, -2 type index, -3 suffix, -4 path, -5 config, -6 unparsable
     * path, -7 hash, -8 picture processing, -10 cancelled, -20 token request not submitted.
     */
    private static int startUpload(int fServiceIndex, int fTypeIndex, String fSuffix, String localPath, CMIMUploadListener listener) {
        if (fServiceIndex < 0 || fServiceIndex >= SERVICE_NAMES.length) {
            return -1;
        }

        if (fTypeIndex < 0 || fTypeIndex > 5) {
            return -2;
        }

        if (fSuffix.isEmpty()) {
            return -3;
        }

        if (null == localPath || localPath.isEmpty()) {
            return -4;
        }

        // All four config fields must be non-empty; serverAddress later becomes the token request
        // URL.
        CMIMConfig config = CMIMSDK.getInstance().getConfig();
        boolean invalidConfig = null == config
                || null == config.accountId || config.accountId.isEmpty()
                || null == config.userId || config.userId.isEmpty()
                || null == config.serverAddress || config.serverAddress.isEmpty()
                || null == config.deviceId || config.deviceId.isEmpty();
        if (invalidConfig) {
            return -5;
        }

        CMIMUploaderContext uploaderContext = new CMIMUploaderContext();
        uploaderContext.userId = config.userId;
        uploaderContext.appId = CMIMBaseHelper.getInstance().getAppId();
        uploaderContext.appKey = CMIMBaseHelper.getInstance().getAppKey();
        uploaderContext.fService = SERVICE_NAMES[fServiceIndex];
        uploaderContext.fType = FILE_TYPES[fTypeIndex];
        uploaderContext.fSuffix = fSuffix;
        uploaderContext.listener = listener;
        uploaderContext.startTime = System.currentTimeMillis();
        try {
            URI uri = new URI(localPath);
            uploaderContext.filePath = uri.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == uploaderContext.filePath) {
            return -6;
        }
        if (uploaderContext.filePath.isEmpty()) {
            return -6;
        }

        // The file's MD5 is sent as fMd5, and for pictures it also names the processed copy.
        uploaderContext.fMd5 = CMHttpHelper.computeMd5(uploaderContext.filePath);
        if (null == uploaderContext.fMd5 || uploaderContext.fMd5.isEmpty()) {
            return -7;
        }

        // Pictures are re-encoded into <cachePath>/picture/<md5> by CMIMBitmapHelper.processImage,
        // and filePath and fMd5 then switch to that copy; each inner failure code from -1 to -4
        // reaches the caller as -8.
        if (1 == fTypeIndex) {
            int ret = 0;
            if (uploaderContext.isCancelled()) {
                ret = -1;
            } else {
                // make sure the per-type directory exists
                String dir = null;
                String rootPath = CMIMBaseHelper.getInstance().getCachePath();
                if (null != rootPath && !rootPath.isEmpty()) {
                    dir = rootPath + "/" + uploaderContext.fType;
                    File dirFile = new File(dir);
                    // dir is dropped when the path exists as a non-directory that cannot be
                    // deleted, or when it is absent and mkdirs fails.
                    if ((dirFile.exists() && !dirFile.isDirectory() && !dirFile.delete())
                            || (!dirFile.exists() && !dirFile.mkdirs())) {
                        dir = null;
                    }
                }
                if (null == dir || dir.isEmpty()) {
                    ret = -2;
                } else {
                    String srcFile = uploaderContext.filePath;
                    String dstFile = dir + "/" + uploaderContext.fMd5;
                    int processRet = CMIMBitmapHelper.processImage(srcFile, dstFile);
                    if (0 != processRet) {
                        ret = -3;
                    } else {
                        uploaderContext.filePath = dstFile;
                        // The hash is recomputed because the processed bytes differ from the
                        // source, so the server receives the hash, and later the size, of the copy
                        // actually uploaded.
                        uploaderContext.fMd5 = CMHttpHelper.computeMd5(dstFile);
                        if (null == uploaderContext.fMd5 || uploaderContext.fMd5.isEmpty()) {
                            ret = -4;
                        }
                    }
                }
            }

            if (ret != 0) {
                return -8;
            }
        }

        // Cancellation is checked before each costly step; here it returns -10 before any network
        // work.
        if (uploaderContext.isCancelled()) {
            return -10;
        }

        // ctx is a final alias so the anonymous callbacks can capture the context.
        final CMIMUploaderContext ctx = uploaderContext;
        // Runs when the token response has been parsed. It stores the model and rejects one whose
        // ful or fdl is empty. It then performs the PUT upload synchronously inside this callback
        // and reports success, or calls ctx.fail(); with no listener set, a success goes
        // unreported.
        CMIMUploadTokenListener tokenListener = new CMIMUploadTokenListener() {
            @Override
            public void onSuccess(Object model) {
                // tokenTime marks when the response arrived and is also the fallback for endTime.
                ctx.tokenTime = System.currentTimeMillis();

                ctx.tokenModel = (CMIMUploadTokenModel) model;
                if (null == ctx.tokenModel || ctx.tokenModel.invalid()) {
                    ctx.fail();
                    return;
                }

                ctx.uploadStartTime = System.currentTimeMillis();
                int ret = CMIMUploaderHelper.uploadFile(ctx);
                ctx.endTime = System.currentTimeMillis();
                if (ret == 0) {
                    if (ctx.endTime <= 0) {
                        ctx.endTime = ctx.tokenTime;
                    }
                    if (ctx.listener == null) {
                        return;
                    }

                    ctx.listener.onSuccess(ctx);
                } else {
                    ctx.fail();
                }
            }

            @Override
            public void onFailure() {
                ctx.fail();
            }
        };

        // ret collects internal codes from the request stage; any non-zero value collapses into
        // -20 for the caller.
        int ret = 0;
        if (uploaderContext.isCancelled()) {
            ret = -1;
        } else {
            CMHttpClient client = CMHttpClient.getInstance();
            if (client == null) {
                ret = -1;
            } else {
                // params stays null, and the request stage ends with -4, when cancellation, a
                // missing or non-regular file, an empty file or a failed hash stops it from being
                // built.
                Map params = null;
                if (!uploaderContext.isCancelled()) {
                    File tempFile = new File(uploaderContext.filePath);
                    boolean exists = tempFile.exists();
                    boolean isFile = tempFile.isFile();
                    if (exists && isFile) {
                        // fileSize is recorded here and compared again in writeFileToConnection,
                        // where a changed length aborts the write with -5.
                        uploaderContext.fileSize = tempFile.length();
                        if (uploaderContext.fileSize > 0) {
                            CMIMBaseHelper commonHelper = CMIMBaseHelper.getInstance();

                            String requestMsisdn = null;
                            String requestCountryCode = "";
                            String requestToken = null;

                            String requestAppId = null;
                            String requestAppKey = null;
                            String requestAppPkg = null;
                            String requestAppVer = null;
                            String requestAppSign = null;

                            // Concatenation with "" turns each value into text, so a null becomes
                            // "null".
                            requestAppId = "" + commonHelper.getAppId();
                            requestAppKey = "" + commonHelper.getAppKey();
                            requestAppPkg = "" + commonHelper.getPackageName();
                            requestAppVer = "" + commonHelper.getVersionCode();
                            requestAppSign = "" + commonHelper.getSignatureHash();

                            String machineType = "2";
                            long timestamp = System.currentTimeMillis();
                            String nonce = "";
                            String sign = "";
                            CMIMSDK sdk = CMIMSDK.getInstance();
                            CMIMConfig cmimConfig = sdk.getConfig();
                            // With a config present, appUid is the user id and cmimToken is empty;
                            // without one, String.valueOf sends both as "null".
                            if (null != cmimConfig) {
                                requestMsisdn = cmimConfig.userId;
                                requestCountryCode = cmimConfig.country;
                                requestToken = "";
                            }

                            params = new HashMap();
                            params.put("appUid", String.valueOf(requestMsisdn));
                            params.put("appId", String.valueOf(requestAppId));
                            params.put("appKey", String.valueOf(requestAppKey));
                            params.put("appPkg", String.valueOf(requestAppPkg));
                            params.put("appVer", String.valueOf(requestAppVer));
                            params.put("appSign", String.valueOf(requestAppSign));
                            params.put("cmimToken", String.valueOf(requestToken));
                            params.put("devType", String.valueOf(machineType));
                            params.put("countryCode", String.valueOf(requestCountryCode));
                            params.put("timestamp", String.valueOf(timestamp));
                            // A fresh random nonce per request is joined with the timestamp into
                            // the signed string.
                            nonce = UUID.randomUUID().toString();
                            params.put("nonce", String.valueOf(nonce));

                            // The signature input is appId|appKey|timestamp|nonce, for example
                            // "7|abc|1000|n". It is hashed by CMIMBaseHelper.hashString and
                            // upper-cased, and a null hash is sent as "null".
                            String originString = requestAppId + "|" + requestAppKey + "|" + timestamp + "|" + nonce;
                            sign = CMIMBaseHelper.hashString(originString);
                            if (null != sign) {
                                sign = sign.toUpperCase();
                            }
                            params.put("sign", String.valueOf(sign));

                            // The hash is normally already set by the earlier checks; recomputing
                            // covers a missing value, and a second failure discards params.
                            if (null == uploaderContext.fMd5 || uploaderContext.fMd5.isEmpty()) {
                                uploaderContext.fMd5 = CMHttpHelper.computeMd5(uploaderContext.filePath);
                                if (null == uploaderContext.fMd5 || uploaderContext.fMd5.isEmpty()) {
                                    params = null;
                                }
                            }

                            // These puts replace the earlier appId and appKey entries with the
                            // context's values and add the file description sent with the token
                            // request.
                            if (params != null) {
                                params.put("userId", "" + uploaderContext.userId);
                                params.put("appId", "" + uploaderContext.appId);
                                params.put("appKey", "" + uploaderContext.appKey);
                                params.put("fService", "" + uploaderContext.fService);
                                params.put("fType", "" + uploaderContext.fType);
                                params.put("fSuffix", "" + uploaderContext.fSuffix);
                                params.put("fSize", "" + uploaderContext.fileSize);
                                params.put("fMd5", "" + uploaderContext.fMd5);
                            }
                        }
                    }
                }

                if (null == params) {
                    ret = -4;
                } else {
                    // The token request goes to config.serverAddress carrying params.
                    CMHttpRequest request = new CMHttpRequest();
                    request.setUrl(config.serverAddress);
                    request.addParams(params);

                    // Turns the HTTP result into tokenListener calls. A null response, an empty
                    // body or a body that does not parse to a model counts as failure; the model's
                    // code and msg are not examined here.
                    CMHttpClient.CMHttpEventListener eventListener = new CMHttpClient.CMHttpEventListener() {
                        @Override
                        public void onSuccess(CMHttpResponse response) {
                            if (null == tokenListener) {
                                return;
                            }

                            if (null == response) {
                                tokenListener.onFailure();
                                return;
                            }

                            String body = response.getBody();
                            if (null == body || body.isEmpty()) {
                                tokenListener.onFailure();
                                return;
                            }

                            CMIMUploadTokenModel model = CMIMJsonHelper.fromJson2(body, CMIMUploadTokenModel.class);
                            if (null != model) {
                                tokenListener.onSuccess(model);
                            } else {
                                tokenListener.onFailure();
                            }
                        }

                        @Override
                        public void onFailure(CMHttpResponse response) {
                            if (null == tokenListener) {
                                return;
                            }

                            tokenListener.onFailure();
                        }
                    };

                    // The codes are -1 for an invalid request, -2 when the thread pool does not
                    // accept the submission, and 0 when it is queued. The 1000 offset (-1001,
                    // -1002) keeps these apart from the other values of ret, though all still end
                    // as -20.
                    int requestRet = -2;
                    if (request.isInvalid()) {
                        requestRet = -1;
                    } else if (client.threadPool.submit(request, new CMHttpClient$2(client, eventListener))) {
                        requestRet = 0;
                    }
                    ret = requestRet;
                    if (ret != 0) {
                        ret += -1000;
                    }
                }
            }
        }

        // On a failed start, tokenTime and endTime are both set now so the context still carries
        // end timestamps.
        if (ret != 0) {
            uploaderContext.tokenTime = System.currentTimeMillis();
            uploaderContext.endTime = System.currentTimeMillis();
            return -20;
        }

        return 0;
    }

    /**
     * Uploads the file with a single PUT to the token's ful URL. Codes: -1 null or cancelled
     * context, -2 no token model, -3 invalid data, -10 open failed, -11 no connection, -10000 plus
     * the write code (for example -30 gives -10030), and -20 for no response status or a status
     * other than 200.
     */
    private static int uploadFile(CMIMUploaderContext uploaderContext) {
        if (null == uploaderContext || uploaderContext.isCancelled()) {
            return -1;
        }

        if (null == uploaderContext.tokenModel) {
            return -2;
        }

        CMIMUploadTokenModel.CMIMUploadTokenDataModel data = uploaderContext.tokenModel.data;
        if (null == data || data.invalid()) {
            return -3;
        }

        int ret = 0;
        HttpURLConnection connection = null;
        // do { } while (false) serves as a breakable block: each failure sets ret and breaks to
        // the single return. Once the connection object exists, disconnect is called on every
        // path.
        do {
            CMHttpConnection httpConnection = new CMHttpConnection();
            ret = httpConnection.open("PUT", data.ful);
            if (ret != 0) {
                ret = -10;
                httpConnection.disconnect();
                break;
            }

            // The cast requires the opened connection to be an HTTPS one; any other type throws
            // ClassCastException out of this method.
            HttpsURLConnection tempConnection = (HttpsURLConnection) httpConnection.getConnection();
            if (null == tempConnection) {
                ret = -11;
                httpConnection.disconnect();
                break;
            }
            connection = tempConnection;

            // writeStartTime and the later responseTime bracket the body write and the wait for
            // the response.
            uploaderContext.writeStartTime = System.currentTimeMillis();
            ret = writeFileToConnection(connection, uploaderContext);
            if (ret != 0) {
                ret = -10000 + ret;
                httpConnection.disconnect();
                break;
            }

            boolean httpSucc = false;
            int httpStatusCode = 0;
            // getResponseCode completes the request and reads the status; any throwable means
            // there is no status, and the block exits with httpSucc false.
            do {
                try {
                    httpStatusCode = connection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
                httpSucc = true;
            } while (false);

            uploaderContext.responseTime = System.currentTimeMillis();
            httpConnection.disconnect();
            if (!httpSucc) {
                ret = -20;
                break;
            }

            if (HttpURLConnection.HTTP_OK != httpStatusCode) {
                ret = -20;
                break;
            }
        } while (false);

        return ret == 0 ? 0 : ret;
    }

    /**
     * Streams the file into the connection's request body. Returns 0 on success, and also 0
     * without writing when fileSize is not positive. Other codes: -1 null connection, -2 null or
     * cancelled context, -4 file missing or not regular, -5 length differs from the recorded
     * fileSize, -10 file cannot be opened, -20 no output stream, -30 copy failed.
     */
    private static int writeFileToConnection(URLConnection connection, CMIMUploaderContext uploaderContext) {
        if (null == connection) {
            return -1;
        }

        if (null == uploaderContext || uploaderContext.isCancelled()) {
            return -2;
        }

        int ret = 0;

        do {
            if (uploaderContext.fileSize <= 0) {
                break;
            }

            File tempFile = new File(uploaderContext.filePath);
            boolean exists = tempFile.exists();
            boolean isFile = tempFile.isFile();
            if (!exists || !isFile) {
                ret = -4;
                break;
            }

            long fileSize = tempFile.length();
            if (uploaderContext.fileSize != fileSize) {
                ret = -5;
                break;
            }

            // inputStream stays null if opening throws, and the check below turns that into -10.
            InputStream inputStream = null;
            do {
                try {
                    inputStream = new FileInputStream(tempFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            } while (false);

            if (null == inputStream) {
                ret = -10;
                break;
            }

            OutputStream outputStream = null;
            do {
                try {
                    outputStream = connection.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            } while (false);

            // Without an output stream, the already opened input is closed before leaving so the
            // file handle is released.
            if (null == outputStream) {
                ret = -20;
                do {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        break;
                    }
                } while (false);
                break;
            }

            // copyStream receives a non-null inputStream here. Both streams are closed whatever it
            // returns, and only then is its result checked.
            int tempRet = copyStream(inputStream, outputStream, uploaderContext);

            do {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            } while (false);

            do {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            } while (false);

            if (tempRet != 0) {
                ret = -30;
                break;
            }
        } while (false);

        return ret;
    }

    /**
     * Copies in 64 KiB chunks until uploadedSize reaches fileSize, calling onProgress after each
     * written chunk. For fileSize 150000, if each read fills the buffer, the reads give 65536,
     * 65536 and 18928 bytes with three progress calls. Returns -1 for null output, -2 for a null
     * or cancelled context, -10 when the loop stopped short or the context was cancelled
     * meanwhile, and otherwise 0.
     */
    private static int copyStream(InputStream inputStream, OutputStream outputStream, CMIMUploaderContext uploaderContext) {
        if (null == outputStream) {
            return -1;
        }

        if (null == uploaderContext || uploaderContext.isCancelled()) {
            return -2;
        }

        int ret = 0;

        do {
            if (uploaderContext.fileSize <= 0) {
                break;
            }

            final int BUFFER_SIZE = 65536; // (1024 * 64)
            // uploadedSize is reset so progress counts from zero for this copy.
            uploaderContext.uploadedSize = 0;
            byte[] byteBuffer = new byte[BUFFER_SIZE];
            while (uploaderContext.uploadedSize < uploaderContext.fileSize) {
                int len = 0;
                try {
                    len = inputStream.read(byteBuffer);
                    // End of file before fileSize is reached, or any exception, ends the loop
                    // early, and the check after the loop then reports -10.
                    if (-1 == len) {
                        break;
                    }
                    // A zero-length read adds nothing and is retried.
                    if (len == 0) {
                        continue;
                    }
                    outputStream.write(byteBuffer, 0, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }

                // Progress is counted after the write, so uploadedSize is the number of bytes
                // handed to the output stream.
                uploaderContext.uploadedSize += len;
                if (uploaderContext.listener != null) {
                    uploaderContext.listener.onProgress(uploaderContext);
                }
            }

            // Success requires that the context was not cancelled during copying and that at least
            // fileSize bytes were written.
            boolean succ = false;
            do {
                if (uploaderContext.isCancelled()) {
                    break;
                }

                if (uploaderContext.uploadedSize < uploaderContext.fileSize) {
                    break;
                }

                succ = true;
            } while (false);

            if (!succ) {
                ret = -10;
                break;
            }
        } while (false);

        return ret;
    }
}
