/*
 * Lists the device's gallery images, newest first, in a grid. The user toggles images on and off,
 * and the button hands the chosen paths, in grid order, to the screen given to the constructor.
 * The paths are read once in onCreateView into mPhotos, with a parallel mSelected array of the
 * same length that the click handler flips and the adapter reads to show the selection background.
 * Only an APAddImageScreen or an EPImageScreen receives the result; for any other screen type the
 * selection is dropped.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.screen.Screen;

/**
 * user can pick several photos from their gallery
 * <p/>
 * when pick finishes, the selected paths are passed to onImageSelected() of mAddImageScreen
 */
public class PhotoPickerScreen extends Screen {
    @SuppressWarnings("unused")
    public static final String TAG = PhotoPickerScreen.class.getName();
    /**
     * mSelected[i] is true when mPhotos[i] is picked. Both arrays are created together with the
     * cursor's row count and stay null if the query returns no cursor.
     */
    private boolean[] mSelected;
    private String[] mPhotos;

    private Screen mAddImageScreen;


    public PhotoPickerScreen(Screen addImageScreen) {
        this.mAddImageScreen = addImageScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get photo from system
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With a null cursor both arrays stay null: the grid shows nothing and the button returns
        // an empty list.
        if (cursor != null) {
            cursor.moveToFirst();
            mPhotos = new String[cursor.getCount()];
            mSelected = new boolean[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Reads each row's DATA column, which holds the image path. The sort on DATE_ADDED
                // DESC puts the newest image at index 0, and getColumnIndexOrThrow throws if the
                // column is absent.
                mPhotos[i] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }

        return inflater.inflate(R.layout.fragment_photo_picker, null);
    }

    /**
     * show photo
     */
    @Override
    public void initAllViews() {

        View rootView = getView();

        GridView gv = (GridView) rootView.findViewById(R.id.photo_picker_grid_view);
        final PhotoAdapter photoAdapter = new PhotoAdapter();
        gv.setAdapter(photoAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int pos, long id) {
                // Tapping an item flips its flag; for example, tapping position 2 twice leaves it
                // unselected. The redraw then shows or hides that item's selection background.
                mSelected[pos] = !mSelected[pos];
                photoAdapter.notifyDataSetChanged();
            }
        });
        View v = rootView.findViewById(R.id.photo_picker_button);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                // let's return all selected photos to previous screen


                int s = mSelected == null ? 0 : mSelected.length;

                ArrayList<String> arrayList = new ArrayList<String>(s);
                for (int i = 0; i < s; i++) {
                    if (mSelected[i] == true) {

                        arrayList.add(mPhotos[i]);
                    }
                }

                // The pop is requested before the result is delivered, so the receiving screen
                // gets the list while this picker is leaving the back stack.
                getFragmentManager().popBackStack();

                if (mAddImageScreen instanceof APAddImageScreen) {
                    ((APAddImageScreen) mAddImageScreen).onImageSelected(arrayList);
                } else if (mAddImageScreen instanceof EPImageScreen) {
                    ((EPImageScreen) mAddImageScreen).onImageSelected(arrayList);
                }
            }
        });

        App.activity.showActionBar();
    }

    @Override
    public void updateAllViews() {
    }

    @Override
    public boolean onBackPressed() {
        // getFragmentManager is null once the screen is detached, and the press is consumed either
        // way.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * adapter to display a list of images (from phone gallery)
     */
    class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPhotos == null ? 0 : mPhotos.length;
        }

        /**
         * The grid uses only positions, so getItem and getItemId return fixed placeholder values.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Recycled grid cells are reused; a new one is inflated only when none is offered.
            if (itemView == null) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_photo_picker, null);
            }

            View v = itemView.findViewById(R.id.photo_picker_item_selected_bg);
            // Safe to index because getCount is non-zero only when mPhotos exists, and mSelected
            // is created alongside it with the same length.
            if (mSelected[position])
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.GONE);

            // The shared App.imageLoader is set up right before each display call, so every
            // thumbnail is requested at 100 by 100 with the empty-photo placeholder.
            App.imageLoader.setReqSize(100, 100);
            App.imageLoader.setImageWaiting(R.drawable.ic_photo_empty);
            App.imageLoader.displayImage(mPhotos[position],
                    (ImageView) itemView.findViewById(R.id.photo_picker_item_image), true);

            return itemView;
        }
    }

}
