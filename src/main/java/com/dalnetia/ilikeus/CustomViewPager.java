/*
 * Gates all of a ViewPager's touch handling on one flag, so while the flag is false the pager
 * neither intercepts nor handles touches, and swiping does nothing.
 */
package com.dalnetia.ilikeus;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipes can be turned off, as the download does while it runs.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Starts true, so the pager behaves as a plain ViewPager until setPagingEnabled(false) is
	 * called.
	 */
	private boolean isPagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		isPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The && short-circuits, so with paging off ViewPager never sees the event, and false
		// tells the parent it was not consumed.
		return isPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
