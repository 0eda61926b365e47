// Stand-in for com.google.android.gms.maps.model.MarkerOptions (maps library not available).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private boolean draggable = false;

    public MarkerOptions position(LatLng position) {
        // A null position is stored; the library throws instead.
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
