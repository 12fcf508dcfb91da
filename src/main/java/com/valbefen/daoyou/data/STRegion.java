/*
 * Describes a region in full: name, two descriptions (desc and desc_en), photo and map image links
 * with thumbnails, a bounding box plus a single latitude/longitude point, country and state ids
 * and names, place count, availability and price. It converts to and from JSON using matching
 * keys, and to and from an Android Parcel, where the Parcel constructor and writeToParcel must
 * handle the fields in one shared order. Unlike the other region types here, decoding needs uid to
 * be present as a number.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STRegion implements Parcelable {
    public int uid = 0;
    public String name = "";
    public String img_url = "";
    public String thumbimg_url = "";
    public String mapimg_url = "";
    public String mapthumbimg_url = "";
    public String desc = "";
    public String desc_en = "";
    public double topleftlatitude = 0;
    public double topleftlongitude = 0;
    public double bottomrightlatitude = 0;
    public double bottomrightlongitude = 0;
    public double latitude = 0;
    public double longitude = 0;
    public int country_uid = 0;
    public int state_uid = 0;
    public String country_name = "";
    public String state_name = "";
    public int num_places = 0;
    public int available = 0;
    public double price = 0;

    /**
     * Sets available to 1, while decodeFromJSON falls back to 0 for an absent key once uid has
     * been read.
     */
    public STRegion() {
        uid = 0;
        name = "";
        img_url = "";
        thumbimg_url = "";
        mapimg_url = "";
        mapthumbimg_url = "";
        desc = "";
        desc_en = "";
        topleftlatitude = 0;
        topleftlongitude = 0;
        bottomrightlatitude = 0;
        bottomrightlongitude = 0;
        latitude = 0;
        longitude = 0;
        country_uid = 0;
        state_uid = 0;
        country_name = "";
        state_name = "";
        num_places = 0;
        available = 1;
        price = 0;
    }

    /**
     * The read order must match writeToParcel field for field. It reads uid as an int, then seven
     * strings, six doubles (the four corners, then the point), two ids, two names, the place
     * count, the availability value and the price.
     */
    protected STRegion(Parcel in) {
        uid = in.readInt();
        name = in.readString();
        img_url = in.readString();
        thumbimg_url = in.readString();
        mapimg_url = in.readString();
        mapthumbimg_url = in.readString();
        desc = in.readString();
        desc_en = in.readString();
        topleftlatitude = in.readDouble();
        topleftlongitude = in.readDouble();
        bottomrightlatitude = in.readDouble();
        bottomrightlongitude = in.readDouble();
        latitude = in.readDouble();
        longitude = in.readDouble();
        country_uid = in.readInt();
        state_uid = in.readInt();
        country_name = in.readString();
        state_name = in.readString();
        num_places = in.readInt();
        available = in.readInt();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(name);
        dest.writeString(img_url);
        dest.writeString(thumbimg_url);
        dest.writeString(mapimg_url);
        dest.writeString(mapthumbimg_url);
        dest.writeString(desc);
        dest.writeString(desc_en);
        dest.writeDouble(topleftlatitude);
        dest.writeDouble(topleftlongitude);
        dest.writeDouble(bottomrightlatitude);
        dest.writeDouble(bottomrightlongitude);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(country_uid);
        dest.writeInt(state_uid);
        dest.writeString(country_name);
        dest.writeString(state_name);
        dest.writeInt(num_places);
        dest.writeInt(available);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<STRegion> CREATOR = new Creator<STRegion>() {
        @Override
        public STRegion createFromParcel(Parcel in) {
            return new STRegion(in);
        }

        @Override
        public STRegion[] newArray(int size) {
            return new STRegion[size];
        }
    };

    /**
     * uid is read with getInt, which throws when the key is missing or cannot be coerced to an
     * int. The catch then returns the instance with every field still at its constructor default,
     * including available 1. For example, {"name":"X"} decodes to uid 0 and name "". When uid is
     * present, every other key falls back on its own.
     */
    public static STRegion decodeFromJSON(JSONObject data) {
        STRegion region = new STRegion();
        try {
            region.uid = data.getInt("uid");
            region.name = data.optString("name","");
            region.img_url = data.optString("img_url","");
            region.thumbimg_url = data.optString("thumbimg_url","");
            region.mapimg_url = data.optString("mapimg_url","");
            region.mapthumbimg_url = data.optString("mapthumbimg_url","");
            region.desc = data.optString("desc","");
            region.desc_en = data.optString("desc_en","");
            region.topleftlatitude = data.optDouble("topleftlatitude",0);
            region.topleftlongitude = data.optDouble("topleftlongitude",0);
            region.bottomrightlatitude = data.optDouble("bottomrightlatitude",0);
            region.bottomrightlongitude = data.optDouble("bottomrightlongitude",0);
            region.latitude = data.optDouble("latitude",0);
            region.longitude = data.optDouble("longitude",0);
            region.country_uid = data.optInt("country_uid",0);
            region.state_uid = data.optInt("state_uid",0);
            region.country_name = data.optString("country_name","");
            region.state_name = data.optString("state_name","");
            region.num_places = data.optInt("num_places",0);
            // A decoded region with no available key gets 0 here, not the constructor's 1.
            region.available = data.optInt("available",0);
            region.price = data.optDouble("price", 0.0);
        } catch (Exception ex) {

        }
        return region;
    }

    /**
     * Writes every field under the key decodeFromJSON reads, so the output decodes back without
     * tripping the getInt on uid. A NaN or infinite double makes put throw, and the object is then
     * returned with only the keys written so far.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("name", name);
            object.put("img_url", img_url);
            object.put("thumbimg_url", thumbimg_url);
            object.put("mapimg_url", mapimg_url);
            object.put("mapthumbimg_url", mapthumbimg_url);
            object.put("desc", desc);
            object.put("desc_en", desc_en);
            object.put("topleftlatitude", topleftlatitude);
            object.put("topleftlongitude", topleftlongitude);
            object.put("bottomrightlatitude", bottomrightlatitude);
            object.put("bottomrightlongitude", bottomrightlongitude);
            object.put("latitude", latitude);
            object.put("longitude", longitude);
            object.put("country_uid", country_uid);
            object.put("state_uid", state_uid);
            object.put("country_name", country_name);
            object.put("state_name", state_name);
            object.put("num_places", num_places);
            object.put("available", available);
            object.put("price", price);
        } catch (Exception ex) {
        }
        return object;
    }
}
