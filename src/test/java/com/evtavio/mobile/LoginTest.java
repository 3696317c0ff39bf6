/*
 * Robolectric tests that drive UserLoginActivity through several flows: password sign-in, the
 * SMS-code register form, the show-password boxes, the links between forms and the QQ, WeChat and
 * Weibo sign-ins. Each test first calls open() or openRegister(), which store the activity in the
 * field a, and every other helper reads that field, so no helper may run before one of them. The
 * helpers click and type by view id and read back field errors, layout visibility and the title.
 * assertSignedIn is the shared end check for every successful path. The social tests put an
 * account on UMServiceFactory before opening the screen, and resetUmeng clears it after each test.
 */
package com.evtavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.xionghaidao.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends AppTestCase {

	/**
	 * Eleven digits, used both as the register user name and as the number the code goes to.
	 * sendCode reads the code that the server recorded for this number, so the user name must hold
	 * it when a code is sent.
	 */
	private static final String PHONE = "13800138000";
	/**
	 * The activity under test, replaced by every open(); null until a test opens one.
	 */
	private Activity a;

	@After
	public void resetUmeng() {
		// Runs after every test, so an account set by one social sign-in test cannot answer a
		// later test.
		UMServiceFactory.reset();
	}

	private void open() {
		// No intent is passed, so the screen opens in its default login state.
		a = start(UserLoginActivity.class, null).get();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		EditText field = a.findViewById(id);
		field.setText(text);
		// Clearing the error here means a later error() call sees only what the next click set,
		// not a message left from an earlier failed attempt.
		field.setError(null);
	}

	private String error(int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		// Returns null rather than "" when no error is set, so a field without an error never
		// matches an expected message.
		return e == null ? null : e.toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String title() {
		return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
	}

	private boolean hidden(int id) {
		// A field counts as hidden only while its transformation is a
		// PasswordTransformationMethod; any other method, or none, counts as shown.
		return ((EditText) a.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod;
	}

	private Button codeButton() {
		return a.findViewById(R.id.btnRegister_message);
	}

	private void assertSignedIn() {
		// Waits for the activity to finish first, because sign-in ends after the server answers,
		// and the checks below only hold once that has happened.
		waitFor(a::isFinishing);
		assertTrue(AppUtils.IsValidAccessToken());
		assertEquals(a.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** No request is on its way: the screen shows its progress dialog for each. */
	private static void assertNothingSent() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Passes both when no dialog was ever created and when the latest one has already been
		// dismissed.
		assertTrue(d == null || !d.isShowing());
	}

	/** Opens the register form once the SMS part is shown and fills it. */
	private void openRegister(String name, String email, String password) {
		open();
		waitFor(() -> shown(R.id.lyRegisterMessage));
		click(R.id.tvRegister);
		waitFor(() -> shown(R.id.lyRegister));
		// Empty strings are allowed here, so a test can start from a blank form and trigger each
		// validation message in turn.
		type(R.id.etRegUserName, name);
		type(R.id.etRegEmal, email);
		type(R.id.etRegPassWord, password);
	}

	/** Sends the code and answers it, as the phone's owner reads it. */
	private String sendCode() {
		click(R.id.btnRegister_message);
		// The label switches to the first countdown value only after the request has gone out, so
		// the code can be read from the server only after that point.
		waitFor(() -> "60秒".equals(codeButton().getText().toString()));
		return server.smsCodeSentTo(PHONE);
	}

	private void waitForBinder() {
		// The binder layout replaces the login layout, so the wait checks both that one appears
		// and that the other is gone.
		waitFor(() -> shown(R.id.lyBinder) && !shown(R.id.lyLogin));
		assertEquals(a.getString(R.string.code_user_login_binder), title());
	}

	@Test
	public void passwordLoginFlagsEmptyFieldsThenSignsIn() {
		open();
		// Validation stops at the first empty field, so the name error shows before the password
		// error is checked.
		click(R.id.btnLogin);
		assertEquals(a.getString(R.string.code_user_login_name_error), error(R.id.etUserName));
		type(R.id.etUserName, "test");
		click(R.id.btnLogin);
		assertEquals(a.getString(R.string.code_user_login_pwd_error), error(R.id.etPassWord));
		type(R.id.etPassWord, "123456");
		click(R.id.btnLogin);
		assertSignedIn();
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		open();
		type(R.id.etUserName, "test");
		type(R.id.etPassWord, "bad");
		click(R.id.btnLogin);
		// The toast carries the server's message, and the screen stays open with no token stored.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertFalse(AppUtils.IsValidAccessToken());
	}

	@Test
	public void registerFlagsEmptyFieldsThenSignsNewMemberIn() throws Exception {
		// Register validation runs in the order name, email, password; each click fixes one field
		// and exposes the next error.
		openRegister("", "", "");
		click(R.id.btnRegister);
		assertEquals(a.getString(R.string.code_user_login_name_error), error(R.id.etRegUserName));
		type(R.id.etRegUserName, PHONE);
		click(R.id.btnRegister);
		assertEquals(a.getString(R.string.code_user_login_email_error), error(R.id.etRegEmal));
		type(R.id.etRegEmal, "new@example.com");
		click(R.id.btnRegister);
		assertEquals(a.getString(R.string.code_user_login_pwd_error), error(R.id.etRegPassWord));
		type(R.id.etRegPassWord, "secret");
		// The code typed in is the one the server sent to PHONE, which is also the user name.
		type(R.id.etRefereeMobileMessage, sendCode());
		click(R.id.btnRegister);
		assertSignedIn();
		// Signing in afresh with the new name and password returns a SessionToken, which shows the
		// account was created on the server.
		assertTrue(post("login", "userName=" + PHONE + "&password=secret").contains("SessionToken"));
	}

	@Test
	public void sendingCodeNeedsElevenDigitPhoneAndPassword() {
		openRegister(PHONE, "new@example.com", "");
		// Ten digits, and eleven characters with a letter, both fail the phone check with the same
		// message.
		for (String name : new String[] { "1380013800", "1380013800a" }) {
			type(R.id.etRegUserName, name);
			click(R.id.btnRegister_message);
			assertEquals(a.getString(R.string.code_user_login_name_error1), error(R.id.etRegUserName));
		}
		type(R.id.etRegUserName, PHONE);
		click(R.id.btnRegister_message);
		// Once the phone passes, the empty password is the next field flagged, and no code is
		// requested.
		assertEquals(a.getString(R.string.code_user_login_pwd_error), error(R.id.etRegPassWord));
		assertNothingSent();
	}

	@Test
	public void codeButtonCountsDownThenOffersRetry() throws Exception {
		openRegister(PHONE, "new@example.com", "secret");
		sendCode();
		int seconds = 0;
		// each idleFor(1 s) lets one tick of the countdown run
		for (; !codeButton().isEnabled() && seconds < 65; seconds++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (seconds == 0) {
				assertEquals("59秒", codeButton().getText().toString());
			}
		}
		assertEquals(60, seconds);
		// After the countdown ends, the label changes to the retry text instead of a number.
		assertEquals("重新获取", codeButton().getText().toString());
	}

	@Test
	public void registerNeedsThePhoneAndCodeSent() throws Exception {
		openRegister(PHONE, "new@example.com", "secret");
		String mismatch = "用户名与验证码不匹配，请输入申请验证码时填写的手机号";
		click(R.id.btnRegister);
		// The mismatch error appears both before any code is sent and when the name differs from
		// the number the code went to.
		assertEquals(mismatch, error(R.id.etRegUserName));
		sendCode();
		type(R.id.etRegUserName, "13900139000");
		click(R.id.btnRegister);
		assertEquals(mismatch, error(R.id.etRegUserName));
		type(R.id.etRegUserName, PHONE);
		click(R.id.btnRegister);
		// An empty code is caught on the device, so no request is sent.
		assertEquals("验证码不能为空", error(R.id.etRefereeMobileMessage));
		assertNothingSent();
		// the server checks the code
		type(R.id.etRefereeMobileMessage, "abc");
		click(R.id.btnRegister);
		waitFor(() -> "验证码不正确。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppUtils.IsValidAccessToken());
	}

	@Test
	public void showPasswordBoxesToggleTheirOwnField() {
		open();
		int[] boxes = { R.id.showPwdImageView, R.id.showPwdImageView1, R.id.showPwdImageView2 };
		int[] fields = { R.id.etPassWord, R.id.etRegPassWord, R.id.etBinderPassWord };
		// Each box must toggle only its own field. After the first click, field i is shown and the
		// other two stay hidden (i != j); the second click hides field i again.
		for (int i = 0; i < 3; i++) {
			click(boxes[i]);
			for (int j = 0; j < 3; j++) {
				assertEquals(i != j, hidden(fields[j]));
			}
			click(boxes[i]);
			assertTrue(hidden(fields[i]));
		}
	}

	@Test
	public void linksSwapFormsAndBackCloses() {
		open();
		click(R.id.tvRegister);
		// tvRegister shows the register layout with the register title; tvLogin switches back;
		// imgBack finishes the screen.
		waitFor(() -> shown(R.id.lyRegister) && !shown(R.id.lyLogin));
		assertEquals(a.getString(R.string.register), title());
		click(R.id.tvLogin);
		waitFor(() -> shown(R.id.lyLogin) && !shown(R.id.lyRegister));
		assertEquals(a.getString(R.string.login), title());
		click(R.id.imgBack);
		assertTrue(a.isFinishing());
	}

	@Test
	public void qqSignInShowsBinderAndBindsExistingAccount() throws Exception {
		// The account gives the sign-in an open id, a nickname and an avatar URL served by the
		// test server.
		UMServiceFactory.setAccount(SHARE_MEDIA.QQ, "qq-1", "QQ友", server.getBaseUrl() + "/Storage/qq.png");
		open();
		click(R.id.qqLoginImageView);
		waitForBinder();
		// both defaults are 96 px; the served avatar is 160 px, scaled to the view
		ImageView img = a.findViewById(R.id.avatarImageView);
		waitFor(() -> img.getDrawable().getIntrinsicWidth() != 96);
		// The first binder attempt has an empty name and is rejected; the second binds the social
		// id to the existing account and signs in.
		click(R.id.btnBinder);
		assertEquals(a.getString(R.string.code_user_login_name_error), error(R.id.etBinderUserName));
		type(R.id.etBinderUserName, "test");
		type(R.id.etBinderPassWord, "123456");
		click(R.id.btnBinder);
		assertSignedIn();
		// A login by oauthType and open id alone now returns a session, so the binding was stored.
		assertTrue(post("login", "oauthType=QQ&oauthOpenId=qq-1").contains("SessionToken"));
	}

	@Test
	public void weChatSignInMakesNewAccountFromBinder() throws Exception {
		UMServiceFactory.setAccount(SHARE_MEDIA.WEIXIN, "wx-1", "微信友", server.getBaseUrl() + "/Storage/wx.png");
		open();
		click(R.id.wxLoginImageView);
		waitForBinder();
		// btnAutoBinder makes a new account instead of binding an existing one, and the server
		// names it after the social nickname.
		click(R.id.btnAutoBinder);
		assertSignedIn();
		assertTrue(post("login", "oauthType=WEIXIN&oauthOpenId=wx-1").contains("\"UserName\":\"微信友\""));
	}

	@Test
	public void weiboSignInOfBoundAccountSignsStraightIn() throws Exception {
		// Binds wb-1 to the existing account before the screen opens, so the sign-in finishes
		// without showing the binder.
		post("login", "userName=test&password=123456&oauthType=SINA&oauthOpenId=wb-1");
		UMServiceFactory.setAccount(SHARE_MEDIA.SINA, "wb-1", "微博友", server.getBaseUrl() + "/Storage/wb.png");
		open();
		click(R.id.sinaLoginImageView);
		assertSignedIn();
	}
}
