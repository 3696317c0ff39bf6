/*
 * Robolectric tests of MainActivity's member centre, the fourth tab, whose fragment tab(main, 3)
 * returns. The tests cover the guest and member views, keeping a filled view when the tab is shown
 * again, sign-out and sign-in made from the cart tab, pull to refresh, the entry buttons that open
 * web pages with the session, the sign-out dialog and the About screen. openTab stores main, and
 * v, vis and text look views up inside that tab's fragment view, so every helper needs openTab
 * first. A test calls signIn before openTab to see the member view at once, or after it, followed
 * by receiveResult, to simulate coming back from the login screen.
 */
package com.evtavio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.more.AboutActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.ysc.xionghaidao.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Member centre tab, pull to refresh, logout, About. */
public class MemberCentreTest extends AppTestCase {

	private MainActivity main;

	/** Starts MainActivity and opens the member centre tab. */
	private void openTab() {
		main = startMain();
		main.findViewById(R.id.index_nav_btn_04).performClick();
		// The fragment and its view exist only some time after the click, so both must be non-null
		// before any view lookup.
		waitFor(() -> frag() != null && frag().getView() != null);
	}

	private android.support.v4.app.Fragment frag() {
		return tab(main, 3);
	}

	private View v(int id) {
		return frag().getView().findViewById(id);
	}

	private int vis(int id) {
		return v(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private String str(int res) {
		return main.getString(res);
	}

	private void waitMember() {
		waitFor(() -> vis(R.id.userInfoView) == View.VISIBLE);
	}

	/** PullScrollView's header (hint, info line). */
	private LinearLayout header() {
		// The header is the first child of the scroll view's first child; its child 1 is the info
		// line read in guestPullToldToSignInAndCloses.
		return (LinearLayout) ((ViewGroup) ((ViewGroup) v(R.id.pull_refresh_scrollview)).getChildAt(0)).getChildAt(0);
	}

	private boolean pullClosed() {
		// A negative top margin means the header is pulled back out of sight; zero or more means
		// it is still open.
		return ((LinearLayout.LayoutParams) header().getLayoutParams()).topMargin < 0;
	}

	/** Drags the page down well past the header's height at its top and lets go. */
	private void pull() {
		// All events share one timestamp. Actions 0, 2 and 1 are MotionEvent's ACTION_DOWN,
		// ACTION_MOVE and ACTION_UP. x stays at 5 while y moves from 5 to 500, a 495 px drag
		// downwards.
		long t = SystemClock.uptimeMillis();
		// {action, y}: down, three moves, up
		for (int[] e : new int[][] { { 0, 5 }, { 2, 40 }, { 2, 80 }, { 2, 500 }, { 1, 500 } }) {
			v(R.id.pull_refresh_scrollview).dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 5, e[1], 0));
		}
	}

	@Test
	public void guestViewLoginThenProfileLoads() throws Exception {
		openTab();
		assertEquals(View.VISIBLE, vis(R.id.guestInfoView));
		assertEquals(View.GONE, vis(R.id.btnExitApp));
		// Guests see zero for both order counts.
		assertEquals("0", text(R.id.waitPayCountTextView));
		assertEquals("0", text(R.id.waitFinishCountTextView));
		v(R.id.loginButton).performClick();
		Intent login = started(UserLoginActivity.class);
		signIn();
		// Delivers RESULT_OK for the login intent that loginButton started, as if the login screen
		// had returned after signIn stored a session.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		waitMember();
		assertEquals(View.VISIBLE, vis(R.id.btnExitApp));
	}

	@Test
	public void memberViewFilledOnce() throws Exception {
		signIn();
		openTab();
		// The placeholder drawable is kept so the later wait can tell when the loaded avatar has
		// replaced it.
		Object avatar = ((ImageView) v(R.id.imgAvatar)).getDrawable();
		waitMember();
		assertEquals("张三(2)", text(R.id.tvUserName));
		assertEquals(str(R.string.layout_profile_points) + "1200", text(R.id.tv_integral));
		// The balance is shown with two decimals after its label, and the points after theirs.
		assertEquals(str(R.string.layout_profile_consume) + "86.50", text(R.id.tvBalance));
		assertEquals("1", text(R.id.waitPayCountTextView));
		assertEquals("2", text(R.id.waitFinishCountTextView));
		assertEquals("3", text(R.id.userCouponsCountTextView));
		waitFor(() -> ((ImageView) v(R.id.imgAvatar)).getDrawable() != avatar);
		// Shown again: the filled view is kept, no fetch (no loading overlay).
		main.findViewById(R.id.index_nav_btn_01).performClick();
		main.findViewById(R.id.index_nav_btn_04).performClick();
		// A fetch would show the loading overlay, so an overlay that stays hidden, with the count
		// unchanged, means the kept view was reused.
		assertNotEquals(View.VISIBLE, vis(R.id.lyLoading));
		assertEquals("3", text(R.id.userCouponsCountTextView));
		// A cart page signs out; a sign-in on the cart tab shows the member again.
		main.findViewById(R.id.index_nav_btn_03).performClick();
		waitFor(() -> tab(main, 2).getView() != null);
		View cart = tab(main, 2).getView();
		// clearLogin from the cart page signs out, and the member tab then shows the guest view
		// when it is selected.
		js(wv(cart), "clearLogin");
		main.findViewById(R.id.index_nav_btn_04).performClick();
		assertEquals(View.VISIBLE, vis(R.id.guestInfoView));
		main.findViewById(R.id.index_nav_btn_03).performClick();
		cart.findViewById(R.id.loginButton).performClick();
		Intent login = started(UserLoginActivity.class);
		signIn();
		// A sign-in started from the cart tab must also bring back the member view on the member
		// tab.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		main.findViewById(R.id.index_nav_btn_04).performClick();
		waitMember();
	}

	@Test
	public void guestPullToldToSignInAndCloses() {
		openTab();
		TextView info = (TextView) header().getChildAt(1);
		// The info line is visible before any pull, and holds the last-time label followed by text
		// that contains a digit.
		assertTrue(info.isShown() && info.getText().toString().matches(str(R.string.xlistview_header_last_time) + ".*\\d.*"));
		pull();
		// A guest pull fetches nothing: it shows the sign-in toast and closes the header.
		assertEquals(str(R.string.toast_login_prompts), ShadowToast.getTextOfLatestToast());
		assertTrue(pullClosed());
	}

	@Test
	public void memberPullFetchesAgain107SignsOut() throws Exception {
		signIn();
		openTab();
		waitMember();
		// The server no longer knows the session.
		Preferences.setAccessToken("expired");
		pull();
		// The header stays open while the request runs, and closes only after the rejection clears
		// the token to "" and shows the guest view.
		assertFalse(pullClosed());
		waitFor(() -> vis(R.id.guestInfoView) == View.VISIBLE);
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", Preferences.getAccessToken());
		assertTrue(pullClosed());
	}

	@Test
	public void entriesOpenPagesWithSessionGuestToldToSignIn() throws Exception {
		openTab();
		int[] ids = { R.id.btnMyOrders, R.id.btnMyOrders1, R.id.btnMyOrders2, R.id.btnMyFavorites,
				R.id.btnMyCoupons, R.id.btnMyMessages, R.id.btnMyAddress, R.id.btnMyProfile };
		for (int id : ids) {
			// Clearing the toasts first ensures the toast checked comes from this click.
			ShadowToast.reset();
			v(id).performClick();
			assertEquals(str(R.string.toast_login_prompts), ShadowToast.getTextOfLatestToast());
			// As a guest, no entry starts an activity.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		String token = signIn();
		int[] titles = { R.string.layout_profile_wait_for_pay, R.string.layout_profile_wait_receive,
				R.string.layout_profile_all_order, R.string.layout_profile_my_favorites,
				R.string.layout_profile_my_coupon, R.string.layout_profile_my_consult,
				R.string.layout_profile_my_address, R.string.layout_profile_my_profile };
		String base = server.getBaseUrl() + "/AppShop/";
		String[] pages = { "MemberOrders.aspx?status=1&", "MemberOrders.aspx?status=3&", "MemberOrders.aspx?",
				"MyFavorites.aspx?", "MemberCoupons.aspx?", "MyConsultations.aspx?", "EditShippingAddress.aspx?",
				"UserInfo.aspx?edit=true&" };
		// ids, titles and pages are parallel by index. Each page ends in ? or &, so appending
		// gives, for example, base + "MemberOrders.aspx?status=1&SessionId=" + token.
		for (int i = 0; i < ids.length; i++) {
			v(ids[i]).performClick();
			Intent web = started(WebViewActivity.class);
			assertEquals(str(titles[i]), web.getStringExtra("webTitle"));
			assertEquals(base + pages[i] + "SessionId=" + token, web.getStringExtra("webUrl"));
		}
	}

	@Test
	public void exitAsksCancelKeepsOkSignsOut() throws Exception {
		String token = signIn();
		// Stores member info and a cookie so the test can check that signing out removes both.
		Preferences.setMemberinfo(new UserInfoVo());
		CookieManager.getInstance().setCookie(server.getBaseUrl(), "sid=" + token);
		openTab();
		waitMember();
		v(R.id.btnExitApp).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		// Cancel leaves the token and the member view in place.
		assertEquals(token, Preferences.getAccessToken());
		assertEquals(View.VISIBLE, vis(R.id.userInfoView));
		v(R.id.btnExitApp).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.dialog_content_sign_out), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("", Preferences.getAccessToken());
		// Sign-out removes the member_info key from the "preferences" file, clears the cookie and
		// resets the counts to 0.
		assertFalse(main.getSharedPreferences("preferences", 0).contains("member_info"));
		assertNull(CookieManager.getInstance().getCookie(server.getBaseUrl()));
		assertEquals(View.VISIBLE, vis(R.id.guestInfoView));
		assertEquals(View.GONE, vis(R.id.btnExitApp));
		assertEquals("0", text(R.id.userCouponsCountTextView));
	}

	@Test
	public void aboutShowsSettings() {
		openTab();
		// The imgSearch view is the one that starts AboutActivity.
		v(R.id.imgSearch).performClick();
		Intent intent = started(AboutActivity.class);
		// The config is set before AboutActivity starts, so it shows these values.
		app.getAppConfig().AppName = "Shop X";
		app.getAppConfig().AppVersion = "9.8";
		app.getAppConfig().ReleaseDate = "2030-01-02";
		AboutActivity about = start(AboutActivity.class, intent).get();
		String shown = "";
		for (int id : new int[] { R.id.tvAppName, R.id.tvVersion, R.id.tvReleaseDate }) {
			// Each text is followed by "|", so a single assertion checks all three in order.
			shown += ((TextView) about.findViewById(id)).getText() + "|";
		}
		assertEquals("Shop X|" + str(R.string.about_version) + "9.8|" + str(R.string.about_release_date) + "2030-01-02|", shown);
		about.findViewById(R.id.imgBack).performClick();
		assertTrue(about.isFinishing());
	}
}
