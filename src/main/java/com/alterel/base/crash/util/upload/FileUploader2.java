/*
 * Sends one file as a multipart/form-data POST. It writes the boundary and part header, streams
 * the file in 1024-byte chunks, writes the closing boundary, and then reads the first response
 * line to decide success. The outcome is also reported through CrashReportService's upload-failed
 * flag, which this method reads and sets.
 */
package com.alterel.base.crash.util.upload;

import android.util.Log;

import com.alterel.base.crash.CrashReportService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 上传文件的新方式，把文件内容直接写入请求的数据流中
 */
public class FileUploader2 {

	/**
	 * This boundary must match the one in the Content-Type header; the body opens each part with
	 * "--" plus it and ends with "--" + it + "--".
	 */
	private static final String BOUNDARY = "7d51e5840296";

	/**
	 * Returns true only when the server's first line is "0" or JSON whose code equals the string
	 * "0"; a numeric code fails the equals check.
	 */
	public static boolean uploadFile(String fileid, String address, File file) {

		boolean rst = false;
		DataOutputStream output = null;
		DataInputStream input = null;
		HttpURLConnection connection = null;
		try {
			String boundary = BOUNDARY;
			String prefix = "--";
			String LINE_END = "\r\n";
			byte[] buff = new byte[1024];

			// 配置Connection
			{
				URL url = new URL(address);
				connection = (HttpURLConnection) url
						.openConnection();
				// Connecting and reading each give up after 10 seconds, and either timeout ends in
				// the catch block.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				{
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=" + boundary);
					connection
							.setRequestProperty(
									"User-Agent",
									"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322;");
					// 将数据写入到输出流中
					output = new DataOutputStream(
							connection.getOutputStream());
				}
			} // \Connection

			// 写入Data Headers
			{
				output.writeBytes(prefix + boundary + LINE_END);
				// fileid is used as the part's filename, and the form field is named "filename";
				// the empty line after it separates the header from the file bytes.
				output.writeBytes("Content-Disposition: form-data; name=\""
						+ "filename" + "\"; filename=" + "\"" + fileid
						+ "\"" + LINE_END);
				output.writeBytes(LINE_END);
				output.flush();
			} // \Data Headers

			// 写入文件内容
			{
				// The file stream is closed in its own finally, so a failed read still releases it
				// before the outer catch runs.
				FileInputStream fis = new FileInputStream(file);
				try {
				int size = fis.read(buff, 0, 1024);
				while (size > 0) {
					output.write(buff, 0, size);
					size = fis.read(buff, 0, 1024);
				}
				} finally {
					fis.close();
				}
				// The CRLF ends the file part and comes before the closing boundary.
				output.writeBytes(LINE_END);
			} // \文件内容

			// 写入尾部标识
			{
				output.writeBytes(prefix + boundary + prefix + LINE_END);
				output.flush();
				// The request body must be complete and closed before getInputStream sends the
				// request and waits for the reply; the later close in finally is harmless because
				// its exceptions are ignored.
				output.close();
			} // \写入尾部标识

			// 获取返回的数据
			{
				input = new DataInputStream(connection.getInputStream());
				// Only the first line is inspected; null means the server sent an empty body.
				String msg = input.readLine();
				if (null == msg) {
					rst = false;
				} else {
					msg = msg.trim();
					if (msg.equals("0")) {
						rst = true;
					} else {
						// A line that is neither "0" nor valid JSON, or JSON with no code key,
						// throws into the catch, which counts as a failed upload.
						JSONObject json = new JSONObject(msg);
						Object code = json.get("code");
						if ("0".equals(code)) {
							rst = true;
						} else {
							Throwable th = new Throwable(
									"upload files code = " + json.get("code"));
							th.printStackTrace();
							rst = false;
						}
					}
				}
			} // \获取返回的数据
			input.close();
			// Reached whenever the exchange completes, even when the server reported an error
			// code, so the flag tracks transport failures rather than the result.
			CrashReportService.setUploadFailed(false);
		} catch (Exception e) {
			e.printStackTrace();
			// onUploadFailed fires only on the change from not failed to failed, so repeated
			// failures do not call it again until a completed exchange resets the flag.
			if (CrashReportService.isUploadFailed() == false) {
				CrashReportService.setUploadFailed(true);
				CrashReportService.onUploadFailed();
			}
			new StringBuilder("crash failed \n").append(Log.getStackTraceString(e));
		} finally {
			try {
				if (input != null) input.close();
			} catch (Exception ignored) {
			}
			try {
				if (output != null) output.close();
			} catch (Exception ignored) {
			}
			if (connection != null) connection.disconnect();
		}
		return rst;
	}
}
