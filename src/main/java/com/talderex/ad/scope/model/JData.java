package com.talderex.ad.scope.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.ad.scope.api.JsonUtils;

/**
 * Base of the ad models: Parcelable, and printable as the JSON of its @Expose fields.
 * Subclasses with a CREATOR write their own fields in writeToParcel.
 */
public class JData implements Parcelable {

    public JData() {
    }

    /**
     * The JSON of this object's @Expose fields.
     */
    public String jsonString() {
        return JsonUtils.getGson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the JSON form; subclasses that are read back from a Parcel override this.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsonString());
    }
}
