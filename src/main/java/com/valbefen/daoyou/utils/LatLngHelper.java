package com.valbefen.daoyou.utils;

import com.baidu.mapapi.model.LatLngBounds;

/** Map area helpers. */
public class LatLngHelper {
    /** The area to search for regions in: the visible bounds as they are. */
    public static LatLngBounds getSearchBounds(LatLngBounds bounds) {
        return bounds;
    }
}
