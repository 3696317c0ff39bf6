/*
 * Base for the app's activities. onCreate fills app, mContext and screenWidth, and setContentView
 * then calls initViews() and initData(). Subclasses therefore call super.onCreate first, then set
 * their layout and do their setup in the two hooks. It also owns one lazily built progress dialog
 * and short toast helpers.
 */
package com.evtavio.mobile.ui.comm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.xionghaidao.R;

/**
 * Runs initViews() then initData() once the subclass has set its layout.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

	protected HiApplication app;
	protected Context mContext;
	protected int screenWidth;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HiApplication) getApplication();
		mContext = this;
		// getScreenWidth returns the full display size in pixels; only its x is kept.
		screenWidth = AppUtils.getScreenWidth(this).x;
	}

	@Override
	public void setContentView(int layoutResID) {
		// The hooks run on every setContentView call, so calling it twice repeats them.
		super.setContentView(layoutResID);
		initViews();
		initData();
	}

	protected void initViews() {
	}

	protected void initData() {
	}

	protected void showProgressDlg() {
		// Built once and reused. Users cannot cancel it, so each showProgressDlg needs a matching
		// closeProgressDlg.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.dialog_title_waitting));
			progressDialog.setMessage(getString(R.string.dialog_content_waitting));
			progressDialog.setCancelable(false);
		}
		// The isShowing guard means repeated calls still leave one dialog on screen.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected void closeProgressDlg() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
