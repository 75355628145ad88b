/*
 * Names the app a push message is addressed to by class name, class type and package name, mapped
 * from app_-prefixed JSON keys. PushMessage.from rejects a message whose target, or whose target
 * package name, is missing. The three strings are parcelled in a fixed order.
 */
package com.talderex.push.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class MessageTarget extends BaseModel {

    @SerializedName("app_class_name")
    public String className;
    @SerializedName("app_class_type")
    public String classType;
    @SerializedName("app_package_name")
    public String packageName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the reads in the Parcel constructor below.
        dest.writeString(className);
        dest.writeString(classType);
        dest.writeString(packageName);
    }

    public MessageTarget() {
    }

    public MessageTarget(Parcel in) {
        className = in.readString();
        classType = in.readString();
        packageName = in.readString();
    }

    /**
     * Used when PushMessage calls readParcelable to rebuild its target from a Parcel.
     */
    public static final Creator<MessageTarget> CREATOR = new Creator<MessageTarget>() {

        @Override
        public MessageTarget createFromParcel(Parcel source) {
            return new MessageTarget(source);
        }

        @Override
        public MessageTarget[] newArray(int size) {
            return new MessageTarget[size];
        }
    };

    @Override
    public String toString() {
        return "MessageTarget{"
                + "className='" + className + '\''
                + ", classType='" + classType + '\''
                + ", packageName='" + packageName + '\''
                + '}';
    }
}
