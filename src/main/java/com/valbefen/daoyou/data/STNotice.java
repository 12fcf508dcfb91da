/*
 * Holds one notice, with its id, text content and publish date as strings, and converts it to and
 * from a Parcel and JSON. The JSON keys are the field names, and the Parcel order is uid, content,
 * publish_date in both directions.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STNotice implements Parcelable {
	 public String uid;
	 public String content;
	 public String publish_date;

	public STNotice() {
		uid = "";
		content = "";
		publish_date = "";
	}

	protected STNotice(Parcel in) {
		uid = in.readString();
		content = in.readString();
		publish_date = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(content);
		dest.writeString(publish_date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<STNotice> CREATOR = new Creator<STNotice>() {
		@Override
		public STNotice createFromParcel(Parcel in) {
			return new STNotice(in);
		}

		@Override
		public STNotice[] newArray(int size) {
			return new STNotice[size];
		}
	};

	/**
	 * Any missing key leaves the matching field as "", the same value the default constructor
	 * sets.
	 */
	public static STNotice decodeFromJSON(JSONObject json) {
		STNotice notice = new STNotice();

		try {
			notice.uid = json.optString("uid", "");
			notice.content = json.optString("content", "");
			notice.publish_date = json.optString("publish_date", "");
		}
		catch (Exception E) {

		}
		return notice;
	}

	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();

		try {
			// These keys mirror those read by decodeFromJSON, so the output can be decoded back
			// into the same field values.
			json.put("uid", uid);
			json.put("content", content);
			json.put("publish_date", publish_date);
		}
		catch (Exception E) {

		}

		return json;
	}
}
