/*
 * Extends the shared Topic model with a like count that Gson fills from the like_count JSON key
 * and that travels through Android Parcels alongside the inherited fields.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.group.Topic;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecommendTopic extends Topic {

    @Expose
    @SerializedName("like_count")
    public String likeCount;
    
    public RecommendTopic() {
        super();
    }
    
    @Override
    public String toString() {
        return super.toString() + "likeCount: " + likeCount;
    }
    
    /**
     * Reads the parent's fields first, then a one-element string array, in the same order
     * writeToParcel writes them; reading in another order would misalign the parcel.
     */
    public RecommendTopic(Parcel in) {
        super(in);
        String [] likeCounts = new String[1];
        in.readStringArray(likeCounts);
        likeCount = likeCounts[0];
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String [] {likeCount});
    }
    
    /**
     * Required by Parcelable so the platform can rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<RecommendTopic> CREATOR = new Parcelable.Creator<RecommendTopic>() {

        @Override
        public RecommendTopic createFromParcel(Parcel source) {
            return new RecommendTopic(source);
        }

        @Override
        public RecommendTopic[] newArray(int size) {
            return new RecommendTopic[size];
        }
        
    };
}
