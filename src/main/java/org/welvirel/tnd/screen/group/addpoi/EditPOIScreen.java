/*
 * Runs a multi-page edit flow for one point of interest. setPOI keeps the original poi and a copy
 * that the pages work on, and five page screens, each built with this host, are shown in a pager
 * whose paging is switched off so that pages move only through nextPage and prevPage. The adapter
 * also listens for page changes and refreshes the selected page's button bar, title and views.
 * setPOI has to be called before the views are initialised, because initAllViews builds nothing
 * while the copy is null.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.view.CustomViewPager;

public class EditPOIScreen extends Screen {
    @SuppressWarnings("unused")
    public static final String TAG = EditPOIScreen.class.getName();

    /**
     * the poi being edited - a copy of mOriginalPoi
     */
    protected POI mPoi;

    /**
     * original poi
     */
    protected POI mOriginalPoi;

    private CustomViewPager mScreenPager;
    private ScreenAdapter mScreenAdapter;

    /**
     * paths of added images
     */
    List<String> mAddedImages = new ArrayList<String>();

    /**
     * deleted images
     */
    List<String> mDeletedImages = new ArrayList<String>();

    /**
     * Call this before initAllViews; until mPoi is set, initAllViews returns without building the
     * pager.
     */
    public void setPOI(POI newPoi) {
        mOriginalPoi = newPoi;
        mPoi = new POI(newPoi); // we need to clone poi to keep old data safe (for edit)
    }

    public POI getPOI() {
        return this.mPoi;
    }

    public POI getOriginalPOI() {
        return mOriginalPoi;
    }

    /**
     * Works only after onCreateView has returned, because the bar is looked up in the inflated
     * layout through getView().
     */
    public void showProgressBar() {
        View v = getView().findViewById(R.id.add_poi_progressbar);
        v.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        View v = getView().findViewById(R.id.add_poi_progressbar);
        v.setVisibility(View.GONE);
    }

    public EditPOIScreen() {

    }

    /**
     * Fixed page order: the index in this array is the pager position used by the adapter,
     * nextPage, prevPage and the get*Page methods. The five instances are created once per
     * EditPOIScreen and reused every time the adapter asks for a page.
     */
    Screen[] allScreens = new Screen[]{
            new EPPOIInfoScreen(this),
            new EPImageScreen(this),
            new EPPOIInfoDetailScreen(this),
            new EPPOIInfoUtilityScreen(this),
            new EPPOIReviewScreen(this)
    };

    boolean mIsActionBarTransparent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recorded when the view is created so that onBackPressed can make the action bar
        // transparent again when the flow is left.
        mIsActionBarTransparent = App.activity.isActionBarTransparent();


        return inflater.inflate(R.layout.fragment_add_poi, container, false);
    }

    @Override
    public void initAllViews() {
        // One-time pager setup, guarded by mInitialized from Screen; later calls skip straight to
        // the visibility check.
        if (!mInitialized) {
            if (mPoi == null)
                return;
            mScreenPager = (CustomViewPager) getView().findViewById(R.id.viewpager_add_poi_screen);

            // Detaches the previous adapter's listener before a new adapter replaces it, so an old
            // adapter no longer reacts to page changes.
            if (mScreenAdapter != null) {
                mScreenPager.removeOnPageChangeListener(mScreenAdapter);
            }
            // Paging is switched off here; the current page changes only through setCurrentItem in
            // nextPage and prevPage.
            mScreenPager.setPagingEnable(false);
            mScreenAdapter = new ScreenAdapter(getChildFragmentManager());
            mScreenPager.setAdapter(mScreenAdapter);
            mScreenPager.addOnPageChangeListener(mScreenAdapter);
            mInitialized = true;
            // Deferred by 300 ms through mHandler; whichever page getCurScreen returns at that
            // point sets up its button bar and action bar title.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Screen curScreen = getCurScreen();
                    if (curScreen instanceof PageScreen) {
                        ((PageScreen) curScreen).initButtonBarView();
                        ((PageScreen) curScreen).initActionBarTitle();
                    }
                }
            }, 300);
        }
        // Also runs on the first initialisation if the screen is visible, so the current page's
        // bar and title may be set twice.
        if (isVisible()) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Screen curScreen = getCurScreen();
                    if (curScreen instanceof PageScreen) {
                        ((PageScreen) curScreen).initButtonBarView();
                        ((PageScreen) curScreen).initActionBarTitle();
                    }
                }
            }, 300);
        }
    }

    @Override
    public void updateAllViews() {

    }

    /**
     * Serves the fixed instances from allScreens by position and, as the pager's page-change
     * listener, refreshes each page when it becomes selected.
     */
    class ScreenAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public ScreenAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return allScreens[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so the pager destroys and re-adds its
            // pages whenever notifyDataSetChanged is called.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return allScreens.length;
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Only PageScreen pages are refreshed. They get their button bar, their title and then
         * updateAllViews, in that order.
         */
        public void onPageSelected(final int position) {
            Log.d(TAG, "onPageSelected");
            Screen nextScreen = allScreens[position];

            if (nextScreen != null) {
                if (nextScreen instanceof PageScreen) {
                    ((PageScreen) nextScreen).initButtonBarView();
                    ((PageScreen) nextScreen).initActionBarTitle();
                    nextScreen.updateAllViews();
                }
            }

        }
    }

    public void nextPage() {
        // Bounded by the array length. On the last page (index 4) this does nothing, and prevPage
        // does nothing on index 0.
        if (mScreenPager.getCurrentItem() + 1 < allScreens.length) {
            mScreenPager.setCurrentItem(mScreenPager.getCurrentItem() + 1);
        }
    }

    public void prevPage() {
        if (mScreenPager.getCurrentItem() - 1 >= 0) {
            mScreenPager.setCurrentItem(mScreenPager.getCurrentItem() - 1);
        }
    }

    public Screen getCurScreen() {

        if (mScreenPager.getCurrentItem() < allScreens.length)
            return allScreens[mScreenPager.getCurrentItem()];
        return null;
    }

    /**
     * For example, on page 0 getNextPage returns allScreens[1] and getPrevPage returns null.
     */
    public Screen getNextPage() {
        if (mScreenPager.getCurrentItem() + 1 < allScreens.length)
            return allScreens[mScreenPager.getCurrentItem() + 1];
        return null;
    }

    public Screen getPrevPage() {
        if (mScreenPager.getCurrentItem() - 1 >= 0)
            return allScreens[mScreenPager.getCurrentItem() - 1];
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Leaves the whole edit flow, not just the current page, and restores the title from the
        // original poi.
        getFragmentManager().popBackStack();

        // The title comes from mOriginalPoi, not the edited copy, so unsaved edits do not show
        // once the flow is left; mOriginalPoi must therefore have been set.
        App.activity.setActionBarTitle(mOriginalPoi.title);
        // Alpha 0 restores the transparent action bar that was recorded in onCreateView.
        if (mIsActionBarTransparent) {
            App.activity.setActionBarBackgroundAlpha(0);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
