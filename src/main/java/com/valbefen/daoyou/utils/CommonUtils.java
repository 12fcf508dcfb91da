package com.valbefen.daoyou.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class CommonUtils {

    /** Intent extra key: how the started screen slides in (one of the two values below). */
    public static String ANIM_DIRECTION() {
        return "anim_direction";
    }

    public static int ANIM_COVER_FROM_LEFT() {
        return 1;
    }

    public static int ANIM_COVER_FROM_RIGHT() {
        return 2;
    }

    /** Orders are listed ten to a page. */
    public static int getPageItemCount() {
        return 10;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** The device's ANDROID_ID, "" when the platform gives none. */
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** A password is 6 to 20 letters or digits. */
    public static boolean validPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,20}");
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /** The bitmap as JPEG in Base64 without line breaks; "" for no bitmap. */
    public static String encodeWithBase64(Bitmap bitmap) {
        if (bitmap == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static float pixelsToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
