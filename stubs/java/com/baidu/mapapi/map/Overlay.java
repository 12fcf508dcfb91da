// Stand-in for the Baidu map SDK's Overlay: a thing drawn on the map (the real SDK is not served here).
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
}
