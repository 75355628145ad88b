package com.talderex.group.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talderex.group.utils.MyLinkfy;
import com.talderex.group.utils.UIUtils;

/**
 * TextView whose addLinks shows a text with its web addresses made clickable; a click opens the
 * address in BrowserActivity.
 */
public class LinkTextView extends TextView {

	public LinkTextView(Context context) {
		super(context);
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Marks every web address in ssb as a link and sets ssb as the text. The caller sets a
	 * movement method so the links take clicks.
	 */
	public void addLinks(SpannableStringBuilder ssb) {
		MyLinkfy.addLinks(ssb, new MyLinkfy.ClickSpan() {
			@Override
			public void onClickSpan(String url) {
				UIUtils.openWebView(getContext(), url, null);
			}
		});
		setText(ssb);
	}
}
