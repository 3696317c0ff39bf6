/*
 * Robolectric tests for MainActivity's home tab: the loading state, the banner pager and its dots,
 * products two to a row, pull-to-refresh, links and failures. Every request goes through a
 * loopback relay in front of the shop server. The relay lets a test count requests, hold them back
 * by draining the gate, answer 500, or rewrite links in the answers. The helpers start
 * MainActivity and wait for its six list children, pull the list down with synthetic touches, and
 * run the looper until the banner turns.
 */
package com.evtavio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.ysc.xionghaidao.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.net.*;
import java.time.Duration;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@Config(qualifiers = "w320dp-h2000dp")
public class HomeTest extends AppTestCase {

	// A loopback relay before the shop server: counts requests, can hold them or answer 500.
	private HttpServer relay;
	/**
	 * Counted on arrival, before the gate, so held requests are counted too.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Draining the permits holds each handler at acquire; releasing right after acquiring leaves
	 * the permits for the next request.
	 */
	private final Semaphore gate = new Semaphore(9);
	/**
	 * Any status other than 200 sends an empty body without asking the shop.
	 */
	private volatile int status = 200;
	/**
	 * Inserts x=1 as the first query parameter of each aspx link, so refreshed data can be told
	 * from the first load.
	 */
	private volatile boolean swap;

	@Before
	public void startRelay() throws Exception {
		String target = server.getBaseUrl();
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.setExecutor(Executors.newCachedThreadPool());
		relay.createContext("/", ex -> {
			hits.incrementAndGet();
			gate.acquireUninterruptibly();
			gate.release();
			byte[] b = status == 200 ? new URL(target + ex.getRequestURI()).openStream().readAllBytes() : new byte[0];
			if (swap) {
				b = new String(b, "UTF-8").replace("aspx?", "aspx?x=1&").getBytes("UTF-8");
			}
			// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
			// length.
			ex.sendResponseHeaders(status, b.length > 0 ? b.length : -1);
			ex.getResponseBody().write(b);
			ex.close();
		});
		relay.start();
		// Replaces the address AppTestCase set, so each request from the app passes through the
		// relay.
		app.getAppConfig().RestfulServer = "http://127.0.0.1:" + relay.getAddress().getPort();
	}

	@After
	public void stopRelay() {
		// Frees any handler still held at the gate before the relay stops.
		gate.release(9);
		relay.stop(0);
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.lvData);
	}

	private static Activity loaded() {
		Activity a = startMain();
		// Six children are two header rows plus four product rows, read below as children 2 to 5.
		waitFor(() -> list(a).getChildCount() == 6);
		return a;
	}

	private static ViewGroup header(ListView lv) {
		// Position 0 is the pull header; its top padding is negative while closed and 0 while
		// fully open.
		return (ViewGroup) ((HeaderViewListAdapter) lv.getAdapter()).getView(0, null, lv);
	}

	private static boolean closed(ListView lv) {
		return header(lv).getPaddingTop() < 0;
	}

	/**
	 * Down at y 5, ten moves of 30 pixels over half a second, then up at y 305: a 300-pixel pull.
	 */
	private static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		for (int i = 1; i <= 10; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 5, 5 + i * 30, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 5, 305, 0));
	}

	// Runs the looper until the banner moves.
	private static void nextPage(ViewPager vp) {
		int page = vp.getCurrentItem();
		// At most 300 steps of 10 ms, so a banner that never moves ends the wait after three
		// seconds of looper time.
		for (int i = 0; i < 300 && vp.getCurrentItem() == page; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void assertDots(Activity a, int current) {
		ViewGroup dots = a.findViewById(R.id.dots_llView);
		assertEquals(4, dots.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(i == current ? R.drawable.point_highlight : R.drawable.point_normal,
					shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
	}

	private static void assertOpens(View v, String url) {
		assertTrue(v.performClick());
		assertEquals(url, started(WebViewActivity.class).getStringExtra("webUrl"));
	}

	@Test
	public void loadsBannerNavigationAndProductsTwoToARow() {
		// Without permits the first request is held, so the loading view can be checked during the
		// wait.
		gate.drainPermits();
		Activity a = startMain();
		View loading = a.findViewById(R.id.lyLoading);
		waitFor(() -> hits.get() == 1 && list(a).getChildCount() == 2);
		assertEquals(View.VISIBLE, loading.getVisibility());
		gate.release(9);
		waitFor(() -> list(a).getChildCount() == 6);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertEquals(4, ((ViewPager) a.findViewById(R.id.ads_vpView)).getAdapter().getCount());
		assertDots(a, 0);
		assertEquals("客服热线", text(list(a), R.id.homeNavgateTextView4));
		View first = list(a).getChildAt(2), last = list(a).getChildAt(5);
		assertEquals("碎花雪纺连衣裙", text(first, R.id.tvLeftTitle));
		assertTrue(text(first, R.id.tvLeftPrice).endsWith("159.00"));
		assertEquals("iPhone 硅胶保护壳", text(first, R.id.tvRightTitle));
		View img = first.findViewById(R.id.imgLeftAvatar);
		assertTrue(img.getWidth() > 0 && img.getWidth() == img.getHeight());
		assertEquals("牛皮纸笔记本", text(last, R.id.tvLeftTitle));
		// Seven products fill four rows, and the last right half is invisible but keeps its space.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.ly_right).getVisibility());
	}

	@Test
	public void bannerAdvancesEveryTwoSecondsAndWraps() {
		ActivityController<MainActivity> c = start(MainActivity.class, null);
		Activity a = c.get();
		waitFor(() -> list(a).getChildCount() == 6);
		ViewPager vp = a.findViewById(R.id.ads_vpView);
		nextPage(vp);
		assertEquals(1, vp.getCurrentItem());
		assertDots(a, 1);
		// None for 1.9 s after a move (the pager may show a move some ms after it was made),
		// then one within the next period; a pause and resume between keeps one chain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(1, vp.getCurrentItem());
		nextPage(vp);
		assertEquals(2, vp.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(2, vp.getCurrentItem());
		nextPage(vp);
		nextPage(vp);
		// From page 2, two more moves reach page 3 and then wrap to 0.
		assertEquals(0, vp.getCurrentItem());
		assertDots(a, 0);
	}

	@Test
	public void answerBeforeFirstLayoutStillGetsDots() {
		// Without visible() no layout runs before the answer arrives; the dots must still appear
		// once the activity is shown.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start()
				.postCreate(null).resume().postResume();
		Activity a = c.get();
		waitFor(() -> a.findViewById(R.id.lyLoading).getVisibility() == View.INVISIBLE);
		c.visible();
		waitFor(() -> list(a).getChildCount() == 6);
		assertDots(a, 0);
	}

	@Test
	public void refreshedAdsReachLivePages() {
		Activity a = loaded();
		ViewGroup vp = a.findViewById(R.id.ads_vpView);
		swap = true;
		pull(list(a));
		// Two hits are the first load and the refresh.
		waitFor(() -> hits.get() == 2 && closed(list(a)));
		for (int i = 0; i < vp.getChildCount(); i++) {
			assertTrue(vp.getChildAt(i).getTag().toString().contains("x=1"));
		}
	}

	@Test
	public void pullRefreshesOneRequestAtATime() {
		gate.drainPermits();
		Activity a = startMain();
		ListView lv = list(a);
		waitFor(() -> hits.get() == 1 && lv.getChildCount() == 2);
		// This pull sends no second request, so the count stays at one after the load.
		pull(lv); // while the first load runs
		gate.release(9);
		waitFor(() -> lv.getChildCount() == 6 && closed(lv));
		assertEquals(1, hits.get());
		gate.drainPermits();
		pull(lv);
		// The header stays fully open while the refresh request is held.
		assertEquals(0, header(lv).getPaddingTop());
		waitFor(() -> hits.get() == 2);
		// A pull during the refresh adds no request.
		pull(lv);
		gate.release(9);
		waitFor(() -> closed(lv));
		assertEquals(2, hits.get());
	}

	@Test
	public void httpLinksOpenWebView() {
		Activity a = loaded();
		String base = server.getBaseUrl() + "/AppShop/";
		assertOpens(list(a).getChildAt(2).findViewById(R.id.ly_right), base + "ProductDetails.aspx?productId=7");
		assertOpens(((ViewGroup) a.findViewById(R.id.ads_vpView)).getChildAt(0),
				base + "ProductDetails.aspx?productId=3");
		assertOpens(a.findViewById(R.id.homeNavgateImageView1), base + "ProductList.aspx?sortBy=AddedDate");
		assertOpens(a.findViewById(R.id.homeADImageView7), base + "Topics.aspx?topicId=7");
	}

	@Test
	public void telLinkAsksThenCalls() {
		Activity a = loaded();
		assertTrue(a.findViewById(R.id.homeNavgateImageView4).performClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_title_dial), shadowOf(dialog).getTitle());
		assertEquals("4008001234", shadowOf(dialog).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Nothing starts until the positive button is clicked, which starts ACTION_CALL with the
		// number.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
	}

	@Test
	public void searchButtonOpensSearchHistory() {
		Activity a = loaded();
		assertTrue(a.findViewById(R.id.searchButton).performClick());
		started(SearchHistoryActivity.class);
	}

	@Test
	public void failedRequestShowsMessageAndCloses() {
		status = 500;
		Activity a = startMain();
		ListView lv = list(a);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("500 Internal Server Error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lyLoading).getVisibility());
		pull(lv);
		// The pull opens the header and sends a request that also fails; the header closes with
		// the second toast.
		assertFalse(closed(lv));
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(closed(lv));
	}
}
