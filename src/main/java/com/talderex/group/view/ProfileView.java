/*
 * Vertical profile panel that shows a user's header, a recent-photos strip and a pager of joined
 * groups. Construction inflates the profile layout into the view itself and binds its widgets.
 * setProfile then drives everything: it stores the profile and fills the header, photo bar and
 * groups synchronously from the profile's own data. For users with albums it also starts an
 * asynchronous recent-photos request whose callback builds the photo list. Photos and groups each
 * move between three visibility states (loading, shown and hidden) through small helpers, and the
 * host hears about taps on the header's more icon through OnOperationInterface.
 */
package com.talderex.group.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.GroupViewPagerAdapter;
import com.talderex.group.adapter.photo.ThumbListAdapter;
import com.talderex.group.controller.CacheController;
import com.talderex.group.controller.TaskController;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Res;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;
import com.talderex.model.group.User;
import com.talderex.model.group.UserProfile;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import natalya.os.TaskExecutor;

public class ProfileView extends LinearLayout {
    public static final String TAG = ProfileView.class.getSimpleName();
    /**
     * Read once when the class loads; it gates verbose logging and the avatar tap set in
     * setDebugEvent.
     */
    public static final boolean DEBUG = GroupApplication.isDebug();

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The fields bound by ButterKnife.inject in initialize are package-private so that
     * ProfileView$$ViewInjector, in the same package, can assign them; they are null until that
     * call.
     */
    @InjectView(R.id.profile_header)
    ViewGroup mHeader;
    @InjectView(R.id.profile_header_image)
    ViewGroup mHeaderImage;
    @InjectView(R.id.profile_header_icon)
    ImageView mHeaderIcon;
    @InjectView(R.id.profile_header_title)
    TextView mHeaderTitle;
    @InjectView(R.id.profile_header_text)
    TextView mHeaderText;
    @InjectView(R.id.iv_profile_more)
    ImageView mHeaderMore;

    @InjectView(R.id.profile_photos)
    ViewGroup mPhotos;
    @InjectView(R.id.profile_photos_progress)
    ProgressBar mPhotosProgressBar;
    @InjectView(R.id.profile_photos_bar)
    ViewGroup mPhotosBar;
    @InjectView(R.id.profile_photos_bar_title)
    TextView mPhotosBarTitle;
    @InjectView(R.id.profile_photos_bar_text)
    TextView mPhotosBarText;
    @InjectView(R.id.profile_photos_bar_action)
    ViewGroup mPhotosBarAction;
    @InjectView(R.id.profile_photos_container)
    ViewGroup mPhotosContainer;

    @InjectView(R.id.profile_groups)
    ViewGroup mGroups;
    @InjectView(R.id.profile_groups_progress)
    ProgressBar mGroupsProgressBar;
    @InjectView(R.id.profile_groups_bar)
    ViewGroup mGroupsBar;
    @InjectView(R.id.profile_groups_bar_title)
    TextView mGroupsBarTitle;
    @InjectView(R.id.profile_groups_bar_text)
    TextView mGroupsBarText;
    @InjectView(R.id.profile_groups_bar_action)
    ViewGroup mGroupsBarAction;
    @InjectView(R.id.profile_groups_container)
    ViewGroup mGroupsContainer;

    private UserProfile mProfile;
    /**
     * Set by the host and may stay null, in which case taps on the more icon do nothing.
     */
    public OnOperationInterface mOnOperationInterface;

    public void setOnOperationInterface(
            OnOperationInterface onOperationInterface) {
        this.mOnOperationInterface = onOperationInterface;
    }

    public interface OnOperationInterface {
        public void onClickMore();
    }

    public ProfileView(Context context) {
        super(context);
        initialize(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * All three constructors funnel here. The layout is inflated with attachToRoot true so its
     * children become children of this view, and only then can ButterKnife.inject find them;
     * swapping these two steps would fail every required-view lookup.
     */
    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.profile_view, this, true);
        ButterKnife.inject(this);
    }

    private String getString(int id) {
        return mContext.getString(id);
    }

    private String getString(int id, Object... args) {
        return mContext.getString(id, args);
    }

    /**
     * A null profile is ignored and whatever was shown before stays. Otherwise every call rebuilds
     * the UI and, when albumCount is above zero, fires a new photo request. With albumCount 0 the
     * photo area is hidden without any request.
     */
    public void setProfile(UserProfile profile) {
        if (DEBUG)
            LogUtils.v(TAG, "setProfile profile=" + profile);
        if (profile != null) {
            mProfile = profile;
            updateUI(profile);
            if (mProfile.albumCount > 0)
                doGetRecentPhotos();
            else
                showPhotosError();
        }
    }

    private void updateUI(UserProfile profile) {
        updateHeader(profile);
        updatePhotos(profile);
        updateGroups(profile);
    }

    private void updateHeader(final UserProfile profile) {
        final User user = profile.user;

        mHeaderTitle.setText(user.name);
        // When locName is empty the second header line is blanked, instead of showing the location
        // format filled with nothing.
        if (StringUtils.isEmpty(user.locName)) {
            mHeaderText.setText("");
        } else {
            mHeaderText.setText(getString(R.string.profile_loc_format,
                    user.locName));
        }
        mHeaderMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnOperationInterface != null) {
                    mOnOperationInterface.onClickMore();
                }
            }
        });

        // The large avatar is preferred; the normal avatar URL is loaded only when the large one
        // is null or empty.
        String iconUrl = !TextUtils.isEmpty(user.largeAvatar) ? user.largeAvatar
                : user.avatar;
        // The bitmap is fetched without a target view so that Utils.getRoundedCornerBitmap can
        // round it before it reaches mHeaderIcon. A failed or cancelled load leaves the icon as it
        // was.
        ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Bitmap roundedBitmap = Utils.getRoundedCornerBitmap(bitmap);
                mHeaderIcon.setImageBitmap(roundedBitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        setDebugEvent(user);
    }

    /**
     * Only when DEBUG is true does tapping the avatar open the user's profile by id; otherwise no
     * listener is set here.
     */
    private void setDebugEvent(final User user) {
        if (DEBUG) {
            mHeaderIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openDoubanShuoProfile(mContext, user.id);
                }
            });
        }
    }

    /**
     * The listener captures the profile passed in, so the album list opened on tap belongs to the
     * user of the latest setProfile call, which replaces this listener each time.
     */
    private void updatePhotos(final UserProfile profile) {
        int albumsCount = profile.albumCount;

        mPhotosBarText.setText(getString(R.string.profile_photos_albums_format, albumsCount));
        mPhotosBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // analysis
                StatUtils.openAlbum(mContext);
                UIUtils.showAlbumList(mContext, profile.user.id);
            }
        });
    }

    /**
     * Unlike photos, joined groups come with the profile, so the pager is built right away with no
     * request and no loading state.
     */
    private void updateGroups(final UserProfile profile) {
        int groupsCount = profile.joinGroupCount;

        mGroupsBarTitle.setText(getString(R.string.profile_groups_joined_format, groupsCount));
        mGroupsBar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UIUtils.startJoinedGroupListActivity(mContext, profile.user.id);
            }
        });

        onGroupsReady(profile);
    }

    /**
     * Compares the signed-in account id, turned into a string, with the profile's user id;
     * setProfile must have stored a profile first.
     */
    private boolean isSelf() {
        GroupApplication app = GroupApplication.getGroupApplication();
        long userId = app.getAccountController().getCurrentUserId();
        return StringUtils.nullSafeEquals(String.valueOf(userId),
                mProfile.user.id);
    }

    /**
     * The three groups helpers set the area's states. Loading shows both the spinner and the
     * container, hide keeps only the container, and error hides both while leaving the groups bar
     * with its title and action visible.
     */
    private void showGroupsProgress() {
        mGroupsProgressBar.setVisibility(View.VISIBLE);
        mGroupsContainer.setVisibility(View.VISIBLE);
    }

    private void hideGroupsProgress() {
        mGroupsProgressBar.setVisibility(View.GONE);
        mGroupsContainer.setVisibility(View.VISIBLE);
    }


    private void showGroupsError() {
        mGroupsProgressBar.setVisibility(View.GONE);
        mGroupsContainer.setVisibility(View.GONE);
    }

    private void onGroupsReady(UserProfile profile) {
        // Old content is cleared first so that repeated setProfile calls replace the pager instead
        // of stacking another one below it.
        mGroupsContainer.removeAllViews();
        Groups joinGroups = profile.joinGroups;
        if (joinGroups == null || joinGroups.groups.isEmpty()) {
            showGroupsError();
        } else {
            hideGroupsProgress();
            View v = getJoinedGroupsLayout(mContext, joinGroups);
            mGroupsContainer.addView(v);
        }
    }

    /**
     * The photo area uses the same three states. showPhotosError is also the result for zero
     * albums, an empty list or a failed request.
     */
    private void showPhotosProgress() {
        mPhotosProgressBar.setVisibility(View.VISIBLE);
        mPhotosContainer.setVisibility(View.VISIBLE);
    }

    private void hidePhotosProgress() {
        mPhotosProgressBar.setVisibility(View.GONE);
        mPhotosContainer.setVisibility(View.VISIBLE);
    }

    private void showPhotosError() {
        mPhotosProgressBar.setVisibility(View.GONE);
        mPhotosContainer.setVisibility(View.GONE);
    }

    private void onPhotosReady(List<Photo> photos) {
        mPhotosContainer.removeAllViews();
        if (photos == null || photos.isEmpty()) {
            showPhotosError();
        } else {

            hidePhotosProgress();

            // The list is copied, so the adapter and the click handler share one list that later
            // changes to the fetched result's list cannot reach.
            final List<Photo> data = new ArrayList<Photo>(photos);
            ThumbListAdapter adapter = new ThumbListAdapter(
                    getContext(), data);
            AdvancedListView listView = new AdvancedListView(mContext);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // analysis
                    StatUtils.analysisOpenRecentPhoto(mContext);
                    onPhotoClicked(data, position);
                }
            });
            mPhotosContainer.addView(listView);
        }
    }

    /**
     * The whole list is stored in CacheController under a key made from the current time in
     * milliseconds. Only that key, the first photo's album id and the tapped index go to
     * showPhotoPager; for a tap on the third thumbnail, position is 2. An empty list opens
     * nothing.
     */
    private void onPhotoClicked(List<Photo> photos, int position) {
        if (photos.size() > 0) {
            Photo photo = photos.get(0);
            String albumId = photo.albumId;
            String key = String.valueOf(System.currentTimeMillis());
            CacheController.getInstance().put(key, photos);
            UIUtils.showPhotoPager(mContext, albumId, key, position);
        }
    }

    /**
     * The exception is not inspected; every failure just hides the photo area.
     */
    private void onPhotosError(Throwable exception) {
        showPhotosError();
    }

    private void doGetRecentPhotos() {
        // Both outcomes clear the spinner first. A null result on success does nothing further.
        TaskExecutor.TaskCallback<PhotoList> callback = new TaskExecutor.TaskCallback<PhotoList>() {
            @Override
            public void onTaskSuccess(PhotoList result, Bundle bundle, Object source) {
                hidePhotosProgress();
                if (result != null)
                    onPhotosReady(result.photos);
            }

            @Override
            public void onTaskFailure(Throwable exception, Bundle bundle) {
                hidePhotosProgress();
                onPhotosError(exception);
            }
        };
        // The view itself is passed as the task source, and the spinner is shown after the request
        // has been handed to TaskController.
        TaskController.getInstance().doGetRecentPhotos(mProfile.user.id, callback, this);
        showPhotosProgress();
    }

    /**
     * show joined group title and list
     */
    private ViewGroup getJoinedGroupsLayout(Context context, Groups joinGroups) {
        // Shows at most 16 groups. The cut is decided by the number of loaded groups; with 16 or
        // more loaded, items 0 to 15 are kept.
        ViewGroup groupsLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.profile_groups_pager, null);
        // Both children are looked up inside the freshly inflated layout, not in this view,
        // because that layout has no parent until onGroupsReady adds it to mGroupsContainer.
        final ViewPager mViewPager = ButterKnife.findById(groupsLayout, R.id.group_pager);
        final CirclePageIndicator mCategoryIndicator = ButterKnife.findById(groupsLayout, R.id.group_indicator);
        final int MAX_SHOWN_GROUPS = 16;
        // subList is a view backed by joinGroups.groups, not a copy, so the adapter reads the
        // profile's own storage.
        List<Group> groups = joinGroups.groups;
        if (joinGroups.groups.size() > MAX_SHOWN_GROUPS) {
            groups = joinGroups.groups.subList(0, MAX_SHOWN_GROUPS);
        }
        mViewPager.setAdapter(new GroupViewPagerAdapter(context, groups));
        // The stored night-mode preference picks the indicator palette. Only the value 1 selects
        // night colors; any other value, including the default 0 when nothing is stored, selects
        // day colors. Stroke and fill get the same color.
        int refresh_night = Utils.getInt(getContext(), "refresh_night_pattern", 0);
        if (refresh_night == 1) {
            //change indicator color
            mCategoryIndicator.setStrokeColor(Res.getColor(R.color.viewpager_indicator_night));
            mCategoryIndicator.setFillColor(Res.getColor(R.color.viewpager_indicator_night));
        } else {
            //change indicator color
            mCategoryIndicator.setStrokeColor(Res.getColor(R.color.viewpager_indicator_day));
            mCategoryIndicator.setFillColor(Res.getColor(R.color.viewpager_indicator_day));
        }
        // The indicator is attached last, after the pager has its adapter, because it reads the
        // page count from that adapter.
        mCategoryIndicator.setViewPager(mViewPager);
        return groupsLayout;
    }
}
