/*
 * Shows one level of the category tree, passed in through the intent extras cid, name and datas.
 * Row 0 stands for the whole category and opens the product search with its cid. Any other row
 * opens a new instance of this activity for the next level when the category has children, and
 * otherwise opens the product search for that category.
 */
package com.evtavio.mobile.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.ysc.xionghaidao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A category's sub-categories, after one entry for the whole category.
 */
public class SubCategoriesActivity extends BaseActivity {

	/**
	 * Kept as a field so the click listener can read it for row 0.
	 */
	private String cid;
	private List<CategoryVo> categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity's setContentView then runs initViews and initData, so the list is built
		// during this call.
		setContentView(R.layout.activity_sub_categories);
	}

	@Override
	protected void initViews() {
		findViewById(R.id.imgBack).setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initData() {
		cid = getIntent().getStringExtra("cid");
		String name = getIntent().getStringExtra("name");
		// The unchecked cast relies on the sender having put a List of CategoryVo under "datas".
		categories = (List<CategoryVo>) getIntent().getSerializableExtra("datas");
		// If "datas" is missing, only the whole-category row is shown.
		if (categories == null) {
			categories = new ArrayList<CategoryVo>();
		}
		((TextView) findViewById(R.id.titleTextView)).setText(name);
		List<String> names = new ArrayList<String>();
		// The all-entry shifts every list position one past its category index; for example,
		// position 2 maps to categories.get(1).
		names.add(getString(R.string.search_all) + name);
		for (CategoryVo cate : categories) {
			names.add(cate.Name);
		}
		ListView lvData = (ListView) findViewById(R.id.lvData);
		lvData.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 searches the category this screen was opened for.
				if (position == 0) {
					openProducts(cid);
					return;
				}
				CategoryVo cate = categories.get(position - 1);
				// A node with children opens another instance of this activity with its own
				// subtree, so each level adds one screen to the back stack.
				if (cate.HasChildren) {
					Intent intent = new Intent(SubCategoriesActivity.this, SubCategoriesActivity.class);
					intent.putExtra("cid", cate.Cid);
					intent.putExtra("name", cate.Name);
					// ArrayList is Serializable, which is what lets it pass through putExtra here.
					intent.putExtra("datas", cate.subCategories);
					startActivity(intent);
				} else {
					openProducts(cate.Cid);
				}
			}
		});
	}

	private void openProducts(String categoryId) {
		Intent intent = new Intent(this, SearchProductActivity.class);
		intent.putExtra(SearchProductActivity.INTENT_PARAM_CATEGORY, categoryId);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imgBack) {
			finish();
		}
	}
}
