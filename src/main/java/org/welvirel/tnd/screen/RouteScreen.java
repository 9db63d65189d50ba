/*
 * Shows a route-planning screen where the user picks start and end points, a transport type and
 * alley avoidance, then sees a shortest-path summary. initAllViews registers this screen as the
 * RouteSearcher listener, binds the views and starts a search. Each swap, transport change,
 * checkbox toggle or tap on the error message re-runs onFindStreet, and the result comes back
 * through updateUIWithData. Tapping the result hides this screen and hands the route to
 * RouteResultScreen and the RouteOverlay. The action bar and drawer-lock state are recorded on
 * init and restored on back or when the result is opened.
 */
package org.welvirel.tnd.screen;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.searcher.RouteSearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AnimUtils;

/**
 * chi dan
 * 
 */
public class RouteScreen extends Screen implements View.OnClickListener, Searcher.UpdateUIListener
{

	/**
	 * CONST
	 */
	private final static int TIMER_ANIMATION_SWAP = 100;
	public final static String TAG = RouteScreen.class.getName();

	/**
	 * class holds POI info
	 * 
	 */
	class PointViewInfo
	{
		public ImageView icon;
		public TextView title;

		/**
		 * A null POI clears the title. Otherwise the POI title wins and the address is the
		 * fallback. If both are empty, the text view keeps whatever it showed before.
		 */
		public void setData(POI poi)
		{
			if (poi == null)
			{
				title.setText("");
				return;
			}

			if (poi.title != null && !poi.title.isEmpty())
			{
				if (title != null)
				{
					title.setText(poi.title);
				}
			} else
			{
				String address = poi.getAddress();
				if (address != null && !address.isEmpty())
				{
					title.setText(address);
				}
			}
		}
	}

	/**
	 * class holds findshortestdata
	 * 
	 */
	class ResultViewInfo
	{
		public TextView info1;
		public TextView info2;

		public ResultViewInfo(View v)
		{
			info1 = (TextView) v.findViewById(R.id.textview_route_result_info_1);
			info2 = (TextView) v.findViewById(R.id.textview_route_result_info_2);
		}

		public void setData(ResultFindShortestPath route)
		{
			// Only the first leg is read. The summary shows that leg's total length and the name
			// of its longest step.
			ResultFindShortestPath.Leg section = route.resultScript.legs[0];

			if (section != null)
			{
				// find the longest step
				double maxLength = 0.0;
				ResultFindShortestPath.Step segmentTemp = null;
				// The strict comparison keeps the first step when lengths tie. A step of length 0
				// is never chosen, so segmentTemp stays null if every step is 0.
				for (ResultFindShortestPath.Step segment : section.steps)
				{
					double temp = segment.len;
					if (maxLength < temp)
					{
						maxLength = temp;
						segmentTemp = segment;
					}
				}

				// set DISTANCE
				String dis = App.res.getString(R.string.text_result_route_search_info_1,
						(int) (section.len > 1000 ? section.len / 1000 : section.len),
						section.len > 1000 ? "km" : "m");
				// Lengths over 1000 are shown in km, truncated by the int cast. For example, 2500
				// gives 2500/1000 = 2.5, shown as 2 km. A length of exactly 1000 stays 1000 m.
				info1.setText(dis);

				// set INFO
				if (segmentTemp != null)
				{
					// With no positive-length step, info2 is left unchanged from the previous
					// result.
					info2.setText("(" + segmentTemp.name + ")");
				}
			}
		}
	}

	/**
	 * These fields always hold the points as the user assigned them; the search swaps them only
	 * when mSwap is set.
	 */
	private POI mPOIStart = null;
	private POI mPOIEnd = null;
	private View mLoadingView;
	private TextView mMessageView;
	private View mResultView;
	private ResultViewInfo mResultViewInfo;
	private PointViewInfo mStartViewInfo;
	private PointViewInfo mEndViewInfo;
	private View mTransportSelected;
	/**
	 * True while the start and end rows are shown exchanged. onFindStreet and initGroupPOIs read
	 * it to decide which point is sent and shown as start.
	 */
	private boolean mSwap = false;
	private View mSwapView;
	/**
	 * Both are captured in initAllViews before this screen hides the bar and locks the menu, so
	 * back and result navigation can restore the prior state.
	 */
	private boolean mActionBarWasShown = false;
	private boolean mDrawerWasLock = false;

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.imageview_route_poi_swap)
		{
			onSwap();
		} else if (id == R.id.textview_route_poi_start)
		{
			App.activity.showToastOnUiThread("Start");
			onSearchPOI(true);
		} else if (id == R.id.textview_route_poi_end)
		{
			App.activity.showToastOnUiThread("End");
			onSearchPOI(false);
		} else if (id == R.id.view_route_result)
		{

			// show route
			MainScreen mainScreen = MainScreen.getInstance();
			// The listener is cleared before hiding, so a search still running cannot update this
			// hidden screen.
			MainScreen.isRouteBookmark = false;
			ResultFindShortestPath route = RouteSearcher.getInstance().getRoute();
			RouteSearcher.getInstance().setUpdateUIListener(null);
			getFragmentManager().beginTransaction().hide(this).commit();

			// update Route Result Screen data
			RouteResultScreen screen = (RouteResultScreen) getFragmentManager().findFragmentByTag(RouteResultScreen.TAG);
			// The result screen is updated only if its fragment is already registered under its
			// tag.
			if (screen != null)
			{
				screen.setRoute(route);
				screen.initAllViews();
				screen.showHeaderView();
				mainScreen.showResultScreen(MainScreen.RESULT_SCREEN_ROUTE);
			}

			// update Route Result when click Route Result Screen
			RouteOverlay routeOverlay = (RouteOverlay) MainScreen.getInstance().getMapLayers()
					.getOverlay(RouteOverlay.TAG);
			if (routeOverlay != null)
			{
				routeOverlay.updateRouteOverlay(route);
			}

			// unlock menu
			if (!mDrawerWasLock)
			{
				App.activity.unlockMenu();
			}

		} else if (id == R.id.textview_route_message_error)
		{
			onFindStreet();
		}

	}

	/**
	 * set Start point
	 * 
	 * @param poi
	 */
	public void setStartPoint(POI poi)
	{
		mPOIStart = poi;
	}

	/**
	 * set End point
	 * 
	 * @param poi
	 */
	public void setEndPoint(POI poi)
	{
		mPOIEnd = poi;
	}

	/**
	 * Start point
	 * 
	 * @return POI
	 */
	public POI getStartPoint()
	{
		return mPOIStart;
	}

	/**
	 * End point
	 * 
	 * @return POI
	 */
	public POI getEndPoint()
	{
		return mPOIEnd;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_route, container, false);
	}

	@Override
	public void initAllViews()
	{
		// The listener must be set before onFindStreet calls search(), or the result would not
		// reach updateUIWithData.
		RouteSearcher.getInstance().setUpdateUIListener(this);
		initTopBar();
		initGroupPOIs();
		initResultViews();
		initOptionsView();

		onFindStreet();

		ActionBar actionBar = App.activity.getActionBar();
		if (actionBar != null)
		{
			mActionBarWasShown = actionBar.isShowing();
			actionBar.hide();
		} else
		{
			mActionBarWasShown = false;
		}
		// This must be read before lockMenu, otherwise it would always report the locked state
		// this screen imposes.
		mDrawerWasLock = App.activity.isDrawerLock();
		App.activity.lockMenu();
	}

	@Override
	public void updateAllViews()
	{
		// Re-registers the listener and re-reads the stored points into the rows, then searches
		// again with them.
		RouteSearcher.getInstance().setUpdateUIListener(this);
		initGroupPOIs();
		onFindStreet();
	}

	@Override
	public boolean onBackPressed()
	{
		// Clearing the listener first stops a late search result from touching views that are
		// being popped.
		RouteSearcher.getInstance().setUpdateUIListener(null);
		if (getFragmentManager() != null)
		{
			getFragmentManager().popBackStack();
		}

		if (mActionBarWasShown)
		{
			App.activity.showActionBar();
		}

		if (!mDrawerWasLock)
		{
			App.activity.unlockMenu();
		}

		return true;
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public void updateUIWithData(Searcher search, Object data)
	{
		// A null result is treated as a search failure. The message view is clickable, and onClick
		// retries through onFindStreet.
		mLoadingView.setVisibility(View.GONE);
		if (data == null)
		{
			mMessageView.setText(R.string.toast_search_error);
			AnimUtils.fadeOutAndFadeIn(mLoadingView, mMessageView);
		} else
		{
			// The cast assumes the searcher always delivers a ResultFindShortestPath when data is
			// not null.
			ResultFindShortestPath route = (ResultFindShortestPath) data;
			updateUIResult(route);
			AnimUtils.fadeOutAndFadeIn(mLoadingView, mResultView);
		}
	}

	private void updateUIResult(ResultFindShortestPath route)
	{
		if (mResultViewInfo != null)
		{
			mResultViewInfo.setData(route);
		}
	}

	private void onFindStreet()
	{
		// No search runs until both points are set. The result area keeps whatever visibility it
		// had.
		if (mPOIStart == null || mPOIEnd == null)
		{
			return;
		}

		mLoadingView.setVisibility(View.VISIBLE);
		mMessageView.setVisibility(View.GONE);
		mResultView.setVisibility(View.GONE);
		RouteSearcher searcher = RouteSearcher.getInstance();
		// When swapped, the stored end point becomes the search start and vice versa; the fields
		// themselves are never exchanged.
		if (mSwap == false)
		{
			searcher.setPOIStart(mPOIStart);
			searcher.setPOIEnd(mPOIEnd);
		} else
		{
			searcher.setPOIStart(mPOIEnd);
			searcher.setPOIEnd(mPOIStart);
		}

		searcher.setTransportType(Settings.transportType);
		searcher.search();
	}

	private void onSearchPOI(boolean isStart)
	{
		// The flag tells the mini search which slot it fills. Adding it to the back stack makes
		// back return here.
		MiniSearchScreen screen = new MiniSearchScreen();
		screen.startPOI(isStart);
		screen.setParentScreen(this);
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fragment_slide_top_enter, R.animator.fragment_slide_top_exit,
						R.animator.fragment_slide_bottom_enter, R.animator.fragment_slide_bottom_exit)
				.add(R.id.main_container, screen, screen.getName()).addToBackStack(screen.getName()).commit();
	}

	private void onSwap()
	{
		if (mStartViewInfo == null || mEndViewInfo == null)
		{
			return;
		}

		// Only the on-screen positions are animated, by the end title's Y offset. For example,
		// with yEnd 120 the start row moves down 120 and the end row up 120. The stored POIs stay
		// in their fields, and mSwap records the exchange.
		float yEnd = mEndViewInfo.title.getY();
		mStartViewInfo.title.animate().translationY(yEnd).setDuration(RouteScreen.TIMER_ANIMATION_SWAP);
		mEndViewInfo.title.animate().translationY(-yEnd).setDuration(RouteScreen.TIMER_ANIMATION_SWAP);

		mStartViewInfo.icon.animate().translationY(yEnd).setDuration(RouteScreen.TIMER_ANIMATION_SWAP);
		mEndViewInfo.icon.animate().translationY(-yEnd).setDuration(RouteScreen.TIMER_ANIMATION_SWAP);
		mSwapView.animate().rotation(mSwap ? 0 : 180).setDuration(200);
		mSwap = !mSwap;

		// The hints follow the visual swap, so the top row is always labelled with the role it
		// currently has.
		if (mSwap == false)
		{
			mStartViewInfo.title.setHint(R.string.hint_start_point);
			mEndViewInfo.title.setHint(R.string.hint_end_point);
		} else
		{
			mStartViewInfo.title.setHint(R.string.hint_end_point);
			mEndViewInfo.title.setHint(R.string.hint_start_point);
		}

		onFindStreet();
	}

	private void initGroupPOIs()
	{
		View rootView = getView();
		if (rootView == null)
		{
			return;
		}

		// The holders are reused, but their view references are looked up again on each call.
		if (mStartViewInfo == null)
		{
			mStartViewInfo = new PointViewInfo();
		}
		mStartViewInfo.icon = (ImageView) rootView.findViewById(R.id.imageview_route_poi_start_icon);
		mStartViewInfo.title = (TextView) rootView.findViewById(R.id.textview_route_poi_start);
		mStartViewInfo.title.setOnClickListener(this);

		if (mEndViewInfo == null)
		{
			mEndViewInfo = new PointViewInfo();
		}
		mEndViewInfo.icon = (ImageView) rootView.findViewById(R.id.imageview_route_poi_end_icon);
		mEndViewInfo.title = (TextView) rootView.findViewById(R.id.textview_route_poi_end);
		mEndViewInfo.title.setOnClickListener(this);

		mSwapView = rootView.findViewById(R.id.imageview_route_poi_swap);
		mSwapView.setOnClickListener(this);

		// The same swap mapping as onFindStreet, so the labels match the points actually searched.
		if (mSwap == false)
		{
			mStartViewInfo.setData(mPOIStart);
			mEndViewInfo.setData(mPOIEnd);
		} else
		{
			mStartViewInfo.setData(mPOIEnd);
			mEndViewInfo.setData(mPOIStart);
		}
	}

	private void initOptionsView()
	{
		View rootView = getView();
		if (rootView == null)
		{
			return;
		}

		CheckBox cb = (CheckBox) rootView.findViewById(R.id.cb_find_street_option_alley);

		// The final local lets the anonymous listener reach the singleton. The checkbox is set
		// from the searcher before the listener is attached, so the initial setChecked does not
		// trigger a search.
		final RouteSearcher searcher = RouteSearcher.getInstance();
		boolean alley = searcher.getAlleyAvoidance();
		cb.setChecked(alley);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The option is stored on the searcher first, so the search that follows uses it.
				searcher.setAlleyAvoidance(isChecked);
				onFindStreet();
			}

		});
	}

	private void initResultViews()
	{
		View rootView = getView();
		if (rootView == null)
		{
			return;
		}

		mLoadingView = rootView.findViewById(R.id.progress_route_loading);
		mMessageView = (TextView) rootView.findViewById(R.id.textview_route_message_error);
		mResultView = rootView.findViewById(R.id.view_route_result);

		// All three states start hidden; onFindStreet shows loading once both points exist.
		mLoadingView.setVisibility(View.GONE);
		mMessageView.setVisibility(View.GONE);
		mResultView.setVisibility(View.GONE);

		mResultView.setOnClickListener(this);
		mMessageView.setOnClickListener(this);

		mResultViewInfo = new ResultViewInfo(mResultView);
	}

	private void initTopBar()
	{
		View rootView = getView();
		if (rootView == null)
		{
			return;
		}

		View v;

		// transport types: 0 = walk, 1 = motorcycle, 2 = car
		v = rootView.findViewById(R.id.imageview_route_transport_car);
		v.setOnClickListener(new TransportOnClick());
		if (Settings.transportType == 2)
		{
			v.setSelected(true);
			mTransportSelected = v;
		}

		v = rootView.findViewById(R.id.imageview_route_transport_walk);
		v.setOnClickListener(new TransportOnClick());
		if (Settings.transportType == 0)
		{
			v.setSelected(true);
			mTransportSelected = v;
		}

		v = rootView.findViewById(R.id.imageview_route_transport_motor);
		v.setOnClickListener(new TransportOnClick());
		if (Settings.transportType == 1)
		{
			v.setSelected(true);
			mTransportSelected = v;
		}
	}

	class TransportOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			// Only one transport icon is selected at a time: the previous one is cleared before
			// the tapped one is marked.
			if (mTransportSelected != null)
			{
				mTransportSelected.setSelected(false);
			}

			mTransportSelected = v;
			if (id == R.id.imageview_route_transport_motor)
			{
				Settings.transportType = 1;
			} else if (id == R.id.imageview_route_transport_car)
			{
				Settings.transportType = 2;
			} else if (id == R.id.imageview_route_transport_walk)
			{
				Settings.transportType = 0;
			}
			// Settings.transportType is updated before the floating image refresh and the new
			// search, so both see the new type.
			MainScreen.getInstance().changeFloatingImage();
			v.setSelected(true);
			onFindStreet();
		}

	}
}
