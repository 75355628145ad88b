package com.talderex.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that takes the full height of all its rows instead of scrolling, so it can sit inside
 * another list's header (the managed groups above the joined groups).
 */
public class RegularListView extends ListView {

	public RegularListView(Context context) {
		super(context);
	}

	public RegularListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegularListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
