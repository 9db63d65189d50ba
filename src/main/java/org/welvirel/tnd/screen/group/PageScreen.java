/*
 * Abstract base for one page inside a container screen: it holds the container, which owns the
 * shared Prev, Next and Finish buttons, and makes subclasses set up the title and that button bar.
 */
package org.welvirel.tnd.screen.group;

import android.widget.Button;

import org.welvirel.tnd.screen.Screen;

public abstract class PageScreen extends Screen {

	private Screen mContainerScreen;
	
	protected Button mPrevButton;
	protected Button mNextButton;
	protected Button mFinishButton;
	
	public PageScreen(Screen containerScreen) {
		mContainerScreen = containerScreen;
	}
	
	/**
	 * Get container screen
	 */
	public Screen getContainerScreen() {
		return mContainerScreen;
	}

	/**
	 * Initial ActionBar Title
	 */
	public abstract void initActionBarTitle();

	/**
	 * Initial ButtonBar View
	 */
	public abstract void initButtonBarView();
}
