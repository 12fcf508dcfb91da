// Stand-in for the Baidu map SDK's BaiduMap (the real SDK is not served here; it renders tiles, this does
// not). It keeps the map's state (centre, zoom, overlays, info window, my location), projects it Web-Mercator
// style (the world is 256 * 2^zoom px wide), draws plain shapes and calls the project's listeners.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.0511;
    private static final int TAP_SLACK = 10;       // px around a marker's icon that still hit it
    private static final int LOCATION_RADIUS = 12; // px of the my-location dot

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final List<Overlay> overlays = new ArrayList<>();
    private LatLng centre = new LatLng(39.915, 116.404); // Beijing, until moved
    private float zoom = 12f;
    private InfoWindow infoWindow;
    private MyLocationData myLocationData;
    private boolean myLocationEnabled;
    private boolean loaded;
    private boolean loadDelivered;
    private boolean destroyed;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    // --- called by the project ---

    /** One callback at a time, as the setter name says; a callback set after loading is called at once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loadDelivered) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (loadedCallback != null) {
                        loadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        redraw();
    }

    /** No base map is drawn here, so the map type and buildings change nothing. */
    public void setMapType(int type) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public MapStatus getMapStatus() {
        LatLng southwest = fromScreen(0, view.getHeight());
        LatLng northeast = fromScreen(view.getWidth(), 0);
        return new MapStatus(centre, zoom, new LatLngBounds.Builder().include(southwest).include(northeast).build());
    }

    /** Moves at once (no animation), then tells the status-change listener from the main looper. */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update.bounds != null) {
            double left = worldX(update.bounds.southwest.longitude);
            double right = worldX(update.bounds.northeast.longitude);
            double top = worldY(update.bounds.northeast.latitude);
            double bottom = worldY(update.bounds.southwest.latitude);
            centre = fromWorld((left + right) / 2, (top + bottom) / 2);
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                double fit = Math.min(view.getWidth() / (right - left), view.getHeight() / (bottom - top));
                zoom = clampZoom((float) (Math.log(fit / 256) / Math.log(2)));
            }
        } else {
            if (update.target != null) {
                centre = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = clampZoom(update.zoom);
            }
        }
        redraw();
        notifyStatusChanged();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        redraw();
        return overlay;
    }

    public void clear() {
        overlays.clear();
        hideInfoWindow();
        redraw();
    }

    /** The markers inside the bounds, in the order they were added. */
    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> result = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && bounds.contains(((Marker) overlay).position)) {
                result.add((Marker) overlay);
            }
        }
        return result;
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        view.addView(window.view);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    // --- called by MapView ---

    void onViewSized() {
        view.invalidate();
        if (!loaded && view.getWidth() > 0 && view.getHeight() > 0) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    loadDelivered = true;
                    if (loadedCallback != null) {
                        loadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    void onTap(float x, float y) {
        List<Marker> markers = markersByZIndex();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Bitmap icon = marker.icon.bitmap;
            PointF p = toScreen(marker.position);
            if (x >= p.x - icon.getWidth() / 2f - TAP_SLACK && x <= p.x + icon.getWidth() / 2f + TAP_SLACK
                    && y >= p.y - icon.getHeight() - TAP_SLACK && y <= p.y + TAP_SLACK) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** Drags the map: the centre moves by (dx, dy) screen px. */
    void panBy(float dx, float dy) {
        double scale = scale();
        centre = fromWorld(worldX(centre.longitude) + dx / scale, worldY(centre.latitude) + dy / scale);
        redraw();
    }

    void notifyStatusChanged() {
        // The start, change and finish callbacks each fire once, back to back, after the move has
        // already happened, whereas the real map calls the change callback again and again while
        // the map is moving.
        post(new Runnable() {
            @Override
            public void run() {
                if (statusChangeListener != null) {
                    MapStatus status = getMapStatus();
                    statusChangeListener.onMapStatusChangeStart(status);
                    statusChangeListener.onMapStatusChange(status);
                    statusChangeListener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    void draw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        // Only ground overlays and markers are drawn, and any other overlay kind stays in the list
        // without ever appearing, unlike the real map, which draws every overlay kind it supports.
        for (Overlay overlay : overlays) {
            if (overlay instanceof GroundOverlay) {
                GroundOverlay ground = (GroundOverlay) overlay;
                PointF sw = toScreen(ground.bounds.southwest);
                PointF ne = toScreen(ground.bounds.northeast);
                canvas.drawBitmap(ground.image.bitmap, null, new RectF(sw.x, ne.y, ne.x, sw.y), paint);
            }
        }
        for (Marker marker : markersByZIndex()) {
            Bitmap icon = marker.icon.bitmap;
            PointF p = toScreen(marker.position);
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
        }
        if (myLocationEnabled && myLocationData != null) {
            // My location shows as a plain blue dot of fixed size, and any accuracy or direction
            // the data holds is ignored, whereas the real map draws an accuracy circle and a
            // location icon.
            PointF p = toScreen(new LatLng(myLocationData.latitude, myLocationData.longitude));
            paint.setColor(0xFF2A7DE1);
            canvas.drawCircle(p.x, p.y, LOCATION_RADIUS, paint);
        }
    }

    /** Puts the info window's view centred over its point, its bottom yOffset px below the point. */
    void layoutInfoWindow() {
        if (infoWindow != null) {
            View child = infoWindow.view;
            PointF p = toScreen(infoWindow.position);
            int left = Math.round(p.x - child.getMeasuredWidth() / 2f);
            int bottom = Math.round(p.y + infoWindow.yOffset);
            child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
        }
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    void redraw() {
        if (infoWindow != null) {
            view.requestLayout();
        }
        view.invalidate();
    }

    // --- projection ---

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double scale() {
        return 256 * Math.pow(2, zoom);
    }

    private PointF toScreen(LatLng point) {
        double scale = scale();
        double x = (worldX(point.longitude) - worldX(centre.longitude)) * scale + view.getWidth() / 2.0;
        double y = (worldY(point.latitude) - worldY(centre.latitude)) * scale + view.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    private LatLng fromScreen(float x, float y) {
        double scale = scale();
        return fromWorld(worldX(centre.longitude) + (x - view.getWidth() / 2.0) / scale,
                worldY(centre.latitude) + (y - view.getHeight() / 2.0) / scale);
    }

    private static float clampZoom(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    private List<Marker> markersByZIndex() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        Collections.sort(markers, (a, b) -> Integer.compare(a.zIndex, b.zIndex));
        return markers;
    }

    private void post(Runnable runnable) {
        if (!destroyed) {
            handler.post(runnable);
        }
    }
}
