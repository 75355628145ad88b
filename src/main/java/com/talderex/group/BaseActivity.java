/*
 * Gives every screen two shared services that meet in the options menu. A subclass calls
 * enableReceiver and isShowDefaultMenu; the sync broadcasts then pass through doReceive to
 * supportInvalidateOptionsMenu, which makes onCreateOptionsMenu read the unread counts from the
 * NotificationController again and rebuild the item titles. The profile item builds a PopupWindow
 * holding a ProfilePopupView that reports taps back to this activity as its
 * PopupOperationListener. Each handler closes the pop-up, then starts a screen through UIUtils.
 * onDestroy releases the pop-up and the receiver before calling super.
 */
package com.talderex.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.controller.AccountController;
import com.talderex.group.controller.NotificationController;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.view.ProfilePopupView;
import com.talderex.model.group.User;

/**
 * Base of the app's screens.
 * <ul>
 * <li>Broadcasts: after enableReceiver() the app's broadcasts (makeReceiverFilter()) reach
 * doReceive() until disableReceiver(), finish() or onDestroy.</li>
 * <li>Default menu: after isShowDefaultMenu(pivotId) the action bar carries mail and
 * notifications (with their unread counts) and the profile item, which opens the profile pop-up
 * under the pivot view; the counts follow the sync broadcasts.</li>
 * <li>The up button closes the screen; progress indicator helpers.</li>
 * </ul>
 */
public class BaseActivity extends SherlockFragmentActivity implements
        ProfilePopupView.PopupOperationListener {

    /**
     * Read once when the class is first loaded; isDebug returns false until
     * GroupApplication.onCreate has run, so the value relies on the application being created
     * before this class loads.
     */
    protected static final boolean DEBUG = GroupApplication.isDebug();

    /**
     * Menu ids of the default items; onOptionsItemSelected matches them alongside
     * android.R.id.home and hands any other id to super.
     */
    protected static final int MENU_ID_MAIL = Menu.FIRST + 1000;
    protected static final int MENU_ID_NOTIFICATION = Menu.FIRST + 1001;
    protected static final int MENU_ID_PROFILE = Menu.FIRST + 1002;

    /**
     * Non-null exactly while registered; enableReceiver and disableReceiver both use it as the
     * registered flag.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Set by isShowDefaultMenu and never cleared here; it gates both the menu items and the count
     * refresh in doReceive.
     */
    private boolean mShowDefaultMenu;
    /**
     * Looked up only when the profile item is tapped, so the pivot view may join the layout later;
     * an id not found in the layout falls back to top-right placement.
     */
    private int mPivotId;
    /**
     * The pop-up from the last tap, kept so a second tap or dismissProfilePopup can close it.
     */
    private PopupWindow mProfilePopup;

    public GroupApplication getApp() {
        return (GroupApplication) getApplication();
    }

    public void showProgressIndicator() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideProgressIndicator() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Broadcasts
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Starts delivering the app's broadcasts to doReceive; a second call while registered does
     * nothing.
     */
    public void enableReceiver() {
        // Without this guard a second registration would overwrite mReceiver and leave the first
        // receiver registered with no way to unregister it.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive after finish() but before onDestroy unregisters are
                // dropped.
                if (!isFinishing()) {
                    doReceive(intent);
                }
            }
        };
        IntentFilter filter = makeReceiverFilter();
        // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts sent by
        // other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    public void disableReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the check; clearing the field lets enableReceiver register again.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * The app's own broadcasts: login/logout/quit, notification and count syncs, and the topic
     * and action bar updates the screens react to.
     */
    public IntentFilter makeReceiverFilter() {
        // Subclasses that override this should add to super's filter: without the two sync actions
        // the default menu's counts stop refreshing.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talderex.intent.login.in");
        filter.addAction("com.talderex.intent.logout");
        filter.addAction("com.talderex.intent.quit");
        filter.addAction("com.talderex.intent.async_notification");
        filter.addAction("com.talderex.intent.refresh_count_view");
        filter.addAction("com.talderex.intent.refresh_action_bar");
        filter.addAction("com.talderex.intent.topic_delete");
        filter.addAction("com.talderex.intent.topic_add");
        filter.addAction("com.talderex.intent.post_topic_trash");
        return filter;
    }

    /**
     * Called on the main thread for each broadcast while enabled. The default menu's counts are
     * refreshed on the sync broadcasts.
     */
    public void doReceive(Intent intent) {
        // Subclasses overriding this keep the count refresh only by calling super.
        String action = intent.getAction();
        if (mShowDefaultMenu && ("com.talderex.intent.async_notification".equals(action)
                || "com.talderex.intent.refresh_count_view".equals(action))) {
            // Rebuilds the menu, so onCreateOptionsMenu reads the counts afresh.
            supportInvalidateOptionsMenu();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Default menu
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Shows the default menu (mail, notifications, profile pop-up); the pop-up opens under the
     * view with the given id.
     */
    public void isShowDefaultMenu(int pivotId) {
        mShowDefaultMenu = true;
        mPivotId = pivotId;
        // The menu may already have been created without the default items, so it is rebuilt now.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mShowDefaultMenu) {
            NotificationController nc = getApp().getNotificationController();
            menu.add(Menu.NONE, MENU_ID_MAIL, Menu.NONE,
                    withCount(getString(R.string.tab_chat), nc.getUnreadMailsCount()))
                    .setIcon(R.drawable.ic_actbar_mail)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(Menu.NONE, MENU_ID_NOTIFICATION, Menu.NONE,
                    withCount(getString(R.string.tab_msg), nc.getUnReadNotificationsCount()))
                    .setIcon(R.drawable.ic_actbar_notification)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Shown as an action always, while mail and notifications move to the overflow when
            // the bar has no room.
            menu.add(Menu.NONE, MENU_ID_PROFILE, Menu.NONE, R.string.page_title_profile)
                    .setIcon(R.drawable.ic_actbar_profile)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For example ("Mail", 3) gives "Mail (3)"; a count of 0 or less returns the title unchanged.
     */
    private static String withCount(String title, int count) {
        return count > 0 ? title + " (" + count + ")" : title;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button finishes this screen instead of navigating to a parent screen.
                finish();
                return true;
            case MENU_ID_MAIL:
                UIUtils.startMyMailListActivity(this);
                return true;
            case MENU_ID_NOTIFICATION:
                UIUtils.startMyNotificationListActivity(this);
                return true;
            case MENU_ID_PROFILE:
                toggleProfilePopup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void toggleProfilePopup() {
        // A tap while the pop-up shows closes it; otherwise a fresh view and window replace any
        // earlier, already dismissed pop-up.
        if (mProfilePopup != null && mProfilePopup.isShowing()) {
            mProfilePopup.dismiss();
            return;
        }
        ProfilePopupView popupView = new ProfilePopupView(this);
        popupView.setPopupOperationListener(this);
        // The true argument makes the window focusable, so it takes key events such as back while
        // shown.
        mProfilePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is set so the outside-touch dismissal enabled next works; on older platform
        // versions a PopupWindow without a background does not dismiss on outside touches.
        mProfilePopup.setBackgroundDrawable(new ColorDrawable(0));
        mProfilePopup.setOutsideTouchable(true);
        View pivot = findViewById(mPivotId);
        if (pivot != null) {
            mProfilePopup.showAsDropDown(pivot);
        } else {
            // With no pivot view the pop-up shows at the top right of the whole window, without
            // offset.
            mProfilePopup.showAtLocation(getWindow().getDecorView(),
                    android.view.Gravity.TOP | android.view.Gravity.RIGHT, 0, 0);
        }
    }

    /**
     * Callable when no pop-up exists or it is already hidden; dropping the reference makes the
     * next tap build a new one.
     */
    protected void dismissProfilePopup() {
        if (mProfilePopup != null && mProfilePopup.isShowing()) {
            mProfilePopup.dismiss();
        }
        mProfilePopup = null;
    }

    private String getCurrentUserId() {
        // The id is turned into a string for the UIUtils calls that take one.
        return String.valueOf(getApp().getAccountController().getCurrentUserId());
    }

    @Override
    public void onAvatarClick() {
        // Each handler closes the pop-up before starting the next screen, so it is not left over
        // this one.
        dismissProfilePopup();
        AccountController ac = getApp().getAccountController();
        User user = ac.getCurrentUser();
        // The cached User is passed when the controller has one; otherwise only the id is, for
        // UIUtils to show the profile by id.
        if (user != null) {
            UIUtils.showProfile(this, user);
        } else {
            UIUtils.showProfile(this, getCurrentUserId());
        }
    }

    @Override
    public void onPostClick() {
        dismissProfilePopup();
        // The number picks the kind of topic list in UIUtils; each of these lists is opened for
        // the current user's id.
        UIUtils.startTopicListActivity(this, 6, getCurrentUserId());
    }

    @Override
    public void onReplyClick() {
        dismissProfilePopup();
        UIUtils.startTopicListActivity(this, 15, getCurrentUserId());
    }

    @Override
    public void onLikeClick() {
        dismissProfilePopup();
        UIUtils.startTopicListActivity(this, 24, getCurrentUserId());
    }

    @Override
    public void onRecentClick() {
        dismissProfilePopup();
        UIUtils.startTopicListActivity(this, 28, getCurrentUserId());
    }

    @Override
    public void onSearchClick() {
        dismissProfilePopup();
        UIUtils.startSearchActivity(this);
    }

    @Override
    public void onSettingClick() {
        dismissProfilePopup();
        UIUtils.startSettingActivity(this);
    }

    @Override
    public void onRecommendClick() {
        dismissProfilePopup();
        UIUtils.startAppRecommendActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The pop-up must be gone before the window is destroyed, and the receiver unregistered,
        // or the platform reports them as leaked.
        dismissProfilePopup();
        disableReceiver();
        super.onDestroy();
    }
}
