/*
 * Holds the reason lists a group offers when deleting or reporting topics and comments. Gson fills
 * it from JSON, and it is passed between Android components as a Parcelable. The Parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them: the two
 * deletion string lists, the title, then the two report lists of ReportReason. Any field added to
 * one method must be added at the same position in the other.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Reason extends JData implements Parcelable {

    @Expose
    public List<String> delete_topic_reasons;
    @Expose
    public List<String> delete_comment_reasons;
    @Expose
    public String title;
    @Expose
    public List<ReportReason> report_topic_reasons;
    @Expose
    public List<ReportReason> report_comment_reasons;

    public Reason() {
    }

    /**
     * Each list is created empty before readList appends into it, so a list that was null when
     * written comes back as an empty list rather than null.
     */
    public Reason(Parcel in) {
        delete_topic_reasons = new ArrayList<String>();
        delete_comment_reasons = new ArrayList<String>();
        in.readList(delete_topic_reasons, String.class.getClassLoader());
        in.readList(delete_comment_reasons, String.class.getClassLoader());
        title = in.readString();
        report_topic_reasons = new ArrayList<ReportReason>();
        // ReportReason's class loader is passed so the Parcelable elements can be rebuilt through
        // ReportReason.CREATOR.
        in.readList(report_topic_reasons, ReportReason.class.getClassLoader());
        report_comment_reasons = new ArrayList<ReportReason>();
        in.readList(report_comment_reasons, ReportReason.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.delete_topic_reasons);
        dest.writeList(this.delete_comment_reasons);
        dest.writeString(this.title);
        dest.writeList(this.report_topic_reasons);
        dest.writeList(this.report_comment_reasons);
    }

    public static final Parcelable.Creator<Reason> CREATOR = new Parcelable.Creator<Reason>() {
        public Reason createFromParcel(Parcel source) {
            return new Reason(source);
        }

        public Reason[] newArray(int size) {
            return new Reason[size];
        }
    };

    @Override
    public String toString() {
        return "Reason{" +
                "delete_topic_reasons=" + delete_topic_reasons +
                ", delete_comment_reasons=" + delete_comment_reasons +
                ", title='" + title + '\'' +
                ", report_topic_reasons=" + report_topic_reasons +
                ", report_comment_reasons=" + report_comment_reasons +
                '}';
    }
}
