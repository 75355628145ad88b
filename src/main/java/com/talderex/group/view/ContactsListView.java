package com.talderex.group.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with an IndexScroller bar along its right edge for jumping between contact sections.
 * The bar is drawn and takes touches only while showScrollBar(true) is set.
 */
public class ContactsListView extends ListView {

	private IndexScroller mScroller;
	private boolean mShowScrollBar;

	public ContactsListView(Context context) {
		super(context);
		initialize(context);
	}

	public ContactsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ContactsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		mScroller = new IndexScroller(context, this);
	}

	/**
	 * Puts an extra first entry, titled header, on the index bar that jumps to the list's header
	 * view. Call before setAdapter.
	 */
	public void canFastScrollToHeaderView(boolean canFastScroll, String header) {
		mScroller.setFastScrollToHeaderView(canFastScroll);
		mScroller.setScrollHeaderText(header);
	}

	public void showScrollBar(boolean show) {
		mShowScrollBar = show;
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The scroller needs the section adapter itself, not the header wrapper ListView keeps.
		mScroller.setAdapter(adapter);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mShowScrollBar && mScroller.getRect() != null) {
			mScroller.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mShowScrollBar && mScroller.getRect() != null
				&& mScroller.getRect().contains(ev.getX(), ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mShowScrollBar && mScroller.getRect() != null
				&& mScroller.onTouchEvent(ev)) {
			invalidate();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScroller.onSizeChanged(w, h, oldw, oldh);
	}
}
