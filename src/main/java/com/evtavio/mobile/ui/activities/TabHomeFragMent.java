package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.AdVo;
import com.evtavio.mobile.entities.HomeTopicVo;
import com.evtavio.mobile.entities.NavigateVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.utils.ViewUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.MyViewPager;
import com.evtavio.mobile.widgets.ScaleImageView;
import com.evtavio.ysc.xionghaidao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class TabHomeFragMent extends BaseFragMent {
	public static final int REQUEST_HOME_AD = 100;
	/**
	 * Request code passed to http.get and matched in OnSuccess; only this code makes the listener
	 * parse the response.
	 */
	public static final int REQUEST_HOME_DATA = 101;
	/**
	 * Backing data for both adapters. They are created once in onCreate and refilled in place, so
	 * the adapters keep reading the same list objects.
	 */
	private List<AdVo> ads;
	private List<NavigateVo> navigates;
	private List<HomeTopicVo> topics;
	private List<ProductVo> datas;

	/**
	 * Set true right after each getData call and cleared by each HttpUtil callback, so a pull to
	 * refresh during a request does not start a second one.
	 */
	private boolean isLoading = false;
	private HttpUtil http;

	private View lyLoading;
	private AnimationDrawable loadingAnim;
	private MyListView lvData;
	private ListViewAdapter listAdapter;

	/**
	 * Drives the banner auto-scroll: message 1 moves the pager one page and posts itself again
	 * 2000 ms later, so one message keeps the chain alive until onStop removes it. It uses the
	 * looper of the thread that builds the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// vpAds stays null until the list builds its header row; until then each tick only
				// reschedules.
				if (vpAds != null) {
					int totalcount = ads.size();
					int currentItem = vpAds.getCurrentItem();
					// Wraps from the last page to the first: with 3 ads, page 2 gives item 3,
					// which equals the count and becomes 0.
					int item = currentItem + 1;
					if (item == totalcount) {
						item = 0;
					}
					if (totalcount > 0) {
						vpAds.setCurrentItem(item, true);
					}
				}
				// Posted again even when nothing moved, so the loop continues until
				// removeMessages(1).
				mHandler.sendEmptyMessageDelayed(1, 2000L);
				break;
			}
		}

	};

	/**
	 * Assigned in ListViewAdapter.getView when row 0 is first inflated; null before that.
	 */
	private ViewPager vpAds = null;
	/**
	 * Sized in onCreate as 4, 4 and 7. getView fills them from the header row and binds no more
	 * items than these sizes.
	 */
	private ImageView[] homeNavigateImageViews;
	private TextView[] homeNavigateTextViews;
	private ImageView[] homeAdImageViews;
	private ViewPagerAdapter vpAdapter;
	/**
	 * screenWidth is the display width in pixels. colWidth uses integer division: a 720 px screen
	 * gives (720 - 20) / 3 = 233.
	 */
	private int screenWidth, colWidth;
	private ImageLoader imgageLoader;

	/**
	 * Uses the overlay inside the layout instead of a dialog. It expects lyLoading and loadingAnim
	 * from onCreateView, so it cannot run before that.
	 */
	@Override
	protected synchronized void showProgressDlg() {
		lyLoading.setVisibility(View.VISIBLE);
		loadingAnim.start();
	}

	/**
	 * Called from each HttpUtil callback. INVISIBLE hides the overlay but keeps its space in the
	 * layout.
	 */
	@Override
	protected synchronized void closeProgressDlg() {
		loadingAnim.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Allocates the view arrays, lists and HTTP client before super.onCreate. Both the screen
	 * width and the application context come from the host activity, so it must already be
	 * attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.homeNavigateImageViews = new ImageView[4];
		this.homeNavigateTextViews = new TextView[4];
		this.homeAdImageViews = new ImageView[7];
		this.screenWidth = AppUtils.getScreenWidth(this.getActivity()).x;
		this.colWidth = (this.screenWidth - 20) / 3;
		this.ads = new ArrayList<AdVo>();
		this.navigates = new ArrayList<NavigateVo>();
		this.topics = new ArrayList<HomeTopicVo>();
		this.datas = new ArrayList<ProductVo>();
		this.imgageLoader = ImageLoader.getInstance();

		// The listener receives the request code. Only REQUEST_HOME_DATA is parsed; any other code
		// just ends the loading state.
		this.http = new HttpUtil(this.getActivity().getApplicationContext(),
				new HttpUtil.HttpEventListener() {

					@Override
					public void OnSuccess(int RequestCode, String data) {
						switch (RequestCode) {
						case REQUEST_HOME_DATA:
							// All four lists are parsed from the same response string. If a parser
							// throws partway, the lists handled before it keep their new contents
							// and the list adapter is not notified.
							try {
								if (ads != null) {
									ads.clear();
								}
								ads.addAll(DataParser.getHomeAds(data));
								// Dots are rebuilt from the new ad count before the pager is told,
								// so indicators match pages. initDots does nothing while the
								// header row is not built.
								initDots();
								vpAdapter.notifyDataSetChanged();
								// Going back to page 0 matches initDots, which highlights the
								// first dot.
								if (ads.size() > 0 && vpAds != null) {
									vpAds.setCurrentItem(0);
								}
								if (navigates.size() > 0) {
									navigates.clear();
								}
								navigates.addAll(DataParser
										.getHomeNavigate(data));
								if (topics.size() > 0) {
									topics.clear();
								}
								topics.addAll(DataParser.getHomeTopic(data));
								if (datas != null) {
									datas.clear();
								}
								datas.addAll(DataParser.getHomeItems(data));
								listAdapter.notifyDataSetChanged();
							} catch (HiDataException ex1) {
								Toast.makeText(getActivity(), ex1.Message,
										Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(getActivity(),
										R.string.data_parser_error,
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							break;
						}
						// Runs for any request code and after either catch, so the refresh spinner
						// and overlay end once the answer is handled.
						isLoading = false;
						lvData.onRefreshComplete();
						closeProgressDlg();
					}

					@Override
					public void OnTimeOut(int RequestCode) {
						isLoading = false;
						lvData.onRefreshComplete();
						closeProgressDlg();
					}

					@Override
					public void OnError(int RequestCode, int ErrorCode,
							String ErrorMsg) {
						Toast.makeText(mContext, ErrorMsg, Toast.LENGTH_LONG)
								.show();
						isLoading = false;
						lvData.onRefreshComplete();
						closeProgressDlg();
					}
				});
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, wires the list and its pull to refresh, then shows the overlay and
	 * starts the first load. The header row and its pager are created later, when the list first
	 * asks for row 0.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_home, container, false);
		lyLoading = v.findViewById(R.id.lyLoading);
		// loadingAnim is taken only when the overlay exists, but showProgressDlg and
		// closeProgressDlg use both without checks.
		if (lyLoading != null) {
			loadingAnim = (AnimationDrawable) ((ImageView) lyLoading
					.findViewById(R.id.imgLoading)).getBackground();
		}

		// Both adapters exist before the list asks for any row; building row 0 attaches vpAdapter
		// to the pager.
		vpAdapter = new ViewPagerAdapter();
		listAdapter = new ListViewAdapter();
		lvData = (MyListView) v.findViewById(R.id.lvData);
		lvData.setAdapter(listAdapter);
		lvData.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignores refreshes while a request is outstanding; the HttpUtil callbacks clear
				// the flag.
				if (!isLoading) {
					getData();
					isLoading = true;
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
				lvData.setFirstItemIndex(firstVisibleItem);
			}
		});
		// Only this first load shows the overlay. Refresh loads do not call showProgressDlg,
		// though each callback still closes it.
		showProgressDlg();
		getData();
		isLoading = true;
		return v;
	}

	/**
	 * Builds the endpoint from the configured server base and sends a GET tagged
	 * REQUEST_HOME_DATA; results come back through the listener set in onCreate.
	 */
	private void getData() {
		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=getDefaultData";
		http.get(url, REQUEST_HOME_DATA, -1);
	}

	@Override
	public void onResume() {
		// Starts the banner auto-scroll; onStop removes the pending message to end it. A resume
		// without a stop drops the pending one first, so only one chain runs.
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessageDelayed(1, 2000L);
		super.onResume();
	}

	@Override
	public void onStop() {
		// Removing message 1 ends the loop in mHandler; onResume starts a new one.
		mHandler.removeMessages(1);
		super.onStop();
	}

	/**
	 * Dot strip from the header row. It stays null until row 0 is built, which initDots checks
	 * for.
	 */
	private LinearLayout dots_llView = null;

	/**
	 * Rebuilds one dot per ad, tagged with its index, and highlights the first. It resets
	 * currentIndex to 0 to match. Called after each data load and when the header row is built.
	 */
	private void initDots() {
		if (dots_llView == null) {
			return;
		}
		dots_llView.removeAllViews();
		for (int i = 0; i < ads.size(); i++) {
			ImageView point = new ImageView(this.getActivity());
			point.setEnabled(true);
			point.setTag(i);
			point.setImageResource(R.drawable.point_normal);
			point.setPadding(5, 0, 5, 0);
			dots_llView.addView(point);
		}
		currentIndex = 0;
		// With no ads there are no children, so no dot is highlighted.
		if (dots_llView.getChildCount() > 0) {
			ImageView dotImageView = (ImageView) dots_llView
					.getChildAt(currentIndex);
			dotImageView.setImageResource(R.drawable.point_highlight);
		}
	}

	/**
	 * Index of the highlighted dot. setCurDot keeps it in step with the pager and initDots resets
	 * it.
	 */
	private int currentIndex;

	/**
	 * Moves the highlight from currentIndex to the new page, ignoring positions outside
	 * 0..ads.size()-1 or equal to the current one. Example: with three dots, going from 0 to 2
	 * highlights child 2, sets child 0 back to normal and stores 2. The child-count checks cover a
	 * strip shorter than the ad list.
	 */
	private void setCurDot(int positon) {
		if (positon < 0 || positon > ads.size() - 1 || currentIndex == positon) {
			return;
		}
		if (dots_llView.getChildCount() > positon) {
			ImageView dotImageView = (ImageView) dots_llView
					.getChildAt(positon);
			dotImageView.setImageResource(R.drawable.point_highlight);
		}
		if (dots_llView.getChildCount() > currentIndex) {
			ImageView dotImageView = (ImageView) dots_llView
					.getChildAt(currentIndex);
			dotImageView.setImageResource(R.drawable.point_normal);
		}
		currentIndex = positon;
	}

	/**
	 * Row 0 is the header and every later row shows two products. Layout sizes are computed once
	 * from screenWidth, so the adapter must be built after onCreate.
	 */
	class ListViewAdapter extends BaseAdapter {

		private LinearLayout.LayoutParams navigaterLayoutParams;
		private RelativeLayout.LayoutParams adImageView1LayoutParams;
		private RelativeLayout.LayoutParams adImageView2LayoutParams;
		private RelativeLayout.LayoutParams adImageView3LayoutParams;
		private RelativeLayout.LayoutParams adImageView4LayoutParams;
		private RelativeLayout.LayoutParams adImageView5LayoutParams;
		private RelativeLayout.LayoutParams adImageView6LayoutParams;
		private RelativeLayout.LayoutParams adImageView7LayoutParams;
		private int imageWidth;

		public ListViewAdapter() {
			// Navigation icons are square, a quarter of the width left after 100 dp. If 100 dp is
			// 200 px on a 720 px screen, that gives (720 - 200) / 4 = 130 px.
			int w = (screenWidth - ViewUtil.dpToPx(mContext, 100.0F)) / 4;
			navigaterLayoutParams = new LinearLayout.LayoutParams(w, w);
			// Topic tiles scale from a 640 px design width. On 720 px the rate is 1.125, so tile 1
			// is 247 x 398 and tiles 2 to 5 are 234 x 198. Tiles 6 and 7 are 135 high and (720 -
			// 2) / 2 = 359 wide.
			double rate = screenWidth * 1.0 / 640;
			int w1 = (int) (220 * rate);
			int h1 = (int) (354 * rate);
			int w2 = (int) (208 * rate);
			int h2 = (int) (176 * rate);
			int w3 = (int) (screenWidth * 1.0 - 2) / 2;
			int h3 = (int) (120 * rate);
			adImageView1LayoutParams = new RelativeLayout.LayoutParams(w1, h1);
			adImageView2LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView3LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView4LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView5LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView6LayoutParams = new RelativeLayout.LayoutParams(w3, h3);
			adImageView7LayoutParams = new RelativeLayout.LayoutParams(w3, h3);
			// Tiles 2 and 4 get as their left margin the width left over after tile 1, two tile-2
			// widths and 1 px: 720 - 1 - 247 - 468 = 4 px.
			adImageView2LayoutParams.leftMargin = screenWidth - 1 - w1 - w2 * 2;
			adImageView2LayoutParams
					.addRule(RelativeLayout.RIGHT_OF, R.id.homeADImageView1);
			adImageView4LayoutParams.leftMargin = screenWidth - 1 - w1 - w2 * 2;
			// Tiles 4 and 5 sit below 2 and 3, separated by the leftover height: 398 - 2 * 198 = 2
			// px on a 720 px screen.
			adImageView4LayoutParams.topMargin = h1 - h2 * 2;
			adImageView4LayoutParams
					.addRule(RelativeLayout.RIGHT_OF, R.id.homeADImageView1);
			adImageView4LayoutParams
					.addRule(RelativeLayout.BELOW, R.id.homeADImageView2);
			adImageView3LayoutParams.leftMargin = 1;
			adImageView3LayoutParams
					.addRule(RelativeLayout.RIGHT_OF, R.id.homeADImageView2);
			adImageView5LayoutParams.leftMargin = 1;
			adImageView5LayoutParams.topMargin = h1 - h2 * 2;
			adImageView5LayoutParams
					.addRule(RelativeLayout.RIGHT_OF, R.id.homeADImageView4);
			adImageView5LayoutParams
					.addRule(RelativeLayout.BELOW, R.id.homeADImageView3);
			// Tile 7 is pushed right by what two tile-6 widths leave: 720 - 718 = 2 px.
			adImageView7LayoutParams.leftMargin = screenWidth - w3 * 2;
			adImageView7LayoutParams
					.addRule(RelativeLayout.RIGHT_OF, R.id.homeADImageView6);
			// Product pictures are square, each half of the width left after 49 dp.
			imageWidth = (screenWidth - ViewUtil.dpToPx(mContext, 49.0F)) / 2;
		}

		@Override
		public int getCount() {
			// Counts one header row plus one row per pair of products, rounding up: 5 products
			// give 2 + 1 + 1 = 4 rows. An empty list still gives the header row.
			return (datas.size() / 2 + datas.size() % 2 + 1);
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types stop the list from recycling a header view into a product row or the
			// reverse; getView relies on this when it casts the tag.
			return (position > 0 ? 1 : 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds the header once, storing its views in fragment fields, then rebinds its data on
		 * every call. Product rows keep their views in a ViewHolder1 tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder = null;
			if (convertView == null) {
				// The header's views go into fragment fields so the handler, data callback and
				// click listener can reach them. Inflating row 0 again would point those fields at
				// the new views.
				if (position == 0) {
					ViewHolder holder0 = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.ly_home_ad, null);
					vpAds = (MyViewPager) convertView
							.findViewById(R.id.ads_vpView);
					ViewGroup.LayoutParams layoutParams = vpAds
							.getLayoutParams();
					DisplayMetrics metric = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay()
							.getMetrics(metric);
					layoutParams.width = metric.widthPixels;
					// Pager height is the width divided by 2.03; a 720 px screen gives 354 px.
					layoutParams.height = (int) (metric.widthPixels / 2.03);
					vpAds.setLayoutParams(layoutParams);

					convertView.findViewById(R.id.searchButton)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),
											SearchHistoryActivity.class);
									startActivity(intent);
								}
							});
					homeNavigateImageViews[0] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView1);
					homeNavigateImageViews[1] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView2);
					homeNavigateImageViews[2] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView3);
					homeNavigateImageViews[3] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView4);
					homeNavigateImageViews[0]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateImageViews[1]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateImageViews[2]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateImageViews[3]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateTextViews[0] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView1);
					homeNavigateTextViews[1] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView2);
					homeNavigateTextViews[2] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView3);
					homeNavigateTextViews[3] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView4);

					homeAdImageViews[0] = (ImageView) convertView
							.findViewById(R.id.homeADImageView1);
					homeAdImageViews[1] = (ImageView) convertView
							.findViewById(R.id.homeADImageView2);
					homeAdImageViews[2] = (ImageView) convertView
							.findViewById(R.id.homeADImageView3);
					homeAdImageViews[3] = (ImageView) convertView
							.findViewById(R.id.homeADImageView4);
					homeAdImageViews[4] = (ImageView) convertView
							.findViewById(R.id.homeADImageView5);
					homeAdImageViews[5] = (ImageView) convertView
							.findViewById(R.id.homeADImageView6);
					homeAdImageViews[6] = (ImageView) convertView
							.findViewById(R.id.homeADImageView7);
					homeAdImageViews[0].setLayoutParams(adImageView1LayoutParams);
					homeAdImageViews[1].setLayoutParams(adImageView2LayoutParams);
					homeAdImageViews[2].setLayoutParams(adImageView3LayoutParams);
					homeAdImageViews[3].setLayoutParams(adImageView4LayoutParams);
					homeAdImageViews[4].setLayoutParams(adImageView5LayoutParams);
					homeAdImageViews[5].setLayoutParams(adImageView6LayoutParams);
					homeAdImageViews[6].setLayoutParams(adImageView7LayoutParams);
					homeNavigateImageViews[0]
							.setOnClickListener(onProductClickListener);
					homeNavigateImageViews[1]
							.setOnClickListener(onProductClickListener);
					homeNavigateImageViews[2]
							.setOnClickListener(onProductClickListener);
					homeNavigateImageViews[3]
							.setOnClickListener(onProductClickListener);
					homeAdImageViews[0].setOnClickListener(onProductClickListener);
					homeAdImageViews[1].setOnClickListener(onProductClickListener);
					homeAdImageViews[2].setOnClickListener(onProductClickListener);
					homeAdImageViews[3].setOnClickListener(onProductClickListener);
					homeAdImageViews[4].setOnClickListener(onProductClickListener);
					homeAdImageViews[5].setOnClickListener(onProductClickListener);
					homeAdImageViews[6].setOnClickListener(onProductClickListener);

					dots_llView = (LinearLayout) convertView
							.findViewById(R.id.dots_llView);
					// An answer that came before this row was built found no dots to fill.
					initDots();

					// Attaching the adapter here lets the pager show ads that loaded before the
					// header row was built.
					vpAds.setAdapter(vpAdapter);
					vpAds.setOnPageChangeListener(onPageChangeListener);
					convertView.setTag(holder0);
				} else {
					holder = new ViewHolder1();
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.ly_home_item, null);
					holder.lyLeftBox = convertView.findViewById(R.id.ly_left);
					holder.lyRightBox = convertView.findViewById(R.id.ly_right);
					holder.titleLeftTextView = (TextView) convertView
							.findViewById(R.id.tvLeftTitle);
					holder.priceLeftTextView = (TextView) convertView
							.findViewById(R.id.tvLeftPrice);
					holder.avatorLeftImageView = (ScaleImageView) convertView
							.findViewById(R.id.imgLeftAvatar);
					holder.titleRightTextView = (TextView) convertView
							.findViewById(R.id.tvRightTitle);
					holder.priceRightTextView = (TextView) convertView
							.findViewById(R.id.tvRightPrice);
					holder.avatorRightImageView = (ScaleImageView) convertView
							.findViewById(R.id.imgRightAvatar);
					holder.avatorLeftImageView.setImageWidth(imageWidth);
					holder.avatorLeftImageView.setImageHeight(imageWidth);
					holder.avatorRightImageView.setImageWidth(imageWidth);
					holder.avatorRightImageView.setImageHeight(imageWidth);
					holder.lyLeftBox.setOnClickListener(onProductClickListener);
					holder.lyRightBox
							.setOnClickListener(onProductClickListener);
					convertView.setTag(holder);
				}
			} else if (position != 0) {
				holder = (ViewHolder1) convertView.getTag();
			}
			if (position == 0) {
				// Refreshes the pager each time the header is bound, so pages rebuilt under
				// POSITION_NONE show the current ads.
				vpAdapter.notifyDataSetChanged();
				DisplayImageOptions option = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.index_nav)
						.showImageOnLoading(R.drawable.index_nav)
						.showImageOnFail(R.drawable.index_nav)
						.cacheOnDisc(true).build();
				int i = 0;
				// Binds no more items than the view arrays hold, 4 navigation items and 7 topics;
				// slots past the end of a list keep their previous image and tag.
				while (i < navigates.size() && i < 4) {
					NavigateVo item = navigates.get(i);
					imgageLoader.displayImage(item.Picture,
							homeNavigateImageViews[i], option);
					homeNavigateImageViews[i].setTag(item.Url);
					homeNavigateTextViews[i].setText(item.Name);
					i++;
				}
				// Topic images get no placeholders, only disk caching.
				option = new DisplayImageOptions.Builder().cacheOnDisc(true)
						.build();
				i = 0;
				while (i < topics.size() && i < 7) {
					HomeTopicVo topic = topics.get(i);
					imgageLoader.displayImage(topic.Picture,
							homeAdImageViews[i], option);
					homeAdImageViews[i].setTag(topic.Url);
					i++;
				}
				return convertView;
			}
			// Row r shows products 2(r-1) and 2(r-1)+1, so row 3 shows items 4 and 5.
			int pos = position - 1;
			DisplayImageOptions option = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic)
					.showImageOnLoading(R.drawable.default_pic)
					.showImageOnFail(R.drawable.default_pic).cacheOnDisc(true)
					.build();
			ProductVo product = datas.get(pos * 2);
			if (product != null) {
				holder.titleLeftTextView.setText(product.Name);
				holder.lyLeftBox.setTag(product.Url);
				holder.priceLeftTextView.setText("￥" + product.Price);

				imgageLoader.displayImage(product.getNormalPicture(),
						holder.avatorLeftImageView, option);
			}
			// With an odd count the last row has no right item. For 5 products, row 3 shows item 4
			// and sets the right box INVISIBLE, which keeps its place in the layout.
			if (datas.size() > pos * 2 + 1) {
				holder.lyRightBox.setVisibility(View.VISIBLE);
				ProductVo product1 = datas.get(pos * 2 + 1);
				holder.lyRightBox.setTag(product1.Url);
				if (product1 != null) {
					holder.titleRightTextView.setText(product1.Name);
					holder.priceRightTextView.setText("¥" + product1.Price);

					imgageLoader.displayImage(product1.getNormalPicture(),
							holder.avatorRightImageView, option);
				}
			} else {
				holder.lyRightBox.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

	protected static class ViewHolder { // Tag : 0
		MyViewPager vpAds;
	}

	/**
	 * Holds the views of one two-product row, so recycled rows skip the lookups in getView.
	 */
	protected static class ViewHolder1 { // Tag : 1
		View lyLeftBox;
		View lyRightBox;
		TextView titleLeftTextView;
		TextView titleRightTextView;
		TextView priceLeftTextView;
		TextView priceRightTextView;
		ScaleImageView avatorLeftImageView;
		ScaleImageView avatorRightImageView;
	}

	/**
	 * Shared by the navigation tiles, topic tiles, product boxes and ad pages, each of which
	 * stores a URL string as its tag. Tags starting with http open WebViewActivity with the URL in
	 * the webUrl extra. A view with no tag, an empty tag or any other prefix does nothing.
	 */
	private View.OnClickListener onProductClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				String strUrl = v.getTag().toString();
				if (strUrl != null && !strUrl.isEmpty()) {
					if (strUrl.startsWith("tel://")) {
						String phoneString = strUrl.replace("tel://", "");
						Dialog phoneDialog = new AlertDialog.Builder(
								getActivity())
								.setTitle(
										getString(R.string.dialog_title_dial))
								.setMessage(phoneString)
								.setPositiveButton(
										R.string.button_title_dial,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface unused,
													int which) {
												// The call intent is posted through mHandler, so it
												// starts after the dialog's click handler returns.
												// ACTION_CALL places the call directly and needs the
												// CALL_PHONE permission.
												mHandler.post(new Runnable() {
													public void run() {
														Intent myIntentDial = new Intent(
																Intent.ACTION_CALL,
																Uri.parse("tel:"
																		+ phoneString));
														getActivity()
																.startActivity(
																		myIntentDial);
													}
												});
											}

										})
								.setNegativeButton(R.string.button_title_cancel,
										null).create();
						// Back presses and outside taps do not dismiss it; only the two buttons
						// close it.
						phoneDialog.setCancelable(false);
						phoneDialog.show();
					} else if (strUrl.startsWith("http")) {
						Intent intent = new Intent(getActivity(),
								WebViewActivity.class);
						intent.putExtra("webUrl", strUrl);
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * Shows one page per ad. Each page's ImageView is cached in mListViews, and the image, URL tag
	 * and click listener are bound again each time a page is instantiated.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		public List<View> mListViews = new ArrayList<View>();// ImageView

		@Override
		public int getCount() {
			return ads.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView view;
			// Creates and caches a view the first time this position is requested; later requests
			// reuse the cached view.
			if (position >= mListViews.size()) {
				view = new ImageView(getActivity());
				view.setAdjustViewBounds(true);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				((ViewPager) container).addView(view);
				mListViews.add(view);
			} else {
				view = (ImageView) mListViews.get(position);
				((ViewPager) container).addView(view);
			}
			imgageLoader.displayImage(ads.get(position).Picture, view);
			DisplayImageOptions option = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic)
					.showImageOnLoading(R.drawable.default_pic)
					.showImageOnFail(R.drawable.default_pic).cacheOnDisc(true)
					.build();
			imgageLoader.displayImage(ads.get(position).Picture, view, option);
			// The tag carries the ad's URL for onProductClickListener.
			view.setTag(ads.get(position).Url);
			view.setOnClickListener(onProductClickListener);
			return view;
		}

		// Every live page is built again after a change, so it shows the current ad.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No pager state is saved or restored; pages are rebuilt from ads.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Handles only page selection and moves the dot highlight, whether a swipe or the handler's
	 * auto-scroll changed the page.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int positon) {
			setCurDot(positon);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
	};
}
