// Stand-in for the Baidu map SDK's TextureMapView, the MapView drawn on a texture (the real SDK is not served
// here). The stand-in draws both the same way, so this is a MapView built from options in code.
package com.baidu.mapapi.map;

import android.content.Context;

public class TextureMapView extends MapView {
    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
    }
}
