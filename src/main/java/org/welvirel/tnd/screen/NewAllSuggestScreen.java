/*
 * Builds the search suggestion panel. It shows a paged grid of categories (eight per page, in two
 * rows of four), recent search keywords that can expand to the full history, shortcut buttons for
 * my location, favorites and saved home and work addresses, and a list that mixes matching history
 * keywords and categories as the user types. initAllViews wires the views and then calls
 * updateAllViews. That starts LoadAllViewTask, which reads categories and history on a background
 * thread into mCategories, mAllPages and mHistoryDatas, then refreshes the pager and history views
 * on the main thread. filter runs SuggestionFilter only while the pager is visible; its results go
 * into mFilterResult, which RecyclerAdapter reads, and the recycler list and the scroll view swap
 * visibility. Each selection calls MainScreen to hide the search screen and start a keyword or
 * category search.
 */
package org.welvirel.tnd.screen;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.database.HistoryDatabase;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.TrimSign;

public class NewAllSuggestScreen extends Screen {
    public static final String TAG = NewAllSuggestScreen.class.getName();

    private LayoutInflater mInflater;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RecyclerAdapter mRecyclerAdapter;
    private CategoryAdapter mCategoryAdapter;
    private ScrollView mScrollView;
    private ViewPager mCategoryPageView;
    private View mLoadingView;
    private View mAllHistoryView;
    private View mLessHistoryView;
    private View mMoreHistoryView;
    /**
     * Last non-empty SuggestionFilter result: the matching history Strings first, then the
     * matching Category objects. RecyclerAdapter reads it for item count, binding and clicks.
     */
    private Object[] mFilterResult;
    /**
     * Category grid pages of eight slots each, rebuilt by getAllCategoryData on the background
     * thread and by ListFilter.publishResults. It is null until the first load, and then the pager
     * reports zero pages.
     */
    private CategoryOnPage[] mAllPages;
    /**
     * Full category list from CategoryDatabase. It is the source for both ListFilter and
     * SuggestionFilter.
     */
    private Category[] mCategories;
    /**
     * Set by initPersonInfoView; while false, the personal shortcut does not toggle the address
     * panel.
     */
    boolean mPersonEnabled = true; //Trừ trường hợp chưa có thông tin thì để false
    private View mPersonInfoView;
    TextView mHomeAddressView;
    TextView mWorkAddressView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept from attach time to inflate history rows and category pages later.
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_all_suggest_view, container, false);
    }

    @Override
    public void initAllViews() {
        View rootView = getView();
        mLoadingView = rootView.findViewById(R.id.view_catgory_loading);
        mAllHistoryView = rootView.findViewById(R.id.view_all_history);

        //category
        mScrollView = (ScrollView) rootView.findViewById(R.id.all_suggestion_scrollview);
        mCategoryPageView = (ViewPager) rootView.findViewById(R.id.viewpager_category);
        mCategoryAdapter = new CategoryAdapter();
        mCategoryPageView.setAdapter(mCategoryAdapter);
        // mAllPages is still null here, so the pager starts with no pages until the load task
        // fills it.
        mCategoryAdapter.notifyDataSetChanged();

        //history
        mGroupRecentView = mAllHistoryView.findViewById(R.id.viewgroup_recent_search);
        mGroupHistoryView = mAllHistoryView.findViewById(R.id.viewgroup_all_history_search);
        mMoreHistoryView = rootView.findViewById(R.id.view_more_history);
        mMoreHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupRecentView.setVisibility(View.GONE);
                mGroupHistoryView.setVisibility(View.VISIBLE);
            }
        });

        mLessHistoryView = rootView.findViewById(R.id.view_less_history);
        mLessHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupRecentView.setVisibility(View.VISIBLE);
                mGroupHistoryView.setVisibility(View.GONE);
            }
        });
        // These set-up calls must run before updateAllViews, because the task's onPreExecute and
        // onPostExecute read the fields they assign, and a filter result needs the recycler to
        // exist.
        initSuggestSearchView(rootView);
        initPersonInfoView(rootView);
        initRecylcerView(rootView);
        updateAllViews();
    }

    View.OnClickListener mPersonInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_home_address) {

            } else {

            }
        }
    };

    /**
     * Shows a home or work address row only when that location exists in the user info, and counts
     * the rows shown. When neither exists, the whole panel is hidden and the personal toggle is
     * disabled. For example, with only workLocation set, visible ends at 1, the panel stays and
     * the home row stays GONE.
     */
    void initPersonInfoView(View rootView) {
        mPersonInfoView = rootView.findViewById(R.id.view_person_info);
        // Reset on each call, so a later call that finds addresses turns the toggle back on.
        mPersonEnabled = true;

        UserInfo userInfo = App.activity.getUserInfo();

        int visible = 0;
        View v = mPersonInfoView.findViewById(R.id.view_home_address);
        v.setOnClickListener(mPersonInfoListener);
        mHomeAddressView = (TextView) mPersonInfoView.findViewById(R.id.textview_home_address);
        // Hidden first, so a null user info or a missing location leaves the row hidden.
        v.setVisibility(View.GONE);
        if (userInfo != null && userInfo.homeLocation != null) {
            mHomeAddressView.setText(userInfo.homeLocation.getAddress());
            v.setVisibility(View.VISIBLE);
            visible++;
        }

        v = mPersonInfoView.findViewById(R.id.view_company_address);
        v.setOnClickListener(mPersonInfoListener);
        mWorkAddressView = (TextView) mPersonInfoView.findViewById(R.id.textview_company_address);
        v.setVisibility(View.GONE);
        if (userInfo != null && userInfo.workLocation != null) {
            mWorkAddressView.setText(userInfo.workLocation.getAddress());
            v.setVisibility(View.VISIBLE);
            visible++;
        }

        if (visible == 0) {
            mPersonInfoView.setVisibility(View.GONE);
            mPersonEnabled = false;
        }
    }

    /**
     * One listener for the three shortcut buttons; it picks the action by view id.
     */
    View.OnClickListener mSuggestSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.suggest_mylocation) {
                MainScreen.getInstance().hideSearchScreen();
                // The my-location action is posted on mHandler to run 300 ms after
                // hideSearchScreen, not at once.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainScreen.getInstance().onMyLocation();
                    }
                }, 300);
            } else if (id == R.id.suggest_favorite) {
                App.activity.hideSoftKeyBoard();
                // An empty token sends the user to login instead of opening the layer manager.
                if (Settings.token.isEmpty()) {
                    App.activity.onLogin();
                } else {
                    App.activity.onLayerManager();
                }
            } else if (id == R.id.suggest_personal) {
                App.activity.hideSoftKeyBoard();
                if (Settings.token.isEmpty()) {
                    App.activity.onLogin();
                } else if (mPersonEnabled) {
                    int state = mPersonInfoView.getVisibility();
                    mPersonInfoView.setVisibility(state == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        }
    };

    void initSuggestSearchView(View rootView) {
        View v = rootView.findViewById(R.id.suggest_mylocation);
        v.setOnClickListener(mSuggestSearchClick);
        v = rootView.findViewById(R.id.suggest_favorite);
        v.setOnClickListener(mSuggestSearchClick);
        v = rootView.findViewById(R.id.suggest_personal);
        v.setOnClickListener(mSuggestSearchClick);
    }

    /**
     * Runs on the background thread. It splits mCategories into pages of eight slots, filled row
     * by row at index page*8 + row*4 + col. For example, 11 categories give 11/8 = 1 plus 1 for
     * the remainder 3, so 2 pages; page 1 holds indexes 8 to 10 in row 0, columns 0 to 2, and its
     * other five slots stay null. Zero categories give zero pages.
     */
    void getAllCategoryData() {
        CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
        mCategories = cateDbs.getAllCategory(0, false);
        int pages = mCategories.length / 8 + (mCategories.length % 8 != 0 ? 1 : 0);
        mAllPages = new CategoryOnPage[pages];
        for (int i = 0; i < pages; i++) {
            CategoryOnPage pageData = new CategoryOnPage();
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    // Slots past the end stay null, and initPage makes them INVISIBLE, so the grid
                    // keeps its shape on the last page.
                    pageData.row[row][col] = null;
                    int idx = i * 8 + (row * 4 + col);
                    if (idx < mCategories.length)
                        pageData.row[row][col] = mCategories[idx];
                }
            }
            mAllPages[i] = pageData;
        }
    }

    String[] mHistoryDatas = null;

    /**
     * Keywords from HistoryDatabase; a null or empty result hides the whole history section in
     * onPostExecute.
     */
    void getAllHistroyData() {
        HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
        mHistoryDatas = dbs.queryAllKeyword();
    }

    LoadAllViewTask mTask;

    /**
     * Cancels any running load before starting a new one. A cancelled AsyncTask does not run
     * onPostExecute, so only the latest task updates the views.
     */
    @Override
    public void updateAllViews() {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        mTask = new LoadAllViewTask();
        // THREAD_POOL_EXECUTOR is AsyncTask's static pool, reached through TempTask; it runs the
        // task in parallel instead of on the default serial executor.
        mTask.executeOnExecutor(TempTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    View mGroupRecentView;
    View mGroupHistoryView;

    /**
     * Expects at least one entry, because it reads histories[0]; onPostExecute calls it only for a
     * non-empty array. The second row shows only with two or more entries, and More shows only
     * with more than two. For example, three entries show both rows plus More.
     */
    void initRecentView(View historyView, final String[] histories) {
        TextView recent1View = (TextView) historyView.findViewById(R.id.textview_recent_1);
        TextView recent2View = (TextView) historyView.findViewById(R.id.textview_recent_2);
        // Hidden first, so a reload with fewer entries does not keep an earlier More button.
        mMoreHistoryView.setVisibility(View.GONE);
        recent1View.setText(histories[0]);
        recent2View.setVisibility(View.GONE);
        if (histories.length > 1) {
            recent2View.setText(histories[1]);
            recent2View.setVisibility(View.VISIBLE);
        }

        if (histories.length > 2) {
            mMoreHistoryView.setVisibility(View.VISIBLE);
        }

        // The click listeners hold the histories array and search for its first or second entry.
        recent1View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainScreen.getInstance().hideSearchScreen();
                MainScreen.getInstance().searchByKeyword(histories[0]);

            }
        });

        recent2View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainScreen.getInstance().hideSearchScreen();
                MainScreen.getInstance().searchByKeyword(histories[1]);

            }
        });
    }

    /**
     * onPreExecute shows the spinner and hides the content, doInBackground fills the category and
     * history fields, and onPostExecute shows the refreshed content.
     */
    class LoadAllViewTask extends TempTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingView.setVisibility(View.VISIBLE);
            mCategoryPageView.setVisibility(View.GONE);
            mAllHistoryView.setVisibility(View.GONE);
            mMoreHistoryView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // get all category or update new any category
            getAllCategoryData();

            // get all history keyword
            getAllHistroyData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The view update runs as a message posted on mHandler.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                    mCategoryAdapter.notifyDataSetChanged();
                    // Goes back to the first page, because the new page count may be smaller than
                    // the current position.
                    mCategoryPageView.setCurrentItem(0);
                    mCategoryPageView.setVisibility(View.VISIBLE);
                    mAllHistoryView.setVisibility(View.VISIBLE);
                    // Each load collapses the history back to the two-item recent group.
                    mGroupRecentView.setVisibility(View.VISIBLE);
                    mGroupHistoryView.setVisibility(View.GONE);
                    mAllHistoryView.setVisibility(View.VISIBLE);
                    // An empty history hides the section and skips initRecentView, which needs
                    // element 0.
                    if (mHistoryDatas == null || mHistoryDatas.length == 0) {
                        mAllHistoryView.setVisibility(View.GONE);
                    } else {

                        initRecentView(mAllHistoryView, mHistoryDatas);
                        initHistoryView(mAllHistoryView, mHistoryDatas);
                    }
                }
            });
        }
    }

    /**
     * Clears the full list and adds one row per keyword. Each row's tag holds its keyword, which
     * the click listener reads back. removeAllViews runs at once, but each addView is posted to
     * mHandler, so the rows are appended later, in the order they were posted.
     */
    void initHistoryView(View historyView, final String[] histories) {
        final ViewGroup allHistoryView = (ViewGroup) historyView.findViewById(R.id.list_all_history);
        allHistoryView.removeAllViews();

        for (int i = 0; i < histories.length; i++) {

            final TextView title = (TextView) mInflater.inflate(R.layout.new_item_history, null);
            title.setText(histories[i]);
            title.setTag(histories[i]);
            title.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String data = (String) v.getTag();
                    MainScreen.getInstance().hideSearchScreen();
                    MainScreen.getInstance().searchByKeyword(data);
                }
            });
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    allHistoryView.addView(title);
                }
            });

        }
    }

    /**
     * AsyncTask base with Object parameters, no progress type and a Void result, used by
     * LoadAllViewTask.
     */
    private abstract class TempTask extends AsyncTask<Object, Void, Void> {
    }

    /**
     * Category
     */

    class CategoryOnPage {
        /**
         * Two rows of four slots; row[r][c] holds the category at index page*8 + r*4 + c.
         */
        Category[][] row = null;

        public CategoryOnPage() {
            row = new Category[2][];
            row[0] = new Category[4];
            row[1] = new Category[4];
        }
    }

    /**
     * Serves the pages in mAllPages to the ViewPager; each page object is its inflated view.
     */
    class CategoryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A null mAllPages, before the first load, gives zero pages.
            return mAllPages == null ? 0 : mAllPages.length;
        }

        public Object getItem(int position) {
            return mAllPages == null ? null : mAllPages[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages made before are rebuilt on notifyDataSetChanged, so a reload shows the new order.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the identity check matches it.
            return view == (View) object;
        }

        /**
         * Both destroyItem forms, the ViewGroup one and the older View one, remove the page view
         * from the pager.
         */
        public void destroyItem(ViewGroup conteiner, int position, Object object) {
            ((ViewPager) conteiner).removeView((View) object);
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Inflates the two-row page, finds the row_1 and row_2 containers by name through
         * AppUtils.getResId, and fills each from this page's CategoryOnPage.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mInflater.inflate(R.layout.new_two_row_categories, null);
            CategoryOnPage pageData = (CategoryOnPage) getItem(position);
            for (int i = 0; i < 2; i++) {
                int resId = AppUtils.getResId("row_" + (i + 1), R.id.class);
                View rowView = view.findViewById(resId);
                initPage(rowView, pageData, i);
            }

            ((ViewPager) container).addView(view);
            return view;
        }

        /**
         * Fills the four cells row_item_category_1 to 4 of one row. A null slot is made INVISIBLE
         * so the cell keeps its place. The icon text comes from the string resource named "cat_"
         * plus the code; if that id is not positive, the icon is blank and the cell is disabled.
         */
        void initPage(View rowView, CategoryOnPage pageData, int rowIdx) {
            for (int i = 0; i < 4; i++) {
                int resId = AppUtils.getResId("row_item_category_" + (i + 1), R.id.class);
                View itemCategoryView = rowView.findViewById(resId);

                TextView imgCategory_ = (TextView) itemCategoryView.findViewById(R.id.item_category_image_);
                TextView tvCategory = (TextView) itemCategoryView.findViewById(R.id.item_category_text);

                Category data = pageData.row[rowIdx][i];
                if (data == null) {
                    itemCategoryView.setVisibility(View.INVISIBLE);
                } else {
                    int stringId = AppUtils.getResId("cat_" + data.code, R.string.class);
                    // The bounds are strict: codes 10001 to 10039 use iconFontX, and 10000, 10040
                    // and everything else use iconFont. For example, code 10005 uses iconFontX
                    // with the string cat_10005.
                    if (10000 < data.code && data.code < 10040) {
                        imgCategory_.setTypeface(App.iconFontX);
                    } else {
                        imgCategory_.setTypeface(App.iconFont);
                    }
                    if (stringId > 0) {
                        imgCategory_.setText(stringId);
                    } else {
                        imgCategory_.setText("");
                        itemCategoryView.setEnabled(false);
                    }
                    tvCategory.setText(data.nameV);
                    itemCategoryView.setTag(data);
                }
                // The click reads the Category back from the tag set above.
                itemCategoryView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Category data = (Category) v.getTag();
                        CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());

                        // Pre-increment raises the in-memory count and the stored count by one
                        // before the search starts; the top count (Integer.MAX_VALUE) stays as is.
                        cateDbs.update(data.code, data.count == Integer.MAX_VALUE ? data.count : ++data.count);
                        // Hides the search screen, then searches by the category's code and
                        // display name.
                        MainScreen.getInstance().hideSearchScreen();
                        MainScreen.getInstance().searchByCategory(data.code, data.nameV);
                    }
                });
            }
        }
    }

    /**
     * Fillter
     */

    class ListFilter extends Filter {

        /**
         * Matches the lower-cased, sign-stripped constraint against nameSearchV and nameSearchE of
         * each category, using the names as stored and lower-cased, without sign stripping.
         * publishResults then splits the matches into pages again.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            TrimSign trimSign = TrimSign.getIntances();
            String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
            String constrainTrimSign = trimSign.unicodeTrimSign(constraintStr);
            FilterResults result = new FilterResults();
            // An empty constraint returns the full category list.
            if (constraint != null && constraint.toString().length() > 0) {

                ArrayList<Category> filterItems = new ArrayList<>();

                synchronized (this) {
                    for (Category item : mCategories) {
                        if (item != null) {
                            String nameV = item.nameSearchV;
                            String nameE = item.nameSearchE;
                            Log.e(TAG, "NameV:" + nameV);
                            Log.e(TAG, "NameE:" + nameE);

                            if (nameV.toLowerCase(Locale.getDefault()).contains(constrainTrimSign) || nameE.toLowerCase(Locale.getDefault()).contains(constrainTrimSign)) {
                                filterItems.add(item);
                            }
                        }
                    }
                    // Copied into a Category array, because publishResults casts values to
                    // Category[].
                    int count = filterItems.size();
                    Category[] temps = new Category[count];

                    for (int i = 0; i < count; i++) {
                        Category item = filterItems.get(i);
                        temps[i] = item;
                    }

                    result.count = count;
                    result.values = temps;
                }
            } else {
                //No constraint-> Filter with the orginal data
                synchronized (this) {
                    result.count = mCategories.length;   //list of orginal
                    result.values = mCategories;
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Category[] filtered = (Category[]) results.values;
            // The same eight-slot paging as getAllCategoryData; for example, 8 matches give
            // exactly 1 page with no spare slots.
            int pages = filtered.length / 8 + (filtered.length % 8 == 0 ? 0 : 1);
            mAllPages = new CategoryOnPage[pages];
            for (int i = 0; i < pages; i++) {
                CategoryOnPage pageData = new CategoryOnPage();
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        pageData.row[row][col] = null;
                        int idx = i * 8 + (row * 4 + col);
                        if (idx < filtered.length) {
                            pageData.row[row][col] = filtered[idx];
                            Log.e("TEST", filtered[idx].nameV);
                        }
                    }
                }
                mAllPages[i] = pageData;
            }
            // getItemPosition returns POSITION_NONE, so this rebuilds every page from the new
            // mAllPages.
            mCategoryAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Recycler view
     *
     */

    private void initRecylcerView(View rootView) {
        // A vertical linear list of filter results; onClick also uses mLayoutManager to find the
        // clicked position.
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.all_suggesstion_recyclerview);
        mRecyclerAdapter = new RecyclerAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Builds the typed-search list: matching history keywords first, sorted so those starting with
     * the query come first, then matching categories in database order. It reads mHistoryDatas and
     * mCategories, which filter only lets it do once the pager is visible.
     */
    class SuggestionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            TrimSign trimSign = TrimSign.getIntances();
            String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
            final String constrainTrimSign = trimSign.unicodeTrimSign(constraintStr);
            FilterResults result = new FilterResults();
            // Blank or whitespace-only input gives count 0 and null values, and publishResults
            // then shows the scroll view again.
            if (constraint != null && constraint.toString().trim().length() > 0) {

                ArrayList<Category> filterdCategoryData = new ArrayList<>();
                ArrayList<String> filterdHistory = new ArrayList<>();

                for (String item : mHistoryDatas) {
                    // Compared without tone marks on both sides, as the typed text is.
                    if (trimSign.unicodeTrimSign(item.toLowerCase(Locale.getDefault())).contains(constrainTrimSign)) {
                        filterdHistory.add(item);
                    }
                }

                // Entries whose sign-stripped text starts with the query sort ahead; ties are
                // ordered by String.compareTo on the original text. For example, with query "ca",
                // "cafe" sorts before "banh ca" because only the first starts with "ca".
                Collections.sort(filterdHistory, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        TrimSign ts = TrimSign.getIntances();
                        String l = ts.unicodeTrimSign(lhs.toLowerCase(Locale.getDefault()));
                        String r = ts.unicodeTrimSign(rhs.toLowerCase(Locale.getDefault()));
                        if (l.startsWith(constrainTrimSign)) {
                            if (r.startsWith(constrainTrimSign))
                                return lhs.compareTo(rhs);
                            return -1;
                        }
                        if (r.startsWith(constrainTrimSign))
                            return 1;
                        return lhs.compareTo(rhs);
                    }
                });

                for (Category item : mCategories) {
                    if (item != null) {
                        String nameV = item.nameSearchV;
                        String nameE = item.nameSearchE;

                        // Category names are lower-cased but not passed through unicodeTrimSign
                        // before the match.
                        if (nameV.toLowerCase(Locale.getDefault()).contains(constrainTrimSign) || nameE.toLowerCase(Locale.getDefault()).contains(constrainTrimSign)) {
                            filterdCategoryData.add(item);
                        }
                    }
                }

                int categoryCount = filterdCategoryData.size();
                int historyCount = filterdHistory.size();
                // History keywords fill indexes 0 to historyCount-1, and categories follow from
                // historyCount.
                Object[] tmp = new Object[categoryCount + historyCount];
                for (int i = 0; i < historyCount; i++) {
                    tmp[i] = filterdHistory.get(i);
                }
                for (int i = 0; i < categoryCount; i++) {
                    Category item = filterdCategoryData.get(i);
                    tmp[i + historyCount] = item;
                }

                result.count = tmp.length;
                result.values = tmp;

            } else {
                synchronized (this) {
                    result.count = 0;
                    result.values = null;
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With results, it stores the sign-stripped query for bolding, swaps in the new array
            // and shows the recycler over the scroll view; with none, the scroll view comes back.
            if (results.count > 0) {
                TrimSign trimSign = TrimSign.getIntances();
                String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
                String constrainTrimSign = trimSign.unicodeTrimSign(constraintStr);
                mRecyclerAdapter.setFilterText(constrainTrimSign);
                mFilterResult = (Object[]) results.values;
                mRecyclerAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.VISIBLE);
                mScrollView.setVisibility(View.GONE);
            } else {
                mScrollView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        }

    }

    private final SuggestionFilter mSuggestionFilter = new SuggestionFilter();

    /**
     * The query is ignored before initAllViews and during a load, since onPreExecute hides the
     * pager.
     */
    public void filter(String query) {
        if (mCategoryPageView != null && mCategoryPageView.getVisibility() == View.VISIBLE) {
            mSuggestionFilter.filter(query);
        }
    }

    /**
     * Binds mFilterResult rows by runtime type, History String or Category; the adapter itself is
     * the click listener for every row.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHodler> implements
            View.OnClickListener {
        private String mFilterText;

        @Override
        public int getItemCount() {
            return mFilterResult != null ? mFilterResult.length : 0;
        }

        @Override
        public void onBindViewHolder(MyViewHodler holder, int position) {
            Object item = mFilterResult[position];
            if (item instanceof String) {

                String str = (String) item;
                String tmp = str;
                if (mFilterText != null) {
                    // Wraps each exact occurrence of the stored filter text in bold tags. For
                    // example, filter "pho" turns "pho bo" into "<b>pho</b> bo", while text that
                    // differs in case or marks is not bolded.
                    tmp = str.replace(mFilterText, "<b>" + mFilterText + "</b>");
                }
                holder.textView.setText(Html.fromHtml(tmp));
                holder.image.setImageResource(R.drawable.ic_history_normal);
                holder.image.setVisibility(View.VISIBLE);
                holder.image_.setVisibility(View.GONE);
                // Holders are reused, so each branch sets both icon views and the background;
                // history rows clear the background with resource 0.
                holder.imageBkg.setBackgroundResource(0);

            } else if (item instanceof Category) {
                Category categoryData = (Category) item;
                // Same icon font and string lookup rules as initPage, but a missing icon leaves
                // the row enabled.
                int iconId = AppUtils.getResId("cat_" + categoryData.code, R.string.class);

                if (10000 < categoryData.code && categoryData.code < 10040) {
                    holder.image_.setTypeface(App.iconFontX);
                } else {
                    holder.image_.setTypeface(App.iconFont);
                }
                if (iconId > 0) {
                    holder.image_.setText(iconId);
                } else {
                    holder.image_.setText("");
                }
                holder.image_.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                holder.textView.setText(categoryData.nameV);
                holder.imageBkg.setBackgroundResource(R.drawable.new_bkg_circle);
            }
        }

        @Override
        public MyViewHodler onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_all_suggestion_recycler, parent, false);
            return new MyViewHodler(itemView);
        }

        public void setFilterText(String str) {
            mFilterText = str;
        }

        class MyViewHodler extends RecyclerView.ViewHolder {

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
                // Every row sends clicks to RecyclerAdapter.onClick.
                itemView.setOnClickListener(RecyclerAdapter.this);
            }
        }

        @Override
        public void onClick(View v) {
            // Gets the clicked row's adapter position from the layout manager, then runs a keyword
            // or category search by the item's type.
            final int pos = mLayoutManager.getPosition(v);
            if (mFilterResult[pos] instanceof String) {
                MainScreen.getInstance().hideSearchScreen();
                MainScreen.getInstance().searchByKeyword((String) mFilterResult[pos]);
            } else if (mFilterResult[pos] instanceof Category) {
                Category categoryData = (Category) mFilterResult[pos];
                MainScreen.getInstance().hideSearchScreen();
                MainScreen.getInstance().searchByCategory(categoryData.code, categoryData.nameV);
            }
        }
    }

}
