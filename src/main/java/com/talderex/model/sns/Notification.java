/*
 * Holds one notification: identifiers and category, the target it points at, the container it
 * belongs to, a time and a count, all filled from JSON through exposed fields. Parcelling writes
 * superclass state, then the strings, then the count, and the Parcel constructor consumes them in
 * that sequence. CREATOR hands unparceling to that constructor.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

/**
 * Notification entry; its strings travel as one ten-element array, followed by count.
 */
public class Notification extends JData implements Parcelable {

    @Expose
    public String id;
    @Expose
    public String cate;
    @Expose
    public String type;
    
    @Expose
    public String target_id;
    @Expose
    public String target_title;
    @Expose
    public String target_type;
    @Expose
    public String target_icon;
    
    @Expose
    public String container_id;
    @Expose
    public String container_title;
    
    @Expose
    public String time;
    @Expose
    public int count;
    
    public Notification() {}
    
    
    /* parcel */
    
    public Notification(Parcel source) {
        super(source);
        // The length must equal the ten strings written in writeToParcel, or readStringArray
        // fails.
        String[] stringArray = new String[10];
        source.readStringArray(stringArray);
        
        id = stringArray[0];
        cate = stringArray[1];
        type = stringArray[2];
        // From here on the indices follow the write order, not the declarations: target_icon takes
        // index 5 and target_type comes last at index 9, so reordering only one side would put
        // values into the wrong fields without any error.
        target_id = stringArray[3];
        target_title = stringArray[4];
        target_icon = stringArray[5];
        container_id = stringArray[6];
        container_title = stringArray[7];
        time = stringArray[8];
        target_type = stringArray[9];

        // The count is read after the array because writeToParcel wrote it after the array.
        count = source.readInt();
    }
    
    @Override
    public String jsonString() {
        return super.jsonString();
    }
    
    @Override
    public int describeContents() {
        return super.describeContents();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Position in this literal is the contract with the Parcel constructor, so a new string
        // field means growing both this array and the ten-slot array read there.
        dest.writeStringArray(new String[] {id, cate, type, target_id, 
                target_title, target_icon, container_id, container_title, time, target_type });
        dest.writeInt(count);

    }
    
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {

        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }

    };
    
    /* end parcel */

    @Override
    public String toString() {
        return "Notification{id='" + id + "', cate='" + cate + "', type='" + type
                + "', target_id='" + target_id + "', target_title='"
                + target_title + "', target_type='" + target_type + "', target_icon='"
                + target_icon + "', container_id='" + container_id
                + "', container_title='" + container_title + "', time='" + time
                + "', count=" + count + "}";
    }
}
