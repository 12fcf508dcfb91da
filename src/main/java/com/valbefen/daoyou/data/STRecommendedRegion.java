/*
 * Holds one recommended region's text, image links, bounding box given by top-left and
 * bottom-right corners, country and state ids, place count, availability value and price, and
 * converts it to and from JSON and an Android Parcel. decodeFromJSON builds an instance field by
 * field from a JSON object, and encodeToJSON writes the same keys back. The Parcel constructor and
 * writeToParcel form a second pair that must handle the fields in one shared order, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STRecommendedRegion implements Parcelable {
    public String uid = "";
    public String name = "";
    public String img_url = "";
    public String thumbimg_url = "";
    public String desc = "";
    public double topleftlatitude = 0.0;
    public double topleftlongitude = 0.0;
    public double bottomrightlatitude = 0.0;
    public double bottomrightlongitude = 0.0;
    public int country_uid = 0;
    public int state_uid = 0;
    public int num_places = 0;
    public int available = 0;
    public double price = 0.0;

    /**
     * Sets available to 1, while decodeFromJSON falls back to 0 when the key is absent, so the two
     * ways of getting an instance disagree on that field's default.
     */
    public STRecommendedRegion() {
        uid = "";
        name = "";
        img_url = "";
        thumbimg_url = "";
        desc = "";
        topleftlatitude = 0.0;
        topleftlongitude = 0.0;
        bottomrightlatitude = 0.0;
        bottomrightlongitude = 0.0;
        country_uid = 0;
        state_uid = 0;
        num_places = 0;
        available = 1;
        price = 0.0;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them: five strings, four corner
     * doubles, four ints, then price. Moving or adding a field on one side but not the other
     * shifts every later read.
     */
    protected STRecommendedRegion(Parcel in) {
        uid = in.readString();
        name = in.readString();
        img_url = in.readString();
        thumbimg_url = in.readString();
        desc = in.readString();
        topleftlatitude = in.readDouble();
        topleftlongitude = in.readDouble();
        bottomrightlatitude = in.readDouble();
        bottomrightlongitude = in.readDouble();
        country_uid = in.readInt();
        state_uid = in.readInt();
        num_places = in.readInt();
        available = in.readInt();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(img_url);
        dest.writeString(thumbimg_url);
        dest.writeString(desc);
        dest.writeDouble(topleftlatitude);
        dest.writeDouble(topleftlongitude);
        dest.writeDouble(bottomrightlatitude);
        dest.writeDouble(bottomrightlongitude);
        dest.writeInt(country_uid);
        dest.writeInt(state_uid);
        dest.writeInt(num_places);
        dest.writeInt(available);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<STRecommendedRegion> CREATOR = new Creator<STRecommendedRegion>() {
        @Override
        public STRecommendedRegion createFromParcel(Parcel in) {
            return new STRecommendedRegion(in);
        }

        @Override
        public STRecommendedRegion[] newArray(int size) {
            return new STRecommendedRegion[size];
        }
    };

    /**
     * Every key is optional, and a missing or unreadable value takes the given fallback. For
     * example, {"uid":"7"} yields uid "7", all four corners 0.0, available 0 and price 0.0. The
     * opt getters do not throw, but a null data throws inside the try, and the catch then returns
     * the default instance.
     */
    public static STRecommendedRegion decodeFromJSON(JSONObject data) {
        STRecommendedRegion region = new STRecommendedRegion();
        try {
            region.uid = data.optString("uid","");
            region.name = data.optString("name","");
            region.img_url = data.optString("img_url","");
            region.thumbimg_url = data.optString("thumbimg_url","");
            region.desc = data.optString("desc","");
            region.topleftlatitude = data.optDouble("topleftlatitude",0);
            region.topleftlongitude = data.optDouble("topleftlongitude",0);
            region.bottomrightlatitude = data.optDouble("bottomrightlatitude",0);
            region.bottomrightlongitude = data.optDouble("bottomrightlongitude",0);
            region.country_uid = data.optInt("country_uid",0);
            region.state_uid = data.optInt("state_uid",0);
            region.num_places = data.optInt("num_places",0);
            // Falls back to 0 here, not the constructor's 1.
            region.available = data.optInt("available",0);
            region.price = data.optDouble("price", 0.0);
        } catch (Exception ex) {

        }
        return region;
    }

    /**
     * Writes one key per field under the same names decodeFromJSON reads. JSONObject.put throws
     * for a NaN or infinite double, and the catch then returns an object holding only the keys
     * written before that point.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("name", name);
            object.put("img_url", img_url);
            object.put("thumbimg_url", thumbimg_url);
            object.put("desc", desc);
            object.put("topleftlatitude", topleftlatitude);
            object.put("topleftlongitude", topleftlongitude);
            object.put("bottomrightlatitude", bottomrightlatitude);
            object.put("bottomrightlongitude", bottomrightlongitude);
            object.put("country_uid", country_uid);
            object.put("state_uid", state_uid);
            object.put("num_places", num_places);
            object.put("available", available);
            object.put("price", price);
        } catch (Exception ex) {
        }
        return object;
    }
}
