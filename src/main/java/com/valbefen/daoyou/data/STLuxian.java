/*
 * Holds one route entry of four strings (time, distance, name and price) and converts it to and
 * from a Parcel and JSON.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STLuxian implements Parcelable {
	 public String time;
	 public String distance;
	 public String name;
	 public String price;

	public STLuxian() {
		time = "";
		distance = "";
		name = "";
		price = "";
	}

	protected STLuxian(Parcel in) {
		time = in.readString();
		distance = in.readString();
		name = in.readString();
		price = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the order in which the Parcel constructor reads the fields.
		dest.writeString(time);
		dest.writeString(distance);
		dest.writeString(name);
		dest.writeString(price);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<STLuxian> CREATOR = new Parcelable.Creator<STLuxian>() {
		@Override
		public STLuxian createFromParcel(Parcel in) {
			return new STLuxian(in);
		}

		@Override
		public STLuxian[] newArray(int size) {
			return new STLuxian[size];
		}
	};

	/**
	 * Every field is read with optString, which turns a non-string value into its text form. A
	 * JSON price of 12.5 is stored as "12.5", and encodeToJSON later writes it back as a string. A
	 * missing key gives "".
	 */
	public static STLuxian decodeFromJSON(JSONObject json) {
		STLuxian news = new STLuxian();

		try {
			news.time = json.optString("time", "");
			news.distance = json.optString("distance", "");
			news.name = json.optString("name", "");
			news.price = json.optString("price", "");
		}
		catch (Exception E) {

		}
		return news;
	}

	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("time", time);
			json.put("distance", distance);
			json.put("name", name);
			json.put("price", price);
		}
		catch (Exception E) {

		}

		return json;
	}
}
