// Stand-in for the Baidu map SDK's OverlayOptions: what BaiduMap.addOverlay takes
// (the real SDK is not served here).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
