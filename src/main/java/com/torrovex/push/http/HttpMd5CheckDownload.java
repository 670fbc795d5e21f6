/*
 * Replaces HttpDownload's transfer step with the same HTTP streaming loop; because downloadToFile
 * is final and calls downloadData, instances of this class run this version. It differs only in
 * sending a literal 1000 with each progress callback and in leaving errorMessage unchanged for
 * exceptions that are not IOExceptions.
 */
package com.torrovex.push.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpMd5CheckDownload extends HttpDownload {
	
    @Override
    protected final int downloadData(String u, ReqNotify notify)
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
					// A status of 400 or above becomes the status plus 2000 and is returned at
					// once; for example a 503 gives 2503.
					ret = resCode + 2000;
					return ret;
				}
			}
			inputStream = httpConn.getInputStream();
			byte[] buffer = new byte[8192];
			int chunkLen;
			// read returns -1 at end of stream, which ends the loop; any code other than 1000 from
			// writeChunk (1006 or 1002) stops the transfer and is returned.
			while ((chunkLen = inputStream.read(buffer)) > 0) {
				int writeResult = notify.writeChunk(buffer, chunkLen);
				if (writeResult != 1000) {
					ret = writeResult;
					return ret;
				} else {
    				observer.onStateChanged(
        					2,
        					1000, null);
				}
	
				downloadedBytes += chunkLen;
				ensureBuffer();
			}

			ret = 1000;
		} catch (UnknownHostException e) {
			ret = 1011;
			
			errorMessage = e.getMessage();
		} catch (SocketTimeoutException ste) {
			
			errorMessage = ste.getMessage();
			ret = 1019;
		} catch (IOException ioe) {
			
			errorMessage = ioe.getMessage();
			ret = 1020;
		} catch (Exception e) {
			// no error message is kept for other exceptions here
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
