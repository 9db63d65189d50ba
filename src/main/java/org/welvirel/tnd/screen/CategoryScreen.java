/*
 * Shows the categories from CategoryDatabase as a list whose rows each hold up to four category
 * cells. initAllViews reads the categories, packs them into groups of four, and attaches the
 * adapter only on its first run. The adapter hides empty cells and tags each shown cell with its
 * Category. A touch listener shared by all cells tracks the pressed state. On release it raises
 * that category's stored count, closes the screen and reports the category's code and name to a
 * registered listener.
 */
package org.welvirel.tnd.screen;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.database.CategoryDatabase;

public class CategoryScreen extends Screen {
	public static final String TAG = CategoryScreen.class.getName();

	private Category[] mCategories;
	private ItemRowCategory[] mAllItems;
	private LayoutInflater mInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = LayoutInflater.from(getActivity());

		App.activity.setActionBarTitle(R.string.actionbar_list_category);
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.showActionBar();

		View v = inflater.inflate(R.layout.fragment_all_categories, container, false);

		// Reads the theme's action bar height and uses it as top padding, so the list starts below
		// the action bar; if the attribute is missing, the padding is zero.
		TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		v.setPadding(0, actionBarHeight, 0, 0);

		return v;
	}

	@Override
	public void initAllViews() {
		CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
		mCategories = cateDbs.getAllCategory(0, false);

		// Four categories per row, the last row may be partly filled
		int rows = mCategories.length / 4 + (mCategories.length % 4 != 0 ? 1 : 0);
		mAllItems = new ItemRowCategory[rows];

		for (int i = 0; i < rows; i++) {
			ItemRowCategory itemRowCategory = new ItemRowCategory();
			for (int j = 0; j < 4; j++) {
				itemRowCategory.datas[j] = null;
				// Row i covers categories 4i to 4i+3; slots past the end stay null, and getView
				// hides those cells.
				int idx = i * 4 + j;
				if (idx < mCategories.length) {
					itemRowCategory.datas[j] = mCategories[idx];
				}
			}
			mAllItems[i] = itemRowCategory;
		}

		// The adapter reads mAllItems on every call, so a later call that replaces the array is
		// picked up by the adapter already set.
		if (!mInitialized) {
			View rootView = getView();

			ListView listView = (ListView) rootView.findViewById(R.id.listview_all_category);
			listView.setAdapter(new CategoryAdapter());

			mInitialized = true;
		}
	}

	@Override
	public void updateAllViews() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		App.activity.setActionBarBackgroundAlpha(0);
		App.activity.hideActionBar();
		getFragmentManager().popBackStack();
		return true;
	}

	class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAllItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mAllItems[position];
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.row_item_category, null);
			}

			// The holder keeps the four cell views in the row's tag, so a recycled row skips the
			// findViewById lookups.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.child[0] = view.findViewById(R.id.view_item_category_1);
				holder.child[1] = view.findViewById(R.id.view_item_category_2);
				holder.child[2] = view.findViewById(R.id.view_item_category_3);
				holder.child[3] = view.findViewById(R.id.view_item_category_4);
				view.setTag(holder);
			}

			ItemRowCategory itemRowData = (ItemRowCategory) getItem(position);
			for (int i = 0; i < 4; i++) {
				// Visibility is reset first because a recycled row may still have cells hidden
				// from a shorter last row.
				holder.child[i].setVisibility(View.VISIBLE);
				if (itemRowData.datas[i] == null) {
					holder.child[i].setVisibility(View.GONE);
				} else {
					TextView name = (TextView) holder.child[i].findViewById(R.id.textview_item_category_name);
					name.setText(itemRowData.datas[i].nameV);

					// mCategoryTouch reads this tag back when the cell is released.
					holder.child[i].setTag(itemRowData.datas[i]);
					holder.child[i].setOnTouchListener(mCategoryTouch);
				}
			}

			return view;
		}

		class ViewHolder {
			View[] child = new View[4];
		}
	}

	View.OnTouchListener mCategoryTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// CANCEL and UP both clear the pressed look and the icon's color filter, but only UP
			// counts as a selection.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				v.setSelected(false);
				v.setPressed(false);
				View tempView = v.findViewById(R.id.image_item_category_icon);
				if (tempView instanceof ImageView) {
					((ImageView) tempView).clearColorFilter();
				}
				v.invalidate();

				if (action == MotionEvent.ACTION_UP) {
					Category categoryData = (Category) v.getTag();

					CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
					// The pre-increment changes the in-memory Category and stores the new value,
					// so a count of 4 becomes 5 in both places.
					cateDbs.update(categoryData.code, ++categoryData.count);

					// The screen is popped before the listener is told; the code and name still
					// come from the tagged Category.
					onBackPressed();
					if (mListener != null) {
						mListener.categorySelected(categoryData.code, categoryData.nameV);
					}
				}
			} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				v.setSelected(true);
				v.setPressed(true);
				v.invalidate();
			}

			// Returning true consumes every event, so the cell goes on to receive the MOVE and UP
			// events of the same gesture.
			return true;
		}
	};

	class ItemRowCategory {
		Category[] datas = new Category[4];
	}

	/**
	 * When no listener is set, a selection still updates the count and closes the screen.
	 */
	private CategorySelectedListener mListener = null;

	public interface CategorySelectedListener {
		void categorySelected(int code, String nameV);
	}

	public void setCategorySelectedListener(CategorySelectedListener listener) {
		this.mListener = listener;
	}
}
