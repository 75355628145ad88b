/*
 * Shows a mail conversation grouped by day. updateSection buckets mails into Sections keyed by the
 * first ten characters of their published string. Each section becomes one date header row
 * followed by its mails, and ensureUpdateIndex turns a flat position into a section index (mIndex)
 * and an offset within it (mOffset, -1 for the header). getItem, getItemViewType and getView all
 * call it, and getView then reads the values that its own getItemViewType call left behind. Rows
 * are built as date headers, system mails, received mails or sent mails; sent mails show send
 * progress or a resend control.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.app.BrowserActivity;
import com.talderex.group.app.MailActivity;
import com.talderex.group.fragment.MailMenuDialogFragment;
import com.talderex.group.utils.MyLinkfy;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Mail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class MailAdapter extends AbstractGroupAdapter<Mail> {
	/**
	 * These codes also serve as view types; a date header gets -1 instead.
	 */
	private static final int MAIL_TYPE_SENT = 0;
	private static final int MAIL_TYPE_RECEIVE = 1;
	private static final int MAIL_TYPE_SYSTEM = 2;
	private String mCurrentUserId;
	/**
	 * Set by a system-mail click, a link click and a long press. The link handler skips opening
	 * when it is already set, so a long press just before does not also open the link, and it
	 * always clears the flag afterwards.
	 */
	private boolean mLongClick;
	private ResendInterface mResendInterface;

	private class ViewHolder {
		TextView content;
		ImageView avatar;
		ProgressBar progressBar;
		TextView status;
	}

	/**
	 * One day's mails in input order; time holds the ten-character day key.
	 */
	private class Section {
		private String time;
		private List<Mail> mails = new ArrayList<Mail>();

		public Section() {
			super();
		}

		public String getTime() {
			return time;
		}

		public List<Mail> getMails() {
			return mails;
		}
	}

	private List<Section> mSections;

	public interface ResendInterface {
		void onResendMail(String id);
	}

	public MailAdapter(Activity activity, String currentUserId,
			List<Mail> mMails) {
		super(activity, mMails);
		mCurrentUserId = currentUserId;
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageForEmptyUri(R.drawable.user_avatar)
				.showStubImage(R.drawable.user_avatar).delayBeforeLoading(0)
				.resetViewBeforeLoading(true).build();
		updateSection(mMails);
	}

	@Override
	public int getCount() {
		int count = 0;
		// Each section adds one row for its header: sections of 3 and 1 mails give 2 + 4 = 6 rows.
		for (Section section : mSections) {
			count++;
			count += section.mails.size();
		}
		return count;
	}

	public void setResendInterface(ResendInterface operatorInterface) {
		mResendInterface = operatorInterface;
	}

	@Override
	public Object getItem(int position) {
		ensureUpdateIndex(position);
		// A header position has offset -1 and yields null instead of a mail.
		return mOffset < 0 ? null : mSections.get(mIndex).getMails()
				.get(mOffset);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Counts only the system, received and sent types; headers use -1.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		ensureUpdateIndex(position);
		// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle header views,
		// and they reach getView with a null convertView.
		if (mOffset < 0)
			return -1;
		Mail mail = mSections.get(mIndex).getMails().get(mOffset);
		// type 1 marks a system mail whatever its participants. Otherwise a mail addressed to the
		// current user counts as received, and any other mail as sent.
		if (mail.type == 1)
			return MAIL_TYPE_SYSTEM;
		return TextUtils.equals(mail.receiverId, mCurrentUserId) ? MAIL_TYPE_RECEIVE
				: MAIL_TYPE_SENT;
	}

	private DisplayImageOptions options;

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Besides picking the layout, this call refreshes mIndex and mOffset for this position,
		// and every branch below reads them; it must run first.
		int type = getItemViewType(position);
		if (convertView == null) {
			if (type == -1) {
				// date header
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.ll_mail_item, parent, false);
				TextView tv = (TextView) convertView
						.findViewById(R.id.tv_mail_date);
				convertView.setTag(tv);
			} else if (type == MAIL_TYPE_SYSTEM) {

				convertView = LayoutInflater.from(activity).inflate(
						R.layout.item_system_mail_box, parent, false);
				LinearLayout linearLayout = (LinearLayout) convertView
						.findViewById(R.id.system_mail_layout);
				convertView.setTag(linearLayout);
			} else {
				ViewHolder holder = new ViewHolder();
				// Only the sent layout has a progress bar and status view.
				if (type == MAIL_TYPE_RECEIVE) {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.ll_receive_mail_box, parent, false);
				} else {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.rl_send_mail_box, parent, false);
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.sending);
					holder.status = (TextView) convertView
							.findViewById(R.id.tv_mail_send_status);
				}
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				holder.content = (TextView) convertView
						.findViewById(R.id.tv_mail_content);
				// Text size is applied only at inflation, so a recycled view keeps the size it was
				// created with.
				holder.content
						.setTextSize(TextSizeHelper.getItemContentSize((activity)));
				convertView.setTag(holder);
			}
		}

		if (convertView != null) {
			// show time
			if (type == -1) {
				TextView tv = (TextView) convertView.getTag();
				// The header shows its section's day key.
				tv.setText(mSections.get(mIndex).getTime());
			} else if (type == MAIL_TYPE_SYSTEM) {
				LinearLayout linearLayout = (LinearLayout) convertView.getTag();
				final Mail mail = mSections.get(mIndex).getMails()
						.get(mOffset);
				linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != activity) {
							// If the named package is installed, a VIEW intent opens a
							// custom-scheme URI built from the mail's receiverId; otherwise
							// BrowserActivity opens a fixed web page.
							if (Utils.appIsInstall(activity,
									"com.talderex.frodo")) {
								String uri = "douban://talderex.com/user/"
										+ mail.receiverId + "/chat";
								Intent launchIntent = new Intent();
								launchIntent
										.setAction("android.intent.action.VIEW");
								Uri contentUrl = Uri.parse(uri);
								launchIntent.setData(contentUrl);
								activity.startActivity(launchIntent);
							} else {
								String uri = "http://www.talderex.com/doubanapp/frodo";
								Intent launchIntent = new Intent(activity,
										BrowserActivity.class);
								launchIntent.putExtra("url", uri);
								activity.startActivity(launchIntent);
							}
							mLongClick = true;
						}
					}
				});
			} else {
				// show content
				final ViewHolder holder = (ViewHolder) convertView.getTag();
				final Mail mail = mSections.get(mIndex).getMails()
						.get(mOffset);
				// Only sent rows have status and progress views, so these are null for received
				// rows and this check skips them.
				if (null != holder.status && null != holder.progressBar) {
					holder.status.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					// sendStatus 0 hides both views, 1 shows only the progress bar, and any other
					// value shows the status view as a tap target that passes mail.id to the
					// resend interface.
					if (0 == mail.sendStatus) {
						holder.status.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
					} else if (1 == mail.sendStatus) {
						holder.status.setVisibility(View.GONE);
					} else {
						holder.progressBar.setVisibility(View.GONE);
						holder.status
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (null != mResendInterface) {
											mResendInterface
													.onResendMail(mail.id);
										}
									}
								});
					}
				}
				if (mail.content != null) {
					StringBuilder builder = new StringBuilder();
					// The time is appended after four spaces, taken from index 11 up to the last
					// three characters. For a published value shaped "yyyy-MM-dd HH:mm:ss" this
					// gives "HH:mm", and published must be at least 14 characters long.
					builder.append(mail.content).append("    ")
							.append(mail.published.substring(11, mail.published
									.length() - 3));
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							builder.toString());
					MyLinkfy.addLinks(ssb, new MyLinkfy.ClickSpan() {

						@Override
						public void onClickSpan(String url) {
							if (!mLongClick) {
								if (null != activity) {
									Intent intent = new Intent(activity,
											BrowserActivity.class);
									intent.putExtra("url",
											url);
									activity.startActivity(intent);
									mLongClick = true;
								}
							}
							mLongClick = false;
						}
					});

					TextAppearanceSpan mstyle = new TextAppearanceSpan(
							activity, R.style.mail_time_status);
					// Styles the final five characters, which cover the whole appended time only
					// when that time is exactly five characters long.
					ssb.setSpan(mstyle, builder.length() - 5, builder.length(),
							SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.content.setText(ssb);
					holder.content.setLinksClickable(true);
					MyLinkfy.addLinkMovementMethod(holder.content);
					holder.content
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									mLongClick = true;
									// The menu is offered only when sendStatus is not 1. The casts
									// require the adapter's activity to be a MailActivity.
									if (null != activity && mail.sendStatus != 1) {
										MailMenuDialogFragment calFragment = new MailMenuDialogFragment(
												(MailActivity) activity,
												position, mail.content);
										calFragment.show(
												((MailActivity) activity)
														.getSupportFragmentManager(),
												"operate_menu");
									}
									return true;
								}
							});
				}
				// Mails without a sender skip avatar binding entirely.
				if (mail.sender != null) {
					final String iconUrl = mail.sender.avatar;
					holder.avatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (activity != null) {
								UIUtils.showProfile(activity, mail.sender);
							}
						}
					});
					ImageLoader.getInstance().displayImage(iconUrl,
							holder.avatar, options, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									// When the avatar finishes loading, the displayed bitmap is
									// replaced with a rounded-corner copy.
									Bitmap bm = Utils.getRoundedCornerBitmap(loadedImage);
									holder.avatar.setImageBitmap(bm);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			}
		}
		return convertView;
	}

	private int mOffset;
	private int mIndex;

	/**
	 * Each section spans one header plus its mails. With sections of 3 and 1 mails, section 0
	 * covers positions 0–3 and section 1 covers 4–5; position 4 gives mIndex 1 and mOffset -1 (its
	 * header), and position 5 gives offset 0. A position past the end leaves both values at 0.
	 */
	private void ensureUpdateIndex(int position) {
		mIndex = 0;
		mOffset = 0;
		int length = mSections.size();
		int start = 0;
		for (int index = 0; index < length; index++) {
			int end = start + mSections.get(index).mails.size() + 1;
			if (position >= start && position < end) {
				mIndex = index;
				mOffset = position - start - 1;
				break;
			}
			start = end;
		}
	}

	/**
	 * Rebuilds all sections from scratch. Mails are grouped by exact match on the first ten
	 * characters of published, sections are ordered by first appearance, and each mail keeps its
	 * input order within its section, even when same-day mails are not adjacent. It does not call
	 * notifyDataSetChanged.
	 */
	public void updateSection(List<Mail> mails) {
		if (null == mSections)
			mSections = new ArrayList<Section>();
		mSections.clear();
		for (Mail mail : mails) {
			String time = mail.published.substring(0, 10);
			int index = 0;
			for (Section section : mSections) {
				if (time.equals(section.time)) {
					section.getMails().add(mail);
					break;
				}
				index++;
			}

			// index reaches the list size only when the loop found no matching section, since the
			// break stops it earlier.
			if (index == mSections.size()) {
				Section section = new Section();
				section.time = time;
				section.getMails().add(mail);
				mSections.add(section);
			}
		}
	}
}
