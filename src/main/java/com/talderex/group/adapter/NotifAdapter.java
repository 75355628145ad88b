/*
 * Binds notification rows, each showing a message built from the notification's kind and a time
 * string, plus a mute button for one kind. Tapping mute asks for confirmation.
 * CancelNotificationTask then sends the topic id to the group API in the background and reports
 * the outcome in a toast. Title colour depends on whether the item is new and on the night-mode
 * setting.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.NativeNotification;
import com.talderex.group.model.Notification;
import com.talderex.group.utils.Utils;

import java.util.List;

public class NotifAdapter extends AbstractGroupAdapter {

	public NotifAdapter(Activity activity, List data) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each item in data is cast to NativeNotification without a check, so the list must hold
		// only that type. The holder keeps the three looked-up views with the recycled row.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.msg_item, null);

			holder.tvTopicTitle = (TextView) convertView.findViewById(R.id.topic_title);
			holder.imgMute = (RelativeLayout) convertView.findViewById(R.id.topic_mute);
			holder.tvDate = (TextView) convertView.findViewById(R.id.topic_date);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		refreshViewHolder((NativeNotification) data.get(position), holder);
		
		return convertView;
	}
	
	/**
	 * The row is cleared first; rows whose notification or id is null then return early and stay
	 * blank.
	 */
	private void refreshViewHolder(NativeNotification notif, ViewHolder holder) {
		holder.tvTopicTitle.setText("");
		holder.tvDate.setText("");
		holder.imgMute.setVisibility(View.GONE);
		final Notification notification = notif.notification;
		String id = null;
		if (notification != null) {
			id = notification.id;
		} else {
			return;
		}

		try {
			if (id != null) {
				// The kind codes pick the message format. Only "b" shows the mute button; it is
				// hidden for every other kind.
				if (notification.kind.equals("4")) {
					holder.imgMute.setVisibility(View.GONE);
					holder.tvTopicTitle.setText(Html.fromHtml(notification.comment.author.name + "在「" + notification.topic.title + "」中回复了你"));
				} else if (notification.kind.equals("b")) {
					holder.imgMute.setVisibility(View.VISIBLE);
					holder.tvTopicTitle.setText(Html.fromHtml("你发表的话题：「" + notification.topic.title + "」有了新回应"));
				} else if (notification.kind.equals("G")) {
					
					if ("accept".equals(notification.joinResult)) {
						holder.tvTopicTitle.setText(Html.fromHtml("关于加入「" + notification.group.name + "」的申请已经通过"));
					} else {
						holder.tvTopicTitle.setText(Html.fromHtml("关于加入「" + notification.group.name + "」的申请没有通过"));
					}
				} else if (notification.kind.equals("C")) {
					holder.tvTopicTitle.setText(Html.fromHtml("有" + notification.count + "个人关注了你"));
				}
				
				// These lines run for every kind that has an id, so an unrecognised kind still
				// gets a date and colour but an empty title.
				holder.tvTopicTitle.setLineSpacing(7, 1);
				holder.tvDate.setText(Utils.toTimeString(notif.time));
				
				// The mute action uses the topic id; it is shown only for kind "b", which has a topic.
				holder.imgMute.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.dont_alert).setMessage(R.string.dont_alert_dialog)
							.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									new CancelNotificationTask().execute(notification.topic.id);	
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {}
							}).show();						
					}
				});
				
		        boolean isNightPattern = Utils.getInt(activity, "refresh_night_pattern", 0) == 1;
		        
	        	// New items (isNew 1) use the main text colour and others the associate colour,
	        	// each in its night or day variant chosen by refresh_night_pattern.
	        	if (notif.isNew == 1) {
	        		holder.tvTopicTitle.setTextColor(
	        			isNightPattern ? activity.getResources().getColor(R.color.text_night) : activity.getResources().getColor(R.color.text_day));
	        	} else {
	        		holder.tvTopicTitle.setTextColor(
	        			isNightPattern ? activity.getResources().getColor(R.color.associate_text_night) : activity.getResources().getColor(R.color.associate_text_day));
	        	}
			}
		} catch (Exception e) {
			// An exception part way through, such as a missing author, topic or group, is printed
			// and leaves the row with whatever was already set.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the cancel request for one topic id off the UI thread. It yields 1 on success and -1
	 * on any exception, and toasts announce the start and the outcome.
	 */
	public class CancelNotificationTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, "正在处理...", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Integer doInBackground(String... arg0) {
			int result = -1;
			try {
				GroupApi api = new GroupApi(GroupApplication.getApi());
				api.cancelNotification(arg0[0]);
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}
	} 
	
	/**
	 * Caches the title, mute button and date views of one inflated row.
	 */
	static class ViewHolder {
		TextView tvTopicTitle;
		RelativeLayout imgMute;
		TextView tvDate;
	}
}
