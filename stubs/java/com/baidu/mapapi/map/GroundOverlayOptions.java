// Stand-in for the Baidu map SDK's GroundOverlayOptions: a picture stretched over bounds
// (the real SDK is not served here).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class GroundOverlayOptions extends OverlayOptions {
    private LatLngBounds bounds;
    private BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    @Override
    Overlay create() {
        return new GroundOverlay(bounds, image);
    }
}
