/*
 * Runs HTTP requests over HttpURLConnection, either on the caller's thread through execute or
 * through a singleton whose four worker threads take messages from a shared priority queue. add
 * gives each message an id, stores it in both the id map and the queue under one lock, and wakes a
 * worker. cancel removes a message that is still queued, or flags one that a worker is already
 * running. doRequest opens the connection, writes any POST or PUT body and follows 301 or 302
 * redirects, then passes the listener a stream, decoded text or raw bytes, checking the cancel
 * flag between steps.
 */
package com.cm.common.http;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

public class HttpManager {
	public static boolean enabled = true;
	private static volatile HttpManager instance;
	/**
	 * Ids start at 1000 and are only incremented inside add's synchronized block, so each message
	 * gets a distinct id.
	 */
	private static int nextId = 1000;
	
	private boolean running = true;

	private WorkerThread[] workers = new WorkerThread[4];

	/**
	 * Higher priority is polled first, so priority 5 runs before 2. Equal priorities compare as 0,
	 * so the queue does not keep insertion order among them.
	 */
	private PriorityQueue<HttpMsg> queue = new PriorityQueue<HttpMsg>(11, new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			HttpMsg m1 = (HttpMsg)o1;
			HttpMsg m2 = (HttpMsg)o2;
			if(m1.getPriority() > m2.getPriority()) {
				return -1;
			}
			else if(m1.getPriority() < m2.getPriority()) {
				return 1;
			}
			return 0;
		}
	});

	public static int requestCount = 0;
	/**
	 * Holds only messages still waiting in the queue. Workers remove an entry when they poll it,
	 * so a miss here tells cancel to look among the running messages instead.
	 */
	private SparseArray<HttpMsg> messages = new SparseArray<HttpMsg>();
	/**
	 * Guards queue, messages, nextId and requestCount. Idle workers wait on it.
	 */
	private Object lock = new Object();

	private HttpManager() {
		for(int i = 0; i < workers.length; i++) {
			workers[i] = new WorkerThread();
			workers[i].start();
		}

	}
	/**
	 * Double-checked locking. The volatile field makes sure other threads see a fully constructed
	 * instance.
	 */
	public static HttpManager getInstance() {
		if(instance == null) {
			synchronized(HttpManager.class) {
				if(instance == null) {
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}

	final public int add(HttpMsg msg) {
		synchronized(lock) {
			requestCount++;
			int id = nextId++;
			msg.setId(id);
			messages.put(id, msg);
			queue.add(msg);
			// A single notify is enough because exactly one message was added.
			lock.notify();
			return id;
		}
	}

	/**
	 * Runs on the caller's thread with no queue and no retry. The listener gets onHttpError before
	 * the exception is rethrown.
	 */
	public static void execute(HttpMsg msg) throws HttpException {
		try {
			doRequest(msg);
		} catch (HttpException e) {
			if (msg.getListener() != null) {
				msg.getListener().onHttpError(e);
			}
			throw e;
		}
	}
	/**
	 * A queued message is dropped with no listener callbacks. A running message only gets its flag
	 * set, and doRequest returns at its next check. An unknown id changes nothing.
	 */
	final public void cancel(int id) {
		synchronized(lock) {
			HttpMsg msg = messages.get(id);
			if(msg != null) {
				messages.remove(id);
				queue.remove(msg);
			} else {
				for(int i = 0; i < workers.length; i++){
					HttpMsg cur = workers[i].currentMsg;
					if(cur != null && cur.getId() == id){
						cur.setCanceled(true);
					}
				}
			}
			lock.notify();
		}
	}

	private static void doRequest(HttpMsg msg) throws HttpException {
		int code = 0;
		HashMap<String, String> headers;
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		HttpMsg.HttpMsgListener l = msg.getListener();
		int redirectCount = 0;
		try{
			do {
				conn = openConnection2(msg);
				if (msg.isCanceled()) {
					return;
				}
				if (msg.getMethod() == HttpMsg.Method.POST || msg.getMethod() == HttpMsg.Method.PUT){
					os = conn.getOutputStream();
					if (l != null) {
						l.onConnected();
					}
					writeBody(os, msg);
				}
				else {
					conn.connect();
					if (l != null) {
						l.onConnected();
					}
				}
				if (msg.isCanceled()) {
					return;
				}
				if (l != null) {
					l.onReadContent();
				}
				code = conn.getResponseCode();
				if (msg.isCanceled()) {
					return;
				}
				// Each redirect closes the old connection and resolves Location against the
				// current redirect URL, or the original URL before any redirect. Once five
				// redirects are used, another 3xx breaks the loop and is reported through the
				// error-code branch below.
				if ((code == 302 || code == 301) && redirectCount < 5) {
					String toUrl = conn.getHeaderField("Location");
					if (toUrl != null) {
						// release the current connection before following the redirect
						try {
							if (os != null) {
								os.close();
							}
							conn.disconnect();
						} catch (Exception e) {
						}
						redirectCount++;
						msg.setRedirectUrl(URI.resolve(toUrl, URI.getSchemeType(toUrl), (msg.getRedirectUrl() == null) ? msg.getUrl() : msg.getRedirectUrl()));
					} else {
						throw new IOException("Redirect failed!");
					}
				} else {
					break;
				}
				if (msg.isCanceled()) {
					return;
				}
			} while (true);

			int totalLength = 0;
			if (code == 200 || code == 206 || code == 304) {
				int i = 1;
				headers = new HashMap<String, String>();
				String headerName;
				// Header keys start at index 1, since HttpURLConnection uses index 0 for the
				// status line. Reading stops at the first null key.
				do{
					headerName = conn.getHeaderFieldKey(i++);
					if (headerName != null) {
						headers.put(headerName, conn.getHeaderField(headerName));
					}
				}while(headerName != null);
				
				totalLength = conn.getContentLength();

				is = conn.getInputStream();
			} else {
				// Codes such as 404, or a redirect past the limit, are reported to the listener
				// and return normally. The worker therefore counts them as success and does not
				// retry.
				if (l != null) {
					RespErrCodeException ex = new RespErrCodeException(code, null);
					l.onHttpError(ex);
				}
				 return;
			}
			// The listener gets the live stream, which the finally block closes after onResponse
			// returns. It must be consumed inside the callback.
			if (l != null && msg.getType() == HttpMsg.ResponseType.STREAM) {
				if (msg.isCanceled()) {
					return;
				}
				l.onResponse(code, headers, totalLength, is);
			} else {
				if (code != 304) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int cc = 0;
					byte[] buf = new byte[1024];
					do {
						cc = is.read(buf);
						if (cc < 0) {
							break;
						} else if (msg.isCanceled()) {
							return;
						}
						baos.write(buf, 0, cc);
					} while (true);
					baos.flush();
					byte[] ci = baos.toByteArray();

					if(msg.getType() == HttpMsg.ResponseType.TEXT){
						// An unsupported charset name throws UnsupportedEncodingException, which
						// the generic handler wraps in NetException.
						String charset = conn.getContentType() !=null ?parseCharset(conn.getContentType()):"UTF-8";
						String content=new String(ci,charset);
						if (msg.isCanceled()) {
							return;
						}
						l.onResponse(code, headers, ci.length, content);
					}
					else if (msg.getType() == HttpMsg.ResponseType.BINARY) {
						if (msg.isCanceled()) {
							return;
						}
						l.onResponse(code, headers, ci.length, ci);
					}
				} else {
					RespErrCodeException ex = new RespErrCodeException(code, null);
					if (l != null) {
						if (msg.isCanceled()) {
							return;
						}
						l.onHttpError(ex);
					}
				}
			}
		}catch(UnknownHostException e){
			e.printStackTrace();
			throw new NetException(e.toString());
		}catch(SocketTimeoutException e){
			if (l != null) {
				l.onError(e);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new NetException(e.toString()); 
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			throw new NetException(e.toString());
		}finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * For "text/html; charset=ISO-8859-1" it returns "ISO-8859-1". A missing or blank charset
	 * value gives "UTF-8".
	 */
	private static String parseCharset(String cts){
		if(cts!=null){
			String[] attrs = cts.split(";");
			if(attrs!=null&&attrs.length>0){
				for(String attr:attrs){
					if(attr.contains("charset")&&attr.contains("=")){
						String[] arr = attr.split("=");
						if(arr!=null&&arr.length>1){
							if(arr[1]!=null){
								if(arr[1].trim().equals("")){
									return "UTF-8";
								}else{
									return arr[1].trim();
								}
							}
							else{
								return "UTF-8";
							}
						}
					}
				}
			}
		}
		return "UTF-8";
	}

	final class WorkerThread extends Thread {


		private HttpMsg currentMsg = null;
		private HttpMsg.HttpMsgListener currentListener = null;
		private HttpMsg pendingMsg = null;

		@Override
		final public void run() {
			while(running) {
				synchronized(lock) {
					while(queue.isEmpty()) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(!running) {
							return;
						}
					}
					pendingMsg = queue.poll();
					// Removing the id marks the message as running, so a later cancel sets its
					// flag instead of dequeuing it.
					messages.remove(pendingMsg.getId());
					currentMsg = pendingMsg;
				}
			
				currentListener = pendingMsg.getListener();
				if(currentListener != null) {
					currentListener.onStart();
				}
				boolean succ = false;
				int retry = 0;
				HttpException error = null;
				// Makes up to getRetry()+1 attempts, so a retry of 2 gives three tries. Only an
				// HttpException counts as failure, and a canceled request returns normally.
				while(retry <= pendingMsg.getRetry()) {
					try {
						doRequest(pendingMsg);
						succ = true;
					} catch (HttpException e) {
						error = e;
						retry++;
					}
					if(succ) {
						break;
					}
				}
				// The listener sees onFinish before the last error.
				if(currentListener != null) {
					currentListener.onFinish();
				}
				if(!succ && currentListener != null) {
					currentListener.onHttpError(error);
				}
				// Cleared so that cancel no longer matches this worker once it is idle.
				currentMsg = null;
				currentListener = null;
				pendingMsg = null;
			}

		}
	}
	/**
	 * Prefers the redirect URL when one is set. The message timeout is used for both connect and
	 * read.
	 */
	private static HttpURLConnection openConnection2(HttpMsg msg)
			throws MalformedURLException, IOException {
		String urlStr = msg.getRedirectUrl();
		if (TextUtils.isEmpty(urlStr)) {
			urlStr = msg.getUrl();
		}
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		HttpMsg.Method method = msg.getMethod();
		conn.setRequestMethod(method.name());
		if (HttpMsg.Method.POST.equals(method)
				|| HttpMsg.Method.PUT.equals(method)) {
			conn.setDoOutput(true);
		}
		conn.setDoInput(true);
		conn.setConnectTimeout(msg.getTimeout());
		conn.setReadTimeout(msg.getTimeout());
		Map<String, String> headers = msg.getHeaders();
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		return conn;
	}
	/**
	 * Text takes precedence over binary data unless multipart mode is on. When both are empty,
	 * nothing is written, but the output stream was still opened by the caller.
	 */
	private static void writeBody(OutputStream os, HttpMsg msg) throws UnsupportedEncodingException, IOException{
		byte[] data = null;
		if(!msg.isMultipartMode() && msg.getReqTextData() != null && msg.getReqTextData().length() > 0){
			data = msg.getReqTextData().getBytes("UTF-8");
		}
		else if(msg.getReqBinaryData() != null && msg.getReqBinaryData().length > 0){
			data = msg.getReqBinaryData();
		}
		if(data != null){
			os.write(data);
		}
	}
}
