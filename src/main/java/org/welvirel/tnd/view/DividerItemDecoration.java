/*
 * getItemOffsets reserves space after each item, and onDraw paints the divider into that gap.
 * Vertical lists use the drawable's intrinsic height and horizontal lists its intrinsic width, so
 * the gap and the painted divider are the same size.
 */
package org.welvirel.tnd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable between the rows (VERTICAL) or columns (HORIZONTAL) of a RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private final Drawable mDivider;

	private final int mOrientation;

	/**
	 * @param orientation LinearLayoutManager.HORIZONTAL (0) or VERTICAL (1)
	 */
	public DividerItemDecoration(Context context, int orientation, int drawableRes) {
		mDivider = context.getResources().getDrawable(drawableRes);
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int childCount = parent.getChildCount();
		// Stopping at childCount - 1 skips the last visible child, so no divider follows it; with
		// zero or one child nothing is drawn. Offsets are still reserved for every item, the last
		// included.
		for (int i = 0; i < childCount - 1; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (mOrientation == LinearLayoutManager.VERTICAL) {
				int top = child.getBottom() + params.bottomMargin;
				mDivider.setBounds(parent.getPaddingLeft(), top,
						parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
			} else {
				int left = child.getRight() + params.rightMargin;
				mDivider.setBounds(left, parent.getPaddingTop(),
						left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
			}
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Math.max turns the -1 a drawable with no intrinsic size reports into an offset of 0
		// rather than a negative one.
		if (mOrientation == LinearLayoutManager.VERTICAL)
			outRect.set(0, 0, 0, Math.max(mDivider.getIntrinsicHeight(), 0));
		else
			outRect.set(0, 0, Math.max(mDivider.getIntrinsicWidth(), 0), 0);
	}
}
