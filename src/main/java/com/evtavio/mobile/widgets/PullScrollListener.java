package com.evtavio.mobile.widgets;

import android.view.ViewGroup;

/**
 * Events of a PullScrollView.
 */
public interface PullScrollListener {

	/** Pulled down past the top by t pixels. */
	void outTop(int t);

	/** Pushed up past the bottom by t pixels. */
	void outBottom(int t);

	/** Scrolled to the top. */
	void onTop(int t);

	/** The finger left the view at scroll position position. */
	void onStop(int position);

	void onScroll(ViewGroup view, int l, int t, int oldl, int oldt);

	/** Pulled far enough down at the top and released. */
	void onRefresh();

	/** Scrolled to the bottom. */
	void onBottom(int t);
}
