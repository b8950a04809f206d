/*
 * Runs each HTTP request on its own new thread and reports to one OnResponseListener, passing back
 * the caller's requestCode. connect builds either a GET URL or a form-encoded UTF-8 POST body,
 * reads the status and hands the matching stream to onResponse, then disconnects once that
 * callback returns. downLoad does a plain GET but leaves the connection open for the listener. Any
 * exception raised before a stream is obtained goes to onError instead.
 */
package com.evbevex.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 异步HTTP请求：在后台线程中连接，结果通过OnResponseListener回调（回调也在后台线程）
 */
public class HttpConnectionAsyn {
	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private OnResponseListener mListener;

	public interface OnResponseListener {
		/** 普通请求的返回，流由调用者读取 */
		void onResponse(InputStream in, int status, int requestCode);

		/** 文件下载的返回，流保持打开，由调用者读完后关闭 */
		void onFileResponse(InputStream in, int status, int requestCode);

		void onError(Exception e, int requestCode);
	}

	public HttpConnectionAsyn(OnResponseListener listener) {
		this.mListener = listener;
	}

	/**
	 * @param method 0：GET，参数拼在url后；1：POST，参数作为表单内容
	 * @param url 请求地址
	 * @param params GET时为"?k=v&..."，POST时为"k=v&..."
	 * @param headers 请求头
	 * @param requestCode 请求码，原样回传
	 */
	public void connect(final int method, final String url, final String params,
			final Map<String, String> headers, final int requestCode) {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				int status;
				InputStream in;
				try {
					String address = url;
					// The params string is appended as it is, with no encoding. For POST the url
					// is used unchanged.
					if (method == 0 && params != null) {
						address = url + params;
					}
					conn = open(address, headers);
					if (method == 1) {
						byte[] body = (params == null ? "" : params).getBytes("UTF-8");
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded; charset=UTF-8");
						// Declares Content-Length as the encoded byte count, not the character
						// count.
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream os = conn.getOutputStream();
						os.write(body);
						os.flush();
						os.close();
					} else {
						conn.setRequestMethod("GET");
					}
					// getResponseCode sends the request if needed and blocks until the status
					// arrives.
					status = conn.getResponseCode();
					in = getStream(conn, status);
				} catch (Exception e) {
					if (conn != null) {
						conn.disconnect();
					}
					// onError also runs on this worker thread, not the UI thread.
					mListener.onError(e, requestCode);
					return;
				}
				try {
					// 回调中读完返回内容
					mListener.onResponse(in, status, requestCode);
				} finally {
					conn.disconnect();
				}
			}
		}.start();
	}

	/**
	 * 下载文件（GET），流交给onFileResponse，不在此关闭
	 */
	public void downLoad(final String url, final int requestCode) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(url, null);
					conn.setRequestMethod("GET");
					int status = conn.getResponseCode();
					// The callback is inside the try, so exceptions thrown by onFileResponse
					// itself also end up in onError.
					mListener.onFileResponse(getStream(conn, status), status, requestCode);
				} catch (Exception e) {
					mListener.onError(e, requestCode);
				}
			}
		}.start();
	}

	private HttpURLConnection open(String address, Map<String, String> headers)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		return conn;
	}

	/** 成功时取正文，失败时取错误正文（可能为null）；压缩的内容解压 */
	private InputStream getStream(HttpURLConnection conn, int status) throws Exception {
		// Status 400 and above reads getErrorStream, which can return null.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		// The stream is unzipped only when the server declares gzip in Content-Encoding.
		if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
			in = new GZIPInputStream(in);
		}
		return in;
	}
}
