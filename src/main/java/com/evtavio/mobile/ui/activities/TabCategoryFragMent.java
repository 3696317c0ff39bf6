/*
 * Shows the shop's category list in a pull-to-refresh list and sends a tap either to a
 * sub-category screen or to product search. onCreate builds the data list, the adapter and the
 * HTTP helper. onCreateView wires up the list, shows the loading overlay and calls getData, whose
 * reply arrives in the HttpEventListener callbacks. Every callback ends the refresh and hides the
 * overlay. Only OnSuccess replaces the shared categories list, which the adapter and the click
 * handlers read by position.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ScaleImageView;
import com.evtavio.ysc.xionghaidao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class TabCategoryFragMent extends BaseFragMent {

	private MyListView lvData;
	/**
	 * Shared backing list. It is refilled in OnSuccess and read by the adapter and the click
	 * handlers, and its indices equal list positions.
	 */
	private List<CategoryVo> categories;
	private ListViewAdapter adapter;
	private HttpUtil http;
	private View lyLoading;
	private AnimationDrawable loadingAnim;
	private ImageLoader imgageLoader;

	/**
	 * Needs lyLoading and loadingAnim, which are set in onCreateView. It is called before the
	 * first request and undone by closeProgressDlg in every HTTP callback.
	 */
	@Override
	protected synchronized void showProgressDlg() {
		lyLoading.setVisibility(View.VISIBLE);
		loadingAnim.start();
	}

	@Override
	protected synchronized void closeProgressDlg() {
		loadingAnim.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		imgageLoader = ImageLoader.getInstance();

		categories = new ArrayList<CategoryVo>();
		adapter = new ListViewAdapter();

		// The callbacks touch lvData, which is only set in onCreateView, so a request must not
		// finish before the view exists; getData is first called from onCreateView.
		http = new HttpUtil(getActivity(), new HttpUtil.HttpEventListener() {

			@Override
			public void OnTimeOut(int RequestCode) {
				lvData.onRefreshComplete();
				closeProgressDlg();

				Toast
						.makeText(getActivity(), R.string.request_time_out,
								Toast.LENGTH_LONG).show();
			}

			@Override
			public void OnSuccess(int RequestCode, String content) {
				// The list is cleared before parsing, so a parse failure leaves it empty: for
				// example, 12 old rows followed by a HiDataException give 0 rows after
				// notifyDataSetChanged.
				categories.clear();
				try{
					categories.addAll(DataParser.getCategories(content));
				}catch(HiDataException hie){
					Toast
					.makeText(getActivity(), hie.Message,
							Toast.LENGTH_LONG).show();
				}catch(Exception e){
					Toast.makeText(getActivity(), R.string.data_parser_error,
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				
				// Runs whether or not parsing succeeded, so neither the spinner nor the
				// pull-to-refresh state stays active after a reply.
				lvData.onRefreshComplete();
				closeProgressDlg();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				lvData.onRefreshComplete();
				closeProgressDlg();

				Toast.makeText(getActivity(), ErrorMsg, Toast.LENGTH_LONG)
						.show();
			}

		});
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.tab_category, container, false);

		((TextView) v.findViewById(R.id.titleTextView)).setText(getString(R.string.title_activity_sub_categories));

		v.findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);

		lyLoading = v.findViewById(R.id.lyLoading);
		if (lyLoading != null) {
			// The loading image's background must be an AnimationDrawable, or this cast throws.
			loadingAnim = ((AnimationDrawable) ((ImageView) lyLoading
					.findViewById(R.id.imgLoading)).getBackground());
		}
		
		lvData = (MyListView) v.findViewById(R.id.lvData);
		lvData.setAdapter(adapter);
		// Pulling down re-runs getData, which replaces the whole list on success.
		lvData.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getData();
			}
		});
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id comes from getItemId, which returns the row position, so a non-negative
				// id indexes categories directly; negative ids are ignored.
				if(id>=0){
					CategoryVo cate = categories.get((int)id);
					
					// A category with children opens SubCategoriesActivity and passes the children
					// as the datas extra; a leaf category goes straight to product search filtered
					// by its Cid.
					if(cate.HasChildren){
						Intent intent = new Intent(getActivity(),
								SubCategoriesActivity.class);
						intent.putExtra("cid", cate.Cid);
						intent.putExtra("name", cate.Name);
						intent.putExtra("datas", cate.subCategories);
						startActivity(intent);
					}else{
						Intent intent = new Intent(getActivity(),
								SearchProductActivity.class);
						intent.putExtra("search_category", cate.Cid);
						startActivity(intent);
					}
					
				}
			}
		});

		lvData.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Reports the first visible row to MyListView on every scroll event.
				lvData.setFirstItemIndex(firstVisibleItem);
			}
		});

		// The overlay is shown here for the first load only; onRefresh calls getData without it.
		showProgressDlg();
		getData();

		return v;
	}
	
	/**
	 * Reads the row index from the clicked view's Integer tag, so any view this listener is
	 * attached to must carry one; it opens product search for that category.
	 */
	private View.OnClickListener cateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int pos = (Integer) v.getTag();

			CategoryVo cate = categories.get(pos);

			Intent intent = new Intent(getActivity(),
					SearchProductActivity.class);
			intent.putExtra("search_category", cate.Cid);
			startActivity(intent);

		}
	};

	/**
	 * Needs the fragment's view to exist, because it reads the keyword from etSearch; the text is
	 * passed unchanged, even when empty.
	 */
	private void goSearch() {

		Intent intent = new Intent(getActivity(), SearchProductActivity.class);
		String keyword = ((EditText) getView().findViewById(R.id.etSearch))
				.getText().toString();
		intent.putExtra("search_keyword", keyword);
		startActivity(intent);
	}

	/**
	 * Builds the request URL from the configured RestfulServer base; the reply goes to the
	 * listener set in onCreate.
	 */
	private void getData() {

		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=getAllCategories";
		http.get(url, 100, 3600 * 2);
	}

	/**
	 * Keeps a row's child views so that a recycled row skips the findViewById lookups.
	 */
	protected static class ViewHolder {
		TextView titleTextView;
		TextView descriptionTextView;
		ScaleImageView avatarImageView;
	}

	class ListViewAdapter extends BaseAdapter {

		private DisplayImageOptions option;

		/**
		 * Each image slot shows default_pic while loading, when the URI is empty and when loading
		 * fails; loaded images are cached on disk.
		 */
		public ListViewAdapter() {

			option = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic)
					.showImageOnLoading(R.drawable.default_pic)
					.showImageOnFail(R.drawable.default_pic).cacheOnDisc(true)
					.build();
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		/**
		 * Returns null; the click handler reads categories by id instead of calling this.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * The id equals the position, which the item click handler relies on to index categories.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A new row is inflated only when there is no view to recycle; a recycled row carries
			// its ViewHolder as its tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.ly_category_list_item,
						null);

				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.descriptionTextView = (TextView) convertView
						.findViewById(R.id.tvDesc);
				holder.avatarImageView = (ScaleImageView) convertView
						.findViewById(R.id.imgPoster);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			CategoryVo cate = categories.get(position);
			// A null entry leaves a recycled row showing whatever it showed before.
			if (cate != null) {

				holder.titleTextView.setText(cate.Name);
				holder.descriptionTextView.setText(cate.Desc);
				imgageLoader.displayImage(cate.Picture, holder.avatarImageView,
						option);

			}

			return convertView;
		}

	}
}
