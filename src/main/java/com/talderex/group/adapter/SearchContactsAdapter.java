package com.talderex.group.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * Users found by SearchContactActivity's network search, one row each with avatar and name.
 */
public class SearchContactsAdapter extends AbstractGroupAdapter<User> {

	private DisplayImageOptions options;

	public SearchContactsAdapter(Activity activity, List<User> data) {
		super(activity, data);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageForEmptyUri(R.drawable.user_avatar)
				.showStubImage(R.drawable.user_avatar)
				.displayer(new Utils.ImageDisplay())
				.delayBeforeLoading(0).resetViewBeforeLoading(true).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_contacts_contact, parent, false);
		}
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.contacts_contact_avatar);
		TextView name = (TextView) convertView
				.findViewById(R.id.contacts_contact_name);
		User user = data.get(position);
		name.setText(user.name);
		ImageLoader.getInstance().displayImage(user.avatar, avatar, options);
		return convertView;
	}
}
