/*
 * Shows one image fitted and centred inside the view through an image matrix, then lets pinch and
 * double tap scale that matrix about the touch point and drags move it while zoomed. mZoom tracks
 * the scale relative to the fitted image and is kept between 1 and MAX_ZOOM. After every scale or
 * move, fixTranslation keeps the image covering the view, or centred where it is smaller. Setting
 * a new drawable or resizing the view refits the image and resets the zoom to 1.
 */
package org.welvirel.tnd.view.touchgallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A gallery page: an image fitted to the view that can be zoomed (pinch, double tap) and, once
 * zoomed, moved.
 */
class TouchImageView extends ImageView {

	/**
	 * Relative to the fitted size, not the image's own pixels.
	 */
	private static final float MAX_ZOOM = 4f;

	private static final float DOUBLE_TAP_ZOOM = 2f;

	private final Matrix mMatrix = new Matrix();

	private float mZoom = 1f;

	private final ScaleGestureDetector mScaleDetector;

	private final GestureDetector mGestureDetector;

	TouchImageView(Context context) {
		super(context);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles: any zoom above 1 goes back to fitted, otherwise to 2; from zoom 3 the
				// factor is 1/3.
				zoomBy((mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM) / mZoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mZoom > 1f) {
					// Scroll distances are previous minus current positions, so they are negated
					// to follow the finger.
					mMatrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
				}
				return true;
			}
		});
	}

	/** True while the image is zoomed in, when drags move it instead of turning the page. */
	boolean isZoomed() {
		return mZoom > 1f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Always consumed, so the detectors see the whole gesture.
		return true;
	}

	private void fitImage() {
		Drawable d = getDrawable();
		mZoom = 1f;
		mMatrix.reset();
		// Skipped until the drawable and the view both have sizes; CENTER scales to fit inside
		// while keeping the aspect ratio.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamps the result and recomputes the factor actually applied: zoom 3 with factor 2
		// becomes 4, so the factor is 4/3.
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		factor = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
	}

	/** Keeps the image covering the view, or centred where it is smaller than the view. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			setImageMatrix(mMatrix);
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		// Narrower than the view, the image is centred; wider, any gap on one side is closed: view
		// width 1000 with the image spanning 100 to 1600 gives dx of -100.
		float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
				: rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
		float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
				: rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
