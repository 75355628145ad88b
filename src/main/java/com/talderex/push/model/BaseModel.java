/*
 * Parcelable base for the push models; toJson serializes the object with the shared Gson instance.
 */
package com.talderex.push.model;

import android.os.Parcelable;

import com.talderex.push.utils.ArteryUtils;

abstract class BaseModel implements Parcelable {

    public String toJson() {
        return ArteryUtils.getGson().toJson(this);
    }
}
