/*
 * A wizard page that shows the new POI's utility properties as a checkable list, and writes each
 * toggle back into that property's value as "true" or "false". initAllViews builds the adapter and
 * hides both views. updateAllViews then takes the POI from an AddPOIScreen container, copies the
 * matching properties into mProperties and shows the list. The adapter reads that shared field, so
 * it shows zero rows until the list has been filled at least once. The button bar lives in the
 * container's view and sends prev, next and finish to the container's page methods.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TBThickTreeX;
import com.elnotra.core.ds.utils.RIteratorX;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;

public class APPOIInfoUtilityScreen extends PageScreen {
    public static final String TAG = APPOIInfoUtilityScreen.class.getName();

    private ListView mContentView;
    private View mLoadingView;
    private UtilityAdapter mAdapter;

    private LayoutInflater mInflater;

    public APPOIInfoUtilityScreen(Screen containerScreen) {
        super(containerScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter's getView, which inflates rows after this method has returned.
        mInflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.fragment_ap_poi_info_utility, container, false);
    }

    @Override
    public void initButtonBarView() {
        // The buttons belong to the container's view, so the pages share them, and each page
        // resets their text, visibility and listeners when it sets up the bar.
        View rootView = getContainerScreen().getView();
        mPrevButton = (Button) rootView.findViewById(R.id.button_add_poi_prev);
        mNextButton = (Button) rootView.findViewById(R.id.button_add_poi_next);
        mFinishButton = (Button) rootView.findViewById(R.id.button_add_poi_finish);

        mPrevButton.setText("Prev");
        mNextButton.setText("Next");
        mFinishButton.setText("Finish");
        mPrevButton.setEnabled(true);

        mPrevButton.setOnClickListener(mButtonBarOnClick);
        mNextButton.setOnClickListener(mButtonBarOnClick);
        mFinishButton.setOnClickListener(mButtonBarOnClick);
        mFinishButton.setVisibility(View.VISIBLE);
    }

    void updatePOIInfoUtility() {
        Screen containerScreen = getContainerScreen();
        boolean isAddPoiScreen = containerScreen instanceof AddPOIScreen;
    }

    /**
     * Chooses the action by view id. Any id other than prev or next is treated as finish.
     */
    View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Screen containerScreen = getContainerScreen();

            // The keyboard is hidden before any page change, so it does not stay over the next
            // page.
            App.activity.hideSoftKeyBoard();

            if (id == R.id.button_add_poi_prev) {
                if (containerScreen instanceof AddPOIScreen) {
                    ((AddPOIScreen) containerScreen).prevPage();
                }
            } else if (id == R.id.button_add_poi_next) {
                updatePOIInfoUtility();
                if (containerScreen instanceof AddPOIScreen) {
                    ((AddPOIScreen) containerScreen).nextPage();
                }
            } else {
                // Finish.
                if (containerScreen instanceof AddPOIScreen) {
                    ((AddPOIScreen) containerScreen).lastPage();
                    // Finish is hidden only after lastPage has run, and only for an AddPOIScreen
                    // container.
                    mFinishButton.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void initActionBarTitle() {
        App.activity.setActionBarTitle(R.string.actionbar_ap_poi_info_utility);
        App.activity.setActionBarBackgroundAlpha(255);
        App.activity.showActionBar();
    }

    @Override
    public void initAllViews() {
        View rootView = getView();
        mLoadingView = rootView.findViewById(R.id.view_ap_poi_info_utility_loading);
        mContentView = (ListView) rootView.findViewById(R.id.listview_ap_poi_info_utility_data);

        // Both views stay hidden until updateUtilityInfoView finds properties. If the POI has
        // none, the list is never shown.
        mLoadingView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);

        mAdapter = new UtilityAdapter();
        mContentView.setAdapter(mAdapter);
        // The adapter is also the click listener, so a toggle changes the same Property objects
        // that getView draws.
        mContentView.setOnItemClickListener(mAdapter);
    }

    @Override
    public void updateAllViews() {
        Screen containerScreen = getContainerScreen();

        if (containerScreen instanceof AddPOIScreen) {
            AddPOIScreen addPoiScreen = (AddPOIScreen) containerScreen;
            POI poi = addPoiScreen.getNewPOI();
            updateUtilityInfoView(poi);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * One holder reused by every iteration. The iterator writes each property into it, and get()
     * must read it before the next call overwrites it.
     */
    Ref<POI.Property> mRefProperty = new Ref<>();
    /**
     * Null until the first fill. The adapter treats null as an empty list.
     */
    private TArray<POI.Property> mProperties = null;

    private void updateUtilityInfoView(POI poiTemplate) {
        TBThickTreeX<Integer, POI.Property> properties = poiTemplate.properties;
        // On null or empty properties the method returns early, so the previous list and view
        // visibility stay as they were.
        if (properties == null || properties.isEmpty())
            return;

        RIteratorX<Integer, POI.Property> rit = properties.createRIterator();
        // Limits the reverse iterator to the range bounded by key 1 at both ends. The review page
        // shows this same range as its utilities group.
        properties.setRangeIncPosition(rit, 1, 1);
        // A new array is built on every call, so a repeated update replaces the rows instead of
        // adding to them.
        mProperties = new TArray<>(10);
        while (rit.hasNext()) {
            rit.next(mRefProperty);
            mProperties.add(mRefProperty.get());
        }
        // Tells the ListView to query getCount and getView again against the new mProperties.
        mAdapter.notifyDataSetChanged();
        mContentView.invalidate();

        mContentView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }

    class UtilityAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mProperties == null ? 0 : mProperties.getSize();
        }

        @Override
        public Object getItem(int position) {
            return mProperties == null ? null : mProperties.getAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Nothing in this class reads the ids.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused. The platform's checked-item layout is inflated only when
            // there is no row to reuse.
            if (view == null) {
                view = mInflater.inflate(android.R.layout.simple_list_item_checked, null);
            }
            // The holder cached in the tag saves a findViewById on each bind. A fresh row has no
            // tag yet, so one is created here.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.util = (CheckedTextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }

            POI.Property prop = (POI.Property) getItem(position);

            holder.util.setText(prop.displayName);
            // parseBoolean returns true only for "true" in any letter case. A null value or any
            // other text shows as unchecked.
            holder.util.setChecked(Boolean.parseBoolean(prop.value));

            return view;
        }

        private class ViewHolder {
            CheckedTextView util;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            POI.Property prop = (POI.Property) getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            // The new state comes from the row's current check mark, not from prop.value. Storing
            // it with Boolean.toString keeps the value in the form that getView parses.
            boolean checked = holder.util.isChecked();
            holder.util.setChecked(!checked);
            prop.value = Boolean.toString(!checked);
        }
    }
}
