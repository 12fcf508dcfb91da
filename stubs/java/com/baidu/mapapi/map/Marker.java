// Stand-in for the Baidu map SDK's Marker: an icon standing on a point, bottom centre on it
// (the real SDK is not served here).
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    final LatLng position;
    final Bundle extraInfo;
    final int zIndex;
    BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon, Bundle extraInfo, int zIndex) {
        this.position = position;
        this.icon = icon;
        this.extraInfo = extraInfo;
        this.zIndex = zIndex;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        if (map != null) {
            map.redraw();
        }
    }
}
