/*
 * Holds one map district, made of a title, the two corner coordinates of its bounds, a default
 * zoom level, an image string and its places, and moves it between components as a Parcelable. The
 * no-argument constructor leaves no field null. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them, so any field added or moved needs the same change in both.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class District implements Parcelable {
	public String title;
	public LatLng sw; //左下角坐标
	public LatLng ne; //右上角坐标
	public float defaultZoom;
	public String image;
	public ArrayList<Place> placeList;
	
	public ArrayList<Place> getPlaceList() {
		return placeList;
	}
	
	public District() {
		title = "";
		sw = new LatLng(0, 0);
		ne = new LatLng(0, 0);
		defaultZoom = 0;
		image = "";
		placeList = new ArrayList<Place>();
	}

	protected District(Parcel in) {
		title = in.readString();
		sw = in.readParcelable(LatLng.class.getClassLoader());
		ne = in.readParcelable(LatLng.class.getClassLoader());
		defaultZoom = in.readFloat();
		image = in.readString();
		// readList fills a list that must already exist, and Place's class loader lets it rebuild
		// the Place entries written by writeList.
		placeList = new ArrayList<Place>();
		in.readList(placeList, Place.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeParcelable(sw, 0);
		dest.writeParcelable(ne, 0);
		dest.writeFloat(defaultZoom);
		dest.writeString(image);
		dest.writeList(placeList);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<District> CREATOR = new Parcelable.Creator<District>() {
		@Override
		public District createFromParcel(Parcel in) {
			return new District(in);
		}

		@Override
		public District[] newArray(int size) {
			return new District[size];
		}
	};
}
