/*
 * Robolectric tests of HiWebView's script bridge and of the screens that host it. Each test starts
 * either a WebViewActivity through web(), which loads A.aspx under the title T, or MainActivity.
 * It then calls bridge methods through js or call and checks the effects: the title, the loaded
 * URL, the activities started, the stored token and the toasts. Callbacks to the page arrive as
 * javascript: URLs, so last() and waitLoaded read them as the last URL loaded. resetStandIns runs
 * before each test so no share content or payment result is carried over from an earlier test.
 */
package com.evtavio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.entities.AlipayResult;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.TabProfileFragMent;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.HiWebView;
import com.evtavio.ysc.xionghaidao.R;
import com.evtavio.ysc.xionghaidao.wxapi.WXEntryActivity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.media.SinaShareContent;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** HiWebView bridge, WebViewActivity, payment, sharing, cart and web member centre tabs. */
public class WebPagesTest extends AppTestCase {

	/**
	 * A 9000 status with a sign field; UNSIGNED is the same answer without sign. alipayResultRules
	 * shows that the first parses as paid and signed and the second as paid and unsigned.
	 */
	private static final String PAID = "resultStatus={9000};memo={};result={partner=\"1\"&sign_type=\"RSA\"&sign=\"c2ln\"}";
	private static final String UNSIGNED = PAID.replace("&sign=\"c2ln\"", "");

	@Before
	public void resetStandIns() {
		UMServiceFactory.reset();
		AliPay.setNextResult(null);
	}

	private String page(String name) {
		return server.getBaseUrl() + "/AppShop/" + name;
	}

	private WebViewActivity web() {
		// The extras use the keys "webUrl" and "webTitle".
		Intent i = new Intent(app, WebViewActivity.class).putExtra("webUrl", page("A.aspx")).putExtra("webTitle", "T");
		return start(WebViewActivity.class, i).get();
	}

	private static HiWebView wv(Activity a) {
		return (HiWebView) a.findViewById(R.id.web_wvView);
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
	}

	private static String last(HiWebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	private static void waitLoaded(HiWebView w, String url) {
		waitFor(() -> url.equals(last(w)));
	}

	@Test
	public void bridgeOnMainThreadAndPageEvents() throws Exception {
		WebViewActivity a = web();
		HiWebView w = wv(a);
		Thread script = new Thread(() -> call(w, "setTitle", "Bridge"));
		script.start();
		// The call runs on another thread, and the title stays T until the main looper runs, so
		// the bridge must post its work to the main thread.
		script.join();
		assertEquals("T", title(a));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bridge", title(a));
		View loading = a.findViewById(R.id.lyLoading);
		shadowOf(w).getWebViewClient().onPageStarted(w, null, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(w).getWebViewClient().onPageFinished(w, null);
		// Page finished makes the loading overlay INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, loading.getVisibility());
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, "Page");
		assertEquals("Page", title(a));
	}

	@Test
	public void loadsUnderTitleReloadsOpensPages() {
		WebViewActivity a = web();
		HiWebView w = wv(a);
		assertEquals(page("A.aspx"), last(w));
		assertEquals("T", title(a));
		a.findViewById(R.id.imgReflash).performClick();
		// Each imgReflash click reloads once.
		assertEquals(1, shadowOf(w).getReloadInvocations());
		js(w, "openPage", page("B.aspx"));
		Intent next = started(WebViewActivity.class);
		// openPage opens a new WebViewActivity and passes the URL as webUrl.
		assertEquals(page("B.aspx"), next.getStringExtra("webUrl"));
	}

	@Test
	public void loginCallsBackWithTokenOrMinusOne() throws Exception {
		WebViewActivity a = web();
		HiWebView w = wv(a);
		js(w, "login", "cb", "");
		Intent login = started(UserLoginActivity.class);
		String token = signIn();
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		// After RESULT_OK, the callback gets 0 and the token quoted as a string.
		assertEquals("javascript:cb(0,'" + token + "');", last(w));
		js(w, "login", "cb2", "");
		// The second login's intent is taken from the started queue; a cancel gives -1 and an
		// empty string.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("javascript:cb2(-1,'');", last(w));
	}

	@Test
	public void updateStateSignsInClearLoginSignsOut() throws Exception {
		HiWebView w = wv(web());
		String answer = post("login", "userName=test&password=123456");
		// The raw answer from the login request is passed in; its SessionToken becomes the stored
		// token, and a success toast is shown.
		js(w, "updateState", answer);
		assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(answer.contains("\"SessionToken\":\"" + Preferences.getAccessToken() + "\""));
		js(w, "clearLogin");
		assertEquals("", Preferences.getAccessToken());
	}

	@Test
	public void goHomeReturnsToMainOnCartTabMemberSeesCart() throws Exception {
		String token = signIn();
		ActivityController<MainActivity> mc = start(MainActivity.class, null);
		// MainActivity is paused while goHome runs from another screen; its intent is then
		// delivered by newIntent before resume.
		mc.pause();
		js(wv(web()), "goHome", 2);
		mc.newIntent(started(MainActivity.class)).resume();
		// Tab index 2 must be shown and the home tab hidden.
		waitFor(() -> tab(mc.get(), 2) != null && tab(mc.get(), 2).isVisible() && tab(mc.get(), 0).isHidden());
		View cart = tab(mc.get(), 2).getView();
		// The member sees the cart page with SessionId set and no guest layout.
		assertEquals(page("ShoppingCart.aspx?SessionId=" + token), last(wv(cart)));
		assertEquals(View.GONE, cart.findViewById(R.id.showNotLoginLayout).getVisibility());
	}

	@Test
	public void shareFiveContentsWithDefaults() throws Exception {
		HiWebView w = wv(web());
		String url = "http://127.0.0.1/p", img = "http://127.0.0.1/i.png";
		// The JSON uses single quotes and is URL-encoded. Its empty content falls back to the
		// default share text, and the Sina content gets the URL appended to that text.
		js(w, "share", URLEncoder.encode("{'title':'好物','content':'','url':'" + url + "','image':'" + img + "'}", "UTF-8"));
		UMSocialService s = UMServiceFactory.getUMSocialService("com.umeng.share");
		// One share fills five contents, and each is checked below.
		assertEquals(5, s.getShareMedia().size());
		String dflt = app.getString(R.string.code_about_share_content);
		for (ShareContent c : s.getShareMedia()) {
			assertEquals("好物", c.getTitle());
			assertEquals(c instanceof SinaShareContent ? dflt + url : dflt, c.getShareContent());
			assertEquals(url, c.getTargetUrl());
			assertEquals(img, c.getShareImage().getUrl());
		}
		assertTrue(s.isShareOpened());
		// Without a title, the default share title is used.
		js(w, "share", URLEncoder.encode("{'content':'c'}", "UTF-8"));
		assertEquals(app.getString(R.string.code_about_share_title), s.getShareMedia().get(0).getTitle());
	}

	@Test
	public void paymentUnpaidZeroWithStatusPaidOne() {
		HiWebView w = wv(web());
		js(w, "payOrder", "order", "cb");
		// With no result set, the payment is reported as cancelled and the callback gets 0.
		waitLoaded(w, "javascript:cb(0)");
		assertEquals(app.getString(R.string.alipay_status_cancelled), ShadowToast.getTextOfLatestToast());
		AliPay.setNextResult(PAID);
		js(w, "payOrder", "order", "cb");
		waitLoaded(w, "javascript:cb(1)");
		AliPay.setNextResult(UNSIGNED);
		// A 9000 status without a sign still gives 0, so the callback gets 1 only when the answer
		// is both paid and signed.
		js(w, "payOrder", "order", "cb");
		waitLoaded(w, "javascript:cb(0)");
	}

	/** isResultOk, isSignOk and resultStatus of an answer. */
	private String parse(String raw) {
		AlipayResult r = new AlipayResult(raw, app);
		r.parseResult();
		// Joined with spaces so that one assertion checks all three values.
		return r.isResultOk + " " + r.isSignOk + " " + r.resultStatus;
	}

	@Test
	public void alipayResultRules() {
		String paid = app.getString(R.string.alipay_status_paid);
		assertEquals("true true " + paid, parse(PAID));
		assertEquals("true false " + paid, parse(UNSIGNED));
		// A status of 8000 gives the processing text, and isResultOk is false.
		assertEquals("false true " + app.getString(R.string.alipay_status_processing), parse(PAID.replace("9000", "8000")));
		// For status 5000 the memo's text is reported as the status, and with an empty result the
		// sign check fails.
		assertEquals("false false 系统繁忙", parse("resultStatus={5000};memo={系统繁忙};result={}"));
	}

	@Test
	public void cartGuestHomeLoginThenPaymentNeedsSignClearLogin() throws Exception {
		MainActivity m = startMain();
		m.findViewById(R.id.index_nav_btn_03).performClick();
		waitFor(() -> tab(m, 2) != null && tab(m, 2).getView() != null);
		View cart = tab(m, 2).getView(), guest = cart.findViewById(R.id.showNotLoginLayout);
		HiWebView w = wv(cart);
		assertEquals(View.VISIBLE, guest.getVisibility());
		cart.findViewById(R.id.homeButton).performClick();
		// The home button on the guest cart switches to tab 0 and hides the cart.
		waitFor(() -> tab(m, 0).isVisible() && tab(m, 2).isHidden());
		m.findViewById(R.id.index_nav_btn_03).performClick();
		cart.findViewById(R.id.loginButton).performClick();
		Intent login = started(UserLoginActivity.class);
		String token = signIn();
		shadowOf(m).receiveResult(login, Activity.RESULT_OK, null);
		// Returning with RESULT_OK hides the guest layout and loads the cart with the session.
		assertEquals(View.GONE, guest.getVisibility());
		assertEquals(page("ShoppingCart.aspx?SessionId=" + token), last(w));
		// A 9000 status with an empty result carries no sign, so the callback gets 0.
		AliPay.setNextResult("resultStatus={9000};memo={};result={}");
		js(w, "payOrder", "order", "cb");
		waitLoaded(w, "javascript:cb(0)");
		AliPay.setNextResult(PAID);
		js(w, "payOrder", "order", "cb1");
		waitLoaded(w, "javascript:cb1(1)");
		js(w, "clearLogin");
		assertEquals("", Preferences.getAccessToken());
		// clearLogin clears the token and brings back the guest layout on the cart.
		assertEquals(View.VISIBLE, guest.getVisibility());
	}

	/** Adds the web member centre to MainActivity, as a host would. */
	private static TabProfileFragMent addProfile(MainActivity m) {
		TabProfileFragMent f = new TabProfileFragMent();
		// Added to the R.id.fragments container under the tag "profile".
		m.getSupportFragmentManager().beginTransaction().add(R.id.fragments, f, "profile").commit();
		// Returns only after the fragment has a view, so callers can look up its web view.
		waitFor(() -> f.getView() != null);
		return f;
	}

	@Test
	public void profileGuestToLoginLeftGoesHomeMemberSeesUserInfoAndPays() throws Exception {
		ActivityController<MainActivity> mc = start(MainActivity.class, null);
		MainActivity m = mc.get();
		m.findViewById(R.id.index_nav_btn_02).performClick();
		waitFor(() -> tab(m, 1) != null && tab(m, 1).isVisible());
		addProfile(m);
		// For a guest, adding the profile starts the login screen.
		Intent login = started(UserLoginActivity.class);
		mc.pause();
		// Pausing before delivering RESULT_CANCELED replays a real return from login; MainActivity
		// then goes to the home tab and hides tab 1.
		shadowOf(m).receiveResult(login, Activity.RESULT_CANCELED, null);
		mc.resume();
		waitFor(() -> tab(m, 0).isVisible() && tab(m, 1).isHidden());
		String token = signIn();
		TabProfileFragMent f = addProfile(m);
		// For a member, adding it starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		HiWebView w = wv(f.getView());
		// It loads UserInfo.aspx in edit mode with the session.
		assertEquals(page("UserInfo.aspx?edit=true&SessionId=" + token), last(w));
		AliPay.setNextResult(UNSIGNED);
		js(w, "payOrder", "order", "cb");
		waitLoaded(w, "javascript:cb(0)");
		AliPay.setNextResult(PAID);
		js(w, "payOrder", "order", "cb");
		waitLoaded(w, "javascript:cb(1)");
	}

	@Test
	public void wxEntryStarts() throws Exception {
		// Declared exported, so WeChat can call it.
		assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
		// Starting it does not finish it at once.
		assertFalse(start(WXEntryActivity.class, null).get().isFinishing());
	}
}
