/*
 * Uploads a video and its cover as two parallel OkHttp PUT requests to the addresses in vidInfo,
 * then joins the outcomes on a main-looper handler. The video response sends message 1, the cover
 * response message 2, and onUploadResult(true) message 3. Once all three have arrived, the play
 * and cover URLs go to vidInfo.applyUploadUrlsAsync. Message 4, sent on any failure, marks the
 * upload failed. Either ending clears the flags and the uploading flag so the next setVidInfo can
 * start.
 */
package com.cmcm.shortvideo.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public class NewAMZUploader extends BaseUploader {
	/**
	 * Filled by the video and cover response callbacks, with the query string removed, before they
	 * send their handler message.
	 */
	String playUrl;
	String coverUrl;
	Handler handler;
	/**
	 * Stays true from setVidInfo until success or failure is handled. While true, further
	 * setVidInfo calls are ignored; while false, every handler message is dropped.
	 */
	private boolean uploading;
	private final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
	private final OkHttpClient client;
	private UploadFlags flags;

	/**
	 * Completion flags that are touched only on the handler's main-looper thread. Message 1 sets
	 * reset, message 2 sets coverFlag and message 3 sets videoFlag.
	 */
	private static final class UploadFlags {
		public boolean videoFlag;
		public boolean coverFlag;
		public boolean reset;

		/**
		 * 恢复flag的初始状态
		 */
		public final void clear() {
			reset = false;
			videoFlag = false;
			coverFlag = false;
		}
	}

	public NewAMZUploader() {
		// Connect, write and read timeouts are 60 seconds each, and redirects are not followed.
		OkHttpClient.Builder builder = clientBuilder.connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS);
		builder.followRedirects(false);
		client = builder.build();

		flags = new UploadFlags();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public final void handleMessage(Message msg) {
				if (!uploading) {
					return;
				}
				// Messages 1 to 3 each set one flag and then check all three, so arrival order
				// does not matter; e.g. the order 3, 1, 2 completes on the 2.
				boolean flagsMet = false;
				switch (msg.what) {
					case 1:
						flags.reset = true;
						flagsMet = flags.reset && flags.coverFlag && flags.videoFlag;
						break;
					case 2:
						flags.coverFlag = true;
						flagsMet = flags.reset && flags.coverFlag && flags.videoFlag;
						break;
					case 3:
						flags.videoFlag = true;
						flagsMet = flags.reset && flags.coverFlag && flags.videoFlag;
						break;
					case 4:
						// Only the first failure is acted on, because clearing uploading makes
						// later messages, including a second 4 from the other request, return at
						// the top.
						if (uploading) {
							if (vidInfo != null) {
								vidInfo.markFailed("AWS upload fail");
							}
							uploading = false;
							flags.clear();
						}
						break;
				}
				if (flagsMet) {
					if (vidInfo != null) {
						vidInfo.applyUploadUrlsAsync(playUrl, coverUrl, resultUrl);
					}
					uploading = false;
					flags.clear();
				}
			}
		};
	}

	@Override
	protected final void onUploadResult(boolean isCover) {
		if (vidInfo == null) {
			return;
		}
		// true sends message 3, the last completion flag; false fails the whole upload through
		// message 4.
		handler.sendEmptyMessage(isCover ? 3 : 4);
	}

	@Override
	public final void setVidInfo(VidInfo vidInfo) {
		// A second call during an upload is dropped, not queued.
		if (uploading) {
			return;
		}
		this.vidInfo = vidInfo;
		this.uploading = true;
		if (vidInfo != null) {
			final File videoFile = new File(vidInfo.vidLocPath);
			final File coverFile = new File(vidInfo.coverLocPath);

			// Both files must exist as regular files. Otherwise the failure goes through the
			// handler like any other, so markFailed runs on the main thread.
			if (!videoFile.exists() || !videoFile.isFile() || !coverFile.exists() || !coverFile.isFile()) {
				handler.sendEmptyMessage(4);
			} else {
				MediaType mediaType = MediaType.parse("video/mp4");
				RequestBody requestBody = RequestBody.create(mediaType, videoFile);
				Request request = new Request.Builder()
						.url(vidInfo.mAWSVideo)
						.addHeader("Accept-Encoding", "gzip")
						.addHeader("Connection", "Keep-Alive")
						.method("PUT", ProgressRequestBody.wrap(requestBody, new VideoProgressListener(this)))
						.build();
				// Both calls are queued on OkHttp's dispatcher and run concurrently; only the
				// video body reports progress, through VideoProgressListener.
				Call call = client.newCall(request);
				call.enqueue(new VideoUploadCallback(this));

				MediaType mediaType1 = MediaType.parse("image/*");
				RequestBody requestBody1 = RequestBody.create(mediaType1, coverFile);
				Request request1 = new Request.Builder()
						.url(vidInfo.mAWSCover)
						.addHeader("Accept-Encoding", "gzip")
						.addHeader("Connection", "Keep-Alive")
						.method("PUT", requestBody1)
						.build();
				Call call1 = client.newCall(request1);
				call1.enqueue(new CoverUploadCallback(this));

				// Called right after both requests are queued, without waiting for them.
				uploadCover();
			}
		}
	}

	public interface ProgressRequestListener {
		// 报告上传进度(上传大小, 总大小)
		void onProgress(long currentByte, long totalByte);
	}

	/**
	 * 具有进度的RequestBody. 可以监听请求上传情况
	 */
	public static class ProgressRequestBody extends RequestBody {

		private final RequestBody body;
		private final NewAMZUploader.ProgressRequestListener listener;

		public static ProgressRequestBody wrap(RequestBody body, NewAMZUploader.ProgressRequestListener listener) {
			return new ProgressRequestBody(body, listener);
		}

		private ProgressRequestBody(RequestBody body, NewAMZUploader.ProgressRequestListener listener) {
			this.body = body;
			this.listener = listener;
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() throws IOException {
			return body.contentLength();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			// Without a listener, the body is written straight through.
			if (listener == null) {
				body.writeTo(sink);
				return;
			}
			// The sink's stream is wrapped in a counting stream and buffered again. The flush
			// pushes the last buffered bytes through the counter before writeTo returns; without
			// it they would be neither written nor counted.
			OutputStream outputStream = sink.outputStream();
			ProgressOutputStream progressOutputStream = new ProgressOutputStream(outputStream,
					listener, contentLength());
			BufferedSink buffer = Okio.buffer(Okio.sink(progressOutputStream));
			body.writeTo(buffer);
			buffer.flush();
		}

		final class ProgressOutputStream extends OutputStream {

			private final OutputStream delegate;
			private final NewAMZUploader.ProgressRequestListener listener;
			private long bytesWritten;
			private long totalLength;

			ProgressOutputStream(OutputStream outputStream,
								 NewAMZUploader.ProgressRequestListener listener, long totalLength) {
				delegate = outputStream;
				this.listener = listener;
				this.totalLength = totalLength;
			}

			@Override
			public final void write(byte[] bytes, int offset, int length) throws IOException {
				delegate.write(bytes, offset, length);
				// A negative total means the length is unknown, and then no progress is reported.
				if (totalLength < 0) {
					return;
				}
				// Adds length, capped at the array size: writing 100 bytes from an 8192-byte array
				// adds 100.
				if (length < bytes.length) {
					bytesWritten += length;
				} else {
					bytesWritten += bytes.length;
				}
				listener.onProgress(bytesWritten, totalLength);
			}

			@Override
			public final void write(int oneByte) throws IOException {
				delegate.write(oneByte);
				if (totalLength < 0) {
					return;
				}
				bytesWritten += 1;
				listener.onProgress(bytesWritten, totalLength);
			}

			@Override
			public final void close() throws IOException {
				if (delegate != null) {
					delegate.close();
				}
			}

			@Override
			public final void flush() throws IOException {
				if (delegate != null) {
					delegate.flush();
				}
			}
		}
	}
}
