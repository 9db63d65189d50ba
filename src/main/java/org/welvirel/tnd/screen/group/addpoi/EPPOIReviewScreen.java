/*
 * Forms the final review page of the POI edit wizard, and then sends the edit to the server.
 * updateAllViews reads the container's POI and its added images to fill the basic info, image,
 * extra-property and utility groups, then hands the POI and map views to the shared
 * MapStaticShower. Next starts EditPOITask, which posts the POI as JSON with the auth token. If
 * the server reports IsSuccess, the task uploads each local image and deletes each removed one.
 * Its onPostExecute shows a toast, goes back and starts DetailTask, which reloads the POI into the
 * detail screen. initButtonBarView must run before updateAllViews, because it finds the map and
 * loading views.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBThickTreeX;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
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
import org.welvirel.tnd.utils.HexaEncoding;
import org.welvirel.tnd.view.FlowLayout;
import org.welvirel.tnd.view.mapstatic.MapStaticView;

public class EPPOIReviewScreen extends PageScreen {
    public static final String TAG = EPPOIReviewScreen.class.getName();

    private View mLoadingView;

    private MapStaticView mMapStaticView;        
    private EditPOITask mEditPoiTask = null;

    /**
     * Next starts the background submit and moves to the next page at once; the page change does
     * not wait for the server.
     */
    View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idButton = v.getId();
            Screen screen = EPPOIReviewScreen.this.getContainerScreen();
            App.activity.hideSoftKeyBoard();

            if ( idButton == R.id.button_add_poi_prev) {
                if ( screen instanceof EditPOIScreen ) {
                    EditPOIScreen editPoiScrn = (EditPOIScreen) screen;
                    editPoiScrn.prevPage();
                }
            }
            else if ( idButton == R.id.button_add_poi_next ) {
                if ( screen instanceof EditPOIScreen ) {
                    EditPOIScreen editPoiScrn = (EditPOIScreen) screen;
                    POI poi = editPoiScrn.getPOI();
                    editPOI(poi);
                    editPoiScrn.nextPage();
                }
            }
        }
    };

    public EPPOIReviewScreen(Screen parentScreen) {
        super(parentScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        return inflater.inflate(R.layout.fragment_ap_review, container, false);
    }

    @Override
    public void initButtonBarView() {
        View viewContainer = getContainerScreen().getView();

        // The map and loading views are found in the container layout, and updateAllViews later
        // passes them to MapStaticShower.
        mMapStaticView = (MapStaticView) viewContainer.findViewById(R.id.mapstaticview_ap_map);
        mLoadingView = viewContainer.findViewById(R.id.progressbar_ap_loading);

        mPrevButton = (Button) viewContainer.findViewById(R.id.button_add_poi_prev);
        mNextButton = (Button) viewContainer.findViewById(R.id.button_add_poi_next);

        mPrevButton.setText("Prev");
        mNextButton.setText("Edit POI");

        mPrevButton.setEnabled(true);

        mPrevButton.setOnClickListener(mButtonBarOnClick);
        mNextButton.setOnClickListener(mButtonBarOnClick);
    }
    
    void editPOI(POI poi) {
        // Only one submit runs at a time: further presses are ignored until onPostExecute clears
        // mEditPoiTask.
        if (mEditPoiTask == null) {
            mEditPoiTask = new EditPOITask();
            mEditPoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poi);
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
        View rootView = this.getView();
        // The container must be an EditPOIScreen, because this cast is not checked.
        EditPOIScreen addPoiScrn = (EditPOIScreen) getContainerScreen();
        this.initBasicInfoView(rootView, addPoiScrn);
        this.initImageGroup(rootView, addPoiScrn);
        this.initAdditionPropertiesGroups(rootView, addPoiScrn);
        this.initUltilitiesGroup(rootView, addPoiScrn);

        // The POI and the views are set on the shared instance before initMapStaticView and
        // loadMapView, so both calls work on this POI.
        MapStaticShower mapShower = MapStaticShower.getInstance();
        mapShower.setPOI(addPoiScrn.getPOI());
        mapShower.setView(mMapStaticView, mLoadingView);
        mapShower.initMapStaticView();
        mapShower.loadMapView();
    }

    @Override
    public boolean onBackPressed() {        
        return false;
    }

    private void initBasicInfoView(View rootView, EditPOIScreen addPoiScrn) {
        POI poi = addPoiScrn.getPOI();

        TextView tvTitle = (TextView) rootView.findViewById(R.id.review_group_basic_title);
        TextView tvAddress = (TextView) rootView.findViewById(R.id.review_group_basic_address);
        TextView tvPhone = (TextView) rootView.findViewById(R.id.review_group_basic_phone);

        tvTitle.setText(poi.title);
        // Builds "number, street", e.g. "12, Main St". A null part is appended as the text "null".
        tvAddress.setText(new StringBuilder()
            .append(poi.number)
            .append(", ")
            .append(poi.street)
            .toString());
        tvPhone.setText(poi.phone);
    }

    private void initImageGroup(View rootView, EditPOIScreen addPoiScrn) {
        View vg = rootView.findViewById(R.id.review_group_images);
        // Each entry in mAddedImages is handed straight to the image loader, whether it is a local
        // path or a web URL.
        if (addPoiScrn.mAddedImages.isEmpty()) {
            vg.setVisibility(View.GONE);
        } else {
            vg.setVisibility(View.VISIBLE);
            ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.review_group_images_holder);
            // The old thumbnails are cleared first, so a second update does not duplicate them.
            holder.removeAllViews();
            for (String photoId : addPoiScrn.mAddedImages) {
                ImageView view = new ImageView(getActivity());

                int w, h, m;
                // Each thumbnail is a square, with the same dimension used for width and height
                // and an equal margin on every side.
                w = h = (int)getResources().getDimension(R.dimen.size_image_added);
                m = (int)getResources().getDimension(R.dimen.margin_size);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(w, h);
                lp.setMargins(m, m, m, m);

                view.setLayoutParams(lp);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The requested size is set on the shared loader before each display call.
                App.imageLoader.setReqSize(32, 32);
                App.imageLoader.displayImage(photoId, view, true);
                holder.addView(view);
            }
        }
    }

    /**
     * Chooses which properties appear under additional info. MaxPrice, MinPrice, Open and Close
     * are matched by name and appear when they have a value, with Open and Close formatted as
     * times. Guid and key 1 are skipped. Keys 2, 3, 4, 6, 7 and 8 appear raw, and every other key
     * is dropped. The name test comes first, so an "Open" property shows even under a skipped key.
     */
    private void initAdditionPropertiesGroups(View rootView, EditPOIScreen addPoiScrn) {
        View vg = rootView.findViewById(R.id.review_group_additional_properties);
        TBThickTreeX<Integer, POI.Property> properties = addPoiScrn.getPOI().properties;
        if ( properties == null || properties.isEmpty() ) {
            vg.setVisibility(View.GONE);
        } else {
            vg.setVisibility(View.VISIBLE);
            ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.review_group_additional_properties_holder);
            holder.removeAllViews();
			
            Ref<POI.Property> refProperty = new Ref<POI.Property>();
            TIteratorX<Integer, POI.Property> it = properties.createIterator();
            properties.setHeadPosition(it);

            while (it.hasNext()) {
                // next() returns the key and fills refProperty with the value.
                int key = it.next(refProperty);
                POI.Property property = refProperty.get();

                // Add to additional properties, Ghi them vao group "Thong tin them"
                if ( property.name.equalsIgnoreCase("MaxPrice") ||
                    property.name.equalsIgnoreCase("MinPrice") ||
                    property.name.equalsIgnoreCase("Open") ||
                    property.name.equalsIgnoreCase("Close") ) {
                    
                	// Null or empty values add no row.
                	if ( property.value != null && !property.value.isEmpty() ) {
                        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_review_addtional_property, null);
                        TextView tvDisplayName = (TextView) v.findViewById(R.id.review_additional_property_display_name);
                        TextView tvValue = (TextView) v.findViewById(R.id.review_additional_property_value);

                        tvDisplayName.setText(property.displayName);
                        
                        if ( property.name.equalsIgnoreCase("Open") ||
                        	property.name.equalsIgnoreCase("Close") )
                        	tvValue.setText(POI.convertToOpenCloseTime(property.value));
                        else 
                            tvValue.setText(property.value);
                        
                        holder.addView(v);
                    }
                    
                } else if ( property.name.equalsIgnoreCase("Guid") ||
                           key == 1 ) {
                    // Ignore, do nothing, Bo qua
                } else
                    switch (key) {
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if ( property.value != null && !property.value.isEmpty() ) {							
                            View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_review_addtional_property, null);
                            TextView tvDisplayName = (TextView) v.findViewById(R.id.review_additional_property_display_name);
                            TextView tvValue = (TextView) v.findViewById(R.id.review_additional_property_value);

                            tvDisplayName.setText(property.displayName);                          
                            tvValue.setText(property.value);

                            holder.addView(v);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // The group is hidden when every property was filtered out.
            if ( holder.getChildCount() == 0 )
                vg.setVisibility(View.GONE);
        }
    }

    private void initUltilitiesGroup(View rootView, EditPOIScreen addPoiScrn) {
        View vg = rootView.findViewById(R.id.review_group_ultilities);
        TBThickTreeX<Integer, POI.Property> properties = addPoiScrn.getPOI().properties;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.review_group_ultilities_holder);
        // The holder is cleared before the null check, so stale rows vanish even when the group is
        // hidden.
        holder.removeAllViews();

        if ( properties == null || properties.isEmpty() ) {
            vg.setVisibility(View.GONE);	

        } else {
            vg.setVisibility(View.VISIBLE);

            Ref<POI.Property> refProperty = new Ref<POI.Property>();
            RIteratorX<Integer, POI.Property> rit = properties.createRIterator();
            // Uses the same range selection as the utility page, so this group lists the rows the
            // user toggled there.
            properties.setRangeIncPosition(rit, 1, 1);

            int iIndex = 0;
            // Lays out three items per row: indexes 0, 3, 6 and so on inflate a new row. Index % 3
            // picks text views textview_ap_utils_0 to 2. With five properties there are two rows,
            // and the second fills slots 0 and 1.
            int iNumCols = 3; // 3 cols
            View view = null;
            while (rit.hasNext()) {
                rit.next(refProperty);
                POI.Property property = refProperty.get();                
                // A null entry is skipped without using up a slot.
                if ( property == null )
                    continue;
                // Only "true" (any case) counts as set. Set utilities are drawn bold, and others
                // keep the layout's typeface.
                boolean bValue = Boolean.parseBoolean(property.value);

                if ( iIndex % iNumCols == 0 ) {
                    view = inflater.inflate(R.layout.item_ap_utility_view, null);
                    holder.addView(view);                   
                }  

                Typeface tfBold = Typeface.create("Tahoma", Typeface.BOLD);

                if ( view != null ) {
                    // The text view id is looked up by its resource name, built from the slot
                    // number.
                    int idTextView = AppUtils.getResId("textview_ap_utils_" + (iIndex % iNumCols), R.id.class);
                    TextView item = (TextView) view.findViewById(idTextView);
                    item.setText(property.displayName);
                    if (bValue) 
                        item.setTypeface(tfBold);

                    item.setVisibility(View.VISIBLE);
                    iIndex++;
                }
            }

            if ( holder.getChildCount() == 0 ) {
                vg.setVisibility(View.GONE);
            }
        }
    }

    class EditPOITask extends AsyncTask<Object, Void, String> {
        private POI mPoi;
        /**
         * Uploads and deletes combine their results with &=, so a single failure turns this false
         * without stopping the remaining transfers.
         */
        private boolean mImagesOk = true;

        @Override
        protected void onPreExecute() {
            ((EditPOIScreen) EPPOIReviewScreen.this.getContainerScreen()).showProgressBar();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params)  {
            try {
                mPoi = (POI) params[0];

                String url = "http://maps.example/POI.API/Services/PoiRestService.svc/EditPoi";
                // The POI is serialized with the current user's name and wrapped under the "Poi"
                // key.
                String poiJson = mPoi.toJSON(App.activity.getUserInfo().userName);
                JSONObject jsonString = new JSONObject();
                jsonString.put("Poi", new JSONObject(poiJson));

                List<Header> headers = new ArrayList<Header>();
                headers.add(new BasicHeader("Authorization", Settings.token));
                // The Authorization header is handed to ServiceControl before doPost sends the
                // request.
                ServiceControl.setHeaders(headers);
                HttpResponse response = ServiceControl.doPost(url, jsonString);

                // A non-200 status or an unparsable body falls through to return null, which shows
                // "failed".
                if ( response.getStatusLine().getStatusCode() == 200 ) {
                    JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);

                    if ( jsRoot != null ) {
                        // The result object is the first element of the response array.
                        JSONObject jsResult = jsRoot.getJSONObject(0);
                        if (jsResult.optBoolean("IsSuccess")) {
                            // Images are only changed after the POI edit itself succeeded.
                            EditPOIScreen addPoiScrn = (EditPOIScreen) EPPOIReviewScreen.this.getContainerScreen();
                            // Only local files are uploaded; web URLs are already stored
                            for (String path : addPoiScrn.mAddedImages) {
                                if ( !Patterns.WEB_URL.matcher(path).matches() ) {
                                    mImagesOk &= uploadBitmap(mPoi.nodeId, "Album", path);
                                }
                            }
                            for ( String photoId : addPoiScrn.mDeletedImages ) {
                                mImagesOk &= deleteImage(photoId);
                            }
                        }
                        // The result is returned even when IsSuccess is false, so onPostExecute
                        // can show the server's error message.
                        return jsResult.toString();
                    }
                }
            } catch ( Exception ex ) {
                // Any exception, such as a network, JSON or cast error, is logged and leads to a
                // null result.
                Log.d("editPOI", ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            ((EditPOIScreen) EPPOIReviewScreen.this.getContainerScreen()).hideProgressBar();
            if ( result == null ) {
                App.activity.showToastOnUiThread("failed");
            } else {
                try {
                    JSONObject jsResult = new JSONObject (result);
                    boolean bSuccess = jsResult.optBoolean("IsSuccess");
                    if ( bSuccess ) {
                        App.activity.showToastOnUiThread(mImagesOk ? "success" : "success, but some images failed");
                        // On success the app leaves the wizard and then refreshes the detail
                        // screen in the background.
                        App.activity.onBackPressed();
                        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                    } else {
                        // The message comes from Error.ErrorMessage; if that is missing, the
                        // JSONException is caught and "failed" is shown instead.
                        App.activity.showToastOnUiThread(jsResult.getJSONObject("Error").getString("ErrorMessage"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.activity.showToastOnUiThread("failed");
                }				
            }

            // Cleared after either branch, so Next can submit again.
            mEditPoiTask = null;
        }
    }

    /**
     * Fetches the full POI detail off the UI thread, then passes it to the detail screen on the UI
     * thread in onPostExecute.
     */
    class DetailTask extends AsyncTask<Object, Void, POI> {
        @Override
        protected POI doInBackground(Object... params) {
            POI poi = (POI) params[0];
            POIProvider provider = VBDPOIProvider.getInstance();
            return provider.getPOIDetail(poi);
        }

        @Override
        protected void onPostExecute(final POI result) {            
            MainScreen.getInstance().getPOIDetailScreen().updateEditedPOI(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Returns true only for a 200 response with a body whose IsSuccess is true. Any exception or
     * other outcome gives false, and the client's connections are shut down in finally.
     */
    private boolean deleteImage(String photoId) {
        boolean bResult = false;
        HttpClient httpClient = null;
        try {
            String url = "http://maps.example/POI.API/Services/PoiRestService.svc/DeleteImage";
            JSONObject js = new JSONObject();
            js.put("Id", photoId);
            // The body is {"Id": photoId} encoded as UTF-8, sent with a JSON content type and the
            // same token as the edit call.
            StringEntity se = new StringEntity(js.toString(), "UTF-8");

            httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(ServerUrl.map(url));
            request.setEntity(se);
            request.setHeader(new BasicHeader("Content-Type", "application/json"));
            request.setHeader(new BasicHeader("Authorization", Settings.token));

            HttpResponse response = httpClient.execute(request);

            if ( response.getStatusLine().getStatusCode() == 200 ) {
                HttpEntity entity = response.getEntity();
                if ( entity != null ) {
                    String result = EntityUtils.toString(entity);
                    Log.d("Result", result);

                    JSONObject jsResult = new JSONObject(result);				
                    bResult = jsResult.optBoolean("IsSuccess");
                }   
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if ( httpClient != null ) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return bResult;		
    }

    /**
     * Converts the file to JPEG bytes and posts them raw, with the metadata carried in the URL
     * path. It returns the server's IsSuccess flag. A missing flag, a non-200 status or any
     * exception gives false.
     */
    private boolean uploadBitmap(String nodeId, String collectionName, String filePath) {
        HttpClient httpClient = null;
        try {
            String url = "http://maps.example/POI.API/Services/PoiRestService.svc/Upload";
            File file = new File(filePath);
            byte[] img = AppUtils.convertToJPG(file);
            // The length is the byte count of the converted JPEG, not of the original file; for
            // example, 2048 bytes gives the path segment "2048".
            String fileLength = new StringBuilder().append(img.length).toString();
            // The file name is hex-encoded using the platform's default charset.
            String fileName = HexaEncoding.data2hex(file.getName().getBytes());
            ByteArrayEntity e = new ByteArrayEntity(img);

            // Upload URL: base/collection/nodeId/length/hex-encoded file name
            url = new StringBuilder()
            .append(url)
            .append("/")
            .append(collectionName)
            .append("/")
            .append(nodeId)
            .append("/")
            .append(fileLength)
            .append("/")
            .append(fileName)
            .toString();

            httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(ServerUrl.map(url));
            request.setEntity(e);

            HttpResponse response = httpClient.execute(request);

            if ( response.getStatusLine().getStatusCode() == 200 ) {
                String result = EntityUtils.toString(response.getEntity());
                JSONObject jsResult = new JSONObject(result);

                Log.d("Upload Result", result);
                return jsResult.getBoolean("IsSuccess");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if ( httpClient != null ) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return false;
    }
}
