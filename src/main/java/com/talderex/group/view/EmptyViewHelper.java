/*
 * Switches an empty-state container between a loading indicator (with or without a caption) and a
 * message, by showing and hiding child views found once in a given content view. Callers pick a
 * state by calling a show or hide method; every method sets visibility directly on the views it
 * finds at construction.
 */
package com.talderex.group.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderex.group.R;

public class EmptyViewHelper {

	ViewGroup emptyView;
	TextView emptyTextView;
	View progressView;
	ProgressBar progressBar;
	TextView progressTextView;
	private Context mContext;
	
	/**
	 * Uses the content view's own Context to resolve string resources later.
	 */
	public EmptyViewHelper(View contentView) {
		this(contentView.getContext(), contentView);
	}
	
	/**
	 * The container is found by android.R.id.empty and the rest by app ids; a view missing from
	 * the layout leaves its field null, and the first method that touches it throws
	 * NullPointerException.
	 */
	public EmptyViewHelper(Context context, View contentView) {
		mContext = context;
		emptyView = (ViewGroup)contentView.findViewById(android.R.id.empty);
		emptyTextView = (TextView)contentView.findViewById(R.id.empty_text);
		progressView = contentView.findViewById(R.id.empty_progress);
		progressTextView = (TextView)contentView.findViewById(R.id.empty_progress_text);
	}
	
	public ViewGroup getEmptyView() {
		return emptyView;
	}
	
	/**
	 * Shows the spinner and hides any earlier caption.
	 */
	public void showProgress() {
		emptyView.setVisibility(View.VISIBLE);
		emptyTextView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		showProgress(false);
	}
	
	/**
	 * Sets the caption before showing it, so the new text is visible right away.
	 */
	public void showProgress(String progressText) {
		progressTextView.setText(progressText);
		showProgress(true);
	}
	private void showProgress(boolean showProgressText) {
		emptyView.setVisibility(View.VISIBLE);
		emptyTextView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		// true shows the caption, false removes it from layout.
		final int progressTextVisable = (showProgressText ? View.VISIBLE : View.GONE); 
		progressTextView.setVisibility(progressTextVisable);
	}
	
	public void showEmpty() {
		emptyView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		emptyTextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The int is a string resource id, looked up through the stored Context.
	 */
	public void showEmpty(int emptyText) {
		String text = mContext.getResources().getString(emptyText);
		showEmpty(text);
	}
	
	public void showEmpty(String emptyText) {
		emptyTextView.setText(emptyText);
		showEmpty();
	}
	
	/**
	 * Hides the whole container, including both the message and the progress views.
	 */
	public void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Does the same as hideEmptyView: the whole container is hidden, not only the spinner.
	 */
	public void hideProgress() {
		emptyView.setVisibility(View.GONE);
	}
}
