/*
 * Binds each found user into the contacts row layout, reusing convertView when the list passes
 * one, so search results look like contact rows.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.utils.ImageUtils;
import com.talderex.model.group.User;

import java.util.List;

/**
 * Users found by SearchContactActivity's network search, one row each with avatar and name.
 */
public class SearchContactsAdapter extends AbstractGroupAdapter<User> {

	public SearchContactsAdapter(Activity activity, List<User> data) {
		super(activity, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when the list has no view to recycle; a recycled row is rebound
		// below.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_contacts_contact, parent, false);
		}
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.contacts_contact_avatar);
		TextView name = (TextView) convertView
				.findViewById(R.id.contacts_contact_name);
		// The user comes straight from the shared list, so position must be below its current
		// size, as getCount reports it.
		User user = data.get(position);
		name.setText(user.name);
		ImageUtils.displayAvatar(user.avatar, avatar);
		return convertView;
	}
}
