package com.talderex.ui.abs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.talderex.group.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Share menu of an action bar item. Its sub menu lists first the extra share targets, then the
 * installed activities that take the share intent, the custom packages ahead of the others and
 * removed packages left out. Only the first default-length activities are listed; a last entry
 * offers all of them in the system chooser. A chosen activity gets the share intent with the
 * extras set by setIntentExtras.
 */
public class AdvancedShareActionProvider extends ActionProvider {

    private static final int DEFAULT_LENGTH = 4;

    private final Context mContext;
    private Intent mShareIntent;
    private Bundle mExtras;
    private final List<ShareTarget> mShareTargets = new ArrayList<ShareTarget>();
    private final List<String> mCustomPackages = new ArrayList<String>();
    private final List<String> mRemovedPackages = new ArrayList<String>();
    private int mDefaultLength = DEFAULT_LENGTH;

    public AdvancedShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    public void setIntentExtras(Bundle extras) {
        mExtras = extras;
    }

    public void addShareTarget(ShareTarget target) {
        mShareTargets.add(target);
    }

    /**
     * Activities of this package are listed ahead of the others, in the order the packages were
     * added.
     */
    public void addCustomPackage(String packageName) {
        mCustomPackages.add(packageName);
    }

    /**
     * Activities of this package are not listed.
     */
    public void removePackage(String packageName) {
        mRemovedPackages.add(packageName);
    }

    /**
     * How many activities the menu lists before its "see all" entry.
     */
    public void setDefaultLength(int length) {
        mDefaultLength = length;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        int order = 0;
        for (ShareTarget target : mShareTargets) {
            subMenu.add(0, order, order, target.title).setIcon(target.icon)
                    .setOnMenuItemClickListener(target.listener);
            order++;
        }
        if (mShareIntent == null) {
            return;
        }

        final PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activities = getShareActivities(pm);
        int shown = Math.min(mDefaultLength, activities.size());
        for (int i = 0; i < shown; i++) {
            final ResolveInfo info = activities.get(i);
            subMenu.add(0, order, order, info.loadLabel(pm)).setIcon(info.loadIcon(pm))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = buildShareIntent();
                            intent.setComponent(new ComponentName(
                                    info.activityInfo.packageName, info.activityInfo.name));
                            startActivity(intent);
                            return true;
                        }
                    });
            order++;
        }
        if (activities.size() > shown) {
            subMenu.add(0, order, order, R.string.share_action_see_all)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            startActivity(Intent.createChooser(buildShareIntent(),
                                    mContext.getString(R.string.share_action_see_all)));
                            return true;
                        }
                    });
        }
    }

    /**
     * The activities taking the share intent without the removed packages, custom packages first.
     */
    private List<ResolveInfo> getShareActivities(PackageManager pm) {
        List<ResolveInfo> custom = new ArrayList<ResolveInfo>();
        List<ResolveInfo> others = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : pm.queryIntentActivities(mShareIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (mRemovedPackages.contains(packageName)) {
                continue;
            }
            if (mCustomPackages.contains(packageName)) {
                custom.add(info);
            } else {
                others.add(info);
            }
        }
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        for (String packageName : mCustomPackages) {
            for (ResolveInfo info : custom) {
                if (packageName.equals(info.activityInfo.packageName)) {
                    result.add(info);
                }
            }
        }
        result.addAll(others);
        return result;
    }

    private Intent buildShareIntent() {
        Intent intent = new Intent(mShareIntent);
        if (mExtras != null) {
            intent.putExtras(mExtras);
        }
        return intent;
    }

    private void startActivity(Intent intent) {
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}
