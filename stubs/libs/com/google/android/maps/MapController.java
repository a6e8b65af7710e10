// Stand-in for MapController of the Google Maps add-on library (com.google.android.maps), which
// no registry serves. Keeps the centre and zoom level of its MapView.
package com.google.android.maps;

public final class MapController {

    private final MapView mapView;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        zoom = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
        mapView.invalidate();
        return zoom;
    }
}
