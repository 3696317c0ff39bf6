/*
 * Lets the user type a keyword or pick a remembered one, then opens SearchProductActivity with it.
 * Keywords live in the search_history preferences as a single newline-joined string. search()
 * moves the chosen keyword to the front, saves the list, opens the results and finishes this
 * screen.
 */
package com.evtavio.mobile.ui.activities.products;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.evtavio.mobile.ui.activities.SearchProductActivity;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.ysc.xionghaidao.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The keyword box and the remembered keywords, newest first.
 */
public class SearchHistoryActivity extends BaseActivity {

	private static final String KEY_KEYWORDS = "keywords";
	private SharedPreferences history;
	private List<String> keywords;
	private EditText etSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_history);
	}

	@Override
	protected void initViews() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.etSearch);
	}

	@Override
	protected void initData() {
		history = getSharedPreferences("search_history", Context.MODE_PRIVATE);
		String saved = history.getString(KEY_KEYWORDS, "");
		keywords = new ArrayList<String>();
		if (!saved.isEmpty()) {
			// Splits on newline to undo the join in search(). An empty saved string is skipped,
			// because splitting it would yield one empty keyword.
			keywords.addAll(Arrays.asList(saved.split("\n")));
		}
		ListView lvHistory = (ListView) findViewById(R.id.lvHistory);
		lvHistory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				keywords));
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped keyword goes through the same path as a typed one, so it moves to the
				// front of the history.
				search(keywords.get(position));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btnSearch:
			search(etSearch.getText().toString());
			break;
		}
	}

	private void search(String keyword) {
		// Newlines become spaces because newline separates the stored keywords. For example, "
		// a\nb " becomes "a b".
		keyword = keyword.trim().replace('\n', ' ');
		if (keyword.isEmpty()) {
			showToast(R.string.search_keyword_empty);
			return;
		}
		// Removing first keeps the list free of duplicates, so searching an old keyword moves it
		// to index 0.
		keywords.remove(keyword);
		keywords.add(0, keyword);
		// commit() writes synchronously, before the results screen is started.
		history.edit().putString(KEY_KEYWORDS, TextUtils.join("\n", keywords)).commit();
		Intent intent = new Intent(this, SearchProductActivity.class);
		intent.putExtra(SearchProductActivity.INTENT_PARAM_KEYWORD, keyword);
		startActivity(intent);
		// Finishing here means Back from the results skips this screen.
		finish();
	}
}
