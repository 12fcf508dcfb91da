/*
 * Holds a user record of string and integer fields and converts it to and from JSON.
 * decodeFromJSON turns absent values, and values given as the text "null", into empty strings for
 * several text fields. encodeToJSON writes the same keys back, with gender stored under "sex" in
 * both directions.
 */
package com.valbefen.daoyou.data;

import org.json.JSONObject;

public class STUserInfo {
    public String uid = "";
    public int login_uid = 0;
    public String userid = "";
    public String pwd = "";
    public String avatar = "";
    public String phone = "";
    public String yqshouji = "";
    public int gender = 0;
    public int age = 0;
    public String address = "";
    public String vip_expire = "";
    public int is_vip = 0;

    public static STUserInfo decodeFromJSON(JSONObject data) {
        STUserInfo user = new STUserInfo();
        try {
            user.uid = data.optString("uid", "");
            user.login_uid = data.optInt("login_uid", 0);
            user.userid = data.optString("userid", "");
            user.pwd = data.optString("pwd", "");
            user.avatar = data.optString("avatar", "");
            // Android's optString returns the text "null" for a JSON null value, so that case is
            // also mapped to an empty string. The same check follows phone, yqshouji, address and
            // vip_expire, but not uid, userid or pwd.
            if (user.avatar == null || user.avatar.equalsIgnoreCase("null")) {
                user.avatar = "";
            }
            user.phone = data.optString("phone", "");
            if (user.phone == null || user.phone.equalsIgnoreCase("null")) {
                user.phone = "";
            }
            user.yqshouji = data.optString("yqshouji", "");
            if (user.yqshouji == null || user.yqshouji.equalsIgnoreCase("null")) {
                user.yqshouji = "";
            }
            // The JSON key is "sex" while the field is gender, and encodeToJSON uses "sex" as
            // well.
            user.gender = data.optInt("sex", 0);
            // A missing age decodes as 20, not as the field's starting value of 0.
            user.age = data.optInt("age", 20);
            user.address = data.optString("address", "");
            if (user.address == null || user.address.equalsIgnoreCase("null")) {
                user.address = "";
            }
            user.vip_expire = data.optString("vip_expire", "");
            if (user.vip_expire == null || user.vip_expire.equalsIgnoreCase("null")) {
                user.vip_expire = "";
            }
            user.is_vip = data.optInt("is_vip", 0);
        } catch (Exception ex) {

        }
        return user;
    }

    /**
     * Writes every field under the key decodeFromJSON reads, including "sex" for gender. The
     * strings are written as they stand, so empty values go out as empty strings.
     */
    public JSONObject encodeToJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("login_uid", login_uid);
            object.put("userid", userid);
            object.put("pwd", pwd);
            object.put("avatar", avatar);
            object.put("phone", phone);
            object.put("yqshouji", yqshouji);
            object.put("sex", gender);
            object.put("age", age);
            object.put("address", address);
            object.put("vip_expire", vip_expire);
            object.put("is_vip", is_vip);
        } catch (Exception ex) {
        }
        return object;
    }

}
