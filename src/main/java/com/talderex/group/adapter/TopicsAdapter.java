/*
 * Fills topic_item rows from a list of WrappedTopic passed in with the Activity, using
 * AbstractGroupAdapter's activity and data fields. getView reuses the ViewHolder stored in a
 * recycled row's tag, or inflates a row and caches its views. On every call it then reapplies text
 * sizes and binds the title, photo indicator, group name, date and reply count.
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

public class TopicsAdapter extends AbstractGroupAdapter<WrappedTopic> {

    public TopicsAdapter(final Activity activity, final List<WrappedTopic> data) {
        super(activity, data);
    }

    /**
     * These count, item and id overrides only delegate to AbstractGroupAdapter.
     */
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
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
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
        // Text sizes are reapplied on every bind, not only when a row is inflated, so rows
        // recycled after a size change also show the current sizes.
        setTextSize(holder);
        refreshViewHolder(data.get(position), holder);
        return convertView;
    }

    private void setTextSize(ViewHolder holder) {
        holder.tvTopicTitle
                .setTextSize(TextSizeHelper.getItemTitleSize(activity));
        holder.tvGroupName.setTextSize(TextSizeHelper.getTipsSize(activity));
        holder.tvDate.setTextSize(TextSizeHelper.getTipsSize(activity));
        holder.tvReply.setTextSize(TextSizeHelper.getTipsSize(activity));
    }

    private void refreshViewHolder(WrappedTopic topic, ViewHolder holder) {
        // The photo indicator is visible only when the topic has one or more photos. A null photo
        // list is treated as empty.
        if (topic.topic.photos != null && topic.topic.photos.size() > 0) {
            holder.img.setVisibility(View.VISIBLE);
        } else {
            holder.img.setVisibility(View.GONE);
        }
        holder.tvTopicTitle.setText(topic.topic.title);
        holder.tvTopicTitle.setLineSpacing(7, 1);
        holder.tvGroupName.setText(topic.wrappedGroupName);
        holder.tvDate.setText(topic.date);
        // The reply count is formatted through the comments_count string resource, taken from the
        // application context rather than the activity.
        holder.tvReply.setText(GroupApplication.getGroupApplication()
                .getString(R.string.comments_count,
                        topic.topic.commentsCount));
    }

    /**
     * Caches the five views of a topic row and is kept as the row's tag for reuse.
     */
    static class ViewHolder {
        ImageView img;
        TextView tvTopicTitle;
        TextView tvGroupName;
        TextView tvDate;
        TextView tvReply;
    }
}
