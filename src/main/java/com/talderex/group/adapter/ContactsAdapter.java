package com.talderex.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.utils.ImageUtils;
import com.talderex.model.group.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts in titled sections (A-Z, #), each section a header row followed by its contacts. As a
 * SectionIndexer it feeds the IndexScroller of ContactsListView: getSections returns the same
 * Section objects each time, and their counts follow the section lists on every
 * notifyDataSetChanged. Sections without contacts are left out unless showIfEmpty is set.
 */
public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

	protected static final int TYPE_HEADER = 0;
	protected static final int TYPE_CONTACT = 1;

	/**
	 * One entry of the index bar: its title and how many contacts it holds.
	 */
	public static class Section {
		private String title;
		private int count;

		public Section(String title, int count) {
			this.title = title;
			this.count = count;
		}

		public String getTitle() {
			return title;
		}

		public int getCount() {
			return count;
		}
	}

	protected Context mContext;
	protected LayoutInflater mInflater;
	private List<List<Contact>> mSectionContacts;
	private Section[] mSections;
	private boolean mShowIfEmpty;
	private boolean mShowHeader;

	public ContactsAdapter(Context context, int sectionCount) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSectionContacts = new ArrayList<List<Contact>>(sectionCount);
		mSections = new Section[0];
	}

	/**
	 * The list is kept, not copied: contacts added to it later show after notifyDataSetChanged.
	 */
	public void addSection(String title, List<Contact> contacts) {
		mSectionContacts.add(contacts);
		Section[] sections = new Section[mSections.length + 1];
		System.arraycopy(mSections, 0, sections, 0, mSections.length);
		sections[mSections.length] = new Section(title, contacts.size());
		mSections = sections;
	}

	public void setShowIfEmpty(boolean showIfEmpty) {
		mShowIfEmpty = showIfEmpty;
	}

	public boolean getShowIfEmpty() {
		return mShowIfEmpty;
	}

	public void setShowHeader(boolean showHeader) {
		mShowHeader = showHeader;
	}

	@Override
	public void notifyDataSetChanged() {
		updateSectionCounts();
		super.notifyDataSetChanged();
	}

	private void updateSectionCounts() {
		for (int i = 0; i < mSections.length; i++) {
			mSections[i].count = mSectionContacts.get(i).size();
		}
	}

	private boolean isSectionShown(int section) {
		return mShowIfEmpty || mSectionContacts.get(section).size() > 0;
	}

	private int getHeaderCount(int section) {
		return mShowHeader && isSectionShown(section) ? 1 : 0;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < mSectionContacts.size(); i++) {
			count += getHeaderCount(i) + mSectionContacts.get(i).size();
		}
		return count;
	}

	/**
	 * The contact at position, or null for a section header.
	 */
	@Override
	public Object getItem(int position) {
		int start = 0;
		for (int i = 0; i < mSectionContacts.size(); i++) {
			int header = getHeaderCount(i);
			int end = start + header + mSectionContacts.get(i).size();
			if (position < end) {
				int offset = position - start - header;
				return offset < 0 ? null : mSectionContacts.get(i).get(offset);
			}
			start = end;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) == null ? TYPE_HEADER : TYPE_CONTACT;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_CONTACT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact = (Contact) getItem(position);
		if (contact == null) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_contacts_header,
						parent, false);
			}
			TextView title = (TextView) convertView
					.findViewById(R.id.contacts_header_title);
			title.setText(mSections[getSectionForPosition(position)].getTitle());
			return convertView;
		}
		return getContactView(contact, convertView, parent);
	}

	/**
	 * A contact row: avatar and name.
	 */
	protected View getContactView(Contact contact, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_contacts_contact,
					parent, false);
		}
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.contacts_contact_avatar);
		TextView name = (TextView) convertView
				.findViewById(R.id.contacts_contact_name);
		name.setText(contact.name);
		ImageUtils.displayAvatar(contact.avatar, avatar);
		return convertView;
	}

	@Override
	public Object[] getSections() {
		updateSectionCounts();
		return mSections;
	}

	/**
	 * The first row of the section: its header, or its first contact when headers are hidden.
	 */
	@Override
	public int getPositionForSection(int section) {
		int position = 0;
		for (int i = 0; i < section && i < mSectionContacts.size(); i++) {
			position += getHeaderCount(i) + mSectionContacts.get(i).size();
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < mSectionContacts.size(); i++) {
			start += getHeaderCount(i) + mSectionContacts.get(i).size();
			if (position < start) {
				return i;
			}
		}
		return mSectionContacts.size() - 1;
	}
}
