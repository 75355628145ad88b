/*
 * Shows one row per WrappedTopic with its title, preformatted date string, shortened author name
 * and comment count. A marker image appears only when the topic has photos. Text sizes come from
 * TextSizeHelper and are applied once, when a row is inflated, so a recycled row keeps the sizes
 * from its first inflation.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.utils.TextSizeHelper;

import java.util.List;

public class GroupTopicAdapter extends AbstractGroupAdapter<WrappedTopic> {

	public GroupTopicAdapter(Activity activity, List<WrappedTopic> data) {
		super(activity, data);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.group_topic_item, null);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.topic_title);
			holder.tvDate = (TextView) convertView.findViewById(R.id.topic_date);
			holder.tvFrom = (TextView) convertView.findViewById(R.id.from);
			holder.tvReply = (TextView) convertView.findViewById(R.id.topic_reply);
			holder.img = (ImageView) convertView.findViewById(R.id.has_img);
			setTextSize(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		refreshViewHolder(data.get(position), holder);
		return convertView;
	}

	private void setTextSize(ViewHolder holder){
		holder.tvTitle.setTextSize(TextSizeHelper.getItemTitleSize(activity));
		holder.tvFrom.setTextSize(TextSizeHelper.getTipsSize(activity));
		holder.tvDate.setTextSize(TextSizeHelper.getTipsSize(activity));
		holder.tvReply.setTextSize(TextSizeHelper.getTipsSize(activity));
		
	}
	
	private void refreshViewHolder(WrappedTopic wrappedTopic, ViewHolder holder) {
		// A null or empty photos list hides the marker with GONE, so it takes no space in the row.
		if(wrappedTopic.topic.photos!=null&&wrappedTopic.topic.photos.size()>0){
			holder.img.setVisibility(View.VISIBLE);
		}
		else{
			holder.img.setVisibility(View.GONE);
		}
		holder.tvTitle.setText(wrappedTopic.topic.title);
		// Adds 7 pixels of extra spacing between title lines, with the multiplier left at 1.
		holder.tvTitle.setLineSpacing(7, 1f);
		holder.tvDate.setText(wrappedTopic.date);
		//if the name more than 7 charactors,interception after seven charactors
		String userName=wrappedTopic.topic.author.name;
		if(userName.length()>7){
			// A name such as "abcdefghij" becomes "abcdefg"; names of seven characters or fewer
			// pass through unchanged.
			userName=userName.substring(0,7);
		}
		holder.tvFrom.setText(userName);
		// The count is formatted into the comments_count string resource through the application
		// context, not the activity.
		holder.tvReply.setText(GroupApplication.getGroupApplication()
				.getString(R.string.comments_count,
						wrappedTopic.topic.commentsCount));
	}

	private class ViewHolder {
		TextView tvTitle, tvDate, tvFrom, tvReply;
		ImageView img;
	}
}
