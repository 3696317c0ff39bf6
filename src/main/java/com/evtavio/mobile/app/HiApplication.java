/*
 * Sets up process-wide state when the app starts. It reads the bundled config.json into an
 * AppConfig, opens Preferences, starts the image loader with its default configuration and
 * registers ExitApplication for activity tracking. Activities read the config through
 * getAppConfig(). goHome() brings MainActivity back, using the instance handed in through
 * setMain() to choose the tab.
 */
package com.evtavio.mobile.app;

import android.app.Application;
import android.content.Intent;

import com.evtavio.mobile.entities.AppConfig;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class HiApplication extends Application {

	private AppConfig appConfig;
	private MainActivity main;

	@Override
	public void onCreate() {
		super.onCreate();
		try (Reader reader = new InputStreamReader(getAssets().open("config.json"),
				StandardCharsets.UTF_8)) {
			appConfig = new Gson().fromJson(reader, AppConfig.class);
		} catch (IOException e) {
			// A missing or unreadable config stops start-up, because screens such as AboutActivity
			// read getAppConfig() without a check.
			throw new IllegalStateException("config.json", e);
		}
		Preferences.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(ExitApplication.getInstance());
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public void setMain(MainActivity main) {
		this.main = main;
	}

	/**
	 * Brings MainActivity forward on tab page; it switches to the tab when it resumes.
	 */
	public void goHome(int page) {
		// Until setMain() has been called, only the intent below runs and no tab is chosen.
		if (main != null) {
			main.preChangeTabs(page);
		}
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and finishes the activities
		// above it. NEW_TASK is required because the start comes from an Application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
