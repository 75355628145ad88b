/*
 * Keeps the app's list of signed-in accounts and which one is current, backed by the app database
 * for users, Session for credentials and string preferences for the displayed user. The
 * constructor reads the current id from the stored session and starts an async load of the user
 * list, which fills mUserList and then notifies a weakly held listener. Logging out deletes the
 * current user, then switches to the first remaining account or to none. Every switch rewrites the
 * session, the cached user JSON and name, and then restarts at the splash screen.
 */
package com.talderex.group.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.fragment.LoginDialogFragment;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import natalya.os.TaskExecutor;

public class AccountController
{	
	/**
	 * In-memory copy of the database users; it stays empty until the async load in LoadUserList
	 * completes.
	 */
	ArrayList<User> mUserList;
	/**
	 * Id of the active user, or 0 when none; set from the session in the constructor and by
	 * switchUser.
	 */
	long mCurrentUserId = 0;
	private GroupApplication mApp;
	private GroupDB mDB;
	/**
	 * Held weakly so the controller does not keep the listener alive.
	 */
	private WeakReference<AccountListOperatorInterface> mAccountListOperatorInterfaceRef;
	
	public interface AccountListOperatorInterface
	{
		void onInitComplete();
	}
	
	public void setListDataOperatorInterface(AccountListOperatorInterface operatorInterface)
	{
		// A null argument is ignored, so the previously registered listener stays in place.
		if (operatorInterface != null)
		{
			mAccountListOperatorInterfaceRef = new WeakReference<AccountListOperatorInterface>(operatorInterface);
		}
	}
	
	/*
	 * add new account
	 */
	public void addNewAccount(FragmentActivity context)
	{
		// Caps accounts at 10: with 10 users already listed, a toast is shown instead of the login
		// dialog.
		if (mUserList.size() >= 10)
		{
			Utils.showToast(context, R.string.account_much);
		}
		else
		{
			StatUtils.addUser(mApp);
			LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance(null);
            loginDialogFragment.show(context.getSupportFragmentManager(),"login");
		}
	}
	
	/*
	 * LogOut the current User
	 */
	public void currentAccountLogout()
	{
		// Runs logoutCurrentUser through TaskController rather than on the calling thread; both
		// callbacks only defer to the base class.
		Callable<Void> task = new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				logoutCurrentUser();
				
				return null;
			}
			
		};
		
		TaskExecutor.TaskCallback<Void> callback = new TaskExecutor.SimpleTaskCallback<Void>()
		{
			@Override
			public void onTaskFailure(Throwable exception, Bundle taskState)
			{
				super.onTaskFailure(exception, taskState);
			}
			
			public void onTaskSuccess(Void result, Bundle taskState, Object source)
			{
				super.onTaskSuccess(result, taskState, source);
			}
		};

		TaskController.getInstance().execute(task, callback, this);
	}
	
	private void LoadUserList()
	{
		// Reads all users from the database in a task; the callback replaces mUserList's contents
		// and reports completion.
		Callable<List<User>> task = new Callable<List<User>>()
		{
			@Override
			public List<User> call() throws Exception
			{
				return mDB.getUsers();
			}
		};

		TaskExecutor.TaskCallback<List<User>> callback = new TaskExecutor.SimpleTaskCallback<List<User>>()
		{
			@Override
			public void onTaskFailure(Throwable exception, Bundle taskState)
			{
				super.onTaskFailure(exception, taskState);
			}

			@Override
			public void onTaskSuccess(List<User> result, Bundle taskState, Object source)
			{
				super.onTaskSuccess(result, taskState, source);
				// A null result leaves the current list untouched, but the listener is still told
				// that loading finished.
				if (result != null)
				{
					mUserList.clear();
					mUserList.addAll(result);
				}
				if (mAccountListOperatorInterfaceRef != null)
				{
					AccountListOperatorInterface operatorInterface =  mAccountListOperatorInterfaceRef.get();
					if (operatorInterface != null)
					{
						operatorInterface.onInitComplete();
					}
				}
			}
		};

		TaskController.getInstance().execute(task, callback, this);
	}
	
	public AccountController(GroupApplication app)
	{
		mApp = app;
		mDB = mApp.getDB();
		mUserList = new ArrayList<User>();
		// mApp must already be set here, because initCurrentUserId returns 0 when mApp is null.
		mCurrentUserId = initCurrentUserId();
		LoadUserList();
	}
	
	public void logoutCurrentUser()
	{
		// The id comes from the stored session, not from mCurrentUserId. After the deletion, the
		// first remaining list entry becomes current; with no accounts left, switchUser(null)
		// signs out completely.
		deleteUser(initCurrentUserId());
		
		User user = null;
		if (!mUserList.isEmpty()) {
			user = mUserList.get(0);
		}
		switchUser(user);
	}
	
	public void deleteUser(long id)
	{
		// The row count before and after the delete decides the path. If it did not drop, for
		// example 3 before and 3 after, every user is wiped and push registration is undone.
		int count1 = mDB.getUserCount();
		mDB.deleteUser(String.valueOf(id));
		removeUserFromUserList(Long.valueOf(id));
		int count2 = mDB.getUserCount();
		if (count2 == count1)
		{
			mDB.deleteAllUsers();
			mUserList.clear();
			GroupApplication.getGroupApplication().getArteryController().unregisterArtery();
		}
		// The session for this id is cleared on both paths.
		Session.clear(mApp, id);
	}
	
	public void switchUser(User user)
	{
		// For a non-null user, the id string is parsed as a long, so a non-numeric id throws
		// NumberFormatException before anything changes.
		StatUtils.switchUser(mApp);
		if (user != null)
		{
				long userId = Long.parseLong(user.id);
                
                try
                {
                		Session.setCurrentUser(mApp, userId);
                        
                        GroupApplication.getApi().setSession(Session.get(mApp, userId));
                }
                catch (Exception e)
                {
                		// If setting the session fails, that user's session is dropped and the API
                		// falls back to the default Session.get(mApp).
                		Session.clear(mApp, userId);
                        GroupApplication.getApi().setSession(Session.get(mApp));
                }
                
            updateCurrentUserId(userId);
            Utils.setString(mApp, "screen_user", user.jsonString());
            Utils.setString(mApp, "screen_user_name", user.name);
		}
		else
		{
			// With no user, id 0, empty preference strings and a null API session mark the
			// signed-out state.
			updateCurrentUserId(0);
			Utils.setString(mApp, "screen_user", "");
			Utils.setString(mApp, "screen_user_name", "");
			GroupApplication.getApi().setSession(null);
		}
		
		// Both branches end the same way: notification counts are cleared, a logout broadcast is
		// sent and the splash activity is started.
		Utils.clearCountAndNotification(mApp);
		mApp.sendBroadcast(new Intent("com.talderex.intent.logout"));
		
		UIUtils.startSplashActivity(mApp);
	}
	
	public void addUserToUserList(User user)
	{
		if (mUserList != null)
		{
			mUserList.add(user);
		}
	}
	
	public void removeUserFromUserList(Long id)
	{
		// The iterator's remove deletes entries during the loop without a
		// ConcurrentModificationException. Every entry whose id string matches is removed, not
		// just the first.
		Iterator<User> it = mUserList.iterator();
		while(it.hasNext())
		{
			User user = it.next();
			if (user.id.equals(String.valueOf(id)))
			{
				it.remove();
			}
		}
	}
	
	public long initCurrentUserId()
	{
		 // Returns the user id of the stored session, or 0 when there is no application or no
		 // session.
		 if (mApp != null)
		 {
			 Session session = Session.get(mApp);
			 if (session != null)
			 {
				return session.userId; 
			 }
		 }
		 return 0;
	}
	
	public void updateCurrentUserId(long id)
	{
		mCurrentUserId = id;
	}
	
	public long getCurrentUserId()
	{
		return mCurrentUserId;
	}
	
	public boolean isLogin()
	{
		// Logged in means that a session exists and its userId is non-zero.
		return (Session.get(mApp) != null && Session.get(mApp).userId != 0);
	}
	
	public ArrayList<User> getUserList()
	{
		return mUserList;
	}
	
	public User getCurrentUser()
	{
		if (isLogin())
		{
			// The user is parsed again from the stored "screen_user" JSON on each call.
			return GroupApplication.getApi().getGson().fromJson(Utils.getString(mApp, "screen_user"), User.class);
		}
		return null;
	}
	
	public void updateCurrentUser(User entity)
    {
		String userinfoString = entity.jsonString();
		
		Utils.setString(GroupApplication.getGroupApplication(), "screen_user", userinfoString);
		Utils.setString(GroupApplication.getGroupApplication(), "screen_user_name", entity.name);
		// The database row and preferences are updated, but the matching entry in mUserList is
		// left as it was.
		mDB.saveUser(entity.id, userinfoString);
		
    }
	
	public String getCurrentPostCount()
	{
		String count = null;
		if (isLogin())
		{
			int myTopicCount = Utils.getInt(mApp, "pref_my_topic_count", 0);
			count = String.valueOf(myTopicCount);
			String max_count = mApp.getResources().getString(R.string.max_count);
			// Returns null when logged out. Counts above 999 show the max_count string: 1000 gives
			// that resource text, while 999 gives "999".
			if (myTopicCount > 999)
			{
				count = max_count;
			}
		}
		return count;
	}
	
	public String getCurrentReplyCount()
	{
		String count = null;
		if (isLogin())
		{
			int replyTopicCount = Utils.getInt(mApp, "pref_my_reply_count", 0);
			count = String.valueOf(replyTopicCount);
			String max_count = mApp.getResources().getString(R.string.max_count);
			if (replyTopicCount > 999)
			{
				// Same capping rule as getCurrentPostCount, applied to the stored reply count.
				count = max_count;
			}
		}
		return count;
	}
	
	public String getCurrentLikeCount()
	{
		String count = null;
		if (isLogin())
		{
			int myTopicCount = Utils.getInt(mApp, "pref_my_favriote_count", 0);
			count = String.valueOf(myTopicCount);
			String max_count = mApp.getResources().getString(R.string.max_count);
			if (myTopicCount > 999)
			{
				// Same capping rule, applied to the count stored under "pref_my_favriote_count".
				count = max_count;
			}
		}
		return count;
	}
}
