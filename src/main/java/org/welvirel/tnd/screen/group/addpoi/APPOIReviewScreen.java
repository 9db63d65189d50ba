/*
 * The last page of the add-POI wizard: each time updateAllViews runs, it fills read-only sections
 * (basic info, images, additional properties, utilities and a static map) from the container's new
 * POI. The "Add POI" button starts AddPOITask. That task posts the POI as JSON with the auth
 * token; on success it stores the returned node id on the POI and uploads every added image under
 * that id. Back on the UI thread, the task reports the outcome, and on success it starts
 * AddFavoriteTask and DetailTask with the same POI. mAddPoiTask allows one submission at a time
 * and is cleared when the task finishes.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvirel.lib.api.services.APIsFactory;
import com.welvirel.lib.api.services.POIApi;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBThickTreeX;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.POIProvider;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.service.ServerUrl;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.FlowLayout;
import org.welvirel.tnd.view.mapstatic.MapStaticView;

public class APPOIReviewScreen extends PageScreen {
    /**
     * Non-null while a submission is running. addPOI starts no second task until onPostExecute
     * resets this field to null.
     */
    private AddPOITask mAddPoiTask = null;

    private View mLoadingView;
    private MapStaticView mMapStaticView;


    public APPOIReviewScreen(Screen containerScreen) {
        super(containerScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ap_review, container, false);
    }

    @Override
    public void initButtonBarView() {
        View rootView = getContainerScreen().getView();
        // The map and loading views are looked up here in the container's view. updateAllViews
        // passes them to the map shower, so they stay null until this method has run.
        mMapStaticView = (MapStaticView) rootView.findViewById(R.id.mapstaticview_ap_map);
        mLoadingView = rootView.findViewById(R.id.progressbar_ap_loading);

        mPrevButton = (Button) rootView.findViewById(R.id.button_add_poi_prev);
        mNextButton = (Button) rootView.findViewById(R.id.button_add_poi_next);
        mFinishButton = (Button) rootView.findViewById(R.id.button_add_poi_finish);

        mPrevButton.setText("Prev");
        mNextButton.setText("Add POI");
        mFinishButton.setText("Finish");
        // Finish is hidden on this page and Next is relabelled to submit the POI. The utility page
        // sets these back when it takes the bar.
        mFinishButton.setVisibility(View.GONE);
        mPrevButton.setEnabled(true);

        mPrevButton.setOnClickListener(mButtonBarOnClick);
        mNextButton.setOnClickListener(mButtonBarOnClick);
    }

    /**
     * Only prev and next are handled. This page sets no listener on the finish button.
     */
    View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Screen containerScreen = getContainerScreen();

            App.activity.hideSoftKeyBoard();

            if (id == R.id.button_add_poi_prev) {
                if (containerScreen instanceof AddPOIScreen) {
                    ((AddPOIScreen) containerScreen).prevPage();
                }
            } else if (id == R.id.button_add_poi_next) {
                if (containerScreen instanceof AddPOIScreen) {
                    POI poi = ((AddPOIScreen) containerScreen).getNewPOI();
                    // addPOI only starts the background task and returns, so nextPage runs while
                    // the request is still in flight.
                    addPOI(poi);
                    ((AddPOIScreen) containerScreen).nextPage();
                }
            }
        }
    };

    /**
     * The POI passed in is not handed to the task. AddPOITask reads the POI from the container
     * itself in doInBackground.
     */
    void addPOI(POI poi) {
        if (mAddPoiTask == null) {
            mAddPoiTask = new AddPOITask();
            // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
            // serial executor.
            mAddPoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void initActionBarTitle() {
        App.activity.setActionBarTitle(R.string.actionbar_ap_poi_review);
        App.activity.setActionBarBackgroundAlpha(255);
        App.activity.showActionBar();
    }

    @Override
    public void initAllViews() {

    }

    @Override
    public void updateAllViews() {
        View rootView = getView();

        // Unlike the button handler, this casts the container without an instanceof check.
        AddPOIScreen screen = (AddPOIScreen) getContainerScreen();

        initBasicInfoView(rootView, screen);
        initImageGroup(rootView, screen);
        initAdditionPropertiesGroups(rootView, screen);
        initUltilitiesGroup(rootView, screen);

        // The shared shower gets its POI and target views before it is initialised and told to
        // load the map.
        MapStaticShower shower = MapStaticShower.getInstance();
        shower.setPOI(screen.getNewPOI());
        shower.setView(mMapStaticView, mLoadingView);
        shower.initMapStaticView();
        shower.loadMapView();
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void initBasicInfoView(View rootView, AddPOIScreen screen) {
        POI poi = screen.getNewPOI();

        TextView tvTitle = (TextView) rootView.findViewById(R.id.review_group_basic_title);
        TextView tvAddress = (TextView) rootView.findViewById(R.id.review_group_basic_address);
        TextView tvPhone = (TextView) rootView.findViewById(R.id.review_group_basic_phone);

        tvTitle.setText(poi.title);
        tvAddress.setText(poi.getAddress());
        tvPhone.setText(poi.phone);
    }

    private void initImageGroup(View rootView, AddPOIScreen screen) {
        View vg = rootView.findViewById(R.id.review_group_images);

        // mAddedImages is read directly and must not be null. An empty list hides the whole images
        // group.
        if (screen.mAddedImages.isEmpty()) {
            vg.setVisibility(View.GONE);
        } else {
            vg.setVisibility(View.VISIBLE);

            ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.review_group_images_holder);
            // Old thumbnails are removed first, so a repeated update does not add them twice.
            holder.removeAllViews();
            for (String url : screen.mAddedImages) {
                ImageView imageView = new ImageView(getActivity());
                // Each thumbnail is a square whose side is the size_image_added dimension in
                // pixels, with margin_size on all four sides.
                int w = (int) getResources().getDimension(R.dimen.size_image_added);
                int h = w;
                int m = (int) getResources().getDimension(R.dimen.margin_size);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(w, h);
                lp.setMargins(m, m, m, m);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // The loader's request size is set again before each image is displayed.
                App.imageLoader.setReqSize(32, 32);
                App.imageLoader.displayImage(url, imageView, true);
                holder.addView(imageView);
            }
        }
    }

    private void initAdditionPropertiesGroups(View rootView, AddPOIScreen screen) {
        View vg = rootView.findViewById(R.id.review_group_additional_properties);

        TBThickTreeX<Integer, POI.Property> properties = screen.getNewPOI().properties;

        if (properties == null || properties.isEmpty()) {
            vg.setVisibility(View.GONE);
            return;
        }
        vg.setVisibility(View.VISIBLE);

        ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.review_group_additional_properties_holder);
        holder.removeAllViews();

        Ref<POI.Property> refProperty = new Ref<>();
        TIteratorX<Integer, POI.Property> it = properties.createIterator();
        // Walks the whole property tree from its head. The key that next returns is used as the
        // property's type.
        properties.setHeadPosition(it);

        while (it.hasNext()) {
            int type = it.next(refProperty);
            POI.Property property = refProperty.get();
            View v; TextView tvDisplayName, tvValue;

            // Price and opening time properties are shown whatever their type.
            if (property.name.equalsIgnoreCase("MaxPrice") || property.name.equalsIgnoreCase("MinPrice") ||
                    property.name.equalsIgnoreCase("Open") || property.name.equalsIgnoreCase("Close")) {
                // Price and time properties with a null or empty value add no row.
                if (property.value != null && !property.value.isEmpty()) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.view_review_addtional_property, null);
                    tvDisplayName = (TextView) v.findViewById(R.id.review_additional_property_display_name);
                    tvValue = (TextView) v.findViewById(R.id.review_additional_property_value);

                    tvDisplayName.setText(property.displayName);
                    if (property.name.equalsIgnoreCase("Open") || property.name.equalsIgnoreCase("Close")) {
                        // The Open and Close values are turned into display text by
                        // POI.convertJsonTimeToTime, while the price values are shown unchanged.
                        tvValue.setText(POI.convertJsonTimeToTime(property.value));
                    } else {
                        tvValue.setText(property.value);
                    }

                    holder.addView(v);
                }
                continue;
            }

            // Guid and key-1 properties are skipped here, because key-1 properties get their own
            // utilities group below.
            if (property.name.equalsIgnoreCase("Guid") || type == 1)
                continue;

            // Only types 2, 3, 4, 6, 7 and 8 with a non-empty value get a row. Any other type,
            // such as 5, is dropped without a row.
            switch (type) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                    if (property.value != null && !property.value.isEmpty()) {
                        v = LayoutInflater.from(getActivity()).inflate(R.layout.view_review_addtional_property, null);
                        tvDisplayName = (TextView) v.findViewById(R.id.review_additional_property_display_name);
                        tvValue = (TextView) v.findViewById(R.id.review_additional_property_value);

                        tvDisplayName.setText(property.displayName);
                        tvValue.setText(property.value);
                        holder.addView(v);
                    }
                    break;
                default:
                    break;
            }
        }
        // The group is hidden when no property passed the filters, even though the tree itself was
        // not empty.
        if (holder.getChildCount() == 0)
            vg.setVisibility(View.GONE);
    }

    private void initUltilitiesGroup(View rootView, AddPOIScreen screen) {
        View vg = rootView.findViewById(R.id.review_group_ultilities);

        TBThickTreeX<Integer, POI.Property> properties = screen.getNewPOI().properties;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.review_group_ultilities_holder);
        // The rows are cleared before the empty check, so old utility rows are removed even when
        // the group ends up hidden.
        holder.removeAllViews();

        if (properties == null || properties.isEmpty()) {
            vg.setVisibility(View.GONE);
            return;
        }
        vg.setVisibility(View.VISIBLE);

        Ref<POI.Property> refProperty = new Ref<>();
        RIteratorX<Integer, POI.Property> rit = properties.createRIterator();
        // Uses the same key-1 range that the utility page lists.
        properties.setRangeIncPosition(rit, 1, 1);

        int count = 0;
        // Utilities are placed n = 3 to a row. For example, with 7 utilities a new row is inflated
        // at counts 0, 3 and 6, which gives three rows; the last row fills only slot 0.
        int n = 3;
        View rowView = null;

        while (rit.hasNext()) {
            rit.next(refProperty);

            POI.Property property = refProperty.get();
            // A null property is skipped before count is incremented, so it leaves no empty slot
            // in a row.
            if (property == null)
                continue;

            boolean checked = Boolean.parseBoolean(property.value);

            // Utilities are laid out n per row.
            if (count % n == 0) {
                rowView = inflater.inflate(R.layout.item_ap_utility_view, null);
                holder.addView(rowView);
            }

            Typeface tfBold = Typeface.create("Tahoma", Typeface.BOLD);
            if (rowView != null) {
                // Finds the slot's TextView by the resource name textview_ap_utils_ plus the slot
                // index 0, 1 or 2, so the row layout must define all three ids.
                int resId = AppUtils.getResId("textview_ap_utils_" + (count % n), R.id.class);
                TextView item = (TextView) rowView.findViewById(resId);
                item.setText(property.displayName);
                // Checked utilities are drawn bold. Each row is freshly inflated, so an unchecked
                // entry keeps the layout's typeface.
                if (checked)
                    item.setTypeface(tfBold);
                // Only filled slots are made visible. On a partial last row, the remaining slots
                // keep the visibility set in the layout.
                item.setVisibility(View.VISIBLE);
                count++;
            }
        }

        // Rows exist as soon as one property is non-null, so this hides the group only when every
        // property in the range was null.
        if (holder.getChildCount() == 0)
            vg.setVisibility(View.GONE);
    }

    /**
     * Bookmarks the POI given as params[0] by its category code and node id. The result is true
     * only when the server's first array element reports IsSuccess.
     */
    class AddFavoriteTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                POI poi = (POI) params[0];
                int categoryCode = poi.categoryCode;
                String nodeId = poi.nodeId;
                String url = "http://maps.example/POI.API/Services/PoiRestService.svc/AddBookmark";

                JSONObject json = new JSONObject();
                json.put("CategoryCode", categoryCode);
                json.put("PoiNodeId", nodeId);

                Header authorization = new BasicHeader("Authorization", Settings.token);
                ArrayList<Header> headers = new ArrayList<Header>();
                headers.add(authorization);

                // The auth header is set on ServiceControl before doPost, which sends the request.
                ServiceControl.setHeaders(headers);

                HttpResponse response = ServiceControl.doPost(url, json);
                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
                    // The response is read as a JSON array. optBoolean gives false when IsSuccess
                    // is missing.
                    if (jsRoot != null && !jsRoot.isNull(0)) {
                        JSONObject result = jsRoot.getJSONObject(0);
                        Log.d(AddFavoriteTask.class.getSimpleName(), result.toString());
                        return result.optBoolean("IsSuccess");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A non-200 status, a null or empty response array, or any exception all end up
            // returning false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The main screen's favorites are refreshed only when the bookmark succeeded.
            if (result)
                MainScreen.getInstance().updatePOIFavorites(false);
        }
    }

    class DetailTask extends AsyncTask<Object, Void, POI> {
        @Override
        protected POI doInBackground(Object... params) {
            POI poi = (POI) params[0];
            POIProvider provider = VBDPOIProvider.getInstance();
            // Loads the full details of the just-added POI from the provider on a background
            // thread, so they can be shown on the main screen.
            return provider.getPOIDetail(poi);
        }

        @Override
        protected void onPostExecute(POI result) {
            MainScreen.getInstance().showAddedPoi(result);
            super.onPostExecute(result);
        }
    }

    class AddPOITask extends AsyncTask<Object, Void, String> {

        /**
         * Set in doInBackground and read again in onPostExecute, where it is passed to the
         * follow-up tasks.
         */
        private POI mPoi;

        @Override
        protected void onPreExecute() {
            ((AddPOIScreen) getContainerScreen()).showProgressBar();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... objects) {
            // Each run uses a fresh client, and its connection manager is shut down in the finally
            // block on every path.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                AddPOIScreen screen = (AddPOIScreen) getContainerScreen();
                mPoi = screen.getNewPOI();
                List<String> addedPhotos = screen.mAddedImages;

                String url = "http://maps.example/POI.API/Services/PoiRestService.svc/AddPoi";
                // The POI is serialised with the current user's name and wrapped under a "Poi" key
                // in the request body.
                String poiJson = mPoi.toJSON(App.activity.getUserInfo().userName);

                JSONObject jsonString = new JSONObject();
                jsonString.put("Poi", new JSONObject(poiJson));

                Log.d("AddPOITask", jsonString.toString());
                HttpPost request = new HttpPost(ServerUrl.map(url));

                StringEntity se = new StringEntity(jsonString.toString(), "UTF-8");
                request.setEntity(se);

                request.setHeader(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                request.setHeader(new BasicHeader("Authorization", Settings.token));

                HttpResponse httpResp = httpClient.execute(request);
                HttpEntity resEntity = httpResp.getEntity();

                // A response with no entity falls through to return null, which onPostExecute
                // reports as "failed".
                if (resEntity != null) {
                    String s = EntityUtils.toString(resEntity);
                    JSONObject jsResult = new JSONObject(s);
                    Log.d("AddPOITask Result", s);

                    boolean success = jsResult.optBoolean("IsSuccess");
                    if (success) {
                        String nodeId = jsResult.optString("Value");
                        // The id is trimmed before the empty check, so an id made only of
                        // whitespace counts as missing and makes the task return null.
                        nodeId = nodeId.trim();
                        if (nodeId != null && !nodeId.isEmpty()) {
                            mPoi.nodeId = (nodeId);
                            if (addedPhotos != null && !addedPhotos.isEmpty()) {
                                for (String path : addedPhotos) {
                                    // Each added image is uploaded to the "Album" collection under
                                    // the new node id. The uploads run through their own
                                    // callbacks, which only log.
                                    uploadBitmap(nodeId, "Album", path);
                                }
                            }
                        } else
                            return null;
                    }
                    // The raw body is also returned when IsSuccess is false, so onPostExecute can
                    // show the server's error message.
                    return s;
                }
            } catch (Exception e) {
                Log.d("addPOI", String.valueOf(e.getMessage()));
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            ((AddPOIScreen) getContainerScreen()).hideProgressBar();
            // Null means an exception, a response with no entity, or a success response with no
            // node id.
            if (result == null) {
                App.activity.showToastOnUiThread("failed");
            } else {
                try {
                    JSONObject jsResult = new JSONObject(result);
                    boolean bSuccess = jsResult.optBoolean("IsSuccess");
                    if (bSuccess) {
                        App.activity.showToastOnUiThread("success");
                        // The wizard is left through the back action before the favorite and
                        // detail tasks start for the added POI.
                        App.activity.onBackPressed();

                        new AddFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                    } else {
                        // Shows Error.ErrorMessage from the server. If that field is missing,
                        // getJSONObject throws and the toast reads "failed" instead.
                        App.activity.showToastOnUiThread(jsResult.getJSONObject("Error").getString("ErrorMessage"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.activity.showToastOnUiThread("failed");
                }
            }

            // Clearing the field lets the next "Add POI" press start a new submission.
            mAddPoiTask = null;
        }
    }

    private boolean uploadBitmap(String nodeId, String collectionName, String filePath) {
        POIApi poiAPI = (POIApi) APIsFactory.create(1, getActivity());
        Response.Listener<com.welvirel.lib.api.model.result.Result> responseListener = new Response.Listener<com.welvirel.lib.api.model.result.Result>() {
            @Override
            public void onResponse(com.welvirel.lib.api.model.result.Result result) {
                Log.e("TEST", result.isSuccess ? "true" : "false");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TEST", "error");
            }
        };

        // The upload runs asynchronously through the API's listeners, so this method returns false
        // without waiting for the result.
        poiAPI.uploadBitmap(nodeId, collectionName, filePath, responseListener, errorListener);
        return false;
    }
}
