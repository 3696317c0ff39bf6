/*
 * Robolectric tests of MainActivity and the code around it: starting from the launcher with the
 * app config loaded, tab switching with fragment visibility and button images, the back-key quit
 * dialog, a session kept across a Preferences reload, and the more menu on SearchProductActivity
 * that brings MainActivity back on a chosen tab. click() runs the main looper after each click, so
 * any view changes it queues are applied before the next assertion. assertTab is the shared check
 * of which tab is shown. The last test checks the initViews then initData order and the progress
 * dialog and toast given by the activity base class.
 */
package com.evtavio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.AppConfig;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.SearchProductActivity;
import com.evtavio.mobile.ui.activities.TabCategoryFragMent;
import com.evtavio.mobile.ui.activities.TabHomeFragMent;
import com.evtavio.mobile.ui.activities.TabShoppingCertFragMent;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.xionghaidao.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ShellTest extends AppTestCase {

	/**
	 * BTN, IMG and IMG_D are parallel by tab index: button id, normal image, selected image.
	 */
	private static final int[] BTN = { R.id.index_nav_btn_01, R.id.index_nav_btn_02, R.id.index_nav_btn_03,
			R.id.index_nav_btn_04 };
	private static final int[] IMG = { R.drawable.btn_index_01, R.drawable.btn_index_02,
			R.drawable.btn_index_03, R.drawable.btn_index_04 };
	private static final int[] IMG_D = { R.drawable.btn_index_01_d, R.drawable.btn_index_02_d,
			R.drawable.btn_index_03_d, R.drawable.btn_index_04_d };

	private static void idle() {
		// Runs every task already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The one visible tab is tab, and only its button shows the _d image. */
	private static void assertTab(MainActivity m, Class<?> tab, int index) {
		Class<?> shown = null;
		for (int i = 0; i < 4; i++) {
			Fragment f = tab(m, i);
			// A tab whose fragment has not been created yet is null and counts as not shown.
			if (f != null && f.isVisible()) {
				// Fails if a second tab is visible at the same time.
				assertNull(shown);
				shown = f.getClass();
			}
			ImageView b = (ImageView) m.findViewById(BTN[i]);
			// Compares the resource each button's drawable was created from, so only the selected
			// tab may use its _d image.
			assertEquals(i == index ? IMG_D[i] : IMG[i], shadowOf(b.getDrawable()).getCreatedFromResId());
		}
		assertEquals(tab, shown);
	}

	@Test
	public void launcherStartsWithSettingsOnHomeTab() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Starts whatever class the manifest names as launcher; assertTab then casts the result,
		// which requires that class to be MainActivity.
		Activity a = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
		AppConfig c = app.getAppConfig();
		assertEquals("优选商城", c.AppName);
		assertTrue(c.AppVersion != null && c.ReleaseDate != null && c.RestfuAppKey != null);
		assertTrue(ImageLoader.getInstance().isInited());
		idle();
		assertTab((MainActivity) a, TabHomeFragMent.class, 0);
	}

	@Test
	public void tabsSwitchAndReshownTabGetsOnShow() throws Exception {
		MainActivity m = startMain();
		click(m, BTN[1]);
		assertTab(m, TabCategoryFragMent.class, 1);
		click(m, BTN[2]);
		assertTab(m, TabShoppingCertFragMent.class, 2);
		View guest = m.findViewById(R.id.showNotLoginLayout);
		// A guest sees the not-logged-in layout on the cart tab.
		assertEquals(View.VISIBLE, guest.getVisibility());
		click(m, BTN[1]);
		// Signs in while another tab is shown, so only reshowing the cart tab can pick up the new
		// session.
		signIn();
		click(m, BTN[2]);
		assertTab(m, TabShoppingCertFragMent.class, 2);
		// onShow saw the new session
		assertEquals(View.GONE, guest.getVisibility());
		// The cart loads the URL that getUserCert builds.
		assertEquals(app.getAppConfig().getUserCert(),
				shadowOf((WebView) m.findViewById(R.id.web_wvView)).getLastLoadedUrl());
	}

	@Test
	public void quitAsksThenOkEndsAllActivitiesAndCancelKeepsThem() {
		MainActivity m = startMain();
		// A second activity is running, so a confirmed quit must end it as well.
		Activity other = start(SearchProductActivity.class, new Intent(app, SearchProductActivity.class)).get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		m.dispatchKeyEvent(back);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.dialog_content_quit), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel closes the dialog, and both activities keep running.
		assertFalse(d.isShowing());
		assertFalse(m.isFinishing() || other.isFinishing());
		m.dispatchKeyEvent(back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m.isFinishing() && other.isFinishing());
	}

	private String kept() {
		// Dumps the whole "preferences" map as text, so contains() can search any stored value.
		return String.valueOf(app.getSharedPreferences("preferences", 0).getAll());
	}

	@Test
	public void signInOutlivesRestartAndSignOutMakesGuest() throws Exception {
		assertFalse(AppUtils.IsValidAccessToken());
		assertTrue(Preferences.getAccessToken().isEmpty());
		UserInfoVo user = DataParser.getUserInfo(post("login", "userName=test&password=123456"));
		Preferences.setMemberinfo(user);
		Preferences.setAccessToken(user.SessionToken);
		// Re-reads the saved preferences as a fresh start would; the token and member info must
		// come back from storage.
		Preferences.init(app); // restart
		assertEquals(user.SessionToken, Preferences.getAccessToken());
		assertTrue(AppUtils.IsValidAccessToken());
		assertTrue(kept().contains(user.Email));
		// Setting DEFAULT_ACCESS_TOKEN and a null member makes the token invalid and removes the
		// stored email.
		Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
		Preferences.setMemberinfo(null);
		assertFalse(AppUtils.IsValidAccessToken());
		assertFalse(kept().contains(user.Email));
	}

	/** Chooses tab index in the more menu of a search screen, then MainActivity comes back. */
	private static void chooseInMoreMenu(ActivityController<MainActivity> main, int index) {
		// MainActivity is paused and stopped, as it would be under the search screen.
		main.pause().stop();
		Activity s = start(SearchProductActivity.class, new Intent(main.get(), SearchProductActivity.class)).get();
		click(s, R.id.imgMore);
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = p.getMenu();
		// The menu has four items, in the same order as the tabs.
		assertEquals(4, menu.size());
		int[] titles = { R.string.layout_menu_home, R.string.layout_menu_category,
				R.string.layout_menu_cart, R.string.layout_menu_profile };
		for (int i = 0; i < 4; i++) {
			assertEquals(s.getString(titles[i]), menu.getItem(i).getTitle().toString());
		}
		// Invokes the menu listener directly with the chosen item.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(index));
		Intent next = started(MainActivity.class);
		// CLEAR_TOP is required, so the existing MainActivity receives the intent instead of a new
		// one starting.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// restart, newIntent and resume replay how the system brings the stopped MainActivity
		// back.
		main.restart().newIntent(next).resume();
		idle();
	}

	@Test
	public void moreMenuBringsMainToChosenTab() {
		ActivityController<MainActivity> main = start(MainActivity.class, null);
		chooseInMoreMenu(main, 1);
		assertTab(main.get(), TabCategoryFragMent.class, 1);
	}

	@Test
	public void moreMenuChoiceOfShownTabLeavesNoPendingSwitch() {
		ActivityController<MainActivity> main = start(MainActivity.class, null);
		chooseInMoreMenu(main, 0);
		// Tab 0 was already shown, so the menu choice changed nothing; the user then switches to
		// tab 1.
		click(main.get(), BTN[1]);
		main.pause().resume(); // back from any other screen
		// After pause and resume, tab 1 must stay, so the earlier menu choice is not applied
		// again.
		assertTab(main.get(), TabCategoryFragMent.class, 1);
	}

	@Test
	public void baseActivityRunsInitViewsThenInitDataAndGivesDialogAndToast() {
		String url = server.getBaseUrl() + "/AppShop/MyFavorites.aspx";
		WebViewActivity w = start(WebViewActivity.class, new Intent(app, WebViewActivity.class)
				.putExtra(WebViewActivity.INTENT_PARAM_URL, url)).get();
		// initData loads into the view initViews looked up
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.web_wvView)).getLastLoadedUrl());
		UserLoginActivity l = start(UserLoginActivity.class, new Intent(app, UserLoginActivity.class)).get();
		waitFor(() -> l.findViewById(R.id.lyRegisterMessage).getVisibility() == View.VISIBLE);
		((EditText) l.findViewById(R.id.etUserName)).setText("test");
		((EditText) l.findViewById(R.id.etPassWord)).setText("wrong");
		l.findViewById(R.id.btnLogin).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is showing while the login request runs.
		assertTrue(progress.isShowing());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// It is dismissed by the time the server's error toast appears.
		assertFalse(progress.isShowing());
	}
}
