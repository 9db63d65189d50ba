package org.welvirel.tnd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;

/**
 * Draws the map's scale: a bar of a round length (1, 2 or 5 times a power of ten metres) that
 * fits the view's width, with its length written above it. {@link #updateView()} works it out
 * again from the map's current position.
 */
public class MapScaleView extends View {

	private static final int[] SCALE_STEPS = { 1, 2, 5 };

	private MapView mMapView;

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final float mDensity;

	private int mBarLength;

	private String mLabel;

	public MapScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mLinePaint.setColor(Color.BLACK);
		mLinePaint.setStrokeWidth(2 * mDensity);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextSize(12 * mDensity);
	}

	public void setMapView(MapView mapView) {
		mMapView = mapView;
		updateView();
	}

	/**
	 * Works the scale out again from the map's position and redraws (from any thread).
	 */
	public void updateView() {
		if (mMapView == null || mMapView.map() == null)
			return;
		MapPosition pos = mMapView.map().getMapPosition();
		double metersPerPixel = MercatorProjection.groundResolution(pos);
		int maxLength = getWidth() - getPaddingLeft() - getPaddingRight();
		if (maxLength <= 0)
			maxLength = (int) (100 * mDensity);
		double maxMeters = metersPerPixel * maxLength;
		double meters = 1;
		for (double power = 1; power <= maxMeters; power *= 10) {
			for (int step : SCALE_STEPS) {
				if (power * step <= maxMeters)
					meters = power * step;
			}
		}
		mBarLength = (int) (meters / metersPerPixel);
		mLabel = meters >= 1000 ? (int) (meters / 1000) + " km" : (int) meters + " m";
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mLabel == null)
			return;
		float left = getPaddingLeft();
		float bottom = getHeight() - getPaddingBottom() - mLinePaint.getStrokeWidth();
		float tick = 4 * mDensity;
		canvas.drawLine(left, bottom, left + mBarLength, bottom, mLinePaint);
		canvas.drawLine(left, bottom - tick, left, bottom, mLinePaint);
		canvas.drawLine(left + mBarLength, bottom - tick, left + mBarLength, bottom, mLinePaint);
		canvas.drawText(mLabel, left + 2 * mDensity, bottom - tick, mTextPaint);
	}
}
