/*
 * Shows, as one page of the add-POI flow, the points of interest near the new POI's location,
 * filtered by the categories picked earlier. setCategoriesSelected stores the selection and notes
 * whether it matches the previous one. searchPOIsNearby then runs the shared POISearcher only when
 * it differs, showing a loading view until the searcher's callback refills mPOIs and refreshes the
 * adapter. The button bar moves back or forward through the container AddPOIScreen. Tapping a row
 * hides the container and asks MainScreen to show the detail for that row's position.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AppUtils;

public class APListPOIsNearbyScreen extends PageScreen {

    public static final String TAG = APListPOIsNearbyScreen.class.getName();

    private ListView mPOIsView;
    private LayoutInflater mInflater;
    private POIAdapter mPOIAdapter;
    private View mLoadingView;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, never replaced, so the
     * adapter always reads the same list object.
     */
    private List<POI> mPOIs = new ArrayList<POI>();
    private int[] mCategoriesSelected;
    /**
     * True when the latest selection equals the previous one element by element, which makes
     * searchPOIsNearby skip the search and keep the earlier results on screen.
     */
    private boolean mSameCategory = false;

    public APListPOIsNearbyScreen(Screen containerScreen) {
        super(containerScreen);
    }

    /**
     * Order matters: {3,7} after {3,7} counts as the same, but {7,3} after {3,7} does not. A first
     * call, or a change in length, leaves mSameCategory false. Once a selection exists, cates must
     * be non-null, since its length is read. The array reference is stored as given.
     */
    public void setCategoriesSelected(int[] cates) {
        mSameCategory = false;
        if (mCategoriesSelected != null) {
            if (mCategoriesSelected.length == cates.length) {
                boolean bSame = true;
                for (int i = 0; i < cates.length; i++) {
                    if (mCategoriesSelected[i] != cates[i]) {
                        bSame = false;
                        break;
                    }
                }
                mSameCategory = bSame;
            }
        }

        mCategoriesSelected = cates;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept for the adapter, which inflates every row with it.
        mInflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_ap_list_poi_nearby, container, false);

        return view;
    }

    @Override
    public void initAllViews() {
        View view = getView();

        mPOIsView = (ListView) view.findViewById(R.id.listview_ap_list_pois_nearby);
        mPOIAdapter = new POIAdapter();
        mPOIsView.setAdapter(mPOIAdapter);

        mInitialized = true;

        mPOIsView.setVisibility(View.VISIBLE);
        mLoadingView = view.findViewById(R.id.view_ap_list_pois_nearby_loading);
        mLoadingView.setVisibility(View.GONE);

        // The empty message follows whatever mPOIs already holds, so a view rebuilt after a search
        // still shows the earlier results instead of the message.
        if (mPOIAdapter.getCount() > 0) {
            getView().findViewById(R.id.ap_list_pois_no_nearby).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ap_list_pois_no_nearby).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initActionBarTitle() {
        App.activity.setActionBarTitle(R.string.actionbar_ap_list_poi_nearby);
        App.activity.setActionBarBackgroundAlpha(255);
        App.activity.showActionBar();
    }

    @Override
    public void initButtonBarView() {
        View view = getContainerScreen().getView();
        mPrevButton = (Button) view.findViewById(R.id.button_add_poi_prev);
        mNextButton = (Button) view.findViewById(R.id.button_add_poi_next);
        mFinishButton = (Button) view.findViewById(R.id.button_add_poi_finish);

        // These labels replace the layout's own. On this page "Next" means creating a new POI
        // rather than choosing one from the list.
        mPrevButton.setText("Prev");
        mNextButton.setText("Create New POI");

        mPrevButton.setOnClickListener(mButtonBarOnClick);
        mNextButton.setOnClickListener(mButtonBarOnClick);

        mPrevButton.setEnabled(true);
        mNextButton.setEnabled(true);

        // This page has no Finish step, so the button is hidden.
        mFinishButton.setVisibility(View.GONE);
    }

    /**
     * @see @link{org.welvirel.tnd.screen.Screen#updateAllViews()}
     */
    @Override
    public void updateAllViews() {
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back key to the caller.
        return false;
    }

    /**
     * Needs initAllViews to have run first, because the loading and list views are used directly.
     * With an unchanged selection, nothing at all happens and the views keep their current state.
     */
    public void searchPOIsNearby() {

        if (!mSameCategory) {
            mLoadingView.setVisibility(View.VISIBLE);
            mPOIsView.setVisibility(View.GONE);

            // The searcher is a shared instance, so its type, listener, point and categories are
            // all set again before every search rather than relied on from a previous use.
            POISearcher poiSearcher = POISearcher.getInstance();
            poiSearcher.setSearchType(2);
            poiSearcher.setUpdateUIListener(new Searcher.UpdateUIListener() {
                @Override
                public void updateUIWithData(Searcher searcher, Object data) {
                    mLoadingView.setVisibility(View.GONE);

                    // A null result clears the list and shows the empty message. The list view
                    // stays hidden here, because only the non-null branch makes it visible again.
                    if (data == null) {
                        getView().findViewById(R.id.ap_list_pois_no_nearby).setVisibility(
                                View.VISIBLE);
                        mPOIs.clear();
                        mPOIAdapter.notifyDataSetChanged();
                    } else {
                        // Data that is not a List leaves the old rows in place, but the list view
                        // is still made visible.
                        if (data instanceof List<?>) {
                            mPOIs.clear();
                            mPOIs.addAll((List<POI>) data);
                            mPOIAdapter.notifyDataSetChanged();

                            getView().findViewById(R.id.ap_list_pois_no_nearby).setVisibility(
                                    View.GONE);
                        }
                        mPOIsView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The search centre is the location of the POI being created. The cast assumes the
            // container is an AddPOIScreen.
            poiSearcher.setGeoPoint(((AddPOIScreen) getContainerScreen()).getNewPOI().geoPoint);
            poiSearcher.setCategories(mCategoriesSelected);
            poiSearcher.search();
        }
    }

    /**
     * BUTTON ACTIONS
     */
    View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            Screen containerScreen = getContainerScreen();
            // Going back also drops any properties already set on the new POI, so they are chosen
            // again on the earlier page.
            if (id == R.id.button_add_poi_prev) {
                // Previous POI
                if (containerScreen instanceof AddPOIScreen) {
                    ((AddPOIScreen) containerScreen).prevPage();
                    ((AddPOIScreen) containerScreen).getNewPOI().properties = null; // reset
                }
            } else if (id == R.id.button_add_poi_next) {
                // Next to Info
                if (containerScreen instanceof AddPOIScreen) {
                    // The next page is fetched before nextPage() so that, after the move, its
                    // views can be refreshed with the current data.
                    Screen nextScreen = ((AddPOIScreen) containerScreen).getNextPage();
                    ((AddPOIScreen) containerScreen).nextPage();

                    if (nextScreen instanceof APPOIInfoScreen) {
                        ((APPOIInfoScreen) nextScreen).updateAllViews();
                    }
                }
            }
        }
    };

    /**
     * POI ADAPTER
     */
    @SuppressLint("ClickableViewAccessibility")
    private class POIAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPOIs.size();
        }

        @Override
        public Object getItem(int position) {
            return mPOIs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position stands in as the id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled. A holder is built once per inflated row and kept in its tag, so
            // later binds skip the findViewById lookups.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_poi_list, null);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.nearby_poi_title);
                holder.address = (TextView) view.findViewById(R.id.nearby_poi_address);
                holder.categoryName = (TextView) view.findViewById(R.id.nearby_poi_category_name);
                holder.categoryIcon = (TextView) view.findViewById(R.id.nearby_poi_image_category);
                view.setTag(holder);
            }

            // The position written into the holder is what onItemClick later passes on, so it has
            // to be rewritten on every bind of a recycled row.
            POI poi = mPOIs.get(position);

            // Bind info with view
            holder.postiton = position;
            holder.title.setText(poi.title);
            holder.address.setText(poi.getAddress());

            // Category
            CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
            Category cate = cateDbs.getCategoryByCode(poi.categoryCode);
            // A category code with no match clears the name and icon, so a recycled row shows
            // nothing of the POI displayed there before.
            if (cate != null) {
                holder.categoryName.setText(cate.nameV);

                // The icon is a string resource looked up by the name "cat_" plus the code, drawn
                // as a glyph of an icon font in a TextView.
                int iconId = AppUtils.getResId("cat_" + cate.code, R.string.class);
                // Codes strictly between 10000 and 10040 use iconFontX: 10005 gets iconFontX,
                // while 10000 and 10040 fall through to iconFont.
                if (10000 < cate.code && cate.code < 10040) {
                    holder.categoryIcon.setTypeface(App.iconFontX);
                } else {
                    holder.categoryIcon.setTypeface(App.iconFont);
                }

                holder.categoryIcon.setText(iconId);
            } else {
                holder.categoryName.setText("");
                holder.categoryIcon.setText("");
            }

            // One listener serves every row, so the stored down coordinates are shared; only the
            // row currently being touched uses them.
            view.setOnTouchListener(mPOIItemOnTouch);

            return view;
        }

        View.OnTouchListener mPOIItemOnTouch = new View.OnTouchListener() {
            // Distances are measured from event.getX/getY. For example, down at (10,10) and up at
            // (80,50) counts as a tap, while up at (120,10) does not.
            final int TOUCH_THRESHOLD = 100;
            private float initialX = 0, initialY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        initialX = event.getX();
                        initialY = event.getY();
                    }

                    // The highlight is applied on down and again on every move, until an up or
                    // cancel clears it.
                    view.setSelected(true);
                    view.setPressed(true);

                    View tempView = view.findViewById(R.id.nearby_poi_image_category);
                    AppUtils.setColorIconView(tempView);

                    view.invalidate();
                } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    view.setSelected(false);
                    view.setPressed(false);

                    View tempView = view.findViewById(R.id.nearby_poi_image_category);
                    if (tempView instanceof ImageView) {
                        ((ImageView) tempView).clearColorFilter();
                    }

                    view.invalidate();

                    // Only an ACTION_UP that stayed within the threshold on both axes opens the
                    // item; a cancel or a drag never does.
                    if (action == MotionEvent.ACTION_UP
                            && Math.abs(event.getX() - initialX) < TOUCH_THRESHOLD
                            && Math.abs(event.getY() - initialY) < TOUCH_THRESHOLD) {
                        onItemClick(view);
                    }
                }

                // Every event is consumed, so the row's press, highlight and click handling happen
                // entirely in this listener.
                return true;
            }
        };

        /**
         * The position is read from the holder the touched row carries. The container fragment is
         * hidden before MainScreen shows the detail for that position.
         */
        private void onItemClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            getContainerScreen().getFragmentManager().beginTransaction().hide(
                    APListPOIsNearbyScreen.this.getContainerScreen()).commit();
            MainScreen.getInstance().showDetailForAddPoi(holder.postiton);
        }

        /**
         * Caches a row's child views, plus the list position last bound to that row.
         */
        class ViewHolder {
            int postiton;
            TextView title;
            TextView address;
            TextView categoryName;
            TextView categoryIcon;
        }

    }
}
