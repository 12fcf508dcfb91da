/*
 * Holds a named option with an integer checked flag and converts it to and from a Parcel and JSON.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STLuxianFangshi implements Parcelable {
	 public String name;
	 public int checked;

	public STLuxianFangshi() {
		name = "";
		checked = 0;
	}

	protected STLuxianFangshi(Parcel in) {
		name = in.readString();
		checked = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The name is written first and then checked, and the Parcel constructor reads them back
		// in that order.
		dest.writeString(name);
		dest.writeInt(checked);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<STLuxianFangshi> CREATOR = new Parcelable.Creator<STLuxianFangshi>() {
		@Override
		public STLuxianFangshi createFromParcel(Parcel in) {
			return new STLuxianFangshi(in);
		}

		@Override
		public STLuxianFangshi[] newArray(int size) {
			return new STLuxianFangshi[size];
		}
	};

	public static STLuxianFangshi decodeFromJSON(JSONObject json) {
		STLuxianFangshi news = new STLuxianFangshi();

		try {
			news.name = json.optString("name", "");
			// optInt without a default returns 0 when the key is missing or cannot be read as a
			// number, which matches the constructor's value.
			news.checked = json.optInt("checked");
		}
		catch (Exception E) {

		}
		return news;
	}

	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("name", name);
			json.put("checked", checked);
		}
		catch (Exception E) {

		}

		return json;
	}
}
