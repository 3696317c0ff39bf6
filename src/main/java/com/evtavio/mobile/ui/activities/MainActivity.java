/*
 * Hosts a four-tab main screen. Each bottom button goes through onClick to changeTabs, which swaps
 * the button images and shows that tab's fragment. A fragment is created and tagged on first use,
 * and after that it is only hidden and shown. currentTabIndex and preChangeIndex keep the tab
 * state between calls: preChangeTabs stores a tab that onResume later opens. initData must run
 * before changeTabs, because it fills the image and button-id arrays that changeTabs indexes. The
 * back key asks for confirmation before it exits.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.evtavio.mobile.app.ExitApplication;
import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.ysc.xionghaidao.R;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	public static final String INTENT_INIT_TAB = "init_tab";
	private BaseFragMent mFragment;
	/**
	 * Fragment tags by tab index; index i here must match tabButtons[i] and switch case i in
	 * changeTabs.
	 */
	private static final String[] TAB_TAGS = new String[] { "page1", "page2",
			"page3", "page4" };
	/**
	 * -1 means no tab is shown yet.
	 */
	private int currentTabIndex = -1;
	/**
	 * Pending tab from preChangeTabs, or -1 when none is pending; onResume uses it and then resets
	 * it.
	 */
	private int preChangeIndex = -1;
	protected ProgressDialog progressDialog;
	private int[] tabImageRes;
	private int[] tabButtons;
	/**
	 * Static, so it is shared by all instances; it is true between onResume and onPause.
	 */
	public static boolean isForeground = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initViews();
		initData();
		
	}

	protected void initViews() {
		findViewById(R.id.index_nav_btn_01).setOnClickListener(this);
		findViewById(R.id.index_nav_btn_02).setOnClickListener(this);
		findViewById(R.id.index_nav_btn_03).setOnClickListener(this);
		findViewById(R.id.index_nav_btn_04).setOnClickListener(this);
	}

	protected void initData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.dialog_title_waitting));
		progressDialog.setMessage(getString(R.string.dialog_content_waitting));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		((HiApplication) getApplication()).setMain(this);
		// Entries 0 to 3 hold the images of unselected tabs and entries 4 to 7 those of the
		// selected tab; for tab 2, changeTabs sets entry 6 when it is selected and entry 2 when it
		// is left.
		tabImageRes = new int[8];
		tabImageRes[0] = R.drawable.btn_index_01;
		tabImageRes[1] = R.drawable.btn_index_02;
		tabImageRes[2] = R.drawable.btn_index_03;
		tabImageRes[3] = R.drawable.btn_index_04;
		tabImageRes[4] = R.drawable.btn_index_01_d;
		tabImageRes[5] = R.drawable.btn_index_02_d;
		tabImageRes[6] = R.drawable.btn_index_03_d;
		tabImageRes[7] = R.drawable.btn_index_04_d;
		tabButtons = new int[4];
		tabButtons[0] = R.id.index_nav_btn_01;
		tabButtons[1] = R.id.index_nav_btn_02;
		tabButtons[2] = R.id.index_nav_btn_03;
		tabButtons[3] = R.id.index_nav_btn_04;

	}

	/**
	 * The isShowing check keeps a second call from showing the dialog again; initData must have
	 * built the dialog first.
	 */
	protected synchronized void showProgressDlg() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected synchronized void closeProgressDlg() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	@Override
	   public boolean dispatchKeyEvent(KeyEvent event) {
	      // Only the press of the back key opens the quit dialog, and returning true consumes it;
	      // all other events go to the default handling.
	      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	           AlertDialog alertDialog = new AlertDialog.Builder(this)
	                                                                .setTitle(R.string.app_name)
	                                                              .setMessage(getString(R.string.dialog_content_quit))
	                                                                .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
	                                                                    @Override
	                                                                    public void onClick(DialogInterface dialog, int which) {
	                                                                        MainActivity.this.finish();
	                                                                        ExitApplication.getInstance().exit();
	                                                                    }
	                                                         })
	                                                              .setNegativeButton(R.string.button_title_cancel, null)
	                                                                 .create();
	          //对话框不可取消
	            alertDialog.setCancelable(false);  
	            alertDialog.show();
	           
	                       return true;
	              } else {
	                         return super.dispatchKeyEvent(event);
	              }
	}
	//记录待切换的tab，在onResume时切换
	public void preChangeTabs(int index){
		preChangeIndex = index;
	}
	public void changeTabs(int index) {
		
		// The lookup comes before the index check so that a tab created earlier is reused, not
		// added again.
		mFragment = (BaseFragMent) getSupportFragmentManager()
				.findFragmentByTag(TAB_TAGS[index]);

		// Tapping the tab that is already shown does nothing.
		if (index != currentTabIndex) {
			if (currentTabIndex >= 0) {
				ImageView oldTabButton = (ImageView) findViewById(tabButtons[currentTabIndex]);
				oldTabButton.setImageResource(tabImageRes[currentTabIndex]);
				oldTabButton.invalidate();
			}
			ImageView newTabButton = (ImageView) findViewById(tabButtons[index]);
			// The offset of 4 picks the selected image; index 1 gets tabImageRes[5].
			newTabButton.setImageResource(tabImageRes[index + 4]);
			newTabButton.invalidate();
			currentTabIndex = index;
			// For an existing fragment, hide the other three, show this one and call onShow; a
			// newly added fragment does not get onShow.
			if (mFragment != null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				for (int i = 0; i < 4; i++) {
					if (i != index) {
						BaseFragMent fragment = (BaseFragMent) getSupportFragmentManager()
								.findFragmentByTag(TAB_TAGS[i]);
						if (fragment != null) {
							ft.hide(fragment);
						}
					}
				}
				ft.show(mFragment);
				ft.commit();
				mFragment.onShow();
				return;
			}
			// Reached only on a tab's first use; an index outside 0 to 3 has already failed at
			// TAB_TAGS[index].
			switch (index) {
			case 0:
				mFragment = new TabHomeFragMent();
				break;
			case 1:
				mFragment = new TabCategoryFragMent();
				break;
			case 2:
				mFragment = new TabShoppingCertFragMent();
				break;
			case 3:
				mFragment = new TabUserProfileFragMent();
				break;
			}

			if (mFragment != null) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				for (int i = 0; i < 4; i++) {
					if (i != index) {
						BaseFragMent fragment = (BaseFragMent) getSupportFragmentManager()
								.findFragmentByTag(TAB_TAGS[i]);
						if (fragment != null) {
							ft.hide(fragment);
						}
					}
				}
				// The tag lets later calls find this fragment instead of creating a new one.
				ft.add(R.id.fragments, mFragment, TAB_TAGS[index]);
				ft.commit();
			}
		}
	}
   private void goLogin(){
	
	   // An empty token opens the login screen; otherwise nothing happens.
	   String token = Preferences.getAccessToken();
       if(token.isEmpty()){
           Intent intent = new Intent(this, UserLoginActivity.class);
           startActivity(intent);
       }
	   
	   
   }
 
	@Override
	public void onClick(View v) {
		// The button ids map in order to tabs 0 to 3, matching tabButtons.
		switch (v.getId()) {
		case R.id.index_nav_btn_01:
			changeTabs(0);
			break;
		case R.id.index_nav_btn_02:
			changeTabs(1);
			break;
		case R.id.index_nav_btn_03:
			changeTabs(2);
			break;
		case R.id.index_nav_btn_04:
			changeTabs(3);
			break;

		default:
			break;
		}
	}

	public void clearWebCookies() {
		// createInstance comes first because CookieSyncManager.getInstance needs an instance; sync
		// then writes out the removal of session cookies and then all cookies.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();

		cookieManager.removeAllCookie();

		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		//如果有跳转滞留的字段，跳转到该tab页面
		if (preChangeIndex >= 0) {
			// This lets a caller choose a tab while the activity is hidden; the reset stops the
			// next resume from switching again.
			changeTabs(preChangeIndex);
			preChangeIndex = -1;
		}
		else if (currentTabIndex < 0) {
			changeTabs(0);
		}
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that later getIntent calls return it and not the launching
		// intent.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
