/*
 * Keeps a list of the activities reported to its lifecycle callbacks, adding each on creation and
 * removing it on destruction, so that exit() can finish every listed activity at once. The other
 * lifecycle callbacks are empty.
 */
package com.evtavio.mobile.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities, so that exit() can end them all.
 */
public class ExitApplication implements Application.ActivityLifecycleCallbacks {

	/**
	 * There is a single static instance, so the list filled through the application's registration
	 * is the same one that exit() walks.
	 */
	private static final ExitApplication instance = new ExitApplication();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ExitApplication getInstance() {
		return instance;
	}

	public void exit() {
		// Walks a copy, so the loop is not disturbed if the list changes while the activities
		// finish.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Drops the entries at once. The later onActivityDestroyed removals then find nothing, and
		// remove() simply returns false.
		activities.clear();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		activities.add(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		activities.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
