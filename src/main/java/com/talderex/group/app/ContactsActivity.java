/*
 * Shows the signed-in user's mail contacts as an alphabetical, sectioned list with a search box in
 * a list header, and opens a new mail to the contact that is tapped. onCreate builds 27 empty
 * letter sections and hands them to the adapter, then starts InitTask, which loads contacts from
 * the local database or the network off the main thread. Its onPostExecute files each contact into
 * a section by the first letter of its pinyin initials. Typing in the search box drives
 * ContactsSearch, which fills mResultContacts from those sections and switches the adapter and
 * list between sectioned and flat search-result modes.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SearchViewCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.MailThreadApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.SelectContactAdapter;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.view.ContactsListView;
import com.talderex.group.view.SearchBox;
import com.talderex.model.Session;
import com.talderex.model.group.Contact;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import natalya.log.NLog;

public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private static final String TAG = "ContactsActivity";
    /**
     * Section titles in display order; their positions must match updatePairList, which maps 'A'
     * to index 0 through 'Z' to 25 and sends everything else to the last entry, "#" at index 26.
     */
    private static final String HEADERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    /**
     * Current search hits; it is handed to the adapter, and it is replaced by a new list when a
     * longer query narrows the previous hits.
     */
    private List<Contact> mResultContacts;
    /**
     * One (title, contacts) pair per HEADERS character, in the same order; the contact lists start
     * empty and are only appended to by updatePairList.
     */
    private List<Pair<String, List<Contact>>> mPairList;
    private SelectContactAdapter mAdapter;
    private MailThreadApi mThreadApi;
    private GroupDB mGroupDB;
    private String mUserID;
    private ContactsListView mContactsListView;
    private ContactsSearch mContactsSearch;
    /**
     * True while the query is non-empty; it decides whether the adapter shows headers and whether
     * the network-search footer is attached.
     */
    private boolean mIsInSearchMode;
    /**
     * Last query as typed, before upper-casing; the footer passes it to the network search, and
     * its length tells a narrowing edit from a fresh one.
     */
    private String mQueryText;
    /**
     * Footer that hands the current query to the network contact search; it is attached only while
     * in search mode.
     */
    private View mFooterView;
    private InitTask mInitTask;
    private SearchBox mSearchBox;
    private ImageButton mContactsRemoveContent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.act_contacts);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.select_contacts);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.ll_contact_search_network_item, null);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactsActivity.this,SearchContactActivity.class);
                intent.putExtra("query", mQueryText);
                startActivity(intent);
            }
        });
        mUserID = String.valueOf(Session.get(GroupApplication.getGroupApplication()).userId);
        mThreadApi = GroupApplication.getMailThreadApi();
        mGroupDB = GroupApplication.getGroupApplication().getDB();
        mContactsSearch = new ContactsSearch();
        mContactsListView = (ContactsListView) findViewById(R.id.listview_contacts);
        // Image loading pauses during scrolls and flings so thumbnails do not stall the
        // fast-scrolling list.
        mContactsListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mResultContacts  = new ArrayList<Contact>();
        // The sections must exist before initListView, which registers each pair with the adapter.
        initPairList();
        initListView();
        // mInitTask is always null at this point in a fresh onCreate, so the cancel only matters
        // if onCreate runs again on the same instance.
        if (mInitTask != null) {
            mInitTask.cancel(true);
        }
        mInitTask = new InitTask();
        mInitTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobileStat.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobileStat.onPause(this);
        MobclickAgent.onPause(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mInitTask != null) {
            mInitTask.cancel(true);
            mInitTask = null;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // List positions include the search-box header, so the header count is subtracted to get
        // the adapter index; only a non-null item opens the mail screen.
        Contact contact = (Contact)mAdapter.getItem(position - mContactsListView.getHeaderViewsCount());
        if (contact != null) {
            NLog.d(TAG, "id:"+contact.id +", name:"+contact.name);
            // 统计
            StatUtils.chooseContact(this);
            Intent intent = new Intent(this,MailActivity.class);
            intent.putExtra("target_user", contact);
            intent.putExtra("create_mail", true);
            intent.putExtra("from_contacts_activity", true);
            startActivity(intent);
        }
    }
    
    private List<Contact> getContactFromWeb() {
        List<Contact> items = null;
        if (mThreadApi != null) {
            try {
                // Contacts are sorted case-insensitively by full pinyin so each section fills in
                // alphabetical order, since updatePairList keeps the incoming order. On an IO, API
                // or JSON error the failure is reported and null is returned, which InitTask
                // treats as no result.
                items = mThreadApi.getThreadsContactList(2);
                Collections.sort(items,new Comparator<Contact>() {
                    
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        return lhs.pinyinAll.compareToIgnoreCase(rhs.pinyinAll);
                    }
                });
            } catch (IOException e) {
                ErrorHandler.handleException(ContactsActivity.this, e);
            } catch (ApiError e) {
                ErrorHandler.handleException(ContactsActivity.this, e);
            } catch (JsonSyntaxException e) {
                ErrorHandler.handleException(ContactsActivity.this, e);
            }
        }
        return items;
    }
    
    /**
     * Upper-cases each contact's pinyin fields in place, which the search relies on because
     * queries are upper-cased too, then appends the contact to its letter section. Contacts whose
     * pinyinSimple is null are left out of every section; a null list adds nothing.
     */
    private void updatePairList(List<Contact> contacts) {
        long time = System.currentTimeMillis();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact.pinyinSimple != null) {
                    contact.pinyinAll = contact.pinyinAll.toUpperCase(Locale.ENGLISH);
                    contact.pinyinSimple = contact.pinyinSimple.toUpperCase(Locale.ENGLISH);
                    char c = contact.pinyinSimple.charAt(0);
                    // letters go to their own section, everything else to the trailing "#" section
                    if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(String.valueOf(c))) {
                        // For example pinyinSimple "ZS" gives c = 'Z' and index 25, the "Z"
                        // section; a digit or symbol start goes to "#".
                        int index = c - 'A';
                        mPairList.get(index).second.add(contact);
                    } else {
                        mPairList.get(mPairList.size()-1).second.add(contact);
                    }
                }
            }
            NLog.d(TAG, "updatePairList "+(System.currentTimeMillis() - time));
        }
    }
    
    /**
     * Runs once per instance: a second call keeps the existing sections and their contacts.
     */
    private void initPairList() {
        if (mPairList == null) {
            mPairList = new ArrayList<Pair<String,List<Contact>>>();
            for (int i=0; i<HEADERS.length(); i++) {
                mPairList.add(new Pair<String, List<Contact>>
                    (String.valueOf(HEADERS.charAt(i)),new ArrayList<Contact>()));
            }
        }
    }
    
    private void initListView() {
        View headerView = getLayoutInflater().inflate(R.layout.ll_contacts_search, null);
        mSearchBox = (SearchBox)headerView.findViewById(R.id.contacts_search);
        mContactsRemoveContent = (ImageButton)headerView.findViewById(R.id.contacts_remove_content);
        mSearchBox.setQueryChangeListener(mContactsSearch);
        mSearchBox.setRemoveContentButton(mContactsRemoveContent);
        // The adapter is sized for one section per HEADERS character and starts in sectioned mode
        // with headers shown and empty sections hidden.
        mAdapter = new SelectContactAdapter(this,HEADERS.length());
        mAdapter.setInSearchMode(false);
        mAdapter.setResultContacts(mResultContacts);
        mAdapter.setShowIfEmpty(false);
        mAdapter.setShowHeader(true);
        // The same list objects that updatePairList later fills are passed to addSection, and
        // notifyDataSetChanged follows each fill.
        for (Pair<String, List<Contact>> pair : mPairList) {
            mAdapter.addSection(pair.first, pair.second);
        }
        // The search box is added as a list header once; onItemClick depends on this header count.
        if (mContactsListView.getHeaderViewsCount() == 0) {
            mContactsListView.addHeaderView(headerView);
        }
        mContactsListView.canFastScrollToHeaderView(true, getResources().getString(R.string.search_contacts_quick_scrollbar));
        mContactsListView.showScrollBar(false);
        mContactsListView.setAdapter(mAdapter);
        mContactsListView.setOnItemClickListener(this);
    }
    
    /**
     * A one-letter query matches the upper-cased initials or the raw display name; full pinyin is
     * not checked.
     */
    private void searchOneLetter(String queryText,List<Contact> src,List<Contact> dest) {
        for (Contact contact : src) {
            if (contact.pinyinSimple.contains(queryText) || contact.name.contains(queryText)) {
                dest.add(contact);
            }
        }
    }
    
    /**
     * Longer queries also match anywhere in the full pinyin, so "ZHANG" can hit a contact whose
     * initials are only "ZS".
     */
    private void searchMoreLetter(String queryText,List<Contact> src,List<Contact> dest) {
        for (Contact contact : src) {
            if (contact.pinyinSimple.contains(queryText) || contact.pinyinAll.contains(queryText) || 
                    contact.name.contains(queryText)){
                dest.add(contact);
            }
        }
    }
    
    /**
     * Loads contacts on a background thread and fills the sections on the main thread.
     */
    private class InitTask extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(Void... params) {
            List<Contact> contacts = null;
            NLog.d(TAG, "needUpdateContacts:"+GroupApplication.getNeedUpdateContacts());
            // When the app-wide refresh flag is set, the network is tried first; a non-empty
            // result replaces the stored contacts, otherwise the stored ones are shown. The flag
            // is cleared in both cases, so a failed fetch is not retried on the next open.
            if (GroupApplication.getNeedUpdateContacts()) {
                contacts = getContactFromWeb();
                if (contacts != null && contacts.size() > 0) {
                    mGroupDB.saveContacts(mUserID,contacts);
                } else {
                    contacts = mGroupDB.getContacts(mUserID);
                }
                GroupApplication.setNeedUpdateContacts(false);
            } else {
                // Without the flag the database is used, and the network is asked only when
                // nothing is stored for this user.
                contacts = mGroupDB.getContacts(mUserID);
                if (contacts.size() == 0) {
                    contacts = getContactFromWeb();
                    if (contacts != null && contacts.size() > 0) {
                        mGroupDB.saveContacts(mUserID,contacts);
                    }
                }
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            updatePairList(result);
            // The fast-scroll bar is shown only when at least one contact landed in a section.
            int count = 0;
            for (Pair<String, List<Contact>> pair : mPairList) {
                count += pair.second.size();
            }
            if (count >0) {
                mContactsListView.showScrollBar(true);
            }
            mAdapter.notifyDataSetChanged();
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    private class ContactsSearch extends SearchViewCompat.OnQueryTextListenerCompat {
        public ContactsSearch() {
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            boolean consumed = false;
            if (newText != null) {
                String newUpperText = newText.toUpperCase(Locale.ENGLISH);
                // An empty query leaves search mode and drops all hits, so the full sectioned list
                // comes back.
                if (newUpperText.length() == 0) {
                    mResultContacts.clear();
                    mIsInSearchMode = false;
                } else if (newUpperText.length() == 1) {
                    mResultContacts.clear();
                    for (Pair<String, List<Contact>> pair : mPairList) {
                        searchOneLetter(newUpperText,pair.second,mResultContacts);
                    }
                    mIsInSearchMode = true;
                } else {
                    // When a query of two or more letters only grew, for example from "ZH" to
                    // "ZHA", only the previous hits are filtered; any other query, such as after a
                    // deletion, rescans all sections.
                    if (mQueryText != null && mQueryText.length() > 1
                            && mQueryText.length() < newUpperText.length()) {
                        List<Contact> tempList = new ArrayList<Contact>();
                        searchMoreLetter(newUpperText,mResultContacts,tempList);
                        mResultContacts = tempList;
                    } else {
                        mResultContacts.clear();
                        for (Pair<String, List<Contact>> pair : mPairList) {
                            searchMoreLetter(newUpperText,pair.second,mResultContacts);
                        }
                    }
                    mIsInSearchMode = true;
                }
                mQueryText = newText;
                mAdapter.setResultContacts(mResultContacts);
                // Section headers are hidden while results are shown as a flat list.
                mAdapter.setShowHeader(!mIsInSearchMode);
                mAdapter.setInSearchMode(mIsInSearchMode);
                if (mIsInSearchMode) {
                    // The footer count check keeps the footer from being added twice across
                    // keystrokes.
                    if (mContactsListView.getFooterViewsCount() == 0) {
                        mContactsListView.addFooterView(mFooterView);
                    }
                    mContactsListView.showScrollBar(false);
                } else {
                    // Back in list mode the scroll bar follows whether any section holds contacts,
                    // and the footer is removed.
                    int count = 0;
                    for (Pair<String, List<Contact>> pair : mPairList) {
                        count += pair.second.size();
                    }
                    if (count >0) {
                        mContactsListView.showScrollBar(true);
                    } else {
                        mContactsListView.showScrollBar(false);
                    }
                    mContactsListView.removeFooterView(mFooterView);
                }
                mAdapter.notifyDataSetChanged();
                consumed = true;
            }
            return consumed;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    }
}
