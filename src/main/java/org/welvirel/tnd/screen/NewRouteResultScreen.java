/*
 * Shows a computed route as a step list in a sliding panel, plus a header ViewPager that pages
 * through the same steps. Both adapters read the route held in mRoute. Header page 0 is a route
 * summary, and header page p stands for list row p - 1. The shared mCurrent index keeps the two
 * widgets in step. Selecting a page or tapping a row updates mCurrent, calls back the registered
 * OnItemClickListener with start, middle or end, and then re-highlights and scrolls the list. The
 * save option hands off to MainScreen.
 */
package org.welvirel.tnd.screen;

import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.searcher.RouteSearcher;
import org.welvirel.tnd.view.SlidingUpPanelLayout;

public class NewRouteResultScreen extends Screen {
	public static final String TAG = NewRouteResultScreen.class.getName();

	/**
	 * Callbacks for the selected row: onItemStartClick for row 0, onItemEndClick for the last row,
	 * and onItemClick with the row index for every other row. They are dispatched from
	 * onNextPrevClick.
	 */
	public interface OnItemClickListener {
		public void onItemStartClick(ResultFindShortestPath route);

		public void onItemClick(ResultFindShortestPath route, int pos);

		public void onItemEndClick(ResultFindShortestPath route);
	}

	private ViewPager mPager;
	private HeaderPagerAdapter mPagerAdapter;
	private View mPrevView;
	private View mNextView;

	private ListView mListView;
	private StreetResultAdapter mAdapter;

	private View mHeaderContainer;

	private SlidingUpPanelLayout mSlidingContainer;

	private ResultFindShortestPath mRoute;

	private OnItemClickListener mOnItemClickListener = null;

	private View.OnTouchListener mHeaderOnTouchListener = null;

	public NewRouteResultScreen() {

	}

	/**
	 * Index of the selected list row, shared by the pager, the list and getView's highlighting. It
	 * is -1 until initHeader sets it to 0.
	 */
	private int mCurrent = -1;

	/**
	 * Stores the index and moves the pager to page current, if the pager exists. Moving the pager
	 * fires onPageSelected, which then overwrites mCurrent with current - 1.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		if (mPager != null)
			mPager.setCurrentItem(current);
	}

	/**
	 * When route is non-null, getView() must already return the inflated view, because
	 * initRouteInfo looks up its text views there. Both adapters are notified first so that their
	 * counts reflect the new route.
	 */
	public void setRoute(ResultFindShortestPath route) {
		mRoute = route;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetChanged();
		}

		initRouteInfo(getView());
	}

	/**
	 * mSlidingContainer must be set through setSlidingContainer before the list exists, because
	 * this dereferences it whenever mListView is non-null.
	 */
	public void registerScrollableView() {
		if (mListView != null) {
			mSlidingContainer.setScrollableView(mListView);
		}
	}

	public void setSlidingContainer(SlidingUpPanelLayout panel) {
		mSlidingContainer = panel;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setHeaderOnTouchListener(View.OnTouchListener l) {
		mHeaderOnTouchListener = l;
	}

	/**
	 * Read only inside initAllViews, so it must be set before the first initialisation to have any
	 * effect.
	 */
	private boolean mShowHeaderOnInit = false;

	public void showHeaderOnInit(boolean bvalue) {
		mShowHeaderOnInit = bvalue;
	}

	/**
	 * Overriding methods
	 **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.new_fragment_route_result, null);
	}

	@Override
	public void initAllViews() {
		// mInitialized is inherited from Screen and makes this block run once per instance.
		if (!mInitialized) {
			mInitialized = true;
			View rootView = getView();

			/** init street result list **/
			initStreetResultList(rootView);

			// The list must be initialised first: the header's adapter and page listener read
			// mAdapter and mListView as soon as the pager is bound. mHeaderOnTouchListener must
			// also be set before this call, since initHeader installs it only here.
			initHeader(rootView);
			initUtilsOptions(rootView);

			if (mShowHeaderOnInit)
				showHeaderView();

			updateAllViews();
		}
	}

	/**
	 * Save is the only option that acts. It delegates to MainScreen.onSaveRoute when a MainScreen
	 * instance exists.
	 */
	View.OnClickListener mUtilsOptionsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_route_result_favorite:
				break;
			case R.id.view_route_result_share:
				break;
			case R.id.view_route_result_save: {
				MainScreen screen = MainScreen.getInstance();
				if (screen != null) {
					screen.onSaveRoute();
				}
			}
				break;
			default:
				break;
			}

		}
	};

	void initUtilsOptions(View rootView) {
		View v = rootView.findViewById(R.id.view_route_result_favorite);
		v.setOnClickListener(mUtilsOptionsListener);

		v = rootView.findViewById(R.id.view_route_result_share);
		v.setOnClickListener(mUtilsOptionsListener);

		v = rootView.findViewById(R.id.view_route_result_save);
		v.setOnClickListener(mUtilsOptionsListener);

	}

	@Override
	public void updateAllViews() {
		if (mAdapter != null && mListView != null) {
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}

		if (mPagerAdapter != null && mPager != null) {
			mPagerAdapter.notifyDataSetChanged();
			// Returns the header to the summary page after every refresh.
			mPager.setCurrentItem(0);

		}
	}

	/**
	 * Always resets the header to its summary page and returns false.
	 */
	@Override
	public boolean onBackPressed() {
		mPager.setCurrentItem(0);
		return false;
	}

	@Override
	public String getName() {

		return TAG;
	}

	/**
	 * Set as a side effect of StreetResultAdapter.getCount when any step carries toe entries.
	 * getItem relies on this flag to pick how middle rows are mapped.
	 */
	boolean isBusTransport = false;

	/**
	 * The 100 ms delay runs the change after pending layout work. After hiding the header it
	 * re-renders the list and scrolls to the selected row.
	 */
	public void hideHeaderView() {
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mHeaderContainer != null)
					mHeaderContainer.setVisibility(View.GONE);
				if (mListView != null) {
					mAdapter.notifyDataSetChanged();
					mListView.smoothScrollToPosition(mCurrent);
				}
			}
		}, 100);
	}

	public void showHeaderView() {
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mHeaderContainer != null)
					mHeaderContainer.setVisibility(View.VISIBLE);
			}
		}, 100);
	}

	/**
	 * Dispatches the selected row to the listener, then re-renders the list 100 ms later with
	 * mCurrent selected. When no listener is set, nothing at all happens, including the list
	 * refresh.
	 */
	protected void onNextPrevClick() {
		int size = mAdapter.getCount();
		// Clamps mCurrent so it never exceeds the last row. For example, with 7 rows, 9 becomes 6,
		// which then counts as the end row.
		mCurrent = mCurrent < size - 1 ? mCurrent : size - 1;

		if (mOnItemClickListener != null) {
			if (mCurrent == 0)
				mOnItemClickListener.onItemStartClick(mRoute);
			else if (mCurrent == size - 1)
				mOnItemClickListener.onItemEndClick(mRoute);
			else
				mOnItemClickListener.onItemClick(mRoute, mCurrent);

			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mCurrent);

					mListView.invalidate();
				}
			}, 100);

		}

	}

	/**
	 * Fills the summary fields. rootView is either the screen view or a pager page inflated from
	 * view_find_street_info, and each field is skipped if the layout lacks it.
	 */
	protected void initRouteInfo(View rootView) {

		if (mRoute != null) {

			final TextView vStartPoint = (TextView) rootView
					.findViewById(R.id.textview_result_route_search_start_point);
			final TextView vEndPoint = (TextView) rootView
					.findViewById(R.id.textview_result_route_search_end_point);
			final TextView vLength = (TextView) rootView
					.findViewById(R.id.textview_result_route_search_length);

			if (vStartPoint != null && mRoute.startPoint != null) {
				vStartPoint.post(new Runnable() {
					@Override
					public void run() {
						// A title that is blank after trimming falls back to the POI's address.
						String text = mRoute.startPoint.title;
						text = text.trim();
						if (text.isEmpty()) {
							text = mRoute.startPoint.getAddress();
						}
						vStartPoint.setText(text);
					}
				});
			}

			if (vEndPoint != null && mRoute.endPoint != null) {
				vEndPoint.post(new Runnable() {
					@Override
					public void run() {
						String text = mRoute.endPoint.title;
						text = text.trim();
						if (text.isEmpty()) {
							text = mRoute.endPoint.getAddress();
						}

						vEndPoint.setText(text);
					}
				});
			}

			if (vLength != null) {
				if (mRoute.resultScript.legs != null
						&& mRoute.resultScript.legs.length > 0) {
					ResultFindShortestPath.Leg section = mRoute.resultScript.legs[0];
					// The total comes from the first leg only and is a double. For example, 2500
					// shows "2.5 km" and 800 shows "800.0 m".
					double length = section.len;
					if (length > 1000)
						vLength.setText(length / 1000 + " km");
					else
						vLength.setText(length + " m");
				} else {
					vLength.setText(R.string.text_find_street_error_msg_1);
				}
			}

		}

	}

	/**
	 * Hides the prev arrow on the summary page and the next arrow on the last page. Because the
	 * pager has one page more than the list, the last page index equals mAdapter.getCount().
	 */
	private void checkPrevNext(int pos) {
		if (pos == 0) {
			mPrevView.setVisibility(View.INVISIBLE);
			mNextView.setVisibility(View.VISIBLE);
		} else if (pos == mAdapter.getCount()) {
			mNextView.setVisibility(View.INVISIBLE);
			mPrevView.setVisibility(View.VISIBLE);
		} else {
			mPrevView.setVisibility(View.VISIBLE);
			mNextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds one to skip the summary page, so list row index maps to header page index + 1.
	 */
	public void selectItemInHeader(int index) {
		if (mRoute != null) {
			mPager.setCurrentItem(index + 1);
		}
	}

	protected void initHeader(View rootView) {

		mCurrent = 0;

		mHeaderContainer = rootView
				.findViewById(R.id.view_find_street_header_container);

		mPager = (ViewPager) mHeaderContainer
				.findViewById(R.id.view_find_street_header_pager);
		mPrevView = mHeaderContainer
				.findViewById(R.id.imageview_find_street_prev);
		mNextView = mHeaderContainer
				.findViewById(R.id.imageview_find_street_next);

		// The adapter is created and bound only once, so repeated calls keep the existing pages.
		if (mPagerAdapter == null) {
			mPagerAdapter = new HeaderPagerAdapter();

			mPager.setAdapter(mPagerAdapter);
		}

		mPager.setOnTouchListener(mHeaderOnTouchListener);

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				checkPrevNext(pos);

				// Converts the page number to a list row: page 0 (the summary) gives -1, and page
				// 3 gives row 2.
				mCurrent = pos - 1;
				onNextPrevClick();
				mListView.post(new Runnable() {

					@Override
					public void run() {
						mListView.smoothScrollToPosition(mCurrent);
						mAdapter.notifyDataSetInvalidated();
						mListView.invalidate();
					}
				});

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// mCurrent is 0 here, so the initial state hides the prev arrow and shows the next arrow.
		checkPrevNext(mCurrent);

	}

	private void initStreetResultList(View rootView) {
		mListView = (ListView) rootView
				.findViewById(R.id.find_street_detail_list);

		mListView.setTag("Route");

		// The adapter is bound only when it is first created, so later calls reuse it.
		if (mAdapter == null) {
			mAdapter = new StreetResultAdapter();
			mListView.setAdapter(mAdapter);
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				mCurrent = position;
				// When the pager must move, onPageSelected performs the dispatch. When it is
				// already on the matching page, no page change fires, so onNextPrevClick is called
				// directly. Either way the listener runs exactly once.
				if (mPager.getCurrentItem() != mCurrent + 1)
					mPager.setCurrentItem(mCurrent + 1);
				else
					onNextPrevClick();
			}
		});

		registerScrollableView();
	}


	/**
	 * Builds header pages. Page 0 is the route summary, and each further page renders the list
	 * item at position - 1 with its own layout. It reports one page more than StreetResultAdapter.
	 */
	class HeaderPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater
					.from(NewRouteResultScreen.this.getActivity());
			View view = null;

			// The summary page is tagged -1, while step pages are tagged with their page position.
			if (position == 0) {
				view = inflater.inflate(R.layout.view_find_street_info, null);
				initRouteInfo(view);
				view.setTag(-1);
				((ViewPager) container).addView(view);
			} else {
				// A null item (a missing start or end POI) is replaced by an empty item so that
				// the code below can read its fields.
				StreetResultAdapter.Item item = (StreetResultAdapter.Item) mAdapter.getItem(position - 1);
				if (item == null) {
					item = mAdapter.new Item();
					item.guide = "";
					item.length = "";
					item.direction = "";
				}
				String guide = item.guide;
				String length = item.length;

				view = inflater
						.inflate(R.layout.pager_item_route_result, null);

				TextView tvLength = (TextView) view
						.findViewById(R.id.text_pager_total_length);

				// The "My Location" guide marks the user's own start point, which has no length to
				// show.
				if (guide != null && guide.compareTo("My Location") == 0) {

					tvLength.setVisibility(View.GONE);
				} else {
					tvLength.setVisibility(View.VISIBLE);
					tvLength.setText(length);
				}

				TextView tvGuide = ((TextView) view
						.findViewById(R.id.text_pager_guide));
				tvGuide.setText(guide);

				int imgId;
				// The "bus" direction comes from getItem's boarding rows. Other directions are
				// resolved by RouteSearcher, where 0 means no image.
				if (item.direction.equals("bus"))
					imgId = R.drawable.marker_bus;
				else
					imgId = RouteSearcher.getInstance().getDirectionImage(
							item.direction);

				ImageView vDirection = (ImageView) view
						.findViewById(R.id.image_pager_directions);

				// Without a direction image, the start is recognised by its guide text. The end is
				// recognised by reference equality, which holds because getItem copies
				// endPoint.title into guide for the end row.
				if (imgId == 0) {
					if (item.guide.compareTo("My Location") == 0) {
						item.length = "";

						vDirection.setImageResource(R.drawable.new_marker_start);
						vDirection
								.setTag(new Integer(R.drawable.new_marker_start));
						vDirection.setVisibility(View.VISIBLE);

					} else if (mRoute.endPoint != null
							&& mRoute.endPoint.title == item.guide) {
						vDirection.setImageResource(R.drawable.new_marker_end);
						vDirection.setTag(new Integer(R.drawable.new_marker_end));
						vDirection.setVisibility(View.VISIBLE);

					} else {
						vDirection.setVisibility(View.GONE);
					}
				} else {
					vDirection.setImageResource(imgId);
					vDirection.setTag(new Integer(imgId));
					vDirection.setVisibility(View.VISIBLE);
				}

				((ViewPager) container).addView(view);

				// The page position stored here is read back in the click handler to find the list
				// row.
				view.setTag(position);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final ObjectSelectedOverlay overlay = (ObjectSelectedOverlay) MainScreen
								.getInstance().getMapLayers()
								.getOverlay(ObjectSelectedOverlay.TAG);
						if (overlay != null) {
							int pos = ((Integer) v.getTag()) - 1;

							// Row 0 (the start) maps to segment -2, the last row (the end) maps to
							// -1, and other rows map to segment pos - 1.
							if (pos == 0)
								overlay.setSegment(mRoute, -2);
							else if (pos == mAdapter.getCount() - 1)
								overlay.setSegment(mRoute, -1);
							else
								overlay.setSegment(mRoute, pos - 1);
						}
					}
				});
			}

			return view;
		}

		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged drop and re-create every page, so the
		 * pages follow a new route.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		/**
		 * This repeats StreetResultAdapter's row count with 3 added instead of 2, which adds the
		 * summary page, but it does not update isBusTransport.
		 */
		@Override
		public int getCount() {
			if (mRoute == null || mRoute.resultScript == null
					|| mRoute.resultScript.legs == null
					|| mRoute.resultScript.legs.length == 0)
				return 0;

			int count = 0;
			int _count = 0;

			// Each step adds one page, and a step with k toe entries adds k - 1 more. Steps [none,
			// 3 toes, none] give 3 + 2 + 3 = 8 pages.
			int n = mRoute.resultScript.legs[0].steps.length;
			for (int i = 0; i < n; i++) {
				ResultFindShortestPath.Step s = mRoute.resultScript.legs[0].steps[i];
				if (s.toe != null && s.toe.length > 0) {
					_count += s.toe.length - 1;
				}
			}

			count = n + _count + 3;
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	/**
	 * Produces list rows from the route. Row 0 is the start POI and the last row is the end POI.
	 * Middle rows are steps, or, for bus routes, steps and their toe entries flattened in order.
	 */
	class StreetResultAdapter extends BaseAdapter {

		class ViewHolder {

			public TextView guide;
			public TextView length;
			public ImageView direction;
		}

		class Item {
			public String guide;
			public String length;
			public String direction;

		}

		public StreetResultAdapter() {

		}

		/**
		 * A step without toe entries is one row, and a step with k entries is k rows, plus the two
		 * endpoint rows. Steps [none, 3 toes, none] give 3 + 2 + 2 = 7 rows.
		 */
		@Override
		public int getCount() {
			if (mRoute == null || mRoute.resultScript == null
					|| mRoute.resultScript.legs == null
					|| mRoute.resultScript.legs.length == 0)
				return 0;

			int count = 0;
			int _count = 0;

			int n = mRoute.resultScript.legs[0].steps.length;
			for (int i = 0; i < n; i++) {
				ResultFindShortestPath.Step s = mRoute.resultScript.legs[0].steps[i];
				if (s.toe != null && s.toe.length > 0) {
					_count += s.toe.length - 1;
				}
			}

			// This refreshes the mode flag read by getItem on every count.
			if (_count > 0)
				isBusTransport = true;
			else
				isBusTransport = false;

			count = n + _count + 2;
			return count;
		}

		/**
		 * Builds a new Item on each call and returns null when the start or end POI is missing.
		 * Its length field holds an address for endpoint rows, and a distance or time for step
		 * rows.
		 */
		@Override
		public Object getItem(int position) {

			Item tmp = new Item();

			if (position == 0) {
				if (mRoute.startPoint == null)
					tmp = null;
				else {
					POI p = mRoute.startPoint;
					tmp.guide = p.title;
					// The address is assembled from the number, street, ward, district and
					// province, separated by spaces.
					final String address = new StringBuilder().append(
							p.number + "").append(" ").append(p.street)
							.append(" ").append(p.ward).append(" ")
							.append(p.district).append(" ").append(p.province)
							.toString();
					tmp.length = address;
					tmp.direction = "";
				}
			} else if (position == getCount() - 1) {
				if (mRoute.endPoint == null)
					tmp = null;
				else {
					POI p = mRoute.endPoint;
					tmp.guide = p.title;
					final String address = new StringBuilder().append(
							p.number + "").append(" ").append(p.street)
							.append(" ").append(p.ward).append(" ")
							.append(p.district).append(" ").append(p.province)
							.toString();
					tmp.length = address;
					tmp.direction = "";
				}
			} else {
				if (isBusTransport) {
					// Find Toe

					int index = position - 1;
					// count is the running number of rows covered so far, and the first step whose
					// rows reach past index supplies the item.
					int count = 0;
					ResultFindShortestPath.Step s;
					int n = mRoute.resultScript.legs[0].steps.length;
					for (int i = 0; i < n; i++) {
						s = mRoute.resultScript.legs[0].steps[i];
						if (s.toe == null || s.toe.length == 0) {
							count++;
							if (index < count) {
								tmp.guide = App.res.getString(
										R.string.text_find_street_get_in_bus,
										s.name);
								// Splits the step time into whole minutes and seconds. For
								// example, 135 gives "2p 15s".
								tmp.length = new StringBuilder().append(
										((int) (s.time / 60.0)) + "").append(
										"p ")
										.append(((int) (s.time % 60.0)) + "")
										.append("s").toString();
								tmp.direction = "bus";
								return tmp;
							}
						} else {
							count += s.toe.length;
							if (index < count) {
								// Maps back into the toe array. With 1 row before a 3-entry step,
								// count becomes 4, so index 2 selects toe[3 - (4 - 2)] = toe[1].
								ResultFindShortestPath.Toe toe = s.toe[s.toe.length
										- (count - index)];
								tmp.guide = toe.name;
								if (toe.len > 1000) {
									tmp.length = new StringBuilder().append(
											(toe.len / 1000) + "").append("km")
											.toString();
								} else {
									tmp.length = new StringBuilder().append(
											toe.len + "").append("m").toString();
								}

								tmp.direction = toe.dir;
								return tmp;
							}
						}
					}
				} else {
					// Without toe entries, rows map one-to-one onto steps, offset by the start
					// row.
					ResultFindShortestPath.Step s = mRoute.resultScript.legs[0].steps[position - 1];

					tmp.guide = s.name;
					if (s.len > 1000) {
						tmp.length = new StringBuilder().append(
								(s.len / 1000) + "").append("km").toString();
					} else {
						tmp.length = new StringBuilder().append(s.len + "")
								.append("m").toString();
					}

					tmp.direction = s.dir;

				}
			}

			return tmp;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The ViewHolder is cached in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = LayoutInflater.from(App.activity).inflate(
						R.layout.new_item_route_result, null);

			ImageView vDirections = null;
			TextView txtGuide = null;
			TextView txtLength = null;

			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.direction = ((ImageView) convertView
						.findViewById(R.id.image_list_item_find_street_detail_directions));
				holder.guide = ((TextView) convertView
						.findViewById(R.id.text_list_item_find_street_detail_guide));
				holder.length = ((TextView) convertView
						.findViewById(R.id.text_list_item_find_street_detail_length));

				convertView.setTag(holder);
			}

			if (convertView != null) {
				vDirections = holder.direction;
				txtGuide = holder.guide;
				txtLength = holder.length;

				Item item = (Item) getItem(position);
				if (item == null) {
					item = new Item();
					item.guide = "";
					item.length = "";
					item.direction = "";
				}

				int imgId;
				if (item.direction.equals("bus"))
					imgId = R.drawable.marker_bus;
				else
					imgId = RouteSearcher.getInstance().getDirectionImage(
							item.direction);

				if (vDirections != null) {
					if (imgId == 0) {
						// This mirrors the pager's icon rules but uses list-specific drawables and
						// INVISIBLE, which keeps the icon's space in the row.
						if (item.guide.compareTo("My Location") == 0) {
							item.length = "";
							vDirections
									.setImageResource(R.drawable.new_route_list_start);
							vDirections
									.setTag(new Integer(R.drawable.new_route_list_start));
							vDirections.setVisibility(View.VISIBLE);

						} else if (mRoute.endPoint != null
								&& mRoute.endPoint.title == item.guide) {
							vDirections
									.setImageResource(R.drawable.new_route_list_end);
							vDirections
									.setTag(new Integer(R.drawable.new_route_list_end));
							vDirections.setVisibility(View.VISIBLE);

						} else {
							vDirections.setVisibility(View.INVISIBLE);
						}
					} else {
						vDirections.setImageResource(imgId);
						vDirections.setTag(new Integer(imgId));
						vDirections.setVisibility(View.VISIBLE);
					}
				}

				if (txtGuide != null)
					txtGuide.setText(item.guide);

				if (txtLength != null) {
					if (item.length == null || item.length.isEmpty()) {
						txtLength.setVisibility(View.GONE);
					} else {
						txtLength.setText(item.length);
						txtLength.setVisibility(View.VISIBLE);
					}
				}

			}

			// The highlight follows mCurrent, so rows are re-styled whenever the adapter is
			// notified after a selection change.
			if (mCurrent == position) {
				convertView.setSelected(true);
				convertView.setBackgroundColor(0xffbb1e29);

				if (vDirections != null) {
					final LightingColorFilter lcf = new LightingColorFilter(
							0xffff0000, 0xffffffff);
					// The tint is applied only to middle rows, so the start and end icons keep
					// their colours.
					if (position > 0 && position < getCount() - 1)
						vDirections.setColorFilter(lcf);

				}
				if (txtGuide != null) {
					final int clr = App.res.getColor(R.color.vbd_white);
					txtGuide.setTextColor(clr);

				}

			} else {
				convertView.setSelected(false);
				convertView.setBackgroundColor(0xffffff);

				if (vDirections != null)
					vDirections.clearColorFilter();

				if (txtGuide != null) {

					final ColorStateList csl = App.res
							.getColorStateList(R.color.vbd_textview);
					txtGuide.setTextColor(csl);
				}

				if (txtLength != null) {
					txtLength.setSelected(false);
					txtLength.setClickable(false);
				}

			}
			return convertView;
		}

	}

}
