/*
 * Lists the map's non-system layers from the main screen's MapLayers as inflated rows, and lets
 * the user show or hide them, search them, and download or delete their tile data. In normal mode
 * only enabled layers appear, each with a visibility checkbox. The settings button switches to a
 * mode that shows every non-system layer with a search field and a download/delete button, and
 * switching back saves the state. Each row's views are tagged so that a checkbox or button click
 * leads back to the row's holder and from there to the layer by index. Downloads and deletions run
 * as DownloadTask instances on the screen's thread pool, which move the holder through the none,
 * in-progress and existing states and post view updates through a Handler.
 */
package org.welvirel.tnd.screen;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.layers.SetLayer;
import org.welvirel.tnd.layers.TileSetLayer;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.async.AsyncTaskEx;

public class LayerManagerScreen extends Screen {

    private LayoutInflater mInflater;
    public static final String TAG = LayerManagerView.class.getName();
    private SearchView mSearchViewInLayerManager;
    private LayerManagerView mLayerManagerView;
    /**
     * Chooses between normal mode and settings mode; every row binding reads it, so it must be
     * flipped before the rows are rebound.
     */
    private boolean isSettings = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The action bar stays hidden while this screen is shown and is restored in onBackPressed.
        App.activity.hideActionBar();
        // Kept for LayerManagerView, which inflates one row layout per layer with it.
        mInflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.fragment_layermanager, container, false);
    }

    @Override
    public void initAllViews() {
        View rootView = getView();
        mLayerManagerView = new LayerManagerView((ViewGroup) rootView
                .findViewById(R.id.list_layer_manager_));
        mLayerManagerView.initAllView();

        // add search view
        mSearchViewInLayerManager = (SearchView) rootView
                .findViewById(R.id.searchview_layermanager);
        // Filtering runs on every keystroke; returning false from both callbacks leaves the
        // SearchView's default handling in place.
        mSearchViewInLayerManager.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mLayerManagerView.filter(newText);
                return false;
            }
        });

        View settingsView = rootView.findViewById(R.id.button_settings);
        settingsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggle settings button
                if (!isSettings) {
                    ((Button) v).setText(R.string.text_done);
                    mSearchViewInLayerManager.setVisibility(View.VISIBLE);
                } else {
                    ((Button) v).setText(R.string.text_settings);
                    mSearchViewInLayerManager.setVisibility(View.GONE);
                    saveLayerManagerConfig();
                }
                // Flips the mode; the rebind that follows shows or hides buttons, checkboxes and
                // disabled rows to match.
                isSettings = (!isSettings) ? true : false;
                mLayerManagerView.updateAllViews();
            }
        });
    }

    @Override
    public void updateAllViews() {
    }

    @Override
    public boolean onBackPressed() {
        // Pops this screen, restores the action bar and saves the layer flags, returning true so
        // the back press counts as handled.
        getFragmentManager().popBackStack();
        App.activity.showActionBar();
        saveLayerManagerConfig();
        return true;
    }

    /**
     * Rebuilds Settings.layerManagerState from scratch and writes it through App.fileIO; does
     * nothing when the main screen has no MapLayers.
     */
    void saveLayerManagerConfig() {
        // save state of layer manager
        MapLayers layerManager = MainScreen.getInstance().getMapLayers();
        if (layerManager != null) {
        	Log.e("Test","saveLayerManagerConfig");
            int size = layerManager.getSetLayerSize();
            // Clearing first means layers no longer present are dropped from the saved state
            // rather than kept from an earlier save.
            Settings.layerManagerState.empty();
            for (int i = 0; i < size; i++) {
                SetLayer setLayer = layerManager.getSetLayer(i);
                // System layers and any layer that is not a TileSetLayer are skipped, so only tile
                // layers are stored.
                if (!setLayer.isSystem()) {
                    if (setLayer instanceof TileSetLayer) {
                        String path = ((TileSetLayer) setLayer).getPath();
                        String format = ((TileSetLayer) setLayer).getFormat();
                        // The key identifies a layer by its storage folder and its format, joined
                        // with a slash.
                        String key = path + "/" + format;

                        // save enable && visible flag
                        boolean enable = setLayer.isEnabled();
                        boolean visible = setLayer.isVisible();
                        // Packs the two flags into bits: enabled adds 2 and visible adds 1, so an
                        // enabled but hidden layer stores 2 and an enabled visible one stores 3.
                        int flag = (enable ? 2:0) + (visible ? 1:0);
                        Settings.layerManagerState.insert(key, flag);
                    }
                }
            }

            Settings.saveLayerManagerState(App.fileIO);
        }
    }

    /**
     * Builds and rebinds rows directly in the given ViewGroup, with no adapter; each row's holder
     * lives in that row's tag.
     */
    public class LayerManagerView {
        private MapLayers mMapLayers;
        private ViewGroup mViewGroup;

        public LayerManagerView(ViewGroup vg) {
            mViewGroup = vg;
        }

        /**
         * The position passed here is the layer's index in MapLayers, not the row's child index,
         * and the holder keeps it for later lookups.
         */
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View containView = mInflater.inflate(R.layout.item_list_layer,
                    viewGroup, false);
            MyViewHolder viewHolder = new MyViewHolder(containView, position);
            return viewHolder;
        }

        /**
         * Fetches MapLayers once and caches it, then recreates all rows; with no MapLayers the
         * list stays empty and the other methods do nothing.
         */
        public void initAllView() {
            if (mMapLayers == null) {
                mMapLayers = MainScreen.getInstance().getMapLayers();
            }
            mViewGroup.removeAllViews();
            if (mMapLayers != null) {
                int size = mMapLayers.getSetLayerSize();
                // Because system layers get no row, child index and layer index can differ; for
                // example, with a system layer at index 0, the first row holds position 1.
                for (int i = 0; i < size; i++) {
                    SetLayer setLayer = mMapLayers.getSetLayer(i);
                    if (!setLayer.isSystem()) {
                        MyViewHolder holder = onCreateViewHolder(mViewGroup, i);
                        mViewGroup.addView(holder.containView);
                        // An enabled layer is treated as already having its data, so its button
                        // starts as delete; any other layer starts as download.
                        int state = (setLayer.isEnabled()) ? STATE_IS_EXIST : STATE_NONE;
                        holder.state = state;
                        // Binding runs before the checkbox gets its tag, so if setChecked fires
                        // the change listener here, the listener finds no tag and leaves the layer
                        // untouched.
                        onBindViewHolder(holder, i);
                        holder.button.setTag(holder.containView);
                        holder.visible.setTag(holder.containView);
                        // Rows start with no button or progress bar; the next rebind in settings
                        // mode shows the button.
                        holder.button.setVisibility(View.GONE);
                        holder.progress.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Rebinds every existing row from its holder's stored position, which reapplies the
         * current mode and clears any filter highlighting or hiding.
         */
        public void updateAllViews() {
            if (mMapLayers != null) {
                int size = mViewGroup.getChildCount();
                for (int i = 0; i < size; i++) {
                    View containView = mViewGroup.getChildAt(i);
                    MyViewHolder holder = (MyViewHolder) containView.getTag();
                    onBindViewHolder(holder, holder.position);
                }
            }
        }

        /**
         * An empty query just rebinds all rows; otherwise each row is rebound and then shown only
         * if its lowercased name contains the lowercased query.
         */
        public void filter(String newText) {
            if ( newText.isEmpty() ) {
                updateAllViews();
            }
            else if (mMapLayers != null) {
                int size = mViewGroup.getChildCount();
                for (int i = 0; i < size; i++) {
                    View containView = mViewGroup.getChildAt(i);
                    MyViewHolder holder = (MyViewHolder) containView.getTag();
                    int position = holder.position;
                    // Rebinding first resets the row's visibility and title, so results from an
                    // earlier query do not linger.
                    onBindViewHolder(holder, position);

                    SetLayer setLayer = mMapLayers.getSetLayer(position);
                    String text = setLayer.getName().toLowerCase();
                    newText = newText.toLowerCase();
                    if (text.contains(newText)) {
                        // Every match is wrapped in bold tags and rendered as HTML on the
                        // lowercased name; for a layer named "Roads" and the query "oa", the title
                        // shows "roads" with "oa" in bold.
                        text = text.replace(newText, "<b>" + newText + "</b>");
                        containView.setVisibility(View.VISIBLE);
                        holder.title.setText(Html.fromHtml(text));
                    } else {
                        containView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * In settings mode the row is always shown with its action button instead of the checkbox.
         * In normal mode the row appears only for enabled layers, and the checkbox stays hidden
         * while a task is running.
         */
        public void onBindViewHolder(MyViewHolder holder, int position) {
            SetLayer setLayer = mMapLayers.getSetLayer(position);
            if (isSettings) {
                holder.visible.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);
                holder.containView.setVisibility(View.VISIBLE);
                checkState(holder, setLayer);
            } else {
                holder.button.setVisibility(View.GONE);
                if (holder.state != STATE_IS_PROCESS) {
                    holder.visible.setVisibility(View.VISIBLE);
                }
                holder.containView.setVisibility(setLayer.isEnabled() ? View.VISIBLE : View.GONE);
            }
            holder.title.setText(setLayer.getName());
            // Setting the checked state can fire onCheckedChangeListener, which writes the same
            // visible value back to the layer.
            holder.visible.setChecked(setLayer.isVisible());
        }

        /**
         * Sets the button icon and progress bar from the holder's state: a download icon for none,
         * a cancel icon with progress for in-progress, and a delete icon for existing.
         */
        void checkState(MyViewHolder holder, SetLayer setLayer) {
            switch (holder.state) {
            case STATE_NONE:
                holder.button.setImageResource(R.drawable.ic_archive_white_24dp);

                holder.progress.setVisibility(View.GONE);
                break;
            case STATE_IS_PROCESS:
                holder.button.setImageResource(R.drawable.ic_clear_white_24dp);
                holder.progress.setVisibility(View.VISIBLE);
                break;
            case STATE_IS_EXIST:
                holder.button.setImageResource(R.drawable.ic_delete_white_24dp);
                holder.progress.setVisibility(View.GONE);
                break;
            }
        }

        /**
         * Row states: no local data, a task running, or data present.
         */
        private final static int STATE_NONE = 0;
        private final static int STATE_IS_PROCESS = 1;
        private final static int STATE_IS_EXIST = 2;

        /**
         * Holds one row's views plus its layer index, current state and running task; the
         * constructor stores itself as the row's tag and wires the shared listeners.
         */
        private class MyViewHolder {
            TextView title;
            CheckBox visible;
            ImageButton button;
            ProgressBar progress;
            View containView;
            AsyncTaskEx<Object, Float, Boolean> task;
            int position;
            int state;

            public MyViewHolder(View view, int pos) {
                containView = view;
                title = (TextView) view.findViewById(R.id.text_layer_title);
                visible = (CheckBox) view
                        .findViewById(R.id.checkbox_layer_visible);
                button = (ImageButton) view
                        .findViewById(R.id.button_download_delete);
                progress = (ProgressBar) view.findViewById(R.id.progress_loading);
                // Progress is set in whole percent, matching the scaling in onProgressUpdate.
                progress.setMax(100);
                visible.setOnCheckedChangeListener(onCheckedChangeListener);
                button.setOnClickListener(onClickFunctionListener);
                position = pos;
                containView.setTag(this);
            }
        }

        /**
         * Shared by every row's button; the button's tag is its row view, whose tag is the holder.
         * A click while a task is running cancels it and resets the row to none with the layer
         * disabled; any other click starts a DownloadTask that acts on the row's state at that
         * moment.
         */
        View.OnClickListener onClickFunctionListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View containView = (View) v.getTag();
                if (containView != null) {
                    MyViewHolder holder = (MyViewHolder) containView.getTag();
                    SetLayer setLayer = mMapLayers.getSetLayer(holder.position);
                    if (holder.state == STATE_IS_PROCESS) {
                        if (holder.task != null && holder.task.isCancelled() == false) {
                            mAsyncTaskThreadPool.cancelTask(holder.task, true);
                        }

                        // change layer state
                        holder.state = STATE_NONE;
                        // The layer is disabled on cancel even if the task had already enabled it
                        // when it started.
                        setLayer.setEnabled(false);

                        checkState(holder, setLayer);
                        // The Handler is created on first use here, on the UI thread where click
                        // callbacks run.
                        if ( mHandler == null ) {
                            mHandler = new Handler();
                        }
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // update GUI
                                holder.progress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        holder.task = new DownloadTask(holder, setLayer);
                        mAsyncTaskThreadPool.executeAsyncTask(holder.task);
                    }
                }
            }
        };

        /**
         * Shared by every row's checkbox; writes the checked state straight to the layer found
         * through the row's tag chain.
         */
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                View containView = (View) buttonView.getTag();
                if (containView != null) {
                    MyViewHolder holder = (MyViewHolder) containView.getTag();
                    SetLayer setLayer = mMapLayers.getSetLayer(holder.position);
                    setLayer.setVisible(isChecked);
                }
            }
        };

        /**
         * Takes a snapshot of the row's state when created. As a result, doInBackground enables or
         * downloads for a row that had none and disables or deletes for one that existed, even
         * though onPreExecute has already marked the holder as in progress.
         */
        class DownloadTask extends AsyncTaskEx<Object, Float, Boolean> {

            MyViewHolder holder;
            SetLayer setLayer;
            int state;

            public DownloadTask(MyViewHolder holder, SetLayer setLayer) {
                this.holder = holder;
                this.setLayer = setLayer;
                state = holder.state;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // From here until the task ends, onBindViewHolder keeps the checkbox hidden, and a
                // button click cancels instead of starting another task.
                holder.state = STATE_IS_PROCESS;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // update GUI
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.progress.setProgress(0);
                        holder.button
                                .setImageResource(R.drawable.ic_clear_white_24dp);
                    }
                });
            }

            @Override
            protected void onProgressUpdate(final Float... values) {
                super.onProgressUpdate(values);
                final float value = values[0];
                if ( mHandler == null ) {
                    mHandler = new Handler();
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The value is treated as a fraction and scaled to the bar's range of 100;
                        // for example, 0.42 becomes 42.
                        int progress = (int) (value * 100);
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.progress.setProgress(progress);
                    }
                });
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Runs after both a download and a delete. The layer is made invisible, the icon
                // follows whatever state doInBackground left in the holder, and MapLayers is asked
                // to update the layer.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        holder.task = null;
                        holder.progress.setVisibility(View.GONE);
                        // In normal mode, the checkbox that was hidden during the task is shown
                        // again.
                        if (!isSettings) {
                            holder.visible.setVisibility(View.VISIBLE);
                        }
                        setLayer.setVisible(false);
                        checkState(holder, setLayer);

                        if (mMapLayers != null) {
                            mMapLayers.updateSetLayer(setLayer);
                        }
                    }
                });
            }

            @Override
            public Boolean doInBackground(Object... params) {
                // Only TileSetLayer instances are handled; other layers are left unchanged, and
                // the result is always null.
                if (setLayer instanceof TileSetLayer) {
                    String folderPath = ((TileSetLayer) setLayer).getPath();
                    String fileName = ((TileSetLayer) setLayer).getFormat();
                    String linkDown = ((TileSetLayer) setLayer).getLinkDown();
                    // Tile type 1 takes the bitmap path, which only flips flags and touches no
                    // files; any other type downloads or deletes a file.
                    if (((TileSetLayer) setLayer).getTileType() == 1) {
                        processTileBitmap();
                    } else {
                        processTileVector(folderPath, fileName, linkDown);
                    }
                }
                return null;
            }

            /**
             * Toggles the enabled flag and holder state from the snapshot; a snapshot of
             * in-progress changes nothing.
             */
            private void processTileBitmap() {
                if (state == STATE_NONE) {
                    setLayer.setEnabled(true);
                    holder.state = STATE_IS_EXIST;
                } else if (state == STATE_IS_EXIST) {
                    setLayer.setEnabled(false);
                    holder.state = STATE_NONE;
                }
            }

            private void processTileVector(String folderPath, String fileName,
                                           String linkDown) {
                // The layer is enabled before the download starts. This task is passed to the
                // download call, and the state becomes existing only if the task was not cancelled
                // in the meantime.
                if (state == STATE_NONE) {
                	setLayer.setEnabled(true);
                    AppUtils.downloadFileByUrl(linkDown,
                            folderPath, fileName, this, false);
                    if (isCancelled() == false) {
                        holder.state = STATE_IS_EXIST;
                    }
                } else if (state == STATE_IS_EXIST){
                    setLayer.setEnabled(false);
                    // Deleting removes the single file named by the layer's format inside its
                    // folder; a missing file is simply skipped.
                    File file = new File(folderPath, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    holder.state = STATE_NONE;
                }
            }
        }
    }
}
