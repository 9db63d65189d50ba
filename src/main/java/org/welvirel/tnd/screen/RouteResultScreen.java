/*
 * Shows one found route as two synchronised views: a ViewPager header and a ListView of rows
 * (start point, each step of the first leg, end point). Page p of the header matches list row p -
 * 1, and page 0 is a summary of start, end and total length. Tapping a row moves the pager, and
 * each page change updates mCurrent, calls the OnItemClickListener and scrolls the list.
 * setSlidingContainer must be called before initAllViews, and setRoute needs the view to exist
 * when the route is non-null. Both adapters read mRoute directly, so replacing the route and
 * notifying them rebuilds both views.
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

/**
 * Hiển thị chi tiết của 1 tuyến đường được tìm kiếm bao gồm các adapter hiển thị chi tiết đường đi
 * 
 */
public class RouteResultScreen extends Screen {
	public static final String								TAG					= RouteResultScreen.class.getName();

	/**
	 * Route being shown; both adapters read its first leg, and a null route or empty leg array
	 * gives both of them a count of 0.
	 */
	private ResultFindShortestPath							mRoute				= null;
	private StreetResultAdapter								mAdapter			= null;
	private HeaderPagerAdapter								mPagerAdapter		= null;
	private OnItemClickListener								mOnItemClickListener	= null;
	private View.OnTouchListener							mHeaderOnTouchListener	= null;
	private View											mHeaderContainer	= null;
	private View											mPrevView			= null;
	private View											mNextView			= null;
	private ViewPager										mPager				= null;
	private ListView										mListView			= null;

	private SlidingUpPanelLayout	mSlidingContainer;

	/**
	 * Index of the selected list row, -1 before the header is set up; the matching header page is
	 * always mCurrent + 1.
	 */
	private int												mCurrent			= -1;
	/**
	 * Read only once, by initAllViews, so it must be set before the screen is first initialised.
	 */
	private boolean											mShowHeaderOnInit	= false;

	public void setCurrent(final int current) {
		this.mCurrent = current;
	}

	/**
	 * Both adapters are notified before the summary text is refilled; getView() must already be
	 * non-null whenever the route is non-null.
	 */
	public void setRoute(final ResultFindShortestPath route) {
		this.mRoute = route;
		if (this.mAdapter != null) this.mAdapter.notifyDataSetChanged();

		if (this.mPagerAdapter != null) this.mPagerAdapter.notifyDataSetChanged();

		initRouteInfo(getView());
	}

	public void registerScrollableView() {
		// mSlidingContainer must already be set, because it is dereferenced whenever the list
		// exists.
		if (mListView != null) mSlidingContainer.setScrollableView(mListView);
	}

	public void setSlidingContainer(final SlidingUpPanelLayout panel) {
		this.mSlidingContainer = panel;
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	public void setHeaderOnTouchListener(final View.OnTouchListener listener) {
		this.mHeaderOnTouchListener = listener;
	}

	public void showHeaderOnInit(final boolean bvalue) {
		this.mShowHeaderOnInit = bvalue;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_find_street_detail, null);
		return root;
	}

	@Override
	public void initAllViews() {
		// mInitialized makes this run once, so later changes come only through updateAllViews or
		// setRoute.
		if (!mInitialized) {
			mInitialized = true;

			View rootView = getView();
			
			// The list is built before the header because page-change callbacks use mAdapter and
			// mListView.
			initStreetResultList(rootView);
			initHeader(rootView);

			if (mShowHeaderOnInit) {
				showHeaderView();
			}

			updateAllViews();

		}
	}

	@Override
	public void updateAllViews() {
		if (mAdapter != null && mListView != null) {
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}

		if (mPagerAdapter != null && mPager != null) {
			mPagerAdapter.notifyDataSetChanged();
			// Every refresh returns the header to the route summary page.
			mPager.setCurrentItem(0);
		}
	}

	@Override
	public boolean onBackPressed() {
		mPager.setCurrentItem(0);
		return false;
	}

	@Override
	public String getName() {
		return TAG;
	}

	public void hideHeaderView() {

		// The 100 ms delay lets pending layout finish before the header is hidden and the list
		// scrolls to the selected row.
		getView().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mHeaderContainer != null) mHeaderContainer.setVisibility(View.GONE);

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
				if (mHeaderContainer != null) mHeaderContainer.setVisibility(View.VISIBLE);
			}

		}, 100);

	}

	/**
	 * The selected row is clamped from above to the last row, then sent to the listener by kind:
	 * row 0 is the start, row size - 1 is the end, and any other row is a step. For example, with
	 * 3 steps the list has 5 rows, so page 5 gives mCurrent 4 and onItemEndClick. Page 0 sets
	 * mCurrent to -1, which matches neither end, so it reaches onItemClick.
	 */
	protected void onNextPrevClick() {

		int size = mAdapter.getCount();
		mCurrent = mCurrent < size - 1 ? mCurrent : size - 1;
		if (mOnItemClickListener != null) {
			if (mCurrent == 0) {
				mOnItemClickListener.onItemStartClick(mRoute);
			} else if (mCurrent == size - 1) {
				mOnItemClickListener.onItemEndClick(mRoute);
			} else {
				mOnItemClickListener.onItemClick(mRoute, mCurrent);
			}

			// The list is refreshed after the listener has run, so the highlight in getView
			// follows the new mCurrent.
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
	 * Fills whichever of the start, end and length views exist in rootView. It is used both for
	 * the screen root and for header page 0.
	 */
	protected void initRouteInfo(final View rootView) {
		if (mRoute != null) {
			final TextView vStartPoint = (TextView) rootView.findViewById(R.id.textview_result_route_search_start_point);
			final TextView vEndPoint = (TextView) rootView.findViewById(R.id.textview_result_route_search_end_point);
			TextView vLength = (TextView) rootView.findViewById(R.id.textview_result_route_search_length);

			if (vStartPoint != null && mRoute.startPoint != null) {
				vStartPoint.post(new Runnable() {
					@Override
					public void run() {
						// A title that is blank after trimming falls back to the POI address.
						String text = mRoute.startPoint.title;
						text = text.trim();
						if (text.isEmpty()) text = mRoute.startPoint.getAddress();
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
						if (text.isEmpty()) text = mRoute.endPoint.getAddress();
						vEndPoint.setText(text);
					}
				});
			}

			if (vLength != null) {
				if (mRoute.resultScript.legs != null && mRoute.resultScript.legs.length > 0) {
					ResultFindShortestPath.Leg leg = mRoute.resultScript.legs[0];
					// A length over 1000 is divided by 1000 and shown in km; 1000 itself is shown
					// as 1000 m.
					if (leg.len > 1000) {
						vLength.setText((leg.len / 1000) + " km");
					} else {
						vLength.setText(leg.len + " m");
					}
				} else {
					// A route without legs shows an error text in place of a length.
					vLength.setText(R.string.text_find_street_error_msg_1);
				}
			}
		}
	}

	/**
	 * pos is a pager page. mAdapter.getCount() equals the last page index, because the pager has
	 * one more page than the list has rows: with 3 steps the list count is 5 and the pages run 0
	 * to 5.
	 */
	private void checkPrevNext(final int pos) {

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

	public void selectItemInHeader(final int index) {
		if (mRoute != null) {
			// Page index is the list index plus one, because page 0 holds the summary.
			mPager.setCurrentItem(index + 1);
		}
	}

	protected void initHeader(final View rootView) {
		// The header starts on page 0; mCurrent is reset to 0 here, and the first page selection
		// then sets it to pos - 1.
		mCurrent = 0;
		mHeaderContainer = rootView.findViewById(R.id.view_find_street_header_container);
		mPager = (ViewPager) mHeaderContainer.findViewById(R.id.view_find_street_header_pager);
		mPrevView = mHeaderContainer.findViewById(R.id.imageview_find_street_prev);
		mNextView = mHeaderContainer.findViewById(R.id.imageview_find_street_next);

		if (mPagerAdapter == null) {
			mPagerAdapter = new HeaderPagerAdapter();
			mPager.setAdapter(mPagerAdapter);
		}
		mPager.setOnTouchListener(mHeaderOnTouchListener);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				checkPrevNext(pos);

				// Converts the page to its list row before the listener is notified.
				mCurrent = pos - 1;
				onNextPrevClick();

				mListView.post(new Runnable() {
					@Override
					public void run() {
						// Posted so the scroll runs after the list has been refreshed.
						mListView.smoothScrollToPosition(mCurrent);
						mAdapter.notifyDataSetInvalidated();
						mListView.invalidate();
					}
				});
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		checkPrevNext(mCurrent);
	}

	private void initStreetResultList(final View rootView) {

		mListView = (ListView) rootView.findViewById(R.id.find_street_detail_list);
		// A fixed tag, so other code can find this list.
		mListView.setTag("Route");
		if (mAdapter == null) {
			mAdapter = new StreetResultAdapter();
			mListView.setAdapter(mAdapter);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				mCurrent = position;
				// Keeps the header page one ahead of the list row. A page change notifies the
				// listener; when the tapped row's page is already selected, the call below does.
				if (mPager.getCurrentItem() != mCurrent + 1)
					mPager.setCurrentItem(mCurrent + 1);
				else
					onNextPrevClick();
			}

		});

		registerScrollableView();
	}

	/**
	 * Presents start, the steps of legs[0] and end as one list, so getCount is the step count plus
	 * 2.
	 */
	class StreetResultAdapter extends BaseAdapter {

		class Item {
			public String	guide;
			public String	length;
			public String	direction;
		}

		class ViewHolder {
			public ImageView	direction;
			public TextView		guide;
			public TextView		length;
		}

		@Override
		public int getCount() {
			// For example, 3 steps give 5 rows: 0 is the start, 1 to 3 are steps and 4 is the end.
			return mRoute != null && mRoute.resultScript != null && mRoute.resultScript.legs != null && mRoute.resultScript.legs.length != 0
					? mRoute.resultScript.legs[0].steps.length + 2
					: 0;
		}

		@Override
		public Object getItem(int position) {

			// Start and end rows use the POI title as the guide text and join its address fields
			// with spaces as the length text. Their empty direction makes getDirectionImage decide
			// their icon.
			Item tmp = new Item();

			if (position == 0) {

				if (mRoute.startPoint == null) return null;
				POI p = mRoute.startPoint;
				tmp.guide = p.title;

				String address = p.number + " " + p.street + " " + p.ward + " " + p.district + " " + p.province;
				tmp.length = address;
				tmp.direction = "";

			}

			else if (position == this.getCount() - 1) {
				// A missing start or end point makes this return null, which getItemOrBlank
				// replaces with a blank row.
				if (mRoute.endPoint == null) return null;

				POI p = mRoute.endPoint;
				tmp.guide = p.title;

				String address = p.number + " " + p.street + " " + p.ward + " " + p.district + " " + p.province;
				tmp.length = address;
				tmp.direction = "";
			}

			else {
				// Row r maps to steps[r - 1], because row 0 is the start point.
				ResultFindShortestPath.Step step = mRoute.resultScript.legs[0].steps[position - 1];
				tmp.guide = step.name;
				if (step.len > 1000) {
					tmp.length = (step.len / 1000) + "km";
				} else {
					tmp.length = (step.len) + "m";
				}

				tmp.direction = step.dir;
			}

			return tmp;
		}

		/**
		 * The blank item leaves length null, so getView hides the length view for it.
		 */
		private Item getItemOrBlank(int position) {
			Item item = (Item) getItem(position);
			if (item == null) {
				item = new Item();
				item.guide = "";
				item.direction = "";
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			// Every row shares id 0, so callers rely on the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(App.activity).inflate(R.layout.list_item_find_street, null);
			}
			ImageView vDirections = null;
			TextView txtGuide = null;
			TextView txtLength = null;
			// The ViewHolder is cached in the tag, so a recycled row skips the findViewById
			// lookups.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.direction = (ImageView) convertView.findViewById(R.id.image_list_item_find_street_detail_directions);
				holder.guide = (TextView) convertView.findViewById(R.id.text_list_item_find_street_detail_guide);
				holder.length = (TextView) convertView.findViewById(R.id.text_list_item_find_street_detail_length);
				convertView.setTag(holder);
			}

			if (convertView != null) {
				vDirections = holder.direction;
				txtGuide = holder.guide;
				txtLength = holder.length;

				Item item = getItemOrBlank(position);

				int imgId = RouteSearcher.getInstance().getDirectionImage(item.direction);

				if (vDirections != null) {
					// A guide of exactly "My Location" gets the start marker and no length. The
					// end marker uses an identity check, which matches because getItem copies the
					// same title reference from endPoint.
					if (imgId == 0) {//Điểm start or end
						if (item.guide.compareTo("My Location") == 0) {
							item.length = "";
							vDirections.setImageResource(R.drawable.marker_route_start_point);
							vDirections.setTag(R.drawable.marker_route_start_point);
							vDirections.setVisibility(View.VISIBLE);
						} else if (mRoute.endPoint != null && mRoute.endPoint.title == item.guide) {
							vDirections.setImageResource(R.drawable.marker_route_end_point);
							vDirections.setTag(R.drawable.marker_route_end_point);
							vDirections.setVisibility(View.VISIBLE);
						} else vDirections.setVisibility(View.INVISIBLE);

					} else {
						vDirections.setImageResource(imgId);
						vDirections.setTag(imgId);
						vDirections.setVisibility(View.VISIBLE);
					}
				}

				if (txtGuide != null) {
					txtGuide.setText(item.guide);
				}

				if (txtLength != null) {

					if (item.length == null || item.length.isEmpty()) {
						txtLength.setVisibility(View.GONE);
					} else {
						txtLength.setText(item.length);
						txtLength.setVisibility(View.VISIBLE);
					}
				}
			}

			// The selected row gets the selected card, the colour filter and white guide text.
			// Other rows get those reset, because recycled views keep the previous styling.
			if (mCurrent == position) {
				convertView.setSelected(true);
				convertView.setBackgroundResource(R.drawable.bkg_card_selected);

				if (vDirections != null) {
					int mul = 0xFFFF0000;
					int add = 0xFFFFFFFF;
					LightingColorFilter lcf = new LightingColorFilter(mul, add);
					vDirections.setColorFilter(lcf);
				}

				if (txtGuide != null) {
					int clr = App.res.getColor(R.color.vbd_white);
					txtGuide.setTextColor(clr);
				}

			} else {
				convertView.setSelected(false);
				convertView.setBackgroundResource(R.drawable.bkg_card);

				if (vDirections != null) vDirections.clearColorFilter();
				if (txtGuide != null) {
					ColorStateList csl = App.res.getColorStateList(R.color.vbd_textview);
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

	/**
	 * Header pages: page 0 is the route summary, and page p shows list row p - 1, so the count is
	 * the step count plus 3.
	 */
	class HeaderPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = null;
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			if (position == 0) {

				view = inflater.inflate(R.layout.view_find_street_info, null);
				initRouteInfo(view);
				// Tag -1 marks the summary page; step pages are tagged with their page index for
				// the click handler.
				view.setTag(-1);
				((ViewPager) container).addView(view);
			} else {

				StreetResultAdapter.Item item = mAdapter.getItemOrBlank(position - 1);
				String guide = item.guide;
				String length = item.length;

				view = inflater.inflate(R.layout.pager_item_route_result, null);

				TextView tvLength = (TextView) view.findViewById(R.id.text_pager_total_length);

				// Same icon rules as the list row, except that an unmatched endpoint hides the
				// icon with GONE.
				if (guide.compareTo("My Location") == 0) {
					tvLength.setVisibility(View.GONE);
				} else {
					tvLength.setVisibility(View.VISIBLE);
					tvLength.setText(length);
				}

				TextView tvGuide = (TextView) view.findViewById(R.id.text_pager_guide);
				tvGuide.setText(guide);

				int imgId = RouteSearcher.getInstance().getDirectionImage(item.direction);
				ImageView vDirection = (ImageView) view.findViewById(R.id.image_pager_directions);

				if (imgId == 0) {
					if (item.guide.compareTo("My Location") == 0) {
						item.length = "";
						vDirection.setImageResource(R.drawable.marker_route_start_point);
						vDirection.setTag(R.drawable.marker_route_start_point);
						vDirection.setVisibility(View.VISIBLE);
					} else if (mRoute.endPoint != null && mRoute.endPoint.title == item.guide) {
						vDirection.setImageResource(R.drawable.marker_route_end_point);
						vDirection.setTag(R.drawable.marker_route_end_point);
						vDirection.setVisibility(View.VISIBLE);
					} else vDirection.setVisibility(View.GONE);
				} else {
					vDirection.setImageResource(imgId);
					vDirection.setTag(imgId);
					vDirection.setVisibility(View.VISIBLE);
				}
				((ViewPager) container).addView(view);

				view.setTag(position);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ObjectSelectedOverlay lays = (ObjectSelectedOverlay) MainScreen.getInstance().getMapLayers().getOverlay(ObjectSelectedOverlay.TAG);
						if (lays != null) {
							// The tag holds the page index. It is turned into a list row, and then
							// into a segment: -2 for the start, -1 for the end, otherwise the step
							// index row - 1.
							int pos = (Integer) v.getTag();
							pos = pos - 1;

							if (pos == 0) {// start point
								lays.setSegment(mRoute, -2);
							} else if (pos == mAdapter.getCount() - 1) {// end point
								lays.setSegment(mRoute, -1);
							} else {
								lays.setSegment(mRoute, pos - 1);
							}
						}
					}
				});

			}

			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so a new
			// route or selection is redrawn.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mRoute != null && mRoute.resultScript != null && mRoute.resultScript.legs != null && mRoute.resultScript.legs.length != 0
					? mRoute.resultScript.legs[0].steps.length + 3
					: 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself as its key.
			return view == (View) obj;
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
	 * Receives the selection in row terms: the start, the end, or a middle row with its list
	 * index.
	 */
	public interface OnItemClickListener {
		public void onItemStartClick(ResultFindShortestPath route);

		public void onItemEndClick(ResultFindShortestPath route);

		public void onItemClick(ResultFindShortestPath route, int position);
	}
}
