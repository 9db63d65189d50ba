/*
 * Shows a page of the add-point-of-interest flow where the user picks a category from a searchable
 * grid. `LoadCategoryTask` reads every category from `CategoryDatabase` off the main thread, then
 * `Poplulate` packs the array into rows of four that `CategoryAdapter` binds into the `ListView`.
 * Typing in the `SearchView` runs `ListFilter`, whose matches go back through `Poplulate`, so the
 * full and filtered lists share one path into the adapter. Taps toggle codes in
 * `mCategorySelected`, which drives the Next button and the codes handed to the container and the
 * next page.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.welvirel.lib.model.Category;
import com.elnotra.core.basic.ICompare;
import com.elnotra.core.ds.TBTree;
import com.elnotra.core.ds.utils.TIterator;

import java.util.ArrayList;
import java.util.Locale;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.screen.CategoryScreen;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.TrimSign;

public class APCategoryScreen extends PageScreen{

	public final static String TAG = CategoryScreen.class.getName();

	private CategoryAdapter mCategoryAdapter;

	private ListView mCategoriesView;
	private View mEmptyView, mLoadingView;

	/**
	 * Full category list, written on a worker thread by `LoadCategoryTask` and read by
	 * `ListFilter`; null until loading finishes.
	 */
	private Category[] mCategories;

	private LayoutInflater mInflater;
	/**
	 * Rows currently shown, each holding up to four categories; while null the adapter reports
	 * zero rows.
	 */
	private ItemRowCategory[] mAllItems;

	/**
	 * Selected category codes, ordered by plain integer comparison. A tap empties the tree before
	 * inserting, so a selection holds one code.
	 */
	private TBTree<Integer> mCategorySelected = new TBTree<Integer>(new ICompare<Integer>() {
		public int compare(Integer val1, Integer val2) {
			return val1.compareTo(val2);
		}
	});

	public APCategoryScreen(Screen containerScreen) {
		super(containerScreen);
	}

	/**
	 * Returns null rather than an empty array when nothing is selected; otherwise copies the codes
	 * in iterator order, so a set holding 1001 gives [1001].
	 */
	public int[] getCategorySelected() {
		if (mCategorySelected.isEmpty()) {
			return null;
		}
		int[] temp = null;
		int countSelected = mCategorySelected.count();
		temp = new int[countSelected];
		int i = 0;
		TIterator<Integer> it = mCategorySelected.getHeadPosition();
		while (it.hasNext()) {
			int code = it.next();
			temp[i++] = code;
		}
		return temp;
	}

	/**
	 * Handles both buttons of the container's shared button bar; Prev simply delegates back
	 * navigation to the container.
	 */
	View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			final Screen containerScreen =  getContainerScreen();
			if (id == R.id.button_add_poi_prev) {
				containerScreen.onBackPressed();
			}
			else if (id == R.id.button_add_poi_next) {
				// The next page is fetched before advancing. The container keeps only the first
				// code, while a nearby-POI list page gets every selected code and starts its
				// search.
				final int[] categories = getCategorySelected();
				if (containerScreen instanceof AddPOIScreen) {
					Screen nextScreen = ((AddPOIScreen) containerScreen).getNextPage();
					((AddPOIScreen) containerScreen).nextPage();
					((AddPOIScreen) containerScreen).setCategoryCode(categories[0]);
					if (nextScreen instanceof APListPOIsNearbyScreen) {
						((APListPOIsNearbyScreen) nextScreen).setCategoriesSelected(categories);
						((APListPOIsNearbyScreen) nextScreen).searchPOIsNearby();
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for `CategoryAdapter`, which inflates row layouts with it.
		mInflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_all_categories, container, false);
		return rootView;
	}

	@Override
	public void initAllViews() {
		final View rootView = getView();

		SearchView searchView = (SearchView) rootView.findViewById(R.id.searchview_catgory);

		searchView.setVisibility(View.VISIBLE);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each text change creates a fresh `ListFilter` through `getFilter`; returning
				// false leaves the `SearchView`'s default handling in place.
				mCategoryAdapter.getFilter().filter(newText);
				return false;
			}
		});

		mLoadingView = rootView.findViewById(R.id.view_loading);
		mLoadingView.setVisibility(View.GONE);

		mEmptyView = rootView.findViewById(R.id.view_empty);
		mEmptyView.setVisibility(View.GONE);

		mCategoryAdapter = new CategoryAdapter();

		ListView listView = (ListView) rootView.findViewById(R.id.listview_all_category);
		listView.setAdapter(mCategoryAdapter);
		mCategoriesView = listView;

		// The thread-pool executor lets the load run alongside other AsyncTasks instead of queuing
		// behind them.
		new LoadCategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void initActionBarTitle() {
		App.activity.setActionBarTitle(R.string.actionbar_list_category);
		// 0xFF makes the action bar fully opaque.
		App.activity.setActionBarBackgroundAlpha(0xFF);
		App.activity.showActionBar();
	}
	
	/**
	 * Holds the grid cell most recently bound to category code 1001.
	 */
	View mCategoryUndefined = null;
	@Override
	public void initButtonBarView() {
		// The buttons live in the container's layout and are shared by its pages, so each page
		// relabels them and rebinds their listener when set up.
		View rootView = getContainerScreen().getView();

		mPrevButton = (Button) rootView.findViewById(R.id.button_add_poi_prev);
		mNextButton = (Button) rootView.findViewById(R.id.button_add_poi_next);
		mPrevButton.setText("Cancel");
		mNextButton.setText("Next");
		mPrevButton.setEnabled(true);
		
		mPrevButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setOnClickListener(mButtonBarOnClick);

		checkButtonBarView();
	}
	
	/**
	 * Next is enabled exactly when at least one code is selected.
	 */
	void checkButtonBarView() {
		if (mCategorySelected.isEmpty()) {
			mNextButton.setEnabled(false);
		}
		else {
			mNextButton.setEnabled(true);
		}
	}

	@Override
	public void updateAllViews() {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Caches the four cell views of a row in the row's tag, so `findViewById` runs once per
	 * inflated row rather than on every bind.
	 */
	class ViewHolder {
		View[] child = new View[4];
	}

	/**
	 * Each list item is an `ItemRowCategory` of four categories, not a single category; item ids
	 * are always -1.
	 */
	class CategoryAdapter extends BaseAdapter implements Filterable {

		@Override
		public int getCount() {
			return mAllItems != null ? mAllItems.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mAllItems != null ? mAllItems[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = mInflater.inflate(R.layout.row_item_category, null);
			}

			ViewHolder holder = (ViewHolder) row.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.child[0] = row.findViewById(R.id.view_item_category_1);
				holder.child[1] = row.findViewById(R.id.view_item_category_2);
				holder.child[2] = row.findViewById(R.id.view_item_category_3);
				holder.child[3] = row.findViewById(R.id.view_item_category_4);
				row.setTag(holder);
			}

			ItemRowCategory itemRowData = (ItemRowCategory) getItem(position);

			// Cells are made visible first because a recycled row may have hidden cells. Null
			// slots stay hidden, so 10 categories give a last row with cells 2 and 3 gone.
			for (int i = 0; i < 4; ++i) {
				holder.child[i].setVisibility(View.VISIBLE);
				if (itemRowData.datas[i] == null) {
					holder.child[i].setVisibility(View.GONE);
				}
				else {
					TextView icon = (TextView) holder.child[i].findViewById(R.id.image_item_category_icon_);
					TextView name = (TextView) holder.child[i].findViewById(R.id.textview_item_category_name);

					Category cateData = itemRowData.datas[i];
					if (cateData != null) {
						// Code 1001 acts as the default: binding it while nothing is selected
						// selects it and enables Next 300 ms later. This runs on every bind, so
						// emptying the selection leads to 1001 being reselected at its next
						// redraw.
						if (cateData.code == 1001) {
							mCategoryUndefined = holder.child[i];
							if (mCategorySelected.isEmpty()) {
								mCategorySelected.insert(cateData.code);
							}
							if (mHandler != null) {
								mHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										mNextButton.setEnabled(true);
									}
								}, 300);
							}
						}

						// The icon is the string resource named "cat_" plus the code, e.g.
						// `cat_1001`; an id of 0 or less means none exists and the text is
						// cleared.
						int iconId = AppUtils.getResId("cat_" + cateData.code, R.string.class);
						// Codes in this range take their icon from the extended icon font.
						if (10000 < cateData.code && cateData.code < 10040) {
							icon.setTypeface(App.iconFontX);
						}
						else {
							icon.setTypeface(App.iconFont);
						}
						if (iconId > 0) {
							icon.setText(iconId);
						}
						else {
							icon.setText("");
						}
					}
					name.setText(itemRowData.datas[i].nameV);

					// Add tag to row category.
					holder.child[i].setTag(itemRowData.datas[i]);
					// The tag carries the `Category` so the touch listener can read its code.
					holder.child[i].setOnTouchListener(mCategoryTouch);
					int code = itemRowData.datas[i].code;
					// Highlight state is rebuilt from the tree on each bind, so recycled cells do
					// not keep another category's highlight.
					if (mCategorySelected.checkAtKey(code)) {
						holder.child[i].setSelected(true);
						holder.child[i].setPressed(true);
					}
					else {
						holder.child[i].setSelected(false);
						holder.child[i].setPressed(false);
					}
				}
			}
			return row;
		}

		@Override
		public Filter getFilter() {
			return new ListFilter();
		}
	}

	// Highlights a touched category and toggles its selection on release.
	View.OnTouchListener mCategoryTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every event so the cell keeps receiving the stream up to UP;
			// MOVE keeps the highlight while the finger stays down.
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_DOWN:
				v.setSelected(true);
				v.setPressed(true);
				v.invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				v.setSelected(false);
				v.setPressed(false);

				// The colour filter is cleared only when the view found under this id is an
				// `ImageView`.
				final View tempView = v.findViewById(R.id.image_item_category_icon);
				if (tempView instanceof ImageView) {
					((ImageView) tempView).clearColorFilter();
				}
				v.invalidate();
				// Add category code to select category.
				if (action == MotionEvent.ACTION_UP) {
					final Category categoryData = (Category) v.getTag();
					int code = categoryData.code;
					if (mCategorySelected.checkAtKey(code)) {
						mCategorySelected.delete(code);
					}
					else {
						mCategorySelected.empty();
						mCategorySelected.insert(code);
					}
					// Refresh the list and button bar shortly after.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The refresh redraws every visible cell's highlight from the tree and
							// updates Next to match.
							checkButtonBarView();
							mCategoryAdapter.notifyDataSetChanged();
							mCategoriesView.invalidate();
							App.activity.hideSoftKeyBoard();
						}
					}, 100);
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * One list row; a null entry marks an empty cell at the end of the last row.
	 */
	class ItemRowCategory {
		Category[] datas = new Category[4];
	}

	/**
	 * Each of the three show methods leaves exactly one of list, loading view and empty view
	 * visible.
	 */
	void showLoading() {
		mCategoriesView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	void showContent() {
		mCategoriesView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
	}

	void showEmptyText() {
		mCategoriesView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * `performFiltering` runs on the `Filter` worker thread and `publishResults` on the main
	 * thread. A category matches when either lowercased search name contains the query.
	 */
	public class ListFilter extends Filter {

		protected FilterResults performFiltering(CharSequence constraint) {
			final TrimSign trimSign = TrimSign.getIntances();
			// The query is lowercased with the default locale and passed through
			// `TrimSign.unicodeTrimSign`; the search names are only lowercased.
			final String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
			final String constrainTrimSign = trimSign.unicodeTrimSign(constraintStr);

			FilterResults result = new FilterResults();
			// Before categories are loaded the result has null values, which `publishResults`
			// ignores.
			if (mCategories == null) {
				return result;
			}

			if (constraint != null && constraint.toString().length() > 0) {

				ArrayList<Category> filterItems = new ArrayList<Category>();

				synchronized (this) {
					for (Category item : mCategories) {
						final String nameV = item.nameSearchV;
						final String nameE = item.nameSearchE;
						if (nameV.toLowerCase(Locale.getDefault()).contains(constrainTrimSign) ||
								nameE.toLowerCase(Locale.getDefault()).contains(constrainTrimSign)) {
							filterItems.add(item);
						}
					}

					final int count = filterItems.size();
					final Category[] temps = new Category[count];
					for (int i = 0; i < count; ++i) {
						Category item = filterItems.get(i);
						temps[i] = item;
					}
					result.count = count;
					result.values = temps;
				}
			}
			else {
				// An empty query returns the full array itself, restoring every category.
				synchronized (this) {
					result.count = mCategories.length;
					result.values = mCategories;
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Instead of swapping the array directly, the matches go through `Poplulate` so they
			// are regrouped into rows of four.
			Category[] filtered = (Category[]) results.values;
			if (filtered == null) {
				return;
			}
			new Poplulate().execute(new Category[][]{filtered});
		}
	}

	/**
	 * Loads the category list once when the page's views are set up.
	 */
	class LoadCategoryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			final CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
			mCategories = cateDbs.getAllCategory(0, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mLoadingView.setVisibility(View.GONE);

			// Row building is posted through the page's handler; when `mHandler` is null no rows
			// are built from this load.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						new Poplulate().execute(new Category[][]{mCategories});
					}
				});
			}
		}
	}

	/**
	 * Groups a category array into four-wide rows off the main thread, showing the loading view
	 * until they are ready.
	 */
	class Poplulate extends AsyncTask<Category[], Void, Void> {

		private ItemRowCategory[] mRows;

		@Override
		protected void onPreExecute() {
			showLoading();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Category[]... params) {
			final Category[] allData = params[0];
			// Ceiling division by four: 10 categories give 2 + 1 = 3 rows, 8 give 2, and 0 give 0
			// rows.
			final int rows = allData.length / 4 + (allData.length % 4 != 0 ? 1 : 0);
			// The rows are built on a worker thread and only replace the adapter's array in
			// onPostExecute.
			mRows = new ItemRowCategory[rows];
			for (int i = 0; i < rows; ++i) {
				ItemRowCategory itemRowCategory = new ItemRowCategory();
				for (int j = 0; j < 4; ++j) {
					itemRowCategory.datas[j] = null;
					final int idx = i * 4 + j;
					if (idx < allData.length) {
						itemRowCategory.datas[j] = allData[idx];
					}
				}
				mRows[i] = itemRowCategory;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task leaves the previously shown rows in place.
			if (!isCancelled()) {
				mAllItems = mRows;
				mCategoryAdapter.notifyDataSetChanged();
				// Zero rows, such as a search with no match, switch to the empty view.
				if (mAllItems.length <= 0) {
					showEmptyText();
				}
				else {
					showContent();
				}
			}
			super.onPostExecute(result);
		}
	}
}
