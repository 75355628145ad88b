/*
 * Card that shows up to four recommended groups in fixed slots, each with an avatar, a name and a
 * member count, and opens a group's topics screen when its slot is tapped. The two-argument
 * constructor stores the list and builds the card at once: createView inflates the layout into
 * this view and looks up every slot widget, then init fills the slots. Two setters let the host
 * recolor the card background and the name texts after construction.
 */
package com.talderex.group.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.talderex.ui.view.SquaredImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecommendGroupView extends LinearLayout {

    private SquaredImageView mGroupAvatar1;
    private SquaredImageView mGroupAvatar2;
    private SquaredImageView mGroupAvatar3;
    private SquaredImageView mGroupAvatar4;
    private TextView mGroupName1;
    private TextView mGroupName2;
    private TextView mGroupName3;
    private TextView mGroupName4;
    private TextView mGroupMember1;
    private TextView mGroupMember2;
    private TextView mGroupMember3;
    private TextView mGroupMember4;
    private View mGroupPage1;
    private View mGroupPage2;
    private View mGroupPage3;
    private View mGroupPage4;
    private View mGroupContainer;
    private Context mContext;
    private List<Group> mGroups;


    /**
     * This constructor neither inflates the layout nor keeps the context, so all view fields stay
     * null. On such an instance, the null checks in changeBackground and changeNameColor make
     * those calls do nothing.
     */
    public RecommendGroupView(Context context) {
        super(context);
    }

    public RecommendGroupView(Context context, List<Group> groups) {
        super(context);
        this.mContext = context;
        this.mGroups = groups;
        this.createView();
    }

    /**
     * The constructor already calls this method. The layout is inflated with attachToRoot true, so
     * the returned root is this view itself.
     */
    public View createView() {
        View root = LayoutInflater.from(mContext).inflate(R.layout.channel_commend_group, this, true);
        mGroupContainer = root.findViewById(R.id.group_pager);
        mGroupPage1 = root.findViewById(R.id.shown_group_1);
        mGroupPage2 = root.findViewById(R.id.shown_group_2);
        mGroupPage3 = root.findViewById(R.id.shown_group_3);
        mGroupPage4 = root.findViewById(R.id.shown_group_4);
        mGroupAvatar1 = (SquaredImageView) root.findViewById(R.id.group_avatar_1);
        mGroupAvatar2 = (SquaredImageView) root.findViewById(R.id.group_avatar_2);
        mGroupAvatar3 = (SquaredImageView) root.findViewById(R.id.group_avatar_3);
        mGroupAvatar4 = (SquaredImageView) root.findViewById(R.id.group_avatar_4);
        mGroupName1 = (TextView) root.findViewById(R.id.group_name_1);
        mGroupName2 = (TextView) root.findViewById(R.id.group_name_2);
        mGroupName3 = (TextView) root.findViewById(R.id.group_name_3);
        mGroupName4 = (TextView) root.findViewById(R.id.group_name_4);
        mGroupMember1 = (TextView) root.findViewById(R.id.group_member_1);
        mGroupMember2 = (TextView) root.findViewById(R.id.group_member_2);
        mGroupMember3 = (TextView) root.findViewById(R.id.group_member_3);
        mGroupMember4 = (TextView) root.findViewById(R.id.group_member_4);

        // Drawable alpha runs from 0 to 255, so 60 leaves each member-count background about 24
        // percent opaque.
        mGroupMember1.getBackground().setAlpha(60);
        mGroupMember2.getBackground().setAlpha(60);
        mGroupMember3.getBackground().setAlpha(60);
        mGroupMember4.getBackground().setAlpha(60);

        init();

        return root;
    }

    /**
     * Each slot is filled only when the list reaches its index. With two groups, slots 1 and 2 are
     * filled and shown, while 3 and 4 keep the visibility set in the layout. Only a null
     * largeAvatar falls back to avatar.
     */
    private void init() {
        if (mGroups == null || mGroups.isEmpty()) return;
        if (mGroups.size() >= 1) {
            ImageLoader.getInstance().displayImage(
                    mGroups.get(0).largeAvatar != null ? mGroups.get(0).largeAvatar : mGroups.get(0).avatar, mGroupAvatar1);
            mGroupName1.setText(mGroups.get(0).name);
            // Concatenating with an empty string makes the count a String; passing the int
            // directly would select setText(int) and treat the count as a string resource id.
            mGroupMember1.setText("" + mGroups.get(0).memberCount);
            mGroupPage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpToGroup(mGroups.get(0));
                }
            });
            mGroupPage1.setVisibility(View.VISIBLE);
        }
        if (mGroups.size() >= 2) {
            mGroupName2.setText(mGroups.get(1).name);
            mGroupMember2.setText("" + mGroups.get(1).memberCount);
            ImageLoader.getInstance().displayImage(
                    mGroups.get(1).largeAvatar != null ? mGroups.get(1).largeAvatar : mGroups.get(1).avatar, mGroupAvatar2);
            mGroupPage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpToGroup(mGroups.get(1));
                }
            });
            mGroupPage2.setVisibility(View.VISIBLE);
        }
        if (mGroups.size() >= 3) {
            mGroupName3.setText(mGroups.get(2).name);
            mGroupMember3.setText("" + mGroups.get(2).memberCount);
            ImageLoader.getInstance().displayImage(
                    mGroups.get(2).largeAvatar != null ? mGroups.get(2).largeAvatar : mGroups.get(2).avatar, mGroupAvatar3);
            mGroupPage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpToGroup(mGroups.get(2));
                }
            });
            mGroupPage3.setVisibility(View.VISIBLE);
        }
        if (mGroups.size() >= 4) {
            mGroupName4.setText(mGroups.get(3).name);
            mGroupMember4.setText("" + mGroups.get(3).memberCount);
            ImageLoader.getInstance().displayImage(
                    mGroups.get(3).largeAvatar != null ? mGroups.get(3).largeAvatar : mGroups.get(3).avatar, mGroupAvatar4);
            mGroupPage4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpToGroup(mGroups.get(3));
                }
            });
            mGroupPage4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the whole Group in the intent under the key "group" and starts GroupTopicsActivity
     * through Utils.startActivityAnmiFromLeft, then records the channel-open statistic.
     */
    private void JumpToGroup(Group group) {
        Intent intent = new Intent(mContext, GroupTopicsActivity.class);
        intent.putExtra("group", group);
        Utils.startActivityAnmiFromLeft(mContext, intent);
        //analysis open group from channel
        StatUtils.openGroupFromChannel(mContext);
    }

    /**
     * 改版本背景色
     */
    public void changeBackground(String color) {
        // Skipped when the layout was never inflated. Color.parseColor accepts forms such as
        // "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for text it cannot parse.
        if (mGroupContainer != null) {
            int recomendcolor = Color.parseColor(color);
            mGroupContainer.setBackgroundColor(recomendcolor);
        }
    }

    /**
     * All four names are recolored together, even in slots left hidden, and only when all four
     * views exist; a value such as "#333333" is applied to each.
     */
    public void changeNameColor(String color) {
        if (mGroupName1 != null && mGroupName2 != null &&
                mGroupName3 != null && mGroupName4 != null) {
            int cardNameColor = Color.parseColor(color);
            mGroupName1.setTextColor(cardNameColor);
            mGroupName2.setTextColor(cardNameColor);
            mGroupName3.setTextColor(cardNameColor);
            mGroupName4.setTextColor(cardNameColor);
        }
    }
}
