package org.welvirel.tnd.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.lib.utils.downloads.DownloadInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.welvirel.tnd.service.ServerUrl;
import org.welvirel.tnd.utils.async.AsyncTaskEx;
import org.welvirel.tnd.view.ErrorLabelLayout;

public class AppUtils {
	public static final String TAG = AppUtils.class.getName();

	/** Parts a file is downloaded in at once. */
	private static final int DOWNLOAD_THREADS = 4;

	/**
	 * Looks a resource id up by name in an R class, e.g. getResId("cat_1001", R.string.class).
	 * Returns -1 when there is no such name.
	 */
	public static int getResId(String resName, Class<?> c) {
		try {
			Field idField = c.getDeclaredField(resName);
			return idField.getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Hides the label's error as soon as the user edits the field.
	 */
	public static void initErrorLabelLayout(TextView textView, final ErrorLabelLayout errorLabelLayout) {
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				errorLabelLayout.setError(0);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Downloads url into folder/fileName in parts, reporting progress from 0 to 1 through
	 * task.publishProgress. With overwrite false an existing file is kept. Blocks until done, so
	 * call it from doInBackground; returns false when the download fails.
	 */
	public static boolean downloadFileByUrl(String url, String folder, String fileName,
			AsyncTaskEx<?, Float, ?> task, boolean overwrite) {
		File file = new File(folder, fileName);
		if (file.exists() && !overwrite)
			return true;
		new File(folder).mkdirs();
		return new DownloadInfo(DOWNLOAD_THREADS, ServerUrl.map(url), folder, fileName, task).isSuccess();
	}

	/**
	 * Formats a JSON date such as /Date(631126800000+0700)/ with pattern, in the offset it names
	 * (the default time zone when it names none). Returns the text unchanged when it is not a
	 * JSON date.
	 */
	public static String convertJsonTimeToTime(String jsonTime, String pattern) {
		try {
			String value = jsonTime.replace("/Date(", "").replace(")/", "");
			int sign = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
			SimpleDateFormat df = new SimpleDateFormat(pattern);
			if (sign > 0) {
				df.setTimeZone(TimeZone.getTimeZone("GMT" + value.substring(sign)));
				value = value.substring(0, sign);
			}
			return df.format(new Date(Long.parseLong(value)));
		} catch (Exception e) {
			Log.e(TAG, "convertJsonTimeToTime " + jsonTime, e);
			return jsonTime;
		}
	}

	/**
	 * Formats a time in milliseconds with pattern in the default time zone.
	 */
	public static String convertTimeToTime(long time, String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(new Date(time));
	}

	/**
	 * The image file re-encoded as JPEG bytes; null when it cannot be decoded.
	 */
	public static byte[] convertToJPG(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Tints an icon image while its row is pressed; the caller clears the filter on release.
	 */
	public static void setColorIconView(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
	}
}
