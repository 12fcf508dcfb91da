/*
 * Holds one image record, made of an id string, an image URL and an integer first-image flag, and
 * converts it both to a Parcel and to JSON, using the same three fields in each direction.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STImage implements Parcelable {
	 public String uid;
	 public String img_url;
	 public int is_first;

	public STImage() {
		uid = "";
		img_url = "";
		is_first = 0;
	}

	protected STImage(Parcel in) {
		uid = in.readString();
		img_url = in.readString();
		is_first = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(img_url);
		dest.writeInt(is_first);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<STImage> CREATOR = new Creator<STImage>() {
		@Override
		public STImage createFromParcel(Parcel in) {
			return new STImage(in);
		}

		@Override
		public STImage[] newArray(int size) {
			return new STImage[size];
		}
	};

	/**
	 * Each key falls back to "" or 0 when missing, so an empty JSONObject yields the same values
	 * as the default constructor.
	 */
	public static STImage decodeFromJSON(JSONObject json) {
		STImage news = new STImage();

		try {
			news.uid = json.optString("uid", "");
			news.img_url = json.optString("img_url", "");
			news.is_first = json.optInt("is_first", 0);
		}
		catch (Exception E) {

		}
		return news;
	}

	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("uid", uid);
			json.put("img_url", img_url);
			json.put("is_first", is_first);
		}
		catch (Exception E) {

		}

		return json;
	}
}
