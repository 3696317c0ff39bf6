/*
 * Helpers for the signed-in check and the display size.
 */
package com.evtavio.mobile.utils;

import android.app.Activity;
import android.graphics.Point;

import com.evtavio.mobile.app.Preferences;

public class AppUtils {

	/**
	 * The guest's token: no session.
	 */
	public static final String DEFAULT_ACCESS_TOKEN = "";

	public static boolean IsValidAccessToken() {
		// Any stored token other than the guest token counts as signed in; the server is not
		// consulted.
		return !DEFAULT_ACCESS_TOKEN.equals(Preferences.getAccessToken());
	}

	/**
	 * Returns the whole display size in pixels as a Point; its x is the width.
	 */
	public static Point getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
