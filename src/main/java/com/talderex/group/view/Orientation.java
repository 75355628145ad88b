package com.talderex.group.view;

/**
 * The direction in which a TwoDirectionListView lays out and scrolls its items.
 */
public enum Orientation {
	HORIZONTAL, VERTICAL
}
