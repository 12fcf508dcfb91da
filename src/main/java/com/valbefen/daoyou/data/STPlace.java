/*
 * Holds one place with its id, name, two description fields, coordinates, voice and free flags, a
 * display index and its STImage list. It carries the place through a Parcel and can also build one
 * from JSON. The Parcel constructor reads the same ten fields in the order writeToParcel writes
 * them.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class STPlace implements Parcelable {
	 public int uid;
	 public String name;
	 public String desc;
	 public String desc_en;
	 public double latitude;
	 public double longitude;
	 public int selected_voice;
	 public int is_free;
	 public int index;
	 public ArrayList<STImage> images;
	
	public STPlace() {
		uid = 0;
		name = "";
		desc = "";
		desc_en = "";
		latitude = 0.0;
		longitude = 0.0;
		selected_voice = 0;
		is_free = 1;
		index = 0;
		images = new ArrayList<STImage>();
	}
	
	public ArrayList<STImage> getImageList() {
		return images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected STPlace(Parcel in) {
		uid = in.readInt();
		name = in.readString();
		desc = in.readString();
		desc_en = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		selected_voice = in.readInt();
		is_free = in.readInt();
		index = in.readInt();
		images = new ArrayList<STImage>();
		in.readList(images, STImage.class.getClassLoader());
	}
	
	/**
	 * With images [a, b] this returns a's img_url; it returns null when the list is empty or null.
	 */
	public String getThumbnail() {
		if (images != null && images.size() > 0) {
			return images.get(0).img_url;
		}
		else
			return null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(name);
		dest.writeString(desc);
		dest.writeString(desc_en);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(selected_voice);
		dest.writeInt(is_free);
		dest.writeInt(index);
		dest.writeList(images);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<STPlace> CREATOR = new Parcelable.Creator<STPlace>() {
		@Override
		public STPlace createFromParcel(Parcel in) {
			return new STPlace(in);
		}

		@Override
		public STPlace[] newArray(int size) {
			return new STPlace[size];
		}
	};
	
	public static STPlace decodeFromJSON(JSONObject json) {
		STPlace item = new STPlace();
		
		try {
			item.uid = json.optInt("uid", 0);
			item.name = json.optString("name", "");
			item.desc = json.optString("desc", "");
			item.desc_en = json.optString("desc_en", "");
			item.latitude = json.optDouble("latitude", 0);
			item.longitude = json.optDouble("longitude", 0);
			item.selected_voice = json.optInt("selected_voice", 0);
			// is_free falls back to 0 here, while the constructor sets 1, so a JSON object without
			// "is_free" gives 0. index is never read from JSON and stays 0.
			item.is_free = json.optInt("is_free", 0);
			// getJSONArray throws if "images" is missing or is not an array, and the catch returns
			// the item with the scalar fields already set and an empty image list. If element 2 is
			// not an object, images keeps the first two decoded entries.
			JSONArray imgList = json.getJSONArray("images");
			for (int j = 0; j < imgList.length(); j++) {
				STImage eachImage = STImage.decodeFromJSON(imgList.getJSONObject(j));
				item.images.add(eachImage);
			}
		}
		catch (Exception E) {
			
		}

		return item;
	}
}
