/*
 * Gson model of an ad response: a sleep time, a show flag and a list of ad entries. Each entry
 * carries placement, content and redirect URLs, timing, click and display limits, plus nested app,
 * time-span and open-screen objects. Both levels are Parcelable. The outer object writes its list
 * with writeList, and each entry writes its own fields in a fixed order. Nested objects are
 * rebuilt through their own CREATORs.
 */
package com.talderex.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.ad.scope.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DoubanAds extends JData implements Parcelable {
    public DoubanAds() {}

    /**
     * Like show below, this stays 0 when its key is missing from the JSON, because Gson leaves
     * missing fields at their default.
     */
    @Expose
    @SerializedName("sleep_time")
    public int sleepTime;

    @Expose
    @SerializedName("ads")
    public List<DoubanAd> doubanAdList;

    @Expose
    @SerializedName("show")
    public int show;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sleepTime);
        // writeList stores each entry's class name with its data, so the reader must be able to
        // load the nested ad class.
        dest.writeList(this.doubanAdList);
        dest.writeInt(this.show);
    }

    /**
     * Reads int, list, int, in the order writeToParcel writes them.
     */
    public DoubanAds(Parcel in) {
        this.sleepTime = in.readInt();
        // The list is always a fresh ArrayList that readList fills, so a rebuilt object never has
        // a null list.
        this.doubanAdList = new ArrayList<>();
        // The nested class's loader resolves the class names stored with the entries.
        in.readList(this.doubanAdList, DoubanAd.class.getClassLoader());
        this.show = in.readInt();
    }

    public static Parcelable.Creator<DoubanAds> CREATOR = new Creator<DoubanAds>() {
        @Override
        public DoubanAds createFromParcel(Parcel source) {
            return new DoubanAds(source);
        }

        @Override
        public DoubanAds[] newArray(int size) {
            return new DoubanAds[size];
        }
    };

    @Override
    public String toString() {
        return "Ads{" +
               "sleepTime=" + sleepTime +
               "DoubanAds=" + doubanAdList +
               "show=" + show +
               "}";
    }

    /**
     * One entry of the ads array. It can be parceled alone or as an element of the outer list.
     */
    public static class DoubanAd extends JData implements Parcelable {
        @Expose
        @SerializedName("ad_place")
        public String place;

        @Expose
        @SerializedName("ad_id")
        public int id;

        @Expose
        @SerializedName("ad_content_url")
        public String contentUrl;

        @Expose
        @SerializedName("ad_type")
        public String type;

        @Expose
        @SerializedName("ad_redirect_url")
        public String redirectUrl;

        @Expose
        @SerializedName("ad_background")
        public String background;

        @Expose
        @SerializedName("ad_duration")
        public int duration;

        @Expose
        @SerializedName("is_clickable")
        public int clickable;

        @Expose
        @SerializedName("conn_type")
        public String connType;

        /**
         * timeSpan, appInfo and openScreenInfo are parsed by Gson from JSON sub-objects under
         * these keys.
         */
        @Expose
        @SerializedName("time_span")
        public TimeSpan timeSpan;

        @Expose
        @SerializedName("max_per_day")
        public int maxPerDay;

        @Expose
        @SerializedName("promote_app_info")
        public AppInfo appInfo;

        @Expose
        @SerializedName("ad_monitor_url")
        public String adMonitorUrl;

        @Expose
        @SerializedName("app_redirect_url")
        public String appRedirectUrl;

        @Expose
        @SerializedName("redirect_button_text")
        public String redirectBtnText;


        @Expose
        @SerializedName("open_screen_info")
        public AdOpenScreenInfo openScreenInfo;

        @Expose
        @SerializedName("show_ad_mark")
        public int showAdMark;


        /**
         * Writes seventeen values in a fixed order: nine fields from place to connType, then
         * timeSpan, maxPerDay, appInfo, three strings, openScreenInfo and showAdMark. The Parcel
         * constructor must read them in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.place);
            dest.writeInt(this.id);
            dest.writeString(this.contentUrl);
            dest.writeString(this.type);
            dest.writeString(this.redirectUrl);
            dest.writeString(this.background);
            dest.writeInt(this.duration);
            dest.writeInt(this.clickable);
            dest.writeString(this.connType);
            // writeParcelable records the nested object's class name, or a null marker when the
            // field is null, and readParcelable gives back null in that case.
            dest.writeParcelable(this.timeSpan, flags);
            dest.writeInt(this.maxPerDay);
            dest.writeParcelable(this.appInfo, flags);
            dest.writeString(adMonitorUrl);
            dest.writeString(appRedirectUrl);
            dest.writeString(redirectBtnText);
            dest.writeParcelable(openScreenInfo, flags);
            dest.writeInt(showAdMark);
        }

        /**
         * Mirrors writeToParcel field for field. A field added to one must go to the same position
         * in the other, or every later read is shifted.
         */
        private DoubanAd(Parcel in) {
            this.place = in.readString();
            this.id = in.readInt();
            this.contentUrl = in.readString();
            this.type = in.readString();
            this.redirectUrl = in.readString();
            this.background = in.readString();
            this.duration = in.readInt();
            this.clickable = in.readInt();
            this.connType = in.readString();
            // Each nested read passes that type's own class loader so the stored class name
            // resolves.
            this.timeSpan = in.readParcelable(TimeSpan.class.getClassLoader());
            this.maxPerDay = in.readInt();
            this.appInfo = in.readParcelable(AppInfo.class.getClassLoader());
            this.adMonitorUrl = in.readString();
            this.appRedirectUrl = in.readString();
            this.redirectBtnText = in.readString();
            this.openScreenInfo = in.readParcelable(AdOpenScreenInfo.class.getClassLoader());
            this.showAdMark = in.readInt();
        }

        /**
         * Found by reflection whenever an entry is read from a Parcel, including through the outer
         * readList.
         */
        public static Parcelable.Creator<DoubanAd> CREATOR = new Creator<DoubanAd>() {
            @Override
            public DoubanAd createFromParcel(Parcel source) {
                return new DoubanAd(source);
            }

            @Override
            public DoubanAd[] newArray(int size) {
                return new DoubanAd[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Ad{" +
                   "place='" + place + '\'' +
                   ", id='" + id + '\'' +
                   ", contentUrl='" + contentUrl + '\'' +
                   ", type='" + type + '\'' +
                   ", redirectUrl='" + redirectUrl + '\'' +
                   ", background='" + background + '\'' +
                   ", duration='" + duration + '\'' +
                   ", clickable='" + clickable + '\'' +
                   ", connTypeList='" + connType + '\'' +
                   ", timeSpan='" + timeSpan + '\'' +
                   ", maxPerDay='" + maxPerDay + '\'' +
                   ", appInfo='" + appInfo + '\'' +
                   ", adMonitorUrl=" + adMonitorUrl +
                   "', appRedirectUrl=" + appRedirectUrl +
                   "', redirectBtnText=" + redirectBtnText +
                   "', showAdMark=" + showAdMark +
                   "'}";
        }


    }
}
