/*
 * Holds one order and converts it to and from a Parcel and JSON. The order is made of its id,
 * dates, availability and remaining days, phone, status, order number and the nested STRegion it
 * belongs to. The region is carried as a nested Parcelable in the parcel and as a nested object in
 * JSON, relying on STRegion's own conversions. Parcel fields are written and read in the same
 * order, with region last.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STOrder implements Parcelable {
	public int uid;
	public String created_date;
	public int is_available;
	public int remain_days;
	public String paid_date;
	public String expire_date;
	public String phone;
	public int status;
	public String orderno;
	public STRegion region;
	
	public STOrder() {
		uid = 0;
		created_date = "";
		is_available = 0;
		remain_days = 0;
		paid_date = "";
		expire_date = "";
		phone = "";
		status = 0;
		orderno = "";
		// region starts as an empty STRegion, so it stays non-null even if decoding never replaces
		// it.
		region = new STRegion();
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(created_date);
		dest.writeInt(is_available);
		dest.writeInt(remain_days);
		dest.writeString(paid_date);
		dest.writeString(expire_date);
		dest.writeString(phone);
		dest.writeInt(status);
		dest.writeString(orderno);
		dest.writeParcelable(region, 0);
	}

	protected STOrder(Parcel in) {
		uid = in.readInt();
		created_date = in.readString();
		is_available = in.readInt();
		remain_days = in.readInt();
		paid_date = in.readString();
		expire_date = in.readString();
		phone = in.readString();
		status = in.readInt();
		orderno = in.readString();
		region = in.readParcelable(STRegionSearchResult.class.getClassLoader());
	}
	
	public static final Creator<STOrder> CREATOR = new Creator<STOrder>() {
		@Override
		public STOrder createFromParcel(Parcel in) {
			return new STOrder(in);
		}

		@Override
		public STOrder[] newArray(int size) {
			return new STOrder[size];
		}
	};
	
	public static STOrder decodeFromJSON(JSONObject json) {
		STOrder item = new STOrder();
		
		try {
			// optInt without a default gives 0 for a missing uid, matching the explicit 0 used for
			// the other int fields.
			item.uid = json.optInt("uid");
			item.created_date = json.optString("created_date", "");
			item.is_available = json.optInt("is_available", 0);
			item.remain_days = json.optInt("remain_days", 0);
			item.paid_date = json.optString("paid_date", "");
			item.expire_date = json.optString("expire_date", "");
			item.phone = json.optString("phone", "");
			item.status = json.optInt("status", 0);
			item.orderno = json.optString("orderno", "");
			// getJSONObject throws when "region" is missing or is not an object. Because this is
			// the last step, every other field is already set, and the catch leaves region as the
			// empty STRegion from the constructor.
			item.region = STRegion.decodeFromJSON(json.getJSONObject("region"));
		}
		catch (Exception E) {
			
		}
		
		return item;
	}
	
	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("uid", uid);
			json.put("created_date", created_date);
			json.put("is_available", is_available);
			json.put("remain_days", remain_days);
			json.put("paid_date", paid_date);
			json.put("expire_date", expire_date);
			json.put("phone", phone);
			json.put("status", status);
			json.put("orderno", orderno);
			// region is written as a nested JSON object, the shape decodeFromJSON expects under
			// "region".
			json.put("region", region.encodeToJSON());
		}
		catch (Exception E) {
			
		}
		
		return json;
	}
}
