// Stand-in for the Baidu map SDK's BitmapDescriptor: the picture of a marker or ground overlay
// (the real SDK is not served here).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
