package com.talderex.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SearchView;

/**
 * The search field of SearchActivity's action bar. It is shown expanded; its query goes to the
 * searchable activity set with setSearchableInfo.
 */
public class GroupSearchView extends SearchView {

	public GroupSearchView(Context context) {
		super(context);
		setIconifiedByDefault(false);
	}

	public GroupSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIconifiedByDefault(false);
	}

	/**
	 * With focused, the text field takes the focus so the user can type at once.
	 */
	public void setSearchEditViewFocused(boolean focused) {
		View editView = findViewById(getContext().getResources().getIdentifier(
				"android:id/search_src_text", null, null));
		if (focused) {
			setIconified(false);
			if (editView != null) {
				editView.requestFocus();
			} else {
				requestFocus();
			}
		} else {
			clearFocus();
		}
	}
}
