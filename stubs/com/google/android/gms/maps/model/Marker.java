// Stand-in for com.google.android.gms.maps.model.Marker (maps library not available): a marker kept by the
// stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title = null;
    private boolean draggable;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * Does nothing here; the library opens the marker's info window.
     */
    public void showInfoWindow() {
    }
}
