/*
 * Robolectric tests for the category tab, the sub-category screen, search history and product
 * search results, run against the shop server that AppTestCase starts. The helpers open each
 * screen and wait for its rows, drag lists with synthetic touch events, and click entries to read
 * the activity they start. They also ask the server directly for the names it should list, so each
 * test compares what the app shows with the server's own answer. Ageing the cache files lets a
 * test move cached answers into the past.
 */
package com.evtavio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.*;
import com.evtavio.mobile.ui.activities.*;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.ysc.xionghaidao.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.*;

/**
 * A screen 2000 dp tall lets the lists lay out all the rows the child counts below wait for.
 */
@Config(qualifiers = "w320dp-h2000dp")
public class CatalogTest extends AppTestCase {

	// The list of the categories tab of a new MainActivity.
	private static ListView categories() {
		MainActivity a = startMain();
		a.findViewById(R.id.index_nav_btn_02).performClick();
		waitFor(() -> a.findViewById(R.id.imgSearch) != null);
		// Going up from the search icon picks this tab's lvData; a lookup by id on the activity
		// could find another list with the same id first.
		return ((View) a.findViewById(R.id.imgSearch).getParent().getParent()).findViewById(R.id.lvData);
	}

	private static ListView listed() {
		ListView lv = categories();
		// Seven children are the pull header plus six category rows, which the first test reads as
		// children 1 to 6.
		waitFor(() -> lv.getChildCount() == 7);
		return lv;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(ListView lv, int i) {
		return text(lv.getChildAt(i), android.R.id.text1);
	}

	private static void drag(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, from, 0));
		for (int i = 1; i <= 20; i++) {
			// Twenty evenly spaced moves over one second, e.g. 15 pixels each from 5 to 305; a
			// last still move 300 ms later comes before the up.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 5, from + (to - from) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_MOVE, 5, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, to, 0));
	}

	// Clicks an entry; answers the activity it started.
	private static Intent tap(ListView lv, int i) {
		// The child index is the adapter position minus the first visible position, because only
		// on-screen rows are children; header rows count in the position.
		lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getItemIdAtPosition(i));
		// Reads the list's own activity, so a tap that starts nothing answers null.
		return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
	}

	private static Intent assertStarts(Class<?> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static List<String> shown(ListView lv) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			// Only product rows have lyLeft, so header and footer rows are skipped; each row adds
			// its left product and its right one only while that is visible.
			if (row.findViewById(R.id.lyLeft) != null) {
				names.add(text(row, R.id.tvTitleLeft));
				if (row.findViewById(R.id.lyRight).getVisibility() == View.VISIBLE) {
					names.add(text(row, R.id.tvTitleRight));
				}
			}
		}
		return names;
	}

	// The product names the server answers for the form.
	private List<String> products(String form) throws Exception {
		List<String> names = new ArrayList<>();
		for (ProductVo p : DataParser.getProducts(post("getProducts", form)).Data) {
			names.add(p.Name);
		}
		return names;
	}

	private static ListView results(String extra, String value, int rows) {
		ListView lv = start(SearchProductActivity.class, new Intent().putExtra(extra, value)).get()
				.findViewById(R.id.gvData);
		// Adding 2 counts the header and footer; waiting on both the adapter count and the
		// children also makes sure the rows are laid out.
		waitFor(() -> lv.getAdapter().getCount() == rows + 2 && lv.getChildCount() == rows + 2);
		return lv;
	}

	private static Activity search(String keyword) {
		Activity a = start(SearchHistoryActivity.class, null).get();
		((TextView) a.findViewById(R.id.etSearch)).setText(keyword);
		a.findViewById(R.id.btnSearch).performClick();
		return a;
	}

	private static ListView history() {
		ListView lv = start(SearchHistoryActivity.class, null).get().findViewById(R.id.lvHistory);
		// Two children are the two keywords remembered by the history test.
		waitFor(() -> lv.getChildCount() == 2);
		return lv;
	}

	private void age(long ms) {
		for (File f : app.getCacheDir().listFiles()) {
			// Each file directly in the cache directory gets a modification time ms in the past,
			// which the two-hour test relies on to age cached categories.
			f.setLastModified(System.currentTimeMillis() - ms);
		}
	}

	@Test
	public void categoriesListedAndOpened() throws Exception {
		ListView lv = listed();
		// Expected names and descriptions come from the server; child 0 is the header, so category
		// i is child i + 1.
		List<CategoryVo> want = DataParser.getCategories(post("getAllCategories", ""));
		for (int i = 0; i < 6; i++) {
			assertEquals(want.get(i).Name, text(lv.getChildAt(i + 1), R.id.tvTitle));
			assertEquals(want.get(i).Desc, text(lv.getChildAt(i + 1), R.id.tvDesc));
		}
		Intent sub = assertStarts(SubCategoriesActivity.class, tap(lv, 1));
		assertEquals("1", sub.getStringExtra("cid"));
		assertEquals("服装鞋帽", sub.getStringExtra("name"));
		assertEquals(3, ((List<?>) sub.getSerializableExtra("datas")).size());
		// The first category opens its sub-categories with its id, name and three children, while
		// position 4 opens results filtered by its id.
		assertEquals("4", assertStarts(SearchProductActivity.class, tap(lv, 4)).getStringExtra("search_category"));
	}

	@Test
	public void categoriesReusedForTwoHoursAndPulled() {
		listed();
		server.stop();
		// With the server stopped and the cache one minute short of two hours old, a new
		// MainActivity still lists all six categories.
		age(7200000 - 60000);
		ListView lv = listed();
		View header = ((HeaderViewListAdapter) lv.getAdapter()).getView(0, null, lv);
		drag(lv, 5, 305);
		// A 300-pixel drag opens the header fully while a reload runs; with the server down that
		// reload fails and the header closes.
		assertEquals(0, header.getPaddingTop());
		waitFor(() -> header.getPaddingTop() < 0);
		age(7200000 + 60000);
		ListView later = categories();
		View loading = ((View) later.getParent()).findViewById(R.id.lyLoading);
		waitFor(() -> loading.getVisibility() != View.VISIBLE);
		// One minute past two hours the cache no longer serves, so once loading ends only the
		// header row is left.
		assertEquals(1, later.getCount());
	}

	@Test
	public void subCategoriesOfferWholeCategoryAndChildren() throws Exception {
		Activity a = start(SubCategoriesActivity.class, tap(listed(), 1)).get();
		ListView lv = a.findViewById(R.id.lvData);
		waitFor(() -> lv.getChildCount() == 4);
		assertEquals("服装鞋帽", text(lv.getRootView(), R.id.titleTextView));
		assertEquals("全部服装鞋帽", text(lv, 0));
		assertEquals("1", tap(lv, 0).getStringExtra("search_category"));
		// Row 0 searches the parent's id 1, and row 2 searches its own child id 12.
		assertEquals("12", tap(lv, 2).getStringExtra("search_category"));
		a.findViewById(R.id.imgBack).performClick();
		assertTrue(a.isFinishing());
		// A sub-category with children of its own opens this screen again.
		ListView all = start(SubCategoriesActivity.class, new Intent().putExtra("datas",
				new ArrayList<>(DataParser.getCategories(post("getAllCategories", ""))))).get().findViewById(R.id.lvData);
		waitFor(() -> all.getChildCount() == 7);
		// Started with the whole category list, the entry at position 2 has children and opens
		// another sub-category screen with its two children.
		Intent nested = assertStarts(SubCategoriesActivity.class, tap(all, 2));
		assertEquals("2", nested.getStringExtra("cid"));
		assertEquals(2, ((List<?>) nested.getSerializableExtra("datas")).size());
	}

	@Test
	public void searchHistoryRefusesEmptyAndRemembersNewestFirst() {
		Activity a = search("  ");
		assertEquals(app.getString(R.string.search_keyword_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.imgBack).performClick();
		assertTrue(a.isFinishing());
		Intent first = shadowOf(search("鼠标")).getNextStartedActivity();
		assertEquals("鼠标", assertStarts(SearchProductActivity.class, first).getStringExtra("search_keyword"));
		search("茶");
		ListView lv = history();
		assertEquals("茶", text(lv, 0));
		assertEquals("鼠标", text(lv, 1));
		assertEquals("鼠标", tap(lv, 1).getStringExtra("search_keyword"));
		// The newest search is listed first, and choosing an older entry moves it back to the top.
		assertEquals("鼠标", text(history(), 0));
	}

	@Test
	public void resultsFilteredByKeywordOrCategoryAndLinked() throws Exception {
		assertEquals(products("cId=2"), shown(results("search_category", "2", 3)));
		ListView lv = results("search_keyword", "USB 快充", 1);
		Activity a = (Activity) lv.getContext();
		assertEquals("USB 快充", text(lv.getRootView(), R.id.keywordTextView));
		assertEquals(List.of("USB 快充数据线"), shown(lv));
		// The footer is the third child, after the header and the single row.
		assertEquals("", text(lv.getChildAt(2), R.id.textview_fotter_text));
		// No refresh listener here: a released pull closes the header again.
		drag(lv, 5, 305);
		assertTrue(lv.getChildAt(0).getPaddingTop() < 0);
		assertTrue(text(lv.getChildAt(1), R.id.tvPriceLeft).endsWith("19.90"));
		assertEquals("已售 689 件", text(lv.getChildAt(1), R.id.tvCountLeft));
		View left = lv.getChildAt(1).findViewById(R.id.lyLeft);
		Object url = left.getTag();
		// The untagged click must start nothing, so started() below sees only the second click.
		left.setTag(null); // a product without Url
		left.performClick();
		left.setTag(url);
		left.performClick();
		Intent web = started(WebViewActivity.class);
		assertEquals(server.getBaseUrl() + "/AppShop/ProductDetails.aspx?productId=8", web.getStringExtra("webUrl"));
		a.findViewById(R.id.searchHistoryLayout).performClick();
		started(SearchHistoryActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void scrollingToTheEndLoadsPagesUntilTotal() {
		// Five rows at first; the adapter counts of 12 and 14 below include the header and footer.
		ListView lv = results("none", null, 5);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		String base = app.getAppConfig().RestfulServer;
		// Loopback port 1 makes the next-page request fail, and the failure's exception text is
		// toasted.
		app.getAppConfig().RestfulServer = "http://127.0.0.1:1";
		drag(lv, 300, 100);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("java.net."));
		app.getAppConfig().RestfulServer = base;
		drag(lv, 300, 100);
		// The load-next toast appears as soon as the drag reaches the end, before the answer.
		assertEquals(app.getString(R.string.data_load_next), ShadowToast.getTextOfLatestToast());
		waitFor(() -> lv.getAdapter().getCount() == 12);
		// Dragging to y -3000 scrolls well past the end to reach the newest last row.
		drag(lv, 300, -3000);
		waitFor(() -> lv.getAdapter().getCount() == 14);
		drag(lv, 300, -3000);
		// With all results in, reaching the end loads nothing more and toasts the complete
		// message.
		assertEquals(app.getString(R.string.data_load_complate), ShadowToast.getTextOfLatestToast());
		assertEquals("中性笔 12 支装", shown(lv).get(shown(lv).size() - 1));
	}

	@Test
	public void sortHeadersFirstDescendingThenAscending() throws Exception {
		ListView lv = results("none", null, 5);
		int[] ids = { R.id.tvOrderPrice, R.id.tvOrderTime, R.id.tvOrderSales, R.id.tvOrderViews };
		String[] by = { "SalePrice", "AddedDate", "ShowSaleCounts", "VistiCounts" };
		for (int h = 0; h < 8; h++) {
			// Headers take two clicks each in the order price, time, sales, views; price's first
			// click is ascending and the others' first is descending, e.g. h = 1 gives price
			// descending and h = 3 gives time ascending.
			boolean asc = (h < 2) == (h % 2 == 0); // price starts ascending
			lv.getRootView().findViewById(ids[h / 2]).performClick();
			List<String> want = products("sortBy=" + by[h / 2] + "&sortOrder=" + (asc ? "asc" : "desc"));
			waitFor(() -> shown(lv).equals(want));
			for (int id : ids) {
				TextView tv = lv.getRootView().findViewById(id);
				boolean on = id == ids[h / 2];
				// Only the clicked header shows the arrow for its order and the highlight colour;
				// the other three show none_arrow.
				assertEquals(on ? asc ? R.drawable.up_arrow : R.drawable.down_arrow : R.drawable.none_arrow,
						shadowOf(tv.getCompoundDrawables()[2]).getCreatedFromResId());
				assertEquals(on ? 0xFFFF5E34 : 0xFF787878, tv.getCurrentTextColor());
			}
		}
	}
}
