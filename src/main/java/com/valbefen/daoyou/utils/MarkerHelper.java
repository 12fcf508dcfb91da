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
     * A marker at the region's point, drawn as markerView, with the region in its extra info under
     * "marker_info".
     */
    public static MarkerOptions getRegionMarkerOptions(STRegion region, View markerView) {
        Bundle extra = new Bundle();
        extra.putParcelable(KEY_MARKER_INFO, region);
        return new MarkerOptions()
                .position(new LatLng(region.latitude, region.longitude))
                .icon(BitmapDescriptorFactory.fromView(markerView))
                .extraInfo(extra)
                .zIndex(REGION_MARKER_Z_INDEX);
    }
}
