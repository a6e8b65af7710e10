// Stand-in for Projection of the Google Maps add-on library (com.google.android.maps), which no
// registry serves. Web Mercator with 256 px tiles, around the map's centre at its zoom level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private static final double TILE_SIZE = 256;
    private static final double EQUATOR_METERS = 40075016.686;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double originX;
    private final double originY;

    Projection(MapView mapView, GeoPoint center, int zoom) {
        worldSize = TILE_SIZE * Math.pow(2, zoom);
        centerX = worldX(center);
        centerY = worldY(center);
        originX = mapView.getWidth() / 2.0;
        originY = mapView.getHeight() / 2.0;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(in) - centerX + originX);
        out.y = (int) Math.round(worldY(in) - centerY + originY);
        return out;
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize / EQUATOR_METERS);
    }

    /**
     * Package-private here, though fromPixels is public in the real Projection, so app code cannot
     * call it.
     */
    GeoPoint fromPixels(int x, int y) {
        double lon = (x - originX + centerX) / worldSize * 360 - 180;
        double n = Math.PI * (1 - 2 * (y - originY + centerY) / worldSize);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    private double worldX(GeoPoint point) {
        return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
    }

    private double worldY(GeoPoint point) {
        double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
