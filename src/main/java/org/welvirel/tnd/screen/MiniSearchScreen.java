/*
 * Lets the user pick the start or end point of a route, either by typing a keyword, tapping a
 * category tile, reusing a past keyword, or using the my-location or favorites shortcuts.
 * LoadAllViewTask reads the categories and keyword history off the UI thread, then fills the
 * category pager and the recent and full history views. Typed text runs through SuggestionFilter
 * into the suggestion RecyclerView. Submitted keywords and chosen categories go to the shared
 * MiniPOISearcher, whose async task hands the POI list back through updateUIWithData into
 * ResultAdapter. Tapping a result passes the POI to a NewRouteScreen parent and pops the back
 * stack, so setParentScreen and startPOI must be called before initAllViews.
 */
package org.welvirel.tnd.screen;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.database.HistoryDatabase;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.TrimSign;

/**
 * Mini Search Screen
 * Global Search for end and start point
 */
public class MiniSearchScreen extends Screen implements Searcher.UpdateUIListener {
	public static final String TAG = MiniSearchScreen.class.getName();
	/**
	 * Result list adapter that reads mPOIs on every call, so each replacement of mPOIs must be
	 * followed by notifyDataSetChanged.
	 */
	private ResultAdapter mAdapter;
	/**
	 * Inflater taken from the activity and kept for the pager pages, history rows and result rows
	 * built after onCreateView.
	 */
	private LayoutInflater mInflater;
	
    /**
     * Results area, always toggled opposite to mRecyclerView: visible while a search or its
     * results are shown, hidden while suggestions are listed.
     */
    private View mContainer;
    /**
     * Suggestion list backed by mFilterResult and filled by SuggestionFilter.publishResults.
     */
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mRecyclerAdapter;
    /**
     * Also used by RecyclerAdapter.onClick to map a tapped row back to its index in mFilterResult.
     */
    private LinearLayoutManager mLayoutManager;
    
	/**
	 * The point is only handed over when this is a NewRouteScreen; any other parent just sees this
	 * screen close.
	 */
	private Screen mParentScreen;

	private ListView mResultView; // listview show result 
	private View mLoadingView; // loading icon render before view
	/**
	 * Spinner shown when a search starts and hidden by updateUIWithData when the searcher reports
	 * back.
	 */
	private View mResultLoadingView;
	private SearchView mSearchView; // view to enter keyword

	/**
	 * History strings come first, followed by Category objects; RecyclerAdapter switches on each
	 * element's type.
	 */
	private Object[] mFilterResult; // filter result base on entered keywords
	private CategoryAdapter mCategoryAdapter; // used for category adapter
	private ViewPager mCategoryPageView; // render category list which used for suggestion.
	private View mMoreHistoryView; // more button to show all history view
	private View mLessHistoryView; // less button to show less history view
	private View mGroupRecentView;
	private View mGroupHistoryView;
	private View mAllHistoryView;
	
	/**
	 * Read once in initSearchView for the hint and again in setPOIForRoute, so it must be set
	 * before the views are initialised.
	 */
	private boolean mIsStartPOI = true; //whether start or end position
	private List<POI> mPOIs = null; //list result poi	
	/**
	 * One entry per pager page, built by getAllCategoryData on the background thread; null until
	 * then.
	 */
	private CategoryOnPage[] mAllPages; // raw datas for each page load
	/**
	 * Also scanned by SuggestionFilter, which runs only once the category pager has been made
	 * visible after loading.
	 */
	private Category[] mCategories; // raw datas for all categories, loaded from the category database
	
	/**
	 * Set parent screen for function callback
	 * 
	 * @param screen
	 */
	public void setParentScreen(Screen screen) {
		mParentScreen = screen;
	}

	/**
	 * Loading poi is start or end position
	 * 
	 * @param value
	 */
	public void startPOI(boolean value) {
		mIsStartPOI = value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater passed in is used only for the fragment root; the one kept here serves the
		// adapters later.
		mInflater = LayoutInflater.from(getActivity());
		return inflater.inflate(R.layout.fragment_mini_search, container, false);
	}

	@Override
	public void initAllViews() {
		// Depends on getView, so it only works after onCreateView has returned a view;
		// initRecylcerView must run before any search, which touches mRecyclerView and mContainer.
		View view = getView();
		initSearchView(view);
		initAllGroupView(view);
		initListResult(view);
		initRecylcerView(view);
	}

	/**
	 * The result list and its spinner start hidden; they appear only after a search or the
	 * favorites shortcut.
	 */
	private void initListResult(View view){
		mResultLoadingView = view.findViewById(R.id.view_loading);
		mResultView = (ListView) view.findViewById(R.id.listview_result);
		mAdapter = new ResultAdapter();
		mResultView.setAdapter(mAdapter);
		// The same adapter handles item taps, resolving the POI from mPOIs by position.
		mResultView.setOnItemClickListener(mAdapter);
		
		mResultLoadingView.setVisibility(View.GONE);
		mResultView.setVisibility(View.GONE);
	}
	
	/**
	 * Init Search view with hint base on start and end position and event on text change
	 * 
	 * @param view
	 */
	private void initSearchView(View view){
		// hint for searchview base on start or end position and search after enter keyword and click button enter from keyboard
		Resources res = getResources();
		// Defaults to the end-point hint and switches to the start-point hint when mIsStartPOI is
		// set.
		String hint = res.getString(R.string.hint_end_point);
		if (mIsStartPOI) {
			hint = res.getString(R.string.hint_start_point);
		}

		mSearchView = (SearchView) view.findViewById(R.id.searchview_main_keyword_typed);
		
		// set listener for action click on searchview
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String keyword) {
				// Trimming turns a whitespace-only submission into an empty string, which
				// searchByKeyword ignores.
				searchByKeyword(keyword.trim());
				return true;
			}

			@Override
			public boolean onQueryTextChange(String keyword) {
				// Clearing the text hides both the result list and its spinner, bringing back the
				// category and history area.
				if(keyword.isEmpty()){
					if(mResultLoadingView != null)
						mResultLoadingView.setVisibility(View.GONE);
					if(mResultView != null)
						mResultView.setVisibility(View.GONE);
					
				}
				// Suggestions are filtered only while the category pager is visible, which
				// LoadAllViewTask switches on after loading the data the filter reads.
				if (mCategoryPageView != null && mCategoryPageView.getVisibility() == View.VISIBLE) {
					// A false flag means setSearchViewQueryText is writing the text; setQuery
					// calls this listener during that write, so the change is skipped and the flag
					// restored instead of opening suggestions.
					if (mSetByUser == false) {
						mSetByUser = true;
					} else {
						if (mSuggestionFilter == null)
							mSuggestionFilter = new SuggestionFilter();
						mSuggestionFilter.filter(keyword);
					}
				}
				
				// Returning false leaves the SearchView's default handling in place.
				return false;
			}
		});
		
		// set text hint
		mSearchView.setQueryHint(hint);
		
		// set text empty
		mSearchView.setQuery("", true);
		
		// Expanded and focused so the user can type at once.
		mSearchView.setFocusable(true);
		
		// set to expand
		mSearchView.setIconified(false);
		
		mSearchView.requestFocusFromTouch();
		
		
		// back activity
		View backBtn = view.findViewById(R.id.mini_search_back);
		// When hideSoftKeyBoard returns false the screen goes back; otherwise the tap only hides
		// the keyboard.
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide keyboard
				if(!App.activity.hideSoftKeyBoard())
					App.activity.onBackPressed();
			}
		});
	}
	
	/**
	 * Init View for ALl history, historygroup,
	 * view more, view less , category view and
	 * init loading category, init data for category view
	 * 
	 * @param view
	 */
	private void initAllGroupView(View view){
		// Shown while LoadAllViewTask runs, in place of the pager and history views.
		mLoadingView = view.findViewById(R.id.view_catgory_loading);
		mAllHistoryView = view.findViewById(R.id.view_all_history);
		mCategoryPageView = (ViewPager) view.findViewById(R.id.viewpager_category);
		mCategoryAdapter = new CategoryAdapter();
		mCategoryPageView.setAdapter(mCategoryAdapter);
		// The adapter reports zero pages until mAllPages is filled, so this first notify builds
		// nothing.
		mCategoryAdapter.notifyDataSetChanged();
		
		// The recent group shows up to two keywords and the history group shows the full list; the
		// more and less buttons swap which one is visible.
		mGroupRecentView = mAllHistoryView.findViewById(R.id.viewgroup_recent_search);
		mGroupHistoryView = mAllHistoryView.findViewById(R.id.viewgroup_all_history_search);
		
		// button more
		mMoreHistoryView = view.findViewById(R.id.view_more_history);
		mMoreHistoryView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGroupRecentView.setVisibility(View.GONE );
				mGroupHistoryView.setVisibility(View.VISIBLE );
			}
		});
		
		// button less hitory
		mLessHistoryView = view.findViewById(R.id.view_less_history);
		mLessHistoryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mGroupRecentView.setVisibility(View.VISIBLE );
				mGroupHistoryView.setVisibility(View.GONE );
			}
		});
		
		initSuggestSearchView(view);
		// THREAD_POOL_EXECUTOR is AsyncTask's static pool, reached through TempTask, so loading
		// does not wait behind serially queued tasks.
		new LoadAllViewTask().executeOnExecutor(TempTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * All three shortcut views share one listener, which branches on the view id.
	 */
	private void initSuggestSearchView(View view){
		View v = view.findViewById(R.id.suggest_mylocation);
		v.setOnClickListener(mSuggestSearchClick);
		
		v = view.findViewById(R.id.suggest_favorite);
		v.setOnClickListener(mSuggestSearchClick);
		
		v = view.findViewById(R.id.suggest_personal);
		v.setOnClickListener(mSuggestSearchClick);
	}
	
	OnClickListener mSuggestSearchClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// My location comes from the main screen's map location handler; a null location shows
			// a toast and leaves the screen open.
			if(id == R.id.suggest_mylocation){
				App.activity.hideSoftKeyBoard();
				POI poi =  MainScreen.getInstance().getMapLayers().getLocationHandler().getMyLocation();
				if (poi == null) {
					App.activity.showToastOnUiThread("My location or Point doesn't exist");
					return;
				}
				App.activity.showToastOnUiThread(poi.title);
				// setPOIForRoute hands the point over and closes this screen.
				setPOIForRoute(poi);
			} else if(id == R.id.suggest_favorite){
				App.activity.hideSoftKeyBoard();
				// Favorites need a login token; with an empty token the login flow starts instead.
				if (Settings.token.isEmpty()) {
					App.activity.onLogin();
					return;
				}
				// Favorites go straight into mPOIs from POIFavoriteSearcher, without
				// MiniPOISearcher or the spinner.
				mPOIs = POIFavoriteSearcher.getInstance().getPOIs();
				mAdapter.notifyDataSetChanged();
				mResultView.invalidate();
				mResultView.setVisibility(View.VISIBLE);
				if (mHandler == null)
					mHandler = new Handler();
				
				// A single space is written as programmatic text, so no suggestions open, and it
				// is non-empty, so onQueryTextChange does not hide the favorites list that was
				// just shown.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						setSearchViewQueryText(" ");		
					}
				});
			} else if(id == R.id.suggest_personal){
				// Only the login check is made here; with a token the tap has no further effect.
				App.activity.hideSoftKeyBoard();
				if (Settings.token.isEmpty()) {
					App.activity.onLogin();
					return;
				}
			}
		}
	};
	
	/**
	 * Init Data for category
	 * Load all category from database.
	 * Group into 8 items for each page, 4 item for each row and 2 row.
	 */
	void getAllCategoryData(){

		// The 2 x 4 grid must match the array sizes in CategoryOnPage and the loop bounds in
		// CategoryAdapter.
		int numberOfRowsPerPage = 2;
		int numberOfColumnsPerRow = 4;
		int numberOfImageInOnPage = numberOfRowsPerPage * numberOfColumnsPerRow;
		
		CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());		
		// Runs on LoadAllViewTask's background thread.
		mCategories = cateDbs.getAllCategory(0, false);
		// Ceiling division: 19 categories give 19 / 8 = 2 plus 1 for the remainder of 3, so 3
		// pages; 16 give exactly 2; none gives 0 pages and an empty pager.
		int numberOfPage = mCategories.length / (numberOfImageInOnPage) + (mCategories.length % (numberOfImageInOnPage) != 0 ? 1 : 0);
		mAllPages = new CategoryOnPage[numberOfPage];
		
		// loop for allpage category
		for(int nPage = 0; nPage < numberOfPage; nPage++){
			CategoryOnPage pageData = new CategoryOnPage();
			// loop for two row
			for(int i = 0; i < numberOfRowsPerPage; i++){
				// loop for four items
				for(int j = 0; j < numberOfColumnsPerRow; j++){
					pageData.row[i][j] = null;
					// get item
					int nItem = nPage * (numberOfImageInOnPage) + (i * numberOfColumnsPerRow + j);
					
					// check to avoid out of bounds
					if(nItem < mCategories.length)
					{
						pageData.row[i][j] = mCategories[nItem];
					}
				}
			}
			mAllPages[nPage] = pageData;
		}
	}	
	
	// history keywords entered and save to database to reuse.
	String[] mHistoryDatas = null;
	/**
	 * Fills mHistoryDatas, which is read by initRecentView, initHistoryView and SuggestionFilter;
	 * the entries keep the order the database returns.
	 */
	void getAllHistroyData(){
		HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
		mHistoryDatas = dbs.queryAllKeyword();
	}
	
	/**
	 * Render 2 view which have latest history suggestion
	 * If current history is greate than 2 item then show more button
	 * Hide view more button first
	 * 
	 * @param historyView
	 * @param histories
	 */
	void initRecentView(View historyView, final String[] histories){
		// Requires at least one entry because histories[0] is read without a check;
		// LoadAllViewTask calls this only for a non-empty array.
		TextView recent1View = (TextView)historyView.findViewById(R.id.textview_recent_1);
		TextView recent2View = (TextView)historyView.findViewById(R.id.textview_recent_2);
		
		mMoreHistoryView.setVisibility(View.GONE);
		
		recent1View.setText(histories[0]);
		recent2View.setVisibility(View.GONE);
		// With 1 entry only the first line shows; with 3 or more both lines show and the more
		// button appears.
		if(histories.length > 1){
			recent2View.setText(histories[1]);
			recent2View.setVisibility(View.VISIBLE);
		}
		
		if(histories.length > 2){
			mMoreHistoryView.setVisibility(View.VISIBLE);
		}
		
		recent1View.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchByKeyword(histories[0]);				
			}
		});
		
		recent2View.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchByKeyword(histories[1]);				
			}
		});
	}
	
	/**
	 * Render all history from data into history listview
	 * 
	 * @param historyView
	 * @param histories
	 */
	void initHistoryView(View historyView,final String[] histories){
		// history linearlayout
		final ViewGroup allHistoryView = (ViewGroup)historyView.findViewById(R.id.list_all_history);
		// Old rows are removed first so repeated calls from searchByKeyword do not pile up
		// duplicates.
		allHistoryView.removeAllViews();
		
		for(int i = 0 ; i < histories.length; i++){
			final TextView title = (TextView) mInflater.inflate(R.layout.new_item_history, null);
			title.setText(histories[i]);
			// The keyword is kept in the tag so the click listener reads it from the clicked view.
			title.setTag(histories[i]);
			
			title.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String data = (String)v.getTag();
					
					searchByKeyword(data);
					
				}
			});
			if(mHandler == null)
				mHandler = new Handler();
			
			// Rows are added through the handler, so they appear in a later UI message, after the
			// removal above has already run.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					allHistoryView.addView(title);					
				}
			});
		}
	}

	/**
	 * Send poi result to parent screen and set value for start or end position
	 * and close Mini Search Screen
	 * 
	 * @param poi
	 */
	void setPOIForRoute(POI poi) {
		// Only a NewRouteScreen parent receives the point, as start or end depending on
		// mIsStartPOI.
		if (mParentScreen instanceof NewRouteScreen) {
			if (mIsStartPOI)
				((NewRouteScreen) mParentScreen).setStartPoint(poi);
			else
				((NewRouteScreen) mParentScreen).setEndPoint(poi);
			mParentScreen.updateAllViews();
		}

		// Runs for every parent type, so choosing a point always closes this screen.
		onBackPressed();
	}

	@Override
	public void updateAllViews() {	}

	@Override
	public boolean onBackPressed() {
		// Guards against the fragment having no manager when detached.
		if (getFragmentManager() != null)
			getFragmentManager().popBackStack();
		// Always reports the back event as handled.
		return true;
	}

	@Override
	public void updateUIWithData(Searcher searcher, Object data) {
		// The spinner is hidden on every callback, including the null result.
		mResultLoadingView.setVisibility(View.GONE);

		// A null result shows a toast and keeps whatever list was shown before.
		if (data == null) {
			App.activity.showToastOnUiThread("Khong tim thay");
		} else if (data instanceof List) {
			mPOIs = (List<POI>) data;
			mAdapter.notifyDataSetChanged();
			mResultView.invalidate();
			mResultView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Search poi for result by keyword, also add this keywords to history database
	 * 
	 * @param keyword
	 */
	private void searchByKeyword(final String keyword){

		// Empty keywords return before any view change, search or history write.
		if (keyword.isEmpty())
			return;
		
		// Switches from the suggestion list back to the results area.
		mRecyclerView.setVisibility(View.GONE);
		mContainer.setVisibility(View.VISIBLE);
		App.activity.hideSoftKeyBoard();
		
		if (mHandler == null)
			mHandler = new Handler();
		
		// Posting the text through setSearchViewQueryText keeps it from reopening suggestions.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setSearchViewQueryText(keyword);
			}
		});
		
		mResultLoadingView.setVisibility(View.VISIBLE);
		// getInstance resets the search type to TYPE_SEARCH_ALL, and page 0 makes search() cancel
		// any task still running; -1 is passed as the category code for keyword searches.
		MiniPOISearcher searcher = MiniPOISearcher.getInstance();
		searcher.setUpdateUIListener(this);
		searcher.setPage(0);
		searcher.searchByMyLocation(false);
		searcher.setParameter(keyword, -1);
		searcher.search();

		// Only the full history list is rebuilt here; the two recent lines keep their text until
		// LoadAllViewTask runs again.
		addKeyword(keyword);
		getAllHistroyData();
		initHistoryView(mAllHistoryView, mHistoryDatas);
	} 
	
	void addKeyword(String keyword){
		// A keyword already stored gets its time updated rather than a second row.
		long time = System.currentTimeMillis();
		HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
		if(dbs.checkKeyword(keyword)){
			dbs.update(keyword, time);
		} else {
			dbs.insert(keyword, time);
		}
	}
	
	/**
	 * Search poi for result by category
	 * 
	 * @param categoryCode
	 * @param name
	 */
	private void searchByCategory(final int categoryCode, final String name){
		// Unlike keyword searches, category searches write nothing to history; the query box shows
		// the category name as programmatic text.
		App.activity.hideSoftKeyBoard();
		
		if (mHandler == null)
			mHandler = new Handler();
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setSearchViewQueryText(name);
			}
		});
		
		mRecyclerView.setVisibility(View.GONE);
		mContainer.setVisibility(View.VISIBLE);
		
		mResultLoadingView.setVisibility(View.VISIBLE);
		MiniPOISearcher searcher = MiniPOISearcher.getInstance();
		searcher.setUpdateUIListener(this);
		searcher.setPage(0);
		searcher.searchByMyLocation(false);
		searcher.setParameter("", categoryCode);
		searcher.search();
	}
	
	/**
	 * False only for the length of setSearchViewQueryText, so onQueryTextChange can tell
	 * programmatic text from typing.
	 */
	private boolean mSetByUser = true;
	private SuggestionFilter mSuggestionFilter = null;
	/**
	 * Sets the query without submitting; callers post it through mHandler so it runs on the UI
	 * thread.
	 */
	private void setSearchViewQueryText(String query){
		mSetByUser = false;
		mSearchView.setQuery(query, false);
		mSetByUser = true;
	}

	/**
	 * Pager adapter with one page per CategoryOnPage, each a two-row grid of category tiles.
	 */
	class CategoryAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {
			// Zero until getAllCategoryData has filled mAllPages.
			return mAllPages == null ? 0: mAllPages.length;
		}
		
		public Object getItem(int position){
			return mAllPages == null ? null: mAllPages[position];
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page object is its inflated view, so identity comparison is enough.
			return view == (View) obj;
		}
		
		/**
		 * Both overloads detach the page view from the pager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Inflated without a parent and then added to the pager by hand.
			View view = mInflater.inflate(R.layout.new_two_row_categories, null);
			
			CategoryOnPage pageData = (CategoryOnPage)getItem(position);
			
			for(int i = 0; i < 2; i++){
				// Row views are looked up by the names row_1 and row_2 through AppUtils.getResId.
				int resId = AppUtils.getResId("row_" + (i + 1), R.id.class);
				View rowView = view.findViewById(resId);
				initPage(rowView, pageData, i);
			}
			
			((ViewPager) container).addView(view);
			
			return view;
		}
		
		/**
		 * Fills the four tiles of one row, found by the names row_item_category_1 to
		 * row_item_category_4.
		 */
		void initPage(View rowView, CategoryOnPage pageData, int rowIdx){
			for(int i = 0; i < 4; i++){
				int resId = AppUtils.getResId("row_item_category_" + (i + 1), R.id.class);
				View itemCategoryView = rowView.findViewById(resId);
				TextView imgCategory_ = (TextView) itemCategoryView.findViewById(R.id.item_category_image_);
				TextView tvCategory = (TextView) itemCategoryView.findViewById(R.id.item_category_text);
				
				Category data = pageData.row[rowIdx][i];
				
				
				if(data == null){
					// INVISIBLE keeps the empty slot's space, so the last page's tiles stay lined
					// up with full pages.
					itemCategoryView.setVisibility(View.INVISIBLE);
				} else {
					
					// The icon glyph comes from a string resource named cat_ plus the code; codes
					// strictly between 10000 and 10040, e.g. 10005, use iconFontX, while 10040
					// itself uses iconFont.
					int stringId = AppUtils.getResId("cat_"+data.code, R.string.class);
					if(10000 < data.code && data.code < 10040){//fontX
						imgCategory_.setTypeface(App.iconFontX);
					} else {
						imgCategory_.setTypeface(App.iconFont);
					}
					// Applied only when the resource was found; otherwise the glyph text stays as
					// inflated.
					if(stringId > 0)
						imgCategory_.setText(stringId);
					tvCategory.setText(data.nameV);
					itemCategoryView.setTag(data);
				}
				
				itemCategoryView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Category data = (Category)v.getTag();
						
						CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
						// Pre-increment raises the in-memory count and stores that new value in
						// the database before the search starts.
						cateDbs.update(data.code, ++data.count);	// increase count and update database
						
						searchByCategory(data.code, data.nameV);						
						
					}
				});
				
			}
		}
		
		@Override
		public int getItemPosition(Object object)
		{
		    // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so pages
		    // built before loading finished are replaced.
		    return POSITION_NONE;
		}
	}
	
	/**
	 * Handle listview result and access poi result list
	 */
    private class ResultAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    	@Override
		public int getCount() {
			// Read live from mPOIs, which searches and the favorites shortcut replace.
			return mPOIs == null ? 0 : mPOIs.size();
		}

		@Override
		public Object getItem(int position) {
			return mPOIs == null ? null : mPOIs.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and their ViewHolder is cached in the view tag so the two
			// text views are found only once.
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(android.R.id.text1);
				holder.address = (TextView) convertView.findViewById(android.R.id.text2);
				convertView.setTag(holder);
			}

			// set value for view
			POI poi = (POI) getItem(position);
			// A null POI leaves whatever text a recycled row already had.
			if (poi != null) {
				holder.title.setText(poi.title);
				holder.address.setText(poi.getAddress());
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The POI at the tapped position is toasted and handed to setPOIForRoute, which closes
			// the screen.
			POI poi = (POI) getItem(position);
			App.activity.showToastOnUiThread(poi.title);
			setPOIForRoute(poi);
		}

		private class ViewHolder {
			/**
			 * Title, Address
			 */
			TextView title, address;
		}
	}

    /**
     * Suggestion Adapter for suggesting content 
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHodler> implements OnClickListener{

    	/**
    	 * Lowercased, TrimSign-processed constraint set by publishResults and used to bold matches
    	 * in history rows.
    	 */
    	private String mFilterText;
    	
    	@Override
    	public int getItemCount() {
    		return mFilterResult != null ? mFilterResult.length : 0 ;
    	}
    	
    	@Override
    	public void onBindViewHolder(MyViewHodler holder, int position) {
    		
    		// Indexes the current mFilterResult: history strings first, then categories.
    		Object item = mFilterResult[position];
    		
    		if(item instanceof String){
    			
    			String str = (String)item;
    			String tmp = str;
    			
    			if(mFilterText!=null)
    				tmp = str.replace(mFilterText, "<b>" + mFilterText + "</b>");
    			
    			holder.textView.setText(Html.fromHtml(tmp));
    			
    			holder.image.setImageResource(R.drawable.ic_history_normal);
    			holder.image.setVisibility(View.VISIBLE);
    			holder.image_.setVisibility(View.GONE);
    			// Holders are recycled between both kinds of row, so each branch resets both image
    			// views' visibility and the background; 0 clears the circle a category row may
    			// have left.
    			holder.imageBkg.setBackgroundResource(0);
    		} else if(item instanceof Category){
    			
    			Category categoryData = (Category)item;
    			// Same icon lookup and font range as the category pager tiles.
    			int iconId = AppUtils.getResId("cat_"+categoryData.code, R.string.class);
    			
    			if(10000 < categoryData.code && categoryData.code < 10040){//fontX
					holder.image_.setTypeface(App.iconFontX);
				} else {
					holder.image_.setTypeface(App.iconFont);
				}
    			
    			// A missing icon resource shows an empty glyph.
    			holder.image_.setText(iconId > 0 ? App.res.getString(iconId) : "");
    			holder.image_.setVisibility(View.VISIBLE);
    			holder.image.setVisibility(View.GONE);
    			holder.textView.setText(categoryData.nameV);
    			holder.imageBkg.setBackgroundResource(R.drawable.new_bkg_circle);
    		}
    		
    	}
    	
    	@Override
    	public MyViewHodler onCreateViewHolder(ViewGroup parent, int type) {
    		View itemView = LayoutInflater.from(getActivity())
    				.inflate(R.layout.item_all_suggestion_recycler, parent, false);
    		// One listener, the adapter itself, serves every row; onClick recovers the position
    		// from the layout manager.
    		itemView.setOnClickListener(this);
    		
    		MyViewHodler vh = new MyViewHodler(itemView);
    		
    		return vh;
    	}
    	
    	class MyViewHodler extends RecyclerView.ViewHolder{
    		
    		public ImageView image;
    		public TextView image_;
    		public TextView textView;
    		public View imageBkg;
    		
    		public MyViewHodler(View itemView) {
    			super(itemView);
    			
    			imageBkg = itemView.findViewById(R.id.suggestion_image_background);
    			
        		image = (ImageView) itemView.findViewById(R.id.suggestion_image);
        		image_ = (TextView) itemView.findViewById(R.id.suggestion_image_);
        		textView = (TextView) itemView.findViewById(R.id.suggestion_text);
    		}
    	}

    	
    	public void setFilterText(String str){
    		mFilterText = str;
    	}
    	
    	@Override
    	public void onClick(View v) {
    		// The position indexes the current mFilterResult.
    		int pos = mLayoutManager.getPosition(v);
    		
    		if(mFilterResult[pos] instanceof String){
    			// History rows start a keyword search, which writes the keyword to history again
    			// with a new time; category rows search without raising the category count, unlike
    			// pager taps.
    			searchByKeyword((String)mFilterResult[pos]);				
    		} else if(mFilterResult[pos] instanceof Category){
    			Category categoryData = (Category)mFilterResult[pos];
    			searchByCategory(categoryData.code, categoryData.nameV);		
    		}
    	}
    }
    
    /**
     * Class filter to filter result base on keywords which entered by user
     */
    class SuggestionFilter extends Filter{
    	
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			// Runs on Filter's worker thread and reads mHistoryDatas and mCategories as loaded by
			// LoadAllViewTask.
			TrimSign trimSign = TrimSign.getIntances();
			// The constraint is lowercased and passed through TrimSign. History entries are also
			// lowercased and passed through TrimSign before the contains check, while category
			// matching uses the nameSearchV and nameSearchE fields.
			String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
			final String constrainTrimSign =  trimSign.unicodeTrimSign(constraintStr);
			
			FilterResults result = new FilterResults();
			
			// A whitespace-only constraint yields a count of 0, which publishResults treats as no
			// suggestions.
			if (constraint != null && constraint.toString().trim().length() > 0) {

				ArrayList<Category> filterdCategoryData = new ArrayList<Category>();
				
				ArrayList<String> filterdHistory = new ArrayList<String>();
				
				// Locks on the filter instance while the history and category arrays are scanned.
				synchronized (this) {
					
					for(String item: mHistoryDatas){
						if(trimSign.unicodeTrimSign(item.toLowerCase(Locale.getDefault())).contains(constrainTrimSign))
							filterdHistory.add(item);
					}
					
					
					// Entries starting with the constraint come first and the rest after; each
					// group is ordered by String.compareTo on the raw text, e.g. constraint ba
					// orders [an ba, bao, ban] as ban, bao, an ba.
					Collections.sort(filterdHistory, new Comparator<String>() {

						@Override
						public int compare(String lhs, String rhs) {
						
							String l = trimSign.unicodeTrimSign(lhs.toLowerCase(Locale.getDefault()));
							String r = trimSign.unicodeTrimSign(rhs.toLowerCase(Locale.getDefault()));
							if(l.startsWith(constrainTrimSign)){
								if(r.startsWith(constrainTrimSign)){
									return lhs.compareTo(rhs);
								} else {
									return -1;
								}
							} else {
								if(r.startsWith(constrainTrimSign)){
									return 1;
								} else {
									return lhs.compareTo(rhs);
								}
							}
							
						}
					});
					
					// Categories are matched on lowercased nameSearchV and nameSearchE without
					// TrimSign and keep their mCategories order.
					for(Category item: mCategories){
						String nameV = item.nameSearchV;
						String nameE = item.nameSearchE;
						
						if (nameV.toLowerCase(Locale.getDefault())
								.contains(constrainTrimSign)
								|| nameE.toLowerCase(Locale.getDefault())
								.contains(constrainTrimSign)) {
							filterdCategoryData.add(item);
						}
					}
					
					int categoryCount = filterdCategoryData.size();
					int historyCount = filterdHistory.size();
					
					// History first, then categories; e.g. 2 history matches and 3 categories give
					// [h0, h1, c0, c1, c2].
					Object[] tmp = new Object[categoryCount + historyCount];
					
					for(int i = 0; i < historyCount; i++){
						tmp[i] = filterdHistory.get(i);
					}
					
					for(int i = 0; i < categoryCount; i++){
						Category item = filterdCategoryData.get(i);
						tmp[i+historyCount] = item;
					}
					
					result.count = tmp.length;
					result.values = tmp;
					
				}
			} else {
				synchronized (this) {
					// No values means publishResults shows the results area instead of
					// suggestions.
					result.count = 0;
					result.values = null;
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Runs on the UI thread; the processed constraint is rebuilt here because
			// performFiltering's local value is not passed along.
			if (results.count > 0) {
				
				TrimSign trimSign = TrimSign.getIntances();
				String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
				final String constrainTrimSign =  trimSign.unicodeTrimSign(constraintStr);  
				
				mRecyclerAdapter.setFilterText(constrainTrimSign);
				
				mFilterResult = (Object[]) results.values;
				mRecyclerAdapter.notifyDataSetChanged();
				mRecyclerView.setVisibility(View.VISIBLE);
				mContainer.setVisibility(View.GONE);
			} else {
				// No matches hide the suggestion list and restore the results area.
				mContainer.setVisibility(View.VISIBLE);
				mRecyclerView.setVisibility(View.GONE);
			}
		}
	};
    
	/**
	 * Fixes AsyncTask's type parameters; LoadAllViewTask extends it and launches on its inherited
	 * THREAD_POOL_EXECUTOR.
	 */
	private abstract class TempTask extends AsyncTask<Object, Void, Void>{}
	
	/**
	 * Load category and history data in background, then render category pages and history views
	 */
	class LoadAllViewTask extends TempTask{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before loading: spinner on, pager and history sections off
			// until the data arrives.
			mLoadingView.setVisibility(View.VISIBLE);
			mCategoryPageView.setVisibility(View.GONE);
			mAllHistoryView.setVisibility(View.GONE);
			mMoreHistoryView.setVisibility(View.GONE);
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			// Both database reads run off the UI thread and only set fields; all view work waits
			// for onPostExecute.
			getAllCategoryData();
			getAllHistroyData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (mHandler == null)
				mHandler = new Handler();
			
			// Already on the UI thread; the post moves the view updates to a later message.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mLoadingView.setVisibility(View.GONE);
					// With POSITION_NONE this rebuilds every page from the freshly loaded
					// mAllPages.
					mCategoryAdapter.notifyDataSetChanged();
					mCategoryPageView.setCurrentItem(0);
					mCategoryPageView.setVisibility(View.VISIBLE);
					mAllHistoryView.setVisibility(View.VISIBLE);
					mGroupRecentView.setVisibility(View.VISIBLE);
					mGroupHistoryView.setVisibility(View.GONE);
					mAllHistoryView.setVisibility(View.VISIBLE);
					
					// Null or empty history hides the whole history section, because
					// initRecentView needs at least one entry.
					if (mHistoryDatas != null && mHistoryDatas.length != 0) {
						initRecentView(mAllHistoryView, mHistoryDatas);
						initHistoryView(mAllHistoryView, mHistoryDatas);
					} else {
						mAllHistoryView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
    
	/**
	 * One pager page: a fixed 2 x 4 grid of categories, with null marking an empty slot.
	 */
	class CategoryOnPage{
		
		// 2 row each 4 item
		Category[][] row = null;
		
		public CategoryOnPage(){
			
			// Sizes must match the grid in getAllCategoryData and the loops in CategoryAdapter.
			row = new Category[2][];
			
			row[0] = new Category[4]; // first row
			
			row[1] = new Category[4]; // second row
		}
	}
    
	private void initRecylcerView(View view) {
		
		mContainer = view.findViewById(R.id.mini_search_container);
		
		mRecyclerView = (RecyclerView) view.findViewById(R.id.mini_search_suggestion_recyclerview);
		mRecyclerAdapter = new RecyclerAdapter();
		// The layout manager is also used by RecyclerAdapter.onClick to resolve the tapped row's
		// position.
		mLayoutManager = new LinearLayoutManager(getActivity());
		
		mRecyclerView.setAdapter(mRecyclerAdapter);
		mRecyclerView.setLayoutManager(mLayoutManager);
	}
    
	/**
	 * Search POI, support both search all poi by keyword and search poi favorite
	 */
	private static class MiniPOISearcher extends Searcher {
		
		public static final int TYPE_SEARCH_ALL = 0;

		public static final int TYPE_POI_FAVORITE = 1;

		/**
		 * Page size passed to the provider for both search types.
		 */
		public static final int NUMBER_OF_POIS_PER_PAGE = 10;

		/**
		 * One instance serves every caller, so keyword, page, category and listener are
		 * overwritten by each new search.
		 */
		private static final MiniPOISearcher instance = new MiniPOISearcher();

		/**
		 * Each call resets the type to TYPE_SEARCH_ALL, so TYPE_POI_FAVORITE lasts only until the
		 * next getInstance.
		 */
		public static final synchronized MiniPOISearcher getInstance() {
			instance.setSearchType(TYPE_SEARCH_ALL);
			return instance;
		}

		protected String mKeyword;
		protected int mPage;
		protected int mCategoryCode;
		protected boolean mSearchByMyLocation = false;
		protected int mSearchType = TYPE_SEARCH_ALL;
		protected SearchTask mSearchTask = null;

		public void setParameter(String keyword, int categoryCode) {
			mKeyword = keyword;
			mCategoryCode = categoryCode;
		}

		/**
		 * set current page to load more data
		 * 
		 * @param page
		 *            : page number to load more data, 0 is reset
		 */
		public void setPage(int page) {
			mPage = page;
		}

		/**
		 * set true to search location base on current location, set false to
		 * search only in current view only
		 * 
		 * @param enabled
		 */
		public void searchByMyLocation(boolean enabled) {
			mSearchByMyLocation = enabled;
		}

		/**
		 * set type of search poi
		 * 
		 * @param type
		 */
		public void setSearchType(int type) {
			mSearchType = type;
		}

		@Override
		public void search() {
			// Resets the totalPOIs field inherited from Searcher before each search.
			totalPOIs = 0;

			// While a task is running, a request for a page other than 0 is dropped; a page-0
			// request cancels the running task and starts anew, e.g. a second quick keyword search
			// replaces the first.
			if (mSearchTask != null) {
				if (mPage != 0)
					return;

				// A cancelled AsyncTask does not run onPostExecute, so the older result never
				// reaches the UI.
				mSearchTask.cancel(true);
				mSearchTask = null;
			}

			mSearchTask = new SearchTask();
			// Parameters are passed as arguments, so setter calls after this do not affect the
			// running task.
			mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSearchType, mKeyword, mCategoryCode, mPage,
					mSearchByMyLocation);
		}

		class SearchTask extends AsyncTask<Object, Void, List<POI>> {

			@Override
			protected List<POI> doInBackground(Object... params) {
				// Indices must match the argument order in search(); each value is unboxed from
				// its wrapper.
				int searchType = (Integer) params[0];
				String keyword = (String) params[1];
				int categoryCode = (Integer) params[2];
				int page = (Integer) params[3];
				boolean byLocation = (Boolean) params[4];

				VBDPOIProvider provider = VBDPOIProvider.getInstance();
				List<POI> pois = null;

				// set token for service
				String token = Settings.tokenDefault;
				if (!Settings.token.isEmpty()) {
					token = Settings.token;
				}

				List<Header> headers = new ArrayList<Header>();
				Header header = new BasicHeader("Authorization", token);
				headers.add(header);
				ServiceControl.setHeaders(headers);

				// get poi
				if (searchType == TYPE_SEARCH_ALL) {
					pois = provider.searchPOI(keyword, categoryCode, byLocation, page, NUMBER_OF_POIS_PER_PAGE);
				} else if (searchType == TYPE_POI_FAVORITE) {
					pois = provider.getPOIsFavorite(page, NUMBER_OF_POIS_PER_PAGE);
				}

				return pois;
			}

			@Override
			protected void onPostExecute(List<POI> result) {
				// Hands the result to Searcher.updateUI, then clears mSearchTask so the next
				// search starts without the cancel logic.
				updateUI(result);
				mSearchTask = null;
			}
		}
	}
}
