package com.talderex.group.view;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A URLSpan drawn in a given colour and without the underline.
 */
public class ColorURLSpan extends URLSpan {

	private int mColor;

	public ColorURLSpan(String url, int color) {
		super(url);
		mColor = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(mColor);
		ds.setUnderlineText(false);
	}
}
