/*
 * Configures a WebView with JavaScript and DOM storage enabled, and sends page start, page finish,
 * title changes and every call on the bridge object to the one OnWebViewEvent set through
 * setOnWebViewEvent. Client callbacks call the listener directly. Bridge methods wrap their call
 * in an Event and hand it to raise(), which posts it to a main-looper handler. The listener is
 * looked up when the posted task runs, not when the page makes the call.
 */
package com.evtavio.mobile.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for the shop's pages. Page start, finish and title, and the calls the pages make on
 * the JavaScript object {@link #JS_NAME}, reach the OnWebViewEvent on the main thread.
 */
public class HiWebView extends WebView {

	/**
	 * Pages reach the bridge under this name, e.g. app.setTitle('Cart').
	 */
	public static final String JS_NAME = "app";

	/**
	 * Each method mirrors one bridge call or one WebView callback. Arguments arrive exactly as the
	 * page passed them.
	 */
	public interface OnWebViewEvent {
		void onSetTitle(String title);

		void onScan(String calBack);

		void onOpenPage(String Url);

		void onLogin(String callBack, String params);

		void onCameraCall(String flag, String postUrl);

		void showLoading();

		void hiddenLoading();

		void updateState(String params);

		void clearLogin();

		void payOrder(String orderInfoString, String callbackFun);

		void goHome(int page);

		void share(String content);
	}

	/**
	 * Posts to the main looper, where the posted Events run.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnWebViewEvent mEvent;

	public HiWebView(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public HiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bridge can only be called while JavaScript is on. DOM storage gives pages
		// localStorage.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// WebViewClient callbacks already run on the main thread, so they skip raise().
				if (mEvent != null) {
					mEvent.showLoading();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mEvent != null) {
					mEvent.hiddenLoading();
				}
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (mEvent != null) {
					mEvent.onSetTitle(title);
				}
			}
		});
		// Registered in the constructor, so it is in place for pages loaded afterwards.
		addJavascriptInterface(new Bridge(), JS_NAME);
	}

	/**
	 * May be null; every dispatch checks for that.
	 */
	public void setOnWebViewEvent(OnWebViewEvent event) {
		mEvent = event;
	}

	/** Runs an event on the main thread, where the pages' calls don't arrive. */
	private void raise(final Event e) {
		mHandler.post(new Runnable() {
			public void run() {
				// The check happens when the task runs, so a listener cleared in the meantime
				// receives nothing.
				if (mEvent != null) {
					e.on(mEvent);
				}
			}
		});
	}

	/**
	 * One method, so each bridge call can pass a lambda naming the listener method to invoke.
	 */
	private interface Event {
		void on(OnWebViewEvent event);
	}

	private class Bridge {
		@JavascriptInterface
		public void setTitle(final String title) {
			raise(e -> e.onSetTitle(title));
		}

		@JavascriptInterface
		public void scan(final String callBack) {
			raise(e -> e.onScan(callBack));
		}

		@JavascriptInterface
		public void openPage(final String url) {
			raise(e -> e.onOpenPage(url));
		}

		@JavascriptInterface
		public void login(final String callBack, final String params) {
			raise(e -> e.onLogin(callBack, params));
		}

		@JavascriptInterface
		public void cameraCall(final String flag, final String postUrl) {
			raise(e -> e.onCameraCall(flag, postUrl));
		}

		@JavascriptInterface
		public void showLoading() {
			raise(e -> e.showLoading());
		}

		@JavascriptInterface
		public void hiddenLoading() {
			raise(e -> e.hiddenLoading());
		}

		@JavascriptInterface
		public void updateState(final String params) {
			raise(e -> e.updateState(params));
		}

		@JavascriptInterface
		public void clearLogin() {
			raise(e -> e.clearLogin());
		}

		@JavascriptInterface
		public void payOrder(final String orderInfo, final String callback) {
			raise(e -> e.payOrder(orderInfo, callback));
		}

		@JavascriptInterface
		public void goHome(final int page) {
			// A JavaScript number passed here arrives as the int page handed on to goHome.
			raise(e -> e.goHome(page));
		}

		@JavascriptInterface
		public void share(final String content) {
			raise(e -> e.share(content));
		}
	}
}
