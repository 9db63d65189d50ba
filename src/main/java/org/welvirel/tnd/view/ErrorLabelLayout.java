package org.welvirel.tnd.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds an input field and shows an error label under it.
 */
public class ErrorLabelLayout extends LinearLayout {

	private TextView mErrorLabel;

	public ErrorLabelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Shows the error text under the field; 0 hides the label.
	 */
	public void setError(int resId) {
		if (mErrorLabel == null) {
			if (resId == 0)
				return;
			mErrorLabel = new TextView(getContext());
			mErrorLabel.setTextColor(Color.RED);
			addView(mErrorLabel);
		}
		if (resId == 0) {
			mErrorLabel.setText(null);
			mErrorLabel.setVisibility(GONE);
		} else {
			mErrorLabel.setText(resId);
			mErrorLabel.setVisibility(VISIBLE);
		}
	}
}
