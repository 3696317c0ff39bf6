/*
 * Implements pull-to-refresh. A text header above the first row is hidden with negative top
 * padding and revealed as the finger drags down. onTouchEvent moves a state from DONE through PULL
 * and RELEASE to REFRESHING. The owner must keep firstItemIndex current, because a pull starts
 * only when it is 0. The owner must also call onRefreshComplete() after onRefresh() to hide the
 * header and accept pulls again.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavio.ysc.xionghaidao.R;

/**
 * A ListView that refreshes when pulled down at its top. The pull header is a list header, so
 * item ids stay the adapter's positions and the header's id is -1.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * While the state is REFRESHING, touches skip the pull logic and go straight to the ListView.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;
	/** The header follows the finger at this fraction of the pull. */
	private static final float RATIO = 0.5f;

	private final LinearLayout header;
	private final TextView headerView;
	/**
	 * 50 dp converted to pixels and truncated; for example, 157 at density 3.15.
	 */
	private final int headerHeight;
	private OnRefreshListener refreshListener;
	private int firstItemIndex;
	private int state = STATE_DONE;
	/**
	 * -1 means no pull start point has been recorded for the current gesture.
	 */
	private float startY = -1;

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setHeight(headerHeight);
		headerView.setText(R.string.xlistview_header_hint_normal);
		header = new LinearLayout(context);
		header.addView(headerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		// Added as a non-selectable header with no data object.
		addHeaderView(header, null, false);
		// A padding of minus the height pushes the header fully out of view.
		setHeaderPadding(-headerHeight);
	}

	private void setHeaderPadding(int top) {
		header.setPadding(0, top, 0, 0);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * Nothing in this class updates the value from scrolling, so the owner has to call this.
	 */
	public void setFirstItemIndex(int index) {
		firstItemIndex = index;
	}

	/**
	 * Returns to the hidden, idle header and allows the next pull.
	 */
	public void onRefreshComplete() {
		state = STATE_DONE;
		headerView.setText(R.string.xlistview_header_hint_normal);
		setHeaderPadding(-headerHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch that starts away from the top records no start point.
				startY = firstItemIndex == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// If the list reaches the top during a move, the pull starts from that point.
				if (startY < 0 && firstItemIndex == 0) {
					startY = ev.getY();
				}
				// The pull is half the finger travel. With a 100 px header, a 150 px drag gives
				// 75, which is PULL, and a 200 px drag gives 100, which is RELEASE.
				int pull = startY < 0 ? 0 : (int) ((ev.getY() - startY) * RATIO);
				// An upward move, or a move with no start point, leaves the state and header as
				// they were.
				if (pull > 0) {
					state = pull >= headerHeight ? STATE_RELEASE : STATE_PULL;
					headerView.setText(state == STATE_RELEASE ? R.string.xlistview_header_hint_ready
							: R.string.xlistview_header_hint_normal);
					// Top padding rises from -headerHeight to 0 at the threshold and goes positive
					// beyond it, stretching the header down.
					setHeaderPadding(pull - headerHeight);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// Without a listener, a release simply collapses the header.
				if (state == STATE_RELEASE && refreshListener != null) {
					state = STATE_REFRESHING;
					headerView.setText(R.string.xlistview_header_hint_loading);
					setHeaderPadding(0);
					// onRefresh runs on the UI thread, inside this touch event.
					refreshListener.onRefresh();
				} else if (state != STATE_DONE) {
					onRefreshComplete();
				}
				break;
			}
		}
		// Every event still reaches the ListView, so scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(ev);
	}
}
