/*
 * Callback that reports an action code on a list item with its position, view and data.
 */
package com.talderex.group.view;

public interface OnItemActionListener<ViewT, DataT> {

	public void onItemAction(int action, int position, ViewT view, DataT data);
}
