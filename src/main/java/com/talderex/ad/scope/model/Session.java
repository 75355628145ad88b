/*
 * Holds a user's access token, refresh token, expiry value and creation time. Gson maps JSON names
 * through the annotations, and Parcelable lets Android pass it between components. writeToParcel
 * and the Parcel constructor work as a pair and must handle the five fields in the same order.
 */
package com.talderex.ad.scope.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Session extends JData implements Parcelable {

    public static boolean DEBUG = false;

    private final static int VERSION = 1;
    @SerializedName("access_token")
    @Expose
    public String accessToken;
    @SerializedName("douban_user_id")
    @Expose
    public long userId;
    @Expose
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("expires_in")
    @Expose
    public long expiresIn;

    /**
     * Has no SerializedName, so JSON uses the plain field name create.
     */
    @Expose
    public long create;

    /**
     * Only create gets a value here, the current time in milliseconds. The other fields stay null
     * or zero until set.
     */
    public Session() {
        this.create = System.currentTimeMillis();
    }


    /**
     * Reads in the exact order writeToParcel wrote: userId, accessToken, refreshToken, expiresIn,
     * create. Changing one side without the other shifts every later field.
     */
    public Session(Parcel parcel) {
        this.userId = parcel.readLong();
        this.accessToken = parcel.readString();
        this.refreshToken = parcel.readString();
        this.expiresIn = parcel.readLong();
        this.create = parcel.readLong();
    }

    private Session(long id, String accessToken, String refreshToken, long expireTime, long create) {
        this.userId = id;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expireTime;
        this.create = create;
    }

    @Override
    public String toString() {
        return "Session{" +
                "userId=" + userId +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresIn=" + expiresIn +
                ", create=" + create +
                '}';
    }

    /**
     * Builds a per-user key; for example, user 42 with key "token" gives "42_token".
     */
    private static String getCurrentKey(long userId, String key) {
        return String.format("%d_%s", userId, key);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeLong(expiresIn);
        dest.writeLong(this.create);
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

}
