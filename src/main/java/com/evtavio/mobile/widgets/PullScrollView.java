/*
 * Adds pull-to-refresh to a ScrollView. The constructor builds a header holding a hint line and a
 * hidden info line. onFinishInflate moves the single inflated child into a vertical box under that
 * header, and a negative top margin keeps the header hidden above the content. onTouchEvent tracks
 * a drag that starts while the view is scrolled to the top and lowers the header by half the
 * finger's travel. On release it either enters the refreshing state and calls onRefresh, or closes
 * the header. Only onRefreshComplete clears the refreshing flag, and until it runs touches go
 * straight to the ScrollView.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evtavio.ysc.xionghaidao.R;

/**
 * A ScrollView that refreshes when pulled down at its top. Its header, with a hint and an info
 * line, is put above the one child the layout gives it.
 */
public class PullScrollView extends ScrollView {

	/**
	 * Scales finger travel to header travel: a 240-pixel drag moves the header 120 pixels.
	 */
	private static final float RATIO = 0.5f;

	private final LinearLayout header;
	private final TextView hintView;
	private final TextView infoView;
	private final int headerHeight;
	private PullScrollListener listener;
	/**
	 * Y of the touch where the pull began, or -1 while no pull is tracked.
	 */
	private float startY = -1;
	private int pull;
	private boolean refreshing;

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels, e.g. 120 at density 2; this is both the header's height and the pull
		// needed to arm a refresh.
		headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		hintView = new TextView(context);
		hintView.setText(R.string.xlistview_header_hint_normal);
		infoView = new TextView(context);
		infoView.setVisibility(View.GONE);
		header.addView(hintView);
		header.addView(infoView);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View content = getChildAt(0);
		removeAllViews();
		LinearLayout box = new LinearLayout(getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
		// A margin equal to minus the header's height lifts the header out of view until a pull
		// changes the margin.
		lp.topMargin = -headerHeight;
		box.addView(header, lp);
		if (content != null) {
			box.addView(content);
		}
		addView(box);
	}

	private void setHeaderPadding(int top) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
		lp.topMargin = top;
		header.setLayoutParams(lp);
	}

	public void setInfoVisible(int visibility) {
		infoView.setVisibility(visibility);
	}

	public void setInfo(String info) {
		infoView.setText(info);
	}

	public void setScrollPullListener(PullScrollListener listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		hintView.setText(R.string.xlistview_header_hint_normal);
		setHeaderPadding(-headerHeight);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScroll(this, l, t, oldl, oldt);
			if (t == 0) {
				listener.onTop(t);
			} else if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
				listener.onBottom(t);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!refreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getScrollY() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 && getScrollY() == 0) {
					startY = ev.getY();
				}
				pull = startY < 0 ? 0 : (int) ((ev.getY() - startY) * RATIO);
				if (pull > 0) {
					hintView.setText(pull >= headerHeight ? R.string.xlistview_header_hint_ready
							: R.string.xlistview_header_hint_normal);
					// Math.min caps the margin at 0, so a pull of 150 against a 120 header gives
					// margin 0 and the header stops fully shown.
					setHeaderPadding(Math.min(pull, headerHeight) - headerHeight);
					if (listener != null) {
						listener.outTop(pull);
					}
					// Consuming the move keeps the ScrollView from scrolling while the header is
					// being pulled.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (listener != null) {
					listener.onStop(getScrollY());
				}
				if (pull >= headerHeight) {
					refreshing = true;
					hintView.setText(R.string.xlistview_header_hint_loading);
					setHeaderPadding(0);
					if (listener != null) {
						listener.onRefresh();
					}
				} else if (pull > 0) {
					onRefreshComplete();
				}
				pull = 0;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
