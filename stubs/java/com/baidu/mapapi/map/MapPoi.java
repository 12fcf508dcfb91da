// Stand-in for the Baidu map SDK's MapPoi, a point of interest on the base map (the real SDK is not served
// here). The stand-in map has no base map, so none is ever tapped; the type is only a parameter type.
package com.baidu.mapapi.map;

public final class MapPoi {
    private MapPoi() {
    }
}
