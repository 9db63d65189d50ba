/*
 * Page of the POI editing flow that shows and changes the POI's photos as thumbnails in a
 * FlowLayout. On initialization it shows the edited POI's remote photos, except those whose id is
 * listed in the container's mDeletedImages, and then the local paths in mAddedImages. Tapping a
 * thumbnail removes it: a local path is dropped from mAddedImages, otherwise the photo's id is
 * added to mDeletedImages. New images come from a dialog that either opens a PhotoPickerScreen for
 * this page or launches the camera, whose result is handled in onActivityResult. The container
 * screen must be an EditPOIScreen, since several methods cast it without checking.
 */
package org.welvirel.tnd.screen.group.addpoi;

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

public class EPImageScreen extends PageScreen{
	public static final String TAG = EPImageScreen.class.getName();
	private FlowLayout mContainerView;
	private AlertDialog mDialog;
	
	/**
	 * Absolute path of the file last created for a camera capture; galleryAddPic and
	 * onActivityResult read it after the camera returns.
	 */
	String mCurrentPhotoPath;

	public EPImageScreen(Screen parentScreen) {
		super(parentScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_ap_add_image, container, false);
		return mainView;
	}

	@Override
	public void initActionBarTitle() {
		App.activity.setActionBarTitle(R.string.actionbar_ap_add_image);
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.showActionBar();
	}

	@Override
	public void initButtonBarView() {
		// The Prev and Next buttons live in the container's layout, not in this page's view, so
		// the container's view must already exist.
		View root = getContainerScreen().getView();
		mPrevButton = (Button) root.findViewById(R.id.button_add_poi_prev);
		mNextButton = (Button) root.findViewById(R.id.button_add_poi_next);
		
		mPrevButton.setText("Prev");
		mNextButton.setText("Next");
		
		mPrevButton.setEnabled(true);
		
		mPrevButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setOnClickListener(mButtonBarOnClick);
		
		checkButtonBarView();
	}
	
	void checkButtonBarView() {
	}

	@Override
	public void initAllViews() {
		View root = getView();
		
		View addView = root.findViewById(R.id.view_ap_add_image_add);
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.view_ap_add_image_add) {
					showDialog();
				}
			}
		});
		mContainerView = (FlowLayout) root.findViewById(R.id.flowlayout_ap_add_image_container);
		
		EditPOIScreen editPOIScreen = (EditPOIScreen)getContainerScreen();
		String[] photos = editPOIScreen.getPOI().photos;
		if(photos != null && photos.length > 0) {
			for(String photo : photos) {
				// Skip photos whose id was marked as deleted
				boolean isContinue = false;
				// The id is the text after "Id=" up to the next "&": "...?Id=42&w=100" gives "42";
				// a name without "Id=" gives null, which matches no deleted id, so that photo is
				// shown.
				String[] idParts = photo.split("Id=");
				String photoId = idParts.length > 1 ? idParts[1].split("&")[0] : null;
				if(editPOIScreen.mDeletedImages.size() > 0) {
					for(String id : editPOIScreen.mDeletedImages) {
						if(id.equals(photoId)) {
							isContinue = true;
							break;
						}
					}
				}
				if(isContinue) continue;
				addImage(photo, false);
			}
		}
		// Local images are added after the remote ones; since addImage inserts at index 1, the
		// last one added ends up first.
		if(!editPOIScreen.mAddedImages.isEmpty()) {
			for(String photo : editPOIScreen.mAddedImages)
				addImage(photo, true);
		}
	}
	
	private void addImage(final String fileName, boolean localFile) {
		ImageButton imgBtn = new ImageButton(getActivity());
		imgBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		App.imageLoader.setReqSize(32, 32);
		App.imageLoader.displayImage(fileName, imgBtn, localFile);
		
		Resources r = getResources();
		int size = (int)r.getDimension(R.dimen.size_image_added);
		int margin = (int) r.getDimension(R.dimen.margin_size);
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(size, size);
		lp.setMargins(margin, margin, margin, margin);
		imgBtn.setLayoutParams(lp);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditPOIScreen editPOIScreen = (EditPOIScreen)getContainerScreen();
				// remove returns true only when fileName was a local path in mAddedImages; any
				// other name is treated as a remote photo.
				boolean search = editPOIScreen.mAddedImages.remove(fileName);
				if(!search) {
					// Remote photo: remember its id so it gets deleted
					String str1 = fileName.split("Id=")[1];
					String str2 = str1.split("&")[0];
					editPOIScreen.mDeletedImages.add(str2);
				}
				mContainerView.removeView(v);
			}
		});
		// Index 1 places each thumbnail after the container's first child, so newer thumbnails
		// come before older ones; the container must already hold at least one child or addView
		// throws.
		mContainerView.addView(imgBtn, 1);
	}
	
	/**
	 * Images already in mAddedImages are skipped, so picking the same image twice adds only one
	 * thumbnail.
	 */
	public void onImageSelected(List<String> images) {
		EditPOIScreen editPOIScreen = (EditPOIScreen) getContainerScreen();
		for(String img : images) {
			if(!editPOIScreen.mAddedImages.contains(img)) {
				editPOIScreen.mAddedImages.add(img);
				addImage(img, true);
			}
		}
	}
	
	private void showDialog() {
		// The dialog is built on the first tap and reused on later ones.
		if(mDialog == null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			View.OnClickListener dOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if(id == R.id.dialog_add_image_from_gallery) {
						PhotoPickerScreen pickerScreen = new PhotoPickerScreen(EPImageScreen.this);
						App.activity.addScreen(pickerScreen);
						mDialog.dismiss();
					}else if(id == R.id.dialog_add_image_take_new_photo) {
						dispatchTakePictureIntent();
						mDialog.dismiss();
					}
				}
			};
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_add_image, null);
			view.findViewById(R.id.dialog_add_image_from_gallery).setOnClickListener(dOnClickListener);
			view.findViewById(R.id.dialog_add_image_take_new_photo).setOnClickListener(dOnClickListener);
			
			dialogBuilder.setTitle("Add Image");
			dialogBuilder.setView(view);
			mDialog = dialogBuilder.create();
		}
		mDialog.show();
	}
	static final int REQUEST_TAKE_PHOTO = 1;
	/**
	 * Does nothing when no camera activity can handle the intent.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	            App.activity.showToastOnUiThread("Could not create photo file");
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	        }
	    }
	}

	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "POI_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );

	    // Remember the path for the media scan and the result handler
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	private void galleryAddPic() {
	    // Asks the media scanner to index the new photo so other apps can find it.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(mCurrentPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    getActivity().sendBroadcast(mediaScanIntent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only camera results are handled; the photo path comes from mCurrentPhotoPath rather than
		// the Intent, because the camera was told to write to that file through EXTRA_OUTPUT.
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == getActivity().RESULT_OK) {
	        galleryAddPic();
	        String img = mCurrentPhotoPath;
	        EditPOIScreen editPOIScreen = (EditPOIScreen) getContainerScreen();
	        if(!editPOIScreen.mAddedImages.contains(img)) {
				editPOIScreen.mAddedImages.add(img);
				addImage(img, true);
			}
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void updateAllViews() {
		
	}

	@Override
	public boolean onBackPressed() {
		
		// Returning false leaves the back press to other handlers.
		return false;
	}

	/**
	 * Shared by Prev and Next; a container that is not an EditPOIScreen makes both buttons do
	 * nothing.
	 */
	View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Screen containerScreen = getContainerScreen();
			if(id == R.id.button_add_poi_prev) {
				if(containerScreen instanceof EditPOIScreen) {
					((EditPOIScreen)containerScreen).prevPage();
				}
			}else if(id == R.id.button_add_poi_next) {
				if(containerScreen instanceof EditPOIScreen) {
					((EditPOIScreen)containerScreen).nextPage();
				}
			}
		}
	};
}
