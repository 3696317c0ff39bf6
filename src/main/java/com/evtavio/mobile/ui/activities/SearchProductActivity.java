/*
 * Shows product search results as a two-column list with sortable headers and page-by-page loading
 * as the user scrolls. initViews finds the views and loading overlay that initData then uses, so
 * it must run first. initData reads the category and keyword from the launching intent, installs
 * the adapter, scroll listener and HttpUtil callbacks, and requests page one. getData builds the
 * query from the filters, page and sort; responses replace or extend the shared products list and
 * counters, and the adapter pairs two products per row. Tapping a sort header resets all headers,
 * flips the tapped one's direction and reloads from page one.
 */
package com.evtavio.mobile.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ScaleImageView;
import com.evtavio.ysc.xionghaidao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchProductActivity extends BaseActivityWithMenu {
	
	/**
	 * Request codes passed to HttpUtil and echoed back: REQUEST_LOAD_DATA replaces the list, while
	 * REQUEST_ADD_DATA appends to it and has its page step undone by loadFailed on failure.
	 */
	public static final int REQUEST_LOAD_DATA = 100;
	public static final int REQUEST_ADD_DATA = 101;
	/**
	 * Total reported by the server; scrolling stops requesting pages once iCurrentProducts reaches
	 * it.
	 */
	private int iTotalProducts = 0;
	private int iCurrentProducts = 0;
	/**
	 * Last page requested; getData raises it before each next-page request and resets it to 1 for
	 * a fresh load.
	 */
	private int iCurrentPage = 1;
	
	private HttpUtil http;
	private MyListView gvData;
	private GridViewAdapter adapter;
	private View view_listview_footer;
	private boolean isLoading = false;
	private View lyLoading;
	private AnimationDrawable loadingAnim;
	/**
	 * Side length of each square product image, set in initData as half the screen width less 12,
	 * e.g. 720 px gives 354.
	 */
	private int imgWidth;
	public static final String INTENT_PARAM_CATEGORY = "search_category";
	public static final String INTENT_PARAM_KEYWORD = "search_keyword";
	private String searchParamCateogryString;
	private String searchParamKeywordString;
	private List<ProductVo> products;
	private ImageLoader imageLoader;
	private TextView keywordTextView;
	/**
	 * Sort column code read by getData: 0 sends no sort, 1 price, 2 time added, 3 views, 4 sales.
	 */
	private int orderByType =0;
	/**
	 * Sort direction sent with orderByType, "desc" or "asc".
	 */
	private String orderByString="desc";
	
	@Override
	protected synchronized void showProgressDlg(){
		lyLoading.setVisibility(View.VISIBLE);
		loadingAnim.start();					
	}
	
	@Override
	protected synchronized void closeProgressDlg(){
		loadingAnim.stop();	
		lyLoading.setVisibility(View.INVISIBLE);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_product);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.imgBack:
				finish();
				break;
			case R.id.imgMore:
				showMenu(v);
				break;
			case R.id.searchHistoryLayout:
				goSearch();	
				break;	
			case R.id.tvOrderTime:	
			case R.id.tvOrderPrice:				
			case R.id.tvOrderSales:
			case R.id.tvOrderViews:
				order(v);
				break;
		}

	}
	
	/**
	 * Each header's tag records its next direction: absent or 0 sorts descending next, 1
	 * ascending. Tapping Time twice gives desc with a down arrow, then asc with an up arrow.
	 * Because initData tags Price with 1, the first Price tap sorts ascending.
	 */
	private void order(View v){
		Object o = v.getTag();
		int sort = 0;
		if(o != null){
			sort = (Integer) o;
		}
		// Clearing every tag means a header tapped after another one always starts again at
		// descending.
		findViewById(R.id.tvOrderPrice).setTag(0);
		findViewById(R.id.tvOrderTime).setTag(0);
		findViewById(R.id.tvOrderSales).setTag(0);
		findViewById(R.id.tvOrderViews).setTag(0);
		Drawable  icon=getResources().getDrawable(R.drawable.none_arrow);
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        ((TextView)findViewById(R.id.tvOrderPrice)).setCompoundDrawables(null,null,icon,null);
        ((TextView)findViewById(R.id.tvOrderTime)).setCompoundDrawables(null,null, icon,null);
        ((TextView)findViewById(R.id.tvOrderSales)).setCompoundDrawables(null,null, icon,null);
        ((TextView)findViewById(R.id.tvOrderViews)).setCompoundDrawables(null,null, icon,null);
        ((TextView)findViewById(R.id.tvOrderPrice)).setTextColor(Color.rgb(120, 120, 120));
        ((TextView)findViewById(R.id.tvOrderTime)).setTextColor(Color.rgb(120, 120, 120));
        ((TextView)findViewById(R.id.tvOrderSales)).setTextColor(Color.rgb(120, 120, 120));
        ((TextView)findViewById(R.id.tvOrderViews)).setTextColor(Color.rgb(120, 120, 120));

        // Stores the opposite of the direction used now, so the next tap on this header reverses
        // it.
        v.setTag(sort == 0 ? 1 : 0);  
        
        if(sort == 0){
            icon=getResources().getDrawable(R.drawable.down_arrow);
        }else{
            icon=getResources().getDrawable(R.drawable.up_arrow);
        }        
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        ((TextView)v).setCompoundDrawables(null,null,icon,null);
        ((TextView) v).setTextColor(Color.rgb(255, 94, 52));
        orderByString = sort == 0 ? "desc" : "asc";
		switch(v.getId()){
			case R.id.tvOrderTime:
				this.orderByType = 2;
				break;
			case R.id.tvOrderPrice:				
				this.orderByType = 1;
				break;
			case R.id.tvOrderSales:
				this.orderByType = 4;
				break;
			case R.id.tvOrderViews:
				this.orderByType = 3;
				break;	
		}       
		// A fresh load resets the counters and page, so the list restarts at page one in the new
		// order.
		getData(true);
		showProgressDlg();
	}
	
	/**
	 * This activity is finished, so backing out of the history screen does not return to the old
	 * results.
	 */
	private void goSearch(){
		Intent intent = new Intent(this, SearchHistoryActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.searchHistoryLayout).setOnClickListener(this);
		findViewById(R.id.imgMore).setOnClickListener(this);
		view_listview_footer=LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		gvData=(MyListView) findViewById(R.id.gvData);
		findViewById(R.id.tvOrderPrice).setOnClickListener(this);
		findViewById(R.id.tvOrderTime).setOnClickListener(this);
		findViewById(R.id.tvOrderViews).setOnClickListener(this);
		findViewById(R.id.tvOrderSales).setOnClickListener(this);
		
		keywordTextView = (TextView)findViewById(R.id.keywordTextView);
		
		lyLoading = findViewById(R.id.lyLoading);
		if(lyLoading != null){
			loadingAnim  = (AnimationDrawable) ((ImageView)lyLoading.findViewById(R.id.imgLoading)).getBackground();
		}	
	}

	@Override
	protected void initData() {
		// Two images share each row, which is where the division by 2 comes from.
		imgWidth = (screenWidth-12)/2;
		
		searchParamCateogryString = getIntent().getStringExtra(INTENT_PARAM_CATEGORY);
		searchParamKeywordString = getIntent().getStringExtra(INTENT_PARAM_KEYWORD);
		if(searchParamKeywordString != null && !searchParamKeywordString.isEmpty())
			keywordTextView.setText(searchParamKeywordString);	
		
		products = new ArrayList<ProductVo>();
		adapter = new GridViewAdapter();
		// The footer is added before setAdapter, which older Android versions require.
		gvData.addFooterView(view_listview_footer);   
		gvData.setAdapter(adapter);		
		gvData.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging is tried only when a fling or idle state is reached with the last
				// position of the list visible.
				if((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState ==  AbsListView.OnScrollListener.SCROLL_STATE_IDLE) &&
	            		gvData.getLastVisiblePosition()==gvData.getCount() - 1){
	            		// With everything loaded, the footer shows the completion text and no
	            		// request is made.
	            		if(iCurrentProducts >= iTotalProducts){
	            			 showToast(R.string.data_load_complate);	
	                         ((TextView)view_listview_footer.findViewById(R.id.textview_fotter_text)).setText(getString(R.string.data_load_complate));
	                         view_listview_footer.setVisibility(View.VISIBLE);
	            		}else{
	            			if(!isLoading){
			            		showToast(R.string.data_load_next);	                    	
			                    getData(false);
		                        ((TextView)view_listview_footer.findViewById(R.id.textview_fotter_text)).setText(getString(R.string.data_load_isloading));
		                        view_listview_footer.setVisibility(View.VISIBLE);
	            			}	
	            			// This flag blocks a second page request while one is in flight. Its
	            			// response clears it, and a failed one also takes the page number back.
	            			isLoading = true;
	            		}              
	            }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
					totalItemCount) {
					gvData.setFirstItemIndex(firstVisibleItem);	
			}
		});
		
		imageLoader = ImageLoader.getInstance();
		// Every outcome closes the overlay; failures go through loadFailed, which clears isLoading
		// and rolls back a page step.
		http = new HttpUtil(this, new HttpUtil.HttpEventListener() {
			
			@Override
			public void OnTimeOut(int RequestCode) {
				closeProgressDlg();
				loadFailed(RequestCode);
				showToast(R.string.request_time_out);			
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void OnSuccess(int RequestCode, String content) {
				Log.v("ddd", content);
				closeProgressDlg();
				try {
					ListResultVo<ProductVo> d = DataParser.getProducts(content);
					// A fresh load drops the old results; next-page responses are only appended.
					if(RequestCode == REQUEST_LOAD_DATA){
						products.clear();
					}
			        products.addAll(d.Data);	 
			        // With 25 products in pages of 10, iCurrentProducts goes 10, 20, 25, and at 25
			        // the scroll listener stops requesting.
			        iTotalProducts = d.TotalCount;
			        iCurrentProducts = iCurrentProducts + d.CurrentCount;
			        adapter.notifyDataSetChanged();
			        // Cleared only after a successful parse, so a parse failure reaches loadFailed
			        // instead.
			        isLoading = false;
				} catch (HiDataException e) {
					loadFailed(RequestCode);
					showToast(e.Message);					
				}catch(Exception e){
					loadFailed(RequestCode);
					showToast(e.getMessage());
					e.printStackTrace();
				}
			}
			
			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				closeProgressDlg();
				loadFailed(RequestCode);
				showToast(ErrorMsg);
				
			}
		});
		
		// The first load has orderByType 0, so it is unsorted.
		getData(true);
		findViewById(R.id.tvOrderPrice).setTag(1);
		showProgressDlg();	
	}
	
	/**
	 * Undoing the increment made in getData lets the next scroll retry the same page; a fresh load
	 * has no page step to undo.
	 */
	private void loadFailed(int RequestCode) {
		isLoading = false;
		if (RequestCode == REQUEST_ADD_DATA) {
			iCurrentPage--;
		}
	}

	/**
	 * Passing true requests page one and resets the counters; passing false requests the page
	 * after iCurrentPage.
	 */
	private void getData(boolean first) {
		String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=getProducts";
		if(searchParamCateogryString != null && !searchParamCateogryString.isEmpty()){
			url += "&cId=";
			url += searchParamCateogryString;
		}
		if(searchParamKeywordString != null && !searchParamKeywordString.isEmpty()){
			// The trimmed keyword is stored back, so later pages and re-sorts send the same text.
			// It is URL-encoded as UTF-8; if that throws, the URL keeps an empty keyword.
			searchParamKeywordString = searchParamKeywordString.trim();
			url += "&keyword=";
			try {
				url += URLEncoder.encode(searchParamKeywordString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The page is raised before use, so the first next-page request asks for page 2. Page size
		// is fixed at 10 for both branches.
		if(!first){
			iCurrentPage++;
			url += "&pageSize=10&pageIndex=";
			url += iCurrentPage;
		}else{
			url += "&pageSize=10&pageIndex=1";
		}
		
		// Any code other than 1 to 4, including the initial 0, adds no sort parameters.
		switch(orderByType){
			case 1:
				url += "&sortBy=SalePrice&sortOrder="; //按价格排序
				url += orderByString;
				break;
			case 2:
				url += "&sortBy=AddedDate&sortOrder="; //按时间排列
				url += orderByString;
				break;
			case 3:
				url += "&sortBy=VistiCounts&sortOrder="; //按浏览次数排列
				url += orderByString;
				break;	
			case 4:
				url += "&sortBy=ShowSaleCounts&sortOrder="; //按销售量排列
				url += orderByString;
				break;
		}

		// Counters are reset only after the URL is built, which the fresh branch allows because it
		// writes pageIndex=1 literally.
		if(first){
			iTotalProducts = 0;
			iCurrentProducts = 0;
			iCurrentPage = 1;
			http.get(url, REQUEST_LOAD_DATA, -1);
		}else{
			http.get(url, REQUEST_ADD_DATA, -1);
		}	  
	}
	
	/**
	 * Each row shows two products, so row n holds products 2n and 2n+1.
	 */
	class GridViewAdapter extends BaseAdapter {

        public GridViewAdapter() {
            super();
        }

        @Override
        public int getCount() {
        	// Rounds up so an odd last product still gets a row: 5 products give 2 + 1 = 3 rows.
        	return products.size() / 2 +  products.size() % 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder = null;
            // Views are found once per new row and cached in a ViewHolder on the row's tag. Click
            // listeners are attached only then, since each click reads the URL from the tag that
            // getView refreshes.
            if (convertView == null) {
            	holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.ly_product_grid_item, null);
                holder.lyLeftBox = convertView.findViewById(R.id.lyLeft);
                holder.titleLeft = (TextView)convertView.findViewById(R.id.tvTitleLeft);
                holder.iconLeft = (ScaleImageView)convertView.findViewById(R.id.imgPosterLeft);
                holder.iconLeft.setImageHeight(imgWidth);
                holder.iconLeft.setImageWidth(imgWidth);
                holder.priceLeft = (TextView)convertView.findViewById(R.id.tvPriceLeft);
                holder.countLeft = (TextView)convertView.findViewById(R.id.tvCountLeft);
                
                holder.lyRightBox = convertView.findViewById(R.id.lyRight);
                holder.titleRight = (TextView)convertView.findViewById(R.id.tvTitleRight);
                holder.iconRight = (ScaleImageView)convertView.findViewById(R.id.imgPosterRight);
                holder.iconRight.setImageHeight(imgWidth);
                holder.iconRight.setImageWidth(imgWidth);
                holder.priceRight = (TextView)convertView.findViewById(R.id.tvPriceRight);
                holder.countRight = (TextView)convertView.findViewById(R.id.tvCountRight);
                
                holder.lyLeftBox.setOnClickListener(onPrductClickListener);
                holder.lyRightBox.setOnClickListener(onPrductClickListener);
                
                convertView.setTag(holder);
            }else{
            	holder = (ViewHolder) convertView.getTag();
            }
            
            //显示左边内容
            ProductVo p = products.get(position * 2);
            if(p!= null){
            	holder.titleLeft.setText(p.Name);
                 holder.lyLeftBox.setTag(p.Url);
                 holder.priceLeft.setText("￥"+p.Price);
                 holder.countLeft.setText(getString(R.string.code_search_sale_msg)+p.SaleCount+getString(R.string.code_search_sale_msg1));
                 DisplayImageOptions option=new DisplayImageOptions.Builder()
 						.showImageForEmptyUri(R.drawable.default_pic)
 						.showImageOnLoading(R.drawable.default_pic)
 						.showImageOnFail(R.drawable.default_pic)
 						.cacheOnDisc(true).build();                 
                 imageLoader.displayImage(p.getNormalPicture(), holder.iconLeft, option); 
            }
            
            //显示右边内容
            if(products.size() > position * 2 + 1){
            	holder.lyRightBox.setVisibility(View.VISIBLE);
            	p = products.get(position * 2 +1);
            	 // The URL tag is set before the null check; the left side sets it only inside its
            	 // check.
            	 holder.lyRightBox.setTag(p.Url);
                 if(p!= null){
                     holder.titleRight.setText(p.Name);
                     holder.priceRight.setText("¥"+p.Price);
                     holder.countRight.setText(getString(R.string.code_search_sale_msg)+p.SaleCount+getString(R.string.code_search_sale_msg1));
                     DisplayImageOptions option=new DisplayImageOptions.Builder()
     						.showImageForEmptyUri(R.drawable.default_pic)
     						.showImageOnLoading(R.drawable.default_pic)
     						.showImageOnFail(R.drawable.default_pic)
     						.cacheOnDisc(true).build();
                     imageLoader.displayImage(p.getNormalPicture(), holder.iconRight, option); 
                 }
            }else{
            	// INVISIBLE keeps the right cell's space, so a lone left product stays at half
            	// width.
            	holder.lyRightBox.setVisibility(View.INVISIBLE);
            }   
             
            return convertView;
        }
    }
	
	/**
	 * Caches the two cells' views for one row so recycled rows skip the findViewById lookups.
	 */
	protected static class ViewHolder {
        View lyLeftBox;
        TextView titleLeft;
        ScaleImageView iconLeft;
        TextView priceLeft;
        TextView countLeft;
        
        View lyRightBox;
        TextView titleRight;
        ScaleImageView iconRight;
        TextView priceRight;
        TextView countRight;
        
    }
	
	/**
	 * Opens WebViewActivity with the product URL from the clicked cell's tag under the "webUrl"
	 * extra; a missing or empty URL does nothing.
	 */
	private View.OnClickListener onPrductClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			String strUrl = (String) view.getTag();
			if(strUrl != null && !strUrl.isEmpty()){
				Intent intent = new Intent(SearchProductActivity.this,WebViewActivity.class);
				intent.putExtra("webUrl",strUrl);
				startActivity(intent);
			}
		}
	};

}
