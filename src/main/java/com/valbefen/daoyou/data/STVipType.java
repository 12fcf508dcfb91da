/*
 * Holds an entry with a string id, a name, an availability value and a price, and converts it to
 * and from JSON and an Android Parcel. The Parcel constructor reads a string, a string, an int and
 * a double, in the order writeToParcel writes them, and CREATOR rebuilds instances through it.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STVipType implements Parcelable {
    public String uid = "";
    public String name = "";
    public int available = 0;
    public double price = 0.0;

    /**
     * Unlike the region types, available starts at 0 here, which matches decodeFromJSON's
     * fallback.
     */
    public STVipType() {
        uid = "";
        name = "";
        available = 0;
        price = 0.0;
    }

    protected STVipType(Parcel in) {
        uid = in.readString();
        name = in.readString();
        available = in.readInt();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeInt(available);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<STVipType> CREATOR = new Creator<STVipType>() {
        @Override
        public STVipType createFromParcel(Parcel in) {
            return new STVipType(in);
        }

        @Override
        public STVipType[] newArray(int size) {
            return new STVipType[size];
        }
    };

    /**
     * Missing keys fall back to empty strings, 0 and 0.0. A null data throws inside the try, and
     * the default instance is returned.
     */
    public static STVipType decodeFromJSON(JSONObject data) {
        STVipType vipType = new STVipType();
        try {
            vipType.uid = data.optString("uid", "");
            vipType.name = data.optString("name", "");
            vipType.available = data.optInt("available", 0);
            vipType.price = data.optDouble("price", 0.0);
        } catch (Exception ex) {

        }
        return vipType;
    }

    /**
     * Writes the four fields under the keys decodeFromJSON reads. A NaN or infinite price makes
     * put throw, and the object is then returned without a price key.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("name", name);
            object.put("available", available);
            object.put("price", price);
        } catch (Exception ex) {
        }
        return object;
    }
}
