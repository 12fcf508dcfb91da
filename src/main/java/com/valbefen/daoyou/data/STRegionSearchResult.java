/*
 * Carries one region search hit: id, name, a numeric type, country name, an image link, a map
 * thumbnail link, a bounding box and a single latitude/longitude point. JSON decode and encode
 * share the same twelve keys. The Parcel constructor and writeToParcel share one field order, and
 * CREATOR turns a Parcel back into an instance through that constructor.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STRegionSearchResult implements Parcelable {
    public int uid = 0;
    public String name = "";
    public int type = 0;
    public String country_name = "";
    public String img_url = "";
    public String mapthumbimg_url = "";
    public double topleftlatitude = 0;
    public double topleftlongitude = 0;
    public double bottomrightlatitude = 0;
    public double bottomrightlongitude = 0;
    public double latitude = 0;
    public double longitude = 0;

    public STRegionSearchResult() {
        uid = 0;
        name = "";
        type = 0;
        country_name = "";
        img_url = "";
        mapthumbimg_url = "";
        topleftlatitude = 0;
        topleftlongitude = 0;
        bottomrightlatitude = 0;
        bottomrightlongitude = 0;
        latitude = 0;
        longitude = 0;
    }

    /**
     * Reads an int, a string, an int, three strings and then six doubles (corners, then the
     * point), in the same order writeToParcel writes them. A mismatch on either side shifts every
     * later value.
     */
    protected STRegionSearchResult(Parcel in) {
        uid = in.readInt();
        name = in.readString();
        type = in.readInt();
        country_name = in.readString();
        img_url = in.readString();
        mapthumbimg_url = in.readString();
        topleftlatitude = in.readDouble();
        topleftlongitude = in.readDouble();
        bottomrightlatitude = in.readDouble();
        bottomrightlongitude = in.readDouble();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(country_name);
        dest.writeString(img_url);
        dest.writeString(mapthumbimg_url);
        dest.writeDouble(topleftlatitude);
        dest.writeDouble(topleftlongitude);
        dest.writeDouble(bottomrightlatitude);
        dest.writeDouble(bottomrightlongitude);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<STRegionSearchResult> CREATOR = new Creator<STRegionSearchResult>() {
        @Override
        public STRegionSearchResult createFromParcel(Parcel in) {
            return new STRegionSearchResult(in);
        }

        @Override
        public STRegionSearchResult[] newArray(int size) {
            return new STRegionSearchResult[size];
        }
    };

    /**
     * Every key is optional. For example, {"uid":5,"type":2} gives uid 5, type 2, empty strings
     * and all coordinates 0.0. A null data throws inside the try and returns the default instance.
     */
    public static STRegionSearchResult decodeFromJSON(JSONObject data) {
        STRegionSearchResult result = new STRegionSearchResult();
        try {
            result.uid = data.optInt("uid",0);
            result.name = data.optString("name","");
            result.type = data.optInt("type",0);
            result.country_name = data.optString("country_name","");
            result.img_url = data.optString("img_url","");
            result.mapthumbimg_url = data.optString("mapthumbimg_url","");
            result.topleftlatitude = data.optDouble("topleftlatitude", 0);
            result.topleftlongitude = data.optDouble("topleftlongitude",0);
            result.bottomrightlatitude = data.optDouble("bottomrightlatitude", 0);
            result.bottomrightlongitude = data.optDouble("bottomrightlongitude",0);
            result.latitude = data.optDouble("latitude",0);
            result.longitude= data.optDouble("longitude",0);
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Writes the twelve fields under the keys decodeFromJSON reads. A NaN or infinite coordinate
     * makes put throw, leaving only the keys written before it.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("name", name);
            object.put("type", type);
            object.put("country_name", country_name);
            object.put("img_url", img_url);
            object.put("mapthumbimg_url", mapthumbimg_url);
            object.put("topleftlatitude", topleftlatitude);
            object.put("topleftlongitude", topleftlongitude);
            object.put("bottomrightlatitude", bottomrightlatitude);
            object.put("bottomrightlongitude", bottomrightlongitude);
            object.put("latitude", latitude);
            object.put("longitude", longitude);
        } catch (Exception ex) {
        }
        return object;
    }

}
