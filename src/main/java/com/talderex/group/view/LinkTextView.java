package com.talderex.group.view;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.talderex.group.app.BrowserActivity;

import java.util.regex.Matcher;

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
		Matcher matcher = Patterns.WEB_URL.matcher(ssb);
		while (matcher.find()) {
			String url = matcher.group();
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			final String link = url;
			ssb.setSpan(new NoLineClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(getContext(), BrowserActivity.class);
					intent.putExtra("url", link);
					getContext().startActivity(intent);
				}
			}, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(ssb);
	}
}
