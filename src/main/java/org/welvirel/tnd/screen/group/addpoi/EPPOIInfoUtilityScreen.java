/*
 * Shows one page of the POI edit wizard as a list of checkable rows, one per POI property that the
 * iterator range selects. updateAllViews takes the POI from the EditPOIScreen container and copies
 * those properties into mProperties. The inner adapter draws each row from them and, on a click,
 * writes the flipped state back into the same Property object. The adapter relies on mInflater
 * from onCreateView and on mProperties. initAllViews must run before updateAllViews, because it
 * creates the list view and the adapter that the update uses.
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

public class EPPOIInfoUtilityScreen extends PageScreen {
    public static final String TAG = EPPOIInfoUtilityScreen.class.getName();

    private ListView mContentView;
    private View mLoadingView;
    private UtilityAdapter mAdapter;
    private LayoutInflater mInflater;
    
    /**
     * One listener serves both buttons and dispatches on the view id; navigation only happens when
     * the container is an EditPOIScreen.
     */
    View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			int idButton = v.getId();
			Screen screen = EPPOIInfoUtilityScreen.this.getContainerScreen();
            App.activity.hideSoftKeyBoard();
			
			if ( idButton == R.id.button_add_poi_prev) {
				if ( screen instanceof EditPOIScreen ) {
	                EditPOIScreen editPoiScrn = (EditPOIScreen) screen;
	                editPoiScrn.prevPage();
				}
			}
			else if ( idButton == R.id.button_add_poi_next ) {
				updatePOIInfoUtility();
				
				if ( screen instanceof EditPOIScreen ) {
	                EditPOIScreen editPoiScrn = (EditPOIScreen) screen;
					editPoiScrn.nextPage();
				}
			}				
		}
	};
	
    public EPPOIInfoUtilityScreen(Screen parentScreen) {
		super(parentScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is taken from the activity and kept for the adapter's getView, so rows can
		// only be drawn after onCreateView has run.
		mInflater = LayoutInflater.from(getActivity());
		return inflater.inflate(R.layout.fragment_ap_poi_info_utility, container, false);
	}

	@Override
	public void initButtonBarView() {
		// The Prev and Next buttons live in the container's layout, so each page that calls this
		// rebinds their text and listeners to itself.
		View viewContainer = getContainerScreen().getView();
		
		mPrevButton = (Button) viewContainer.findViewById(R.id.button_add_poi_prev);
		mNextButton = (Button) viewContainer.findViewById(R.id.button_add_poi_next);
		
		mPrevButton.setText("Prev");
		mNextButton.setText("Next");
				
		mPrevButton.setEnabled(true);
		
		mPrevButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setOnClickListener(mButtonBarOnClick);
	}
	
	void updatePOIInfoUtility() {
        final Screen screen = getContainerScreen();
        
        if ( screen instanceof EditPOIScreen ) {
            
        }
	}	
	
	@Override
    public void initActionBarTitle() {
        App.activity.setActionBarTitle(R.string.actionbar_ap_poi_info_utility);
        App.activity.setActionBarBackgroundAlpha(255);
        App.activity.showActionBar();
    }
	
	@Override
    public void initAllViews() {
       View viewScreen = this.getView();
        
       mLoadingView = viewScreen.findViewById(R.id.view_ap_poi_info_utility_loading);
       mContentView = (ListView) viewScreen.findViewById(R.id.listview_ap_poi_info_utility_data);
       
       // Both views start hidden; the list only becomes visible once updateUtilityInfoView finds
       // properties, so a POI with none leaves the page blank.
       mLoadingView.setVisibility(View.GONE);
       mContentView.setVisibility(View.GONE);
       
       mAdapter = new UtilityAdapter();
       mContentView.setAdapter(mAdapter);
       
       // The adapter is also the click listener, so a tap edits the Property objects directly.
       mContentView.setOnItemClickListener(mAdapter);       
    }

	 @Override
	public void updateAllViews() {
		final Screen screen = getContainerScreen();
        
        if ( screen instanceof EditPOIScreen ) {
        	EditPOIScreen addPoiScrn = (EditPOIScreen) screen;
        	POI poi = addPoiScrn.getPOI();
        	updateUtilityInfoView(poi);
        }		
	}	 
	 
	/**
	 * The iterator fills this holder on each next(); only the Property it points to is kept, so
	 * the holder can be reused.
	 */
	Ref<POI.Property> mRefProperty = new Ref<POI.Property>();		
	
	/**
	 * Stays null until the first update with properties; while null the adapter reports zero rows.
	 */
	private TArray<POI.Property> mProperties = null;

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	private void updateUtilityInfoView(POI poiTemplate) {
		TBThickTreeX<Integer, POI.Property> properties = poiTemplate.properties;
		
		if ( properties == null || properties.isEmpty() )
			return;
		
		RIteratorX<Integer, POI.Property> rit = properties.createRIterator();
		// Only the entries selected by the bounds 1 and 1 are listed.
		properties.setRangeIncPosition(rit, 1, 1);
        
		// A fresh array on each update, so repeated updates replace the rows instead of appending
		// to them.
		mProperties = new TArray<POI.Property>(10);
		
		while ( rit.hasNext() ) {
			rit.next(mRefProperty);
			mProperties.add(mRefProperty.get());
		}
        
		mAdapter.notifyDataSetChanged();
		mContentView.invalidate();
		mContentView.setVisibility(View.VISIBLE);
        
		mLoadingView.setVisibility(View.GONE);
	}
	
	class UtilityAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {		
        
		private class ViewHolder {
			CheckedTextView util;
		}
		
		@Override
		public int getCount() {
			if ( mProperties == null )
				return 0;
			
			return mProperties.getSize();
		}

		@Override
		public Object getItem(int position) {
			if ( mProperties == null )
				return null;
			return mProperties.getAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows keep their ViewHolder in the view tag, which avoids a findViewById
			// call on each bind.
			if ( view == null ) {
				view = mInflater.inflate(android.R.layout.simple_list_item_checked, null);
			}
			
			ViewHolder holder = (ViewHolder) view.getTag();
			if ( holder == null ) {
				holder = new ViewHolder();
				holder.util = (CheckedTextView) view.findViewById(android.R.id.text1);
				view.setTag(holder);
			}
			
			// The row holds the same Property object the POI owns, so any change here changes the
			// POI.
			POI.Property prop = (POI.Property) getItem(position);
			
			holder.util.setText(prop.displayName);                        
		
			// "1" is treated as a checked value
			if ("1".equals(prop.value)){
				// The stored value itself is rewritten, so merely displaying a row turns "1" into
				// "true". parseBoolean treats only "true" (any case) as checked, so "0", "yes" or
				// null show unchecked.
				prop.value = "true";
			}
			holder.util.setChecked(Boolean.parseBoolean(prop.value));
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			POI.Property prop = (POI.Property) getItem(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			// The current state is read from the widget; for a checked row, the widget is
			// unchecked and the value becomes "false".
			boolean checked = holder.util.isChecked();
			
			holder.util.setChecked(!checked);
			prop.value = Boolean.toString(!checked);
		}		

	}
	
}
