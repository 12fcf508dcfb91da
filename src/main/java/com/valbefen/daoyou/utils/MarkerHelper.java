package com.valbefen.daoyou.utils;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.valbefen.daoyou.data.STRegion;

/** Builds the map markers of regions. */
public class MarkerHelper {
    public static final String KEY_MARKER_INFO = "marker_info";
    private static final int REGION_MARKER_Z_INDEX = 10;

    /**
     * A marker at the region's point (the centre of its bounds when it has no point), drawn as
     * markerView, with the region in its extra info under "marker_info".
     */
    public static MarkerOptions getRegionMarkerOptions(STRegion region, View markerView) {
        double lat = region.latitude;
        double lng = region.longitude;
        if (lat == 0 && lng == 0) {
            lat = (region.topleftlatitude + region.bottomrightlatitude) / 2;
            lng = (region.topleftlongitude + region.bottomrightlongitude) / 2;
        }
        Bundle extra = new Bundle();
        extra.putParcelable(KEY_MARKER_INFO, region);
        return new MarkerOptions()
                .position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromView(markerView))
                .extraInfo(extra)
                .zIndex(REGION_MARKER_Z_INDEX);
    }
}
