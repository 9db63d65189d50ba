/*
 * Shows point-of-interest search results in a RecyclerView inside a sliding-up panel, and loads
 * more results as the user scrolls. setData copies a result list and the searcher's reported total
 * into fields that the adapter reads for its row count and view types. While fewer items are held
 * than the total, one extra loading-footer row is shown. When that last row becomes visible, the
 * scroll listener asks the POISearcher singleton for the next page and registers this screen as
 * its listener, so updateUIWithData later posts a call to MainScreen's updatePOIList.
 * setSlidingContainer must be called before initAllViews, because list setup hands the
 * RecyclerView to the panel and the header click toggles the panel.
 */
package org.welvirel.tnd.screen;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.DividerItemDecoration;
import org.welvirel.tnd.view.SlidingUpPanelLayout;

public class POIListScreen extends Screen implements Searcher.UpdateUIListener {
    public static final String TAG = POIListScreen.class.getName();

    /**
     * Taken from the activity in onCreateView and used by the adapter to inflate both row layouts.
     */
    private LayoutInflater mInflater;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter<?> mAdapter;
    private LinearLayoutManager mLayoutManager;
    private SlidingUpPanelLayout mSlidingContainer;

    /**
     * Copy of the list last passed to setData; null until then, which the adapter counts as zero
     * rows.
     */
    private List<POI> mPOIs;
    /**
     * Known result total; compared with mPOIs.size() to decide whether a footer row is shown and
     * whether scrolling should request another page.
     */
    private int mTotalPOIs;

    private ImageView mArrowView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.fragment_poi_list, null);
    }

    @Override
    public void initAllViews() {

        // The guard keeps repeated calls from adding a second adapter, divider decoration and
        // scroll listener to the same list.
        if (!mInitialized) {
            View rootView = getView();
            initRecyclerView(rootView);
            initHeader(rootView);
            mArrowView = (ImageView) rootView.findViewById(R.id.image_arrow);
            mInitialized = true;
        }
    }

    public void rotateArrowToUp() {

        // Both rotations give an explicit start angle, so the arrow jumps to 0 (or 180) before
        // turning over 500 ms, whatever its current angle.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mArrowView, "rotation", 0, 180);
        anim.setDuration(500);
        anim.start();
    }

    public void rotateArrowToDown() {

        ObjectAnimator anim = ObjectAnimator.ofFloat(mArrowView, "rotation", 180, 0);
        anim.setDuration(500);
        anim.start();
    }

    @Override
    public void updateAllViews() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void setData(List<POI> data) {

        // Every new result list turns the arrow to its up position.
        rotateArrowToUp();

        mPOIs = new ArrayList<POI>(data);
        int temp = POISearcher.getInstance().totalPOIs;

        // Keep the previous total when the searcher reports none
        if (temp == 0) {
            temp = mTotalPOIs;
        }

        // The stored total drives the footer: 20 items with a total of 35 gives 21 rows, the last
        // being the loading footer.
        mTotalPOIs = temp;

        notifyAdapter();
    }

    public void resetListPosition() {

        // The layout manager is created together with the list in initRecyclerView, so before
        // initAllViews both are null and this does nothing.
        if (mRecyclerView != null) {
            mLayoutManager.scrollToPosition(0);
        }
    }

    public void notifyAdapter() {

        // The adapter exists only after initAllViews; before then setData just stores the data for
        // the first layout pass.
        if (mAdapter != null) {

            // With more than ten items, the row at index mPOIs.size(), where the loading footer
            // sits, is also flagged as changed before the full refresh.
            if (mPOIs.size() > 10) {
                mAdapter.notifyItemChanged(mPOIs.size());
            }

            mAdapter.notifyDataSetChanged();

            int count = mAdapter.getItemCount();

            Log.e("TEST", "RecyclerView Notified " + count);
        }
    }

    @Override
    public void updateUIWithData(Searcher searcher, final Object data) {

        // The Handler is created on the first call, bound to the looper of the calling thread, and
        // reused after that; the refresh runs on that looper.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                MainScreen.getInstance().updatePOIList();
            }
        });

        // Clearing the flag as soon as results arrive lets the next scroll to the bottom request a
        // further page, even before the posted refresh has run.
        isNext = false;
    }

    /**
     * True while a page request is outstanding: set by the scroll listener and cleared in
     * updateUIWithData, it stops repeated onScrolled callbacks from starting duplicate searches.
     */
    private boolean isNext = false;

    private void initHeader(View rootView) {

        View v = rootView.findViewById(R.id.poi_list_header);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the header toggles the panel between expanded and collapsed.
                if (mSlidingContainer.isExpanded()) {
                    mSlidingContainer.collapsePane();
                }
                else {
                    mSlidingContainer.expandPane();
                }
            }
        });
    }

    public void registerScrollableView() {

        // Re-attaches the list as the panel's scrollable view; it does nothing until initAllViews
        // has created the list.
        if (mRecyclerView != null) {
            mSlidingContainer.setScrollableView(mRecyclerView);
        }
    }

    public void setSlidingContainer(SlidingUpPanelLayout slidingLayout) {
        mSlidingContainer = slidingLayout;
    }

    private void initRecyclerView(View rootView) {

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.poi_list_recyclerview);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                1, R.drawable.vbd_divider_one));

        // Needs mSlidingContainer to be set already through setSlidingContainer, otherwise this
        // throws.
        mSlidingContainer.setScrollableView(mRecyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The layout manager's count includes the footer row, so the condition below holds
                // when the footer, or the last item if no footer is shown, is on screen.
                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // Load the next page once the last item becomes visible
                if (lastVisibleItem == (totalItemCount - 1)
                        && mPOIs != null && mPOIs.size() < mTotalPOIs) {

                    // Blocks further requests until updateUIWithData clears the flag.
                    if (isNext) {
                        return;
                    }

                    isNext = true;
                    Log.e("TEST", "next page");
                    POISearcher poiSearcher = POISearcher.getInstance();

                    // The page is the searcher's held count divided by 10, rounded up: 20 held
                    // gives page 2, and 25 held gives 2 + 1 = 3.
                    int page = poiSearcher.getPOIs().size() / 10;

                    if ((poiSearcher.getPOIs().size() % 10) != 0) {
                        page++;
                    }
                    poiSearcher.setPage(page);
                    // Registering this screen as the listener is what routes the search's
                    // completion back to updateUIWithData.
                    poiSearcher.setUpdateUIListener(POIListScreen.this);
                    poiSearcher.search();

                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Reads the outer mPOIs and mTotalPOIs directly, has item and loading-footer row types, and
     * acts as the click listener for item rows.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {

        public static final int VIEW_TYPE_ITEM = 0;
        public static final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemCount() {

            int size = 0;

            if (mPOIs != null) {
                size = mPOIs.size();

                // Extra row for the loading footer while more results exist
                if (size < mTotalPOIs) {
                    size++;
                }
            }

            return size;
        }

        @Override
        public int getItemViewType(int position) {

            // Assumes mPOIs is set; getItemCount returns 0 while it is null, so no positions are
            // asked for then.
            int size = mPOIs.size();

            return position < size ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = getItemViewType(position);

            // Footer rows need no binding; only item rows are filled from the POI at the same
            // index.
            if (viewType == VIEW_TYPE_ITEM && holder instanceof RecyclerViewHolder) {

                RecyclerViewHolder viewholder = (RecyclerViewHolder) holder;
                POI poi = mPOIs.get(position);

                viewholder.tvTitle.setText(poi.title);
                viewholder.tvAddress.setText(poi.getAddress());

                CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
                Category cate = cateDbs.getCategoryByCode(poi.categoryCode);

                if (cate != null) {
                    viewholder.tvCategoryName.setText(cate.nameV);

                    // The icon is a string resource found by name, for example "cat_" plus the
                    // code, and is shown as text in an icon font.
                    String key = "cat_" + cate.code;
                    Class<?> cls = R.string.class;
                    int iconId = AppUtils.getResId(key, cls);

                    // Codes strictly between 10000 and 10040 use iconFontX: 10005 does, while
                    // 10000 and 10040 fall back to iconFont.
                    if ((10000 < cate.code) && (cate.code < 10040)) {
                        viewholder.imgCategory.setTypeface(App.iconFontX);
                    } else {
                        viewholder.imgCategory.setTypeface(App.iconFont);
                    }

                    viewholder.imgCategory.setText(iconId);
                } else {
                    // Clearing both fields keeps a recycled holder from showing the previous row's
                    // category.
                    viewholder.tvCategoryName.setText("");
                    viewholder.imgCategory.setText("");
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Stays null for any view type other than the two defined ones.
            RecyclerView.ViewHolder holder = null;

            if (viewType == VIEW_TYPE_ITEM) {

                View v = mInflater.inflate(R.layout.item_poi_list, parent, false);
                holder = new RecyclerViewHolder(v);

            } else if (viewType == VIEW_TYPE_LOADING) {

                View v = mInflater.inflate(R.layout.view_listview_footer, parent, false);
                holder = new FooterViewHolder(v);

            }
            return holder;
        }

        @Override
        public void onClick(View v) {

            // The detail screen receives the whole list plus the tapped position, so it can move
            // between results.
            int position = mLayoutManager.getPosition(v);
            NewPOIDetailScreen2 screen = (NewPOIDetailScreen2) getFragmentManager().findFragmentByTag(NewPOIDetailScreen2.TAG);
            if (screen != null) {
                screen.setData(mPOIs, 1);
                MainScreen.getInstance().showResultScreen(MainScreen.RESULT_SCREEN_DETAIL);

                // Only a tap on the first row also selects its marker on the
                // ObjectSelectedOverlay.
                if (position == 0) {
                    ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) MainScreen.getInstance().getOverlay(ObjectSelectedOverlay.TAG);
                    if (objSelectedOverlay != null) {
                        objSelectedOverlay.selectedMarkerItem(mPOIs.get(position));
                    }
                }

                screen.setCurrentPosition(position);

                // With the panel expanded, the action bar shows the tapped POI's title at full
                // opacity (alpha 255).
                if (mSlidingContainer.isExpanded()) {

                    App.activity.setActionBarTitle(mPOIs.get(position).title);
                    App.activity.showActionBar();
                    App.activity.setActionBarBackgroundAlpha(255);

                    screen.changeHeaderBackground(true);
                }
            }
        }

        class RecyclerViewHolder extends RecyclerView.ViewHolder {

            public TextView tvTitle;
            public TextView tvAddress;
            public TextView tvCategoryName;
            public TextView imgCategory;

            public RecyclerViewHolder(View v) {
                super(v);
                // Only item rows get the click listener; footer rows do not respond to taps.
                v.setOnClickListener(RecyclerAdapter.this);

                tvTitle = (TextView) v.findViewById(R.id.nearby_poi_title);
                tvAddress = (TextView) v.findViewById(R.id.nearby_poi_address);
                tvCategoryName = (TextView) v.findViewById(R.id.nearby_poi_category_name);
                imgCategory = (TextView) v.findViewById(R.id.nearby_poi_image_category);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            public ProgressBar footerView;

            public FooterViewHolder(View v) {
                super(v);
                footerView = (ProgressBar) v.findViewById(R.id.footer_loading);
            }
        }
    }

}
