/*
 * Places children in wrapped rows. onMeasure breaks rows against the available width to find the
 * total size, and onLayout repeats the same row-breaking on the laid-out width. onLayout keeps
 * each row's views, width and height in parallel lists before positioning them. Row sizes include
 * child margins.
 */
package org.welvirel.tnd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.welvirel.tnd.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right, wrapping to a new row when one is full.
 * {@code android:gravity} places each row horizontally (and the rows vertically);
 * a child's {@code android:layout_gravity} places it vertically in its row.
 */
public class FlowLayout extends ViewGroup {

	private int mGravity = Gravity.LEFT | Gravity.TOP;

	/**
	 * Rebuilt on every onLayout; this and the next two lists are indexed together by row number.
	 */
	private final List<List<View>> mLines = new ArrayList<List<View>>();

	private final List<Integer> mLineHeights = new ArrayList<Integer>();

	private final List<Integer> mLineWidths = new ArrayList<Integer>();

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		int gravity = a.getInt(R.styleable.FlowLayout_android_gravity, -1);
		// Both -1 (attribute absent) and 0 keep LEFT | TOP.
		if (gravity > 0)
			mGravity = gravity;
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// With an unspecified width nothing wraps, so all children share one row.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int width = 0, height = 0, lineWidth = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// widthUsed is 0, so each child may claim the full width less padding and its own
			// margins.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child that would overflow starts a new row, but the first child of a row is always
			// placed even when wider than the row, so no row is empty. With a row of 300 and
			// children 120, 120, 120, the third moves to row two because 240 + 120 > 300.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				width = Math.max(width, lineWidth);
				height += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// The loop closes a row only when a later child breaks it, so the last row is counted
		// here.
		width = Math.max(width, lineWidth) + getPaddingLeft() + getPaddingRight();
		height += lineHeight + getPaddingTop() + getPaddingBottom();

		// EXACTLY takes the given size, AT_MOST caps the content size at it, and UNSPECIFIED takes
		// the content size.
		setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : Math.min(width, widthMode == MeasureSpec.AT_MOST ? widthSize : width),
				heightMode == MeasureSpec.EXACTLY ? heightSize : Math.min(height, heightMode == MeasureSpec.AT_MOST ? heightSize : height));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mLines.clear();
		mLineHeights.clear();
		mLineWidths.clear();
		int maxLineWidth = getWidth() - getPaddingLeft() - getPaddingRight();

		List<View> line = new ArrayList<View>();
		int lineWidth = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				mLines.add(line);
				mLineWidths.add(lineWidth);
				mLineHeights.add(lineHeight);
				line = new ArrayList<View>();
				lineWidth = 0;
				lineHeight = 0;
			}
			line.add(child);
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// Adds the last row; with no visible children this is one empty row of width and height 0.
		mLines.add(line);
		mLineWidths.add(lineWidth);
		mLineHeights.add(lineHeight);

		int totalHeight = 0;
		for (int h : mLineHeights)
			totalHeight += h;
		// spaceV goes negative when the rows overflow, which moves CENTER_VERTICAL or BOTTOM rows
		// up past the top padding.
		int spaceV = getHeight() - getPaddingTop() - getPaddingBottom() - totalHeight;
		int top = getPaddingTop();
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.CENTER_VERTICAL:
			top += spaceV / 2;
			break;
		case Gravity.BOTTOM:
			top += spaceV;
			break;
		}

		for (int n = 0; n < mLines.size(); n++) {
			int spaceH = maxLineWidth - mLineWidths.get(n);
			int left = getPaddingLeft();
			// START and END are resolved against the layout direction before masking, so in RTL a
			// START gravity lands in the RIGHT case.
			switch (Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left += spaceH / 2;
				break;
			case Gravity.RIGHT:
				left += spaceH;
				break;
			}
			int height = mLineHeights.get(n);
			for (View child : mLines.get(n)) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int childTop = top + lp.topMargin;
				// With a row 50 high and a child 30 high with no margins, free is 20:
				// CENTER_VERTICAL adds 10 and BOTTOM adds 20. An unset gravity of -1 masks to a
				// value that matches neither case, so the child sits at the row top.
				int free = height - child.getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
				switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					childTop += free / 2;
					break;
				case Gravity.BOTTOM:
					childTop += free;
					break;
				}
				left += lp.leftMargin;
				child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				left += child.getMeasuredWidth() + lp.rightMargin;
			}
			top += height;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Other params are converted by generateLayoutParams(ViewGroup.LayoutParams), which keeps
		// margins when the source has them.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams)
			return new LayoutParams((MarginLayoutParams) p);
		return new LayoutParams(p);
	}

	public static class LayoutParams extends MarginLayoutParams {

		public int gravity = -1;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
			gravity = a.getInt(R.styleable.FlowLayout_Layout_android_layout_gravity, -1);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
