/*
 * Base for fragments. It caches the application and the host context when attached, and gives
 * subclasses an onShow hook, progress hooks and a toast helper.
 */
package com.evtavio.mobile.ui.comm;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;

public abstract class BaseFragMent extends Fragment {

	protected HiApplication app;
	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// app and mContext are null until attachment, so showToast must not run before it.
		app = (HiApplication) activity.getApplication();
		mContext = activity;
	}

	/**
	 * Called when MainActivity shows this tab again.
	 */
	public void onShow() {
	}

	/**
	 * Does nothing unless a subclass overrides it; closeProgressDlg is the same.
	 */
	protected void showProgressDlg() {
	}

	protected void closeProgressDlg() {
	}

	protected void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
}
