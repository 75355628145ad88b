/*
 * Shows the saved accounts so the user can switch to another account, add one or log out, and
 * offers a multi-select action mode with a delete action. Rows are loaded from the local database
 * through GroupDB using the current session's user id and are kept in the inherited data list,
 * which MyAdapter renders. In normal mode each row shows a radio-style icon marking the current
 * user. Tapping a different user switches to that account and closes the activity. While an action
 * mode is running, taps toggle entries in MyAdapter.checkStates, which holds check state by data
 * index; that state drives row backgrounds and the action-mode title and is cleared when the mode
 * ends.
 */
package com.talderex.group.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.R;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountFragment extends DoubanGroupFragment<User> {

	private final String TAG = "AccountFragment";
	private MyAdapter adapter;
	/**
	 * True only while the delete action mode is running; getView reads it to choose between check
	 * boxes and radio icons.
	 */
	private boolean isInActionMode = false;
	private ActionMode actionMode;
	/**
	 * Night theme flag, read once in onCreate from the refresh_night_pattern setting (1 means
	 * night); it picks night or day drawables and colors.
	 */
	private boolean night;
	private GroupDB db;

	private Button mBtnAddAccount;
	private View mFooterView;

	final int MENU_EDIT = Menu.FIRST;
	final int MENU_LOGOUT = Menu.FIRST + 1;
	final int MENU_ADD = Menu.FIRST + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.v(TAG, "onCreateFragment");

		night = Utils.getInt(getActivity(), "refresh_night_pattern", 0) == 1;

		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_actbar_logo);

		adapter = new MyAdapter();
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
		db = app.getDB();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.view_refreshable_listview, container,
				false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.manage_account);
		// The footer holds an add-account button and is attached below the list, so it is always
		// the last row.
		mFooterView = inflater.inflate(R.layout.footer_account_management,
				null);
		mBtnAddAccount = (Button) mFooterView.findViewById(R.id.btn_add_account);
		mBtnAddAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				app.getAccountController().addNewAccount(getActivity());						
			}
		});

		actualListView = (ListView) view.findViewById(R.id.pull_to_refresh_listview0);
		actualListView.setDivider(null);
		actualListView.setVisibility(View.VISIBLE);
		actualListView.setBackgroundColor(this.color);
		actualListView.addFooterView(mFooterView);

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The index is converted to a data index by subtracting header rows; negative
				// values mean a header was tapped.
				int index = position - actualListView.getHeaderViewsCount();
				if (index >= 0) {
					if (actionMode == null) {// select user to login
						final User u = data.get(index);

						// Tapping the account that is already current, or tapping while no session
						// exists, does nothing.
						if (Session.get(app) != null
								&& Session.get(app).userId != Long
										.parseLong(u.id)) {// not current user
							try{
							    app.getAccountController().switchUser(u);
							    getActivity().finish();
							}catch(Exception ex){
								Toast.makeText(getActivity(), R.string.error_wrong_local_token, Toast.LENGTH_SHORT).show();
								ex.printStackTrace();
							}
						}
					} else {
						doCheck(parent, index, position);
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actualListView.setAdapter(adapter);

		// Users are loaded only when the list is still empty, so returning to an existing fragment
		// does not load them a second time.
		if (data.size() == 0) {
			try {
				// If there is no session, the call on the result of Session.get throws; like any
				// other failure here it is caught and printed, and the list stays empty.
				ArrayList<User> users = db.getUsers(String.valueOf(Session
						.get(app).userId));
				if (users.size() > 0) {
					data.clear();
					data.addAll(users);
					adapter.notifyDataSetChanged();
					// emptyView may be null, so it is checked before it is hidden.
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					showEmptyViewMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		menu.add(0, MENU_EDIT, 0, getString(R.string.edit)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_ADD, 0, getString(R.string.add_account)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_LOGOUT, 0, getString(R.string.logout_current)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			getActionModeInstance();
			break;
		case MENU_LOGOUT:
			app.getAccountController().currentAccountLogout();
			// After logging out, the activity is closed so the screen behind it can react to the
			// changed account.
			getActivity().finish();
			break;
		case MENU_ADD:
			app.getAccountController().addNewAccount(getActivity());
			break;
		}
		// Handled items still fall through to the superclass, so its return value is what the
		// menu system receives.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the accounts; in action mode each row shows a check box and
	 * checkStates keeps which positions are checked.
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Keys are data indices, not ListView positions; a missing key means unchecked.
		 */
		public HashMap<Integer, Boolean> checkStates;

		public MyAdapter() {
			checkStates = new HashMap<Integer, Boolean>();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Row views are recycled, so every field is set again below, and check state comes
			// from checkStates rather than from the reused view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.account_manage, null);
			}
			final TextView tvAccount = (TextView) convertView
					.findViewById(R.id.tvAccount);
			final ImageView imgCurrentUser = (ImageView) convertView
					.findViewById(R.id.img_current_user);
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
			final View convert = convertView;
			final User u = data.get(position);
			tvAccount.setText(u.name);

			if (isInActionMode) {
				imgCurrentUser.setVisibility(View.GONE);
				cb.setVisibility(View.VISIBLE);
			} else {
				imgCurrentUser.setVisibility(View.VISIBLE);
				// The row whose user id equals the current session's userId gets the selected
				// radio drawable; this requires a current session.
				if (u.id.equals(String.valueOf(Session.get(app).userId))) {
					
					imgCurrentUser
							.setImageResource(night ? R.drawable.radio_select_night
									: R.drawable.radio_select);
				} else {
					imgCurrentUser
							.setImageResource(night ? R.drawable.radio_night
									: R.drawable.radio);
				}
				cb.setVisibility(View.GONE);
			}

			refreshView(position, cb, convert);
			return convertView;
		}

		private void refreshView(final int pos, final CheckBox cb, final View convert) {
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the stored state, treating a missing key as unchecked: the first
					// click stores true, the next false, the next true again.
					if (checkStates.containsKey(pos)) {
						cb.setChecked(!checkStates.get(pos));
						checkStates.put(pos, checkStates.get(pos) ? false
								: true);
					} else {
						cb.setChecked(true);
						checkStates.put(pos, true);
					}
					// The selected background color marks checked rows, while unchecked rows go
					// back to the normal list selector drawable.
					if (cb.isChecked()) {
						convert.setBackgroundColor(getResources().getColor(
								night ? R.color.list_item_select_bg_night
										: R.color.list_item_select_bg_color));
					} else {
						convert.setBackgroundDrawable(getResources()
								.getDrawable(
										night ? R.drawable.list_selector_background_night
												: R.drawable.list_selector_background));
					}

					setModeTitle();
				}
			});
			// Restores this position's saved state onto a possibly recycled check box so it does
			// not keep the checked look of an earlier row.
			cb.setChecked(checkStates.containsKey(pos) ? checkStates.get(pos)
					: false);
			if (cb.isChecked()) {
				convert.setBackgroundColor(getResources().getColor(
						night ? R.color.list_item_select_bg_night
								: R.color.list_item_select_bg_color));
			} else {
				convert.setBackgroundDrawable(getResources().getDrawable(
						night ? R.drawable.list_selector_background_night
								: R.drawable.list_selector_background));
			}

		}
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean night = Utils.getInt(getActivity(), "refresh_night_pattern",
					0) == 1;

			// Adds a single delete item whose icon follows the current night setting, read again
			// here from settings.
			menu.add(Menu.NONE, MENU_DELETE, 0, R.string.delete).setIcon(
					night ? R.drawable.ic_actbar_delete_night
							: R.drawable.ic_actbar_delete);
			// Returning true lets the action mode start.
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu never changes after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case MENU_DELETE:
				ArrayList<User> tmp = getDeleteList();
				// This only runs when at least one row is checked. It deletes the checked
				// accounts, logging out the current one if it is checked, clears the checks,
				// reloads the list from the database and closes the activity.
				if (tmp.size() > 0) {
					long currentId = app.getAccountController().initCurrentUserId();
					boolean current = false;
					for (User user : tmp) {
						long id = Long.parseLong(user.id);
						if (id == currentId) {
							current = true;
						} else {
							app.getAccountController().deleteUser(id);
						}
					}
					if (current) {
						app.getAccountController().currentAccountLogout();
					}
					adapter.checkStates.clear();
					notifyAdapter();
					getActivity().finish();
				}
				break;
			default:
				break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode resets the checks and flag and redraws the rows with radio icons.
			// Nulling actionMode lets the next getActionModeInstance start a new mode.
			adapter.checkStates.clear();
			isInActionMode = false;
			adapter.notifyDataSetChanged();
			AccountFragment.this.actionMode = null;
		}

	};

	private final int MENU_DELETE = 2;

	/**
	 * Starts the action mode only if none is running, then redraws so every row swaps its radio
	 * icon for a check box.
	 */
	private void getActionModeInstance() {
		if (actionMode == null) {
			actionMode = ((SherlockFragmentActivity) getActivity())
					.startActionMode(actionModeCallback);
			isInActionMode = true;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * position is the data index used as the checkStates key, and pos is the ListView position
	 * used to find the tapped child view.
	 */
	private void doCheck(AdapterView adapterView, int position, int pos) {

		getActionModeInstance();

		boolean state;
		HashMap<Integer, Boolean> checkStates = adapter.checkStates;

		// Missing or false becomes true, and true becomes false.
		if (checkStates.containsKey(position)) {
			if (checkStates.get(position)) {
				state = false;
			} else {
				state = true;
			}
		} else {
			state = true;
		}

		checkStates.put(position, state);

		adapter.notifyDataSetChanged();

		if (state) {
			// The tapped row is recolored directly, in addition to the adapter refresh above.
			adapterView.getChildAt(pos - adapterView.getFirstVisiblePosition()).setBackgroundColor(
					getResources().getColor(
							night ? R.color.list_item_select_bg_night
									: R.color.list_item_select_bg_color));
		} else {
			adapterView.getChildAt(pos - adapterView.getFirstVisiblePosition()).setBackgroundDrawable(
					getResources().getDrawable(
							night ? R.drawable.list_selector_background_night
									: R.drawable.list_selector_background));
		}
		setModeTitle();

	}

	/**
	 * Shows how many rows are checked, for example choose_some formatted with 2 when two entries
	 * are true; with none checked the title is empty.
	 */
	private void setModeTitle() {
		if (actionMode != null) {
			ArrayList<User> arrayList = getDeleteList();
			int s = arrayList.size();

			if (s == 0) {
				actionMode.setTitle("");
			} else {
				actionMode.setTitle(getString(R.string.choose_some, s));
			}
		}
	}

	/**
	 * @return the checkList
	 */
	private ArrayList<User> getDeleteList() {
		// Collects the users whose entries are true. The order follows HashMap iteration, not list
		// order.
		HashMap<Integer, Boolean> checkStates = adapter.checkStates;

		ArrayList<User> checkList = new ArrayList<User>();
		Iterator<Map.Entry<Integer, Boolean>> iterator = checkStates.entrySet()
				.iterator();

		while (iterator.hasNext()) {
			Map.Entry<Integer, Boolean> next = iterator.next();
			boolean checked = next.getValue();

			if (checked) {
				checkList.add(data.get(next.getKey()));
			}
		}
		return checkList;
	}

	/**
	 * Reloads the accounts from the database for the current session user. It loads nothing when
	 * there is no session or the userId is 0, and in that case the empty-view message is shown.
	 */
	private void notifyAdapter() {
		data.clear();
		if (Session.get(app) != null && Session.get(app).userId != 0) {
			data.addAll(db.getUsers(String.valueOf(Session.get(app).userId)));
		}
		if (data.size() == 0) {
			showEmptyViewMsg();
		}
		adapter.notifyDataSetChanged();
	}

}
