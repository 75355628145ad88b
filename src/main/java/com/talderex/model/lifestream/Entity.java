package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;

/**
 * 实体: one entity (mention, link, topic) of a status text. No caller reads its content, so it
 * carries only the parcel plumbing that Status needs to write and read the list.
 */
public class Entity extends JData {

	public Entity() {
	}

	public Entity(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() {
		public Entity createFromParcel(Parcel in) {
			return new Entity(in);
		}

		public Entity[] newArray(int size) {
			return new Entity[size];
		}
	};
}
