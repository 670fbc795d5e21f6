/*
 * Downloads a URL into a local file and reports progress to a DownloadObserver using numeric
 * codes. downloadToFile opens the file, sends the start callback and hands the transfer to
 * downloadData. downloadData streams the HTTP body in 8 KB chunks through a ReqNotify, which
 * writes each chunk and checks the shared cancelled flag. The resulting code becomes the end
 * callback and the boolean result, with error text passed along in the inherited errorMessage
 * field.
 */
package com.torrovex.push.http;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpDownload extends Download {

	protected StringBuilder buffer  = null;

    protected final void ensureBuffer() {
        if (buffer == null) {
        	buffer = new StringBuilder();
        }
    }

	public final boolean downloadToFile(String u, String file,
			DownloadObserver o)
    {
    	// url and filePath are stored before validation; an empty url or path returns false with
    	// no observer callback at all.
    	url = u;
    	filePath = file;
    	
    	if (TextUtils.isEmpty(url)) {
			return false;
		}
    	if (TextUtils.isEmpty(filePath)) {
    		return false;
    	}
    	
    	observer = o;
    	int result;
    	// set before the end callback, so a throwing callback still reports success
    	boolean ret = false;
    	FileOutputStream fileStream = null;
    	try {
    		// The file is opened before the start callback, so a path that cannot be opened
    		// produces only an end callback with code 1018 and no start callback.
    		fileStream = new FileOutputStream(filePath);
    		ReqNotify rcloudBodyReader = new ReqNotify(fileStream);
    		observer.onStateChanged(1, 1000, null);
			result = downloadData(u, rcloudBodyReader);
    		if (result == 1000) {
    			ret = true;
    			String info = buffer == null ? "" : buffer.toString();
        		observer.onStateChanged(3,
        				result, info);
    		} else {
    			observer.onStateChanged(3,
        				result, errorMessage);
    			ret = false;
    		}
		} catch(FileNotFoundException fE) {
			observer.onStateChanged(3,
    				1018, null);
			fE.printStackTrace();
		} catch (Exception e) {
			observer.onStateChanged(3,
    				1017, null);
		} finally {
			if (fileStream != null) {
    			try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}
    	return ret;
    }
    
    protected class ReqNotify {
    	FileOutputStream outputStream;
    	
    	public ReqNotify(FileOutputStream outputStream) {
    		this.outputStream = outputStream;
    	}
    	
    	/**
    	 * Returns 1006 if the file write fails and 1002 if the download was cancelled. The chunk
    	 * is written before the cancel check, so a cancellation takes effect only after the
    	 * current chunk reaches the file.
    	 */
    	public final int writeChunk(byte[] chunk, int len) {
    		
    		if (outputStream != null) {
        		try {
					outputStream.write(chunk, 0, len);
				} catch (IOException e) {
					return 1006;
				}
    		}
    		
    		if (isCancelled()) {
	    			return 1002;
    		}
    		return 1000;
    	}
    }
	
	protected int downloadData(String u, ReqNotify notify)
    {
		int ret = 1000;

		InputStream inputStream = null;
		HttpURLConnection httpConn = null;
		URL getUrl;
        try {
        	getUrl = new URL(u);
			httpConn = (HttpURLConnection) getUrl.openConnection();
			httpConn.setConnectTimeout(55000);
			httpConn.setReadTimeout(55000);
			httpConn.setUseCaches(false);

			httpConn.connect();
			if (httpConn instanceof HttpURLConnection) {
				int resCode = httpConn.getResponseCode();
				if (resCode >= 400) {
					// HTTP errors are offset by 2000 to stay apart from the 10xx codes; for
					// example a 404 becomes 2404, and the finally block still closes the
					// connection.
					ret = resCode + 2000;
					return ret;
				}
			}
			inputStream = httpConn.getInputStream();
			byte[] buffer = new byte[8192];
			int chunkLen;
			while ((chunkLen = inputStream.read(buffer)) > 0) {
				int writeResult = notify.writeChunk(buffer, chunkLen);
				if (writeResult != 1000) {
					ret = writeResult;
					return ret;
				} else {
    				observer.onStateChanged(
        					2,
        					ret, null);
				}
	
				downloadedBytes += chunkLen;
				ensureBuffer();
			}

			ret = 1000;
		} catch (UnknownHostException e) {
			// UnknownHostException and SocketTimeoutException are subclasses of IOException, so
			// their catches must come before the IOException catch to keep 1011 and 1019 distinct
			// from 1020.
			ret = 1011;
			
			errorMessage = e.getMessage();
		} catch (SocketTimeoutException ste) {
			
			errorMessage = ste.getMessage();
			ret = 1019;
		} catch (IOException ioe) {
			
			errorMessage = ioe.getMessage();
			ret = 1020;
		} catch (Exception e) {
			
			errorMessage = e.getMessage();
			ret = 1010;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return ret;
    }
}
