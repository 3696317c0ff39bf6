/*
 * Runs sign-in for the shop app on one screen with three panels (password login, registration and
 * account binding), cross-faded into view one at a time. Each form posts to the same server
 * handler with a different action and request code, and the single HttpUtil listener built in
 * initData routes every reply by that code. Third-party sign-in goes through the Umeng social
 * service: authorisation, then a profile fetch that fills the shared oauth fields, then
 * oauthLogin. A login reply with error 104 opens the bind panel, whose two buttons reuse those
 * fields. At startup a check code is fetched into validateStr; registerMsg later uses it to sign
 * the SMS code request, and a successful send starts a 60-second countdown on the button.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.MobileMsgInfo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.entities.ValidateInfo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.utils.MD5Util;
import com.evtavio.ysc.xionghaidao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserLoginActivity extends BaseActivity implements
		TextView.OnEditorActionListener {

	/**
	 * Avatar loading options built in initData; the same default picture is shown for an empty
	 * URL, while loading and on failure.
	 */
	private DisplayImageOptions option;
	private ImageLoader imageLoader;
	/**
	 * One social service instance shared by the three OAuth flows and by onActivityResult, which
	 * hands single sign-on results back to it.
	 */
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");
	/**
	 * Phone number sent by the last registerMsg call; register rejects a user name that differs
	 * from it once the SMS code row is visible.
	 */
	private String strUserNameMsg;
	/**
	 * Request codes passed to HttpUtil and matched in OnSuccess; any code other than 102 or 103 is
	 * treated as a reply carrying user info, so both login and register replies end the activity.
	 */
	private static int REQUEST_LOGIN = 100;
	private static int REQUEST_REGISTER = 101;
	private static int REQUEST_REGISTER_MSG = 102;
	private static int REQUEST_CHECK_MOBILE_MSG = 103;
	/**
	 * The three panels; only the one in currentShowView is meant to be visible, and changeView
	 * switches between them.
	 */
	private View lyLogin;
	private View lyRegister;
	private View lyBinder;
	private HttpUtil http;
	private ImageView avatarImageView;
	/**
	 * Third-party identity written by the getPlatformInfo callbacks and read by oauthLogin,
	 * loginAndBind and registerAndBind; they stay null until a profile fetch succeeds, and
	 * oAuthType.name() needs it set.
	 */
	private String thirdLoginUidString;
	private String avatarString;
	private String nickNameString;
	private OAuthType oAuthType;

	/**
	 * Third-party platforms the server accepts; name() of the chosen constant is sent as the
	 * oauthType parameter.
	 */
	public enum OAuthType {
		WEIXIN, SINA, QQ;
		/**
		 * Keys are the constant names, so the lookup is case-sensitive: fromString("SINA") gives
		 * SINA, while "sina" gives null.
		 */
		private static final Map<String, OAuthType> stringToEnum = new HashMap<String, OAuthType>();
		static { // Initialize map from constant name to enum constant
			for (OAuthType type : values())
				stringToEnum.put(type.toString(), type);
		}

		// Returns the type for a string, or null if the string is unknown
		public static OAuthType fromString(String symbol) {
			return stringToEnum.get(symbol);
		}
	}

	/**
	 * Only inflates the layout; widgets are wired in initViews and services and the first request
	 * are set up in initData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
	}

	@Override
	protected void onDestroy() {
		// Ends the code button's countdown with the screen.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * Routes every click registered in initViews by view id; ids that share a case run the same
	 * action from different panels.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.showPwdImageView:
			EditText pwdEditText = (EditText) findViewById(R.id.etPassWord);
			// The checkbox state decides the mode: checked shows the text with the
			// visible-password variation, unchecked restores the masked class and variation.
			if (((CheckBox) v).isChecked()) {
				pwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// Changing the input type can move the cursor, so it is put back at the end of the
			// typed text.
			Editable ea = pwdEditText.getText();
			Selection.setSelection(ea, ea.length()); // 定位光标

			break;
		case R.id.showPwdImageView1:
			EditText pwdEditText1 = (EditText) findViewById(R.id.etRegPassWord);
			if (((CheckBox) v).isChecked()) {
				pwdEditText1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				pwdEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			Editable ea1 = pwdEditText1.getText();
			Selection.setSelection(ea1, ea1.length()); // 定位光标

			break;
		case R.id.showPwdImageView2:
			EditText pwdEditText2 = (EditText) findViewById(R.id.etBinderPassWord);
			if (((CheckBox) v).isChecked()) {
				pwdEditText2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				pwdEditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			Editable ea2 = pwdEditText2.getText();
			Selection.setSelection(ea2, ea2.length()); // 定位光标
			break;
		case R.id.btnLogin:
			login();
			break;
		case R.id.btnBinder:
			loginAndBind();
			break;
		case R.id.btnAutoBinder:
			registerAndBind();
			break;
		case R.id.btnRegister_message:
			registerMsg();
			break;
		case R.id.btnRegister:
			register();
			break;
		case R.id.tvRegister:
		case R.id.tvLogin1:
			showReg();
			break;

		case R.id.tvLogin:
		case R.id.tvLogin2:
			showLogin();
			break;
		case R.id.wxLoginImageView:
		case R.id.wxLoginImageView1:
			openWx();
			break;
		case R.id.sinaLoginImageView:
		case R.id.sinaLoginImageView1:
			openSina();
			break;

		case R.id.qqLoginImageView:
		case R.id.qqLoginImageView1:
			openQQ();
			break;
		}
	}

	/**
	 * QQ sign-in: the progress dialog opens before authorisation; a successful authorisation leads
	 * to a profile fetch, and a complete profile leads to oauthLogin.
	 */
	private void openQQ() {
		showProgressDlg();
		mController.doOauthVerify(mContext, SHARE_MEDIA.QQ,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_start,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_error,
								Toast.LENGTH_SHORT).show();
						closeProgressDlg();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_complate,
								Toast.LENGTH_SHORT).show();
						mController.getPlatformInfo(UserLoginActivity.this,
								SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
									@Override
									public void onStart() {
										Toast.makeText(
												UserLoginActivity.this,
												R.string.toast_auth_get_auth,
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onComplete(int status,
											Map<String, Object> info) {
										// Only HTTP-style status 200 with a map counts; each key
										// must be present, because toString is called on the
										// looked-up value.
										if (status == 200 && info != null) {
											// Sets the shared identity fields before oauthLogin,
											// which reads them, and before the bind panel can use
											// them.
											oAuthType = OAuthType.QQ;
											nickNameString = info.get(
													"screen_name").toString();
											avatarString = info.get(
													"profile_image_url")
													.toString();
											thirdLoginUidString = info.get(
													"openid").toString();
											oauthLogin();
										} else {
											Log.d("TestData",
													"发生错误：" + status);
											closeProgressDlg();
										}
									}
								});
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_cancel,
								Toast.LENGTH_SHORT).show();
						closeProgressDlg();
					}
				});
	}

	/**
	 * WeChat sign-in follows the QQ flow, but the progress dialog opens only after authorisation
	 * completes, and the profile keys are nickname, headimgurl and openid.
	 */
	private void openWx() {
		mController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_start,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_error,
								Toast.LENGTH_SHORT).show();
						closeProgressDlg();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						showProgressDlg();
						Toast.makeText(mContext, R.string.toast_auth_complate,
								Toast.LENGTH_SHORT).show();
						mController.getPlatformInfo(UserLoginActivity.this,
								SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
									@Override
									public void onStart() {
										Toast.makeText(
												UserLoginActivity.this,
												R.string.toast_auth_get_auth,
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onComplete(int status,
											Map<String, Object> info) {
										if (status == 200 && info != null) {
											oAuthType = OAuthType.WEIXIN;
											nickNameString = info
													.get("nickname").toString();
											avatarString = info
													.get("headimgurl")
													.toString();
											thirdLoginUidString = info.get(
													"openid").toString();
											oauthLogin();
										} else {
											Log.d("TestData",
													"发生错误：" + status);
											closeProgressDlg();
										}
									}
								});
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_cancel,
								Toast.LENGTH_SHORT).show();
						closeProgressDlg();
					}
				});
	}

	/**
	 * Sina sign-in checks that the authorisation bundle carries a non-empty uid before fetching
	 * the profile; the profile's uid then becomes the third-party id.
	 */
	private void openSina() {
		showProgressDlg();
		mController.doOauthVerify(UserLoginActivity.this, SHARE_MEDIA.SINA,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Toast.makeText(mContext, R.string.toast_auth_error,
								Toast.LENGTH_SHORT).show();
						closeProgressDlg();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// A missing bundle or empty uid ends the flow with a failure toast and
						// closes the dialog without a profile request.
						if (value != null
								&& !TextUtils.isEmpty(value.getString("uid"))) {
							mController.getPlatformInfo(
									UserLoginActivity.this, SHARE_MEDIA.SINA,
									new SocializeListeners.UMDataListener() {
										@Override
										public void onStart() {
											Toast.makeText(
													UserLoginActivity.this,
													R.string.toast_auth_get_auth,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onComplete(int status,
												Map<String, Object> info) {
											if (status == 200 && info != null) {
												oAuthType = OAuthType.SINA;
												nickNameString = info.get(
														"screen_name")
														.toString();
												avatarString = info.get(
														"profile_image_url")
														.toString();
												thirdLoginUidString = info.get(
														"uid").toString();
												oauthLogin();

											} else {
												Log.d("TestData", "发生错误："
														+ status);
												closeProgressDlg();
											}
										}
									});

						} else {
							Toast.makeText(UserLoginActivity.this,
									R.string.toast_auth_failed,
									Toast.LENGTH_SHORT).show();
							closeProgressDlg();
						}
					}

					// Cancelling closes the dialog silently, unlike the QQ and WeChat flows, which
					// also show a toast.
					@Override
					public void onCancel(SHARE_MEDIA platform) {
						closeProgressDlg();
					}
				});
	}

	/**
	 * Forwards activity results to the single sign-on handler registered for that request code,
	 * such as the Sina handler set in initData; other request codes find no handler and are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Titles the screen for binding, shows the third-party avatar, and fades to the bind panel; it
	 * is reached from OnSuccess when a login reply reports error 104.
	 */
	private void showBinder() {

		((TextView) findViewById(R.id.tvTitle))
				.setText(getString(R.string.code_user_login_binder));
		setTitle(getString(R.string.code_user_login_binder));
		// Uses the avatar URL from the profile fetch; a null or failing URL falls back to the
		// default picture set in option.
		imageLoader.displayImage(avatarString, avatarImageView, option);
		changeView(currentShowView, lyBinder);
	}

	private void showReg() {
		((TextView) findViewById(R.id.tvTitle))
				.setText(getString(R.string.register));
		setTitle(getString(R.string.register));
		changeView(currentShowView, lyRegister);
	}

	private void showLogin() {
		setTitle(getString(R.string.login));
		((TextView) findViewById(R.id.tvTitle))
				.setText(getString(R.string.login));
		changeView(currentShowView, lyLogin);
	}

	/**
	 * Second half of a panel switch: makes the target visible and fades it from 30% to full
	 * opacity over 500 ms; fillAfter keeps the final alpha.
	 */
	private final class SwapViews implements Runnable {
		private final View sender;

		public SwapViews(View view) {
			sender = view;
		}

		public void run() {
			sender.setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(500);
			sender.startAnimation(anim);
		}
	}

	/**
	 * Fades fromView from full to 30% opacity over 500 ms, then hides it and posts SwapViews to
	 * fade toView in, about one second in total.
	 */
	private void changeView(final View fromView, final View toView) {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fromView.setVisibility(View.INVISIBLE);
				// Posting to toView queues the fade-in on the UI thread after the current
				// animation callback has returned.
				toView.post(new SwapViews(toView));
			}
		});
		fromView.startAnimation(anim);
		// currentShowView changes at once, not when the fade ends, so a second switch started
		// during the fade takes the new panel as its fromView.
		currentShowView = toView;
	}

	/**
	 * Tries to sign in with the third-party identity alone, sending the platform name and its open
	 * id under REQUEST_LOGIN; the reply either logs the user in or, with error 104, opens the bind
	 * panel.
	 */
	private void oauthLogin() {
		// Any view in the window has the same window token, so the password field's token hides
		// the keyboard whichever panel is showing.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.etPassWord)).getWindowToken(),
				0);

		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=login";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauthType", oAuthType.name()));
		params.add(new BasicNameValuePair("oauthOpenId", thirdLoginUidString));
		http.post(url, REQUEST_LOGIN, params);
		showProgressDlg();
	}

	/**
	 * Password login: fields are trimmed, and only one error is shown at a time, user name first,
	 * so an empty password is reported only after a name is entered.
	 */
	private void login() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.etPassWord)).getWindowToken(),
				0);
		String strUserName = ((EditText) findViewById(R.id.etUserName))
				.getText().toString().trim();
		String strUserPwd = ((EditText) findViewById(R.id.etPassWord)).getText()
				.toString().trim();
		if (strUserName.isEmpty()) {
			((EditText) findViewById(R.id.etUserName))
					.setError(getString(R.string.code_user_login_name_error));
		} else if (strUserPwd.isEmpty()) {
			((EditText) findViewById(R.id.etPassWord))
					.setError(getString(R.string.code_user_login_pwd_error));
		} else {
			String url = app.getAppConfig().RestfulServer
					+ "/AppShop/AppShopHandler.ashx?action=login";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", strUserName));
			params.add(new BasicNameValuePair("password", strUserPwd));
			// The progress dialog opens after the request is queued; each HttpUtil callback in
			// initData closes it.
			http.post(url, REQUEST_LOGIN, params);
			showProgressDlg();
		}

	}

	/**
	 * Same login action as login(), plus the third-party fields, so a matching account is signed
	 * in and linked to the platform identity in a single request.
	 */
	private void loginAndBind() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.etPassWord)).getWindowToken(),
				0);
		String strUserName = ((EditText) findViewById(R.id.etBinderUserName))
				.getText().toString().trim();
		String strUserPwd = ((EditText) findViewById(R.id.etBinderPassWord))
				.getText().toString().trim();
		if (strUserName.isEmpty()) {
			((EditText) findViewById(R.id.etBinderUserName))
					.setError(getString(R.string.code_user_login_name_error));
		} else if (strUserPwd.isEmpty()) {
			((EditText) findViewById(R.id.etBinderPassWord))
					.setError(getString(R.string.code_user_login_pwd_error));
		} else {
			String url = app.getAppConfig().RestfulServer
					+ "/AppShop/AppShopHandler.ashx?action=login";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", strUserName));
			params.add(new BasicNameValuePair("password", strUserPwd));

			params.add(new BasicNameValuePair("oauthType", oAuthType.name()));
			params.add(new BasicNameValuePair("oauthOpenId", thirdLoginUidString));
			params.add(new BasicNameValuePair("oauthNickName", nickNameString));
			params.add(new BasicNameValuePair("oauthAvatar", avatarString));

			http.post(url, REQUEST_LOGIN, params);
			showProgressDlg();
		}
	}

	/**
	 * Registration: checks name, email and password in that order; if the SMS code row is visible,
	 * the name must equal the phone number the code was requested for and the code must be filled
	 * in.
	 */
	private void register() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.etPassWord)).getWindowToken(),
				0);
		String strUserName = ((EditText) findViewById(R.id.etRegUserName))
				.getText().toString().trim();
		String strEmail = ((EditText) findViewById(R.id.etRegEmal)).getText()
				.toString().trim();
		String strUserPwd = ((EditText) findViewById(R.id.etRegPassWord))
				.getText().toString().trim();
		String strReferMobileMessage = etRefereeMobileMessage
				.getText().toString().trim();
		if (strUserName.isEmpty()) {
			((EditText) findViewById(R.id.etRegUserName))
					.setError(getString(R.string.code_user_login_name_error));
		} else if (strEmail.isEmpty()) {
			((EditText) findViewById(R.id.etRegEmal))
					.setError(getString(R.string.code_user_login_email_error));
		} else if (strUserPwd.isEmpty()) {
			((EditText) findViewById(R.id.etRegPassWord))
					.setError(getString(R.string.code_user_login_pwd_error));
		} else {
			// The code row becomes visible only when the check-code request at startup succeeds,
			// so without that reply these checks are skipped.
			if ((findViewById(R.id.lyRegisterMessage).getVisibility()) == View.VISIBLE) {
				if (!(strUserName.equals(strUserNameMsg))) {
					((EditText) findViewById(R.id.etRegUserName))
							.setError("用户名与验证码不匹配，请输入申请验证码时填写的手机号");
					return;
				} else if (strReferMobileMessage.isEmpty()) {
					etRefereeMobileMessage.setError("验证码不能为空");
					return;
				}
			}
			String url = app.getAppConfig().RestfulServer
					+ "/AppShop/AppShopHandler.ashx?action=regiester";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", strUserName));
			params.add(new BasicNameValuePair("email", strEmail));
			params.add(new BasicNameValuePair("password", strUserPwd));
			// The server checks the code it sent to this phone.
			params.add(new BasicNameValuePair("validateCode", strReferMobileMessage));
			http.post(url, REQUEST_REGISTER, params);
			showProgressDlg();
		}
	}

	/**
	 * Requests an SMS code for the phone number typed as the user name; it needs an 11-digit
	 * number and a non-empty password, and an empty password only sets the field error and sends
	 * nothing.
	 */
	private void registerMsg() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.etPassWord)).getWindowToken(),
				0);
		strUserNameMsg = ((EditText) findViewById(R.id.etRegUserName))
				.getText().toString().trim();
		String strEmail = ((EditText) findViewById(R.id.etRegEmal)).getText()
				.toString().trim();
		String strUserPwd = ((EditText) findViewById(R.id.etRegPassWord))
				.getText().toString().trim();

		// 手机号码验证
		String per = "^[0-9]{11}$";
		Pattern p1 = Pattern.compile(per);
		Matcher m = p1.matcher(strUserNameMsg);
		if (!m.matches()) {
			((EditText) findViewById(R.id.etRegUserName))
					.setError(getString(R.string.code_user_login_name_error1));
			return;
		} else if (strUserPwd.isEmpty()) {
			((EditText) findViewById(R.id.etRegPassWord))
					.setError(getString(R.string.code_user_login_pwd_error));
			
		} else {

			String url = app.getAppConfig().RestfulServer
					+ "/AppShop/AppShopHandler.ashx?action=SendValidateCode";
			try {
				// The signature encrypts the phone number and then validateStr itself, each keyed
				// with the first 8 characters of validateStr; the two Base64 strings are joined
				// and hashed with MD5 into Sign.
				String after = (EncryptAsDotNet(strUserNameMsg,
						validateStr.substring(0, 8)))
						+ (EncryptAsDotNet(validateStr,
								validateStr.substring(0, 8)));
				String md5result = MD5Util.encodeMD5String(after);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("PhoneNumber", strUserNameMsg));
				params.add(new BasicNameValuePair("Sign", md5result));
				http.post(url, REQUEST_REGISTER_MSG, params);
				showProgressDlg();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Creates an account from the third-party identity alone, with no user name or password; the
	 * reply goes through the user-info branch and ends the activity like a login.
	 */
	private void registerAndBind() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				((EditText) findViewById(R.id.etPassWord)).getWindowToken(),
				0);
		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=regiester";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauthType", oAuthType.name()));
		params.add(new BasicNameValuePair("oauthOpenId", thirdLoginUidString));
		params.add(new BasicNameValuePair("oauthNickName", nickNameString));
		params.add(new BasicNameValuePair("oauthAvatar", avatarString));
		http.post(url, REQUEST_REGISTER, params);
		showProgressDlg();
	}

	/**
	 * Panel currently shown, read by changeView as the one to fade out.
	 */
	private View currentShowView;
	private Button btnRegister_message;
	private EditText etRefereeMobileMessage;
	/**
	 * Check code from the startup request; registerMsg uses its first 8 characters as the DES key,
	 * so it must be at least that long.
	 */
	private String validateStr = "";
	/**
	 * Seconds left on the SMS button countdown, set to 60 in OnSuccess and lowered by runnable.
	 */
	private int timeCount = 0;
	/**
	 * Created with the thread that constructs the activity, so the countdown callbacks run there
	 * and may update the button.
	 */
	Handler handler = new Handler();

	/**
	 * Finds the panels, starts with the login panel as current, and registers this activity as the
	 * click and editor-action listener for every control it handles.
	 */
	@Override
	protected void initViews() {
		lyLogin = findViewById(R.id.lyLogin);
		lyRegister = findViewById(R.id.lyRegister);
		lyBinder = findViewById(R.id.lyBinder);
		currentShowView = lyLogin;
		findViewById(R.id.btnBinder).setOnClickListener(this);
		findViewById(R.id.btnAutoBinder).setOnClickListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
		findViewById(R.id.tvRegister).setOnClickListener(this);
		findViewById(R.id.tvLogin).setOnClickListener(this);
		findViewById(R.id.tvLogin1).setOnClickListener(this);
		findViewById(R.id.tvLogin2).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.showPwdImageView).setOnClickListener(this);
		findViewById(R.id.showPwdImageView1).setOnClickListener(this);
		findViewById(R.id.showPwdImageView2).setOnClickListener(this);
		// The avatar view is looked up inside the bind panel, where showBinder fills it.
		avatarImageView = (ImageView) lyBinder
				.findViewById(R.id.avatarImageView);
		findViewById(R.id.wxLoginImageView).setOnClickListener(this);
		findViewById(R.id.wxLoginImageView1).setOnClickListener(this);

		findViewById(R.id.sinaLoginImageView).setOnClickListener(this);
		findViewById(R.id.sinaLoginImageView1).setOnClickListener(this);
		findViewById(R.id.qqLoginImageView).setOnClickListener(this);
		findViewById(R.id.qqLoginImageView1).setOnClickListener(this);
		((EditText) findViewById(R.id.etUserName))
				.setOnEditorActionListener(this);
		((EditText) findViewById(R.id.etPassWord))
				.setOnEditorActionListener(this);

		((EditText) findViewById(R.id.etRegUserName))
				.setOnEditorActionListener(this);
		((EditText) findViewById(R.id.etRegEmal)).setOnEditorActionListener(this);
		((EditText) findViewById(R.id.etRegPassWord))
				.setOnEditorActionListener(this);

		btnRegister_message = (Button) findViewById(R.id.btnRegister_message);
		btnRegister_message.setOnClickListener(this);
		((EditText) findViewById(R.id.etRefereeMobileMessage))
				.setOnEditorActionListener(this);

		etRefereeMobileMessage = (EditText) this
				.findViewById(R.id.etRefereeMobileMessage);

	}

	/**
	 * Prepares image loading, registers the WeChat, QQ and Sina sign-on handlers with the social
	 * SDK, builds the HTTP client and its reply router, and then asks the server for the check
	 * code.
	 */
	@Override
	protected void initData() {

		option = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnLoading(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic).cacheOnDisc(true)
				.build();
		imageLoader = ImageLoader.getInstance();

		UMWXHandler wxHandler = new UMWXHandler(this,
				"YOUR_WX_APP_ID",
				"YOUR_WX_APP_SECRET");
		wxHandler.addToSocialSDK();

        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// One listener serves every request; each callback closes the progress dialog, and
		// OnSuccess picks the branch by request code.
		http = new HttpUtil(mContext, new HttpUtil.HttpEventListener() {
			@Override
			public void OnTimeOut(int RequestCode) {
				showToast(R.string.oper_time_out);
				closeProgressDlg();
			}

			@Override
			public void OnSuccess(int RequestCode, String content) {
				closeProgressDlg();
				try {
					// The check-code reply shows the SMS code row and stores the code that
					// registerMsg needs for signing.
					if (RequestCode == REQUEST_CHECK_MOBILE_MSG) {
						ValidateInfo validate = DataParser
								.getUserValidateInfo(content);
						findViewById(R.id.lyRegisterMessage).setVisibility(
								View.VISIBLE);
						validateStr = validate.SecurityCheckCode;
					} else if (RequestCode == REQUEST_REGISTER_MSG) {
						MobileMsgInfo mobilemsg = DataParser
								.getMobileMsgInfo(content);
						// Success arrives as the string "true"; anything else puts the server
						// message on the button and starts no countdown.
						if (mobilemsg.isSuccess.equals("true")) {
							btnRegister_message.setText("60秒");
							btnRegister_message.setEnabled(false);
							timeCount = 60;
							// First tick one second later; runnable then shows 59, and the button
							// is enabled again after 60 ticks.
							handler.postDelayed(runnable, 1000);
						} else {
							btnRegister_message.setText(mobilemsg.msg);
						}

					} else {
						// Login and register replies both carry user info; it is saved with its
						// session token, and RESULT_OK tells the caller the user is signed in.
						UserInfoVo user = DataParser.getUserInfo(content);
						Preferences.setMemberinfo(user);
						Preferences.setAccessToken(user.SessionToken);
						showToast(R.string.login_success);
						setResult(RESULT_OK);
						finish();
					}

				} catch (HiDataException ex) {
					// Error 104 opens the bind panel for any REQUEST_LOGIN reply, whether the
					// login was by password or third-party id; other server errors show their
					// message.
					if (RequestCode == REQUEST_LOGIN && ex.ErrorCode == 104) {
						showBinder();
					} else {
						showToast(ex.Message);
					}
				} catch (Exception e) {
					showToast(e.getMessage());
					e.printStackTrace();
				}
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				showToast(ErrorMsg);
				closeProgressDlg();
			}
		});
		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=GetSecurityCheckCode";
		// The reply comes back to OnSuccess under REQUEST_CHECK_MOBILE_MSG.
		http.get(url, REQUEST_CHECK_MOBILE_MSG, -100);
	}

	/**
	 * The send key on any field registered in initViews starts a password login, including fields
	 * on the register panel; other editor actions are left to the system.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			login();
			handled = true;
		}
		return handled;
	}

	/**
	 * Countdown tick: lowers timeCount, shows the seconds left, and re-posts itself every second
	 * until it reaches 0, then restores the button text and re-enables it.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			timeCount = timeCount - 1;
			btnRegister_message.setText(String.valueOf(timeCount) + "秒");
			if (timeCount > 0) {
				handler.postDelayed(this, 1000);
			} else {
				btnRegister_message.setText("重新获取");
				// Drops any queued copy of this tick so the countdown stops at 0.
				handler.removeCallbacks(runnable);
				btnRegister_message.setEnabled(true);
			}
		}
	};

	/**
	 * Encrypts text with DES in CBC mode and PKCS5 padding and returns it as Base64 on one line;
	 * the key string's bytes serve as both key and IV.
	 */
	public static String EncryptAsDotNet(String strMing, String strKey)
			throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// DESKeySpec reads the first 8 key bytes; the IV must be exactly 8 bytes, so the key has
		// to be 8 single-byte characters, as the substring(0, 8) of ASCII text in registerMsg
		// gives.
		DESKeySpec desKeySpec = new DESKeySpec(strKey.getBytes("UTF-8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
		IvParameterSpec iv = new IvParameterSpec(strKey.getBytes("UTF-8"));
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		// The plain text uses the platform charset; for example, an 11-digit phone number is 11
		// bytes, padded to 16, giving 24 Base64 characters.
		byte[] encryptbyte = cipher.doFinal(strMing.getBytes());
		return new String(Base64.encode(encryptbyte, Base64.NO_WRAP));
	}
}
