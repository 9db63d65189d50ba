// Stand-in for the ResideMenu side-menu library (com.special.ResideMenu), which no registry serves:
// the members MainActivity calls. Attached to an activity it wraps the activity's views; open, it
// shows the menu items on the left and shrinks the activity's views to the right; closed, the menu
// is hidden and touches pass on to the activity's views.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private final ScrollView mScrollViewLeftMenu;
    private final ScrollView mScrollViewRightMenu;
    private final LinearLayout mLayoutLeftMenu;
    private final LinearLayout mLayoutRightMenu;
    private View mActivityView;
    private OnMenuListener mMenuListener;
    private float mScaleValue = 0.5f;
    private boolean mOpened;
    private boolean mLocked;
    private boolean mLeftSwipeDisabled;
    private boolean mRightSwipeDisabled;
    private float mDownX;
    private boolean mSwiping;

    public ResideMenu(Context context) {
        super(context);
        mLayoutLeftMenu = new LinearLayout(context);
        mLayoutLeftMenu.setOrientation(LinearLayout.VERTICAL);
        mScrollViewLeftMenu = new ScrollView(context);
        mScrollViewLeftMenu.addView(mLayoutLeftMenu);
        mLayoutRightMenu = new LinearLayout(context);
        mLayoutRightMenu.setOrientation(LinearLayout.VERTICAL);
        mScrollViewRightMenu = new ScrollView(context);
        mScrollViewRightMenu.addView(mLayoutRightMenu);
        addView(mScrollViewLeftMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mScrollViewRightMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScrollViewLeftMenu.setVisibility(GONE);
        mScrollViewRightMenu.setVisibility(GONE);
    }

    /** Puts the menu under the activity's views: the decor view's child moves into this layout. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mActivityView = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(mActivityView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener menuListener) {
        mMenuListener = menuListener;
    }

    /** Scale of the activity's views while the menu is open. */
    public void setScaleValue(float scaleValue) {
        mScaleValue = scaleValue;
    }

    public void setSwipeDirectionDisable(int direction) {
        if (direction == DIRECTION_LEFT) {
            mLeftSwipeDisabled = true;
        } else {
            mRightSwipeDisabled = true;
        }
    }

    public void addMenuItem(View menuItem, int direction) {
        if (direction == DIRECTION_LEFT) {
            mLayoutLeftMenu.addView(menuItem);
        } else {
            mLayoutRightMenu.addView(menuItem);
        }
    }

    /**
     * Shrinks and shifts the activity's views in one step, whereas the ResideMenu library animates
     * them into place.
     */
    public void openMenu(int direction) {
        if (mActivityView == null) {
            return;
        }
        View menu = direction == DIRECTION_LEFT ? mScrollViewLeftMenu : mScrollViewRightMenu;
        menu.setVisibility(VISIBLE);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float shift = width * 0.6f;
        mActivityView.setPivotX(direction == DIRECTION_LEFT ? 0 : width);
        mActivityView.setPivotY(mActivityView.getHeight() / 2f);
        mActivityView.setScaleX(mScaleValue);
        mActivityView.setScaleY(mScaleValue);
        mActivityView.setTranslationX(direction == DIRECTION_LEFT ? shift : -shift);
        mActivityView.bringToFront();
        boolean wasOpened = mOpened;
        mOpened = true;
        if (!wasOpened && mMenuListener != null) {
            mMenuListener.openMenu();
        }
    }

    /**
     * Restores the activity's views at once, whereas the library animates them back.
     */
    public void closeMenu() {
        boolean wasOpened = mOpened;
        mOpened = false;
        mScrollViewLeftMenu.setVisibility(GONE);
        mScrollViewRightMenu.setVisibility(GONE);
        if (mActivityView != null) {
            mActivityView.setScaleX(1f);
            mActivityView.setScaleY(1f);
            mActivityView.setTranslationX(0f);
        }
        if (wasOpened && mMenuListener != null) {
            mMenuListener.closeMenu();
        }
    }

    public boolean isOpened() {
        return mOpened;
    }

    /** A locked menu cannot be swiped open. */
    public void lockMenu() {
        mLocked = true;
    }

    public void unlockMenu() {
        mLocked = false;
    }

    public boolean isLocked() {
        return mLocked;
    }

    private boolean isOnActivityView(float x) {
        float left = mActivityView.getX() + mActivityView.getPivotX() * (1 - mScaleValue);
        return x >= left && x <= left + mActivityView.getWidth() * mScaleValue;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mSwiping = false;
            // open, a touch on the shrunk activity closes the menu
            if (mOpened && mActivityView != null && isOnActivityView(x)) {
                closeMenu();
                mSwiping = true;
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mSwiping) {
                return true;
            }
            if (!mOpened && !mLocked && Math.abs(x - mDownX) > getWidth() / 4f && getWidth() > 0) {
                if (x > mDownX && !mLeftSwipeDisabled) {
                    openMenu(DIRECTION_LEFT);
                } else if (x < mDownX && !mRightSwipeDisabled) {
                    openMenu(DIRECTION_RIGHT);
                } else {
                    break;
                }
                mSwiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                mSwiping = false;
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
