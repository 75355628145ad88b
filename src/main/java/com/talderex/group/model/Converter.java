/*
 * Copies the matching fields of a lifestream User into a new group User, with createdAt mapped to
 * created and city to locName. A null input gives null.
 */
package com.talderex.group.model;

import com.talderex.model.group.User;

public class Converter {
    public static User toGroupUser(com.talderex.model.lifestream.User srcUser) {
        final User mGroupUser;
        if (srcUser == null) {
            mGroupUser = null;
        } else {
            // Only these eight fields are copied; every other field of the new User keeps its
            // default value.
            mGroupUser = new User();
            mGroupUser.id = srcUser.id;
            mGroupUser.uid = srcUser.uid;
            mGroupUser.name = srcUser.name;
            mGroupUser.alt = srcUser.alt;
            mGroupUser.avatar = srcUser.avatar;
            mGroupUser.largeAvatar = srcUser.largeAvatar;
            mGroupUser.created = srcUser.createdAt;
            mGroupUser.locName = srcUser.city;
        }
        return mGroupUser;
    }
}
