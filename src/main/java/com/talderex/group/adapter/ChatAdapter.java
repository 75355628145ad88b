package com.talderex.group.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.fragment.ChatFragment;
import com.talderex.group.fragment.ChatMenuFragment;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.MailThread;

import java.util.List;

/**
 * Rows of ChatFragment's mail threads: the other user's avatar and name, the last mail and its
 * time, and the unread count. A tap opens the thread through the fragment, a long press offers
 * to delete it.
 */
public class ChatAdapter extends AbstractGroupAdapter<MailThread> {

	private ChatFragment mChatFragment;

	public ChatAdapter(Activity activity, ChatFragment chatFragment,
			List<MailThread> data) {
		super(activity, data);
		mChatFragment = chatFragment;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_chat_thread, parent, false);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.chat_thread_avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.chat_thread_name);
			holder.content = (TextView) convertView
					.findViewById(R.id.chat_thread_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.chat_thread_time);
			holder.unread = (TextView) convertView
					.findViewById(R.id.chat_thread_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MailThread thread = data.get(position);
		holder.name.setTextSize(TextSizeHelper.getItemTitleSize(activity));
		holder.content.setTextSize(TextSizeHelper.getTipsSize(activity));
		holder.time.setTextSize(TextSizeHelper.getTipsSize(activity));

		holder.name.setText(thread.target != null ? thread.target.name : "");
		if (thread.lastMail != null) {
			holder.content.setText(thread.lastMail.content);
			holder.time.setText(Utils.toTimeString(thread.lastMail.published));
		} else {
			holder.content.setText("");
			holder.time.setText("");
		}
		if (thread.unread_count > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(String.valueOf(thread.unread_count));
		} else {
			holder.unread.setVisibility(View.GONE);
		}

		if (thread.target != null) {
			ImageUtils.displayAvatar(thread.target.avatar, holder.avatar);
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.showProfile(activity, thread.target);
				}
			});
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChatFragment.onItemClick(thread);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ChatMenuFragment menu = new ChatMenuFragment(mChatFragment,
						position, thread.target != null ? thread.target.name
								: "");
				menu.show(mChatFragment.getFragmentManager(), "chat_menu");
				return true;
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView content;
		TextView time;
		TextView unread;
	}
}
