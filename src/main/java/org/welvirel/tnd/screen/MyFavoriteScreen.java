/*
 * Shows one list that merges the user's route bookmarks, their other saved maps and their favorite
 * places, and acts on a tapped or deleted row. The adapter reads the three list fields on every
 * call, so replacing a field and then rebuilding or notifying the adapter is enough to refresh the
 * list. Tapping a route toggles it on the map overlays and opens the route result screen. Tapping
 * a saved map opens its detail screen, and tapping a favorite selects its marker and moves the map
 * to it. Deletes run on background tasks, which post their list updates back through mHandler.
 */
package org.welvirel.tnd.screen;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.data.mymap.RouteBookmark;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.RouteBookMarkerOverlay;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.service.ServiceControl;

public class MyFavoriteScreen extends Screen {
    public static final String TAG = MyFavoriteScreen.class.getName();

    private ListView mMyFavoritesView;
    private RouteBookmarkAdapter mAdapter;
    private LayoutInflater mInflater;
    private List<MyMap> mRouteMyMap;
    private List<POI> mPoisFavorite;
    private List<MyMap> mAllMyMap;


    /**
     * Static, so the highlighted route survives this screen being closed and reopened; rows and
     * clicks find it by reference equality with list items.
     */
    private static MyMap mMyMapSelected = null;

    /**
     * Makes the action bar fully opaque and visible while this screen is open; onBackPressed sets
     * the alpha back to 0 and hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.activity.setActionBarBackgroundAlpha(255);
        App.activity.setActionBarTitle(R.string.actionbar_layer_manager);
        App.activity.showActionBar();

        return inflater.inflate(R.layout.fragment_my_favorites, container, false);
    }

    /**
     * The adapter is attached before the lists are loaded, which works only because it reads the
     * fields when asked rather than copying them.
     */
    @Override
    public void initAllViews() {
        mMyFavoritesView = (ListView) getView().findViewById(R.id.list_favorites);
        initListLayerManager();

        UserInfo userInfo = App.activity.getUserInfo();
        mRouteMyMap = userInfo.myMapManager.getRouteMyMap();
        mAllMyMap = userInfo.myMapManager.getMyMap();

        Searcher searcher = POIFavoriteSearcher.getInstance();
        mPoisFavorite = ((POIFavoriteSearcher)searcher).getPOIs();
    }

    /**
     * The inflater kept here is the one getView uses to build new rows, so rows can only be built
     * after the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public void updateAllViews() {

    }

    /**
     * Building a new adapter each time makes the ListView drop its recycled rows and query the
     * current list fields again; the delete tasks call this to refresh.
     */
    void initListLayerManager() {
        mAdapter = new RouteBookmarkAdapter();
        mMyFavoritesView.setAdapter(mAdapter);
        mMyFavoritesView.setOnItemClickListener(mAdapter);
        mMyFavoritesView.invalidate();
    }

    /**
     * Pops this screen, then reverses the action bar changes made in onCreateView; returning true
     * marks the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        getFragmentManager().popBackStack();
        App.activity.unlockMenu();
        App.activity.setActionBarBackgroundAlpha(0);
        App.activity.hideActionBar();

        return true;
    }

    class RouteBookmarkAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * A null list counts as 0 rows, so the total is correct while the lists are still
         * unloaded.
         */
        @Override
        public int getCount() {
            int sizeMyMap = 0, sizeRoute = 0, sizeFavorite = 0;
            if (mAllMyMap != null) {
                sizeMyMap = mAllMyMap.size();
            }
            if (mRouteMyMap != null) {
                sizeRoute = mRouteMyMap.size();
            }
            if (mPoisFavorite != null) {
                sizeFavorite = mPoisFavorite.size();
            }

            return sizeMyMap + sizeRoute + sizeFavorite;
        }

        /**
         * Rows come in three bands: route maps, then all saved maps, then favorite places. With 2
         * routes, 3 maps and 4 favorites, position 1 gives route 1, position 4 gives map 4-2=2,
         * and position 6 gives favorite 6-2-3=1.
         */
        @Override
        public Object getItem(int position) {
            int sizeMyMap = 0, sizeRoute = 0;
            if (mRouteMyMap != null) {
                sizeRoute = mRouteMyMap.size();
            }
            if (mAllMyMap != null) {
                sizeMyMap = mAllMyMap.size();
            }

            return position < sizeRoute ? mRouteMyMap.get(position) : position < sizeRoute + sizeMyMap? mAllMyMap.get(position - sizeRoute) : mPoisFavorite.get(position - sizeRoute - sizeMyMap);
        }

        /**
         * Map rows use their myMapId, and favorite rows use their index within the favorites band,
         * so for the counts above position 6 gets id 1.
         */
        @Override
        public long getItemId(int position) {
            int sizeMyMap = 0, sizeRoute = 0;
            if (mRouteMyMap != null) {
                sizeRoute = mRouteMyMap.size();
            }
            if (mAllMyMap != null) {
                sizeMyMap = mAllMyMap.size();
            }
            return position < sizeRoute ? mRouteMyMap.get(position).myMapId : position < sizeRoute + sizeMyMap ? mAllMyMap.get(position - sizeRoute).myMapId : position - sizeRoute - sizeMyMap;
        }

        /**
         * Recycled rows keep their ViewHolder in the view tag, so each bind must reset the
         * background, text colour, icon and delete listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_route_bookmark, null);
                ViewHolder holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.image_icon_bookmark);
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.deleteIcon = convertView.findViewById(R.id.view_delete_route_bookmark);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            MyMap mm = null;
            POI poi = null;

            Object tmp = getItem(position);
            if (tmp instanceof MyMap) {
                mm = (MyMap)getItem(position);
            } else {
                poi = (POI)getItem(position);
            }


            if (mm != null) {
                // Only the route stored in mMyMapSelected gets the red background with white text;
                // every other map row is reset, because a recycled row may have been red before.
                if (mm == mMyMapSelected) {
                    convertView.setBackgroundResource(R.color.vbd_red);
                    holder.title.setTextColor(Color.WHITE);
                } else {
                    convertView.setBackgroundResource(0);
                    holder.title.setTextColor(Color.BLACK);
                }

                holder.icon.setImageResource(R.drawable.ic_route_bookmark);
                holder.title.setText(mm.title);

                // The row's item is stored on the delete view itself, so the listener deletes
                // whatever item the view shows at the time of the click, not the one from when it
                // was first bound.
                holder.deleteIcon.setTag(mm);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(View v) {
                        MyMap mm = (MyMap) v.getTag();
                        new DeleteRouteBookmark().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mm);
                    }
                });
            } else {
                // Favorite rows are never highlighted, so only the colours are reset.
                convertView.setBackgroundResource(0);
                holder.title.setTextColor(Color.BLACK);
                holder.icon.setImageResource(R.drawable.marker_favorite);
                holder.title.setText(poi.title);

                holder.deleteIcon.setTag(poi);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(View v) {
                        POI poi = (POI) v.getTag();
                        new RemoveFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poi);
                    }
                });
            }

            return convertView;
        }

        /**
         * Only the first band toggles route selection; a second tap on the selected route clears
         * both overlays and hides the result screen.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final int sizeRoute = mRouteMyMap.size();
            // update route bookmarker in map
            final MainScreen mainScreen = MainScreen.getInstance();
            if (position < sizeRoute) {
                MyMap mm = (MyMap) getItem(position);

                RouteBookMarkerOverlay routeBookMarkerOverlay = (RouteBookMarkerOverlay) mainScreen.getMapLayers().getOverlay(RouteBookMarkerOverlay.TAG);
                ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mainScreen.getMapLayers().getOverlay(ObjectSelectedOverlay.TAG);

                if (mm == mMyMapSelected) {
                    if (mm instanceof RouteBookmark) {
                        routeBookMarkerOverlay.updateRouteOverlay(null);
                        objectSelectedOverlay.setSegment(null, 0);
                    }
                    mMyMapSelected = null;
                    mainScreen.hideResultScreen();
                } else {
                    // Shows the bookmarked route on the route overlay and selects its first
                    // segment before the result screen opens.
                    if (routeBookMarkerOverlay != null && mm instanceof RouteBookmark) {
                        routeBookMarkerOverlay.updateRouteOverlay(((RouteBookmark) mm).route);
                        objectSelectedOverlay.setSegment(((RouteBookmark) mm).route, 0);
                    }
                    mMyMapSelected = mm;
                    final ResultFindShortestPath route = ((RouteBookmark) mm).route;
                    // Posted so the result screen is updated and shown after this click returns;
                    // if a route result fragment already exists, it gets the new route and its
                    // first header item.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Fragment fragment = getFragmentManager().findFragmentByTag((NewRouteResultScreen.TAG));
                            if (fragment instanceof NewRouteResultScreen) {
                                ((NewRouteResultScreen) fragment).setRoute(route);
                                ((NewRouteResultScreen) fragment).selectItemInHeader(0);
                            }
                            mainScreen.showResultScreen(MainScreen.RESULT_SCREEN_ROUTE);
                        }
                    });
                }

                // Both the route band and the favorite band close this screen after acting; the
                // saved-map band does not, so its detail screen opens on top of this one.
                onBackPressed();
            } else if (position < mAllMyMap.size() + sizeRoute) {
                // open sub fragment
                MyMap mm = (MyMap) getItem(position);

                // setMyMap must run before the screen is added, because its adapter reads the map
                // to count and bind rows.
                MyFavoriteSubScreen screen = new MyFavoriteSubScreen();
                screen.setMyMap(mm);
                App.activity.addScreen(screen);
            }else {
                final POI poi = (POI) getItem(position);

                // Selects the favorite's marker now, while the detail view and the map animation
                // wait for the posted runnable.
                ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mainScreen.getMapLayers().getOverlay(ObjectSelectedOverlay.TAG);
                objectSelectedOverlay.selectedMarkerItem(poi);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The index passed is counted from the end of the route and map rows.
                        mainScreen.showPOIFavorite(position - sizeRoute - mAllMyMap.size());
                        App.activity.map().animator().animateTo(poi.geoPoint);
                    }
                });

                onBackPressed();
            }

            // Any open search screen is closed as well, whichever band was tapped.
            if (mainScreen.mSearchFlag) {
                mainScreen.hideSearchScreen();
            }
        }

        /**
         * Shows a blocking progress dialog, removes one saved map in the background, then toasts
         * the result and reloads the two map lists on the main thread.
         */
        class DeleteRouteBookmark extends AsyncTask<MyMap, Void, Boolean> {
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = ProgressDialog.show(getActivity(), "Remove Route Bookmark", "Remove", true);
            }

            @Override
            protected Boolean doInBackground(MyMap... params) {
                // If the deleted map is the highlighted route, its overlays are cleared and the
                // selection dropped before it is removed, so nothing points at the removed item.
                final MyMap mm = params[0];
                if (mm == mMyMapSelected) {
                    final MainScreen mainScreen = MainScreen.getInstance();
                    if (mm instanceof RouteBookmark) {
                        RouteBookMarkerOverlay routeBookMarkerOverlay = (RouteBookMarkerOverlay) mainScreen.getMapLayers().getOverlay(RouteBookMarkerOverlay.TAG);
                        ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mainScreen.getMapLayers().getOverlay(ObjectSelectedOverlay.TAG);

                        routeBookMarkerOverlay.updateRouteOverlay(null);
                        objectSelectedOverlay.setSegment(null, 0);
                    }

                    mMyMapSelected = null;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mainScreen.hideResultScreen();
                        }
                    });
                }


                final UserInfo userInfo = App.activity.getUserInfo();
                // The boolean from removeMyMap is the task's result and picks the toast text; the
                // reload below runs whatever that result is.
                boolean res = userInfo.myMapManager.removeMyMap(mm);
                // Reloaded after removal, so the two list fields get the current lists, not the
                // lists from before the delete; they are set on the main thread, where the list
                // view reads them.
                userInfo.loadMyMap();

                return res;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    App.activity.showToastOnUiThread("Delete Ok!");
                } else {
                    App.activity.showToastOnUiThread("Delete Error!");
                }

                // The dialog is dismissed and the list fields are reloaded for both success and
                // failure, then initListLayerManager rebuilds the list from them.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        UserInfo userInfo = App.activity.getUserInfo();
                        mRouteMyMap = userInfo.myMapManager.getRouteMyMap();
                        mAllMyMap = userInfo.myMapManager.getMyMap();
                        initListLayerManager();
                    }
                });
            }
        }

        /**
         * Caches the row's child views so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            View deleteIcon;
        }

        /**
         * Removes one favorite place through a web service with a POST, then reloads the favorites
         * and tells the main screen to refresh its own favorites.
         */
        class RemoveFavoriteTask extends AsyncTask<Object, Void, Boolean> {
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = ProgressDialog.show(getActivity(), "Remove POI Favorite", "Remove", true);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    POI poi = (POI) params[0];
                    String nodeId = poi.nodeId;

                    final String url = "https://maps.mapservice.example/POI.API/Services/PoiRestService.svc/RemoveBookmarkPoi";
                    // prepare json
                    JSONObject json = new JSONObject();
                    json.put("Id", nodeId);

                    // ServiceControl.setHeaders runs before doPost, so the request carries the
                    // stored token as its Authorization header.
                    Header authorization = new BasicHeader("Authorization", Settings.token);
                    ArrayList<Header> headers = new ArrayList<Header>();
                    headers.add(authorization);
                    ServiceControl.setHeaders(headers);

                    HttpResponse response = ServiceControl.doPost(url, json);

                    StatusLine status = response.getStatusLine();
                    // Only a 200 reply reloads the favorites; the reload and the main-screen
                    // refresh happen even when the body reports IsSuccess false.
                    if (status.getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        JSONObject result = new JSONObject(EntityUtils.toString(entity));
                        Log.d("RemoveFavoriteTask", result.toString());

                        // reload favorite Location
                        VBDPOIProvider provider = VBDPOIProvider.getInstance();
                        // The reloaded list replaces mPoisFavorite on the main thread, where the
                        // adapter reads it.
                        final List<POI> pois = provider.getPOIsFavorite(0, 10);

                        final MainScreen mainScreen = MainScreen.getInstance();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPoisFavorite = pois;
                                mAdapter.notifyDataSetChanged();
                                mainScreen.updatePOIFavorites(true);
                            }
                        });

                        // optBoolean gives false when IsSuccess is missing or not a boolean, so a
                        // 200 reply without it counts as a failure.
                        return result.optBoolean("IsSuccess");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Reached on a non-200 status or on any exception, such as a JSON or network
                // error, so those cases all toast "Delete Error!".
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    App.activity.showToastOnUiThread("Delete Ok!");
                } else {
                    App.activity.showToastOnUiThread("Delete Error!");
                }

                // For any result, this dismisses the dialog, rebuilds the list and clears the
                // selected marker, because the removed place may have been the one selected.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        initListLayerManager();

                        MainScreen mainScreen = MainScreen.getInstance();
                        ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mainScreen.getMapLayers().getOverlay(ObjectSelectedOverlay.TAG);
                        objectSelectedOverlay.selectedMarkerItem((POI)null);
                    }
                });
            }
        }
    }
}
