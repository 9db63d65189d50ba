/*
 * Builds the no-connection dialog entirely in code as a vertical column: a message, two settings
 * buttons and a cancel button. Each settings button closes the dialog before it opens its settings
 * screen for a result, so the owning activity can try again once the user returns.
 */
package org.welvirel.tnd.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tells the user there is no connection and offers the Wi-Fi settings (request code 1000) or the
 * mobile network settings (request code 1001); the activity retries in onActivityResult. Cancel
 * (button or back) reaches the dialog's OnCancelListener.
 */
public class ConnectionDialog extends Dialog {

	public static final int REQUEST_WIFI_SETTINGS = 1000;
	public static final int REQUEST_MOBILE_SETTINGS = 1001;

	public ConnectionDialog(final Activity activity) {
		super(activity);
		setTitle("No connection");
		setCancelable(true);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView message = new TextView(activity);
		message.setText("Connect to the Internet to load the map data.");
		layout.addView(message);

		addSettingsButton(layout, activity, "Wi-Fi settings", Settings.ACTION_WIFI_SETTINGS, REQUEST_WIFI_SETTINGS);
		addSettingsButton(layout, activity, "Mobile network settings", Settings.ACTION_DATA_ROAMING_SETTINGS, REQUEST_MOBILE_SETTINGS);

		Button cancel = new Button(activity);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss() so the OnCancelListener runs, the same path the
				// back key takes because the dialog is cancelable.
				cancel();
			}
		});
		layout.addView(cancel);

		setContentView(layout);
	}

	private void addSettingsButton(LinearLayout layout, final Activity activity, String text, final String action, final int requestCode) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() does not call the OnCancelListener, so going to settings is not
				// reported as a cancel; the retry belongs in onActivityResult under this request
				// code.
				dismiss();
				activity.startActivityForResult(new Intent(action), requestCode);
			}
		});
		layout.addView(button);
	}
}
