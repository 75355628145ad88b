/*
 * Declares two no-argument callbacks, onLoadMore and onRefresh, that implementing classes must
 * provide.
 */
package com.talderex.group.fragment;

public interface Refreshable {
	public void onLoadMore();
	public void onRefresh();
}
