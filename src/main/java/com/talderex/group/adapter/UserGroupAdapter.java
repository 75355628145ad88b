/*
 * Lays out a list of groups two per row. getCount halves the data size, rounding up. getView
 * inflates a row, or reuses one, and caches the views of both cells in a ViewHolder tag.
 * refreshView then fills cell j of row p from data index p*2+j. A cell whose index runs past the
 * end of the list throws in data.get; the exception is caught and that cell is hidden. Tapping a
 * filled cell opens GroupTopicsActivity with its group as an extra.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class UserGroupAdapter extends AbstractGroupAdapter<Group> {
  /**
   * The five id arrays are parallel: index j names the view for the j-th cell of a row, and their
   * shared length bounds the lookup loop in getView.
   */
  public static final int[] iconIds = new int[] {
    R.id.img_group0, R.id.img_group1 };

  public static final int[] groupNameIds = new int[] {
    R.id.group_name0, R.id.group_name1 };

  public static final int[] memberCountIds = new int[] {
    R.id.member_count0, R.id.member_count1 };

  public static final int[] rlIds = new int[] {
    R.id.rl0, R.id.rl1 };

  public static final int[] llBorderIds = new int[] {
    R.id.llBorder0, R.id.llBorder1 };

  /**
   * Equals 2, the same size getView hard-codes for the holder arrays, so the id arrays and those
   * allocations must change together.
   */
  private static final int COUNT = iconIds.length;

  private DisplayImageOptions options;

  public UserGroupAdapter(Activity activity, List<Group> data) {
    super(activity, data);
    // Caches in memory and on disc and decodes in RGB_565. The group_avatar drawable shows while
    // loading and for an empty URI. Resetting before loading keeps a recycled cell from briefly
    // showing the previous group's icon.
    options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .showImageForEmptyUri(R.drawable.group_avatar)
        .showStubImage(R.drawable.group_avatar)
        .displayer(new Utils.ImageDisplay())
        .delayBeforeLoading(0)
        .resetViewBeforeLoading(true)
        .build();
  }

  @Override
  public int getCount() {
    int length = data.size();
    // Rounds up so an odd last group still gets a row: 5 groups give 2 + 1 = 3 rows, the last
    // holding one group; 4 groups give 2.
    return length % 2 == 0 ? length / 2 : length / 2 + 1;
  }

  @Override
  public Object getItem(int position) {
    // A row holds two groups, so no single item (or id, below) is returned for a position.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = LayoutInflater.from(activity).inflate(R.layout.user_group_item, null);
      holder.imgGroupIcons = new ImageView[2];
      holder.tvGroupNames = new TextView[2];
      holder.tvMemberCounts = new TextView[2];
      holder.rls = new RelativeLayout[2];
      holder.llBorders = new LinearLayout[2];
      for (int i = 0; i < COUNT; i++) {
        holder.imgGroupIcons[i] = (ImageView) convertView.findViewById(iconIds[i]);
        holder.tvGroupNames[i] = (TextView) convertView.findViewById(groupNameIds[i]);
        holder.tvMemberCounts[i] = (TextView) convertView.findViewById(memberCountIds[i]);
        holder.rls[i] = (RelativeLayout) convertView.findViewById(rlIds[i]);
        holder.llBorders[i] = (LinearLayout) convertView.findViewById(llBorderIds[i]);
      }
      // The tag lets a recycled row skip all ten findViewById lookups on later binds.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    refreshView(position, holder);
    return convertView;
  }

  // Each row shows two groups; a missing second group hides its cell.
  private void refreshView(int positon, ViewHolder holder) {
    // For row 2, i runs over data indexes 4 and 5 while j picks cells 0 and 1.
    for (int i = positon * 2, j = 0; i < (positon + 1) * 2; i++, j++) {
      try {
        final Group group = data.get(i);

        // Visibility is restored first because a recycled row may carry a cell that the catch
        // below made invisible.
        holder.rls[j].setVisibility(View.VISIBLE);
        holder.llBorders[j].setVisibility(View.VISIBLE);
        holder.tvGroupNames[j].setVisibility(View.VISIBLE);
        holder.tvMemberCounts[j].setVisibility(View.VISIBLE);
        holder.imgGroupIcons[j].setVisibility(View.VISIBLE);

        holder.tvGroupNames[j].setText(group.name);
        holder.tvMemberCounts[j].setText(String.valueOf(group.memberCount));

        // When the stored "refresh_less_flow" value is 0 and Wi-Fi is unavailable, the default
        // avatar is shown and no image is fetched. Its default of 1 means images load when the
        // value was never stored.
        if (Utils.getInt(activity, "refresh_less_flow", 1) == 0
            && !Utils.isWifiAvailable(GroupApplication.getGroupApplication())) {
          holder.imgGroupIcons[j].setImageResource(R.drawable.group_avatar);
        } else {
          // Prefers largeAvatar and falls back to avatar only when largeAvatar is null.
          ImageLoader.getInstance().displayImage(group.largeAvatar == null ?
              group.avatar : group.largeAvatar, holder.imgGroupIcons[j], options);
        }

        // The listener captures this cell's final group, and each bind replaces the previous
        // listener, so a recycled row opens the group it now shows.
        holder.rls[j].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(activity, GroupTopicsActivity.class);
            intent.putExtra("group", group);
            Utils.startActivityAnmiFromLeft(activity, intent);
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
        // Any exception while filling the cell lands here, including the out-of-range index for a
        // missing second group. INVISIBLE keeps the cell's space, so a lone last group stays in
        // its column.
        holder.rls[j].setVisibility(View.INVISIBLE);
        holder.llBorders[j].setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Each array is indexed by cell position within the row, 0 or 1.
   */
  static class ViewHolder {
    ImageView[] imgGroupIcons;
    TextView[] tvGroupNames;
    TextView[] tvMemberCounts;
    RelativeLayout[] rls;
    LinearLayout[] llBorders;
  }
}
