// Stand-in for the Baidu map SDK's BaiduMapOptions (the real SDK is not served here). The stand-in map has
// no tilt gesture, so the option is only accepted.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
    public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) {
        return this;
    }
}
