/*
 * Abstract, package-private Author subtype that adds nothing; parcel construction passes straight
 * to Author.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;

import com.talderex.model.Author;

/** 用户 */
abstract class UserBase extends Author {
    public UserBase() {
    }

    public UserBase(Parcel in) {
        super(in);
    }

}
