package com.evtavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.widgets.HiWebView;
import com.evtavio.ysc.xionghaidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.shop.ShopServer;

/**
 * Starts the stub shop server on a loopback port and points the app's RestfulServer at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ShopServer server;
	protected HiApplication app;

	@Before
	public void startServer() {
		server = ShopServer.start(0);
		app = (HiApplication) RuntimeEnvironment.getApplication();
		app.getAppConfig().RestfulServer = server.getBaseUrl();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper, its clock going on as the real one does, until done holds, for at
	 * most ten seconds.
	 */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Brings an activity up with its window attached before it resumes, as on a device. Its first
	 * layout still waits for the looper, so an answer of the server may come before it.
	 */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible()
				.resume().postResume();
	}

	protected static MainActivity startMain() {
		return start(MainActivity.class, null).get();
	}

	/** Calls the bridge object as a page's script does, on the calling thread. */
	protected static void call(HiWebView w, String name, Object... args) {
		Object bridge = shadowOf(w).getJavascriptInterface(HiWebView.JS_NAME);
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				try {
					m.setAccessible(true);
					m.invoke(bridge, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	protected static void js(HiWebView w, String name, Object... args) {
		call(w, name, args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tab i (from 0) of MainActivity, or null before it was first shown. */
	protected static Fragment tab(MainActivity m, int i) {
		return m.getSupportFragmentManager().findFragmentByTag("page" + (i + 1));
	}

	protected static HiWebView wv(View root) {
		return (HiWebView) root.findViewById(R.id.web_wvView);
	}

	/** The activity started next, checked to be of that type. */
	protected static Intent started(Class<?> type) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Posts a form to the stub server and answers its body. */
	protected String post(String action, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl()
				+ "/AppShop/AppShopHandler.ashx?action=" + action).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Signs the trial member in, as the login screen stores it. */
	protected String signIn() throws Exception {
		String token = DataParser.getUserInfo(post("login", "userName=test&password=123456")).SessionToken;
		Preferences.setAccessToken(token);
		return token;
	}
}
