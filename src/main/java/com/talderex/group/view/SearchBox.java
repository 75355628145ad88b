/*
 * Extends EditText so that each edit first updates the optional clear button and then passes the
 * whole text to the query listener, while a keyboard search, done or Enter action passes it as a
 * submit. The listener and the button both start null and are set later through their setters.
 * Until then, edits change nothing outside the field, and editor actions return false so TextView
 * handles them as usual.
 */
package com.talderex.group.view;

import android.content.Context;
import android.support.v4.widget.SearchViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Text field that reports each change of its text, and a submit from the keyboard, to a
 * SearchViewCompat query listener. An attached remove button shows while there is text and
 * clears it.
 */
public class SearchBox extends EditText {

	private SearchViewCompat.OnQueryTextListenerCompat mQueryChangeListener;
	private ImageButton mRemoveContentButton;

	public SearchBox(Context context) {
		super(context);
		initialize();
	}

	public SearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SearchBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * All three constructors call this, so the watcher and the action listener are attached
	 * however the view is built.
	 */
	private void initialize() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button is updated before the listener sees the text. The button's own
				// setText("") also comes through here, so clearing hides the button and reports an
				// empty query.
				updateRemoveContentButton();
				if (mQueryChangeListener != null) {
					mQueryChangeListener.onQueryTextChange(s.toString());
				}
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// For a pure IME action the event is null, hence the null check before reading the
				// Enter key code.
				if (mQueryChangeListener != null
						&& (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					// The listener's result becomes the return value: true consumes the action,
					// and false leaves it to TextView.
					return mQueryChangeListener.onQueryTextSubmit(getText()
							.toString());
				}
				return false;
			}
		});
	}

	public void setQueryChangeListener(
			SearchViewCompat.OnQueryTextListenerCompat listener) {
		mQueryChangeListener = listener;
	}

	public void setRemoveContentButton(ImageButton button) {
		mRemoveContentButton = button;
		mRemoveContentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setText("");
			}
		});
		// Matches the button to the current text at once, so a field that already holds text shows
		// the button immediately.
		updateRemoveContentButton();
	}

	private void updateRemoveContentButton() {
		if (mRemoveContentButton != null) {
			mRemoveContentButton.setVisibility(getText().length() > 0 ? View.VISIBLE
					: View.GONE);
		}
	}
}
