/*
 * A ViewPager whose paging gestures can be switched off at runtime. While swiping is disabled,
 * both touch handlers return false, so the pager neither intercepts nor handles the touch. Any
 * exception from the base handlers is caught and treated as an unhandled event.
 */
package com.talderex.group.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerExtend extends ViewPager {
	/**
	 * Defaults to false, so swiping works until disableSwipe is called.
	 */
	private boolean mDisableSwipe;

	public ViewPagerExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerExtend(Context context) {
		super(context);
	}
	
	public void enableSwipe() {
		mDisableSwipe = false;
	}
	
	public void disableSwipe() {
		mDisableSwipe = true;
	}
	
	public boolean canSwipe() {
		return !mDisableSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return mDisableSwipe ? false : super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return mDisableSwipe ? false : super.onTouchEvent(ev);
		} catch (Exception e) {
			return false;
		}
	}
}
