/*
 * The panel's position lives in one value, the slide offset: setSlideOffset clamps it, moves the
 * second child to computePanelTop of it and tells the slide listener, and onLayout places the
 * panel from the same value so relayouts keep it where it was. Programmatic moves go through
 * slideTo, which animates the offset with a ValueAnimator and reports the final state only if that
 * animation is not cancelled. Touches flow from onInterceptTouchEvent, which decides whether to
 * take a vertical drag from the children, to onTouchEvent, which moves the panel by each finger
 * delta and on release hands the fling velocity to release. release picks the resting stop and
 * goes back through slideTo, so dragging and animating share the same state and listener path.
 */
package org.welvirel.tnd.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A layout of two children: the first (the map) fills it, the second is a panel that slides up
 * over the first. Collapsed, only the panel's top {@link #setPanelHeight(int) panel height} shows;
 * expanded, it fills the layout; anchored, it stops at the {@link #setAnchorPoint(float) anchor
 * point} (a fraction of the slide range, 0 = no anchor). The slide offset goes from 0 (collapsed)
 * to 1 (expanded). The panel is dragged by vertical touches; once expanded, drags inside the
 * {@link #setScrollableView(ViewGroup) scrollable view} scroll it until it is back at its top.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	/**
	 * Listens for the panel's moves and the state it comes to rest in.
	 */
	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		void onPanelAnchored(View panel);
	}

	/**
	 * Called when a drag of the panel, once released, has come to rest.
	 */
	public interface onTouchUpListener {
		void onTouchUp();
	}

	private enum SlideState {
		EXPANDED, COLLAPSED, ANCHORED, DRAGGING
	}

	private static final int DEFAULT_PANEL_HEIGHT = 68; // dp

	private static final int DEFAULT_SHADOW_HEIGHT = 4; // dp

	private static final int SLIDE_DURATION = 250; // ms

	/**
	 * In pixels; the constructor converts the dp default, but setPanelHeight stores its argument
	 * unconverted.
	 */
	private int mPanelHeight;

	/**
	 * Fallback shadow height in pixels, used by draw when the shadow drawable reports no positive
	 * intrinsic height.
	 */
	private final int mShadowHeight;

	private Drawable mShadowDrawable;

	private final Paint mCoveredFadePaint = new Paint();

	private int mCoveredFadeColor;

	private boolean mOverlayContent;

	/**
	 * Always within 0..1 after setSlideOffset clamps it; it survives layouts, so onLayout restores
	 * the panel to it.
	 */
	private float mSlideOffset;

	/**
	 * Zero means no anchor, and then release and anchorPane offer only collapsed and expanded.
	 */
	private float mAnchorPoint;

	private boolean mNoCollapse;

	private boolean mSlidingEnabled = true;

	private boolean mDragViewTouchEvents;

	/**
	 * DRAGGING covers both a finger drag and a running settle animation, so isExpanded and
	 * isAnchored are false until the panel comes to rest.
	 */
	private SlideState mSlideState = SlideState.COLLAPSED;

	private View mImageView;

	private ViewGroup mScrollableView;

	private PanelSlideListener mPanelSlideListener;

	private onTouchUpListener mOnTouchUpListener;

	/**
	 * The settle animation in flight; slideTo and startDrag cancel it first so only one source
	 * drives the offset.
	 */
	private ValueAnimator mAnimator;

	private final int mTouchSlop;

	private final int mMinFlingVelocity;

	private VelocityTracker mVelocityTracker;

	private float mDownX;

	private float mDownY;

	/**
	 * Last y already applied to the panel, so each move adds only the distance since the previous
	 * event.
	 */
	private float mLastY;

	private boolean mDownInPanel;

	private boolean mDragging;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 68 dp gives
		// 102 px and 4 dp gives 6 px.
		mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT * density + 0.5f);
		mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		// Four times the system minimum, so only a quick flick skips to the next stop; slower
		// releases settle on the nearest one.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		// A ViewGroup skips its own drawing by default; draw must run for the shadow to be
		// painted.
		setWillNotDraw(false);
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	public void setOnTouchUpListener(onTouchUpListener listener) {
		mOnTouchUpListener = listener;
	}

	/**
	 * True: the panel's own views get touches (clicks) while the panel can still be dragged.
	 */
	public void setEnableDragViewTouchEvents(boolean enabled) {
		mDragViewTouchEvents = enabled;
	}

	public void setShadowDrawable(Drawable drawable) {
		mShadowDrawable = drawable;
		invalidate();
	}

	/**
	 * Colour faded over the first child as the panel rises (0: none).
	 */
	public void setCoveredFadeColor(int color) {
		mCoveredFadeColor = color;
		invalidate();
	}

	/**
	 * True: the first child fills the whole layout under the collapsed panel; false: it stops
	 * above it.
	 */
	public void overlayBackground(boolean overlay) {
		mOverlayContent = overlay;
		requestLayout();
	}

	public void setPanelHeight(int height) {
		mPanelHeight = height;
		requestLayout();
	}

	public void setAnchorPoint(float anchorPoint) {
		// Values outside [0, 1) are ignored and the previous anchor kept; 1 is excluded because it
		// is the expanded position.
		if (anchorPoint >= 0 && anchorPoint < 1)
			mAnchorPoint = anchorPoint;
	}

	/**
	 * True: a drag released below the anchor point comes back to it instead of collapsing.
	 */
	public void setNoCollapse(boolean noCollapse) {
		mNoCollapse = noCollapse;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/**
	 * A view (inside this layout) kept just above the panel's top and shown while the panel is
	 * visible and not expanded; null hides the one set before.
	 */
	public void setImageView(View view) {
		// Replacing the image view hides the old one; passing the same view again leaves it alone.
		if (mImageView != null && mImageView != view)
			mImageView.setVisibility(GONE);
		mImageView = view;
		updateImageView();
	}

	public void setScrollableView(ViewGroup view) {
		mScrollableView = view;
	}

	public ViewGroup getScrollableView() {
		return mScrollableView;
	}

	public void collapsePane() {
		slideTo(0f, SlideState.COLLAPSED);
	}

	public void expandPane() {
		slideTo(1f, SlideState.EXPANDED);
	}

	public void anchorPane() {
		// With no anchor set this collapses, since an offset of 0 is the collapsed stop.
		slideTo(mAnchorPoint, mAnchorPoint > 0 ? SlideState.ANCHORED : SlideState.COLLAPSED);
	}

	public void hidePane() {
		View panel = getPanel();
		if (panel != null) {
			// The slide offset is not touched, so showPane brings the panel back where it was; the
			// relayout lets onMeasure give the first child the full height while the panel is
			// gone.
			panel.setVisibility(GONE);
			updateImageView();
			requestLayout();
		}
	}

	public void showPane() {
		View panel = getPanel();
		if (panel != null) {
			panel.setVisibility(VISIBLE);
			updateImageView();
			requestLayout();
		}
	}

	public boolean isPaneVisible() {
		View panel = getPanel();
		return panel != null && panel.getVisibility() == VISIBLE;
	}

	public boolean isExpanded() {
		return mSlideState == SlideState.EXPANDED;
	}

	public boolean isAnchored() {
		return mSlideState == SlideState.ANCHORED;
	}

	private View getPanel() {
		// The panel is always the second child; with fewer than two children this is null, which
		// each caller checks.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int getSlideRange() {
		// How far the panel's top can travel: height 1000, no padding and panel height 100 give
		// 900; a panel taller than the inner height gives 0.
		return Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight, 0);
	}

	private int computePanelTop(float slideOffset) {
		// Offset 0 leaves only the panel height showing at the bottom, offset 1 puts the top at
		// the top padding: with height 1000, no padding and panel height 100, offsets 0, 0.5 and 1
		// give tops 900, 450 and 0.
		return getMeasuredHeight() - getPaddingBottom() - mPanelHeight
				- (int) (slideOffset * getSlideRange());
	}

	/**
	 * Inverse of computePanelTop: with the numbers above, top 450 gives (900 - 450) / 900 = 0.5; a
	 * zero range returns 0 instead of dividing by zero.
	 */
	private float computeSlideOffset(int panelTop) {
		int range = getSlideRange();
		if (range == 0)
			return 0f;
		return (float) (computePanelTop(0) - panelTop) / range;
	}

	private void slideTo(float slideOffset, final SlideState state) {
		if (mAnimator != null)
			mAnimator.cancel();
		// Before layout, with no panel or already at the target, the offset jumps at once and the
		// state callback fires immediately, even when the state has not changed.
		if (!isLaidOut() || getPanel() == null || mSlideOffset == slideOffset) {
			setSlideOffset(slideOffset);
			setSlideState(state);
			return;
		}
		mSlideState = SlideState.DRAGGING;
		mAnimator = ValueAnimator.ofFloat(mSlideOffset, slideOffset);
		mAnimator.setDuration(SLIDE_DURATION);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setSlideOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// Cancelling an animator calls onAnimationCancel and then onAnimationEnd, so without
			// this flag a cancelled slide would still report its target state.
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled)
					setSlideState(state);
			}
		});
		mAnimator.start();
	}

	private void setSlideOffset(float slideOffset) {
		mSlideOffset = Math.max(0f, Math.min(1f, slideOffset));
		View panel = getPanel();
		if (panel != null && isLaidOut())
			panel.offsetTopAndBottom(computePanelTop(mSlideOffset) - panel.getTop());
		updateImageView();
		invalidate();
		if (mPanelSlideListener != null && panel != null)
			mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
	}

	/**
	 * DRAGGING sets the state but gives no listener callback.
	 */
	private void setSlideState(SlideState state) {
		mSlideState = state;
		updateImageView();
		View panel = getPanel();
		if (mPanelSlideListener == null || panel == null)
			return;
		if (state == SlideState.EXPANDED)
			mPanelSlideListener.onPanelExpanded(panel);
		else if (state == SlideState.ANCHORED)
			mPanelSlideListener.onPanelAnchored(panel);
		else if (state == SlideState.COLLAPSED)
			mPanelSlideListener.onPanelCollapsed(panel);
	}

	private void updateImageView() {
		if (mImageView == null)
			return;
		View panel = getPanel();
		// The image view also shows while dragging or animating, since DRAGGING is not EXPANDED.
		boolean visible = isPaneVisible() && mSlideState != SlideState.EXPANDED;
		mImageView.setVisibility(visible ? VISIBLE : GONE);
		if (!visible || panel == null)
			return;
		// its top in this layout's coordinates
		int top = 0;
		View v = mImageView;
		// Sums getTop up the parent chain; getTop ignores translation, so setting translationY
		// below never compounds on later calls. If the chain leaves the view tree before reaching
		// this layout, the image view is not moved.
		while (v != this) {
			top += v.getTop();
			if (!(v.getParent() instanceof View))
				return;
			v = (View) v.getParent();
		}
		// Puts its bottom on the panel's top: panel top 600, image top 50 and height 40 give
		// translation 510, spanning 560 to 600.
		mImageView.setTranslationY(panel.getTop() - top - mImageView.getHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The layout takes the full size given in both specs, whatever their modes.
		setMeasuredDimension(width, height);
		int innerWidth = width - getPaddingLeft() - getPaddingRight();
		int innerHeight = height - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int childHeight = innerHeight;
			// Without overlay the first child stops above the collapsed panel: inner height 1000
			// and panel height 100 give 900; a hidden panel gives it the full height.
			if (i == 0 && !mOverlayContent && isPaneVisible())
				childHeight -= mPanelHeight;
			if (i > 1) {
				// further children (such as the image view) keep their own sizes
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				continue;
			}
			// The first child and the panel get exactly the inner width; the panel gets the full
			// inner height so that, expanded, it fills the layout.
			int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
			child.measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Only the panel is placed from the offset; every other child, the image view
			// included, goes at the top padding and is moved afterwards by translation.
			int top = i == 1 ? computePanelTop(mSlideOffset) : getPaddingTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// The panel top may have changed, so the image view is repositioned against it.
		updateImageView();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Drawn right after the first child, so the fade lies over the map but under the panel,
		// which is drawn later.
		boolean result = super.drawChild(canvas, child, drawingTime);
		View panel = getPanel();
		if (child == getChildAt(0) && mCoveredFadeColor != 0 && mSlideOffset > 0 && isPaneVisible()) {
			// The fade's own alpha is scaled by the offset and its RGB kept: base alpha 0x99 (153)
			// at offset 0.5 gives 76.
			int baseAlpha = (mCoveredFadeColor & 0xff000000) >>> 24;
			int alpha = (int) (baseAlpha * mSlideOffset);
			mCoveredFadePaint.setColor(alpha << 24 | (mCoveredFadeColor & 0xffffff));
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), panel.getTop(), mCoveredFadePaint);
		}
		return result;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		View panel = getPanel();
		if (mShadowDrawable != null && panel != null && isPaneVisible()) {
			int bottom = panel.getTop();
			// Drawables reporting a non-positive intrinsic height, such as plain colours, use the
			// dp-based default instead.
			int height = mShadowDrawable.getIntrinsicHeight() > 0 ? mShadowDrawable.getIntrinsicHeight() : mShadowHeight;
			mShadowDrawable.setBounds(panel.getLeft(), bottom - height, panel.getRight(), bottom);
			mShadowDrawable.draw(canvas);
		}
	}

	/**
	 * Compares in screen coordinates because the view may sit deep inside the panel; x and y are
	 * relative to this layout, and the bounds are half-open.
	 */
	private boolean isInView(View view, float x, float y) {
		if (view == null || view.getVisibility() != VISIBLE)
			return false;
		int[] viewLocation = new int[2];
		int[] parentLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		getLocationOnScreen(parentLocation);
		float screenX = parentLocation[0] + x;
		float screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
				&& screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Disabled or hidden, nothing is intercepted and children get every touch unchanged.
		if (!mSlidingEnabled || !isPaneVisible())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = mLastY = ev.getY();
			mDownInPanel = isInView(getPanel(), ev.getX(), ev.getY());
			mDragging = false;
			// Each gesture starts a fresh tracker, so the release velocity reflects only this
			// gesture.
			trackVelocity(ev, true);
			// without drag-view touch events, the panel's views get no touches until it is expanded
			if (mDownInPanel && !mDragViewTouchEvents && mSlideState != SlideState.EXPANDED) {
				// Taking the gesture at the down event means the panel's children never see it.
				startDrag();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			// Measured from the down point, so the slop is the total travel, not the size of one
			// move.
			float dy = ev.getY() - mDownY;
			// horizontal moves are left to the panel's views (pagers)
			if (!mDownInPanel || Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(ev.getX() - mDownX))
				return false;
			// Expanded, with the gesture begun over the scrollable view: upward drags scroll its
			// content, and downward drags keep scrolling it while it can still scroll up; only
			// once it is at its top does a downward drag move the panel.
			if (mSlideState == SlideState.EXPANDED && isInView(mScrollableView, ev.getX(), mDownY)
					&& (dy < 0 || mScrollableView.canScrollVertically(-1)))
				return false;
			// Expanded, the panel cannot rise further, so upward drags elsewhere stay with the
			// children.
			if (mSlideState == SlideState.EXPANDED && dy < 0)
				return false;
			// Starts the drag from the current finger position, so the panel does not jump by the
			// slop distance already travelled.
			mLastY = ev.getY();
			startDrag();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || !isPaneVisible())
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			mDownInPanel = isInView(getPanel(), ev.getX(), ev.getY());
			trackVelocity(ev, true);
			// Claims the rest of the gesture only when it began on the panel.
			return mDownInPanel;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			if (!mDragging) {
				// Returns true so that later moves still arrive, even before the slop is passed.
				if (!mDownInPanel || Math.abs(ev.getY() - mDownY) <= mTouchSlop)
					return true;
				startDrag();
			}
			// The panel follows the finger: top 500, last y 300 and current y 280 give 480.
			int top = getPanel().getTop() + (int) (ev.getY() - mLastY);
			// Clamped between the expanded top and the collapsed top, so the offset derived next
			// stays in range.
			top = Math.max(computePanelTop(1f), Math.min(computePanelTop(0f), top));
			mLastY = ev.getY();
			setSlideOffset(computeSlideOffset(top));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackVelocity(ev, false);
			if (mDragging) {
				// Velocity in pixels per second; negative means upward, toward expanded.
				mVelocityTracker.computeCurrentVelocity(1000);
				release(mVelocityTracker.getYVelocity());
			}
			mDragging = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			return true;
		}
		return true;
	}

	private void startDrag() {
		if (mAnimator != null)
			mAnimator.cancel();
		mDragging = true;
		mSlideState = SlideState.DRAGGING;
		// Once dragging, ancestors may no longer take the gesture away.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void trackVelocity(MotionEvent ev, boolean reset) {
		// A fresh tracker is made on reset, or if none is present yet; otherwise movements
		// accumulate.
		if (mVelocityTracker == null || reset) {
			if (mVelocityTracker != null)
				mVelocityTracker.recycle();
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	/**
	 * Settles a released drag: a fling goes on to the next stop in its direction, otherwise the
	 * nearest stop is taken. Stops: collapsed (the anchor instead with no-collapse), the anchor
	 * point if set, expanded.
	 */
	private void release(float yVelocity) {
		// With no-collapse and an anchor set, the lowest stop is the anchor, so stops become
		// anchor, anchor and 1, and nothing settles at collapsed.
		float lowest = mNoCollapse && mAnchorPoint > 0 ? mAnchorPoint : 0f;
		float[] stops = mAnchorPoint > 0 ? new float[] { lowest, mAnchorPoint, 1f } : new float[] { 0f, 1f };
		float target = lowest;
		// Upward fling: scanning from the top keeps the smallest stop above the offset; with stops
		// 0, 0.5 and 1 and offset 0.3 that is 0.5; with none above, the target stays 1.
		if (yVelocity < -mMinFlingVelocity) {
			target = 1f;
			for (int i = stops.length - 1; i >= 0; i--)
				if (stops[i] > mSlideOffset)
					target = stops[i];
		} else if (yVelocity > mMinFlingVelocity) {
			// Downward fling: the ascending scan keeps the largest stop below the offset; offset
			// 0.7 gives 0.5, and with none below it stays at the lowest stop.
			for (float stop : stops)
				if (stop < mSlideOffset)
					target = stop;
		} else {
			// No fling: the nearest stop wins, and the strict comparison keeps the earlier one on
			// ties; offset 0.8 with stops 0, 0.5 and 1 gives 1.
			for (float stop : stops)
				if (Math.abs(stop - mSlideOffset) < Math.abs(target - mSlideOffset))
					target = stop;
		}
		// Any target that is neither 1 nor a nonzero anchor is the collapsed state.
		SlideState state = target == 1f ? SlideState.EXPANDED
				: target == mAnchorPoint && target > 0 ? SlideState.ANCHORED : SlideState.COLLAPSED;
		slideTo(target, state);
		if (mOnTouchUpListener != null) {
			// If slideTo started an animation, the callback waits for its end and is skipped when
			// it is cancelled; otherwise it fires at once.
			if (mAnimator != null && mAnimator.isRunning()) {
				mAnimator.addListener(new AnimatorListenerAdapter() {
					private boolean mCancelled;

					@Override
					public void onAnimationCancel(Animator animation) {
						mCancelled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The listener is checked again because it may have been cleared while the
						// animation ran.
						if (!mCancelled && mOnTouchUpListener != null)
							mOnTouchUpListener.onTouchUp();
					}
				});
			} else {
				mOnTouchUpListener.onTouchUp();
			}
		}
	}
}
