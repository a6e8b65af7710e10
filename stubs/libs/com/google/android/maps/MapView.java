// Stand-in for MapView of the Google Maps add-on library (com.google.android.maps), which no
// registry serves. Draws no map tiles: it keeps centre and zoom, projects points, draws its
// overlays and hands taps to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final int MAX_ZOOM_LEVEL = 21;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
        // No zoom controls are drawn.
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection(this, controller.center, controller.zoom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the non-shadow pass; the real view draws a shadow pass first.
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Touch never pans or zooms, unlike the real MapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (Overlay overlay : overlays) {
                if (overlay.onTap(point, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
