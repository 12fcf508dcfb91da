/*
 * Holds a state's numeric id and name, along with an is_state flag, and converts them to and from
 * JSON and an Android Parcel. Only uid and name take part in either format, so is_state is false
 * after unparceling or decoding.
 */
package com.valbefen.daoyou.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class STState implements Parcelable {
    public boolean is_state = false;
    public int uid = 0;
    public String name = "";

    public STState() {
        uid = 0;
        is_state = false;
        name = "";
    }

    /**
     * Reads uid, then name, in the order writeToParcel writes them.
     */
    protected STState(Parcel in) {
        uid = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(name);
    }

    public static final Creator<STState> CREATOR = new Creator<STState>() {
        @Override
        public STState createFromParcel(Parcel in) {
            return new STState(in);
        }

        @Override
        public STState[] newArray(int size) {
            return new STState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A missing uid gives 0 and a missing name gives an empty string. A null data is caught, and
     * the default instance is returned.
     */
    public static STState decodeFromJSON(JSONObject data) {
        STState state = new STState();
        try {
            state.uid = data.optInt("uid",0);
            state.name = data.optString("name","");
        } catch (Exception ex) {

        }
        return state;
    }

    /**
     * Writes only uid and name, the same two keys decodeFromJSON reads.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("name", name);
        } catch (Exception ex) {
        }
        return object;
    }
}
