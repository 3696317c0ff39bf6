/*
 * Fills the about screen from the AppConfig loaded by HiApplication. The version and release date
 * are prefixed with their string labels, and the back image finishes the activity.
 */
package com.evtavio.mobile.ui.activities.more;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtavio.mobile.entities.AppConfig;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.ysc.xionghaidao.R;

/**
 * The app's name, version and release date, from the settings.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initViews() {
		findViewById(R.id.imgBack).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// app is set in BaseActivity.onCreate before setContentView calls initData, so it is
		// available here.
		AppConfig config = app.getAppConfig();
		((TextView) findViewById(R.id.tvAppName)).setText(config.AppName);
		((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.about_version)
				+ config.AppVersion);
		((TextView) findViewById(R.id.tvReleaseDate)).setText(getString(R.string.about_release_date)
				+ config.ReleaseDate);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imgBack) {
			finish();
		}
	}
}
