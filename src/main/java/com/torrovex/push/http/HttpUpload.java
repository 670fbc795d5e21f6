/*
 * Posts a string body to a URL and reports the outcome to a DownloadObserver with the same numeric
 * codes as the download classes. upload sends the start callback, then calls postData. It then
 * sends the end callback with 1000 or with the error code and errorMessage. postData accepts only
 * a String payload and sends it as a form-encoded POST. It treats only HTTP 200 as success.
 */
package com.torrovex.push.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpUpload extends Download {

	protected StringBuilder buffer = null;

	public final boolean upload(String u, DownloadObserver o, Object obj) {
		url = u;
		// Only null is rejected here, returning false with no callbacks; an empty string goes on
		// to postData and ends as an error code from there.
		if (url == null)
			return false;

		observer = o;
		// set before the end callback, so a throwing callback still reports success
		boolean ret = false;

		try {
			observer.onStateChanged(1,
					1000, null);
			int result = postData(u, obj);

			if (result == 1000) {
				ret = true;
				observer.onStateChanged(3, result,
						null);
			} else {
				observer.onStateChanged(3, result,
						errorMessage);
				ret = false;
			}
		} catch (Exception e) {
			observer.onStateChanged(3,
					1017, null);
		}

		return ret;
	}

	private int postData(String url, Object params) {
		int ret = 1000;

		if (null != params) {
			if (params instanceof String) {
				String body = (String) params;
				HttpURLConnection connection = null;
				InputStream in = null;
				DataOutputStream out = null;
				try {
					URL infoUrl = new URL(url);
					connection = (HttpURLConnection) infoUrl.openConnection();
					connection
							.setConnectTimeout(55000);
					connection
							.setReadTimeout(55000);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Charset", "UTF-8");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");

					byte[] data = body.getBytes();
					out = new DataOutputStream(connection.getOutputStream());
					out.write(data, 0, data.length);
					out.flush();
					// getResponseCode sends the request and waits for the reply, so it has to come
					// after the body is written and flushed.
					int response = connection.getResponseCode();
					if (response == HttpURLConnection.HTTP_OK) {
						in = connection.getInputStream();
						ByteArrayOutputStream baout = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];

						int len = 0;
						while ((len = in.read(buf)) != -1) {
							baout.write(buf, 0, len);
						}
					} else {
						// Any status other than 200 becomes the status plus 2000, so even a 201
						// reports 2201 and upload treats it as a failure.
						ret = 2000 + response;
					}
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
					
					errorMessage = e.getMessage();
					ret = 1010;
				} finally {
					if (null != in) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
					if (null != connection) {
						connection.disconnect();
					}					
				}
				return ret;
			} else {
				// A payload that is not a String, like a null one below, returns 1001 without
				// opening a connection.
				return 1001;
			}
		} else {
			return 1001;
		}
	}
}
