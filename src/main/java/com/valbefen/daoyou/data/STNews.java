/*
 * Holds one news item as six strings (id, title, summary, image URL, full contents and publish
 * date), which NewsAdapter and AlarmAdapter display, and converts it to and from a Parcel and
 * JSON.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STNews implements Parcelable {
	 public String uid;
	 public String title;
	 public String summary;
	 public String img_url;
	 public String contents;
	 public String publish_date;

	public STNews() {
		uid = "";
		title = "";
		summary = "";
		img_url = "";
		contents = "";
		publish_date = "";
	}

	protected STNews(Parcel in) {
		uid = in.readString();
		title = in.readString();
		summary = in.readString();
		img_url = in.readString();
		contents = in.readString();
		publish_date = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// All six strings are written in the order the Parcel constructor reads them.
		dest.writeString(uid);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(img_url);
		dest.writeString(contents);
		dest.writeString(publish_date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<STNews> CREATOR = new Creator<STNews>() {
		@Override
		public STNews createFromParcel(Parcel in) {
			return new STNews(in);
		}

		@Override
		public STNews[] newArray(int size) {
			return new STNews[size];
		}
	};

	/**
	 * A missing key leaves the matching field as "", the same as the default constructor.
	 */
	public static STNews decodeFromJSON(JSONObject json) {
		STNews news = new STNews();

		try {
			news.uid = json.optString("uid", "");
			news.title = json.optString("title", "");
			news.summary = json.optString("summary", "");
			news.img_url = json.optString("img_url", "");
			// The contents field maps to the JSON key "content", not "contents". encodeToJSON uses
			// the same key, so a decode and encode round trip keeps it.
			news.contents = json.optString("content", "");
			news.publish_date = json.optString("publish_date", "");
		}
		catch (Exception E) {

		}
		return news;
	}

	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("uid", uid);
			json.put("title", title);
			json.put("summary", summary);
			json.put("img_url", img_url);
			json.put("content", contents);
			json.put("publish_date", publish_date);
		}
		catch (Exception E) {

		}

		return json;
	}
}
