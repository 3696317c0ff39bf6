/*
 * Runs HTTP GET and POST requests, each on a new thread, and reports the outcome to one listener
 * on the main thread, tagged with the caller's request code. get() can answer from a cache file
 * named by the MD5 of the URL and rewrites that file after a network answer. post() form-encodes
 * its pairs. Both go through send() and request(), which map timeouts to OnTimeOut, HTTP status
 * 400 or above to OnError with that status, and other I/O failures to OnError with -1.
 */
package com.evtavio.mobile.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Sends requests off the main thread and calls the listener back on it.
 */
public class HttpUtil {

	public interface HttpEventListener {
		void OnSuccess(int RequestCode, String data);

		void OnTimeOut(int RequestCode);

		void OnError(int RequestCode, int ErrorCode, String ErrorMsg);
	}

	/**
	 * Milliseconds: ten seconds to connect and twenty for each read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private final Context mContext;
	private final HttpEventListener mListener;
	/**
	 * Bound to the main looper, so listener calls always run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public HttpUtil(Context context, HttpEventListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * A positive cacheSeconds lets a stored answer be reused for that long; any other value
	 * always asks the server.
	 */
	public void get(final String url, final int requestCode, final int cacheSeconds) {
		// The full URL, query included, is hashed, so each distinct URL gets its own file.
		final File cache = new File(mContext.getCacheDir(), "http_" + MD5Util.encodeMD5String(url));
		// Age comes from the file's modification time. With cacheSeconds 60, a file written 30 s
		// ago is served and one written 90 s ago is fetched again. 1000L keeps the multiplication
		// in long arithmetic.
		if (cacheSeconds > 0 && cache.exists()
				&& System.currentTimeMillis() - cache.lastModified() < cacheSeconds * 1000L) {
			try {
				// The file is read on the calling thread. The listener still gets the data through
				// the handler, after get() has returned.
				final String data = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
				mHandler.post(new Runnable() {
					public void run() {
						mListener.OnSuccess(requestCode, data);
					}
				});
				return;
			} catch (IOException e) {
				// An unreadable cache file falls through to the network.
				e.printStackTrace();
			}
		}
		// Only a positive cacheSeconds passes the file along to be rewritten.
		send(url, requestCode, null, cacheSeconds > 0 ? cache : null);
	}

	public void post(String url, int requestCode, List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		// params must not be null. A null value is sent as an empty string.
		for (NameValuePair pair : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Names and values are encoded as UTF-8 form fields; for example, a value "a b" is
			// sent as a+b.
			form.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(),
							StandardCharsets.UTF_8));
		}
		send(url, requestCode, form.toString(), null);
	}

	private void send(final String url, final int requestCode, final String form, final File cache) {
		new Thread() {
			@Override
			public void run() {
				try {
					String data = request(url, form);
					if (cache != null) {
						// The cache is written before the listener is told. A failed write
						// therefore lands in the IOException branch and is reported as OnError
						// with -1.
						try (OutputStream out = new FileOutputStream(cache)) {
							out.write(data.getBytes(StandardCharsets.UTF_8));
						}
					}
					mHandler.post(new Runnable() {
						public void run() {
							mListener.OnSuccess(requestCode, data);
						}
					});
				} catch (SocketTimeoutException e) {
					// This branch is reached only because it comes before the IOException catch;
					// SocketTimeoutException is a subclass of IOException.
					mHandler.post(new Runnable() {
						public void run() {
							mListener.OnTimeOut(requestCode);
						}
					});
				} catch (final HttpError e) {
					// HttpError is also an IOException, so it too must be caught before the
					// general branch.
					mHandler.post(new Runnable() {
						public void run() {
							mListener.OnError(requestCode, e.code, e.getMessage());
						}
					});
				} catch (final IOException e) {
					mHandler.post(new Runnable() {
						public void run() {
							// -1 marks a failure that has no HTTP status; the message is the
							// exception's text.
							mListener.OnError(requestCode, -1, e.toString());
						}
					});
				}
			}
		}.start();
	}

	private static String request(String url, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			// A non-null form makes this a POST with the form as its body; otherwise the default
			// GET is used.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = conn.getResponseCode();
			// Any status below 400 has its body read as the answer.
			if (code >= 400) {
				throw new HttpError(code, conn.getResponseMessage());
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Copies the body in 4 KB chunks until read signals the end of the stream.
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				// The body is decoded as UTF-8 whatever charset the response declares.
				return body.toString("UTF-8");
			}
		} finally {
			// Disconnects on every path, including thrown errors.
			conn.disconnect();
		}
	}

	/**
	 * Carries the HTTP status so that send() can report it. Being an IOException, it fits
	 * request()'s throws clause.
	 */
	private static class HttpError extends IOException {
		private static final long serialVersionUID = 1L;
		final int code;

		HttpError(int code, String message) {
			// The message is the status followed by the server's reason text, e.g. "404 Not
			// Found".
			super(code + " " + message);
			this.code = code;
		}
	}
}
