/*
 * Alert dialog titled new_my_location. Its positive button opens the system location source
 * settings from the given context, and its negative button only closes the dialog.
 */
package org.welvirel.tnd.layers.overlays.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.welvirel.tnd.app.R;

/**
 * Shown when no location fix is known: offers the system location settings.
 */
public class LocationDialog extends AlertDialog {

    public LocationDialog(final Context context) {
        super(context);
        setTitle(R.string.new_my_location);
        setButton(BUTTON_POSITIVE, context.getString(R.string.text_settings), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // The cast picks the OnClickListener overload of setButton for null, and the click just
        // dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dlg_button_cancel), (OnClickListener) null);
    }
}
