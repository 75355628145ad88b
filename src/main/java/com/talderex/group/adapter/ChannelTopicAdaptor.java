package com.talderex.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.ChannelCommendTopic;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.support.PullToRefresh.ListBaseAdapter;
import com.talderex.group.utils.TextSizeHelper;

/**
 * Topics recommended in a channel, drawn with the topic_item rows of TopicListAdapter: title,
 * group name, date, comment count and an icon when the topic has photos.
 */
public class ChannelTopicAdaptor extends ListBaseAdapter<ChannelCommendTopic> {

	public ChannelTopicAdaptor(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topic_item, null);
			holder.tvTopicTitle = (TextView) convertView
					.findViewById(R.id.topic_title);
			holder.img = (ImageView) convertView.findViewById(R.id.has_img);
			holder.tvGroupName = (TextView) convertView
					.findViewById(R.id.group_name);
			holder.tvDate = (TextView) convertView.findViewById(R.id.topic_date);
			holder.tvReply = (TextView) convertView
					.findViewById(R.id.topic_reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setTextSize(holder);
		refreshViewHolder(mData.get(position), holder);
		return convertView;
	}

	private void setTextSize(ViewHolder holder) {
		holder.tvTopicTitle
				.setTextSize(TextSizeHelper.getItemTitleSize(mContext));
		holder.tvGroupName.setTextSize(TextSizeHelper.getTipsSize(mContext));
		holder.tvDate.setTextSize(TextSizeHelper.getTipsSize(mContext));
		holder.tvReply.setTextSize(TextSizeHelper.getTipsSize(mContext));
	}

	private void refreshViewHolder(ChannelCommendTopic channelTopic,
			ViewHolder holder) {
		// WrappedTopic gives the shortened group name and the display date.
		WrappedTopic topic = new WrappedTopic(channelTopic.topic);
		if (topic.topic.photos != null && topic.topic.photos.size() > 0) {
			holder.img.setVisibility(View.VISIBLE);
		} else {
			holder.img.setVisibility(View.GONE);
		}
		holder.tvTopicTitle.setText(topic.topic.title);
		holder.tvTopicTitle.setLineSpacing(7, 1);
		holder.tvGroupName.setText(topic.wrappedGroupName);
		holder.tvDate.setText(topic.date);
		holder.tvReply.setText(GroupApplication.getGroupApplication()
				.getString(R.string.comments_count,
						topic.topic.commentsCount));
	}

	static class ViewHolder {
		ImageView img;
		TextView tvTopicTitle;
		TextView tvGroupName;
		TextView tvDate;
		TextView tvReply;
	}
}
