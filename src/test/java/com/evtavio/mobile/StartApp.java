/*
 * Runs the app once in Robolectric with native graphics on a fixed 360 by 640 dp xhdpi screen, so
 * the drawn bitmap holds the real rendered pixels. It reuses AppTestCase's static start and
 * waitFor without extending that class, and starts and stops its own ShopServer.
 */
package com.evtavio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.ysc.xionghaidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.shop.ShopServer;

/**
 * The start run (not a test): the host's part. Starts the stub shop server, points the app at it,
 * opens the manifest's launcher activity, lets the home tab load and saves a screenshot.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start(0);
		HiApplication app = (HiApplication) RuntimeEnvironment.getApplication();
		// The server address must be set before the launcher starts, so the home tab's first
		// requests go to this server.
		app.getAppConfig().RestfulServer = server.getBaseUrl();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = AppTestCase.start(launcher, launch).get();
		ListView list = (ListView) activity.findViewById(R.id.lvData);
		// Waits until the home list has more than three rows.
		AppTestCase.waitFor(() -> list.getAdapter().getCount() > 3);
		long end = System.currentTimeMillis() + 3000;
		// Then lets a further 3000 ms of wall-clock time pass before drawing.
		AppTestCase.waitFor(() -> System.currentTimeMillis() > end);
		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size, so the whole window is captured.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written under target and saved as a PNG at quality 100; the absolute path is printed
		// below.
		File file = new File("target/home.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
		server.stop();
	}
}
