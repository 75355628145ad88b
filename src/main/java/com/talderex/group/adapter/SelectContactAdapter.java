/*
 * Switches the contacts list between the sectioned view inherited from ContactsAdapter and a flat
 * view of search hits. While the search flag is set, the count, the item and the row all come from
 * the result list, and rows are built with the inherited getContactView, so hits look like
 * ordinary contact rows.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talderex.model.group.Contact;

import java.util.List;

/**
 * ContactsActivity's adapter: the sectioned contacts, or, in search mode, the flat list of search
 * hits without headers.
 */
public class SelectContactAdapter extends ContactsAdapter {

	/**
	 * Checked by getCount, getItem and getView alike; the result list has to be set before this
	 * turns true.
	 */
	private boolean mInSearchMode;
	private List<Contact> mResultContacts;

	public SelectContactAdapter(Context context, int sectionCount) {
		super(context, sectionCount);
	}

	public void setInSearchMode(boolean inSearchMode) {
		mInSearchMode = inSearchMode;
	}

	public void setResultContacts(List<Contact> resultContacts) {
		mResultContacts = resultContacts;
	}

	@Override
	public int getCount() {
		if (mInSearchMode) {
			return mResultContacts.size();
		}
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		if (mInSearchMode) {
			return mResultContacts.get(position);
		}
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mInSearchMode) {
			return getContactView(mResultContacts.get(position), convertView,
					parent);
		}
		return super.getView(position, convertView, parent);
	}
}
