/*
 * Popup menu listing the four tabs for subclasses. A subclass calls showMenu with the anchor view,
 * and the chosen item's id is passed to app.goHome as the tab page.
 */
package com.evtavio.mobile.ui.comm;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evtavio.ysc.xionghaidao.R;

/**
 * Adds the "more" menu of the four tabs; a choice returns to MainActivity on that tab.
 */
public abstract class BaseActivityWithMenu extends BaseActivity {

	private static final int[] MENU_TITLES = { R.string.layout_menu_home,
			R.string.layout_menu_category, R.string.layout_menu_cart, R.string.layout_menu_profile };

	protected void showMenu(View v) {
		PopupMenu menu = new PopupMenu(this, v);
		for (int i = 0; i < MENU_TITLES.length; i++) {
			// Item id and order equal the array index, so ids 0 to 3 follow MENU_TITLES.
			menu.getMenu().add(0, i, i, MENU_TITLES[i]);
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// For example, the cart entry has id 2 and sends page 2.
				app.goHome(item.getItemId());
				return true;
			}
		});
		menu.show();
	}
}
