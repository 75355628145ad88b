/*
 * Sets up a horizontal two-direction list with a transparent selector, no over-scroll effect and
 * no scroll bars.
 */
package com.talderex.group.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.talderex.ui.view.TwoDirectionListView;

public class AdvancedListView extends TwoDirectionListView {

	public AdvancedListView(Context context) {
	    super(context);
	    initialize(context);
	}
	
	public AdvancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AdvancedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Called by every constructor after super, so each inflation path ends up with the same
	 * settings.
	 */
	private void initialize(Context context) {
        // Color 0 is fully transparent, so pressed or selected rows get no highlight.
        setSelector(new ColorDrawable(0));
	    setOrientation(Orientation.HORIZONTAL);
	    setOverScrollMode(OVER_SCROLL_NEVER);
	    setVerticalScrollBarEnabled(false);
	    setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * Only calls the superclass; it adds no behaviour of its own.
	 */
	@Override
	public void setOrientation(Orientation orientation) {
		super.setOrientation(orientation);
	}

}
