/*
 * Describes a single place, made of an id, title, description, address, map position and a list of
 * image strings, and carries it through a Parcel. writeToParcel and the Parcel constructor handle
 * the same six fields in the same order, and thumbnail is not among them.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class Place implements Parcelable {
	public int placeId;
	public String title;
	public String description;
	public String thumbnail;
	public String address;
	public LatLng loc;
	public ArrayList<String> imageList;
	
	/**
	 * Every field except thumbnail starts non-null; thumbnail stays null.
	 */
	public Place() {
		placeId = 0;
		title = "";
		description = "";
		address = "";
		loc = new LatLng(0, 0);
		imageList = new ArrayList<String>();
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected Place(Parcel in) {
		placeId = in.readInt();
		title = in.readString();
		description = in.readString();
		address = in.readString();
		loc = in.readParcelable(LatLng.class.getClassLoader());
		imageList = new ArrayList<String>();
		// readStringList copies into the list passed in, so that list is created first.
		in.readStringList(imageList);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(placeId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(address);
		dest.writeParcelable(loc, 0);
		dest.writeStringList(imageList);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		@Override
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};
}
