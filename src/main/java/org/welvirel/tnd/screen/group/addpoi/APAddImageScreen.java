/*
 * Lets the user attach images to a point being added, either by choosing them in a photo picker or
 * by taking a new photo with the camera. The chosen paths live in the container AddPOIScreen's
 * mAddedImages list, so initAllViews can rebuild the thumbnails when the page is recreated.
 * Thumbnails go into a FlowLayout after its first child, and tapping one removes it from both the
 * list and the layout. The camera path goes createImageFile, then the capture intent, then
 * onActivityResult, with mCurrentPhotoPath carrying the file path between those calls.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.view.FlowLayout;

public class APAddImageScreen extends PageScreen {

	public static final String TAG = APAddImageScreen.class.getName();
	static final int REQUEST_TAKE_PHOTO = 1;

	private FlowLayout mContainerView;
	private AlertDialog mDialog;
	/**
	 * Set in createImageFile before the camera starts, and read again when the result arrives.
	 */
	String mCurrentPhotoPath;
	
	public APAddImageScreen(Screen containerScreen) {
		super(containerScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ap_add_image, container, false);
	}

	@Override
	public void initActionBarTitle() {
		App.activity.setActionBarTitle(R.string.actionbar_ap_add_image);
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.showActionBar();
	}
	
	@Override
	public void initButtonBarView() {
		// The buttons belong to the container's view, not to this page, because every page shares
		// one button bar.
		View rootView = getContainerScreen().getView();
		mPrevButton = (Button) rootView.findViewById(R.id.button_add_poi_prev);
		mNextButton = (Button) rootView.findViewById(R.id.button_add_poi_next);
		mFinishButton = (Button) rootView.findViewById(R.id.button_add_poi_finish);
		mPrevButton.setText("Prev");
		mNextButton.setText("Next");
		mFinishButton.setText("Finish");
		// Prev is always enabled on this page and Finish is made visible each time the page sets
		// up the bar.
		mPrevButton.setEnabled(true);
		mPrevButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setOnClickListener(mButtonBarOnClick);
		mFinishButton.setOnClickListener(mButtonBarOnClick);
		
		mFinishButton.setVisibility(View.VISIBLE);
		checkButtonBarView();
	}
	
	View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			Screen containerScreen = getContainerScreen();
			if (viewId == R.id.button_add_poi_prev) {
				if (containerScreen instanceof AddPOIScreen) {
					((AddPOIScreen) containerScreen).prevPage();
				}
			} else if (viewId == R.id.button_add_poi_next) {
				if (containerScreen instanceof AddPOIScreen) {
					((AddPOIScreen) containerScreen).nextPage();
				}
			} else if (viewId == R.id.button_add_poi_finish) {
				if (containerScreen instanceof AddPOIScreen) {
					((AddPOIScreen) containerScreen).lastPage();
					// Finish hides itself after jumping to the last page.
					mFinishButton.setVisibility(View.GONE);
				}
			}
		}
	};
	
	void checkButtonBarView() {
	}

	@Override
	public void initAllViews() {
		View rootView = getView();
		View v = rootView.findViewById(R.id.view_ap_add_image_add);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_ap_add_image_add) {
					showDialog();
				}
			}
		});

		mContainerView = (FlowLayout) rootView.findViewById(R.id.flowlayout_ap_add_image_container);

		// The container is cast without a check, so this page works only inside an AddPOIScreen.
		AddPOIScreen screen = (AddPOIScreen) getContainerScreen();
		if (!screen.mAddedImages.isEmpty()) {
			// Child 0 is kept and every other child is removed, so thumbnails are not duplicated
			// when the page is rebuilt from mAddedImages.
			mContainerView.removeViews(1, mContainerView.getChildCount() - 1);
			for (String filename : screen.mAddedImages) {
				addImage(filename);
			}
		}
	}

	private void addImage(final String fileName) {
		// The thumbnail is a clickable ImageButton, which lets a tap remove the image.
		final ImageView imageView = new ImageButton(getActivity());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The 32x32 request size is set on the shared App.imageLoader right before each display
		// call.
		App.imageLoader.setReqSize(32, 32);
		App.imageLoader.displayImage(fileName, imageView, true);
		Resources res = getResources();
		int width = (int) res.getDimension(R.dimen.size_image_added);
		// Thumbnails are square: the height reuses the size_image_added width, with the same
		// margin on all four sides.
		int height = width;
		int margin = (int) res.getDimension(R.dimen.margin_size);
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(width, height);
		lp.setMargins(margin, margin, margin, margin);
		imageView.setLayoutParams(lp);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddPOIScreen screen = (AddPOIScreen) getContainerScreen();
				screen.mAddedImages.remove(fileName);
				mContainerView.removeView(v);
			}
		});
		// Inserting at index 1 keeps child 0 first and places the newest thumbnail right after it.
		mContainerView.addView(imageView, 1);
	}

	public void onImageSelected(List<String> list) {
		AddPOIScreen screen = (AddPOIScreen) getContainerScreen();
		for (String imgPath : list) {
			// Paths already in the list are skipped, so picking the same image twice adds it only
			// once.
			if (!screen.mAddedImages.contains(imgPath)) {
				screen.mAddedImages.add(imgPath);
				addImage(imgPath);
			}
		}
	}

	private void showDialog() {
		// The dialog is built on the first call only and then reused, which is why the listener
		// can refer to mDialog.
		if (mDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int vid = v.getId();
					if (vid == R.id.dialog_add_image_from_gallery) {
						// The picker gets this page so it can report its choices back, presumably
						// through onImageSelected.
						PhotoPickerScreen screen = new PhotoPickerScreen(APAddImageScreen.this);
						App.activity.addScreen(screen);
						mDialog.dismiss();
					} else if (vid == R.id.dialog_add_image_take_new_photo) {
						dispatchTakePictureIntent();
						mDialog.dismiss();
					}
				}
			};

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_image, null);
			view.findViewById(R.id.dialog_add_image_from_gallery).setOnClickListener(listener);
			view.findViewById(R.id.dialog_add_image_take_new_photo).setOnClickListener(listener);
			builder.setTitle("Add Image");
			builder.setView(view);
			mDialog = builder.create();
		}
		mDialog.show();
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				Toast.makeText(getActivity(), "Could not create photo file", Toast.LENGTH_SHORT).show();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			}
		}
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// createTempFile adds a unique part after this prefix and then the .jpg suffix, giving
		// names of the form VBD_yyyyMMdd_HHmmss_<unique>.jpg.
		String imageFileName = "VBD_" + timeStamp + "_";
		// The file goes into the public Pictures directory, so the media scan in galleryAddPic can
		// make it visible to other apps.
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		// A media scan broadcast for the new photo's file URI.
		getActivity().sendBroadcast(mediaScanIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed captures are ignored; only a RESULT_OK for REQUEST_TAKE_PHOTO adds
		// the photo.
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			galleryAddPic();
			String imgPath = mCurrentPhotoPath;
			AddPOIScreen screen = (AddPOIScreen) getContainerScreen();
			// This uses the same duplicate check as onImageSelected before the path is stored and
			// shown.
			if (!screen.mAddedImages.contains(imgPath)) {
				screen.mAddedImages.add(imgPath);
				addImage(imgPath);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void updateAllViews() {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
