/*
 * Stores and reads the signed-in user's profile and login state as one key per field in a private
 * SharedPreferences file. Every public getter and setter is a static one-liner over prefs(), which
 * opens the same file by name on each call, so no state is held in this class and any Context of
 * the app reaches the same data. Setters write at once and need no particular order, and a getter
 * sees a value as soon as its setter returns.
 */
package com.valbefen.daoyou;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's data, kept in the app's SharedPreferences. Strings read "" when unset,
 * gender and age -1, the login mode -1 (neither 0 = account/password nor 1 = phone).
 */
public class AppPref {

    /**
     * The file name; changing it starts from an empty file, so every getter falls back to its
     * default.
     */
    private static final String PREF_NAME = "daoyou_pref";

    /**
     * These key strings are the names the values are stored under; renaming one leaves the old
     * value unreadable, not moved.
     */
    private static final String KEY_UID = "uid";
    private static final String KEY_LOGINID = "loginid";
    private static final String KEY_USERID = "userid";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PHONENUM = "phonenum";
    private static final String KEY_YQSHOUJI = "yqshouji";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_AGE = "age";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_EXPIREDATE = "expiredate";
    private static final String KEY_ISVIP = "isvip";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_ISLOGIN = "islogin";
    private static final String KEY_LOGINMODE = "loginmode";

    /**
     * MODE_PRIVATE keeps the file readable by this app alone; the platform caches the opened file,
     * so calling this for every access does not reread it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        String value = prefs(context).getString(key, "");
        // Setting a string to null removes the key in SharedPreferences, so a getter reads ""
        // again, not null.
        return value == null ? "" : value;
    }

    private static void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background; each setter is its
        // own edit, so saving five fields makes five writes.
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getUid(Context context) {
        return getString(context, KEY_UID);
    }

    public static void setUid(Context context, String uid) {
        putString(context, KEY_UID, uid);
    }

    /**
     * Unlike gender and age, an unset login id reads 0, not -1.
     */
    public static int getLoginid(Context context) {
        return prefs(context).getInt(KEY_LOGINID, 0);
    }

    public static void setLoginid(Context context, int loginid) {
        putInt(context, KEY_LOGINID, loginid);
    }

    public static String getUserid(Context context) {
        return getString(context, KEY_USERID);
    }

    public static void setUserid(Context context, String userid) {
        putString(context, KEY_USERID, userid);
    }

    public static String getPassword(Context context) {
        return getString(context, KEY_PASSWORD);
    }

    public static void setPassword(Context context, String password) {
        putString(context, KEY_PASSWORD, password);
    }

    public static String getPhoneNum(Context context) {
        return getString(context, KEY_PHONENUM);
    }

    public static void setPhoneNum(Context context, String phone) {
        putString(context, KEY_PHONENUM, phone);
    }

    public static String getYqshouji(Context context) {
        return getString(context, KEY_YQSHOUJI);
    }

    public static void setYqshouji(Context context, String phone) {
        putString(context, KEY_YQSHOUJI, phone);
    }

    public static int getGender(Context context) {
        return prefs(context).getInt(KEY_GENDER, -1);
    }

    public static void setGender(Context context, int gender) {
        putInt(context, KEY_GENDER, gender);
    }

    public static int getAge(Context context) {
        return prefs(context).getInt(KEY_AGE, -1);
    }

    public static void setAge(Context context, int age) {
        putInt(context, KEY_AGE, age);
    }

    public static String getAddress(Context context) {
        return getString(context, KEY_ADDRESS);
    }

    public static void setAddress(Context context, String address) {
        putString(context, KEY_ADDRESS, address);
    }

    public static String getExpireDate(Context context) {
        return getString(context, KEY_EXPIREDATE);
    }

    public static void setExpireDate(Context context, String date) {
        putString(context, KEY_EXPIREDATE, date);
    }

    /**
     * 0 both when unset and when stored as 0, so "never set" cannot be told from "not VIP".
     */
    public static int getIsVip(Context context) {
        return prefs(context).getInt(KEY_ISVIP, 0);
    }

    public static void setIsVip(Context context, int isVip) {
        putInt(context, KEY_ISVIP, isVip);
    }

    public static String getAvatar(Context context) {
        return getString(context, KEY_AVATAR);
    }

    public static void setAvatar(Context context, String avatar) {
        putString(context, KEY_AVATAR, avatar);
    }

    public static boolean getIsLogin(Context context) {
        return prefs(context).getBoolean(KEY_ISLOGIN, false);
    }

    public static void setIsLogin(Context context, boolean isLogin) {
        // Written directly because there is no boolean helper beside putString and putInt.
        prefs(context).edit().putBoolean(KEY_ISLOGIN, isLogin).apply();
    }

    /** 0 = account and password (MainActivity logs in again at start), 1 = phone code or sign-up. */
    public static int getLoginMode(Context context) {
        // -1 when the mode was never stored, so callers can tell "no mode yet" from either login
        // mode.
        return prefs(context).getInt(KEY_LOGINMODE, -1);
    }

    public static void setLoginMode(Context context, int mode) {
        putInt(context, KEY_LOGINMODE, mode);
    }
}
