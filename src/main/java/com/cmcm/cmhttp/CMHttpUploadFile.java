/*
 * Writes one file as a part of a multipart/form-data body in resumable steps. prepare builds the
 * part header for a boundary and fixes the part's total length as header plus file size plus a
 * closing CRLF; open then checks the file is unchanged and opens it. writeHeader, writeContent and
 * writeTrailer share one counter, bytesWritten, measured across the whole part, so each writes
 * only its own missing range and can be called repeatedly until isComplete. close releases the
 * stream and stamps the finish when the part completed without an error, while recordError stamps
 * failures.
 */
package com.cmcm.cmhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Describe http upload file information
 */
public class CMHttpUploadFile {
    public interface CMHttpUploadFileListener {

    }

    /**
     * With fileNameKey this yields name="file"; filename="..." in the part header.
     */
    private String fieldName = "file";
    private String fileNameKey = "filename";
    String filePath;
    private String fileName;
    long fileSize;
    /**
     * Header bytes plus file size plus 2 for the trailing CRLF; 0 until prepare succeeds.
     */
    private long totalLength;
    private byte[] headerBytes; // multipart header of this file part
    byte[] buffer; // be specially allocated to read file content
    FileInputStream inputStream;

    /**
     * Counts header, content and trailer together: the header fills [0, header length), the
     * content runs up to totalLength - 2, and the trailer takes the last 2.
     */
    public long bytesWritten;  // currently written size

    long startTime; // this upload file's start time (unit:ms)

    private long finishTime; // this finished upload file's time (unit:ms)

    private long errorTime; // error occurred time (unit:ms)

    long endTime;
    long duration;

    private CMHttpUploadFileListener listener;

    /**
     * The part carries the file's own name, e.g. "a.jpg" for "/sdcard/a.jpg".
     */
    public CMHttpUploadFile(String filePath) {
        // filePath must be non-null, since new File(null) throws NullPointerException.
        this.filePath = filePath;
        this.fileName = new File(filePath).getName();
    }

    public final boolean isInvalid() {
        return (null == fieldName || fieldName.isEmpty()
                || null == fieldName || fieldName.isEmpty()
                || filePath == null || filePath.isEmpty()
                || fileName == null || fileName.isEmpty());
    }

    /**
     * Needs a non-null boundary and an existing regular file. Example: a 1000-byte file whose
     * header encodes to 150 bytes gives totalLength 1152.
     */
    public final boolean prepare(String boundary) {
        if (boundary.isEmpty() || isInvalid()) {
            return false;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        fileSize = file.length();

        // For /sdcard/a.jpg this builds --boundary, CRLF, Content-Disposition:form-data;
        // name="file"; filename="a.jpg", CRLF, the Content-Type line, then a blank line before the
        // content.
        String headerText = "--" + boundary + "\r\n";
        headerText = headerText + "Content-Disposition:form-data; ";

        String s2 = "name=\"" + fieldName + "\"; ";
        headerText = headerText + s2;

        s2 = fileNameKey + "=\"" + fileName + "\"" + "\r\n";
        headerText = headerText + s2;

        headerText = headerText + "Content-Type: application/octet-stream";
        headerText = headerText + "\r\n" + "\r\n";

        try {
            // Encoded as UTF-8 so totalLength counts bytes rather than characters, which differ
            // for non-ASCII file names.
            headerBytes = headerText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == headerBytes || headerBytes.length <= 0) {
            return false;
        }

        totalLength = headerBytes.length;
        totalLength += fileSize;
        totalLength += 2L;
        return true;
    }

    /**
     * return true once the whole file part has been written.
     */
    public final boolean isComplete() {
        // Before prepare totalLength is 0, so this is already true.
        return bytesWritten >= totalLength;
    }

    /**
     * Returns false unless prepare succeeded and no stream is open, or if the file size changed
     * since prepare, so the bytes sent match totalLength. Resets bytesWritten and the timing
     * fields for a fresh write.
     */
    public final boolean open() {
        if (isInvalid()
                || totalLength <= 0
                || null != inputStream) {
            return false;
        }

        bytesWritten = 0;

        File f = new File(filePath);
        if (!f.exists() || !f.isFile() || fileSize != f.length()) {
            return false;
        }

        try {
            inputStream = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == inputStream) {
            return false;
        }

        buffer = new byte[64 * 1024];
        listener = null;

        startTime = System.currentTimeMillis();
        errorTime = 0;
        endTime = 0;
        finishTime = 0;
        duration = 0;

        return true;

    }

    /**
     * copy header bytes to output
     */
    final int writeHeader(OutputStream output) {
        // The whole remaining header goes out in one call, so after the first success L is 0 and
        // later calls do nothing.
        long L = headerBytes.length - bytesWritten;
        if (L <= 0) {
            return 0;
        }

        try {
            output.write(headerBytes, (int) bytesWritten, (int) L);
        } catch (IOException e) {
            e.printStackTrace();
            return recordError(-100);
        } catch (Exception e) {
            e.printStackTrace();
            return recordError(-101);
        } catch (Throwable e) {
            e.printStackTrace();
            return recordError(-102);
        }

        bytesWritten += L;
        long t = System.currentTimeMillis();

        return 0;
    }

    /**
     * copy file content to output, for at most about 333 ms per call
     */
    final int writeContent(OutputStream output) {
        // A deadline about 333 ms ahead; returning 0 with data left lets the caller's loop resume
        // later.
        long elapsedMs = System.currentTimeMillis() + 333;
        int rc = 0;
        int rn = 0;

        while (true) {
            // Content ends 2 bytes before totalLength, where the trailer starts.
            if (bytesWritten >= totalLength - 2L) {
                return 0;
            }

            long tNow = System.currentTimeMillis();

            if (tNow >= elapsedMs) {
                return 0;
            }

            try {
                rn = inputStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                rc = -200;
                break;
            } catch (Exception e) {
                e.printStackTrace();
                rc = -201;
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                rc = -202;
                break;
            }

            // End of file before fileSize bytes means the file shrank after open, reported as
            // -203.
            if (rn < 0) {
                rc = -203;
                break;
            }

            if (rn == 0) {
                continue;
            }

            try {
                output.write(buffer, 0, rn);
            } catch (IOException e) {
                e.printStackTrace();
                rc = -204;
                break;
            } catch (Exception e) {
                e.printStackTrace();
                rc = -205;
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                rc = -206;
                break;
            }
            bytesWritten += rn;

            long t = System.currentTimeMillis();
        }

        // Reached only through break, so rc is always an error code here.
        return recordError(rc);
    }

    /**
     * Write the trailing CRLF of this file part to output
     */
    public final int writeTrailer(OutputStream output) {
        // Writes CRLF only when bytesWritten lies in the last two bytes' range; before the content
        // is done, and after the trailer, it returns 0 without writing.
        if (bytesWritten >= totalLength) {
            return 0;
        }

        if (bytesWritten < totalLength - 2L) {
            return 0;
        }

        try {
            output.write(new byte[] {'\r', '\n'}, 0, 2);
        } catch (IOException e) {
            e.printStackTrace();
            return recordError(-30);
        } catch (Exception e) {
            e.printStackTrace();
            return recordError(-31);
        } catch (Throwable e) {
            e.printStackTrace();
            return recordError(-32);
        }

        bytesWritten += 2L;

        long t = System.currentTimeMillis();

        return 0;
    }

    /**
     * A second call finds inputStream null and only clears buffer; markFinished runs only for a
     * part fully written with no recorded error.
     */
    public final void close() {
        buffer = null;

        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            inputStream = null;

            // fully written without a recorded error
            if (isComplete() && 0 == errorTime) {
                markFinished();
            }
        }
    }

    /**
     * Returns rc unchanged so callers can record and return in one statement; duration becomes the
     * time from open to the error.
     */
    final int recordError(final int rc) {
        errorTime = System.currentTimeMillis();
        duration = errorTime - startTime;
        return rc;
    }

    /**
     * Does nothing if open never ran, since startTime is still 0.
     */
    private void markFinished() {
        if (0 == startTime) {
            return;
        }

        long t = System.currentTimeMillis();
        finishTime = t;
        duration = t - startTime;
    }
}
