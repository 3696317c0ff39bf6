/*
 * Shows the shopping cart page in a HiWebView when the access token is valid, and a not-logged-in
 * overlay with login and home buttons when it is not. onResume, onShow and onCreateView all repeat
 * the same check, so the overlay and the cart follow the token whenever the fragment is shown or
 * rebuilt. The page can log the user out, open pages in WebViewActivity, switch tabs and start a
 * payment. Payments run AliPay on a worker thread and report back to the page through mHandler.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.AlipayResult;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.more.AboutActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.HiWebView;
import com.evtavio.ysc.xionghaidao.R;

@SuppressLint("NewApi")
public class TabShoppingCertFragMent extends BaseFragMent {

	private View lyLoading;
	private AnimationDrawable loadingAnim;
	private HiWebView webView;

	private static final int REQUEST_LOGIN = 1000;
	private String strToken;

	public static final int RQF_PAY = 100;

	/**
	 * The overlay is shown instead of the cart when the token is not valid; it is null until
	 * onCreateView runs.
	 */
	private View unloginLayoutView;
	private Button loginButton,homeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before onCreateView, so unloginLayoutView and webView are both null and nothing
		// changes yet; onCreateView repeats the check.
		onShow();

	}

	@Override
	public void onResume() {

		// Re-checks the token every time the fragment resumes, so a login or logout done elsewhere
		// is reflected and the cart page is reloaded.
		if (!AppUtils.IsValidAccessToken()) {
			updateUnlogin(true);
		} else {
			updateUnlogin(false);
			if (webView != null) {
				webView.loadUrl(app.getAppConfig().getUserCert());
			}
		}

		super.onResume();
	}

	@Override
	public void onShow() {
		if (!AppUtils.IsValidAccessToken()) {
			updateUnlogin(true);
		} else {
			updateUnlogin(false);
			if (webView != null) {
				webView.loadUrl(app.getAppConfig().getUserCert());
			}
		}
	}

	/**
	 * Does nothing until the view exists; GONE takes the overlay out of the layout instead of only
	 * hiding it.
	 */
	private void updateUnlogin(boolean isShow) {
		if (unloginLayoutView != null) {
			if (isShow) {
				unloginLayoutView.setVisibility(View.VISIBLE);
			} else {
				unloginLayoutView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case REQUEST_LOGIN:
			// A successful login hides the overlay and loads the cart; any other result leaves the
			// overlay in place.
			if (resultCode == Activity.RESULT_OK) {
				updateUnlogin(false);
				webView.loadUrl(app.getAppConfig().getUserCert());
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Needs lyLoading and loadingAnim from onCreateView; the web view's loading events call these
	 * two methods.
	 */
	@Override
	protected synchronized void showProgressDlg() {
		lyLoading.setVisibility(View.VISIBLE);
		loadingAnim.start();
	}

	@Override
	protected synchronized void closeProgressDlg() {
		loadingAnim.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_webview, container, false);

		((TextView) v.findViewById(R.id.titleTextView)).setText(getString(R.string.layout_menu_cart));

		lyLoading = v.findViewById(R.id.lyLoading);
		if (lyLoading != null) {
			loadingAnim = ((AnimationDrawable) ((ImageView) lyLoading
					.findViewById(R.id.imgLoading)).getBackground());
		}

		webView = (HiWebView) v.findViewById(R.id.web_wvView);
		unloginLayoutView = v.findViewById(R.id.showNotLoginLayout);
		// Both buttons live inside the overlay, so the layout must contain showNotLoginLayout.
		loginButton = (Button) unloginLayoutView.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						UserLoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		});
		homeButton = (Button) unloginLayoutView.findViewById(R.id.homeButton);
		// The home button switches MainActivity to tab 0.
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).changeTabs(0);
			}
		});

		
		webView.setOnWebViewEvent(new HiWebView.OnWebViewEvent() {

			@Override
			public void showLoading() {
				showProgressDlg();
			}

			@Override
			public void hiddenLoading() {
				closeProgressDlg();
			}

			@Override
			public void updateState(String params) {
				try {
					UserInfoVo user = DataParser.getUserInfo(params);

					Preferences.setMemberinfo(user);
					Preferences.setAccessToken(user.SessionToken);

					Toast.makeText(getActivity(), R.string.login_success,
							Toast.LENGTH_LONG).show();

				} catch (HiDataException hie) {

					Toast.makeText(getActivity(), hie.Message,
							Toast.LENGTH_LONG).show();

				} catch (Exception e) {
					Toast.makeText(getActivity(), e.getMessage(),
							Toast.LENGTH_LONG).show();

				}

			}

			@Override
			public void clearLogin() {

				// A logout from the page resets the stored token and member info, then onShow
				// re-runs the token check so the overlay and the cart follow the new state.
				Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
				Preferences.setMemberinfo(null);
				onShow();

			}

			@Override
			public void payOrder(final String orderInfoString,
					final String callbackFun) {

				try {

					// AliPay.pay returns its result string only once it has finished, so it runs
					// on a new thread; errors thrown inside run are not caught by this try.
					new Thread() {
						@Override
						public void run() {
							AliPay alipay = new AliPay(getActivity(), mHandler);

							String result = alipay.pay(orderInfoString);

							Message msg = new Message();
							msg.what = RQF_PAY;
							msg.obj = result;

							// only send string
							Bundle bd = new Bundle();
							bd.putString("callback", callbackFun);
							bd.putString("result", result);
							msg.setData(bd);

							mHandler.sendMessage(msg);
						}
					}.start();

				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(getActivity(), R.string.alipay_pay_error,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onCameraCall(String flag, String postUrl) {

			}

			@Override
			public void onOpenPage(String Url) {

				// Links the page asks to open go to a separate WebViewActivity under the webUrl
				// extra.
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("webUrl", Url);
				startActivity(intent);

			}

			@Override
			public void onLogin(String callBack, String params) {

			}

			@Override
			public void onSetTitle(String title) {

			}

			@Override
			public void goHome(int page) {

				if (page >= 0 && page <= 3) {

					((MainActivity) getActivity()).changeTabs(page);
				}

			}

			@Override
			public void share(String content) {

			}

			@Override
			public void onScan(String calBack) {

			}
		});
		
		
		// The header icon is hidden here; if it were shown, tapping it would open AboutActivity.
		v.findViewById(R.id.imgSearch).setVisibility(View.GONE);
		v.findViewById(R.id.imgSearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(getActivity(),AboutActivity.class);
				startActivity(intent);
				
			}
		});

		// Same token check as onShow, now with the views present, so the first display is right
		// without waiting for onResume.
		if (!AppUtils.IsValidAccessToken()) {
			updateUnlogin(true);
		} else {
			updateUnlogin(false);
			if (webView != null) {
				webView.loadUrl(app.getAppConfig().getUserCert());
			}
		}

		return v;
	}

	/**
	 * Handler for pay callback
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the result from the bundle rather than msg.obj; the payment thread puts the
			// same string in both.
			String result = msg.getData().getString("result");
			String callback = msg.getData().getString("callback");
			switch (msg.what) {

			case RQF_PAY:

				final AlipayResult alipayResult = new AlipayResult(result,
						getActivity());

				alipayResult.parseResult();

				boolean isSignOk = alipayResult.isSignOk;

				if (!isSignOk) {
					Toast.makeText(getActivity(), R.string.alipay_sign_error,
							Toast.LENGTH_SHORT).show();
				}

				// The page's callback gets 1 only when the signature and the result are both ok,
				// and 0 otherwise; for example, a callback named fn gets javascript:fn(1) on
				// success.
				if (isSignOk && alipayResult.isResultOk) {
					// success
					webView.loadUrl("javascript:" + callback + "(1)");

				} else {
					// not successful
					webView.loadUrl("javascript:" + callback + "(0)");
					Toast.makeText(getActivity(), alipayResult.resultStatus,
							Toast.LENGTH_SHORT).show();
				}
			default:
				break;
			}
		}
	};

}
