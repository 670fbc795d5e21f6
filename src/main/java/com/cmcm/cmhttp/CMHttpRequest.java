/*
 * Holds one outgoing HTTP request (method, URL, headers, form parameters and upload files) and
 * writes its body to a connection stream. setUrl succeeds only once: it parses the address with
 * CMUrl, moves the query pairs into the parameter map, keeps the URL without its query and
 * switches the method to POST. addParams may add more pairs; for a GET with a URL already set,
 * each pair rebuilds the URL query from the whole map. writeUploadFile sends the single file of a
 * PUT as the raw body, while writeMultipart streams the parameters and then each CMHttpUploadFile
 * of a POST.
 */
package com.cmcm.cmhttp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describe http request information
 */
public class CMHttpRequest {
    /**
     * Looked up by index in this class: 1 is GET, 2 is POST and 3 is PUT; index 0 is null, so no
     * method string matches it.
     */
    public static final String[] METHOD_NAMES = {
            null,
            "GET",
            "POST",
            "PUT",
            "DELETE",
            "HEAD",
            "OPTIONS"
    };

    /**
     * Starts as GET so the query pairs setUrl adds pass addParam's non-empty method check; setUrl
     * then replaces it with POST.
     */
    String method = "GET";
    /**
     * Stays null until setUrl succeeds, which is what isInvalid tests; setUrl stores it without
     * the query part.
     */
    URL url;
    Map<String, String> headers = new HashMap<>();

    private CMHttpParams params = new CMHttpParams();
    /**
     * writeUploadFile needs exactly one entry here; writeMultipart streams every entry after the
     * parameters.
     */
    private List<CMHttpUploadFile> uploadFiles = new ArrayList<CMHttpUploadFile>();

    int connectTimeout = 10000;
    int readTimeout = 15000;

    private int flags = 0;

    public long elapsed;

    /**
     * True until setUrl has stored a URL, or when method is null or empty; both write methods and
     * the thread pool's submit refuse such requests.
     */
    public final boolean isInvalid() {
        return (method == null || method.isEmpty() || null == url);
    }

    /**
     * contentEquals is case-sensitive, so only the exact string "POST" matches.
     */
    public final boolean isPost() {
        if (null == method) {
            return false;
        }

        if (method.isEmpty()) {
            return false;
        }

        return METHOD_NAMES[2/*POST*/].contentEquals(method);
    }

    public final boolean isPut() {
        if (null == method) {
            return false;
        }

        if (method.isEmpty()) {
            return false;
        }

        return METHOD_NAMES[3/*PUT*/].contentEquals(method);
    }

    public final int setUrl(String url) {
        if (null == url || url.isEmpty()) {
            return -3;
        }

        // Refuses a second call once the request is valid, so the URL and its query pairs are
        // taken only once.
        if (!isInvalid()) {
            return -4;
        }

        CMUrl urlparser = new CMUrl(url);
        if (urlparser.isHostEmpty()) {
            return -10;
        }

        // Runs while this.url is still null, so addParam only fills the map and rebuilds no URL;
        // pairs added before a failure stay in the map.
        if (!addParams(urlparser.queryParams)) {
            return -11;
        }

        try {
            // buildUrl keeps scheme, host, port and path but drops the query, whose pairs now live
            // in params.
            String tUrl = urlparser.buildUrl();
            this.url = new URL(tUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == this.url) {
            return -10;
        }

        // Every request given a URL becomes POST, so writeMultipart sends the pairs taken from the
        // query in the body.
        this.method = METHOD_NAMES[2/*POST*/];
        return 0;
    }

    /**
     * Returns false for a null or empty method or key; a null value is accepted and a repeated key
     * overwrites the earlier value. The pair is stored before the URL step, so it stays in the map
     * even when false is returned.
     */
    private boolean addParam(String key, String val) {
        if (null == method || method.isEmpty()) {
            return false;
        }

        boolean rc = false;

        if (null != key && !key.isEmpty()) {
            params.params.put(key, val);
            // Drops params.encodedBody so it is not reused after the map has changed.
            params.encodedBody = null;
            rc = true;

            // if method=GET and url exists,update new params(k,v) in the url
            if (null != url && METHOD_NAMES[1/*GET*/].contentEquals(method)) {
                CMUrl urlparser = new CMUrl(url.toString());
                if (!urlparser.isHostEmpty()) {
                    if (rc) {
                        try {
                            // buildUrl drops the current query and the whole map's query string
                            // replaces it, so earlier pairs are not repeated.
                            String tUrl = urlparser.buildUrl() + "?";
                            tUrl += params.toQueryString();
                            this.url = new URL(tUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        if (null == this.url) {
                            rc = false;
                        }
                    }
                } else {
                    rc = false;
                }
            }
        }

        return rc;
    }

    /**
     * Stops at the first pair addParam rejects and returns false, leaving the pairs added before
     * it; a null or empty map returns true.
     */
    public final boolean addParams(Map<String, String> kvs) {
        if (kvs != null && !kvs.isEmpty()) {
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
                if (!addParam(entry.getKey(), entry.getValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Write the content of the single upload file of a PUT request
     * to the connection's output stream.
     *
     * @param output the http connection's output stream.
     * @return error code, 0 indicate success, other fail.
     */
    final int writeUploadFile(OutputStream output) {
        // Codes: -1 null stream, -2 no URL, -3 not PUT, -4 not exactly one file, -5 null entry, -6
        // file not opened, -100 fewer bytes copied than fileSize.
        if (null == output) {
            return -1;
        }

        if (isInvalid()) {
            return -2;
        }

        if (!isPut()) {
            return -3;
        }

        // the PUT body carries exactly one file item
        int items = uploadFiles.size();
        if (1 != items) {
            return -4;
        }

        CMHttpUploadFile file = uploadFiles.get(0);
        if (null == file) {
            return -5;
        }

        FileInputStream input = null;

        try {
            input = new FileInputStream(file.filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == input) {
            return -6;
        }

        // fileSize is set by CMHttpUploadFile.prepare, which this method does not call; the
        // do-while body runs once before its test, so with fileSize still 0 one read of up to 64
        // KiB is copied.
        int wn = 0;
        int rn = 0;
        byte[] buf = new byte[64 * 1024];

        do {
            try {
                rn = input.read(buf);
                // End of file before fileSize bytes leaves wn short, and the check after the loop
                // returns -100.
                if (rn < 0) {
                    break;
                }

                if (0 != rn) {
                    output.write(buf, 0, rn);
                    wn += rn;
                }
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
        } while (wn < file.fileSize);

        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (wn < file.fileSize) {
            return -100;
        } else {
            return 0;
        }
    }

    /**
     * Put url's param by using "multipart/form-data" mode, write to connection's output stream.
     *
     * @param output the http connection's output stream
     * @return int error code
     */
    final int writeMultipart(OutputStream output) {
        // Codes: -1 null stream, -2 no URL, 0 without writing anything for a non-POST, -101
        // parameters failed, -110 to -113 a file failed, -200 to -202 the closing tag failed.
        if (null == output) {
            return -1;
        }

        if (isInvalid()) {
            return -2;
        }

        if (!isPost()) {
            return 0;
        }

        // The files decide the format: with none, params.writeTo gets a null boundary; with any,
        // it gets the same boundary that each file part and the closing tag use.
        boolean isNeedMultipart = true;
        if (null == uploadFiles || uploadFiles.isEmpty()) {
            isNeedMultipart = false;
        }

        // step 1. write params
        if (params.writeTo(output, isNeedMultipart ? "CM_HTTP_CLIENT_BOUNDARY" : null) != 0) {
            return -101;
        }

        // step 2. write files
        if (isNeedMultipart) {
            for (int i = 0; i < uploadFiles.size(); i++) {
                CMHttpUploadFile file = uploadFiles.get(i);
                if (null == file || file.isInvalid()) {
                    return -110;
                }

                // repeat step 1. prepare every http upload file is ready
                if (!file.prepare("CM_HTTP_CLIENT_BOUNDARY")) {
                    return -111;
                }

                // repeat step 2. open every file input stream
                if (!file.open()) {
                    return -112;
                }

                // writeContent returns after about 333 ms even when data remains, so this loop
                // calls the header, content and trailer steps again until isComplete; each step
                // skips the bytes already counted in bytesWritten.
                do {
                    // repeat step 3.
                    int rc = -3;
                    if (null == output) {
                        rc = file.recordError(-1);
                    } else {
                        if (file.isInvalid()) {
                            rc = file.recordError(-2);
                        } else {
                            boolean rok = false;
                            // open allocates both of these; without them rc stays -3 and the file
                            // is closed with -113.
                            if (null == file.inputStream || null == file.buffer) {
                                rok = false;
                            } else {
                                rok = true;
                            }

                            if (!rok) {
                                rc = -3;
                            } else {
                                rc = 0;

                                if (!file.isComplete()) {
                                    rc = file.writeHeader(output);
                                    if (0 == rc) {
                                        rc = file.writeContent(output);
                                        if (0 == rc) {
                                            rc = file.writeTrailer(output);
                                            if (0 == rc) {
                                                if (file.isComplete()) {
                                                    // Set on the pass that finishes the part; close
                                                    // later calls markFinished, which sets duration
                                                    // again.
                                                    file.endTime = System.currentTimeMillis();
                                                    file.duration = file.endTime - file.startTime;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Any failure closes this file and abandons the rest of the body; parts
                    // already written to the stream stay written.
                    if (0 != rc) {
                        // repeat step 4.
                        file.close();
                        return -113;
                    }
                } while (!file.isComplete());

                // repeat step 4.
                file.close();
            }

            // step 3. write http multipart content end tag
            try {
                // Uses the same boundary as prepare and params.writeTo, with two trailing dashes
                // marking the end of the body.
                output.write("--CM_HTTP_CLIENT_BOUNDARY--\r\n".getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
                return -200;
            } catch (Exception e) {
                e.printStackTrace();
                return -201;
            } catch (Throwable e) {
                e.printStackTrace();
                return -202;
            }
        }
        return 0;
    }
}
