/*
 * Loads the signed-in user's bookmarked POIs page by page and removes bookmarks, each on a
 * background AsyncTask. Callers take the shared instance, set the search type and page, then call
 * search(). SearchFavoriteTask fetches one page, and its onPostExecute feeds updateUI, which
 * appends the results to mPois and forwards them to the registered listener. removeFavorite runs
 * RemoveFavoriteTask, which posts the POI's node id and reports a Boolean to the listener passed
 * in. Both tasks read Settings.token, and with an empty token neither sends a request.
 */
package org.welvirel.tnd.searcher;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.service.ServiceControl;

public class POIFavoriteSearcher extends Searcher {
    public static final int TYPE_SEARCH_ALL = 0;
    public static final int TYPE_POI_FAVORITE = 1;
    public static final int NUMBER_OF_POIS_PER_PAGE = 10;

    private static final POIFavoriteSearcher instance = new POIFavoriteSearcher() ;

    protected int mCategoryCode;
    protected String mKeyword;
    protected List<POI> mPois = new ArrayList<POI>();
    protected int mPage;
    protected boolean mSearchByMyLocation = false;
    protected boolean mResetPOIs = false;
    protected int mSearchType = TYPE_SEARCH_ALL;
    /**
     * Non-null while a page load is running and cleared in onPostExecute; search() checks it to
     * decide whether to drop a request or restart the load.
     */
    protected SearchFavoriteTask mSearchFavoriteTask = null;
    protected RemoveFavoriteTask mRemoveTask = null;

    /**
     * The search type is reset to TYPE_SEARCH_ALL on every call, so
     * setSearchType(TYPE_POI_FAVORITE) must come after getInstance. Otherwise SearchFavoriteTask
     * fetches nothing and the listener receives null.
     */
    public static final synchronized POIFavoriteSearcher getInstance() {
        instance.setSearchType(TYPE_SEARCH_ALL);
        return instance;
    }

    private POIFavoriteSearcher() {
    }

    public void resetPOIs() {
        mResetPOIs = true;
    }

    public List<POI> getPOIs() {
        return mPois;
    }

    public void setParameter(String keyword, int categoryCode) {
        mKeyword = keyword;
        mCategoryCode = categoryCode;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public void searchByMyLocation(boolean flag) {
        mSearchByMyLocation = flag;
    }

    public void setSearchType(int type) {
        mSearchType = type;
    }

    @Override
    public void search() {
        totalPOIs = 0;
        // While a load is in flight, a request for a later page is dropped (for example, page 2
        // asked for while page 1 is loading). A request for page 0 cancels the running load and
        // starts over, since a first page replaces the list anyway.
        if (mSearchFavoriteTask != null) {
            if (mPage != 0) {
                return;
            }
            mSearchFavoriteTask.cancel(true);
            mSearchFavoriteTask = null;
        }
        mSearchFavoriteTask = new SearchFavoriteTask();
        // The argument order must match the casts in doInBackground: type first, then page.
        mSearchFavoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSearchType, mPage);
    }

    public void removeFavorite(POI poi, UpdateUIListener listner) {
        // Only one removal is tracked, and a new call cancels the previous one. Cancelled
        // AsyncTasks skip onPostExecute, so the earlier listener never hears back.
        if (mRemoveTask != null) {
            mRemoveTask.cancel(true);
            mRemoveTask = null;
        }
        mRemoveTask = new RemoveFavoriteTask();
        mRemoveTask.setUpdateListner(listner);
        mRemoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poi);
    }

    @Override
    public void updateUI(Object obj) {
        // Page 0 or a pending resetPOIs() starts a fresh list, and any other page appends to it.
        // clear() also notifies the screen and empties the image cache.
        if (mResetPOIs || mPage == 0) {
            clear();
            mResetPOIs = false;
        }
        List<POI> searchResults = (List<POI>) obj;
        // A null or empty page reaches the listener as null, so an empty token, a non-favourite
        // type and an exhausted list all look the same to it.
        if (searchResults != null && searchResults.size() > 0) {
            mPois.addAll(searchResults);
            MainScreen.getInstance().sendNotifyDataChanged();
            super.updateUI(obj);
        } else {
            super.updateUI(null);
        }

    }

    public void clear() {
        mPois.clear();
        MainScreen.getInstance().sendNotifyDataChanged();
        App.imageLoader.clearCache();
    }

    class SearchFavoriteTask extends AsyncTask<Object, Void, List<POI>> {
        @Override
        protected List<POI> doInBackground(Object... params) {
            List<POI> searchResults = null;
            int type = (Integer) params[0];
            int page = (Integer) params[1];

            VBDPOIProvider vbdPOIProvider = VBDPOIProvider.getInstance();

            // Headers are reset first, so with an empty token no Authorization header from an
            // earlier request stays set.
            ServiceControl.setHeaders(null);

            if (!Settings.token.isEmpty()) {
                List<Header> headers = new ArrayList<Header>();
                BasicHeader header = new BasicHeader("Authorization", Settings.token);
                headers.add(header);
                ServiceControl.setHeaders(headers);
                // Only the favourite type issues a request; TYPE_SEARCH_ALL leaves the result
                // null.
                if (type == TYPE_POI_FAVORITE) {
                    searchResults = vbdPOIProvider.getPOIsFavorite(page, NUMBER_OF_POIS_PER_PAGE);
                }
            }

            return searchResults;
        }

        @Override
        protected void onPostExecute(List<POI> searchResults) {
            updateUI(searchResults);
            // Clearing the field lets the next search() start a task. If it stayed set, the guard
            // in search() would drop every later-page request.
            mSearchFavoriteTask = null;
        }
    }

    class RemoveFavoriteTask extends AsyncTask<Object, Void, Boolean> {
        private UpdateUIListener mListener;

        void setUpdateListner(UpdateUIListener listener) {
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The result stays false in each of these cases: the token is empty, the status is not
            // 200, IsSuccess is absent or false (optBoolean's default), or any step throws, since
            // the exception is only printed.
            Boolean result = false;

            if (!Settings.token.isEmpty()) {

                try {
                    POI poi = (POI) params[0];
                    String id = poi.nodeId;
                    String url = "http://maps.poiservice.example/POI.API/Services/PoiRestService.svc/RemoveBookmarkPoi";
                    JSONObject jsParams = new JSONObject();
                    jsParams.put("Id", id);

                    Header header = new BasicHeader("Authorization", Settings.token);
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(header);
                    ServiceControl.setHeaders(headers);

                    HttpResponse httpResponse = ServiceControl.doPost(url, jsParams);

                    StatusLine statusLine = httpResponse.getStatusLine();
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = httpResponse.getEntity();
                        String jsString = EntityUtils.toString(entity);
                        JSONObject jsResponse = new JSONObject(jsString);
                        Log.d("RemoveFavoriteTask", jsResponse.toString());
                        result = jsResponse.optBoolean("IsSuccess");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean searchResults) {
            super.onPostExecute(searchResults);
            if (mListener != null) {
                mListener.updateUIWithData(POIFavoriteSearcher.this, searchResults);
            }
        }
    }
}
