// Stand-in for the Baidu map SDK's GroundOverlay (the real SDK is not served here).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class GroundOverlay extends Overlay {
    final LatLngBounds bounds;
    final BitmapDescriptor image;

    GroundOverlay(LatLngBounds bounds, BitmapDescriptor image) {
        this.bounds = bounds;
        this.image = image;
    }
}
